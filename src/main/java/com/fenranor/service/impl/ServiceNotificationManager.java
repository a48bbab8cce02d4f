package com.fenranor.service.impl;

import com.fenranor.message.MessageChunker;
import com.fenranor.service.ServiceDescriptor;
import com.fenranor.service.ServiceInfoInternal;
import com.fenranor.service.api.InvocationContext;
import com.fenranor.service.api.MethodConverter;
import com.fenranor.service.api.config.Configuration;
import com.fenranor.service.api.config.Value;
import com.fenranor.service.api.notification.NotificationIdentifier;
import com.fenranor.service.client.api.NotificationException;
import com.fenranor.service.client.api.NotificationManager;
import com.fenranor.service.client.internal.MessageCorrelationTracker;
import com.fenranor.service.client.internal.kafka.KafkaMessageSender;
import com.fenranor.service.message.MessageHeader;
import com.fenranor.ssl.KafkaSSLConfigs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes this service's declared notifications as binary messages to one system-wide Kafka
 * topic. Only ids listed in the service info's publications may be sent.
 */
class ServiceNotificationManager implements NotificationManager {

	private static final String KAFKA_SERVERS_PROPERTY_KEY = "cfx.kafka.servers";
	
	private static final String CFX_SYSTEM_WIDE_NOTIFICATION_TOPIC = "cfx.notification.topic";
	
	private static final short MESSAGE_PROTOCOL_VERSION = 1;
	
	private static final Logger logger = LoggerFactory.getLogger(ServiceNotificationManager.class);

	private final ServiceControllerImpl serviceController;
	
	private final MethodConverter jsonConverter;
	
	private final Properties kafkaProducerConfigs;
	
	private final String systemWideNotificationsTopicName;
	
	private final KafkaMessageSender kafkaMessageSender;
	
	private final short messageProtocolVersion = MESSAGE_PROTOCOL_VERSION;
	
	/**
	 * 500 * 1024 = 512,000 bytes, handed to the chunker together with the protocol version.
	 */
	private static final int MAX_MESSAGE_SIZE_IN_BYTES = 500 * 1024;
	
	private final MessageChunker messageChunker = new MessageChunker(MESSAGE_PROTOCOL_VERSION, MAX_MESSAGE_SIZE_IN_BYTES);
	
	private final Set<String> allowedNotificationPublicationIds = new HashSet<>();
	
	public ServiceNotificationManager(final ServiceControllerImpl serviceController) {
		this.serviceController = serviceController;
		
		final Configuration serviceConfiguration = serviceController.getServiceConfiguration();
		
		final String kafkaServers = (String) serviceConfiguration.requireValue(KAFKA_SERVERS_PROPERTY_KEY, 
				KAFKA_SERVERS_PROPERTY_KEY + " not set. Please set it to point to (comma separated) Kafka server URLs (example: localhost:9092)").getValue();
		
		//Get the list of kafka producer configs
		this.kafkaProducerConfigs = new Properties();
		
		// SSL settings go in first, so the keys put below override any entries of the same name
		// from them.
		kafkaProducerConfigs.putAll(KafkaSSLConfigs.from(serviceConfiguration));
		
		this.kafkaProducerConfigs.put("bootstrap.servers", kafkaServers);
		// Note that the message content that's being sent will be binary. So, for the key
		// serialization, we just use plain string serializer like the other Kafka producers
		this.kafkaProducerConfigs.put("key.serializer", StringSerializer.class.getName());
		// The actual value of the notification message will always be a byte array
		this.kafkaProducerConfigs.put("value.serializer", ByteArraySerializer.class.getName());
		
		//See if the system wide notification topic has been set
		final Value<String> systemWideNotificationTopicValue = serviceConfiguration.getValue(CFX_SYSTEM_WIDE_NOTIFICATION_TOPIC);
		// An unset, null or blank value falls back to the default topic. A non-blank value is used
		// untrimmed.
		if (systemWideNotificationTopicValue == null || systemWideNotificationTopicValue.getValue() == null || systemWideNotificationTopicValue.getValue().trim().isEmpty()) {
			this.systemWideNotificationsTopicName = "cfx-service-notifications";
		} else {
			this.systemWideNotificationsTopicName = systemWideNotificationTopicValue.getValue();
		}
		
		this.kafkaMessageSender = new KafkaMessageSender(this.messageChunker, this.kafkaProducerConfigs);
		
		final ServiceInfoInternal serviceInfo = this.serviceController.getServiceInfo();
		final Collection<NotificationIdentifier> publications = serviceInfo.getNotificationPublications();
		// Null entries are skipped. Ids are stored as declared, while createNotificationIdentifier
		// looks up the trimmed requested id.
		for (final NotificationIdentifier notificationIdentifier : publications) {
			if (notificationIdentifier == null) {
				continue;
			}
			this.allowedNotificationPublicationIds.add(notificationIdentifier.getNotificationId());
		}
		
		// Needs serviceController already assigned. Null when there is no service info or no json
		// converter is declared.
		jsonConverter = createJsonConverter();
	}

