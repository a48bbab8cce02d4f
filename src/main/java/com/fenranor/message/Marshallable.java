package com.fenranor.message;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Implemented by all classes that will need to be marshalled for communication with the CFX Engine
 * 
 */
public interface Marshallable {

    /**
     * Marshals a class for communication with the CFX Engine
     * 
     * @param marshallingContext Marshalling context securing the required options to marshall the message for the correct protocol version
     * @param output Data destination for the marshalled message
     * @throws IOException Problem marshalling the message
     */
	void marshal(MarshallingContext marshallingContext, DataOutput output) throws IOException;

}
