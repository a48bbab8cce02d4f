package com.fenranor.service.client.internal.event;

import java.io.IOException;

import javax.json.JsonObject;

/**
 * Abstraction for a generic event store
 */
public interface EventStore {

    /**
     * Stores a given event into an event store
     * @param event event data as a JSON object
     * @throws IOException if any network level issue occurs during the event storing process
     */
    void store(JsonObject event) throws IOException;

    /**
     * Stores a collection of events to an event store
     * @param events events data as a collection of JSON objects
     * @throws IOException if any network level issue occurs during the events storing process
     */
    default void store(Iterable<JsonObject> events) throws IOException {
        // A null collection is a no-op.
        if (events == null) {
            return;
        }
        for (JsonObject event : events) {
            // Null elements are skipped.
            if (event == null) {
                continue;
            }
            // Stored one at a time in iteration order. An IOException stops the rest, and earlier
            // events stay stored.
            store(event);
        }
    }
}
