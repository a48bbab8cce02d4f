/*
 * Configuration of the Kafka metrics sink. The server list comes from the cfx.kafka.servers
 * property of the base config's properties, and the topic name stays null until setTopicName sets
 * it.
 */
package com.fenranor.service.metrics.sink;

import java.util.Properties;

public class KafkaSinkConfig extends MetricsSinkConfig {

    private static final String KAFKA_SERVERS_PROPERTY_KEY = "cfx.kafka.servers";

    protected String topicName;

    public KafkaSinkConfig(Properties props) {
        super(props);
        this.metricsServerHost = this.configProperties.getProperty(KAFKA_SERVERS_PROPERTY_KEY);
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    @Override
    public MetricsSinkType getSinkType() {
        return MetricsSinkType.KAFKA;
    }
}
