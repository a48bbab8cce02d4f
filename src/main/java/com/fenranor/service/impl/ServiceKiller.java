package com.fenranor.service.impl;

/**
 * An implementation of this interface is expected to kill/terminate a {@link Service service} that's being run
 * in the CFX service runtime. The implementation could potentially kill the entire process/container within which
 * the service resides. This kill mechanism is different from shutting off the service since the service might
 * reside within a JVM that's shared between multiple services and hence shutting down such a service might not
 * be just enough for that particular service instance.
 */
public interface ServiceKiller {

	/**
	 * Kills the service in the CFX service runtime
	 */
	void kill();
}
