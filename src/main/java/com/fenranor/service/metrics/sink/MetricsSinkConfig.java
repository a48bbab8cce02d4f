/*
 * Holds the settings common to metrics sinks: MBean naming, server host, publishing interval,
 * monitored entity and extra properties. Subclasses add their own fields and name the sink type
 * they configure.
 */
package com.fenranor.service.metrics.sink;

import java.util.Properties;

public abstract class MetricsSinkConfig {

    protected String mbeanGroup;
    protected String mbeanType;
    protected MetricsSinkType sinkType;
    protected String metricsServerHost;
    protected Integer publishingIntervalInSeconds;
    protected String entityId;
    protected MoniterableEntityType entityType;
    /**
     * Set once at construction and never null; callers reach it only through copies from
     * getConfigProperties.
     */
    protected final Properties configProperties;

    /**
     * Package-private, so only subclasses in this package can call it; starts with empty
     * properties.
     */
    MetricsSinkConfig() {
        this(null);
    }

    /**
     * Null becomes an empty Properties; a non-null argument is stored as given, not copied, so the
     * caller's later changes still show through.
     */
    MetricsSinkConfig(Properties props) {
        this.configProperties =
                props == null ? new Properties() : props;
    }

    public String getMbeanGroup() {
        return mbeanGroup;
    }

    public void setMbeanGroup(String mbeanGroup) {
        this.mbeanGroup = mbeanGroup;
    }

    public String getMbeanType() {
        return mbeanType;
    }

    public void setMbeanType(String mbeanType) {
        this.mbeanType = mbeanType;
    }

    public String getMetricsServerHost() {
        return metricsServerHost;
    }

    public void setMetricsServerHost(String metricsServerHost) {
        this.metricsServerHost = metricsServerHost;
    }

    public Integer getPublishingIntervalInSeconds() {
        return publishingIntervalInSeconds;
    }

    public void setPublishingIntervalInSeconds(Integer publishingIntervalInSeconds) {
        this.publishingIntervalInSeconds = publishingIntervalInSeconds;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public MoniterableEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MoniterableEntityType entityType) {
        this.entityType = entityType;
    }

    public Properties getConfigProperties() {
        // Returns a fresh copy, so edits to the result leave the stored properties unchanged.
        Properties props = new Properties();
        props.putAll(this.configProperties);
        return props;
    }

    /**
     * Each subclass names its own sink, e.g. GraphiteSinkConfig returns GRAPHITE.
     */
    abstract public MetricsSinkType getSinkType();
}
