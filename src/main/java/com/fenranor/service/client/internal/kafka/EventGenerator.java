/*
 * Records API-invocation and notification lifecycle events from caller threads into a bounded
 * in-memory queue, and a single daemon publisher thread drains that queue in batches, turns each
 * entry into a JSON object and hands the batch to the EventStore. The recording methods only
 * enqueue a timestamped EventData subclass that holds the raw message bytes or message object. All
 * parsing and JSON building happen later on the publisher thread. The publisher wakes every 5
 * seconds, or sooner when offer sees more than 100 queued events, and it stops on close, on
 * interruption or on an IOException from the store. Nothing is drained until start() runs. Until
 * then offers fill the queue up to 10000 entries, and any further event is dropped with a debug
 * log.
 */
package com.fenranor.service.client.internal.kafka;

import com.fenranor.message.CFXMessage;
import com.fenranor.service.ServiceDescriptor;
import com.fenranor.service.api.notification.NotificationIdentifier;
import com.fenranor.service.client.internal.InternalClientContext;
import com.fenranor.service.client.internal.event.EventStore;
import com.fenranor.service.client.internal.message.ServiceInvocationRequest;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AutoCloseable, so a single close() both blocks new events and tells the publisher thread to
 * exit. Caller threads and the publisher thread share the queue, the flags and the wait lock.
 */
public class EventGenerator implements AutoCloseable {

    /**
     * Keys looked up in the header maps of invocation messages to fill the correlation, caller and
     * responder fields of the events.
     */
    private static final String MESSAGE_HEADER_USER_ID = "cfx.session.userid";
    private static final String MESSAGE_HEADER_PROJECT_ID = "cfx.session.projectid";
    private static final String MESSAGE_HEADER_TENANT_ID = "cfx.session.tenantid";
    private static final String MESSAGE_HEADER_CORRELATION_ID = "cfx.message.correlation.id";
    private static final String MESSAGE_HEADER_CALLER_SERVICE_INSTANCE_ID = "cfx.client.service.instance.id";
    private static final String MESSAGE_HEADER_SERVICE_INVOCATION_RESPONDED_BY = "cfx.service.invocation.responded.by";
    /**
     * Written as "schema-version" on every event by processEvents before the subclass adds its own
     * fields.
     */
    private static final String EVENT_SCHEMA_VERSION = "1";

    private static final Logger logger = LoggerFactory.getLogger(EventGenerator.class);
    /**
     * Capacity of the queue. One percent of it (10000/100 = 100) is also the size above which
     * offer wakes the publisher early.
     */
    private static final int EVENTS_PROCESSOR_LIMIT = 10000;

    /**
     * Each constant's code is the value that the subclasses write under the "event-type" key.
     */
    private enum EventType {

        API_INVOCATION_CLIENT_SEND("api-invocation-cs"),
        API_INVOCATION_SERVICE_RECEIVE("api-invocation-sr"),
        API_INVOCATION_SERVICE_COMPLETION("api-invocation-sc"),
        API_INVOCATION_CLIENT_COMPLETION("api-invocation-cc"),
        NOTIFICATION_PUBLISHED("notification-published"),
        NOTIFICATION_RECEIVED("notification-received");

        private final String eventCode;

        EventType(String eventCode) {
            this.eventCode = eventCode;
        }
    }

    /**
     * Shared by all producer threads and the publisher. offer never blocks, so when the queue is
     * full, new events are dropped and callers are never stalled.
     */
    private final BlockingQueue<EventData> messagesToProcess = new LinkedBlockingQueue<>(EVENTS_PROCESSOR_LIMIT);
    private final EventStore eventStore;
    private final InternalClientContext clientContext;
    /**
     * Volatile so a close or disable on one thread is seen by recording methods on other threads.
     * It only gates new offers and does not stop the publisher.
     */
    private volatile boolean eventGenerationStopped = false;
    /**
     * A single runnable reused by every start(), which resets its stop flag before launching a new
     * thread on it.
     */
    private EventPublisher eventPublisher = new EventPublisher();
    /**
     * Monitor that the publisher waits on with a timeout and that offer notifies once the queue
     * passes the threshold.
     */
    private final Object eventAvailabilityWaitLock = new Object();

    public EventGenerator(InternalClientContext internalClientContext, EventStore eventStore) {
        this.clientContext = internalClientContext;
        this.eventStore = eventStore;
    }

