/*
 * Builds a binary service-invocation request and publishes it to the target service's request
 * topic over Kafka. Method metadata comes either from a reflective Method or from a detyped method
 * descriptor. Before sending, the invocation is registered with the shared KafkaContext under a
 * short invocation id, and a failed send undoes that registration. A sync caller then blocks for
 * up to ten minutes and the registration is always removed afterwards. An async caller gets a
 * FutureImpl that reads the same InvocationContext, and cancelling it also removes the
 * registration.
 */
package com.fenranor.service.client.internal.kafka;

import com.fenranor.lookups.ClusterInfo;
import com.fenranor.service.api.MethodParamType;
import com.fenranor.service.client.api.Session;
import com.fenranor.service.client.internal.ClientInvocationContext;
import com.fenranor.service.client.internal.DetypedClientInvocationContext;
import com.fenranor.service.client.internal.InternalClientContext;
import com.fenranor.service.client.internal.InvocationContext;
import com.fenranor.service.client.internal.InvocationTimeoutException;
import com.fenranor.service.client.internal.ServiceCommunicator;
import com.fenranor.service.client.internal.session.SessionInfo;
import com.fenranor.service.config.messaging.TopicIdentifier;
import com.fenranor.service.marshalling.MarshallingUtil;
import com.fenranor.service.message.MessageHeader;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.jboss.marshalling.Marshaller;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts a generic {@linkplain InvocationContext} to a Kafka message and sends it to the request topic of the
 * target service, either waiting for the result (sync invocation) or returning a {@link Future} (async invocation).
 *
 */