	public void start() throws Exception {
		this.kafkaMessageSender.start();
	}
	
	@Override
	public <T> void publish(final String notificationId, final T notification) throws NotificationException {
		// Runs outside the try, so a null or undeclared id surfaces as IllegalArgumentException
		// rather than NotificationException.
		final NotificationIdentifier notificationIdentifier = createNotificationIdentifier(notificationId);
		final String correlationId = MessageCorrelationTracker.getCurrent() == null ? null : MessageCorrelationTracker.getCurrent().getCorrelationId();
		final byte[] notificationBinaryMessage;
		// Serialization and send failures are both wrapped. The event generator is notified only
		// if this block succeeds.
		try {
			notificationBinaryMessage = createBinaryMessage(notificationIdentifier, correlationId, notification);
			this.kafkaMessageSender.send(this.systemWideNotificationsTopicName, notificationBinaryMessage);
		} catch (Exception e) {
			throw new NotificationException("Failed to publish notification " + notificationId, e);
		}
		// notify the event generator
		this.serviceController.getServiceClientContext().getEventGenerator().notificationPublished(notificationIdentifier, correlationId);
		logger.debug("Published notification " + notificationId + " to " + this.systemWideNotificationsTopicName);
	}
	
	/**
	 * The trimmed id is both what gets checked and what goes into the identifier.
	 */
	private NotificationIdentifier createNotificationIdentifier(final String notificationId) {
		if (notificationId == null) {
			throw new IllegalArgumentException("Notification id cannot be null");
		}
		
		if (!this.allowedNotificationPublicationIds.contains(notificationId.trim())) {
			throw new IllegalArgumentException("Notification id " + notificationId.trim() + " is not declared to be published by this service " + this.serviceController.getServiceDescriptor());
		}
		
		final ServiceDescriptor serviceDescriptor = this.serviceController.getServiceDescriptor();
		final String serviceNamespace = serviceDescriptor.getName().getNamespace();
		final String serviceName = serviceDescriptor.getName().getName();
		final String serviceVersion = serviceDescriptor.getVersion().getActualValue();
		return new NotificationIdentifier(notificationId.trim(), serviceNamespace, serviceName, serviceVersion);
	}
	
