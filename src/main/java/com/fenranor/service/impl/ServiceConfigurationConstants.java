/*
 * Names the configuration keys for the service registry's host, port and protocol; getKey returns
 * the property name of each.
 */
package com.fenranor.service.impl;

public enum ServiceConfigurationConstants {

	SERVICE_REGISTRY_HOST("cfx.service.registry.host"),
	SERVICE_REGISTRY_PORT("cfx.service.registry.port"),
	SERVICE_REGISTRY_PROTOCOL("cfx.service.registry.protocol");

	private final String key;

	ServiceConfigurationConstants(String key) {
		this.key = key;
	}

	public String getKey() {
		return this.key;
	}
}
