/*
 * Groups the instances of one service under a PublicIdentity: the shared ServiceDescriptor, a
 * service id, a flag for use by child orgs, free-form tags, access groups and the list of
 * ServiceInstance members. Instances and tags start as empty collections so the add methods work
 * at once, while serviceAccessGroups stays null until set. Some setters return the cluster for
 * chaining and others return void.
 */
package com.fenranor.service.boundary;

import com.fenranor.identity.PublicIdentity;
import com.fenranor.service.ServiceDescriptor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ServiceInstanceCluster extends PublicIdentity {

    private ServiceDescriptor descriptor;
    private String serviceId;
    private Boolean isUsableByChildOrgs;
    /**
     * A HashSet from the constructor, so duplicate tags collapse and insertion order is not kept.
     */
    private Set<String> tags;
    private List<ServiceAccessGroup> serviceAccessGroups;

    private List<ServiceInstance> serviceInstances = new ArrayList<>();

    public ServiceInstanceCluster() {
        this.tags = new HashSet<>();
    }

    public ServiceDescriptor getDescriptor() {
        return descriptor;
    }

    public void setDescriptor(ServiceDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public Boolean isUsableByChildOrgs() {
        return isUsableByChildOrgs;
    }

    public void setIsUsableByChildOrgs(Boolean isUsableByChildOrgs) {
        this.isUsableByChildOrgs = isUsableByChildOrgs;
    }

    public List<ServiceInstance> getServiceInstances() {
        return serviceInstances;
    }

    /**
     * Installs the caller's list itself; after a null, adding a non-null instance throws
     * NullPointerException.
     */
    public ServiceInstanceCluster setServiceInstances(List<ServiceInstance> serviceInstances) {
        this.serviceInstances = serviceInstances;
        return this;
    }

    public ServiceInstanceCluster addServiceInstance(ServiceInstance serviceInstance) {
        // Null instances are skipped rather than added.
        if (serviceInstance == null) return this;
        this.serviceInstances.add(serviceInstance);
        return this;
    }

    public Set<String> getTags() {
        return tags;
    }

    public ServiceInstanceCluster setTags(Set<String> tags) {
        this.tags = tags;
        return this;
    }

    public ServiceInstanceCluster addTag(String tag) {
        // Null tags are skipped; adding a tag already present leaves the set unchanged, as for any
        // Set.
        if (tag == null) return this;
        this.tags.add(tag);
        return this;
    }

    public ServiceInstanceCluster setServiceId(String serviceId) {
        this.serviceId = serviceId;
        return this;
    }

    public String getServiceId() {
        return this.serviceId;
    }

    public List<ServiceAccessGroup> getServiceAccessGroups() {
        return serviceAccessGroups;
    }

    public void setServiceAccessGroups(List<ServiceAccessGroup> serviceAccessGroups) {
        this.serviceAccessGroups = serviceAccessGroups;
    }

    @Override
    public String toString() {
        // Built null-safely: a missing descriptor, name or version becomes an empty string, so a
        // cluster without a descriptor prints as Service=- . A fully qualified name X with
        // normalized version Y prints as Service=X-Y.
        return "ServiceInstanceCluster [Service=" +
                (descriptor != null && descriptor.getName() != null ? descriptor.getName().getFullyQualifiedName() : "")
                + "-" +
                (descriptor != null && descriptor.getVersion() != null ? descriptor.getVersion().getNormalized() : "") +
                ", isUsableByChildOrgs=" + isUsableByChildOrgs + "]";
    }
}
