/*
 * Pairs a notification payload with the four parts of its identifier, which are stored as plain
 * strings and rebuilt into an identifier on request.
 */
package com.fenranor.message;

import com.fenranor.service.api.notification.NotificationIdentifier;

import java.io.Serializable;

/**
 * Wraps any kind of notification object together with the identifier of the notification.
 */
public class ServiceNotification implements Serializable {

    private final String serviceNamespace;
    private final String serviceName;
    private final String serviceVersion;
    private final String notificationId;
    /**
     * Java serialization of this wrapper fails with NotSerializableException unless this object is
     * itself serializable; null is kept as given.
     */
    private final Object notification;

    public ServiceNotification(NotificationIdentifier notificationIdentifier, Object notification) {
        this.notificationId = notificationIdentifier.getNotificationId();
        this.serviceNamespace = notificationIdentifier.getServiceNamespace();
        this.serviceName = notificationIdentifier.getServiceName();
        this.serviceVersion = notificationIdentifier.getServiceVersion();
        this.notification = notification;
    }

    public NotificationIdentifier getNotificationIdentifier() {
        // A new identifier is built on each call, so two calls return distinct instances made from
        // the same four strings.
        return new NotificationIdentifier(notificationId, serviceNamespace, serviceName, serviceVersion);
    }

    public Object getNotification() {
        return notification;
    }
}
