/*
 * A message carrying one service state, null until set, and nothing else beyond the empty base
 * message.
 */
package com.fenranor.http.msg.impl;

import com.fenranor.http.msg.Message;
import com.fenranor.service.ServiceState;

public class Heartbeat extends Message {

  private ServiceState serviceState;

  public ServiceState getServiceState() {
    return serviceState;
  }

  public void setServiceState(ServiceState serviceState) {
    this.serviceState = serviceState;
  }
}
