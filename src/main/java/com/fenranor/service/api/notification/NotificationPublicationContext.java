package com.fenranor.service.api.notification;

/**
 * Contains publishing metadata of a {@link Notification}.
 *
 * @see Notification#getPublishingContext()
 */

public interface NotificationPublicationContext {

    /**
     * The ID of the project for which this notification originated from.
     *
     * @return The ID of the originating project.
     */

    String getPublishingProject();

    /**
     * The ID of the tenant for which this notification originated from.
     *
     * <p>Can be {@code null} if it is not a notification for a specific tenant.</p>
     *
     * @return The ID of the originating tenant. Can be {@code null}.
     */

    String getPublishingTenant();
}
