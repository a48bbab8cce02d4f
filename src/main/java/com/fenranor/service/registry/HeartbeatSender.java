/*
 * Sends a heartbeat to the registry carrying a fixed service state for one service instance. It
 * relies on the Gson and connector set up by the base class's initialize.
 */
package com.fenranor.service.registry;

import com.fenranor.http.msg.Request;
import com.fenranor.http.msg.impl.Heartbeat;
import com.fenranor.registry.access.ServiceApiConnectorException;
import com.fenranor.service.ServiceState;

public class HeartbeatSender extends BaseRegistryConnector {

  private final String serviceInstancePublicId;

  private final ServiceState serviceState;

  public HeartbeatSender(String serviceInstancePublicId) {
    this(serviceInstancePublicId, ServiceState.UP);
  }

  public HeartbeatSender(String serviceInstancePublicId, ServiceState serviceState) {
    this.serviceInstancePublicId = serviceInstancePublicId;
    // A null state falls back to UP, the same default as the one-argument constructor.
    this.serviceState = serviceState == null ? ServiceState.UP : serviceState;
  }

  public String heartbeat() throws ServiceApiConnectorException {
    Heartbeat beat = new Heartbeat();
    beat.setServiceState(this.serviceState);
    // The heartbeat is serialized to JSON first and then embedded as a string in the Request,
    // which is itself serialized again for the post.
    String payload = gson.toJson(beat);
    Request request = new Request(RegistryMethods.HEARTBEAT.name(), payload);
    request.setPublicServiceInstanceId(this.serviceInstancePublicId);
    // Returns the registry's raw reply body without parsing it.
    return connector.post(gson.toJson(request));
  }
  
  @Override
  protected boolean monitorIdleConnections(){
	  // Heartbeats keep their connection open over time, so idle connections are monitored.
	  return true;
  }
}
