package com.fenranor.service.logback.es.writer;

/**
 * Exception thrown by an {@link IWriter}
 * when data it is supposed to send
 * to the ES cluster cannot be written
 * successfully due to a known error condition
 * for that {@link IWriter} implementation.
 *
 * @see IWriter
 */
public class ESWriteException extends Exception {
    /**
     * The detail message becomes the cause's toString(), so callers still see the underlying error
     * text.
     */
    public ESWriteException(final Throwable cause) {
        super(cause);
    }

    public ESWriteException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public ESWriteException(final String message) {
        super(message);
    }
}
