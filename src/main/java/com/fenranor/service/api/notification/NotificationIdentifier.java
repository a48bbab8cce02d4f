package com.fenranor.service.api.notification;

/**
 * Represents the identification information of a notification.
 *
 * <p>This is the information that consumers need to subscribe to notifications.
 * The identifier carries exactly that information and therefore also contains the information about the service
 * this notification originates from ({@link #serviceNamespace}, {@link #serviceName} and {@link #serviceVersion})
 * and the ID for the specific notification itself ({@link #id}).</p>
 */

public final class NotificationIdentifier {

    private final String id;

    private final String serviceNamespace;

    private final String serviceName;

    private final String serviceVersion;

    private final String description;


    /**
     * Creates a new notification identifier.
     *
     * <p>The identifier will be without description.</p>
     *
     * @param id               The id of the notification. Must be unique in the context of the service.
     * @param serviceNamespace The namespace of the service that publishes the notification with the specified id.
     * @param serviceName      The name of the service that publishes the notification with the specified id.
     * @param serviceVersion   The version of the service that publishes the notification with the specified id.
     */

    public NotificationIdentifier(final String id, final String serviceNamespace, final String serviceName, final String serviceVersion) {
        // Delegates with a null description, so identifiers built this way still compare equal to
        // described ones with the same four identifying fields.
        this(id, serviceNamespace, serviceName, serviceVersion, null);
    }

    /**
     * Creates a new notification identifier.
     *
     * @param id               The id of the notification. Must be unique in the context of the service.
     * @param serviceNamespace The namespace of the service that publishes the notification with the specified id.
     * @param serviceName      The name of the service that publishes the notification with the specified id.
     * @param serviceVersion   The version of the service that publishes the notification with the specified id.
     * @param description      The description of the identifier. Can be {@code null}.
     */

    public NotificationIdentifier(final String id, final String serviceNamespace, final String serviceName, final String serviceVersion, final String description) {
        // Values are stored unchecked. id, serviceNamespace, serviceName and serviceVersion must
        // be non-null, because equals and hashCode dereference them directly.
        this.id = id;
        this.serviceNamespace = serviceNamespace;
        this.serviceName = serviceName;
        this.serviceVersion = serviceVersion;
        this.description = description;
    }

    /**
     * Returns the id of the notification.
     *
     * <p>The id is not necessarily unique over multiple different services,
     * meaning that two notifications can have the same id, but are published by two different services
     * or even two different versions of the same service, or they originate from two different namespaces.</p>
     *
     * @return The notification identifier that is unique within the service context.
     */

    public String getNotificationId() {
        return id;
    }

    /**
     * Returns the namespace of the notification.
     *
     * <p>The namespace, together with the service name and the service version,
     * provides context for the notification id and makes it unique.
     * It therefore serves around like a namespace in code that makes a name unique,
     * even though names are not unique throughout the code.</p>
     *
     * @return The service namespace that together with the service name and the service version provides context for the id.
     */

    public String getServiceNamespace() {
        return serviceNamespace;
    }

    /**
     * Returns the name of the service to which the notification belongs to.
     *
     * <p>The service name, together with the service namespace and the service version,
     * provides context for the notification id and makes it unique.</p>
     *
     * @return The service name that together with the service namespace and the service version provides context for the id.
     */

    public String getServiceName() {
        return serviceName;
    }

    /**
     * Returns the version of the service to which the notification belongs to.
     *
     * <p>The version, together with the service namespace and the service name,
     * provides context for the notification id and makes it unique.</p>
     *
     * @return The service version that together with the service namespace and the service name provides context for the id.
     */

    public String getServiceVersion() {
        return serviceVersion;
    }

    /**
     * Returns the description of the notification.
     *
     * @return The description of the notification.
     */

    public String getDescription() {
        return description;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        //do not check the description, it is not used to identify a notification
        NotificationIdentifier that = (NotificationIdentifier) o;

        // Equality uses only id, namespace, name and version. Two identifiers differing only in
        // description are equal and collide as map or set keys.
        if (!id.equals(that.id))
            return false;

        if (!serviceNamespace.equals(that.serviceNamespace))
            return false;

        if (!serviceName.equals(that.serviceName))
            return false;

        if (!serviceVersion.equals(that.serviceVersion))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // This must combine exactly the fields that equals compares. Adding description here would
        // give equal identifiers different hashes.
        int result = id.hashCode();
        result = 31 * result + serviceNamespace.hashCode();
        result = 31 * result + serviceName.hashCode();
        result = 31 * result + serviceVersion.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // The description is left out here as well, so the string shows only the parts that
        // identify the notification.
        return "<id=" + id + ", namespace=" + serviceNamespace + ", name=" + serviceName + ", version=" + serviceVersion + ">";
    }
}
