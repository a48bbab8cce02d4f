/*
 * Decodes response records whose bytes begin with a 2-byte protocol version, which is skipped, and
 * a 2-byte message type. An invocation response is parsed, matched by invocation id to the waiting
 * InvocationContext removed from the KafkaContext, unmarshalled with the client's class loader,
 * and handed over as a ResultProducer that returns the content or throws the failure. Chunk and
 * chunk-tail messages feed a ChunkedMessageCollector that persists across records; once it yields
 * a merged message, that message goes through the same decoding again. After a result is
 * delivered, the raw message is reported to the client's event generator, if one is set.
 */
package com.fenranor.service.client.internal.kafka;

import com.fenranor.message.ChunkedMessageCollector;
import com.fenranor.service.client.internal.InvocationContext;
import com.fenranor.service.marshalling.MarshallingUtil;
import com.fenranor.service.message.MessageHeader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.jboss.marshalling.Unmarshaller;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processes the invocation responses arriving on the response topic of a {@linkplain KafkaContext} and hands each
 * one over to the invocation context waiting for it.
 *
 */
public class KafkaMessageProcessor implements MessageProcessor<byte[], byte[]> {
    private static final Logger logger = LoggerFactory.getLogger(KafkaMessageProcessor.class);

    private final KafkaContext kafkaContext;
    /**
     * Holds partial chunks between records; every collect call passes the chunk correlation id
     * read from the message.
     */
    private final ChunkedMessageCollector chunkedMessageCollector = new ChunkedMessageCollector();

    public KafkaMessageProcessor(KafkaContext kafkaContext) {
        this.kafkaContext = kafkaContext;
    }

    @Override
    public void process(ConsumerRecord<byte[], byte[]> record) throws Exception {
        processMessage(record.value());
    }

    private void processMessage(byte[] message) throws Exception {
        final DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(message));

        // Format: [Protocol-Version (2 bytes)] [Msg-Type (2 bytes)] <RemainingContent>
        dataInput.readShort();
        // Read right after the version short, which is consumed only to reach this field; its
        // value is never checked.
        final short messageType = dataInput.readShort();

        switch (messageType) {
            case MessageHeader.SERVICE_INVOCATION_RESPONSE: { // Service invocation response
                processInvocationResponse(message, dataInput);
                break;
            }
            case MessageHeader.CHUNKED_MESSAGE: { // Part in chunks
                final String chunkCorrelationId = dataInput.readUTF();
                final int chunkNumber = dataInput.readInt();
                final int actualContentLength = dataInput.readInt();
                // The buffer is sized from the length in the message, and readFully then requires
                // exactly that many bytes or throws EOFException.
                final byte[] actualData = new byte[actualContentLength];
                dataInput.readFully(actualData);

                final byte[] mergedChunks = this.chunkedMessageCollector.collect(chunkCorrelationId, chunkNumber, actualData);
                // Null means the set is not complete yet; a merged message starts with its own
                // version and type, so it is decoded from the top, e.g. as an invocation response.
                if (mergedChunks != null) {
                    processMessage(mergedChunks);
                }
                break;
            }
            case MessageHeader.CHUNK_TAIL_MESSAGE: { // Tail of a long message
                final String chunkCorrelationId = dataInput.readUTF();
                final int totalChunks = dataInput.readInt();

                // The tail supplies the total chunk count; as with a chunk, the collector returns
                // either the merged message or null.
                final byte[] mergedChunks = this.chunkedMessageCollector.collectTail(chunkCorrelationId, totalChunks);
                if (mergedChunks != null) {
                    processMessage(mergedChunks);
                }
                break;
            }
            default:
                // The exception goes to the caller; KafkaMessageReceiver only logs it, and the
                // record's offset is committed anyway.
                throw new Exception("Unknown message type " + messageType + " received on response topic "
                        + this.kafkaContext.getResponseTopicIdentifier().getName());
        }
    }

    private void processInvocationResponse(byte[] message, DataInputStream dataInput) throws Exception {
        // Format: [Headers] [Invocation-Id (2 bytes)] [HasFailedToInvoke (1 byte)] [ContentSize (4 bytes)] [ContentAsBytes]
        // Format: <MessageHeaders> ::= [NumHeaders (2 bytes)] [Key_i] [Value_i] ....
        final short numHeaders = dataInput.readShort();
        // Header keys and values are read only to skip them; readUTF consumes a 2-byte length
        // before each string.
        for (short i = 0; i < numHeaders; i++) {
            dataInput.readUTF();
            dataInput.readUTF();
        }
        final short invocationId = dataInput.readShort();
        final boolean isFailure = dataInput.readBoolean();
        final int contentSize = dataInput.readInt();
        final byte[] contentAsBytes = new byte[contentSize];
        dataInput.readFully(contentAsBytes);

        // Removing the waiting context means a second response with the same id finds nothing and
        // is dropped.
        final InvocationContext invocationContext = this.kafkaContext.removeWaitingClientInvocationContext(invocationId);
        // Late or unmatched responses are dropped before unmarshalling and without a completion
        // report.
        if (invocationContext == null) {
            logger.debug("Ignoring response for invocation id " + invocationId + " since no invocation is waiting for it");
            return;
        }

        final Object content;
        try {
            content = unmarshal(contentAsBytes);
        } catch (Throwable t) {
            logger.debug("Failed to read the response of invocation id " + invocationId, t);
            invocationContext.resultAvailable(() -> {
                throw new Exception("Failed to read the response of invocation " + invocationId, t);
            });
            reportCompletion(message);
            return;
        }

        if (isFailure) {
            invocationContext.resultAvailable(() -> {
                // An Exception or Error payload is rethrown as is; any other Throwable becomes the
                // cause of a generic Exception, and a payload that is not a Throwable gives one
                // with no cause.
                if (content instanceof Exception) {
                    throw (Exception) content;
                }
                if (content instanceof Error) {
                    throw (Error) content;
                }
                throw new Exception("Invocation " + invocationId + " failed", content instanceof Throwable ? (Throwable) content : null);
            });
        } else {
            // The content is unmarshalled once, so every getResult call returns the same object.
            invocationContext.resultAvailable(() -> content);
        }
        reportCompletion(message);
    }

    // unmarshal with the class loader of the client
    private Object unmarshal(byte[] contentAsBytes) throws Exception {
        final Unmarshaller unmarshaller = MarshallingUtil.prepareUnmarshaller(new ByteArrayInputStream(contentAsBytes));
        // Saved so the finally block can put the thread's loader back even when reading fails.
        final ClassLoader previousClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            final ClassLoader clientClassLoader = this.kafkaContext.getClientContext().getClassLoader();
            // Without a client class loader, the thread keeps its current loader for the read.
            if (clientClassLoader != null) {
                Thread.currentThread().setContextClassLoader(clientClassLoader);
            }
            final Object object = unmarshaller.readObject();
            unmarshaller.finish();
            return object;
        } finally {
            Thread.currentThread().setContextClassLoader(previousClassLoader);
        }
    }

    private void reportCompletion(byte[] responseMessage) {
        final EventGenerator eventGenerator = this.kafkaContext.getClientContext().getEventGenerator();
        // Reporting is skipped when the client context has no event generator.
        if (eventGenerator != null) {
            eventGenerator.apiInvcClientCompletion(responseMessage);
        }
    }
}
