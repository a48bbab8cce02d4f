package com.fenranor.service.api.notification;

/**
 * Represents a notification that can be published by a specific service.
 *
 * <p>Each implementation of the interface represents a specific notification that consumers can subscribe to.
 * The information in the {@link NotificationIdentifier} class is used to subscribe to the notification.</p>
 *
 * @param <T> Represents the type of the notification content.
 * @see NotificationPublicationContext
 */

public interface Notification<T> {

    /**
     * Returns the identifier of the notification.
     *
     * @return The notification identifier.
     */

    NotificationIdentifier getIdentifier();


    /**
     * Returns the actual content of the notification.
     *
     * <p>No serialized form is necessary, even though an implementation might achieve the same thing.</p>
     *
     * @return The notification content.
     */

    T getContent();


    /**
     * Returns the publishing context of the notification.
     *
     * @return The publishing context.
     */

    NotificationPublicationContext getPublishingContext();
}
