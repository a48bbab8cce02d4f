/*
 * Graphite sink settings: adds a server port to the common sink fields and reports GRAPHITE as its
 * type.
 */
package com.fenranor.service.metrics.sink;

public class GraphiteSinkConfig extends MetricsSinkConfig {

    /**
     * Boxed, so it stays null until set; no default port is applied here.
     */
    protected Integer metricsServerPort;

    public Integer getMetricsServerPort() {
        return metricsServerPort;
    }

    public void setMetricsServerPort(Integer metricsServerPort) {
        this.metricsServerPort = metricsServerPort;
    }

    @Override
    public MetricsSinkType getSinkType() {
        return MetricsSinkType.GRAPHITE;
    }
}
