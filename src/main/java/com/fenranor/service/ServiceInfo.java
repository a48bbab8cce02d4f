/*
 * Holds a JSON string and two lists that start empty and only grow. Each add method appends a
 * whole collection, keeping order and duplicates.
 */
package com.fenranor.service;

import com.fenranor.notification.NotificationPublication;
import com.fenranor.notification.NotificationSubscription;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * What a service registration carries about the service besides its descriptor: the service's API descriptor JSON
 * and the notifications it publishes and subscribes to.
 */
public class ServiceInfo implements Serializable {

    private String serviceDescriptorJSON;
    private List<NotificationPublication> publications = new ArrayList<>();
    private List<NotificationSubscription> subscriptions = new ArrayList<>();

    public String getServiceDescriptorJSON() {
        return this.serviceDescriptorJSON;
    }

    public void setServiceDescriptorJSON(String serviceDescriptorJSON) {
        this.serviceDescriptorJSON = serviceDescriptorJSON;
    }

    /**
     * Both getters return the live lists, so changes made through them affect this object.
     */
    public List<NotificationPublication> getPublications() {
        return this.publications;
    }

    public void addPublications(Collection<NotificationPublication> publications) {
        // addAll throws NullPointerException on a null collection, so an empty collection is the
        // way to add nothing.
        this.publications.addAll(publications);
    }

    public List<NotificationSubscription> getSubscriptions() {
        return this.subscriptions;
    }

    public void addSubscriptions(Collection<NotificationSubscription> subscriptions) {
        this.subscriptions.addAll(subscriptions);
    }
}
