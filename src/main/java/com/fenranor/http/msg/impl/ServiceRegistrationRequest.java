/*
 * A message naming the registering service by its descriptor and collecting the descriptors it
 * depends on.
 */
package com.fenranor.http.msg.impl;

import com.fenranor.http.msg.Message;
import com.fenranor.service.ServiceDescriptor;

import java.util.ArrayList;
import java.util.List;

public class ServiceRegistrationRequest extends Message {

  private ServiceDescriptor descriptor;

  /**
   * Starts empty and grows only through addServiceDependency, keeping order and duplicates; no
   * getter exposes it.
   */
  private List<ServiceDescriptor> serviceDependencies = new ArrayList<>();

  public ServiceDescriptor getDescriptor() {
    return descriptor;
  }

  public void setDescriptor(ServiceDescriptor descriptor) {
    this.descriptor = descriptor;
  }

  public void addServiceDependency(ServiceDescriptor dependency) {
    this.serviceDependencies.add(dependency);
  }
}
