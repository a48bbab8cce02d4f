/*
 * Describes one deployment of a service: its ServiceDescriptor, a state string, where it runs
 * (host IP, install location, environment id) and, for container deployments, the image tag,
 * repository and container name. The two timestamps are boxed Longs that stay null until set, as
 * do the other object fields. Apart from setImageTag, the setters return the instance so calls can
 * be chained while building it, and toString renders the fields for logging.
 */
package com.fenranor.service.boundary;

import com.fenranor.identity.PublicIdentity;
import com.fenranor.service.ServiceDescriptor;

public class ServiceInstance extends PublicIdentity {

    /**
     * Free-form text; no set of allowed states is enforced here.
     */
    private String state;
    private ServiceDescriptor service;
    /**
     * Boxed, so isContainerizedDeploy returns null when never set, and unboxing that result into a
     * boolean throws NullPointerException.
     */
    private Boolean isContainerizedDeploy;
    private String hostMachineIpAddress;
    private String serviceInstallLocation;
    /**
     * Both timestamps are Longs with no unit fixed in this class; null means not recorded.
     */
    private Long registeredAt;
    private Long lastStatusChangedAt;
    private String environmentId;
    private String imageTag;
    private String repositoryName;
    private String containerName;

    public String getContainerName() {
        return containerName;
    }

    public ServiceInstance setContainerName(final String containerName) {
        this.containerName = containerName;
        return this;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public ServiceInstance setRepositoryName(final String repositoryName) {
        this.repositoryName = repositoryName;
        return this;
    }

    public String getState() {
        return this.state;
    }

    public ServiceInstance setState(String state) {
        this.state = state;
        return this;
    }

    public ServiceDescriptor getService() {
        return service;
    }

    public ServiceInstance setService(ServiceDescriptor service) {
        this.service = service;
        return this;
    }

    public Boolean isContainerizedDeploy() {
        return isContainerizedDeploy;
    }

    public ServiceInstance setIsContainerizedDeploy(Boolean isContainerizedDeploy) {
        this.isContainerizedDeploy = isContainerizedDeploy;
        return this;
    }

    public String getHostMachineIpAddress() {
        return hostMachineIpAddress;
    }

    public ServiceInstance setHostMachineIpAddress(String hostMachineIpAddress) {
        this.hostMachineIpAddress = hostMachineIpAddress;
        return this;
    }

    public String getServiceInstallLocation() {
        return this.serviceInstallLocation;
    }

    public ServiceInstance setServiceInstallLocation(final String serviceInstallLocation) {
        this.serviceInstallLocation = serviceInstallLocation;
        return this;
    }

    public Long getRegisteredAt() {
        return this.registeredAt;
    }

    public ServiceInstance setRegisteredAt(final Long registeredAt) {
        this.registeredAt = registeredAt;
        return this;
    }

    public Long getLastStatusChangedAt() {
        return lastStatusChangedAt;
    }

    public ServiceInstance setLastStatusChangedAt(final Long lastStatusChangedAt) {
        this.lastStatusChangedAt = lastStatusChangedAt;
        return this;
    }

    public String getEnvironmentId() {
        return this.environmentId;
    }

    public ServiceInstance setEnvironmentId(final String environmentId) {
        this.environmentId = environmentId;
        return this;
    }

    public String getImageTag() {
        return imageTag;
    }

    /**
     * Returns void, unlike the other setters, so it cannot sit inside a setter chain and must be
     * its own statement.
     */
    public void setImageTag(String imageTag) {
        this.imageTag = imageTag;
    }

    @Override
    public String toString() {
        // Does not call super.toString, so identity fields from PublicIdentity are absent; service
        // is rendered through ServiceDescriptor's own toString.
        return "ServiceInstance [state=" + state + ", service=" + service + ", isContainerizedDeploy="
                + isContainerizedDeploy + ", hostMachineIpAddress=" + hostMachineIpAddress + ", serviceInstallLocation="
                + serviceInstallLocation + ", registeredAt=" + registeredAt + ", lastStatusChangedAt=" + lastStatusChangedAt
                + ", environmentId=" + environmentId + ", imageTag=" + imageTag + ", repositoryName=" + repositoryName
                + ", containerName=" + containerName + "]";
    }
}
