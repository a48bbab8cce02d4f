/*
 * Builds and owns the Kafka plumbing one client uses for service invocations: a sender whose
 * payloads pass through a message chunker, and a receiver on the client's response topic whose
 * messages go to a KafkaMessageProcessor running on a cached thread pool. The constructor starts
 * the sender, then the receiver, waiting up to five minutes for each and failing construction if
 * either start fails. A concurrent map keyed by short invocation id holds the contexts still
 * waiting for a response. Callers reserve an id with expectInvocationResponse before sending and
 * remove it when done. close releases sender, receiver and pool independently.
 */
package com.fenranor.service.client.internal.kafka;

import com.fenranor.message.MacawServiceMessageChunker;
import com.fenranor.service.client.internal.InternalClientContext;
import com.fenranor.service.client.internal.InvocationContext;
import com.fenranor.service.client.internal.NamedPrefixThreadFactory;
import com.fenranor.service.config.messaging.TopicIdentifier;

import io.macaw.kafka.client.api.KafkaMessageReceiver;
import io.macaw.kafka.client.api.KafkaMessageSender;
import io.macaw.kafka.client.api.KafkaSSLConfigs;

import java.io.IOException;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaContext implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(KafkaContext.class);
    /**
     * Must hold the bootstrap server list; a null or blank value makes the constructor throw
     * IllegalStateException before anything is started.
     */
    private static final String KAFKA_SERVERS_PROPERTY_KEY = "cfx.kafka.servers";

    // max size of a message payload that can go through this code
    private static final int MAX_MESSAGE_SIZE_IN_BYTES = 500 * 1024;

    private final Properties kafkaConsumerConfigs;
    private final ExecutorService messageProcessingThreadPool;
    private final TopicIdentifier responseTopicIdentifier;
    private final InternalClientContext clientContext;
    private final KafkaMessageSender<String, byte[]> kafkaMessageSender;
    private final KafkaMessageReceiver<byte[], byte[]> kafkaMessageReceiver;
    // Contexts for method invocations which are waiting for their responses from Kafka messages
    private final ConcurrentMap<Short, InvocationContext> invocationContextsAwaitingResponse = new ConcurrentHashMap<>();

    // Protocol version of the content of the message sent by client
    private final byte messageProtocolVersion = 1;
    /**
     * Every payload handed to the sender is passed through this chunker, built with protocol
     * version byte 1 and a limit of 500 * 1024 = 512000 bytes.
     */
    private final MacawServiceMessageChunker messageChunker = new MacawServiceMessageChunker(messageProtocolVersion, MAX_MESSAGE_SIZE_IN_BYTES);

    public KafkaContext(final InternalClientContext clientContext, final TopicIdentifier responseTopicIdentifier) {
        this.clientContext = clientContext;
        this.responseTopicIdentifier = responseTopicIdentifier;
        final Properties contextProperties = clientContext.getPublicClientContext().getConfigProperties();
        final String kafkaServers = contextProperties.getProperty(KAFKA_SERVERS_PROPERTY_KEY);
        if (kafkaServers == null || kafkaServers.trim().isEmpty()) {
            throw new IllegalStateException(KAFKA_SERVERS_PROPERTY_KEY + " not set. Please set it to point to " +
                    "(comma separated) Kafka server URLs (example: localhost:9092)");
        }
        final Properties kafkaProducerConfigs  = new Properties();
        // SSL settings from the client's properties go in first, so the bootstrap and serializer
        // entries put after them override any keys of the same name.
        kafkaProducerConfigs.putAll(KafkaSSLConfigs.from(contextProperties));
        kafkaProducerConfigs.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, kafkaServers);
        kafkaProducerConfigs.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        // use our custom transformer for sending the messages
        kafkaProducerConfigs.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
        // The sender's payload transformer wraps the chunker, and an IOException from chunking is
        // rethrown wrapped in a RuntimeException.
        this.kafkaMessageSender = new KafkaMessageSender<>(data -> {
            try {
                return this.messageChunker.chunk(data);
            } catch (IOException e) {
                throw new RuntimeException("Failed to chunk data", e);
            }
        }, kafkaProducerConfigs);
        // The sender runs on its own daemon thread, so it does not keep the JVM alive on its own.
        final Future<Void> messageSenderStartResult = this.kafkaMessageSender.startAsync(runnable -> {
            final Thread newThread = new Thread(runnable);
            newThread.setName("kafka-message-sender");
            newThread.setDaemon(true);
            return newThread;
        });
        try {
            // We don't expect the sender to fail during start up, but if it does, just fail this context instantiation.
            // in any case, we don't wait forever here.
            messageSenderStartResult.get(5, TimeUnit.MINUTES);
        } catch (Exception e) {
            // An ExecutionException is unwrapped so the real start failure becomes the cause; a
            // timeout or interrupt is wrapped as it is.
            throw new RuntimeException("Failed to start message sender for Kafka context", e instanceof ExecutionException ? e.getCause() : e);
        }

        // Initialize the CFX message receiver
        this.kafkaConsumerConfigs = new Properties();
        this.kafkaConsumerConfigs.putAll(KafkaSSLConfigs.from(contextProperties));
        this.kafkaConsumerConfigs.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, kafkaServers);
        // TODO: should this be a configurable property?
        this.kafkaConsumerConfigs.setProperty(ConsumerConfig.GROUP_ID_CONFIG, getConsumerGroupId(clientContext));
        // With auto commit off, the consumer never commits offsets on its own schedule.
        this.kafkaConsumerConfigs.setProperty(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
        // A group with no committed offset starts reading the response topic from its first
        // message rather than its latest.
        this.kafkaConsumerConfigs.setProperty(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        this.kafkaConsumerConfigs.setProperty(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getName());
        this.kafkaConsumerConfigs.setProperty(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getName());

        // The cached pool creates threads as messages demand and reuses idle ones; its threads
        // carry the given name prefix, and close shuts it down.
        this.messageProcessingThreadPool = Executors.newCachedThreadPool(new NamedPrefixThreadFactory("cfx-message-processing-pool"));
        // The receiver subscribes to exactly one topic, this client's response topic.
        this.kafkaMessageReceiver = new KafkaMessageReceiver<>(this.kafkaConsumerConfigs, Collections.singleton(this.responseTopicIdentifier.getName()),
                this.messageProcessingThreadPool, new KafkaMessageProcessor(this));
        final Future<Void> receiverStartResult = this.kafkaMessageReceiver.startAsync(runnable -> {
            final Thread newThread = new Thread(runnable);
            newThread.setName("kafka-message-receiver");
            newThread.setDaemon(true);
            return newThread;
        });
        try {
            // We don't expect the receiver to fail during start up, but if it does, just fail this context instantiation.
            // in any case, we don't wait forever here.
            receiverStartResult.get(5, TimeUnit.MINUTES);
        } catch (Exception e) {
            // Release the sender, receiver and thread pool started so far: the caller gets no context to close
            try {
                // close checks each field for null and guards every step, so a partly started
                // context is released; any failure in close is ignored so the caller sees the
                // start failure instead.
                close();
            } catch (Exception ignore) {}
            throw new RuntimeException("Failed to start message receiver for Kafka context", e instanceof ExecutionException ? e.getCause() : e);
        }
    }

    /**
     * The group id is tied to the client id, with a prefix that tells service instances from other
     * clients; for example, client id "abc" on a service instance gives
     * "cfx-service-instance-client-abc".
     */
    private String getConsumerGroupId(InternalClientContext internalClientContext) {
        if (internalClientContext.isService()) {
            return "cfx-service-instance-client-" + internalClientContext.getClientId();
        }
        return "cfx-non-service-client-" + internalClientContext.getClientId();
    }


    public KafkaMessageSender getKafkaMessageSender() {
        return kafkaMessageSender;
    }

    public InternalClientContext getClientContext() {
        return this.clientContext;
    }

    /**
     * putIfAbsent makes the reservation atomic: of two threads offering the same id, only one gets
     * it and the other gets IllegalStateException, which the communicator treats as "id in use"
     * before retrying with the next id.
     */
    public void expectInvocationResponse(final short invocationId, InvocationContext invocationContext) {
        final InvocationContext previous = this.invocationContextsAwaitingResponse.putIfAbsent(invocationId, invocationContext);
        if (previous != null) {
            throw new IllegalStateException("A client invocation context with same invocation id " + invocationId +
                    " already waiting for response");
        }
    }

    /**
     * Returns the removed context, or null if the id was not reserved; once removed, the id can be
     * reserved again.
     */
    public InvocationContext removeWaitingClientInvocationContext(short invocationId) {
        return this.invocationContextsAwaitingResponse.remove(invocationId);
    }

    TopicIdentifier getResponseTopicIdentifier() {
        return this.responseTopicIdentifier;
    }

    @Override
    public void close() throws Exception {
        // Each resource is closed in its own try block, so a failure is logged at debug level and
        // does not stop the later steps; no exception from these steps leaves the method.
        try {
            if (this.kafkaMessageSender != null) {
                this.kafkaMessageSender.close();
            }
        } catch (Throwable t) {
            logger.debug("Failed to close Kafka message sender", t);
        }
        try {
            if (this.kafkaMessageReceiver != null) {
                this.kafkaMessageReceiver.close();
            }
        } catch (Throwable t) {
            logger.debug("Failed to close Kafka message receiver", t);
        }
        try {
            if (this.messageProcessingThreadPool != null) {
                // shutdownNow interrupts processing tasks that are still running instead of
                // waiting for them to finish.
                this.messageProcessingThreadPool.shutdownNow();
            }
        } catch (Throwable t) {
            logger.debug("Failed to shutdown message processing thread pool", t);
        }

    }
}
