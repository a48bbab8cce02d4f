/*
 * Checked exception for a failed publish, with a message and its cause.
 */
package com.fenranor.service.client.api;

public class NotificationException extends Exception {

    public NotificationException(String message, Throwable cause) {
        super(message, cause);
    }
}
