/*
 * Holds the four topic descriptors a service uses for messaging: request, response, management and
 * notification. Each starts as null until it is set. The request, response and management setters
 * return this, so they can be chained. The notification setter returns nothing.
 */
package com.fenranor.service.config.messaging;

public class MessagingConfiguration {
	
	private TopicIdentifier requestTopic;
	private TopicIdentifier responseTopic;
	private TopicIdentifier managementTopic;
	private TopicIdentifier notificationTopic;

	public TopicIdentifier getRequestTopic() {
		return requestTopic;
	}
	
	public TopicIdentifier getResponseTopic() {
		return responseTopic;
	}
	
	public TopicIdentifier getManagementTopic() {
		return managementTopic;
	}
	
	public MessagingConfiguration setRequestTopic(TopicIdentifier requestTopic) {
		this.requestTopic = requestTopic;
		return this;
	}

	public MessagingConfiguration setResponseTopic(TopicIdentifier responseTopic) {
		this.responseTopic = responseTopic;
		return this;
	}

	public MessagingConfiguration setManagementTopic(TopicIdentifier managementTopic) {
		this.managementTopic = managementTopic;
		return this;
	}

	public TopicIdentifier getNotificationTopic() {
		return notificationTopic;
	}

	/**
	 * Because this returns void, it can only end a chain of setter calls and cannot sit inside
	 * one.
	 */
	public void setNotificationTopic(TopicIdentifier notificationTopic) {
		this.notificationTopic = notificationTopic;
	}
}
