/*
 * Checked exception raised by the registry connector, with or without an underlying cause.
 */
package com.fenranor.registry.access;

public class ServiceApiConnectorException extends Exception {

  public ServiceApiConnectorException(String message) {
    super(message);
  }

  public ServiceApiConnectorException(String message, Throwable cause) {
    super(message, cause);
  }
}