    /**
     * Keeps the request bytes unparsed, holding the array reference as is until the publisher
     * decodes it. The caller thread pays only for one queue offer.
     */
    public void apiInvcClientSend(byte[] invocationMessage) {

        if (eventGenerationStopped) {
            return;
        }

        // The timestamp is taken at call time rather than at processing time, so the event
        // reflects when the step happened even though publishing can lag by up to 5 seconds.
        boolean added = offer(new ClientSend(System.currentTimeMillis(), invocationMessage));
        if (!added) {
            logger.debug("Could not add an API invocation (client send) event into an internal queue, " +
                    "since it's full. Event generation will be skipped for this invocation");
        }
    }

    /**
     * Service-side receipt of an invocation. The message is held until the publisher extracts its
     * request and headers through addContextualData.
     */
    public void apiInvcServiceReceive(CFXMessage message) {

        if (eventGenerationStopped) {
            return;
        }

        boolean added = offer(new ServiceReceive(System.currentTimeMillis(), message));
        if (!added) {
            logger.debug("Could not add an API invocation (service receive) event into an internal queue, " +
                    "since it's full. Event generation will be skipped for this invocation");
        }
    }

    /**
     * A null throwable means the service call succeeded. A non-null one produces a failure result
     * carrying its message.
     */
    public void apiInvcServiceCompletion(CFXMessage message, Throwable t) {

        if (eventGenerationStopped) {
            return;
        }

        boolean added = offer(new ServiceCompletion(System.currentTimeMillis(), message, t));
        if (!added) {
            logger.debug("Could not add an API invocation (service completion) event into an internal queue, " +
                    "since it's full. Event generation will be skipped for this invocation");
        }
    }

    /**
     * Takes the response bytes. Their header section, invocation id and failure flag are decoded
     * later by ClientCompletion.
     */
    public void apiInvcClientCompletion(byte[] responseMessage) {

        if (eventGenerationStopped) {
            return;
        }

        boolean added = offer(new ClientCompletion(System.currentTimeMillis(), responseMessage));
        if (!added) {
            logger.debug("Could not add an API invocation (client completion) event into an internal queue, " +
                    "since it's full. Event generation will be skipped for this invocation");
        }
    }

    /**
     * Uses the request bytes because no response arrived. The resulting event has the
     * client-completion type with a timeout failure result.
     */
    void apiInvocationTimedOut(byte[] requestMessage) {

        if (eventGenerationStopped) {
            return;
        }

        boolean added = offer(new ClientCompletionDueToTimeout(System.currentTimeMillis(), requestMessage));
        if (!added) {
            logger.debug("Could not add an API invocation (client timed out) event into an internal queue, " +
                    "since it's full. Event generation will be skipped for this invocation");
        }
    }

    /**
     * The notification id is read from the identifier right away, in the NotificationPublish
     * constructor, on this caller's thread.
     */
    public void notificationPublished(NotificationIdentifier notificationIdentifier, String correlationId) {

        if (eventGenerationStopped) {
            return;
        }

        boolean added = offer(new NotificationPublish(System.currentTimeMillis(), notificationIdentifier, correlationId));
        if (!added) {
            logger.debug("Could not add an notification published event into an internal queue, " +
                    "since it's full. Event generation will be skipped for this specific published notification");
        }
    }

    /**
     * Only the correlation header is kept from the protocol headers, and a null map is accepted.
     */
    public void notificationReceived(NotificationIdentifier notificationIdentifier, Map<String, String> protocolMessageHeaders) {

        if (eventGenerationStopped) {
            return;
        }

        boolean added = offer(new NotificationReceive(System.currentTimeMillis(), notificationIdentifier, protocolMessageHeaders));
        if (!added) {
            logger.debug("Could not add an notification received event into an internal queue, " +
                    "since it's full. Event generation will be skipped for this specific received notification");
        }
    }

    /**
     * Clears both stop flags and launches a new daemon thread on the shared publisher, so the
     * thread does not keep the JVM alive on its own.
     */
    public void start() {
        eventGenerationStopped = false;
        this.eventPublisher.stop = false;
        Thread t = new Thread(this.eventPublisher);
        t.setName("Macaw Events Generator");
        t.setDaemon(true);
        t.start();
        // An uncaught error on the publisher thread closes the generator, so no more events are
        // queued for a thread that no longer drains them.
        t.setUncaughtExceptionHandler((thread, throwable) -> {
            close();
            logger.error("Stopping event generation and event publishing due to exception", throwable);
        });
    }

