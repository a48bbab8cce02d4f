/*
 * Holds a service's deployment metadata as read-only values: its descriptor, implementation class
 * name, dependencies, data converters by type, notification subscriptions and publications, and
 * managed and unmanaged property groups. ServiceInfoInternalBuilder assembles these through its
 * package-private constructor. Each incoming collection is copied into a fresh container wrapped
 * unmodifiable, and a null argument becomes an empty collection, so later changes by the caller
 * are not visible here. Only the descriptor JSON string can change after construction.
 */
package com.fenranor.service;

import com.fenranor.notification.NotificationSubscription;
import com.fenranor.service.api.notification.NotificationIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ServiceInfoInternal {
    private final ServiceDescriptor descriptor;
    private final String serviceImplementationClass;
    private final List<ServiceDescriptor> dependencies;
    private final Map<String, String> dataConvertersByDataType;
    private final Set<NotificationSubscription> subscriptions;
    private final Set<NotificationIdentifier> notificationPublications;
    /**
     * The map is copied, but its Properties values are the caller's own objects and are not
     * copied.
     */
    private final Map<String, Properties> managedProperties;
    private final Map<String, Properties> unManagedProperties;

    /**
     * Stays null until setServiceDescriptorJSON is called; it is the only field not fixed at
     * construction.
     */
    private String serviceDescriptorJSON;

    /**
     * When notificationPublications holds any non-blank id, serviceDescriptor and its name and
     * version must be non-null, because they are dereferenced to scope each id.
     */
    ServiceInfoInternal(ServiceDescriptor serviceDescriptor, String serviceImplementationClass,
                        Collection<ServiceDescriptor> dependencies, Map<String, String> dataConverters,
                        Set<String> notificationPublications, Set<NotificationSubscription> notificationSubscriptions,
                        Map<String, Properties> managedProperties, Map<String, Properties> unManagedProperties) {
        this.descriptor = serviceDescriptor;
        this.serviceImplementationClass = serviceImplementationClass;
        // The copy detaches this object from the builder's set, so a builder reused after build()
        // cannot change the list; list order is the source collection's iteration order.
        this.dependencies = dependencies == null ? Collections.<ServiceDescriptor>emptyList() : Collections
                .unmodifiableList(new ArrayList<>(dependencies));
        this.dataConvertersByDataType = dataConverters == null ? Collections.<String, String>emptyMap() : Collections
                .unmodifiableMap(new HashMap<>(dataConverters));
        this.subscriptions = notificationSubscriptions == null ? Collections.<NotificationSubscription>emptySet() :
                Collections.unmodifiableSet(new HashSet<>(notificationSubscriptions));

        if (notificationPublications == null) {
            this.notificationPublications = Collections.<NotificationIdentifier>emptySet();
        } else {
            Set<NotificationIdentifier> notifications = new HashSet<>();
            // Null and whitespace-only ids are dropped and the rest are trimmed, e.g. "
            // orderCreated " becomes "orderCreated", which is paired with the descriptor's
            // namespace, name and actual version value.
            for (String notificationId : notificationPublications) {
                if (notificationId != null && !notificationId.trim().isEmpty()) {
                    NotificationIdentifier identifier = new NotificationIdentifier(
                            notificationId.trim(),
                            descriptor.getName().getNamespace(),
                            descriptor.getName().getName(),
                            descriptor.getVersion().getActualValue());

                    notifications.add(identifier);
                }
            }

            this.notificationPublications = Collections.unmodifiableSet(notifications);
        }

        this.managedProperties = managedProperties == null ? Collections.<String, Properties>emptyMap() : Collections.unmodifiableMap(new HashMap<>(managedProperties));
        this.unManagedProperties = unManagedProperties == null ? Collections.<String, Properties>emptyMap() : Collections.unmodifiableMap(new HashMap<>(unManagedProperties));
    }

    public String getServiceImplementationClass() {
        return serviceImplementationClass;
    }

    public ServiceDescriptor getDescriptor() {
        return descriptor;
    }

    public List<ServiceDescriptor> getServiceDependencies() {
        return dependencies;
    }

    /**
     * The key is lower-cased with Locale.ENGLISH, so "JSON" and "json" find the same entry; only
     * keys stored in lower case can match, which is how the builder stores them. A null type
     * returns null without touching the map.
     */
    public String getDataConverterByDataType(String dataConverterType) {
        if (dataConverterType == null) {
            return null;
        }
        return this.dataConvertersByDataType.get(dataConverterType.toLowerCase(Locale.ENGLISH));
    }

    public Set<NotificationSubscription> getNotificationSubscriptions() {
        return this.subscriptions;
    }

    public Set<NotificationIdentifier> getNotificationPublications() {
        return this.notificationPublications;
    }

    public Map<String, Properties> getManagedProperties() {
        return managedProperties;
    }

    public Map<String, Properties> getUnManagedProperties() {
        return unManagedProperties;
    }

    public String getServiceDescriptorJSON() {
        return serviceDescriptorJSON;
    }

    public void setServiceDescriptorJSON(String serviceDescriptorJSON) {
        this.serviceDescriptorJSON = serviceDescriptorJSON;
    }
}