public class KafkaBasedServiceCommunicator
                       implements ServiceCommunicator {
    private static final Logger logger = LoggerFactory.getLogger(KafkaBasedServiceCommunicator.class);

    // Used to wait for result in a sync invocation.
    private static final long TEN_MINUTES_IN_MILLI_SEC = 10l * 60 * 1000;

    /**
     * Shared with other communicators; it supplies the client context, the message sender, the
     * response topic and the registry of invocations awaiting a response.
     */
    private final KafkaContext kafkaContext;
    private final String serviceNamespace;
    private final String serviceName;
    private final String serviceVersion;

    /**
     * Supplies the request topic, which is read on every invocation rather than once in the
     * constructor.
     */
    private final ClusterInfo targetCluster;

    // This is not a versioning of the service as a whole, but a versioning of the protocol used to communicate
    // between different services. Service versions/API versions have nothing to do with this.
    private final byte messageProtocolVersion = 1;

    /**
     * Static, so ids are unique across all communicator instances in the JVM until the short cast
     * wraps: after 32767 the next id is -32768, and after 65536 invocations an id repeats.
     */
    private static final AtomicInteger nextInvocationId = new AtomicInteger(1);

    /**
     * Namespace, name and version are copied from the cluster once and are written into every
     * request and every error message.
     */
    public KafkaBasedServiceCommunicator(KafkaContext kafkaContext, ClusterInfo targetCluster) {
        this.kafkaContext = kafkaContext;
        this.targetCluster = targetCluster;

        this.serviceNamespace = targetCluster.getNamespace();
        this.serviceName = targetCluster.getName();
        this.serviceVersion = targetCluster.getVersion();
    }

    /**
     * Builds the message, checks the request topic, registers, sends, and then either returns a
     * Future or waits for the result. The correlation id is set on the context while the message
     * is built, so it is already available to the timeout message.
     */
    @Override
    public Object processServiceInvocation(InvocationContext invocationContext) throws Exception {
        final InternalClientContext clientContext = kafkaContext.getClientContext();
        final Session session = invocationContext.getSession();
        // The session lookup only happens when a session is present; otherwise no session headers
        // are written.
        final SessionInfo sessionInfo = session == null ? null : clientContext.getSessionInfo(session);

        final Object[] methodArgs = invocationContext.getMethodArgs();

        // Narrowed to short because the wire format and the KafkaContext registry both use a short
        // id; e.g. the 40000th call yields (short) 40000 = -25536.
        final short invocationId = (short) nextInvocationId.getAndIncrement();

        final byte[] kafkaMessage;
        String methodName = null;
        String[] methodParamTypes = null;
        String methodReturnType = null;
        // Stays BINARY when the context is neither of the two known kinds.
        MethodParamType paramType = MethodParamType.BINARY;

        // Typed invocations carry a reflective Method, so parameter and return types are taken
        // from it as fully qualified class names.
        if (invocationContext instanceof ClientInvocationContext) {
            final ClientInvocationContext clientInvocationContext = (ClientInvocationContext) invocationContext;
            final Method invokedMethod = clientInvocationContext.getInvokedMethod();
            methodName = invokedMethod.getName();
            methodParamTypes = convertTypes(invokedMethod.getParameterTypes());
            // The varargs call wraps the single return class in a one-element array, and element 0
            // is its name; e.g. a void method yields "void".
            methodReturnType = convertTypes(invokedMethod.getReturnType())[0];
            paramType = MethodParamType.BINARY;
        } else if (invocationContext instanceof DetypedClientInvocationContext) {
            final DetypedClientInvocationContext detypedClientInvocationContext = (DetypedClientInvocationContext) invocationContext;
            methodName = detypedClientInvocationContext.getInvokedMethod();
            methodParamTypes = detypedClientInvocationContext.getMethodDescriptor().getMethodArgTypes();
            methodReturnType = null;
            paramType = detypedClientInvocationContext.getMethodDescriptor().getParamType();
        }

        kafkaMessage = messageForServiceInvocation(clientContext, sessionInfo, invocationContext, invocationId,
                paramType, methodName, methodParamTypes, methodArgs, methodReturnType);

        // A missing topic object and a topic without a name are treated the same, as a missing
        // name.
        final String requestTopicName =
                targetCluster.getRequestTopic() == null ? null : targetCluster.getRequestTopic().getName();

        // Blank names such as "  " are rejected too, so nothing is registered or sent for an
        // unroutable service.
        if (requestTopicName == null || requestTopicName.trim().isEmpty()) {
            throw new RuntimeException("Service's request topic information is missing for service identified by " +
                    "[namespace=" + this.serviceNamespace + ", name=" + this.serviceName +
                    ", version=" + this.serviceVersion);
        }

        // The guard avoids building the trace string when trace logging is off.
        if (logger.isTraceEnabled()) {
            logger.trace("Invoking (invocation id = " + invocationId + ") on service [namespace '" +
                    this.serviceNamespace + "' name '" + this.serviceName + "' version '" + this.serviceVersion +
                    "' through request topic '" + requestTopicName + "'");
        }

        // Registration happens before the send so that a response arriving immediately can already
        // be matched to this context; this throws IllegalStateException if the id is still held by
        // an earlier waiting call.
        kafkaContext.expectInvocationResponse(invocationId, invocationContext);

        // If the send fails, the registration is dropped so the id can be reused, and the original
        // throwable is rethrown; a failure while removing is ignored so it cannot mask the send
        // error.
        try {
            kafkaContext.getKafkaMessageSender().send(requestTopicName, kafkaMessage);
        } catch (Throwable t) {
            try {
                kafkaContext.removeWaitingClientInvocationContext(invocationId);
            } catch (Throwable ignore) {}
            throw t;
        }

        // Reached only after a successful send, so no send event is emitted for a failed request.
        clientContext.getEventGenerator().apiInvcClientSend(kafkaMessage);

        // In the async case the registration is kept, because a response may still arrive for this
        // id.
        if (invocationContext.isAsyncInvocation()) {
            return new FutureImpl(invocationId, invocationContext);
        } else {
            final Object result;
            try {
                // The wait is bounded at ten minutes (600000 ms); a timeout becomes a
                // RuntimeException that carries the id, the correlation id and the service
                // coordinates.
                result = invocationContext.awaitResult(TEN_MINUTES_IN_MILLI_SEC);
            } catch (InvocationTimeoutException ite) {
                throw new RuntimeException(createTimeoutExceptionMessage(invocationId, invocationContext), ite);
            } finally {
                // Deregistration runs on success, timeout or any other failure, so a late response
                // no longer finds this context.
                try {
                    kafkaContext.removeWaitingClientInvocationContext(invocationId);
                } catch (Throwable ignore) {}
            }
            return result;

        }
    }

    /**
     * Maps classes to Class.getName() form; e.g. {String.class, int.class, String[].class} gives
     * {"java.lang.String", "int", "[Ljava.lang.String;"}, and a null or empty input gives an empty
     * array.
     */
    private String[] convertTypes(Class... types) {
        if (types == null || types.length == 0) {
            return new String[0];
        }

        String[] fullyQualifiedTypeNames = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            fullyQualifiedTypeNames[i] = types[i].getName();
        }

        return fullyQualifiedTypeNames;
    }

    /**
     * Writes the request with DataOutputStream into memory and returns the bytes; all strings use
     * writeUTF, which throws UTFDataFormatException for any string longer than 65535 encoded
     * bytes. As a side effect it fixes the correlation id on the invocation context.
     */
    private byte[] messageForServiceInvocation(InternalClientContext clientContext, SessionInfo sessionInfo,
                                               InvocationContext invocationContext, short invocationId,
                                               MethodParamType paramType, String methodName, String[] methodParamTypes,
                                               Object[] methodParams, String methodReturnType) throws IOException{
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutput = new DataOutputStream(byteArrayOutputStream);

        // Write out the protocol version, followed by a second short fixed at 1
        dataOutput.writeShort(messageProtocolVersion);
        // The byte protocol version is widened and written as a short, so version 1 occupies the
        // two bytes 0x00 0x01.
        dataOutput.writeShort(MessageHeader.SERVICE_INVOCATION_REQUEST);

        // Entire Kafka message to be like below:
        // 1. Protocol version ==> short, then a second short (always 1)
        // 2. Message meta-headers:
        //    ..a Number of headers ===> short
        //    ..for each header
        //          i) - key ===> string
        //          ii) - value ===> string
        //     - such as correlation-id and client context id
        // 3. Service invocation information (the actual payload of the invocation)

        final Map<String, String> headers = new HashMap<>();
        // An id the caller already set is kept, so it survives retries and nested calls; otherwise
        // a random UUID string is generated and stored back on the context.
        final String correlationId = invocationContext.getCorrelationId() == null ? createNewCorrelationId()
                : invocationContext.getCorrelationId();
        invocationContext.setCorrelationId(correlationId);
        headers.put("cfx.message.correlation.id", correlationId);

        // Headers with null values are put here too and dropped by the pruning loop below.
        headers.put("cfx.client.context.id", clientContext.getClientId());

        // Only service clients add an instance id; other clients send one header fewer.
        if (clientContext.isService()) {
            headers.put("cfx.client.service.instance.id", clientContext.getServiceInstanceId());
        }

        // Tells the receiving service where to publish the response, namely the topic this
        // client's KafkaContext consumes.
        final TopicIdentifier responseTopicIdentifier = kafkaContext.getResponseTopicIdentifier();
        headers.put("cfx.service.invocation.response.topic", responseTopicIdentifier.getName());

        // Only JSON and BINARY map to a content type; any other value aborts building the message
        // before anything is sent.
        switch (paramType) {
            case JSON:
                headers.put("cfx.message.content.type", "application/json");
                break;
            case BINARY:
                headers.put("cfx.message.content.type", "application/binary");
                break;
            default:
                throw new IllegalArgumentException("Unknown message content type " + paramType +
                                                    " in service invocation on method " + methodName);
        }

        // Add session info to headers if present
        if (sessionInfo != null) {
            // The four session headers come from the SessionInfo; any of them that is null is
            // pruned below rather than sent.
            headers.put("cfx.session.token", sessionInfo.getSessionToken());
            headers.put("cfx.session.userid", sessionInfo.getUserInfo().getUser());
            headers.put("cfx.session.projectid", sessionInfo.getUserInfo().getProjectId());
            headers.put("cfx.session.tenantid", sessionInfo.getUserInfo().getTenantId());
        }

        // Lets prune out those headers whose name or values are null
        Map<String,String> nonNullHeaders = new HashMap<String, String>();
        // The count covers only the surviving headers, so the short written below matches the
        // number of key/value pairs that follow. HashMap order means pairs may appear in any order
        // on the wire.
        int numHeaders = 0;
        for (Map.Entry<String,String> entry : headers.entrySet()) {
            String headerName = entry.getKey();
            String headerValue = entry.getValue();
            if (headerName == null || headerValue == null) {
                continue;
            }
            numHeaders ++;
            nonNullHeaders.put(headerName, headerValue);
        }

        //         a Number of headers ===> short
        //         for each header
        //             key ===> string
        //             value ===> string
        dataOutput.writeShort(numHeaders);
        // Each pair is two writeUTF strings, each with a 2-byte length prefix.
        for (Map.Entry<String,String> entry : nonNullHeaders.entrySet()) {
            dataOutput.writeUTF(entry.getKey());
            dataOutput.writeUTF(entry.getValue());
        }

        // Then service invocation information
        // service invocation id, namespace, name and version
        dataOutput.writeShort(invocationId);

        // The target service coordinates follow the invocation id, so the receiver can check that
        // the request is meant for it.
        dataOutput.writeUTF(serviceNamespace);
        dataOutput.writeUTF(serviceName);
        dataOutput.writeUTF(serviceVersion);

        // next the method to be invoked:
        dataOutput.writeUTF(methodName);

        // Besides the method, the types of arguments of the method being called are sent, so that
        // the server side can lookup the right method (taking care of overloaded methods).
        // Each type in the list is the name of the type in fully qualified format.
        final StringBuilder methodSignature = new StringBuilder();
        // Joins names with commas and no trailing separator; e.g. {"java.lang.String", "int"}
        // becomes "java.lang.String,int", and no parameters gives "".
        for (int i = 0; i < methodParamTypes.length; i++) {
            methodSignature.append(methodParamTypes[i]);
            if (i != methodParamTypes.length - 1) {
                methodSignature.append(",");
            }
        }
        // Write the list out as a delimited string
        dataOutput.writeUTF(methodSignature.toString());

        // write return type
        if (methodReturnType == null) {
            // An empty string stands for an unknown return type, as in the detyped case.
            dataOutput.writeUTF("");
        } else {
            dataOutput.writeUTF(methodReturnType);
        }

        // write method params
        dataOutput.writeInt(methodParams == null ? 0 : methodParams.length);
        // write each param as a length-prefixed binary array using the object marshalling framework
        if (methodParams != null) {
            // Each argument gets its own buffer and marshaller, so each one can be read back on
            // its own with its 4-byte length prefix; e.g. an argument that marshals to 37 bytes is
            // written as int 37 followed by those 37 bytes.
            for (Object methodParam : methodParams) {
                final ByteArrayOutputStream methodParamAsBytes = new ByteArrayOutputStream();

                // The finish call below flushes the marshaller; without it the size read
                // afterwards could miss buffered bytes.
                final Marshaller marshaller = MarshallingUtil.prepareMarshaller(methodParamAsBytes);
                marshaller.writeObject (methodParam);
                marshaller.finish ();
                dataOutput.writeInt(methodParamAsBytes.size());
                dataOutput.write(methodParamAsBytes.toByteArray());
            }
        }
        // Closing flushes the DataOutputStream into the byte array before the array is copied out.
        dataOutput.close();

        return byteArrayOutputStream.toByteArray();
    }

    private String createNewCorrelationId() {
        return UUID.randomUUID().toString();
    }

    /**
     * A Future view over an async invocation's InvocationContext; its state is that context, plus
     * a flag recording a successful cancel.
     */
    private final class FutureImpl implements Future<Object> {

        private final short invocationId;
        private final InvocationContext invocationContext;
        /**
         * Volatile, so a cancel on one thread is seen by isCancelled on another.
         */
        private volatile boolean cancelled;

        FutureImpl(short invocationId, InvocationContext invocationContext) {
            this.invocationId = invocationId;
            this.invocationContext = invocationContext;
        }

        /**
         * Cancels only while no result is available; it deregisters the id so a later response is
         * not matched to this context, and then completes the context with an action that throws
         * CancellationException.
         */
        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            if (invocationContext.isResultAvailable()) {
                return false;
            }
            kafkaContext.removeWaitingClientInvocationContext(invocationId);
            cancelled = true;
            // no result will come: callers waiting in get() are given the cancellation instead
            invocationContext.resultAvailable(() -> {
                // The message carries the short id; e.g. "Invocation 12 was cancelled".
                throw new CancellationException("Invocation " + invocationId + " was cancelled");
            });
            return true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Delegates to the context, so it reports whether a result is available rather than
         * tracking completion itself.
         */
        @Override
        public boolean isDone() {
            return invocationContext.isResultAvailable();
        }

        /**
         * Waits without a timeout on the shared context.
         */
        @Override
        public Object get() throws InterruptedException, ExecutionException {
            try {
                return invocationContext.awaitResult();
            } catch (CancellationException e) {
                // Cancellation is rethrown unwrapped, as Future callers expect, while every other
                // failure is wrapped in ExecutionException.
                throw e;
            } catch (Exception e) {
                throw new ExecutionException(e);
            }
        }

        @Override
        public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            try {
                // The timeout is converted to milliseconds with truncation; e.g. 2 SECONDS becomes
                // 2000, while 500 MICROSECONDS becomes 0.
                return invocationContext.awaitResult(TimeUnit.MILLISECONDS.convert(timeout, unit));
            } catch (InvocationTimeoutException ite) {
                // Timeouts become a checked TimeoutException with the same diagnostic text as the
                // sync path. The invocation stays registered, so get can be called again.
                throw new TimeoutException(createTimeoutExceptionMessage(invocationId, invocationContext));
            } catch (CancellationException e) {
                throw e;
            } catch (Exception e) {
                throw new ExecutionException(e);
            }
        }
    }

    /**
     * Used by both the sync and async timeout paths; e.g. "Timed out waiting for invocation [id=7,
     * correlation-id=abc] on service [namespace=ns, name=svc, version=1.0]".
     */
    private String createTimeoutExceptionMessage(short invocationId, InvocationContext invocationContext) {
        final StringBuilder sb = new StringBuilder();
        sb.append("Timed out waiting for invocation [id=").append(invocationId).append(", correlation-id=")
                .append(invocationContext.getCorrelationId());
        sb.append("] on service [namespace=").append(serviceNamespace).append(", name=")
                .append(serviceName).append(", version=").append(serviceVersion).append("]");
        return sb.toString();
    }
}
