/*
 * Decodes binary requests consumed from the service's Kafka request topic, calls the service, and
 * writes a binary reply to the topic named in the request's headers. process passes the record
 * value to parseAndHandleRequest, which reads a 2-byte magic value and a 2-byte message type. An
 * invocation request is decoded into a CFXMessage. A chunk or chunk tail is handed to the
 * per-instance ChunkedMessageCollector, and once that returns merged bytes they are parsed again
 * from the start. handleRequestAndSendResponse wraps the handler call with correlation tracking
 * and MDC logging context, then sendResponse encodes the result or the failure and sends it
 * through KafkaMessageSender.
 */
package com.fenranor.service.kafka;

import com.fenranor.message.CFXMessage;
import com.fenranor.message.ChunkedMessageCollector;
import com.fenranor.service.ServiceController;
import com.fenranor.service.ServiceDescriptor;
import com.fenranor.service.api.MethodParamType;
import com.fenranor.service.api.config.Configuration;
import com.fenranor.service.client.internal.MessageCorrelationTracker;
import com.fenranor.service.client.internal.kafka.KafkaMessageSender;
import com.fenranor.service.client.internal.kafka.MessageProcessor;
import com.fenranor.service.client.internal.message.ServiceInvocationRequest;
import com.fenranor.service.impl.ServiceInvocationHandler;
import com.fenranor.service.marshalling.MarshallingUtil;
import com.fenranor.service.message.MessageHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.jboss.marshalling.Marshaller;
import org.jboss.marshalling.Unmarshaller;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Package-private; the class loader, descriptor and instance id are read from the controller once,
 * in the constructor, and then kept for the life of the processor.
 */
class RequestTopicMessageProcessor implements MessageProcessor<byte[], byte[]> {

    private static final String KAFKA_SERVERS_PROPERTY_KEY = "cfx.kafka.servers";

    private static final Logger logger = LoggerFactory.getLogger(RequestTopicMessageProcessor.class);

    /**
     * Becomes the thread context class loader only while each parameter is unmarshalled, so
     * parameter classes resolve against the service's own classes.
     */
    private final ClassLoader serviceClassLoader; // Service class loader
    private final ServiceInvocationHandler serviceInvocationHandler;
    private final Configuration serviceConfiguration;
    private final ServiceDescriptor serviceDescriptor;
    /**
     * Written into every response as the "cfx.service.invocation.responded.by" header.
     */
    private final String serviceInstanceId;
    /**
     * Kept across calls: chunks of one long message arrive as separate records, and this collector
     * holds them until a call returns the merged bytes.
     */
    private final ChunkedMessageCollector chunkedMessageCollector = new ChunkedMessageCollector();

    // Kafka client
    private final KafkaMessageSender kafkaMessageSender;

    RequestTopicMessageProcessor(
            ServiceInvocationHandler serviceInvocationHandler,
            ServiceController serviceController,
            Configuration serviceConfiguration,
            KafkaMessageSender kafkaMessageSender) {

        this.serviceClassLoader = serviceController.getClassLoader();
        this.serviceInvocationHandler = serviceInvocationHandler;
        this.serviceConfiguration = serviceConfiguration;
        this.serviceDescriptor = serviceController.getServiceDescriptor();
        this.serviceInstanceId = serviceController.getServiceIdentity();
        this.kafkaMessageSender = kafkaMessageSender;
    }

    /**
     * Any exception thrown while decoding the fixed prefix, the headers or the invocation id, or
     * an unknown message type, propagates to the caller; later failures become error responses
     * instead.
     */
    public void process(ConsumerRecord<byte[], byte[]> consumerRecord) throws Exception {

        parseAndHandleRequest(consumerRecord);
    }

    private void parseAndHandleRequest(ConsumerRecord<byte[], byte[]> consumerRecord) throws Exception {

        parseAndHandleRequest(consumerRecord.value());
    }

    /**
     * Also called recursively with merged chunk bytes, which are parsed from the magic field
     * onward like a fresh record.
     */
    private void parseAndHandleRequest(byte[] message) throws Exception {

        // Format: [Magic-Byte (2 bytes)] [Msg-Type (2 bytes)] <RemainingContent>

        DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(message));

