/*
 * Answers deployment questions by reading the injected environment provider, with each answer
 * depending on whether the containerized flag parses as true. In a container, the name, host IP,
 * install location and cluster id all come from environment values. Outside one, the host IP comes
 * from the local address and the install location from a system property, falling back to the
 * environment. The name and cluster id are null there.
 */
package com.fenranor.service.impl;

import io.macaw.service.common.env.EnvironmentVariablesProvider;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ServiceDeploymentEnv {
	
	private static final String CFXHOME = "CFXHOME";
	
	private static final String SERVICE_IS_CONTAINERIZED = "service.is.containerized";
	
	private static final String DOCKER_CONTAINER_NAME = "cfx.container.name";
	
	private static final String HOST_MACHINE_IP = "host.ip";
	
	private static final String HOSTNAME = "HOSTNAME";
	
	private static final String CLUSTER_ID = "clusterId";
	
	private final EnvironmentVariablesProvider envVariablesProvider;
	
	public ServiceDeploymentEnv(final EnvironmentVariablesProvider envVariablesProvider) {
		if (envVariablesProvider == null) {
			throw new IllegalArgumentException("Environment variables provider cannot be null");
		}
		this.envVariablesProvider = envVariablesProvider;
	}
	
	public boolean isContainerizedServiceDeploy() {
		final String isContainerized = this.envVariablesProvider.getEnv(SERVICE_IS_CONTAINERIZED);
		// Boolean.parseBoolean yields false for null or any text other than "true" (any case), so
		// an unset variable counts as not containerized.
		return Boolean.parseBoolean(isContainerized);
	}
	
	public String getContainerName() {
		if (isContainerizedServiceDeploy()) {
			return this.envVariablesProvider.getEnv(DOCKER_CONTAINER_NAME);
		} else {
			return null;
		}
	}
	
	public String getHostMachineIP() {
		if (isContainerizedServiceDeploy()) {
			return this.envVariablesProvider.getEnv(HOST_MACHINE_IP);
		} else {
			try {
				final InetAddress localHost = InetAddress.getLocalHost();
				return localHost.getHostAddress();
			} catch (UnknownHostException e) {
				// A failed local host lookup is reported as null rather than thrown.
				return null;
			}
		}
	}
	
	public String getServiceInstallLocation() {
		if (isContainerizedServiceDeploy()) {
			//This env variable is set by Docker automatically
			String containerId = this.envVariablesProvider.getEnv(HOSTNAME);
			return containerId;
		} else {
			// The system property wins when set; the environment value is the default.
			return System.getProperty(CFXHOME, this.envVariablesProvider.getEnv(CFXHOME));
		}
	}
	
	public String getAssignedClusterId() {
		if (isContainerizedServiceDeploy()) {
			return this.envVariablesProvider.getEnv(CLUSTER_ID);
		} else {
			return null;
		}
	}
}
