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
 * A {@link ServiceCommunicator} which is implemented on top of Kafka messages. This implementation
 * will communicate with the target service (some other client running as part of a service instance)
 * by posting messages to the service's request topic. The request topic information can be obtained
 * from the {@link ClusterInfo} provided during construction of this instance.
 *<p>
 *</p>
 * Instances of this implementation are thread safe.
 */
public class KafkaBasedServiceCommunicator implements ServiceCommunicator {

    private static final Logger logger = LoggerFactory.getLogger(KafkaBasedServiceCommunicator.class);
    /**
     * 10 * 60 * 1000 = 600000 ms; this bounds synchronous invocations only, since async callers
     * choose their own wait through the Future.
     */
    private static final long TEN_MINUTES_IN_MILLI_SEC = 10 * 60 * 1000;

    private final KafkaContext kafkaContext;
    private final String serviceNamespace;
    private final String serviceName;
    private final String serviceVersion;
    private final ClusterInfo targetCluster;

    // Protocol version of the content of the message sent by client
    private final byte messageProtocolVersion = 1;
    // All invocations (across all Kafka based service communicator instances) have an unique id
    private static final AtomicInteger nextInvocationId = new AtomicInteger(1);

    /**
     * Creates a {@link KafkaBasedServiceCommunicator} which can be used for communicating with the
     * provided {@code targetCluster} through Kafka messages.
     *
     * @param kafkaContext The {@link KafkaContext} holding details of the Kafka connections etc...
     * @param targetCluster The information about the target cluster to which this instance will send the
     * messages
     */
    public KafkaBasedServiceCommunicator(KafkaContext kafkaContext, ClusterInfo targetCluster) {
        this.kafkaContext = kafkaContext;
        this.targetCluster = targetCluster;
        this.serviceNamespace = targetCluster.getNamespace();
        this.serviceName = targetCluster.getName();
        this.serviceVersion = targetCluster.getVersion();
    }

