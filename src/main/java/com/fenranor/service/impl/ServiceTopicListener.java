package com.fenranor.service.impl;

/**
 * End point registered by each service deployment to listen & react to
 * events, like service stopping, from service controller
 */
public interface ServiceTopicListener {
	
	/**
	 * Asks this <code>ServiceTopicListener</code> to initialize 
	 * this instance properly.
	 */
	void init();
	
	/**
	 * Asks this <code>ServiceTopicListener</code> to start 
	 * listening for various notifications
	 */
	void start();
	
	/**
	 * Asks this <code>ServiceTopicListener</code> to stop 
	 * processing messages and gracefully shutdown, cleaning up any resources
	 */
	void stop();

}
