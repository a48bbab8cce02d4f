/*
 * Publishes a payload under a notification id; closed when no longer needed.
 */
package com.fenranor.service.client.api;

public interface NotificationManager extends AutoCloseable {

    <T> void publish(String notificationId, T payload) throws NotificationException;
}
