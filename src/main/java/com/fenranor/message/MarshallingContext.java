package com.fenranor.message;

/**
 * Immutable holder for the wire protocol version that marshal and unmarshal switch on.
 */
public class MarshallingContext {

    private final short messageProtocolVersion;

    /**
     * Creates a context for marshalling and unmarshalling messages from the CFX Engine
     *
     * @param messageProtocolVersion Wire level version of the message protocol to use
     */
    public MarshallingContext(short messageProtocolVersion) {
        this.messageProtocolVersion = messageProtocolVersion;
    }

    public short getMessageProtocolVersion() {
        return messageProtocolVersion;
    }

}
