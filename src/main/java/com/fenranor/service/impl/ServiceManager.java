package com.fenranor.service.impl;

import com.fenranor.service.ServiceState;
import com.fenranor.service.ServiceStateTransition;
import com.fenranor.service.api.ServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Responsible for starting, stopping and changing the state of a service, based on the current state it is in, within the service controller.
 */
public class ServiceManager {
	
	private static final Logger logger = LoggerFactory.getLogger(ServiceManager.class);
	
	private final ServiceControllerImpl controller;
	
	public ServiceManager(final ServiceControllerImpl controller) {
		this.controller = controller;
	}

	/**
	 * Starts a service
	 */
	public void startService() {
		// Any state other than the four rejected below, such as a stopped one, is allowed to
		// start.
		final ServiceState currentState = controller.getState();
		if (ServiceState.START_FAILED.equals(currentState)) {
			// a previously failed instance has to be stopped before it can be started again
			throw new IllegalStateException("Service start has previously failed. Please stop the service first.");
		} else if (ServiceState.STARTING.equals(currentState)) {
			throw new IllegalStateException("Service is already in the process of starting up.");
		} else if (ServiceState.UP.equals(currentState)) {
			throw new IllegalStateException("Service is already up.");
		} else if (ServiceState.STOPPING.equals(currentState)) {
			throw new IllegalStateException("Service is currently stopping. Please wait.");
		}
		// set the cluster id in MDC, so any log messages during service start are captured under the cluster id
		MDC.put("cfx.service.instance.clusterid", controller.getClusterIdentity());
		try {
			this.controller.start();
		} catch (Exception e) {
			//Log and kill this service instance immediately
			logger.error("Service " + this.controller.getServiceDescriptor() + " is going to be killed since it failed during start with exception", e);
			// A start failure is not rethrown. The instance is killed and the caller returns
			// normally, so callers cannot detect the failure from this method.
			this.controller.kill();
			return;
		}
		logger.info("Service " + this.controller.getServiceDescriptor() + " started.");
	}
	
	/**
	 * Initiates a stop of the service.
	 * @throws ServiceException if the service fails to stop
	 */
	public void stopService() throws ServiceException {
		logger.info("Service stop requested");
		// Unlike start, stop performs no state check here. Any checking is left to the controller.
		this.controller.stop();
		logger.info("Service stopped");
	}
	
	/**
	 * Changes the state of the service managed by this controller to the {@link ServiceState state} passed
	 * in the <code>toState</code> param.
	 * @param toState The target state to which we will change the state of the service
	 */
	public void changeState(final ServiceState toState) {
		final ServiceState fromState = this.controller.getState();
		if (ServiceStateTransition.isValidTransition(fromState, toState)) {
			this.controller.setState(toState);
			logger.info("Service state changed from: [" + fromState + "] to: [" + toState + "] successfully.");
			// A move to RESUMED is promoted straight to UP whenever the check passes, leaving two
			// log lines.
			if (ServiceState.RESUMED.equals(this.controller.getState())) {
				if (this.checkIfServiceCanBeMarkedAsUP()) {
					this.controller.setState(ServiceState.UP);
					logger.info("Service state changed from: [" + ServiceState.RESUMED + "] to: [" + ServiceState.UP + "] successfully.");
				}
			}
		} else {
			// A rejected transition leaves the state unchanged.
			throw new IllegalStateException("Service state transition from " + fromState + " to " + toState + " is not allowed");
		}
	}
	
	private boolean checkIfServiceCanBeMarkedAsUP() {
		//TODO: Support feature toggles and feature description and implement the two checks below
		//check if all features for which this service is serving as the capability provider is enabled
		//check if the dependencies of this service are resolved and instructed to be enabled
		logger.info("Checking if service can be marked as UP...");
		return true;
	}
	
	
}
