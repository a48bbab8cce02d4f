/*
 * Extends a service registration request with what a dev-mode registration adds: service info, an
 * assigned cluster id, a host machine IP address, an install location, a containerized flag and a
 * container name. All start as null or false and are set one by one.
 */
package com.fenranor.http.msg.impl;

import com.fenranor.service.ServiceInfo;

public class DevModeServiceRegistrationRequest extends ServiceRegistrationRequest {

  private ServiceInfo serviceInfo;

  private String assignedClusterId;

  private String hostMachineIpAddress;

  private String serviceInstallLocation;

  private boolean isContainerized;

  private String containerName;

  public ServiceInfo getServiceInfo() {
    return serviceInfo;
  }

  public void setServiceInfo(ServiceInfo serviceInfo) {
    this.serviceInfo = serviceInfo;
  }

  public String getAssignedClusterId() {
    return assignedClusterId;
  }

  public void setAssignedClusterId(String assignedClusterId) {
    this.assignedClusterId = assignedClusterId;
  }

  public String getHostMachineIpAddress() {
    return hostMachineIpAddress;
  }

  public void setHostMachineIpAddress(String hostMachineIpAddress) {
    this.hostMachineIpAddress = hostMachineIpAddress;
  }

  /**
   * The install location, containerized flag and container name have setters but no getters in
   * this class.
   */
  public void setServiceInstallLocation(String serviceInstallLocation) {
    this.serviceInstallLocation = serviceInstallLocation;
  }

  public void setIsContainerized(boolean isContainerized) {
    this.isContainerized = isContainerized;
  }

  public void setContainerName(String containerName) {
    this.containerName = containerName;
  }
}
