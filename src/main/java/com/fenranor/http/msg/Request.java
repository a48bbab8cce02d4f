/*
 * Holds a method name and payload fixed at construction, plus a public service instance id that
 * stays null until its setter is called.
 */
package com.fenranor.http.msg;

public class Request {

  private String method;

  private String payload;

  private String publicServiceInstanceId;

  public Request(String method, String payload) {
    this.method = method;
    this.payload = payload;
  }

  public String getMethod() {
    return method;
  }

  public String getPayload() {
    return payload;
  }

  public String getPublicServiceInstanceId() {
    return publicServiceInstanceId;
  }

  public void setPublicServiceInstanceId(String publicServiceInstanceId) {
    this.publicServiceInstanceId = publicServiceInstanceId;
  }
}