    @Override
    public Object processServiceInvocation(InvocationContext invocationContext) throws Exception {

        final InternalClientContext clientContext = this.kafkaContext.getClientContext();
        final Session session = invocationContext.getSession();
        final SessionInfo sessionInfo = session == null ? null : clientContext.getSessionInfo(session);
        // Method details
        final Object [] methodArgs = invocationContext.getMethodArgs();
        String methodName = null;
        String [] methodParamTypes = null;
        String methodReturnType = null;
        MethodParamType paramType = MethodParamType.BINARY;

        if (invocationContext instanceof ClientInvocationContext) {
            final Method invokedMethod = ((ClientInvocationContext)invocationContext).getInvokedMethod();
            methodName = invokedMethod.getName();
            methodParamTypes = convertTypes(invokedMethod.getParameterTypes());
            // Class.getName gives "void" for void methods and "[Ljava.lang.String;" for a String[]
            // return; index 0 is always present because a single type is passed.
            methodReturnType = convertTypes(invokedMethod.getReturnType())[0];
            paramType = MethodParamType.BINARY; // support only BINARY for now.
        } else if (invocationContext instanceof DetypedClientInvocationContext) {
            final DetypedClientInvocationContext detypedClientInvocationContext = (DetypedClientInvocationContext)invocationContext;
            methodName = detypedClientInvocationContext.getInvokedMethod();
            methodParamTypes = detypedClientInvocationContext.getMethodDescriptor().getMethodArgTypes();
            // Detyped invocations carry no return type; it is written to the message as an empty
            // string.
            methodReturnType = null;
            paramType = detypedClientInvocationContext.getMethodDescriptor().getParamType();
        }

        final String requestTopicName = this.targetCluster.getRequestTopic() == null ? null : this.targetCluster.getRequestTopic().getName();
        if (requestTopicName == null || requestTopicName.trim().isEmpty()) {
            throw new RuntimeException("Service's request topic information is missing for service " +
                    "identified by [namespace=" + this.serviceNamespace + ", name=" + this.serviceName + ", version="
                    + this.serviceVersion);
        }
        boolean invocationIdReserved = false;
        final int maxTries = 65534; // max number of unique method invocation ids are 0 to 65535
        int currentTry = 1;
        short invocationId;
        // Loop until a valid unique invocation id is reserved (within this JVM) for this invocation or until the
        // max number of reservation tries is reached
        while (true) {
            // Every tenth attempt sleeps 5 ms so a long run of collisions doesn't spin the CPU
            // while other invocations complete and free their ids.
            if (currentTry % 10 == 0) {
                Thread.sleep(5); // loop waiting yields to other threads
            }
            // get the next available invocation id
            invocationId = (short) nextInvocationId.getAndIncrement();
            try {
                // Try to reserve the invocation id
                this.kafkaContext.expectInvocationResponse(invocationId, invocationContext);
                invocationIdReserved = true;
            } catch (IllegalStateException ise) {
                // Invocation id is already reserved
            }
            currentTry++;
            // After about 65534 failed attempts nearly every short id is taken, so further retries
            // are unlikely to succeed and the loop gives up.
            if (!invocationIdReserved && currentTry <= maxTries) {
                continue; // try again
            }
            if (!invocationIdReserved) {
                // Our efforts to reserve an invocation id failed after "maxTries" and hence give up
                throw new RuntimeException("A new invocation cannot be initiated since current in-progress invocations have reached the limit");
            }
            // we have reserved an invocation id
            break;
        }
        byte[] kafkaMessage;
        try {
            // Create the Kafka message payload to invoke the service
            kafkaMessage = this.messageForServiceInvocation(clientContext, sessionInfo, invocationContext, invocationId,
                paramType, methodName, methodParamTypes, methodArgs, methodReturnType);
            if (logger.isTraceEnabled()) {
                logger.trace("Invoking (invocation id = " + invocationId + ") on service [namespace '" +
                        this.serviceNamespace + "' name '" + this.serviceName + "' version '" + this.serviceVersion +
                        "' through request topic '" + requestTopicName + "'");
            }
            // send the message
            this.kafkaContext.getKafkaMessageSender().send(requestTopicName, kafkaMessage);
        } catch (Throwable t) {
            // Removing the waiting invocation context (from server response perspective), so that it doesn't
            // hang around hogging resources
            try {
                // Sending failed, so no response will ever arrive for this id; removing it frees
                // the id for reuse. A removal failure is swallowed so the original error is the
                // one thrown.
                this.kafkaContext.removeWaitingClientInvocationContext(invocationId);
            } catch (Throwable tt) {
                // Ignore
            }
            // Catching Throwable and rethrowing the same object keeps its original type; the
            // compiler permits this because the try block only throws IOException or unchecked
            // errors.
            throw t;
        }
        final EventGenerator eventGenerator = this.kafkaContext.getClientContext().getEventGenerator();
        // Send the API invocation message to the event mechanism for purpose of observability
        eventGenerator.apiInvcClientSend(kafkaMessage);
        // On the async path this method does not release the reserved id; cancel() in FutureImpl
        // removes it.
        if (invocationContext.isAsyncInvocation()) {
            // Async invocation. return the Future implementation
            return new FutureImpl(invocationId, invocationContext);
        }

        Object result;
        try {
            // wait for the response from Kafka
            result = invocationContext.awaitResult(TEN_MINUTES_IN_MILLI_SEC);
        } catch (InvocationTimeoutException ite) {
            // Server didn't respond within an acceptable amount of time
            // Generate event about this timeout
            eventGenerator.apiInvocationTimedOut(kafkaMessage);
            throw new RuntimeException(createTimeoutExceptionMessage(invocationId, invocationContext), ite);
        } finally {
            // Remove this invocation context since we have got the response (or failed)
            try {
                // Runs on success, timeout and any other failure, so a synchronous invocation
                // never leaves its id reserved after returning.
                this.kafkaContext.removeWaitingClientInvocationContext(invocationId);
            } catch (Throwable t) {
                // Ignore
            }
        }
        return result;
    }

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

