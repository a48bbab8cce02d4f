package com.fenranor.message;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Serializable envelope holding a type, headers and a body, all final once constructed.
 */
public class CFXMessage
		implements Serializable {

	/**
	 * Indicates the type of underlying message.
	 */
	private final short messageType;
	
	/**
	 * A Map containing headers specific to the Message sent. Can be empty if
	 * no special handling is required.
	 */
	private final Map<String, String> messageHeaders;
	
	/**
	 * The body of the CFX Message
	 */
	private final Object underlyingMessage;

	/**
	 * No-args constructor
	 */
	public CFXMessage() {
		// A type of -1 and a null body mean nothing was set.
		this.messageType = -1;
		this.underlyingMessage = null;
		this.messageHeaders = new HashMap<>();
	}

	/**
	 * Creates a message of the given type with headers and body
	 * 
	 * @param messageType
	 *                           The type of Message that is being sent which is
	 *                           used for handling purposes.
	 * @param messageHeaders
	 *                           Any headers that need to be sent along with the
	 *                           Message. Note, this cannot be MultiValue.
	 * @param underlyingMessage
	 *                           The body of the Message
	 */
	public CFXMessage(short messageType, Map<String, String> messageHeaders, Object underlyingMessage) {
		this.messageType = messageType;
		this.underlyingMessage = underlyingMessage;

		// Null headers are replaced with an empty Map
		this.messageHeaders = messageHeaders == null ? new HashMap<>() : messageHeaders;
	}

	/**
	 * Retrieves the underlying message contained in this {@code CFXMessage}.
	 */
	public Object getUnderlyingMessage() {
		return this.underlyingMessage;
	}

	/**
	 * Gets the type of the underlying message
	 */
	public short getMessageType() {
		return this.messageType;
	}
	
	/**
	 * Retrieves the headers associated with the message.
	 */
	public Map<String, String> getMessageHeaders() {
		// Returns the stored map itself, so changes made through it show up in the message.
		return this.messageHeaders;
	}

}
