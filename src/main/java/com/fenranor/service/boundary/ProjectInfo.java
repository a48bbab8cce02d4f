/*
 * Groups the service instance clusters of one project under a PublicIdentity, together with the
 * project string; setters return this for chaining.
 */
package com.fenranor.service.boundary;

import com.fenranor.identity.PublicIdentity;

import java.util.ArrayList;
import java.util.List;

public class ProjectInfo extends PublicIdentity {

    /**
     * Starts as an empty list so addServiceInstanceCluster works without a prior set call.
     */
    private List<ServiceInstanceCluster> serviceInstanceClusters = new ArrayList<ServiceInstanceCluster>();
    private String project;


    public List<ServiceInstanceCluster> getServiceInstanceClusters() {
        return serviceInstanceClusters;
    }

    /**
     * Installs the caller's list itself; after passing null, adding a non-null cluster throws
     * NullPointerException.
     */
    public ProjectInfo setServiceInstanceClusters(List<ServiceInstanceCluster> serviceInstanceClusters) {
        this.serviceInstanceClusters = serviceInstanceClusters;
        return this;
    }

    public ProjectInfo addServiceInstanceCluster(ServiceInstanceCluster serviceInstanceCluster) {
        // Null clusters are ignored rather than added.
        if (serviceInstanceCluster == null) return this;
        this.serviceInstanceClusters.add(serviceInstanceCluster);
        return this;
    }

    public String getProject() {
        return this.project;
    }

    public ProjectInfo setProject(final String project) {
        this.project = project;
        return this;
    }
}
