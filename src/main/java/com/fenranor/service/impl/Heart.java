/*
 * The sender is built lazily on the first run from the service configuration and then reused. A
 * failed run is only logged and left for the next timer tick, so a sender that failed to
 * initialize is tried again.
 */
package com.fenranor.service.impl;

import com.fenranor.service.api.config.Configuration;
import com.fenranor.service.registry.HeartbeatSender;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends a heartbeat to the service registry each time the timer runs it. The timer runs only while the service is UP.
 */
public class Heart extends TimerTask {

	private static final Logger logger = LoggerFactory.getLogger(Heart.class);

	private final String serviceInstanceId;

	private final Configuration serviceConfiguration;

	private HeartbeatSender heartbeatSender;

	public Heart(String serviceInstanceId, Configuration serviceConfiguration) {
		this.serviceInstanceId = serviceInstanceId;
		this.serviceConfiguration = serviceConfiguration;
	}

	@Override
	public synchronized void run() {
		try {
			// The field is assigned only after initialize succeeds, so a failure leaves it null
			// and the next run builds a new sender.
			if (this.heartbeatSender == null) {
				HeartbeatSender sender = new HeartbeatSender(this.serviceInstanceId);
				sender.initialize(this.serviceConfiguration);
				this.heartbeatSender = sender;
			}
			this.heartbeatSender.heartbeat();
			logger.debug("Sent heartbeat for service instance " + this.serviceInstanceId);
		} catch (Exception e) {
			logger.warn("Failed to send heartbeat for service instance " + this.serviceInstanceId, e);
		}
	}

	public synchronized void destroy() {
		// Because destroy is synchronized with run, it waits for a heartbeat in progress; cancel
		// stops later runs before the sender is torn down.
		cancel();
		if (this.heartbeatSender != null) {
			this.heartbeatSender.destroy();
			this.heartbeatSender = null;
		}
	}
}
