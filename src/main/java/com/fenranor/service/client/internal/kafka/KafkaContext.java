/*
 * Builds Kafka producer and consumer configuration from the client's properties, starts a message
 * sender, and starts a receiver that consumes this client's response topic. The response topic is
 * passed to a KafkaMessageProcessor that is given this context. The context also owns a concurrent
 * registry of invocation contexts keyed by short invocation id; communicators add an entry before
 * sending and remove it when they are done. close stops the sender, the receiver and the
 * processing pool in that order, each step attempted independently.
 */
package com.fenranor.service.client.internal.kafka;

import com.fenranor.message.MessageChunker;
import com.fenranor.service.client.internal.InternalClientContext;
import com.fenranor.service.client.internal.InvocationContext;
import com.fenranor.service.utils.NamedPrefixThreadFactory;
import com.fenranor.service.config.messaging.TopicIdentifier;
import com.fenranor.ssl.KafkaSSLConfigs;

import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds kafka relevant objects for a {@linkplain InternalClientContext}.
 *
 */
public class KafkaContext implements AutoCloseable {
    private static final Logger logger = LoggerFactory.getLogger(KafkaContext.class);

    /**
     * Required; the constructor fails without it.
     */
    private static final String KAFKA_SERVERS_PROPERTY_KEY = "cfx.kafka.servers";

    /**
     * Passed to the MessageChunker along with the protocol version; the same chunker is given to
     * the sender.
     */
    private static final int MAX_MESSAGE_SIZE_IN_BYTES = 512000;

    private final Properties kafkaConsumerConfigs;
    private final ExecutorService messageProcessingThreadPool;

    private final InternalClientContext clientContext;
    private final KafkaMessageSender kafkaMessageSender;
    private final KafkaMessageReceiver<byte[], byte[]> kafkaMessageReceiver;

    private final TopicIdentifier responseTopicIdentifier;

    // Invocation contexts waiting for a response, keyed by invocation id
    private final ConcurrentMap<Short, InvocationContext> invocationContextsAwaitingResponse =
            new ConcurrentHashMap<>();

    // This is not a versioning of the service as a whole, but a versioning of the protocol used to communicate
    // between different services. Service versions/API versions have nothing to do with this.
    private final byte messageProtocolVersion = 1;
    private final MessageChunker messageChunker = new MessageChunker(messageProtocolVersion, MAX_MESSAGE_SIZE_IN_BYTES);

