/*
 * Runs a Kafka consumer loop on the thread that calls start(): it subscribes to the topics, polls
 * with a 500 ms timeout, submits each record to the MessageProcessor on the executor and commits
 * offsets synchronously after each non-empty batch. The current Consumption is the shared state,
 * guarded by the receiver's monitor; start() refuses to begin a second one, and stop() detaches it
 * and wakes its consumer from another thread. Each start() creates a new KafkaConsumer, so the
 * receiver can run again after a stop. A batch is committed as soon as its records are submitted,
 * not when they finish.
 */
package com.fenranor.service.client.internal.kafka;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;
import java.util.concurrent.ExecutorService;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.errors.WakeupException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Consumes Kafka topics: {@link #start()} polls (on the calling thread) until {@link #stop()} is called, hands each
 * record to the {@link MessageProcessor} on the given executor and commits the consumed offsets. The receiver can be
 * started again after it was stopped.
 */
public class KafkaMessageReceiver<K, V> {
    private static final Logger logger = LoggerFactory.getLogger(KafkaMessageReceiver.class);

    private static final Duration POLL_TIMEOUT = Duration.ofMillis(500);

    private final Properties kafkaConsumerConfigs;
    private final Collection<String> topics;
    private final ExecutorService executor;
    private final MessageProcessor<K, V> messageProcessor;

    // the consumption going on, if any
    private Consumption currentConsumption;

    public KafkaMessageReceiver(Properties kafkaConsumerConfigs, Collection<String> topics, ExecutorService executor,
                                MessageProcessor<K, V> messageProcessor) {
        this.kafkaConsumerConfigs = kafkaConsumerConfigs;
        // Copied so later changes to the caller's collection do not alter what gets subscribed.
        this.topics = new ArrayList<>(topics);
        this.executor = executor;
        this.messageProcessor = messageProcessor;
    }

    /**
     * Consumes the topics on the calling thread until {@link #stop()} is called.
     */
    public void start() {
        final Consumption consumption;
        synchronized (this) {
            // Checked and set under the lock, so two concurrent start() calls cannot both create
            // consumers.
            if (this.currentConsumption != null) {
                logger.warn("Already consuming topics " + this.topics + "; ignoring the request to start again");
                return;
            }
            consumption = new Consumption(createConsumer());
            this.currentConsumption = consumption;
        }
        try {
            // Runs outside the lock so stop() can take it and wake the consumer while a poll
            // blocks.
            consumption.run();
        } finally {
            synchronized (this) {
                // Clears the field only if it still refers to this run; stop() may already have
                // cleared it, and a later start() may have set a new one.
                if (this.currentConsumption == consumption) {
                    this.currentConsumption = null;
                }
            }
        }
    }

    /**
     * Stops the consumption started by {@link #start()}.
     */
    public void stop() {
        final Consumption consumption;
        synchronized (this) {
            consumption = this.currentConsumption;
            // Cleared under the lock and stopped outside it; a second stop() finds null and does
            // nothing.
            this.currentConsumption = null;
        }
        if (consumption != null) {
            consumption.stop();
        }
    }

    private KafkaConsumer<K, V> createConsumer() {
        // the deserializers named in the configs are loaded through the context class loader
        final ClassLoader previousClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(KafkaConsumer.class.getClassLoader());
            return new KafkaConsumer<>(this.kafkaConsumerConfigs);
        } finally {
            // The caller's loader is restored even when the consumer constructor throws.
            Thread.currentThread().setContextClassLoader(previousClassLoader);
        }
    }

    private void process(ConsumerRecord<K, V> record) {
        try {
            this.messageProcessor.process(record);
        } catch (Throwable t) {
            logger.error("Failed to process message from topic " + record.topic() + " (partition " + record.partition()
                    + ", offset " + record.offset() + ")", t);
        }
    }

    private final class Consumption {

        private final KafkaConsumer<K, V> consumer;
        /**
         * Volatile because stop() sets it from another thread while run() reads it on every loop
         * pass.
         */
        private volatile boolean stopped;

        private Consumption(KafkaConsumer<K, V> consumer) {
            this.consumer = consumer;
        }

        private void run() {
            // True while a batch has been submitted but its commit has not completed, so the
            // finally block can try that commit once more.
            boolean uncommitted = false;
            try {
                this.consumer.subscribe(topics);
                logger.debug("Started consuming topics " + topics);
                while (!this.stopped) {
                    final ConsumerRecords<K, V> records = this.consumer.poll(POLL_TIMEOUT);
                    // An empty poll loops back to recheck the stop flag, so a stop is noticed
                    // within about one poll timeout.
                    if (records.isEmpty()) {
                        continue;
                    }
                    for (final ConsumerRecord<K, V> record : records) {
                        // Processing runs on the executor, so it may still be in progress, or not
                        // yet started, when the commit below runs.
                        executor.submit(() -> process(record));
                    }
                    uncommitted = true;
                    this.consumer.commitSync();
                    uncommitted = false;
                }
            } catch (WakeupException e) {
                // The wakeup from stop() makes a blocked poll or commitSync throw WakeupException;
                // it is swallowed only when a stop was requested, and any other wakeup propagates.
                if (!this.stopped) {
                    throw e;
                }
            } finally {
                try {
                    if (uncommitted) {
                        // Retries a commit that was cut short, e.g. by a wakeup during commitSync;
                        // a failure here is only logged.
                        this.consumer.commitSync();
                    }
                } catch (Exception e) {
                    logger.warn("Failed to commit the offsets consumed from topics " + topics, e);
                } finally {
                    // The consumer is closed even when the last commit fails, which ends this
                    // Consumption for good.
                    this.consumer.close();
                    logger.debug("Stopped consuming topics " + topics);
                }
            }
        }

        private void stop() {
            this.stopped = true;
            // wakeup() is the KafkaConsumer call meant for use from another thread; it makes a
            // blocking poll throw WakeupException, so the loop ends without waiting out the
            // timeout.
            this.consumer.wakeup();
        }
    }
}
