/*
 * Decodes records from a notification topic and delivers the notifications they carry to the
 * subscribing service through a NotificationDeliveryHandler. Each record starts with a protocol
 * version and a type code: a published notification is parsed into headers, publisher identity and
 * a JSON payload, then converted according to a delivery-type header and handed over. Large
 * messages come as chunks; the collector field keeps partial chunks between calls, and once it
 * returns the merged bytes, they are parsed again from the top as a complete message, recursively.
 * The event generator is told of each received notification before its payload is decoded.
 */
package com.fenranor.service.kafka;

import com.fenranor.message.CFXMessage;
import com.fenranor.message.ChunkedMessageCollector;
import com.fenranor.message.ServiceNotification;
import com.fenranor.service.api.MethodConverter;
import com.fenranor.service.api.notification.NotificationIdentifier;
import com.fenranor.service.client.internal.MessageCorrelationTracker;
import com.fenranor.service.client.internal.kafka.MessageProcessor;
import com.fenranor.service.impl.NotificationDeliveryHandler;
import com.fenranor.service.impl.ServiceControllerImpl;
import com.fenranor.service.message.MessageHeader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *Representation of the  MessageProcessor which processes  cfxMessage  for Notifications.
 * Used for notifications
 */
class NotificationMessageProcessor implements MessageProcessor<byte[], byte[]> {

    private static final Logger logger = LoggerFactory.getLogger(NotificationMessageProcessor.class);
    private final ServiceControllerImpl serviceController;
    private final NotificationDeliveryHandler notificationDeliveryHandler;
    /**
     * The collector is shared across calls, so chunks and the tail of one message may arrive in
     * separate records and are matched by correlation id.
     */
    private final ChunkedMessageCollector chunkedMessageCollector = new ChunkedMessageCollector();

    /**
     * Constructor of  NotificationMessageProcessor Class
     *
     * @param serviceController           {@linkplain ServiceControllerImpl}
     * @param notificationDeliveryHandler {@linkplain NotificationDeliveryHandler} which delivers the received
     *                                    notifications to the service.
     */
    NotificationMessageProcessor(ServiceControllerImpl serviceController, NotificationDeliveryHandler notificationDeliveryHandler) {
        this.serviceController = serviceController;
        this.notificationDeliveryHandler = notificationDeliveryHandler;

    }

    /**
     * The method processes the byte[] value of the consumerRecord.
     *
     * @throws Exception
     */
    @Override
    public void process(ConsumerRecord<byte[], byte[]> consumerRecord) throws Exception {

        byte[] data = consumerRecord.value();
        process(data);
    }

    /**
     * The merged bytes of a chunked message pass through here again and must carry their own
     * version-and-type header, like any record.
     */
    private void process(byte[] data) throws Exception {

        //All the notification messages begin with
        //a 2-byte protocol version and 2-byte message type code local to the message type
        DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(data));

        //skip the protocol version
        dataInput.readShort();

        //read the message type code
        short messageType = dataInput.readShort();

