package com.fenranor.service.message;

/**
 * Message type codes, distinct shorts from 1 to 12. A new kind needs an unused value, since a
 * repeated one would make two kinds indistinguishable.
 */
public interface MessageHeader {
	/**
	 * service invocation request message 
	 */
	public static final short SERVICE_INVOCATION_REQUEST = 1;
	
	/**
	 * service invocation response
	 */
	public static final short SERVICE_INVOCATION_RESPONSE = 2;
	
	/**
	 * service registry, management response from registry
	 */
	public static final short SERVICE_REGISTRATION_MGMT_RESPONSE = 3;
	
	/**
	 * service instance state change on registry
	 */
	public static final short SERVICE_INSTANCE_STATE_CHANGE = 4;
	
	/**
	 * service instance config change on registry
	 */
	public static final short SERVICE_INSTANCE_CONFIG_CHANGE = 5; 
	
	/**
	 * service publication received from another service
	 */
	public static final short SERVICE_PUBLISHED_NOTIFICATION = 6;
	
	/**
	 * chunked message sent in pieces
	 */
	public static final short CHUNKED_MESSAGE = 7; 
	
	/**
	 * tail message is the last chunk of a chunked message
	 */
	public static final short CHUNK_TAIL_MESSAGE = 8;
	
	/**
	 * service log configuration changed from the global service configuration page
	 */
	public static final short SERVICE_LOG_LEVEL_CONFIG_CHANGE = 9; 
	
	/**
	 * service log appender state changed from the global service configuration page
	 */
	public static final short SERVICE_LOG_APPENDER_STATE_CHANGE = 10;
	
	/**
	 * message used to invalidate tokens
	 */
	public static final short TOKEN_INVALIDATION_MESSAGE = 11;
	
	/**
	 * message used to manage events generation
	 */
	public static final short MANAGE_EVENT_GENERATION = 12;

}