    private byte[] messageForServiceInvocation(final InternalClientContext clientContext, final SessionInfo sessionInfo,
                                               final InvocationContext invocationContext, final short invocationId,
                                               final MethodParamType paramType, final String methodName,
                                               final String[] methodParamTypes, final Object [] methodParams,
                                               final String methodReturnType) throws IOException {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutput = new DataOutputStream(byteArrayOutputStream);
        // Message protocol version
        dataOutput.writeShort(this.messageProtocolVersion);
        dataOutput.writeShort(1);
        final Map<String, String> headers = new HashMap<>();
        // Let's reuse existing correlation id, if any (for tracing purposes etc...)
        final String correlationId = invocationContext.getCorrelationId() == null ?
                createNewCorrelationId() : invocationContext.getCorrelationId();
        // Writing the id back onto the context lets the caller and the timeout message report the
        // same id that went into the headers.
        invocationContext.setCorrelationId(correlationId);
        headers.put("cfx.message.correlation.id", correlationId);
        // Add client context id header
        headers.put("cfx.client.context.id", clientContext.getClientId());
        // If the client instance is a service instance, then there will be additional service specific headers
        if (clientContext.isService()) {
            headers.put("cfx.client.service.instance.id", clientContext.getServiceInstanceId());
            headers.put("cfx.client.service.instance.cluster.id", clientContext.getServiceInstanceClusterId());
        }
        // Our current client's response topic (to which the server will respond back)
        final TopicIdentifier responseTopicIdentifier = this.kafkaContext.getResponseTopicIdentifier();
        headers.put("cfx.service.invocation.response.topic", responseTopicIdentifier.getName());
        // Message payload (invocation arguments) content type
        switch (paramType) {
            case JSON:
                headers.put("cfx.message.content.type", "application/json");
                break;
            case BINARY:
                headers.put("cfx.message.content.type", "application/binary");
                break;
            default:
                throw new IllegalArgumentException("Unknown message content type " + paramType + " in service invocation on method " +
                        methodName);
        }
        // If there's a session information, then include that as part of the headers
        if (sessionInfo != null) {
            headers.put("cfx.session.token", sessionInfo.getSessionToken());
            headers.put("cfx.session.userid", sessionInfo.getUserInfo().getUser());
            headers.put("cfx.session.projectid", sessionInfo.getUserInfo().getProjectId());
            headers.put("cfx.session.tenantid", sessionInfo.getUserInfo().getTenantId());
        }
        // Only headers with non-null name and value are written
        final Map<String, String> nonNullHeaders = new HashMap<>();
        int numHeaders = 0;
        for(final Map.Entry<String, String> entry : headers.entrySet()) {
            final String headerName = entry.getKey();
            final String headerValue = entry.getValue();
            // DataOutputStream.writeUTF throws NullPointerException on null, so absent values such
            // as a missing service instance id are dropped rather than failing the invocation.
            if (headerName == null || headerValue == null) {
                continue;
            }
            numHeaders++;
            nonNullHeaders.put(headerName, headerValue);
        }
        // The count must equal the number of pairs written below, so it is taken from the filtered
        // map; it is written as a short, and each name and value is limited to 65535 encoded bytes
        // by writeUTF.
        dataOutput.writeShort(numHeaders);
        // HashMap iteration order is unspecified, so the reader must not rely on header order.
        for (Map.Entry<String, String> entry : nonNullHeaders.entrySet()) {
            dataOutput.writeUTF(entry.getKey());
            dataOutput.writeUTF(entry.getValue());
        }

        // Invocation id (which is unique within the scope of the caller (i.e. current client JVM))
        dataOutput.writeShort(invocationId);
        // Service Namespace
        dataOutput.writeUTF(this.serviceNamespace);
        // Service name
        dataOutput.writeUTF(this.serviceName);
        // Service version
        dataOutput.writeUTF(this.serviceVersion);
        // Method which is being invoked
        dataOutput.writeUTF(methodName);
        // Types are joined with commas, e.g. {"int", "java.lang.String"} becomes
        // "int,java.lang.String"; a method with no parameters yields "".
        final StringBuilder methodSignature = new StringBuilder();
        // Method parameter types
        for (int i = 0; i < methodParamTypes.length; i++) {
            methodSignature.append(methodParamTypes[i]);
            if (i != methodParamTypes.length - 1) {
                methodSignature.append(",");
            }
        }
        // write the method signature
        dataOutput.writeUTF(methodSignature.toString());
        // Method return type
        if (methodReturnType == null) {
            dataOutput.writeUTF("");
        } else {
            dataOutput.writeUTF(methodReturnType);
        }
        // Method parameters (if any)
        final int numMethodParams = methodParams == null ? 0 : methodParams.length;
        // write the number of method parameters for this method invocation
        dataOutput.writeInt(numMethodParams);
        // Write the parameters
        if (methodParams != null) {
            for (final Object methodParam : methodParams) {
                final ByteArrayOutputStream methodParamAsBytes = new ByteArrayOutputStream();
                // Each argument is marshalled into its own buffer so that its byte length can be
                // written before it, letting the reader split arguments without unmarshalling
                // them.
                final Marshaller marshaller = MarshallingUtil.prepareMarshaller(methodParamAsBytes);
                marshaller.writeObject(methodParam);
                marshaller.finish();
                dataOutput.writeInt(methodParamAsBytes.size());
                dataOutput.write(methodParamAsBytes.toByteArray());
            }
        }
        // Closing flushes the DataOutputStream into the byte array before it is copied out.
        dataOutput.close();
        return byteArrayOutputStream.toByteArray();
    }

