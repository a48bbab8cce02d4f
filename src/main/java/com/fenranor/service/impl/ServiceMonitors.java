package com.fenranor.service.impl;

import com.codahale.metrics.ExponentiallyDecayingReservoir;
import com.codahale.metrics.Histogram;
import com.fenranor.service.metrics.Metrics;

/**
 * Monitors of the service runtime, published through the {@link Metrics} registry.
 */
public class ServiceMonitors {

	private static final String RPC_RESPONSE_TIMES_HISTOGRAM_NAME = "RPCResponseTimesInNanos";

	/**
	 * Time (in nanoseconds) taken to serve each service invocation
	 */
	public static final Histogram RPC_RESPONSE_TIMES_HISTOGRAM = new Histogram(new ExponentiallyDecayingReservoir());

	/**
	 * Registers the monitors in the {@link Metrics} registry (once)
	 */
	public static void initialize() {
		// If a histogram is already registered under this name, that one is kept and the supplier
		// is not called, so calling this again is harmless.
		Metrics.getRegistry().histogram(RPC_RESPONSE_TIMES_HISTOGRAM_NAME, () -> RPC_RESPONSE_TIMES_HISTOGRAM);
	}
}
