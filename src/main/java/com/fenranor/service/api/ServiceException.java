/*
 * Checked exception a service's initialize, start and stop may throw, with a message, a cause or
 * both.
 */
package com.fenranor.service.api;

public class ServiceException extends Exception {

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(Throwable cause) {
        super(cause);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
