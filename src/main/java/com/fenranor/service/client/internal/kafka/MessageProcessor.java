package com.fenranor.service.client.internal.kafka;

import org.apache.kafka.clients.consumer.ConsumerRecord;

/**
 * Processes the records a {@link KafkaMessageReceiver} consumes.
 */
public interface MessageProcessor<K, V> {

    /**
     * Anything thrown is logged by KafkaMessageReceiver and the record is skipped.
     */
    void process(ConsumerRecord<K, V> record) throws Exception;
}
