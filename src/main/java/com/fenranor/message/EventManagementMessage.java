package com.fenranor.message;

import java.io.DataInput;
import java.io.IOException;
import java.io.Serializable;

/**
 * Tells CFX that it should either enable or disable event generation.
 */
public class EventManagementMessage implements Serializable {
	
	/** Flag for whether event generation should be enabled or disabled */
	private boolean eventGenerationEnabled;

	public boolean isEventGenerationEnabled() {
		return eventGenerationEnabled;
	}

	/**
	 * Dispatches on the context's protocol version. Only version 1 is read; any other throws, with
	 * the version shown in hex (16 appears as "10").
	 */
	public static EventManagementMessage unmarshal(MarshallingContext marshallingContext, DataInput input) throws IOException {
		switch (marshallingContext.getMessageProtocolVersion()) {
			case 1:
				return unmarshalV1(marshallingContext, input);

			default:
				throw new IllegalArgumentException("Unsupported protocol version " + Integer.toHexString(marshallingContext.getMessageProtocolVersion()));
		}
	}

	/**
	 * The version 1 layout is a single byte read by readBoolean, where any nonzero byte means
	 * enabled.
	 */
	private static EventManagementMessage unmarshalV1(MarshallingContext marshallingContext, DataInput input) throws IOException {
		EventManagementMessage eventManagementMessage = new EventManagementMessage();

		// Pull out the enabled state
		eventManagementMessage.eventGenerationEnabled = input.readBoolean();
		
		// We're done!
		return eventManagementMessage;
	}

}
