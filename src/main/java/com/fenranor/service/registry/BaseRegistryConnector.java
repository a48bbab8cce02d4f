/*
 * Supplies registry connectors with a shared Gson instance and a ServiceApiConnector built from
 * the service configuration. Subclasses choose only whether idle connections are monitored.
 * initialize must run before a subclass sends anything, and destroy releases the connector.
 */
package com.fenranor.service.registry;

import com.fenranor.registry.access.RetryPolicies;
import com.fenranor.registry.access.ServiceApiConnector;
import com.fenranor.service.api.config.Configuration;
import com.fenranor.service.impl.ConfigurationImpl;
import com.fenranor.service.utils.GSONUtils;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Properties;

public abstract class BaseRegistryConnector {

  protected Gson gson;

  protected ServiceApiConnector connector;

  public void initialize(Configuration serviceConfig) throws IOException {
    this.gson = GSONUtils.defaultGsonBuilder().create();
    Properties props = ConfigurationImpl.toProperties(serviceConfig);
    // The configuration is flattened to Properties because the connector is built from Properties.
    this.connector = ServiceApiConnector.from(props);
    // No retry is the connector's default. A subclass can still pass its own retry policy on
    // individual calls.
    this.connector.initialize(monitorIdleConnections(), RetryPolicies.noretry());
  }

  public void destroy() {
    // The null check lets destroy run safely even if initialize never ran or failed before the
    // connector was created.
    if (connector != null) {
      connector.destroy();
    }
    gson = null;
  }
  
  protected abstract boolean monitorIdleConnections();
}