	/**
	 * Layout: version (short), message type (short), header count (short), each header key then
	 * value (writeUTF), then namespace, name, version and notification id (writeUTF), then an int
	 * byte length and the UTF-8 payload. Readers must use the same order. A null notification
	 * returns null and writes nothing. Each writeUTF string is limited to 65535 encoded bytes.
	 */
	private byte[] createBinaryMessage(final NotificationIdentifier notificationIdentifier, 
			final String correlationId, final Object notification) throws IOException {
		if (notification == null) {
			return null;
		}
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		final DataOutputStream dataOutput = new DataOutputStream(byteArrayOutputStream);
		
		//The first 2 bytes indicate the message protocol version
		dataOutput.writeShort(this.messageProtocolVersion);
		
		//The next 2 bytes (short) indicate the message type
		dataOutput.writeShort(MessageHeader.SERVICE_PUBLISHED_NOTIFICATION);
		
		//The next 2 bytes (short) indicate the total number of headers in the binary message. Each header will contain a key and a value for the key
		final Map<String, String> headers = new HashMap<String, String>();
		if (correlationId != null) {
			headers.put("cfx.message.correlation.id", correlationId);
		}
		// Headers go into a HashMap, so the write order is not the insertion order and readers
		// must match entries by key.
		headers.putAll(this.setupPublishingUserContextInfo());
		// set the new headers for the class type of the notification payload and the publisher's json converter (a consumer converts with its own)
		headers.put("cfx.notification.payload.class.type", notification == null ? null : notification.getClass().getName());
		if (this.jsonConverter != null) {
			headers.put("cfx.notification.payload.deserializer", this.jsonConverter.getClass().getName());
		}
		// writeShort keeps only the low 16 bits of the count.
		dataOutput.writeShort(headers.size());
		//Now write out the key/value pair for the headers. The encoding for the key or value is done by writeUTF() method so that 
		//receiver can just use analogous methods 
		for (Map.Entry<String, String> entry : headers.entrySet()) {
			dataOutput.writeUTF(entry.getKey());
			dataOutput.writeUTF(entry.getValue());
		}
		
		//Now the notification identifier bits
		dataOutput.writeUTF(notificationIdentifier.getServiceNamespace());
		dataOutput.writeUTF(notificationIdentifier.getServiceName());
		dataOutput.writeUTF(notificationIdentifier.getServiceVersion());
		dataOutput.writeUTF(notificationIdentifier.getNotificationId());
		
		// now write out the actual notification, which needs to be done in a special way - by
		// serializing the Java object into a " string representation" and then coverting it to byte array
		// using UTF-8 character set and writing that byte array as length of bytes
		final byte[] notificationContentAsJson = getJsonForNotificationPayload(notification).getBytes("UTF-8");
		
		//First write the content length
		dataOutput.writeInt(notificationContentAsJson.length);
		//Now write the actual content
		dataOutput.write(notificationContentAsJson);
		
		//Finally close the DataOutputStream after we are done
		dataOutput.close();
		// Closing flushes the data stream, and the byte array is still readable after close.
		return byteArrayOutputStream.toByteArray();
	}
	
	@Override
	public void close() throws Exception {
		// just close the kafka sender
		this.kafkaMessageSender.close();
	}
	
	// Number, Boolean and String payloads are shipped as their toString() form;
	// every other payload is converted by the service's json converter
	private String getJsonForNotificationPayload(final Object notificationPayload) {
		if (notificationPayload == null) {
			return null;
		}
		final Class payloadClassType = notificationPayload.getClass();
		// Any Number subclass qualifies, but only exactly Boolean or String. A String is sent
		// without JSON quotes: abc, not "abc".
		if (Number.class.isAssignableFrom(payloadClassType) || payloadClassType.equals(Boolean.class) || payloadClassType.equals(String.class)) {
			// just return the "toString" representation of these types
			return notificationPayload.toString();
		}
		// The conversion target is named by the payload's class name, and the result must be a
		// String.
		return (String) this.jsonConverter.convertObjectToTarget(notificationPayload, notificationPayload.getClass().getName());
	}
	
	/**
	 * Only non-null values are added. With no current invocation context the result is an empty
	 * map.
	 */
	private Map<String, String> setupPublishingUserContextInfo() {
		final InvocationContext currentInvocationContext = CurrentInvocationContextProvider.INSTANCE.getCurrentInvocationContext();
		if (currentInvocationContext == null) {
			return Collections.emptyMap();
		}
		final Map<String, String> headers = new HashMap<>();
		final String user = currentInvocationContext.getUserId();
		if (user != null) {
			headers.put("cfx.session.userid", user);
		}
		final String projectId = currentInvocationContext.getProjectId();
		if (projectId != null) {
			headers.put("cfx.session.projectid", projectId);
		}
		final String tenantId = currentInvocationContext.getTenantId();
		if (tenantId != null) {
			headers.put("cfx.session.tenantid", tenantId);
		}
		return headers;
	}
	
	/**
	 * The converter is loaded through the service's class loader and needs a no-arg constructor.
	 * Loading failures abort construction as RuntimeException. A class that isn't a
	 * MethodConverter fails the cast with ClassCastException.
	 */
	private MethodConverter createJsonConverter() {
		if (this.serviceController.getServiceInfo() == null) {
			return null;
		}
		final ServiceInfoInternal internalServiceInfo = this.serviceController.getServiceInfo();
		final String converterClassname = internalServiceInfo.getDataConverterByDataType("json");
		if (converterClassname == null || converterClassname.trim().isEmpty()) {
			//TODO: Log a warning
			return null;
		}
		try {
			final Class converterClass = Class.forName(converterClassname, true, this.serviceController.getClassLoader());
			final Object converterInstance = converterClass.newInstance();
			return MethodConverter.class.cast(converterInstance);
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
			throw new RuntimeException("Failed to load data converter class " + converterClassname + " for data type 'json'", e);
		}
	}
}
