package com.fenranor.service.client.internal;

import java.util.UUID;

/**
 * Remembers, for the current thread, the correlation id of the incoming message being processed, so that the
 * messages sent while processing it (nested invocations, notifications) carry the same correlation id.
 */
public class MessageCorrelationTracker {

    /**
     * One tracker per thread; it stays until forget is called.
     */
    private static final ThreadLocal<MessageCorrelationTracker> current = new ThreadLocal<>();

    private final String correlationId;

    private MessageCorrelationTracker(String correlationId) {
        this.correlationId = correlationId;
    }

    /**
     * Starts tracking an incoming message on the current thread; a message without a correlation id gets a new one.
     */
    public static void newIncomingMessage(String correlationId) {
        // A null id gets a fresh random UUID, so later nested messages still share one id.
        current.set(new MessageCorrelationTracker(correlationId == null ? UUID.randomUUID().toString() : correlationId));
    }

    public static MessageCorrelationTracker getCurrent() {
        return current.get();
    }

    /**
     * Call when processing ends, or a pooled thread hands this id to its next message.
     */
    public static void forget() {
        current.remove();
    }

    public String getCorrelationId() {
        return this.correlationId;
    }
}
