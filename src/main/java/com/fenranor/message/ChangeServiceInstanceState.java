package com.fenranor.message;

import com.fenranor.service.ServiceState;
import com.fenranor.service.message.MessageHeader;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Requests a change in state for a currently running service associated with a
 * CFX Cluster.
 * <p>
 * The following are supported state changes:
 * <ul>
 * <li><code>PAUSED</code></li>
 * <li><code>RESUMED</code></li>
 * </ul>
 * 
 */
public class ChangeServiceInstanceState implements Serializable, Marshallable {
	
	/** Id of the service instance that the state change is for */
	private String serviceInstanceId;
	
	/** Service instance state to change to */
	private ServiceState toState;

	/**
	 * Leaves both fields null; marshal throws NullPointerException while toState is null, since
	 * Java cannot switch on a null enum.
	 */
	public ChangeServiceInstanceState() {}
	
	public ServiceState getToState() {
		return toState;
	}

	public ChangeServiceInstanceState setToState(ServiceState toState) {
		this.toState = toState;
		return this;
	}

	public String getServiceInstanceId() {
		return serviceInstanceId;
	}
	
	public ChangeServiceInstanceState setServiceInstanceId(String serviceInstanceId) {
		this.serviceInstanceId = serviceInstanceId;
		return this;
	}
	
	@Override
	public void marshal(MarshallingContext marshallingContext, DataOutput output) throws IOException {
		switch (marshallingContext.getMessageProtocolVersion()) {
			case 1:
				marshalV1(marshallingContext, output);
				break;

			default:
				throw new IllegalArgumentException("Unsupported protocol version " + Integer.toHexString(marshallingContext.getMessageProtocolVersion()));
		}
	}
	
	/**
	 * Field order here must match unmarshalV1 exactly.
	 */
	private void marshalV1(MarshallingContext marshallingContext, DataOutput output) throws IOException {
		// Payload for service instance state change is:
		// Message Type
		output.writeShort(MessageHeader.SERVICE_INSTANCE_STATE_CHANGE);
		
		// 0 Headers for message
		output.writeInt(0);
		
		// Service Instance
		output.writeUTF(serviceInstanceId);
		
		// We are not using compare and set on the states currently
		output.writeBoolean(false);
		
		// Now to what state we're switching to
		switch (toState) {
			// Wire codes PAUSED 1, RESUMED 2 and STOPPING 3 must stay in step with the switch in
			// unmarshalV1.
			case PAUSED:
				output.writeByte(1);
				break;
				
			case RESUMED:
				output.writeByte(2);
				break;
				
			case STOPPING:
				output.writeByte(3);
				break;
				
			default:
				throw new UnsupportedOperationException("Service state change to " + toState + " not yet implemented");
		}
		
	}
	
	/**
	 * Reading starts at the header count; the message type short written by marshal is not
	 * consumed here.
	 */
	public static ChangeServiceInstanceState unmarshal(MarshallingContext marshallingContext, DataInput input) throws IOException {
		switch (marshallingContext.getMessageProtocolVersion()) {
			case 1:
				return unmarshalV1(marshallingContext, input);

			default:
				throw new IllegalArgumentException("Unsupported protocol version " + Integer.toHexString(marshallingContext.getMessageProtocolVersion()));
		}
	}

	private static ChangeServiceInstanceState unmarshalV1(MarshallingContext marshallingContext, DataInput input) throws IOException {
		ChangeServiceInstanceState stateChange = new ChangeServiceInstanceState();

		// Read in the headers
		int numHeaders = input.readInt();
		// Headers are read only to advance the stream; the map is not used afterwards.
		Map<String, String> headers = new HashMap<>();
		for (int i = 0; i < numHeaders; i++) {
			String headerName = input.readUTF();
			String headerValue = input.readUTF();
			headers.put(headerName, headerValue);
		}

		// Service instance and whether we are doing a compare and set operation on the states
		stateChange.setServiceInstanceId(input.readUTF());
		// When this flag is set, the expected previous state byte follows the new state byte.
		boolean comparePreviousState = input.readBoolean();
		
		// State we are changing into
		byte newState = input.readByte();
		
		// Compare and set isn't supported yet
		if (comparePreviousState) {
			// Read in the previous state before throwing our exception
			input.readByte();
			throw new UnsupportedOperationException("Compare and set of service instance states isn't yet supported"); 
		}
		
		// So what state are we changing into?
		switch (newState) {
			case 1:
				stateChange.setToState(ServiceState.PAUSED);
				break;

			case 2:
				stateChange.setToState(ServiceState.RESUMED);
				break;

			case 3:
				stateChange.setToState(ServiceState.STOPPING);
				break;

			default:
				// toHexString sign-extends the byte, so -1 prints as "ffffffff".
				throw new UnsupportedOperationException("Changing of service instance state to " + Integer.toHexString(newState) + " isn't yet supported"); 
		}
		
		// That's all folks!
		return stateChange;
	}
}
