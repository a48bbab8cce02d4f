/*
 * Collects a service's metadata through chained calls and turns it into a ServiceInfoInternal with
 * build(). The namespace, name and version are fixed by newBuilder and become the descriptor. Each
 * add method ignores null input and returns this, so chains never break on a missing value.
 * build() may be called more than once; each call makes a new descriptor, and ServiceInfoInternal
 * copies the collections, so later additions do not reach objects already built.
 */
package com.fenranor.service;

import com.fenranor.notification.NotificationSubscription;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ServiceInfoInternalBuilder {
    private final String serviceNamespace;
    private final String serviceName;
    private final String serviceVersion;

    private final Map<String, String> dataConvertersByDataType;
    private final Map<String, Properties> managedProperties;
    private final Map<String, Properties> unManagedProperties;

    private final Set<NotificationSubscription> subscriptions;
    private final Set<String> publications;
    private final Set<ServiceDescriptor> dependencies;
    private String serviceImplementationClass;
    private String publicIdentity;

    /**
     * Private so that instances come only from newBuilder; all collections start empty rather than
     * null.
     */
    private ServiceInfoInternalBuilder(String serviceNamespace, String serviceName, String serviceVersion) {
        this.serviceNamespace = serviceNamespace;
        this.serviceName = serviceName;
        this.serviceVersion = serviceVersion;

        this.dataConvertersByDataType = new HashMap<>();
        this.managedProperties = new HashMap<>();
        this.unManagedProperties = new HashMap<>();
        this.subscriptions = new HashSet<>();
        this.publications = new HashSet<>();
        this.dependencies = new HashSet<>();
    }

    public static ServiceInfoInternalBuilder newBuilder(String serviceNamespace, String serviceName, String serviceVersion) {

        return new ServiceInfoInternalBuilder(serviceNamespace, serviceName, serviceVersion);
    }

    /**
     * The descriptor is created here instead of in the constructor, so each built object gets its
     * own descriptor instance.
     */
    public ServiceInfoInternal build() {
        ServiceDescriptor serviceDescriptor = createDescriptor(this.serviceNamespace, this.serviceName, this.serviceVersion);
        return new ServiceInfoInternal(serviceDescriptor, this.serviceImplementationClass,
                this.dependencies, this.dataConvertersByDataType, this.publications, this.subscriptions, this.managedProperties, this.unManagedProperties);
    }

    /**
     * The descriptor is built the same way as the service's own, so it is never null and is always
     * added.
     */
    public ServiceInfoInternalBuilder addDependency(String dependencyServiceNamespace, String dependencyServiceName, String dependencyServiceVersion) {
        ServiceDescriptor dependency = createDescriptor(dependencyServiceNamespace, dependencyServiceName, dependencyServiceVersion);
        return addDependency(dependency);
    }

    public ServiceInfoInternalBuilder addDependency(ServiceDescriptor dependency) {
        if (dependency == null) {
            return this;
        }
        this.dependencies.add(dependency);
        return this;
    }

    /**
     * The type is lower-cased with Locale.ENGLISH to match the lookup in ServiceInfoInternal,
     * regardless of the default locale. A second call for the same type in any case replaces the
     * first, e.g. "XML" then "xml" keeps the second class name.
     */
    public ServiceInfoInternalBuilder addDataConverter(String dataType, String converterFullyQualifiedClassname) {
        if (dataType == null || converterFullyQualifiedClassname == null) {
            return this;
        }
        this.dataConvertersByDataType.put(dataType.toLowerCase(Locale.ENGLISH), converterFullyQualifiedClassname);
        return this;
    }

    public ServiceInfoInternalBuilder setServiceImplementationClass(String serviceImplementationClass) {
        this.serviceImplementationClass = serviceImplementationClass;
        return this;
    }

    public ServiceInfoInternalBuilder setPublicIdentity(String identity) {
        this.publicIdentity = identity;
        return this;
    }

    /**
     * Only null is rejected here; blank ids are kept and padded ids are not trimmed.
     * ServiceInfoInternal drops blank ids and trims the rest, so " a" and "a" become the same id.
     */
    public ServiceInfoInternalBuilder addNotificationPublication(String notificationId) {
        if (notificationId == null) {
            return this;
        }

        this.publications.add(notificationId);
        return this;
    }

    public ServiceInfoInternalBuilder addSubscription(NotificationSubscription subscription) {
        if (subscription == null) {
            return this;
        }
        this.subscriptions.add(subscription);
        return this;
    }

    /**
     * Used for both the service itself and its dependencies; ServiceName's setters are chained, so
     * setNamespace returns the same ServiceName.
     */
    private ServiceDescriptor createDescriptor(String namespace, String name, String version) {
        ServiceDescriptor serviceDescriptor = new ServiceDescriptor();
        serviceDescriptor.setName(new ServiceName().setNamespace(namespace).setName(name));
        serviceDescriptor.setVersion(new ServiceVersion(version));
        return serviceDescriptor;
    }

    /**
     * A null Properties value is accepted and stored under the group name; reusing a group name
     * replaces the earlier Properties.
     */
    public ServiceInfoInternalBuilder addManagedProperties(String propertyGroupName, Properties configProperties) {
        if (propertyGroupName == null) {
            return this;
        }

        this.managedProperties.put(propertyGroupName, configProperties);
        return this;
    }

    /**
     * Unlike the managed variant, a null Properties value is ignored here, so every stored group
     * has a non-null value.
     */
    public ServiceInfoInternalBuilder addUnManagedProperties(String propertyGroupName, Properties configProperties) {
        if (propertyGroupName == null || configProperties == null) {
            return this;
        }

        this.unManagedProperties.put(propertyGroupName, configProperties);
        return this;
    }
}
