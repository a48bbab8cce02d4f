package com.fenranor.message;

import com.fenranor.service.message.MessageHeader;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

/**
 * Requests a change in state for an appender on a CFX Cluster's service.
 * <p>
 * At the moment, the only supported mode of appender use is that it is either enabled or disabled so the payload
 * is very small.
 * 
 */
public class ChangeServiceLogAppenderState implements Serializable, Marshallable {
	
	/** Id of the service instance that the state change is for */
	private String serviceInstanceId;
	
	/** Name of the appender who's state the receiver should change */
	private String targetAppenderName;
	
	/** Target state for the appender */
	private boolean state;

	public ChangeServiceLogAppenderState() {}
	
	public String getServiceInstanceId() {
		return serviceInstanceId;
	}
	
	public ChangeServiceLogAppenderState setServiceInstanceId(String serviceInstanceId) {
		this.serviceInstanceId = serviceInstanceId;
		return this;
	}
	
	public String getTargetAppenderName() {
		return targetAppenderName;
	}
	public ChangeServiceLogAppenderState setTargetAppenderName(String targetAppenderName) {
		this.targetAppenderName = targetAppenderName;
		return this;
	}
	
	public boolean isState() {
		return state;
	}
	public ChangeServiceLogAppenderState setState(boolean state) {
		this.state = state;
		return this;
	}
	
	/**
	 * Each string goes out with a two-byte length prefix, so its modified UTF-8 form is limited to
	 * 65535 bytes.
	 */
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
	 * Unlike ChangeServiceInstanceState, this layout has no header count and no compare-and-set
	 * flag; readers must not expect either.
	 */
	private void marshalV1(MarshallingContext marshallingContext, DataOutput output) throws IOException {
		// Payload for service instance log appender state change is:
		// Message Type
		output.writeShort(MessageHeader.SERVICE_LOG_APPENDER_STATE_CHANGE);

		// Service Instance
		output.writeUTF(serviceInstanceId);

		// Appender name
		output.writeUTF(targetAppenderName);
		
		// Now to what state we're switching to
		output.writeBoolean(state);
	}
	
	/**
	 * Reading starts at the service instance id; the message type short is not consumed here.
	 */
	public static ChangeServiceLogAppenderState unmarshal(MarshallingContext marshallingContext, DataInput input) throws IOException {
		switch (marshallingContext.getMessageProtocolVersion()) {
			case 1:
				return unmarshalV1(marshallingContext, input);

			default:
				throw new IllegalArgumentException("Unsupported protocol version " + Integer.toHexString(marshallingContext.getMessageProtocolVersion()));
		}
	}

	/**
	 * Reads in exactly the order marshalV1 writes: instance id, appender name, state.
	 */
	private static ChangeServiceLogAppenderState unmarshalV1(MarshallingContext marshallingContext, DataInput input) throws IOException {
		ChangeServiceLogAppenderState appenderStateChange = new ChangeServiceLogAppenderState();

		// Service instance and appender name
		appenderStateChange.setServiceInstanceId(input.readUTF());
		appenderStateChange.setTargetAppenderName(input.readUTF());
		
		// State we are changing into
		appenderStateChange.setState(input.readBoolean());
		
		return appenderStateChange;
	}
}
