/*
 * Buffers the characters passed to write in memory and sends them all in one HTTP POST to the
 * ElasticSearch bulk endpoint when sendData is called. Callers append bulk action and document
 * lines, check hasPendingData, then call sendData. sendData clears the buffer before sending and
 * turns I/O failures, interruption and non-2xx statuses into ESWriteException.
 */
package com.fenranor.service.logback.es.writer;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * An {@link IWriter} which POSTs the written (newline-delimited JSON) data
 * to the bulk endpoint ({@code <url>/_bulk}) of the ElasticSearch cluster.
 */
public class HttpBulkWriter implements IWriter {

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);

    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);

    private final URI bulkEndpoint;

    private final HttpClient httpClient;

    /**
     * StringBuilder is not thread-safe, so writes from several threads need outside
     * synchronization.
     */
    private final StringBuilder pendingData = new StringBuilder();

    public HttpBulkWriter(final String esUrl) {
        final String url = esUrl.trim();
        // A single trailing slash is dropped before "/_bulk" is appended, so a URL with or without
        // that slash gives the same endpoint; a URL ending in "//" keeps one slash.
        this.bulkEndpoint = URI.create((url.endsWith("/") ? url.substring(0, url.length() - 1) : url) + "/_bulk");
        this.httpClient = HttpClient.newBuilder().connectTimeout(CONNECT_TIMEOUT).build();
    }

    @Override
    public void write(final char[] data, final int offset, final int length) {
        this.pendingData.append(data, offset, length);
    }

    @Override
    public void sendData() throws ESWriteException {
        if (this.pendingData.length() == 0) {
            return;
        }
        final String body = this.pendingData.toString();
        // the data is sent only once, whatever the outcome
        this.pendingData.setLength(0);

        final HttpRequest request = HttpRequest.newBuilder(this.bulkEndpoint)
                .timeout(REQUEST_TIMEOUT)
                .header("Content-Type", "application/x-ndjson")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
        final HttpResponse<String> response;
        try {
            response = this.httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new ESWriteException("Failed to send log data to " + this.bulkEndpoint, e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so the calling thread still sees
            // that it was interrupted.
            Thread.currentThread().interrupt();
            throw new ESWriteException("Interrupted while sending log data to " + this.bulkEndpoint, e);
        }
        // Any status outside 200–299 fails with the response body in the message; the buffer was
        // already cleared, so those lines are not sent again.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new ESWriteException("Sending log data to " + this.bulkEndpoint + " failed with HTTP status " + response.statusCode() + ": " + response.body());
        }
    }

    @Override
    public boolean hasPendingData() {
        return this.pendingData.length() > 0;
    }

}
