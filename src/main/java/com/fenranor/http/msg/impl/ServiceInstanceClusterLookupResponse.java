/*
 * A response that adds one service instance cluster, null until set, to the inherited success flag
 * and message.
 */
package com.fenranor.http.msg.impl;

import com.fenranor.http.msg.Response;
import com.fenranor.service.boundary.ServiceInstanceCluster;

public class ServiceInstanceClusterLookupResponse extends Response {

  private ServiceInstanceCluster serviceInstanceCluster;

  public ServiceInstanceCluster getServiceInstanceCluster() {
    return serviceInstanceCluster;
  }

  public void setServiceInstanceCluster(ServiceInstanceCluster serviceInstanceCluster) {
    this.serviceInstanceCluster = serviceInstanceCluster;
  }
}