    /**
     * Does not notify the wait lock, so a waiting publisher sees the stop flag only after its
     * current wait ends, at most 5 seconds later. The publisher's finally block calls close again,
     * and a second call changes nothing.
     */
    @Override
    public void close() {
        // Disable event generation and event publishing
        this.eventGenerationStopped = true;
        this.eventPublisher.stop = true;
        // Pending events are dropped without reaching the store, and their discard() is not
        // called.
        this.messagesToProcess.clear();
    }

    /**
     * Only reopens the recording methods. It does not restart a publisher thread that has already
     * exited.
     */
    public void enableEventGeneration() {
        this.eventGenerationStopped = false;
    }

    /**
     * The publisher keeps running and still drains events that were queued before this call.
     */
    public void disableEventGeneration() {
        this.eventGenerationStopped = true;
    }

    /**
     * Returns false when the queue already holds 10000 events. For example, the 101st queued event
     * makes the size 101 > 100 and wakes the publisher. Smaller backlogs wait for its 5-second
     * timeout.
     */
    private boolean offer(EventData event) {
        boolean added = this.messagesToProcess.offer(event);

        if (added && this.messagesToProcess.size() > EVENTS_PROCESSOR_LIMIT/100) {
            // might be time to send off those accumulated events
            synchronized (this.eventAvailabilityWaitLock) {
                this.eventAvailabilityWaitLock.notify();
            }
        }

        return added;
    }

    // Events ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private abstract class EventData {
        /**
         * Used only in the warning logged when building an event fails. The JSON "event-type" is
         * written by each subclass itself.
         */
        private final EventType eventType;
        /**
         * Epoch milliseconds from System.currentTimeMillis, written under "timestamp".
         */
        private final long timestamp;

        private EventData(EventType eventType, long timestamp) {
            this.eventType = eventType;
            this.timestamp = timestamp;
        }

        /**
         * Called on the publisher thread after "schema-version" and "timestamp" are already set.
         * Any exception thrown here drops only this event, because processEvents catches it per
         * event.
         */
        protected abstract void asJson(JsonObjectBuilder eventBuilder) throws Exception;

        /**
         * Shared by the two service-side events. It casts the underlying message to
         * ServiceInvocationRequest, and a message of another type throws, which drops the event.
         * Caller fields come from the incoming headers, while the target instance id comes from
         * this side's own context because this side is the service being called.
         */
        protected void addContextualData(JsonObjectBuilder eventBuilder, CFXMessage incomingMessage) {

            ServiceInvocationRequest serviceInvocationRequest
                    = (ServiceInvocationRequest) incomingMessage.getUnderlyingMessage();

            Map<String, String> messageHeaders = incomingMessage.getMessageHeaders();

            // invocation ID
            eventBuilder.add("invocation-id", serviceInvocationRequest.getInvocationId());

            // Uses a plain add, unlike the caller fields below, which go through nullSafeAdd and
            // become JSON null when missing.
            eventBuilder.add("correlation-id", messageHeaders.get(MESSAGE_HEADER_CORRELATION_ID));

            // caller details
            JsonObjectBuilder callerContextBuilder = Json.createObjectBuilder();
            EventGenerator.nullSafeAdd(callerContextBuilder, "user", messageHeaders.get(MESSAGE_HEADER_USER_ID));
            EventGenerator.nullSafeAdd(callerContextBuilder, "project-id", messageHeaders.get(MESSAGE_HEADER_PROJECT_ID));
            EventGenerator.nullSafeAdd(callerContextBuilder, "tenant-id", messageHeaders.get(MESSAGE_HEADER_TENANT_ID));
            EventGenerator.nullSafeAdd(callerContextBuilder, "client-id", messageHeaders.get("cfx.client.context.id"));
            // optional - only service clients will have service instance ID
            EventGenerator.nullSafeAdd(callerContextBuilder, "service-instance-id", messageHeaders.get(MESSAGE_HEADER_CALLER_SERVICE_INSTANCE_ID));

            eventBuilder.add("caller-context", callerContextBuilder.build());

            // target service details
            JsonObjectBuilder targetServiceContextBuilder = Json.createObjectBuilder();
            targetServiceContextBuilder.add("service-namespace", serviceInvocationRequest.getServiceNamespace());
            targetServiceContextBuilder.add("service-name", serviceInvocationRequest.getServiceName());
            targetServiceContextBuilder.add("service-version", serviceInvocationRequest.getServiceVersion());
            targetServiceContextBuilder.add("service-api-name", serviceInvocationRequest.getServiceMethodName());
            // The local service instance id, since the receiving service is the target here.
            EventGenerator.nullSafeAdd(targetServiceContextBuilder, "service-instance-id", clientContext.getServiceInstanceId());

            eventBuilder.add("target-service-context", targetServiceContextBuilder.build());

        }

