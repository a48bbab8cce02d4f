/*
 * Kinds of metrics sink a config can describe, returned by getSinkType.
 */
package com.fenranor.service.metrics.sink;

public enum MetricsSinkType {
    CONSOLE, KAFKA, LOGGER, GRAPHITE
}
