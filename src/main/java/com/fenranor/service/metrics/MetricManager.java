/*
 * Process-wide singleton that periodically sends a JSON snapshot of the shared metrics registry to
 * a Kafka topic. start builds a Kafka sender from the sink configuration, wraps it in a
 * ScheduledReporter subclass and schedules that reporter, and stop halts the reporter and closes
 * its sender. Both methods are synchronized and start calls stop first, so one call cannot
 * interleave with another and an earlier reporter is stopped before a new one is built. On each
 * tick, report puts entity fields, a timestamp, counters, meters and histograms into one JSON
 * object and sends it keyed by the entity id; gauges and timers are passed in but not written.
 */
package com.fenranor.service.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.ScheduledReporter;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.fenranor.service.client.internal.kafka.KafkaMessageSender;
import com.fenranor.service.metrics.sink.KafkaSinkConfig;
import com.fenranor.ssl.KafkaSSLConfigs;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.concurrent.TimeUnit;

import javax.json.Json;
import javax.json.JsonObjectBuilder;

import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes the {@link Metrics} registry (counters, meters and histograms) as JSON to the sink every publishing
 * interval.
 */
public class MetricManager {

    private static final Logger logger = LoggerFactory.getLogger(MetricManager.class);

    private static final int DEFAULT_PUBLISHING_INTERVAL_IN_SECONDS = 30;

    private static final MetricManager INSTANCE = new MetricManager();

    /**
     * Null while nothing is publishing; the reporter also holds the Kafka sender that stop closes.
     */
    private KafkaMetricsReporter reporter;

    private MetricManager() {
    }

    public static MetricManager getInstance() {
        return INSTANCE;
    }

    /**
     * Starts publishing to the sink, replacing any publishing started before.
     */
    public synchronized void start(KafkaSinkConfig kafkaSinkConfig) {
        // stop runs under the same lock, so the previous reporter is halted and its sender closed
        // before the new sender is built.
        stop();
        try {
            final Properties kafkaProducerConfigs = new Properties();
            kafkaProducerConfigs.putAll(KafkaSSLConfigs.from(kafkaSinkConfig.getConfigProperties()));
            // Raw Kafka key strings are used here; the SSL entries go in first, so these three
            // entries override any matching keys from the sink properties.
            kafkaProducerConfigs.put("bootstrap.servers", kafkaSinkConfig.getMetricsServerHost());
            kafkaProducerConfigs.put("key.serializer", StringSerializer.class.getName());
            kafkaProducerConfigs.put("value.serializer", ByteArraySerializer.class.getName());
            // Built without a chunker (null) and started before the reporter is scheduled, so the
            // sender is running when the first report arrives.
            final KafkaMessageSender kafkaMessageSender = new KafkaMessageSender(null, kafkaProducerConfigs);
            kafkaMessageSender.start();

            // A null interval falls back to 30 seconds; any other value is unboxed and used as
            // given.
            final int publishingIntervalInSeconds = kafkaSinkConfig.getPublishingIntervalInSeconds() == null
                    ? DEFAULT_PUBLISHING_INTERVAL_IN_SECONDS : kafkaSinkConfig.getPublishingIntervalInSeconds();
            this.reporter = new KafkaMetricsReporter(kafkaSinkConfig, kafkaMessageSender);
            this.reporter.start(publishingIntervalInSeconds, TimeUnit.SECONDS);
            logger.info("Publishing metrics to topic " + kafkaSinkConfig.getTopicName() + " every " + publishingIntervalInSeconds + " seconds");
        } catch (Exception e) {
            logger.error("Failed to start publishing metrics to topic " + kafkaSinkConfig.getTopicName(), e);
        }
    }

    public synchronized void stop() {
        if (this.reporter == null) {
            return;
        }
        // The sender is closed and the field cleared in finally, so even when stopping the
        // reporter throws, the sender is released and a later start begins from a null reporter.
        try {
            this.reporter.stop();
        } finally {
            this.reporter.kafkaMessageSender.close();
            this.reporter = null;
        }
    }

    private static final class KafkaMetricsReporter extends ScheduledReporter {

        private final KafkaSinkConfig sinkConfig;
        private final KafkaMessageSender kafkaMessageSender;

