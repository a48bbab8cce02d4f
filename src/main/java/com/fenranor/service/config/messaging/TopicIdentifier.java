/*
 * Describes one message topic by its name, partition count and broker IP. Each setter returns
 * this, so a topic can be built in one chained expression.
 */
package com.fenranor.service.config.messaging;

public class TopicIdentifier {
	
	private String name;
	/**
	 * This is a boxed Integer, so an unset count stays null and prints as "null" in toString.
	 */
	private Integer partitions;
	private String messageBrokerIP;
	
	public String getName() {
		return name;
	}
	
	public Integer getPartitions() {
		return partitions;
	}
	
	public String getMessageBrokerIP() {
		return messageBrokerIP;
	}
	
	public TopicIdentifier setName(String name) {
		this.name = name;
		return this;
	}
	
	public TopicIdentifier setPartitions(Integer partitions) {
		this.partitions = partitions;
		return this;
	}
	
	public TopicIdentifier setMessageBrokerIP(String messageBrokerIP) {
		this.messageBrokerIP = messageBrokerIP;
		return this;
	}
	
	@Override
	public String toString() {
		// The broker IP is left out, so topics that differ only by broker print the same.
		return "[Topic name=" + name + ", no of partitions=" + getPartitions() + "]";
	}
}
