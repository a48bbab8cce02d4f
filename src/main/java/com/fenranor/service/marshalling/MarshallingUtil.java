/*
 * Builds JBoss Marshalling "river" marshallers and unmarshallers that are already started on a
 * caller's stream. Both sides use protocol version 2 and a checker that treats every class except
 * Object as serializable. These settings must stay identical on both sides for written data to
 * read back. The marshaller can optionally drop the cause of each Throwable before it is written.
 * Callers then write or read through the returned instance.
 */
package com.fenranor.service.marshalling;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

import org.jboss.marshalling.ByteInput;
import org.jboss.marshalling.ByteOutput;
import org.jboss.marshalling.Marshaller;
import org.jboss.marshalling.MarshallerFactory;
import org.jboss.marshalling.Marshalling;
import org.jboss.marshalling.MarshallingConfiguration;
import org.jboss.marshalling.ObjectResolver;
import org.jboss.marshalling.SerializabilityChecker;
import org.jboss.marshalling.Unmarshaller;

public class MarshallingUtil {
	
	public static Marshaller prepareMarshaller(OutputStream outputStream) throws IOException {
		// By default, Throwable causes are kept.
		return prepareMarshaller(outputStream, false);
	}
	
	public static Marshaller prepareMarshaller(OutputStream outputStream, final boolean ignoreNestedCausesInThrowable) throws IOException {
		// The factory is looked up by the name "river". A null result means no such provider is
		// available, and that is reported as IllegalStateException.
		MarshallerFactory marshallerFactory = Marshalling.getProvidedMarshallerFactory("river");
		if (marshallerFactory == null) {
			throw new IllegalStateException("No marshaller factory found");
		}
		MarshallingConfiguration marshallingConfiguration = new MarshallingConfiguration();
		marshallingConfiguration.setVersion(2);
		marshallingConfiguration.setSerializabilityChecker(new SerializabilityChecker() {
			@Override
			public boolean isSerializable(Class<?> clazz) {
				// Classes count as serializable even when they do not implement Serializable, and
				// only Object itself is refused.
				return clazz != Object.class;
			}
		});
		// The resolver is installed only on request, so the default path writes objects unchanged.
		if(ignoreNestedCausesInThrowable) {
			marshallingConfiguration.setObjectResolver(new ObjectResolver() {
				@Override
				public Object readResolve(Object replacement) {
					return replacement;
				}
				@Override
				public Object writeReplace(Object original) {
					if(original == null) {
						return null;
					} else if(original instanceof Throwable) {
						// The cause field of Throwable is nulled by reflection on the original
						// object, so the exception in memory loses its cause chain too, not just
						// the written copy. If reflective access fails, the error is swallowed and
						// the throwable is written with its cause.
						try {
							Field causeField = Throwable.class.getDeclaredField("cause");
							causeField.setAccessible(true);
							causeField.set(original, null);
						} catch(Throwable t) {					
						}
						return original;
					} else {
						return original;
					}
				}
			});
		}
		Marshaller marshaller = marshallerFactory.createMarshaller(marshallingConfiguration);
		ByteOutput byteOutput = Marshalling.createByteOutput(outputStream);
		// Starting binds the marshaller to the stream before it is returned, so the caller can
		// write immediately.
		marshaller.start(byteOutput);
		return marshaller;
	}
	
	public static Unmarshaller prepareUnmarshaller(InputStream inputStream) throws IOException {
		MarshallerFactory marshallerFactory = Marshalling.getProvidedMarshallerFactory("river");
		if (marshallerFactory == null) {
			throw new IllegalStateException("No marshaller factory found");
		}
		MarshallingConfiguration marshallingConfiguration = new MarshallingConfiguration();
		// These are the same version and checker as prepareMarshaller, so its output can be read
		// here.
		marshallingConfiguration.setVersion(2);
		marshallingConfiguration.setSerializabilityChecker(new SerializabilityChecker() {
			@Override
			public boolean isSerializable(Class<?> clazz) {
				return clazz != Object.class;
			}
		});
		Unmarshaller unmarshaller = marshallerFactory.createUnmarshaller(marshallingConfiguration);
		ByteInput byteInput = Marshalling.createByteInput(inputStream);
		unmarshaller.start(byteInput);
		return unmarshaller;
	}

}