        private KafkaMetricsReporter(KafkaSinkConfig sinkConfig, KafkaMessageSender kafkaMessageSender) {
            // Reports every metric of the shared registry (MetricFilter.ALL), with rates converted
            // to per-second and durations to nanoseconds.
            super(Metrics.getRegistry(), "cfx-metrics-publisher", MetricFilter.ALL, TimeUnit.SECONDS, TimeUnit.NANOSECONDS);
            this.sinkConfig = sinkConfig;
            this.kafkaMessageSender = kafkaMessageSender;
        }

        @Override
        public void report(SortedMap<String, Gauge> gauges, SortedMap<String, Counter> counters,
                           SortedMap<String, Histogram> histograms, SortedMap<String, Meter> meters,
                           SortedMap<String, Timer> timers) {
            // Entity fields are added only when non-null, because JsonObjectBuilder.add rejects
            // null values; entity-type is written as the enum constant's name.
            final JsonObjectBuilder metrics = Json.createObjectBuilder();
            nullSafeAdd(metrics, "entity-id", this.sinkConfig.getEntityId());
            nullSafeAdd(metrics, "entity-type", this.sinkConfig.getEntityType() == null ? null : this.sinkConfig.getEntityType().name());
            nullSafeAdd(metrics, "mbean-group", this.sinkConfig.getMbeanGroup());
            nullSafeAdd(metrics, "mbean-type", this.sinkConfig.getMbeanType());
            // Wall-clock epoch milliseconds taken when the report is built.
            metrics.add("timestamp", System.currentTimeMillis());

            final JsonObjectBuilder countersJson = Json.createObjectBuilder();
            for (Map.Entry<String, Counter> entry : counters.entrySet()) {
                countersJson.add(entry.getKey(), entry.getValue().getCount());
            }
            metrics.add("counters", countersJson);

            final JsonObjectBuilder metersJson = Json.createObjectBuilder();
            for (Map.Entry<String, Meter> entry : meters.entrySet()) {
                final Meter meter = entry.getValue();
                // convertRate multiplies by the per-second factor, which is 1 for SECONDS, so a
                // meter at 2.5 events per second is written as 2.5; rate-unit records the unit
                // string alongside.
                metersJson.add(entry.getKey(), Json.createObjectBuilder()
                        .add("count", meter.getCount())
                        .add("mean-rate", convertRate(meter.getMeanRate()))
                        .add("one-minute-rate", convertRate(meter.getOneMinuteRate()))
                        .add("five-minute-rate", convertRate(meter.getFiveMinuteRate()))
                        .add("fifteen-minute-rate", convertRate(meter.getFifteenMinuteRate()))
                        .add("rate-unit", getRateUnit()));
            }
            metrics.add("meters", metersJson);

            final JsonObjectBuilder histogramsJson = Json.createObjectBuilder();
            for (Map.Entry<String, Histogram> entry : histograms.entrySet()) {
                // Min, max, mean and percentiles come from one snapshot, while count is read from
                // the histogram itself; none of these values is converted by the duration unit.
                final Snapshot snapshot = entry.getValue().getSnapshot();
                histogramsJson.add(entry.getKey(), Json.createObjectBuilder()
                        .add("count", entry.getValue().getCount())
                        .add("min", snapshot.getMin())
                        .add("max", snapshot.getMax())
                        .add("mean", snapshot.getMean())
                        .add("std-dev", snapshot.getStdDev())
                        .add("median", snapshot.getMedian())
                        .add("p75", snapshot.get75thPercentile())
                        .add("p95", snapshot.get95thPercentile())
                        .add("p99", snapshot.get99thPercentile()));
            }
            metrics.add("histograms", histogramsJson);

            try {
                // The entity id is the message key and may be null; a send failure is logged as a
                // warning and does not leave report.
                this.kafkaMessageSender.send(this.sinkConfig.getTopicName(), this.sinkConfig.getEntityId(),
                        metrics.build().toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                logger.warn("Failed to publish metrics to topic " + this.sinkConfig.getTopicName(), e);
            }
        }

        private static void nullSafeAdd(JsonObjectBuilder builder, String name, String value) {
            if (value != null) {
                builder.add(name, value);
            }
        }
    }
}
