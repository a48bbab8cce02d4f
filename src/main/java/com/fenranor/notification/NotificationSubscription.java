/*
 * Records which service, given by namespace, name and version, subscribes to a notification ID,
 * plus the content type for delivery. Objects are built either empty and filled through setters
 * that return this for chaining, or from a NotificationIdentifier. equals and hashCode use only
 * the ID and the three service fields, so instances can act as keys in hash-based collections.
 */
package com.fenranor.notification;

import com.fenranor.service.api.notification.NotificationIdentifier;

import java.io.Serializable;

/**
 * Subscription of a service to the notifications with the given notification ID.
 */
public class NotificationSubscription implements Serializable {

    private String id;
    private String subscribingServiceNameSpace;
    private String subscribingServiceName;
    private String subscribingServiceVersion;
    /**
     * Left out of equals and hashCode, so two subscriptions that differ only here are equal and a
     * HashSet keeps only the first one added.
     */
    private String payloadDeliveryContentType; // media type

    public NotificationSubscription() {}

    /**
     * Copies the identifier's namespace, name, version and notification ID; the content type stays
     * null until set.
     */
    public NotificationSubscription(NotificationIdentifier notificationIdentifier) { // convenience constructor
        this.subscribingServiceNameSpace = notificationIdentifier.getServiceNamespace();
        this.subscribingServiceName = notificationIdentifier.getServiceName();
        this.subscribingServiceVersion = notificationIdentifier.getServiceVersion();
        this.id = notificationIdentifier.getNotificationId();
    }

    public String getId() {
        return id;
    }

    public NotificationSubscription setId(String id) {
        this.id = id;
        return this;
    }

    public String getSubscribingServiceName() {
        return subscribingServiceName;
    }

    public NotificationSubscription setSubscribingServiceName(String subscribingServiceName) {
        this.subscribingServiceName = subscribingServiceName;
        return this;
    }

    public String getSubscribingServiceNameSpace() {
        return subscribingServiceNameSpace;
    }

    public NotificationSubscription setSubscribingServiceNameSpace(String subscribingServiceNameSpace) {
        this.subscribingServiceNameSpace = subscribingServiceNameSpace;
        return this;
    }

    public String getSubscribingServiceVersion() {
        return subscribingServiceVersion;
    }

    public NotificationSubscription setSubscribingServiceVersion(String subscribingServiceVersion) {
        this.subscribingServiceVersion = subscribingServiceVersion;
        return this;
    }

    public String getPayloadDeliveryContentType() { // content type in which the subscribed notification is to be delivered
        return payloadDeliveryContentType;
    }

    public NotificationSubscription setPayloadDeliveryContentType(String payloadDeliveryContentType) {
        this.payloadDeliveryContentType = payloadDeliveryContentType;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes instead of using instanceof means a subclass instance never equals a
        // plain NotificationSubscription.
        if (o == null || getClass() != o.getClass()) return false;

        NotificationSubscription that = (NotificationSubscription) o;

        // Each field test treats two nulls as equal and a null against a non-null as unequal.
        if (id != null ? !id.equals(that.id) : that.id != null)
            return false;
        if (subscribingServiceNameSpace != null ? !subscribingServiceNameSpace.equals(that.subscribingServiceNameSpace) : that.subscribingServiceNameSpace != null)
            return false;
        if (subscribingServiceName != null ? !subscribingServiceName.equals(that.subscribingServiceName) : that.subscribingServiceName != null)
            return false;
        return subscribingServiceVersion != null ? subscribingServiceVersion.equals(that.subscribingServiceVersion) : that.subscribingServiceVersion == null;
    }

    @Override
    public int hashCode() {
        // Null fields add 0, so with all four null the hash is 0; with only id "a" set, its hash
        // 97 is multiplied by 31 three times, giving 2889727.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (subscribingServiceNameSpace != null ? subscribingServiceNameSpace.hashCode() : 0);
        result = 31 * result + (subscribingServiceName != null ? subscribingServiceName.hashCode() : 0);
        result = 31 * result + (subscribingServiceVersion != null ? subscribingServiceVersion.hashCode() : 0);
        return result;
    }
}