        // Consumed so the stream is positioned at the type field.
        short magicByte = dataInput.readShort();

        short messageType = dataInput.readShort();

        switch (messageType) {

        case MessageHeader.SERVICE_INVOCATION_REQUEST: { // Service invocation request

            // Format: [Magic-Byte (2 bytes)] [Msg-Type (2 bytes)] [Headers] [Invocation-Id (2 bytes)] [Service-Namespace] [Service-Name] [Service-Version] [Method-Name] [Param-Types] [Return-Type] [Method-Params]
            // Format: <MessageHeaders> ::= [NumHeaders (2 bytes)] [Key_i] [Value_1] [Key_i] [Value_i] ....
            // Format: [Invocation-Id (2 bytes)] [Service-Namespace] [Service-Name] [Service-Version] [Method-Name] [Param-Types] [Return-Type] [MethodParams]
            // Format: [Service-Namespace] ::= UTF(<serviceNamespace>)
            // Format: [Service-Name] ::= UTF(<serviceName>)
            // Format: [Service-Version] ::= UTF(<serviceVersion>)
            // Format: [Method-Name] ::= UTF(<methodName>)
            // Format: [Param-Types] ::= UTF(<paramTypesSeperatedByComma>) [If 0 params, it's an empty string]
            // Format: [Return-Type] ::= UTF(<returnType>)
            // Format: [Method-Params] ::= [NumParams (4 bytes)] [Param_1] ... [Param_n]
            // Format: [Param_n] ::= [ParamLength (4 bytes)] BYTE_ARRAY(<paramValue>)
            // WARNING: The "Param_n" content is to be interpreted based on the content type in the MessageHeaders, which
            //          can be either "application/binary" (default if missing) for binary data or "application/json" for
            //          JSON text.

            // Extract message headers

            short numHeaders = dataInput.readShort();
            // A negative count from the signed short skips the loop, leaving no headers. For a
            // duplicate header name, the later value wins.
            Map<String, String> headers = new HashMap<>();
            for (short i = 0; i < numHeaders; i++) {
                String headerName = dataInput.readUTF();
                String headerValue = dataInput.readUTF();
                headers.put(headerName, headerValue);
            }

            // Determine the response topic ('reply-to header')

            String responseTopicName = getResponseTopicName(headers);

            // Extract other parts of the request

            short invocationId = dataInput.readShort();

            // The headers, reply topic and invocation id are read before this try so that a
            // failure inside it can still be answered on the right topic with the right id.
            CFXMessage cfxMessage;

            // Any Throwable from here on, including a bad parameter, a negative parameter count,
            // or an unknown content type, is sent back as a failed invocation response instead of
            // being thrown.
            try {

                String serviceNamespace = dataInput.readUTF();
                String serviceName = dataInput.readUTF();
                String serviceVersion = dataInput.readUTF();
                String methodName = dataInput.readUTF();
                String methodSignature = dataInput.readUTF();
                String[] methodParamTypes;
                // Needed because "".split(",") yields one empty element, not zero. For example,
                // "java.lang.String,int" gives two types and "" gives none.
                if (methodSignature.isEmpty()) {
                    methodParamTypes = new String[0];
                } else {
                    methodParamTypes = methodSignature.split(",");
                }
                String methodReturnType = dataInput.readUTF();
                int numMethodParams = dataInput.readInt();

                // A negative count makes this allocation throw, which the surrounding catch turns
                // into a failure response.
                Object methodParams[] = new Object[numMethodParams];
                for (int i = 0; i < numMethodParams; i++) {

                    // Read next method parameter

                    int methodParamSize = dataInput.readInt();
                    byte[] methodParamAsBytes = new byte[methodParamSize];
                    int totalRead = 0;
                    // A single read may return fewer bytes than requested, so the loop keeps
                    // reading at the current offset until methodParamSize bytes are filled.
                    while (totalRead < methodParamSize) {
                        totalRead += dataInput.read(methodParamAsBytes, totalRead, (methodParamSize - totalRead));
                    }

                    // Set the parameter using JBoss marhsalling
                    Unmarshaller unmarshaller = MarshallingUtil.prepareUnmarshaller(new ByteArrayInputStream(methodParamAsBytes));

                    // The previous loader is restored in finally, so the pooled thread never keeps
                    // the service loader after a parameter fails to unmarshal.
                    ClassLoader previousClassLoader = Thread.currentThread().getContextClassLoader();
                    try {
                        Thread.currentThread().setContextClassLoader(serviceClassLoader);
                        methodParams[i] = unmarshaller.readObject();
                    } finally {
                        Thread.currentThread().setContextClassLoader(previousClassLoader);
                    }

                    unmarshaller.finish();
                }

                // Every parameter has already been unmarshalled the same way. The content type
                // only selects the MethodParamType passed into the request: absent or
                // "application/binary" gives BINARY, "application/json" gives JSON, and anything
                // else throws.
                MethodParamType methodParamType;
                if (headers.get("cfx.message.content.type") == null) {
                    methodParamType = MethodParamType.BINARY;
                } else {
                    String type = headers.get("cfx.message.content.type");
                    switch (type) {
                    case "application/json":
                        methodParamType = MethodParamType.JSON;
                        break;
                    case "application/binary":
                        methodParamType = MethodParamType.BINARY;
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown message param type '" + type + "' in service invocation request");
                    }
                }

                ServiceInvocationRequest invocationRequest = new ServiceInvocationRequest(
                        invocationId,
                        methodParamType,
                        serviceNamespace,
                        serviceName,
                        serviceVersion,
                        methodName,
                        methodParamTypes,
                        methodParams,
                        methodReturnType);

                // Create the final CFX message

                cfxMessage = new CFXMessage(MessageHeader.SERVICE_INVOCATION_REQUEST, headers, invocationRequest);

            } catch (Throwable t) {

                // Failed to extract all details of the request
                sendResponse(responseTopicName, headers.get("cfx.message.correlation.id"), invocationId, true, t);
                // Returns so that the handler is never invoked with a partly decoded request.
                return;
            }

            // Process the request using service invocation handler and then send the response to the client

            handleRequestAndSendResponse(cfxMessage, headers.get("cfx.message.correlation.id"), responseTopicName, invocationId);

            break;
        }

        // Chunk layout after the type field: UTF correlation id, int chunk number, int data
        // length, then that many bytes, read in a loop because a single read can be partial.
        case MessageHeader.CHUNKED_MESSAGE: { // Part in chunks
            String chunkCorrelationId = dataInput.readUTF();
            int chunkNumber = dataInput.readInt();
            int actualContentLength = dataInput.readInt();
            byte[] actualData = new byte[actualContentLength];
            int totalRead = 0;

            while (totalRead < actualContentLength) {
                totalRead += dataInput.read(actualData, totalRead, (actualContentLength - totalRead));
            }

            // Wait for other chunks
            byte[] mergedChunks = chunkedMessageCollector.collect(chunkCorrelationId, chunkNumber, actualData);
            // Null means more pieces are still missing. Non-null is the complete original message,
            // which is parsed again and may be any supported type.
            if (mergedChunks != null) {
                parseAndHandleRequest(mergedChunks);
            }

            break;
        }

        // Tail layout: UTF correlation id and int total chunk count. Either a chunk or the tail
        // can be the piece that completes the message, so both branches check for merged bytes.
        case MessageHeader.CHUNK_TAIL_MESSAGE: { // Tail of a long message

            String chunkCorrelationId = dataInput.readUTF();
            int totalChunks = dataInput.readInt();

            // Wait for other chunks

            byte[] mergedChunks = chunkedMessageCollector.collectTail(chunkCorrelationId, totalChunks);
            if (mergedChunks != null) {
                parseAndHandleRequest(mergedChunks);
            }

            break;
        }

        default:
            // No headers have been read at this point, so no reply topic is known and the error
            // goes to the caller.
            throw new Exception("Unknown message type " + messageType + " received on request topic of service "
                    + this.serviceDescriptor);
        }
    }

    /**
     * The correlation id and reply topic are passed separately from the message so that the
     * failure path can reply without touching cfxMessage.
     */
    private void handleRequestAndSendResponse(
            CFXMessage cfxMessage,
            String correlationId,
            String responseTopicName,
            short invocationId) throws Exception {

        Object invocationResponse;
        try {

            // Paired with forget() in the inner finally, so the tracker entry lasts only for the
            // handler call.
            MessageCorrelationTracker.newIncomingMessage(correlationId);
            try {

                Map<String, String> headers = cfxMessage.getMessageHeaders();
                // Each of the four headers is copied into the logging context only when present
                // and non-null. The client instance id is stored under the key
                // "cfx.service.instanceid".
                if (headers != null) {
                    if (headers.containsKey("cfx.client.service.instance.id")
                            && headers.get("cfx.client.service.instance.id") != null) {
                        MDC.put("cfx.service.instanceid",
                                headers.get("cfx.client.service.instance.id"));
                    }
                    if (headers.containsKey("cfx.session.projectid")
                            && headers.get("cfx.session.projectid") != null) {
                        MDC.put("cfx.session.projectid",
                                headers.get("cfx.session.projectid"));
                    }
                    if (headers.containsKey("cfx.session.userid")
                            && headers.get("cfx.session.userid") != null) {
                        MDC.put("cfx.session.userid",
                                headers.get("cfx.session.userid"));
                    }
                    if (headers.containsKey("cfx.session.tenantid")
                            && headers.get("cfx.session.tenantid") != null) {
                        MDC.put("cfx.session.tenantid",
                                headers.get("cfx.session.tenantid"));
                    }
                }

                // Process the actual message content/data
                invocationResponse = serviceInvocationHandler.handleInvocation(cfxMessage);

            } finally {

                // Cleared even when the handler throws, so the next message processed on this
                // pooled thread does not inherit this request's correlation or logging context.
                MessageCorrelationTracker.forget();

                MDC.remove("cfx.session.projectid");
                MDC.remove("cfx.session.userid");
                MDC.remove("cfx.session.tenantid");
                MDC.remove("cfx.service.instanceid");
            }

        } catch (Throwable t) {

            // Errors as well as exceptions become a failure response. An exception thrown by
            // sendResponse itself propagates to process.
            sendResponse(responseTopicName, correlationId, invocationId, true, t);
            return;
        }

        // Runs only after the handler returned normally, because the catch above returns.
        sendResponse(responseTopicName, correlationId, invocationId, false, invocationResponse);

    }

    /**
     * Returns null when the header is absent, which makes sendResponse drop the reply.
     */
    private String getResponseTopicName(Map<String, String> headers) {

        return headers.get("cfx.service.invocation.response.topic");
    }

    private void sendResponse(String responseTopicName, String correlationId, short invocationId, boolean isException, Object response) throws Exception {

        // This also applies to decode failures from requests that carried no reply-to header: they
        // are only logged.
        if (responseTopicName == null) {
            // We don't know where to send the response, so drop it
            logger.warn("No known response topic, to send back the response for service invocation with id "
                    + invocationId);
            return;
        }

        // If encoding the result or sending it fails, that failure is logged and encoded as a
        // failure response. If even that fails, the first failure is rethrown.
        try {
            byte[] responseBytes;
            if (isException) {
                responseBytes = createFailedInvocationResponse(correlationId, invocationId, (Throwable) response);
            } else {
                responseBytes = createInvocationResponse(correlationId, invocationId, response);
            }

            this.kafkaMessageSender.send(responseTopicName, responseBytes);

        } catch (Throwable failureToSendResponse) {

            logger.error("Attempt to send a response for invocation request (id=" + invocationId + ", correlation-id="
                    + correlationId + ") on response topic " + responseTopicName
                    + " failed due to exception (will now try to send a failure message to that topic)",
                    failureToSendResponse);

            try {
                byte[] responseBytes;

                responseBytes = createFailedInvocationResponse(correlationId, invocationId, failureToSendResponse);
                this.kafkaMessageSender.send(responseTopicName, responseBytes);

            } catch (Throwable ignore) {
                // The second failure is discarded. The caller sees the original failure.
                throw failureToSendResponse;
            }

        }
    }

    /**
     * Layout: short 1, response type, header count and UTF pairs, invocation id, boolean false,
     * int length, marshalled result. There are two headers, or one when correlationId is null.
     */
    private byte[] createInvocationResponse(String correlationId, short invocationId, Object result) throws IOException {

        // Format: [Magic-Byte (2 bytes)] [Msg-Type (2 bytes)] [Headers] [Invocation-Id (2 bytes)] [HasFailedToInvoke (1 byte)] [ContentSize (4 byte)] [ContentAsBytes]
        // Format: <MessageHeaders> ::= [NumHeaders (2 bytes)] [Key_i] [Value_1] [Key_i] [Value_i] ....
        // Format: [ResponseContent] ::= [Invocation-Id (2 bytes)] [HasFailedToInvoke (1 byte)] [ContentSize (4 byte)] [ContentAsBytes]

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutput = new DataOutputStream(byteArrayOutputStream);

        dataOutput.writeShort(1);
        dataOutput.writeShort(MessageHeader.SERVICE_INVOCATION_RESPONSE);

        // Write out headers
        Map<String, String> headers = new HashMap<>();
        if (correlationId != null) {
            headers.put("cfx.message.correlation.id", correlationId);
        }
        headers.put("cfx.service.invocation.responded.by", this.serviceInstanceId);
        // The count is written from the map after both puts, so it always matches the number of
        // pairs written below.
        dataOutput.writeShort(headers.size());

        for (Map.Entry<String, String> entry : headers.entrySet()) {
            dataOutput.writeUTF(entry.getKey());
            dataOutput.writeUTF(entry.getValue());
        }

        dataOutput.writeShort(invocationId);
        dataOutput.writeBoolean(false);

        ByteArrayOutputStream resultAsBytes = new ByteArrayOutputStream();
        Marshaller marshaller = MarshallingUtil.prepareMarshaller(resultAsBytes);
        marshaller.writeObject(result);
        marshaller.finish();

        // The result is marshalled into its own buffer first because its size must be written
        // before its bytes.
        dataOutput.writeInt(resultAsBytes.size());
        dataOutput.write(resultAsBytes.toByteArray());

        // Closing flushes the DataOutputStream into the byte buffer before the buffer is copied
        // out.
        dataOutput.close();
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Same layout as createInvocationResponse, except the flag byte is true and the content is the
     * marshalled Throwable, produced by the two-argument prepareMarshaller.
     */
    private byte[] createFailedInvocationResponse(String correlationId, short invocationId, Throwable failure) throws IOException {

        // Format: [Magic-Byte (2 bytes)] [Msg-Type (2 bytes)] [Headers] [Invocation-Id (2 bytes)] [HasFailedToInvoke (1 byte)] [ContentSize (4 byte)] [ContentAsBytes]
        // Format: <MessageHeaders> ::= [NumHeaders (2 bytes)] [Key_i] [Value_1] [Key_i] [Value_i] ....
        // Format: [ResponseContent] ::= [Invocation-Id (2 bytes)] [HasFailedToInvoke (1 byte)] [ContentSize (4 byte)] [ContentAsBytes]

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutput = new DataOutputStream(byteArrayOutputStream);

        dataOutput.writeShort(1);
        dataOutput.writeShort(MessageHeader.SERVICE_INVOCATION_RESPONSE);

        // Write out headers
        Map<String, String> headers = new HashMap<>();
        if (correlationId != null) {
            headers.put("cfx.message.correlation.id", correlationId);
        }
        headers.put("cfx.service.invocation.responded.by", this.serviceInstanceId);
        dataOutput.writeShort(headers.size());

        for (Map.Entry<String, String> entry : headers.entrySet()) {
            dataOutput.writeUTF(entry.getKey());
            dataOutput.writeUTF(entry.getValue());
        }

        dataOutput.writeShort(invocationId);
        dataOutput.writeBoolean(true);

        ByteArrayOutputStream failureAsBytes = new ByteArrayOutputStream();
        Marshaller marshaller = MarshallingUtil.prepareMarshaller(failureAsBytes, true);
        marshaller.writeObject(failure);
        marshaller.finish();
        dataOutput.writeInt(failureAsBytes.size());
        dataOutput.write(failureAsBytes.toByteArray());

        dataOutput.close();
        return byteArrayOutputStream.toByteArray();
    }

}
