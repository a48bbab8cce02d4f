/*
 * Holds a response string together with a signature string and a flag saying whether it is signed,
 * all plain mutable properties defaulting to false and null.
 */
package com.fenranor.http.msg;

public class SignedResponseContainer {

  private boolean signed;

  private String response;

  private String signature;

  public boolean isSigned() {
    return signed;
  }

  public void setSigned(boolean signed) {
    this.signed = signed;
  }

  public String getResponse() {
    return response;
  }

  public void setResponse(String response) {
    this.response = response;
  }

  public String getSignature() {
    return signature;
  }

  public void setSignature(String signature) {
    this.signature = signature;
  }
}
