/*
 * Stores client events as JSON on a Kafka topic. The factory method reads the topic name from
 * configuration and creates the topic through ZooKeeper if it is absent. It then starts a
 * KafkaMessageSender built without a chunker. Each stored event is sent as UTF-8 JSON, keyed by
 * its "correlation-id" when that is a JSON string.
 */
package com.fenranor.service.client.internal.kafka;

import com.fenranor.service.client.internal.event.EventStore;
import com.fenranor.ssl.KafkaSSLConfigs;

import java.io.IOException;
import java.util.Properties;

import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

import kafka.admin.AdminUtils;
import kafka.utils.ZKStringSerializer$;
import kafka.utils.ZkUtils;

import org.I0Itec.zkclient.ZkClient;
import org.I0Itec.zkclient.ZkConnection;
import org.apache.kafka.common.errors.TopicExistsException;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of the event store ({@linkplain EventStore}). Events are stored on Kafka.
 *
 */
public class KafkaEventStore implements EventStore {
    private static final Logger logger = LoggerFactory.getLogger(KafkaEventStore.class);

    /**
     * Required by the factory; topic creation fails fast without it.
     */
    private static final String ZOOKEEPER_CONNECT_PROPERTY_KEY = "cfx.zookeeper.connect";
    /**
     * Replication factor and partition count apply only when this class creates the topic, and
     * default to 1 and 2.
     */
    private static final String KEY_REPLICATION_FACTOR = "cfx.kafka.create.topic.replication.factor";
    private static final String KEY_PARTITION_COUNT = "cfx.kafka.create.topic.num.partitions";

    /**
     * Property naming the topic that all macaw events are stored on.
     */
    private static final String KEY_MACAW_EVENTS_TOPIC_NAME = "macaw.events.topic.name";

    private final String kafkaTopicName;
    private final KafkaMessageSender kafkaMessageSender;

    /**
     * Topic creation runs before the producer is built, so a ZooKeeper failure prevents the store
     * from being created at all.
     */
    public static KafkaEventStore from(Properties configProperties) {
        // Defaults to "macaw-events" when the property is absent.
        final String eventsTopicName = configProperties.getProperty(KEY_MACAW_EVENTS_TOPIC_NAME, "macaw-events");
        ensureTopicCreated(eventsTopicName, configProperties);

        final Properties kafkaProducerConfigs = new Properties();
        kafkaProducerConfigs.setProperty("bootstrap.servers", configProperties.getProperty("cfx.kafka.servers"));
        kafkaProducerConfigs.setProperty("key.serializer", StringSerializer.class.getName());
        kafkaProducerConfigs.setProperty("value.serializer", ByteArraySerializer.class.getName());
        // The SSL settings are added last here, so any of their keys that overlap the entries
        // above replace them.
        kafkaProducerConfigs.putAll(KafkaSSLConfigs.from(configProperties));
        // Built with a null chunker, unlike the sender in KafkaContext.
        final KafkaMessageSender kafkaMessageSender = new KafkaMessageSender(null, kafkaProducerConfigs);
        try {
            kafkaMessageSender.start();
        } catch (Exception e) {
            throw new RuntimeException("Failed to create a kafka event store", e);
        }
        return new KafkaEventStore(eventsTopicName, kafkaMessageSender);
    }

    /**
     * A check-then-create sequence against ZooKeeper; a concurrent creation between the two steps
     * is absorbed by catching TopicExistsException.
     */
    private static void ensureTopicCreated(final String topicName, Properties props) {
        final String zookeeperConnectURL = props.getProperty(ZOOKEEPER_CONNECT_PROPERTY_KEY);
        // A blank value counts as unset.
        if (zookeeperConnectURL == null || zookeeperConnectURL.trim().isEmpty()) {
            throw new IllegalStateException(ZOOKEEPER_CONNECT_PROPERTY_KEY + " not set. Please set it to point " +
                    "to zookeeper instance (example: localhost:2181)" );
        }

        // FIXME: Move this zookeeper session and connection timeout out to a single place
        final int SESSION_TIMEOUT_IN_MILLIS = 10 * 1000; // 10 seconds
        final int CONNECTION_TIMEOUT_IN_MILLIS = 10 * 1000; // 10 seconds

        // FIXME: Move this replication factor out into some central place
        final int replicationFactor = Integer.parseInt(props.getProperty(KEY_REPLICATION_FACTOR, "1"));
        // Non-numeric values throw NumberFormatException before any ZooKeeper connection is
        // opened.
        final int numPartitions = Integer.parseInt(props.getProperty(KEY_PARTITION_COUNT, "2"));

        // The string serializer is needed because Kafka's admin code reads and writes its
        // ZooKeeper nodes as strings.
        final ZkConnection zkConnection = new ZkConnection(zookeeperConnectURL, SESSION_TIMEOUT_IN_MILLIS);
        final org.I0Itec.zkclient.ZkClient zkClient = new ZkClient(zkConnection, CONNECTION_TIMEOUT_IN_MILLIS,
                                            ZKStringSerializer$.MODULE$);
        try {
            // The admin calls below are made only once the connection is established.
            zkClient.waitUntilConnected();
            ZkUtils zkUtils = new ZkUtils(zkClient, zkConnection, false /** not secure cluster **/);
            // An existing topic is left unchanged, even when its partition count or replication
            // factor differs from the configured values.
            if (AdminUtils.topicExists(zkUtils, topicName)) {
                logger.debug("Topic: " + topicName + " already exists; skipping creation");
                return;
            }
            // A topic created between the existence check and this call raises
            // TopicExistsException; that is treated as success.
            try {
                AdminUtils.createTopic(zkUtils, topicName, numPartitions, replicationFactor, new Properties(), null);
            } catch (TopicExistsException e) {
                // another process (a runtime, a client) created it since the check above
                logger.debug("Topic: " + topicName + " was created meanwhile; skipping creation");
                return;
            }
            logger.info("Created new topic: " + topicName + " with " + numPartitions
                        + " partitions and replication factor of " + replicationFactor);
        } finally {
            // The ZooKeeper client is closed on every path, including the early returns.
            try {
                zkClient.close();
            } catch (Throwable t) {
                logger.debug("Failed to close zookeeper client", t);
            }
        }
    }

    public KafkaEventStore(String kafkaTopicName, KafkaMessageSender kafkaMessageSender) {
        this.kafkaTopicName = kafkaTopicName;
        this.kafkaMessageSender = kafkaMessageSender;
    }

    /**
     * Failures of any kind are reported as IOException, which preserves the EventStore contract.
     */
    @Override
    public void store(JsonObject event) throws IOException {
        // A null event is silently ignored and nothing is sent.
        if (event == null) {
            return;
        }
        try {
            // The correlation id becomes the record key, so events with the same id share a key.
            final JsonValue correlationIdJson = event.get("correlation-id");
            final String correlationId;
            // A missing field is treated like JSON null; only a string value yields a key. E.g.
            // {"correlation-id": 42} is sent with a null key.
            switch (correlationIdJson == null ? JsonValue.ValueType.NULL : correlationIdJson.getValueType()) {
                case STRING:
                    correlationId = ((JsonString) correlationIdJson).getString();
                    break;
                default:
                    correlationId = null;
                    break;
            }

            // The event is sent as its JSON text encoded in UTF-8.
            kafkaMessageSender.send(kafkaTopicName, correlationId, event.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            throw new IOException("Failed to store event to kafka topic " + kafkaTopicName, e);
        }
    }
}