        switch (messageType) {
            case MessageHeader.SERVICE_PUBLISHED_NOTIFICATION: // published notification
                // Headers are a 2-byte count followed by name/value pairs in modified UTF-8, each
                // prefixed by a 2-byte length; a repeated name keeps the later value in the map.
                short numHeaders = dataInput.readShort();
                Map<String, String> headers = new HashMap<String, String>();
                for (short i = 0; i < numHeaders; i++) {
                    String headerName = dataInput.readUTF();
                    String headerValue = dataInput.readUTF();
                    headers.put(headerName, headerValue);
                }
                String publishingServiceNamespace = dataInput.readUTF();

                String publishingServiceName = dataInput.readUTF();

                String publishingServiceVersion = dataInput.readUTF();

                String notificationId = dataInput.readUTF();

                NotificationIdentifier publishedNotificationId = new NotificationIdentifier(notificationId, publishingServiceNamespace, publishingServiceName, publishingServiceVersion);

                // The notification is reported to the event generator before the payload is read,
                // so it is counted even if decoding or delivery later fails or the notification is
                // dropped.
                serviceController.getServiceClientContext().getEventGenerator().notificationReceived(publishedNotificationId, headers);
                /**
                 * Convert serialized json notification payload to the object delivered to the service.
                 */
                int sizeOfNotificationContentAsJson = dataInput.readInt();
                byte[] jsonContent = new byte[sizeOfNotificationContentAsJson];
                int totalRead = 0;
                // read may return fewer bytes than asked, so it loops until the declared size is
                // filled; for a size of 10, reads of 6 and then 4 bytes finish the loop, while end
                // of stream after 6 breaks out and triggers the IOException below.
                while (totalRead < sizeOfNotificationContentAsJson) {
                    int numRead = dataInput.read(jsonContent, totalRead, (sizeOfNotificationContentAsJson - totalRead));
                    if (numRead < 0) {
                        break;
                    }
                    totalRead += numRead;
                }
                if (totalRead < sizeOfNotificationContentAsJson) {
                    throw new IOException("Expected to read " + sizeOfNotificationContentAsJson + " bytes of data in notification payload but read only " + totalRead + " bytes");
                }
                String notificationPayloadAsJson = new String(jsonContent, "UTF-8");

                String notificationPayLoadClassType = headers.get("cfx.notification.payload.class.type");
                String notificationPayLoadDeliveryType = headers.get("cfx.notification.payload.delivery.content.type");

                Object notificationContent;
                // A missing delivery type, or "binary" in any letter case, means the JSON is
                // converted into an object of the class named in the payload class type header.
                if ((notificationPayLoadDeliveryType == null) || notificationPayLoadDeliveryType.toLowerCase().equals("binary")) {
                    // The thread's context class loader is switched to the service's loader so the
                    // converter can resolve service classes, and it is restored in finally even if
                    // conversion throws.
                    ClassLoader previousClassLoader = Thread.currentThread().getContextClassLoader();
                    try {
                        ClassLoader serviceClassLoader = serviceController.getClassLoader();
                        Thread.currentThread().setContextClassLoader(serviceClassLoader);
                        // the subscriber converts the payload with its own json data converter, not with a class the message names
                        MethodConverter jsonConverter = createInstance(serviceController.getServiceInfo().getDataConverterByDataType("json"), MethodConverter.class, serviceClassLoader);

                        notificationContent = jsonConverter.convertObjectFromTarget(notificationPayloadAsJson, notificationPayLoadClassType);
                    } finally {
                        Thread.currentThread().setContextClassLoader(previousClassLoader);
                    }
                } else if (notificationPayLoadDeliveryType.toLowerCase().equals("json")) {
                    // With delivery type "json" the service receives the raw JSON string
                    // unchanged.
                    notificationContent = notificationPayloadAsJson;
                } else {
                    logger.error("Cannot deliver notification " + notificationId + " because of missing information on delivery mechanism");
                    // Any other delivery type drops the notification after logging; the record
                    // still counts as processed, as no exception is thrown.
                    return;
                }

                /**
                 * Delivers only  the converted notification content, not the complete message
                 *
                 */
                CFXMessage cfxMessage = new CFXMessage(messageType, headers, new ServiceNotification(publishedNotificationId, notificationContent));
                // A correlation context is opened with no id for the duration of delivery and
                // forgotten in finally, so it does not leak into the next record handled on this
                // thread.
                MessageCorrelationTracker.newIncomingMessage(null);
                try {
                    notificationDeliveryHandler.deliverNotification(cfxMessage);
                } finally {
                    MessageCorrelationTracker.forget();
                }
                break;

            case MessageHeader.CHUNKED_MESSAGE: // chunked message
                String chunkCorrelationId = dataInput.readUTF();
                int chunkNumber = dataInput.readInt();
                int actualContentLength = dataInput.readInt();
                byte[] actualData = new byte[actualContentLength];
                totalRead = 0;
                while (totalRead < actualContentLength) {
                    int numRead = dataInput.read(actualData, totalRead, (actualContentLength - totalRead));
                    if (numRead < 0) {
                        break;
                    }
                    totalRead += numRead;
                }
                if (totalRead < actualContentLength) {
                    throw new IOException("Expected to read " + actualContentLength + " bytes of data in chunked message but read only " + totalRead + " bytes");
                }

                // collect returns null until the chunks for this correlation id can be merged, in
                // which case nothing more is done for this record.
                byte[] mergedChunks = chunkedMessageCollector.collect(chunkCorrelationId, chunkNumber, actualData);
                if (mergedChunks != null) {
                    process(mergedChunks);
                }
                break;

            case MessageHeader.CHUNK_TAIL_MESSAGE: // chunked message tail
                chunkCorrelationId = dataInput.readUTF();
                int totalChunks = dataInput.readInt();
                // The tail supplies the total chunk count; whichever of the tail or the last chunk
                // arrives second gets a non-null result from the collector and triggers
                // processing.
                mergedChunks = chunkedMessageCollector.collectTail(chunkCorrelationId, totalChunks);
                if (mergedChunks != null) {
                    process(mergedChunks);
                }
                break;

            default:
                // The type is shown in hex from its int value, so type 31 appears as "1f" and a
                // negative type such as -1 as "ffffffff".
                throw new Exception("Unknown message type " + Integer.toHexString(messageType) + " received on notification topic of service");
        }

    }

    /**
     * The class is loaded and initialised through the given loader and built with its no-argument
     * constructor; a class that is not a MethodConverter fails the cast with ClassCastException,
     * which is not wrapped here.
     */
    private <T> T createInstance(String fullyQualifiedName, Class<T> expectedType, ClassLoader classLoader) {
        if ((fullyQualifiedName == null) || fullyQualifiedName.trim().isEmpty()) {
            throw new IllegalArgumentException("Cannot create an instance for a class name which is null or empty");
        }
        try {
            Class klass = Class.forName(fullyQualifiedName, true, classLoader);
            Object instance = klass.newInstance();
            return expectedType.cast(instance);

        } catch (ClassNotFoundException | InstantiationException
                | IllegalAccessException e) {
            throw new RuntimeException(
                    "Failed to create an instance of " + fullyQualifiedName, e);
        }
    }

}