    private String createNewCorrelationId() {
        return UUID.randomUUID().toString();
    }


    private String createTimeoutExceptionMessage(final short invocationId, InvocationContext invocationContext) {
        final StringBuilder sb = new StringBuilder();
        sb.append("Timed out waiting for invocation [id=").append(invocationId).append(", correlation-id=")
                .append(invocationContext.getCorrelationId());
        sb.append("] on service [")
                .append("namespace=").append(this.serviceNamespace)
                .append(", name=").append(this.serviceName)
                .append(", version=").append(this.serviceVersion)
                .append("]");
        return sb.toString();
    }

    private final class FutureImpl implements Future<Object> {

        private final short invocationId;
        private final InvocationContext invocationContext;
        /**
         * Volatile so isCancelled() on another thread sees the flag set by cancel().
         */
        private volatile boolean cancelled;

        FutureImpl(final short invocationId, final InvocationContext invocationContext) {
            this.invocationId = invocationId;
            this.invocationContext = invocationContext;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            if (this.invocationContext.isResultAvailable()) {
                return false;
            }
            // Remove the context waiting for response
            KafkaBasedServiceCommunicator.this.kafkaContext.removeWaitingClientInvocationContext(this.invocationId);
            this.cancelled = true;
            // No result will come: callers waiting in get() are given the cancellation instead
            this.invocationContext.resultAvailable(() -> {
                throw new CancellationException("Invocation " + this.invocationId + " was cancelled");
            });
            return true;
        }

        @Override
        public boolean isCancelled() {
            return this.cancelled;
        }

        @Override
        public boolean isDone() {
            return this.invocationContext.isResultAvailable();
        }

        @Override
        public Object get() throws InterruptedException, ExecutionException {
            try {
                return this.invocationContext.awaitResult();
            } catch (CancellationException e) {
                throw e;
            } catch (Exception e) {
                throw new ExecutionException(e);
            }
        }

        @Override
        public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            try {
                // TimeUnit.convert truncates, e.g. 2 SECONDS becomes 2000 ms while 500
                // MICROSECONDS becomes 0.
                return this.invocationContext.awaitResult(TimeUnit.MILLISECONDS.convert(timeout, unit));
            } catch (InvocationTimeoutException ite) {
                throw new TimeoutException(createTimeoutExceptionMessage(this.invocationId, this.invocationContext));
            } catch (CancellationException e) {
                throw e;
            } catch (Exception e) {
                throw new ExecutionException(e);
            }
        }
    }
}
