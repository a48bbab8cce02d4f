/*
 * Reports an outcome for one service instance as a success flag, the instance id and a message
 * text. It extends the message base rather than the response type, so it declares its own success
 * and message properties.
 */
package com.fenranor.http.msg.impl;

import com.fenranor.http.msg.Message;

public class ServiceInstanceConfigUpdateResult extends Message {

  private boolean success;

  private String serviceInstanceId;

  private String msg;

  public boolean isSuccess() {
    return success;
  }

  public void setSuccess(boolean success) {
    this.success = success;
  }

  public String getServiceInstanceId() {
    return serviceInstanceId;
  }

  public void setServiceInstanceId(String serviceInstanceId) {
    this.serviceInstanceId = serviceInstanceId;
  }

  public String getMsg() {
    return msg;
  }

  public void setMsg(String msg) {
    this.msg = msg;
  }
}
