/*
 * A message carrying one service instance cluster id, fixed at construction since no setter or
 * no-argument constructor is declared.
 */
package com.fenranor.http.msg.impl;

import com.fenranor.http.msg.Message;

public class ServiceInstanceClusterLookupRequest extends Message {

  private String serviceInstanceClusterId;

  public ServiceInstanceClusterLookupRequest(String serviceInstanceClusterId) {
    this.serviceInstanceClusterId = serviceInstanceClusterId;
  }

  public String getServiceInstanceClusterId() {
    return serviceInstanceClusterId;
  }
}
