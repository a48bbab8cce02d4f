package com.fenranor.service.client.internal.kafka;

import com.fenranor.message.MessageChunker;

import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends messages to Kafka topics. When created with a {@link MessageChunker}, messages too large for a single
 * Kafka message are split into chunks, which all go to the same partition, in order.
 */
public class KafkaMessageSender {
    private static final Logger logger = LoggerFactory.getLogger(KafkaMessageSender.class);

    private final MessageChunker messageChunker;
    private final Properties kafkaProducerConfigs;

    /**
     * Volatile, so send reads it without the lock that start and close hold.
     */
    private volatile KafkaProducer<String, byte[]> kafkaProducer;

    public KafkaMessageSender(MessageChunker messageChunker, Properties kafkaProducerConfigs) {
        this.messageChunker = messageChunker;
        this.kafkaProducerConfigs = kafkaProducerConfigs;
    }

    /**
     * Calling start again while a producer exists does nothing.
     */
    public synchronized void start() {
        if (this.kafkaProducer != null) {
            return;
        }
        // the serializers named in the configs are loaded through the context class loader
        final ClassLoader previousClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            // Lets the configured serializers resolve through Kafka's own class loader.
            Thread.currentThread().setContextClassLoader(KafkaProducer.class.getClassLoader());
            this.kafkaProducer = new KafkaProducer<>(this.kafkaProducerConfigs);
        } finally {
            Thread.currentThread().setContextClassLoader(previousClassLoader);
        }
    }

    public void send(String topic, byte[] data) throws Exception {
        send(topic, null, data);
    }

    public void send(String topic, String key, byte[] data) throws Exception {
        // Read once, so the null check and the sends below use the same producer.
        final KafkaProducer<String, byte[]> producer = this.kafkaProducer;
        if (producer == null) {
            throw new IllegalStateException("Message sender has not been started");
        }
        final List<byte[]> messages = this.messageChunker == null ? Collections.singletonList(data)
                : this.messageChunker.chunk(data);
        // the chunks of one message share a key, so that they land on one partition and keep their order
        final String messageKey = (key == null && messages.size() > 1) ? UUID.randomUUID().toString() : key;
        for (byte[] message : messages) {
            // Waiting for each acknowledgement keeps chunks in order. A failure throws and the
            // remaining chunks are not sent.
            producer.send(new ProducerRecord<>(topic, messageKey, message)).get();
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Sent " + messages.size() + " message(s) to topic " + topic);
        }
    }

    /**
     * The field is cleared even if close throws, so a later start builds a new producer.
     */
    public synchronized void close() {
        if (this.kafkaProducer == null) {
            return;
        }
        try {
            this.kafkaProducer.close();
        } finally {
            this.kafkaProducer = null;
        }
    }
}
