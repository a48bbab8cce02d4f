package com.fenranor.service.logback.es;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;
import ch.qos.logback.core.AppenderBase;

import com.fenranor.service.logback.es.writer.ESWriteException;
import com.fenranor.service.logback.es.writer.IWriter;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Appender which ships each logging event, as a JSON document carrying the host, service instance and cluster,
 * to ElasticSearch through an {@link IWriter}.
 *
 * <p>Appending only queues the document; a publisher thread sends the queued documents in batches,
 * so that logging never waits for the ElasticSearch cluster.</p>
 */
public class ESAppender extends AppenderBase<ILoggingEvent> {

    private static final String INDEX_NAME = "cfx-logs";

    /**
     * Bounds the in-memory queue. Once 10000 documents wait, append drops new events.
     */
    private static final int MAX_QUEUED_DOCUMENTS = 10000;

    /**
     * One batch is the polled document plus at most 499 drained ones, 500 in all.
     */
    private static final int MAX_BATCH_SIZE = 500;

    private static final long PUBLISH_INTERVAL_MILLIS = 1000;

    /**
     * Each document is preceded by this action line, and the bulk body alternates action and
     * source lines, each ending in a newline.
     */
    private static final char[] BULK_INDEX_ACTION = ("{\"index\":{\"_index\":\"" + INDEX_NAME + "\"}}\n").toCharArray();

    private final IWriter writer;

    private final String host;

    private final String instanceId;

    private final String clusterId;

    private final BlockingQueue<String> documents = new LinkedBlockingQueue<>(MAX_QUEUED_DOCUMENTS);

    private volatile Thread publisher;

    public ESAppender(final IWriter writer, final String host, final String instanceId, final String clusterId) {
        this.writer = writer;
        this.host = host;
        this.instanceId = instanceId;
        this.clusterId = clusterId;
    }

    @Override
    public synchronized void start() {
        if (isStarted()) {
            return;
        }
        // The thread is stored as the current publisher before it starts, so its first check finds
        // itself active. A restart creates a new thread and makes any older one inactive.
        final Thread newPublisher = new Thread(this::publish, "cfx-es-log-publisher");
        // As a daemon thread it does not keep the JVM alive, so documents still queued at exit may
        // never be sent.
        newPublisher.setDaemon(true);
        this.publisher = newPublisher;
        super.start();
        newPublisher.start();
    }

    @Override
    public synchronized void stop() {
        if (!isStarted()) {
            return;
        }
        super.stop();
        // the publisher which is no longer the current one ships what is queued and ends
        this.publisher = null;
    }

    @Override
    protected void append(final ILoggingEvent event) {
        final JsonObject document = new JsonObject();
        document.addProperty("timestamp", Instant.ofEpochMilli(event.getTimeStamp()).toString());
        document.addProperty("level", event.getLevel().toString());
        document.addProperty("logger", event.getLoggerName());
        document.addProperty("thread", event.getThreadName());
        document.addProperty("message", event.getFormattedMessage());
        final IThrowableProxy throwableProxy = event.getThrowableProxy();
        if (throwableProxy != null) {
            document.addProperty("exception", ThrowableProxyUtil.asString(throwableProxy));
        }
        document.addProperty("host", this.host);
        document.addProperty("instance", this.instanceId);
        document.addProperty("cluster", this.clusterId);
        // never block the logging thread: when the queue is full, the event is dropped
        this.documents.offer(document.toString());
    }

    private void publish() {
        final List<String> batch = new ArrayList<>();
        try {
            while (true) {
                // This is rechecked on every pass. Once stop clears the field, or a restart
                // replaces it, this thread stops waiting and returns when the queue is empty.
                final boolean active = Thread.currentThread() == this.publisher;
                // The wait is bounded to 1000 ms so that a stop is noticed within about a second,
                // even when no events arrive.
                final String first = active ? this.documents.poll(PUBLISH_INTERVAL_MILLIS, TimeUnit.MILLISECONDS) : this.documents.poll();
                if (first == null) {
                    if (!active) {
                        return;
                    }
                    continue;
                }
                batch.add(first);
                // One less than the maximum, since the first document is already in the batch.
                this.documents.drainTo(batch, MAX_BATCH_SIZE - 1);
                ship(batch);
                batch.clear();
            }
        } catch (InterruptedException e) {
            // An interrupt ends the publisher, and any documents still queued are not sent.
            Thread.currentThread().interrupt();
        }
    }

    private void ship(final List<String> batch) {
        // one publisher writes at a time, the writer buffers what a batch holds
        synchronized (this.writer) {
            for (final String document : batch) {
                this.writer.write(BULK_INDEX_ACTION, 0, BULK_INDEX_ACTION.length);
                // Gson's compact output puts a document on a single line, which the
                // newline-delimited body requires.
                final char[] line = (document + "\n").toCharArray();
                this.writer.write(line, 0, line.length);
            }
            // sendData is skipped when the writer buffered nothing.
            if (!this.writer.hasPendingData()) {
                return;
            }
            try {
                this.writer.sendData();
            } catch (ESWriteException | RuntimeException e) {
                // reported on logback's status, since logging it would feed this appender again
                addError("Failed to ship " + batch.size() + " log events", e);
            }
        }
    }

}