    /**
     * The sender is started synchronously and a failure aborts construction, whereas the receiver
     * is started on a background thread, so the constructor may return before consumption begins.
     */
    public KafkaContext(InternalClientContext clientContext, TopicIdentifier responseTopicIdentifier) {
        this.clientContext = clientContext;
        this.responseTopicIdentifier = responseTopicIdentifier;

        final Properties configProperties = clientContext.getPublicClientContext().getConfigProperties();
        final String kafkaServers = configProperties.getProperty(KAFKA_SERVERS_PROPERTY_KEY);
        // A blank value counts as unset.
        if (kafkaServers == null || kafkaServers.trim().isEmpty()) {
            throw new IllegalStateException(KAFKA_SERVERS_PROPERTY_KEY + " not set. Please set it to point " +
                    "to (comma separated) Kafka server URLs (example: localhost:9092)");
        }

        final Properties kafkaProducerConfigs = new Properties();
        // SSL settings are added first, so the bootstrap servers and serializer entries written
        // next take precedence over any entries with the same keys.
        kafkaProducerConfigs.putAll(KafkaSSLConfigs.from(configProperties));
        // Keys are sent as strings and values as raw bytes, matching the byte[] messages that the
        // communicator builds.
        kafkaProducerConfigs.put("bootstrap.servers", kafkaServers);
        kafkaProducerConfigs.put("key.serializer", StringSerializer.class.getName());
        kafkaProducerConfigs.put("value.serializer", ByteArraySerializer.class.getName());

        this.kafkaMessageSender = new KafkaMessageSender(messageChunker, kafkaProducerConfigs);
        try {
            this.kafkaMessageSender.start();
        } catch (Exception e) {
            throw new RuntimeException("Failed to create a message sender for Kafka context", e);
        }

        kafkaConsumerConfigs = new Properties();
        kafkaConsumerConfigs.putAll(KafkaSSLConfigs.from(configProperties));
        kafkaConsumerConfigs.put("bootstrap.servers", kafkaServers);
        // The group id includes the client id, so each client instance has its own consumer group
        // and its own offsets for the response topic.
        kafkaConsumerConfigs.setProperty("group.id", getConsumerGroupId(clientContext));
        // With auto-commit off and offset reset set to earliest, a group with no committed offset
        // starts from the oldest record still on the topic.
        kafkaConsumerConfigs.setProperty("enable.auto.commit", "false");
        kafkaConsumerConfigs.setProperty("auto.offset.reset", "earliest");
        kafkaConsumerConfigs.setProperty("key.deserializer", ByteArrayDeserializer.class.getName());
        kafkaConsumerConfigs.setProperty("value.deserializer", ByteArrayDeserializer.class.getName());

        // A cached pool grows with demand; its threads get a fixed name prefix, which helps
        // identify them in thread dumps.
        messageProcessingThreadPool = Executors.newCachedThreadPool(new NamedPrefixThreadFactory("cfx-message-processing-pool"));
        // Subscribes only to this client's response topic, and hands records to the pool for
        // processing by a KafkaMessageProcessor bound to this context.
        kafkaMessageReceiver =
                new KafkaMessageReceiver<>(kafkaConsumerConfigs, Collections.singleton(this.responseTopicIdentifier.getName()),
                                    messageProcessingThreadPool, new KafkaMessageProcessor(this));

        // Start consuming responses on a separate daemon thread
        final Thread receiverStarterThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on its own thread, so if start blocks it does not block the
                    // constructor. An exception here is logged and ends only this thread; the
                    // constructor never sees it.
                    kafkaMessageReceiver.start();
                } catch (Exception e) {
                    logger.error("Failed to start consumption on topic " + responseTopicIdentifier.getName(), e);
                    throw new RuntimeException(e);
                }
            }
        });
        // As a daemon, this thread does not keep the JVM alive on shutdown.
        receiverStarterThread.setDaemon(true);
        receiverStarterThread.start();
    }

    /**
     * E.g. a non-service client with id "abc" gets the group "cfx-non-service-client-abc".
     */
    private String getConsumerGroupId(InternalClientContext internalClientContext) {
        if (internalClientContext.isService()) {
            return "cfx-service-instance-client-" + internalClientContext.getClientId();
        } else {
            return "cfx-non-service-client-" + internalClientContext.getClientId();
        }
    }

    public KafkaMessageSender getKafkaMessageSender() {
        return kafkaMessageSender;
    }

    public InternalClientContext getClientContext() {
        return clientContext;
    }

    /**
     * Rejects an id that is already registered, e.g. one still waiting when the short counter
     * comes round to it again, rather than replacing the earlier context.
     */
    public void expectInvocationResponse(short invocationId, InvocationContext invocationContext) {
        if (this.invocationContextsAwaitingResponse.containsKey(invocationId)) {
            throw new IllegalStateException("A client invocation context with same invocation id "
                    + invocationId + " already waiting for response");
        }
        this.invocationContextsAwaitingResponse.put(invocationId, invocationContext);
    }

    /**
     * Returns null when the id is not registered, so removing twice after a cancel or timeout does
     * no harm.
     */
    public InvocationContext removeWaitingClientInvocationContext(short invocationId) {
        return this.invocationContextsAwaitingResponse.remove(invocationId);
    }

    TopicIdentifier getResponseTopicIdentifier() {
        return this.responseTopicIdentifier;
    }

    @Override
    public void close() throws Exception {
        // Each resource is closed in its own try block, so a failure in one still lets the others
        // close; failures are only logged at debug level.
        try {
            if (kafkaMessageSender != null) {
                kafkaMessageSender.close();
            }
        } catch (Throwable t) {
            logger.debug("Failed to close Kafka message sender", t);
        }

        try {
            if (kafkaMessageReceiver != null) {
                kafkaMessageReceiver.stop();
            }
        } catch (Throwable t) {
            logger.debug("Failed to close Kafka message receiver", t);
        }

        try {
            if (messageProcessingThreadPool != null) {
                // shutdownNow interrupts message-processing tasks that are still running instead
                // of letting them finish.
                messageProcessingThreadPool.shutdownNow();
            }
        } catch (Throwable t) {
            logger.debug("Failed to shutdown message processing thread pool", t);
        }
    }
}