        /**
         * Called after every build attempt, whether or not it succeeded. Subclasses override it to
         * drop their reference to the message bytes or message object.
         */
        protected void discard() {
            // no-op by default
        }
    }

    /**
     * Decodes the outgoing request bytes on the publisher thread into a client-send event.
     */
    private final class ClientSend extends EventData {

        /**
         * Not final so that discard() can null it out once the event has been built.
         */
        private byte[] requestMessage;

        /**
         * @param requestMessage Macaw API invocation request message
         */
        private ClientSend(long timestamp, byte[] requestMessage) {
            super(EventType.API_INVOCATION_CLIENT_SEND, timestamp);
            this.requestMessage = requestMessage;
        }

        @Override
        protected void asJson(JsonObjectBuilder eventBuilder) throws Exception {

            eventBuilder.add("event-type", EventType.API_INVOCATION_CLIENT_SEND.eventCode);

            // The stream is read in wire order: readTillHeaders consumes the prefix and headers,
            // then comes a short invocation id, then four modified-UTF strings for the target
            // namespace, name, version and API name. Reading out of order would misalign every
            // later field.
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(requestMessage);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);

            Map<String, String> headers = EventGenerator.readTillHeaders(dataInputStream);

            short invocationId = dataInputStream.readShort();

            // Macaw service details of target service
            String targetServiceNamespace = dataInputStream.readUTF();
            String targetServiceName = dataInputStream.readUTF();
            String targetServiceVersion = dataInputStream.readUTF();
            String targetAPIName = dataInputStream.readUTF();

            // invocation ID
            eventBuilder.add("invocation-id", invocationId);


            eventBuilder.add("correlation-id", headers.get(MESSAGE_HEADER_CORRELATION_ID));

            // caller details
            JsonObjectBuilder callerContextBuilder = Json.createObjectBuilder();
            // caller client ID
            EventGenerator.nullSafeAdd(callerContextBuilder, "client-id", clientContext.getClientId());

            EventGenerator.nullSafeAdd(callerContextBuilder, "user", headers.get(MESSAGE_HEADER_USER_ID));
            EventGenerator.nullSafeAdd(callerContextBuilder, "project-id", headers.get(MESSAGE_HEADER_PROJECT_ID));
            EventGenerator.nullSafeAdd(callerContextBuilder, "tenant-id", headers.get(MESSAGE_HEADER_TENANT_ID));

            // optional - only service clients will have service descriptor
            if (clientContext.isService()) {
                ServiceDescriptor callerService = clientContext.getServiceDescriptor();
                // optional - caller service name and version
                callerContextBuilder.add("service-namespace", callerService.getName().getNamespace());
                callerContextBuilder.add("service-name", callerService.getName().getName());
                callerContextBuilder.add("service-version", callerService.getVersion().getActualValue());
            } else {
                callerContextBuilder.add("service-namespace", JsonValue.NULL);
                callerContextBuilder.add("service-name", JsonValue.NULL);
                callerContextBuilder.add("service-version", JsonValue.NULL);
            }

            // optional - only service clients will have service instance ID
            EventGenerator.nullSafeAdd(callerContextBuilder, "service-instance-id", headers.get(MESSAGE_HEADER_CALLER_SERVICE_INSTANCE_ID));

            eventBuilder.add("caller-context", callerContextBuilder.build());

            // target service details
            JsonObjectBuilder targetServiceContextBuilder = Json.createObjectBuilder();
            targetServiceContextBuilder.add("service-namespace", targetServiceNamespace);
            targetServiceContextBuilder.add("service-name", targetServiceName);
            targetServiceContextBuilder.add("service-version", targetServiceVersion);
            targetServiceContextBuilder.add("service-api-name" , targetAPIName);
            eventBuilder.add("target-service-context", targetServiceContextBuilder.build());
        }

        @Override
        protected void discard() {
            // Releases the byte array so a long-lived event object does not keep it reachable.
            this.requestMessage = null;
            super.discard();
        }
    }

    /**
     * Decodes the response bytes, which are read here only as far as the headers, the invocation
     * id and a failure flag. For that reason the target context holds only the responder's
     * instance id.
     */
    private final class ClientCompletion extends EventData {

        private byte[] responseMessage;

        /**
         * @param responseMessage Macaw API invocation response message
         */
        private ClientCompletion(long timestamp, byte[] responseMessage) {
            super(EventType.API_INVOCATION_CLIENT_COMPLETION, timestamp);
            this.responseMessage = responseMessage;
        }

        @Override
        protected void asJson(JsonObjectBuilder eventBuilder) throws Exception {

            eventBuilder.add("event-type", EventType.API_INVOCATION_CLIENT_COMPLETION.eventCode);

            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(responseMessage);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);

            Map<String, String> headers = EventGenerator.readTillHeaders(dataInputStream);

            short invocationId = dataInputStream.readShort();
            // A boolean read straight after the invocation id. A true value selects the fixed
            // failure reason below.
            boolean isFailure = dataInputStream.readBoolean();

            // invocation ID
            eventBuilder.add("invocation-id", invocationId);

            eventBuilder.add("correlation-id", headers.get(MESSAGE_HEADER_CORRELATION_ID));

            // caller details
            JsonObjectBuilder callerContextBuilder = Json.createObjectBuilder();
            // caller client ID
            EventGenerator.nullSafeAdd(callerContextBuilder, "client-id", clientContext.getClientId());

            EventGenerator.nullSafeAdd(callerContextBuilder, "user", headers.get(MESSAGE_HEADER_USER_ID));
            EventGenerator.nullSafeAdd(callerContextBuilder, "project-id", headers.get(MESSAGE_HEADER_PROJECT_ID));
            EventGenerator.nullSafeAdd(callerContextBuilder, "tenant-id", headers.get(MESSAGE_HEADER_TENANT_ID));

            eventBuilder.add("caller-context", callerContextBuilder.build());

            // target service details
            JsonObjectBuilder targetServiceContextBuilder = Json.createObjectBuilder();
            // The responding instance comes from the "responded by" header, and it becomes JSON
            // null when that header is absent.
            EventGenerator.nullSafeAdd(targetServiceContextBuilder, "service-instance-id", headers.get(MESSAGE_HEADER_SERVICE_INVOCATION_RESPONDED_BY));

            eventBuilder.add("target-service-context", targetServiceContextBuilder.build());

            // result
            JsonObjectBuilder resultBuilder = Json.createObjectBuilder();

            // The reason code and message are fixed strings, because no failure detail is read
            // from the response bytes.
            if (isFailure) {
                resultBuilder.add("status", "failure").add("reason-code", "MACAW-SERVICE-API-INVOCATION-FAILURE");

                resultBuilder.add("reason-message", "Service API invocation failed");
            } else {
                resultBuilder.add("status", "success");
            }

            eventBuilder.add("result", resultBuilder.build());
        }

        @Override
        protected void discard() {
            this.responseMessage = null;
            super.discard();
        }
    }

    /**
     * Built from the request bytes, parsed exactly like ClientSend, because no response exists. It
     * shares the client-completion type and code with ClientCompletion and is told apart only by
     * its timeout reason code.
     */
    private final class ClientCompletionDueToTimeout extends EventData {

        private byte[] requestMessage;

        /**
         * @param requestMessage Macaw API invocation request message
         */
        private ClientCompletionDueToTimeout(long timestamp, byte[] requestMessage) {
            // API_INVOCATION_CLIENT_COMPLETION is deliberate here, so a timed-out call still
            // yields one completion event per invocation.
            super(EventType.API_INVOCATION_CLIENT_COMPLETION, timestamp);
            this.requestMessage = requestMessage;
        }

        @Override
        protected void asJson(JsonObjectBuilder eventBuilder) throws Exception {

            eventBuilder.add("event-type", EventType.API_INVOCATION_CLIENT_COMPLETION.eventCode);

            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(requestMessage);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);

            Map<String, String> headers = EventGenerator.readTillHeaders(dataInputStream);

            short invocationId = dataInputStream.readShort();

            // Macaw service details of target service
            String targetServiceNamespace = dataInputStream.readUTF();
            String targetServiceName = dataInputStream.readUTF();
            String targetServiceVersion = dataInputStream.readUTF();
            String targetAPIName = dataInputStream.readUTF();

            // invocation ID
            eventBuilder.add("invocation-id", invocationId);

            eventBuilder.add("correlation-id", headers.get(MESSAGE_HEADER_CORRELATION_ID));

            // caller details
            JsonObjectBuilder callerContextBuilder = Json.createObjectBuilder();
            // caller client ID
            EventGenerator.nullSafeAdd(callerContextBuilder, "client-id", clientContext.getClientId());

            EventGenerator.nullSafeAdd(callerContextBuilder, "user", headers.get(MESSAGE_HEADER_USER_ID));
            EventGenerator.nullSafeAdd(callerContextBuilder, "project-id", headers.get(MESSAGE_HEADER_PROJECT_ID));
            EventGenerator.nullSafeAdd(callerContextBuilder, "tenant-id", headers.get(MESSAGE_HEADER_TENANT_ID));


            eventBuilder.add("caller-context", callerContextBuilder.build());

            // target service details
            JsonObjectBuilder targetServiceContextBuilder = Json.createObjectBuilder();
            targetServiceContextBuilder.add("service-namespace", targetServiceNamespace);
            targetServiceContextBuilder.add("service-name", targetServiceName);
            targetServiceContextBuilder.add("service-version", targetServiceVersion);
            targetServiceContextBuilder.add("service-api-name" , targetAPIName);

            eventBuilder.add("target-service-context", targetServiceContextBuilder.build());

            // result
            JsonObjectBuilder resultBuilder = Json.createObjectBuilder();

            // The status is always failure, and the reason code and message mark the timeout.
            resultBuilder.add("status", "failure").add("reason-code", "MACAW-SERVICE-API-INVOCATION-TIMEOUT");
            resultBuilder.add("reason-message", "Service API invocation timed out waiting for response");

            eventBuilder.add("result", resultBuilder.build());
        }

        @Override
        protected void discard() {
            this.requestMessage = null;
            super.discard();
        }
    }

    /**
     * Holds the incoming message until publishing, then emits only the type and the shared
     * contextual data.
     */
    private class ServiceReceive extends EventData {

        private CFXMessage message;

        private ServiceReceive(long timestamp, CFXMessage message) {
            super(EventType.API_INVOCATION_SERVICE_RECEIVE, timestamp);
            this.message = message;
        }

        @Override
        protected void asJson(JsonObjectBuilder eventBuilder) {
            eventBuilder.add("event-type", EventType.API_INVOCATION_SERVICE_RECEIVE.eventCode);
            addContextualData(eventBuilder, this.message);
        }

        @Override
        protected void discard() {
            this.message = null;
            super.discard();
        }
    }

    /**
     * Adds a result object after the shared contextual data, so the result depends on whether a
     * throwable was recorded.
     */
    private class ServiceCompletion extends EventData {

        private CFXMessage message;
        private Throwable failure;

        private ServiceCompletion(long timestamp, CFXMessage message, Throwable t) {
            super(EventType.API_INVOCATION_SERVICE_COMPLETION, timestamp);
            this.message = message;
            this.failure = t;
        }

        @Override
        protected void asJson(JsonObjectBuilder eventBuilder) {
            eventBuilder.add("event-type", EventType.API_INVOCATION_SERVICE_COMPLETION.eventCode);
            addContextualData(eventBuilder, this.message);

            // result
            JsonObjectBuilder resultBuilder = Json.createObjectBuilder();

            // For example, a throwable with message "boom" gives "Service API invocation failed -
            // cause: boom", and a null message gives "... cause: unknown".
            if (this.failure == null) {
                resultBuilder.add("status", "success");
            } else {
                resultBuilder.add("status", "failure").add("reason-code", "MACAW-SERVICE-API-INVOCATION-FAILURE");
                resultBuilder.add("reason-message", "Service API invocation failed - cause: " +
                        (this.failure.getMessage() == null ? "unknown" : this.failure.getMessage()));
            }

            eventBuilder.add("result", resultBuilder.build());
        }

        @Override
        protected void discard() {
            this.message = null;
            this.failure = null;
            super.discard();
        }
    }

    /**
     * Keeps only strings, so there is no payload to release and discard() is not overridden.
     */
    private class NotificationPublish extends EventData {

        private final String correlationId;

        private final String notificationId;

        private NotificationPublish(long timestamp, NotificationIdentifier notificationIdentifier, String correlationId) {

            super(EventType.NOTIFICATION_PUBLISHED, timestamp);
            // A null identifier throws here, on the caller's thread, rather than later on the
            // publisher thread.
            this.notificationId = notificationIdentifier.getNotificationId();
            this.correlationId = correlationId;
        }

        @Override
        protected void asJson(JsonObjectBuilder eventBuilder) {

            eventBuilder.add("event-type", EventType.NOTIFICATION_PUBLISHED.eventCode);
            // The correlation id may be null and then becomes JSON null. The notification id below
            // is added directly.
            nullSafeAdd(eventBuilder, "correlation-id", this.correlationId);
            eventBuilder.add("notification-id", this.notificationId);
            JsonObjectBuilder publisherContextBuilder = Json.createObjectBuilder();
            // The publisher here is this instance, identified by the local service instance id.
            publisherContextBuilder.add("service-instance-id", clientContext.getServiceInstanceId());
            eventBuilder.add("publisher-context", publisherContextBuilder.build());
        }
    }

    /**
     * Keeps the whole identifier because the publishing service's namespace, name and version are
     * written into the event.
     */
    private class NotificationReceive extends EventData {

        private final NotificationIdentifier notificationIdentifier;

        private final String correlationId;

        private NotificationReceive(long timestamp, NotificationIdentifier notificationIdentifier,
                                    Map<String, String> protocolMessageHeaders) {
            super(EventType.NOTIFICATION_RECEIVED, timestamp);
            this.notificationIdentifier = notificationIdentifier;
            // A null header map, or a missing correlation header, leaves the correlation id null,
            // which asJson writes as JSON null.
            this.correlationId = protocolMessageHeaders == null ? null : protocolMessageHeaders.get(MESSAGE_HEADER_CORRELATION_ID);
        }

        @Override
        protected void asJson(JsonObjectBuilder eventBuilder) {
            eventBuilder.add("event-type", EventType.NOTIFICATION_RECEIVED.eventCode);
            eventBuilder.add("notification-id", this.notificationIdentifier.getNotificationId());
            nullSafeAdd(eventBuilder, "correlation-id", this.correlationId);
            JsonObjectBuilder publisherContextBuilder = Json.createObjectBuilder();
            // The publisher context describes the service that sent the notification, taken from
            // the identifier.
            publisherContextBuilder.add("service-namespace", this.notificationIdentifier.getServiceNamespace());
            publisherContextBuilder.add("service-name", this.notificationIdentifier.getServiceName());
            publisherContextBuilder.add("service-version", this.notificationIdentifier.getServiceVersion());
            eventBuilder.add("publisher-context", publisherContextBuilder.build());
            JsonObjectBuilder receiverContext = Json.createObjectBuilder();
            // The receiver is this instance.
            receiverContext.add("service-instance-id", clientContext.getServiceInstanceId());
            eventBuilder.add("receiver-context", receiverContext.build());
        }
    }

    /**
     * The body of the daemon thread. It alternates between a timed wait on the shared lock and a
     * batch drain.
     */
    private class EventPublisher implements Runnable {

        /**
         * Volatile because start() and close() set it from other threads while run() polls it.
         */
        private volatile boolean stop;

        @Override
        public void run() {

            // This runner thread will constantly poll the internal message queue for events that have been accumulated
            // either the number of events in the queue breached the 1% of the capacity of the internal queue, or 5 seconds
            // have passed since the last runner thread activation, whichever happens first would cause this runner
            // thread to get activated and we send whatever accumulated data to the event store

            try {
                long maxWaitTimeInMillis = 5000; // we poll for anything that's accumulated in the last 5 seconds

                while (!this.stop) {

                    try {
                        // A timeout, a notify from offer and a spurious wakeup all lead to the
                        // same drain, so the reason for waking does not matter.
                        synchronized (EventGenerator.this.eventAvailabilityWaitLock) {
                            // waiting up to maxWaitTimeInMillis before being woken up
                            EventGenerator.this.eventAvailabilityWaitLock.wait(maxWaitTimeInMillis);
                        }
                    } catch (InterruptedException e) {
                        // The interrupt status is restored before breaking out, and the finally
                        // block then closes the generator.
                        Thread.currentThread().interrupt();
                        break;
                    }

                    // Re-checked after waking so that a close() during the wait does not publish
                    // one more batch.
                    if (this.stop) {
                        break;
                    }

                    List<EventData> events = new ArrayList<>();
                    // Moves everything queued at this moment in one pass. Events offered
                    // afterwards wait for the next cycle.
                    int numEvents = EventGenerator.this.messagesToProcess.drainTo(events);

                    if (numEvents == 0) { // no events to send
                        continue;
                    }

                    // An IOException from the store ends the thread, and through the finally block
                    // it also disables generation. Any other exception is logged and the loop
                    // continues. Either way the current batch is not retried.
                    try {
                        processEvents(events);
                    } catch (IOException e) {
                        logger.error("Stopping event generation due to ", e);
                        return;
                    } catch (Exception e) {
                        logger.info("Ignoring exception that occurred to processing of events", e);
                    }
                }
            } finally {
                // Runs on every exit: stop flag, interrupt, store IOException or an Error. It
                // ensures recording methods stop queueing events that nothing would drain.
                EventGenerator.this.close();
                logger.info("Macaw events publisher has now stopped publishing events");
            }

        }

        /**
         * Builds JSON for a drained batch and passes the successfully built events to the store in
         * a single call.
         */
        private void processEvents(List<EventData> events) throws IOException {

            if (events.isEmpty()) {
                return;
            }

            List<JsonObject> transformedEvents = new ArrayList<>();

            // Transform each message to a JSON representation that can be written to the event store
            for (EventData event: events) {

                if (event == null) {
                    continue; // shouldn't happen - but still
                }

                // Common fields go in first, and each subclass appends its own fields to the same
                // builder.
                JsonObjectBuilder builder = Json.createObjectBuilder()
                        .add("schema-version", EVENT_SCHEMA_VERSION)
                        .add("timestamp", event.timestamp);

                // The per-event try means a malformed message drops only that event, and discard()
                // in finally releases its payload whether or not the build worked.
                try {
                    event.asJson(builder);
                    transformedEvents.add(builder.build());
                } catch (Exception be) {
                    logger.warn("Ignoring exception that occurred while trying to build an event of type "
                            + event.eventType, be);
                } finally {
                    event.discard();
                }
            }

            // With no store, events are still built and discarded but go nowhere.
            if (EventGenerator.this.eventStore != null) {
                // Calls the Iterable overload, whose default implementation skips nulls and stores
                // each object one at a time, so a failure partway through leaves earlier events
                // already stored.
                EventGenerator.this.eventStore.store(transformedEvents);
            }
        }
    }

    /**
     * A null key adds nothing, and a null value is written as JSON null, so the key still appears
     * in the event.
     */
    private static void nullSafeAdd(JsonObjectBuilder jsonObjectBuilder, String key, String value) {

        if (key == null) {
            return;
        }

        if (value == null) {
            jsonObjectBuilder.add(key, JsonValue.NULL);
            return;
        }

        jsonObjectBuilder.add(key, value);
    }

    /**
     * Reads the common message prefix and leaves the stream positioned at the invocation id. For
     * example, a count of 2 reads four modified-UTF strings in the order key1, value1, key2,
     * value2. If the bytes end early, a DataInputStream read throws EOFException, which drops the
     * event.
     */
    static Map<String, String> readTillHeaders(DataInputStream dataInputStream) throws IOException {

        // skip the two leading shorts that precede the header count
        dataInputStream.readShort();
        dataInputStream.readShort();
        // A signed short, so a zero or negative count leaves the map empty.
        int numHeaders = dataInputStream.readShort();

        Map<String, String> headers = new HashMap<>();

        for (int i = 0; i < numHeaders; i++) {
            String headerKey = dataInputStream.readUTF();
            String headerValue = dataInputStream.readUTF();
            // A repeated key overwrites the earlier value, so the last occurrence wins.
            headers.put(headerKey, headerValue);
        }

        return headers;
    }

}
