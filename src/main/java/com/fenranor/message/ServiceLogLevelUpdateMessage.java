/*
 * Holds a service instance ID, a target logger name and a log level, and writes them as a
 * version-1 binary message. marshal and unmarshal pick the format from the context's protocol
 * version and reject any other with IllegalArgumentException. Unlike the config update message,
 * this layout has no header count: after the message-type short come three UTF strings in the
 * order instance ID, logger name, level.
 */
package com.fenranor.message;

import com.fenranor.service.message.MessageHeader;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

public class ServiceLogLevelUpdateMessage implements Serializable, Marshallable {
    private String serviceInstanceId;
    /**
     * Null is sent as an empty string, so after a round trip a missing name comes back as ""
     * rather than null.
     */
    private String targetLoggerName;
    private String logLevel;

    public String getServiceInstanceId() {
        return serviceInstanceId;
    }

    public ServiceLogLevelUpdateMessage setServiceInstanceId(String serviceInstanceId) {
        this.serviceInstanceId = serviceInstanceId;
        return this;
    }

    public String getTargetLoggerName() {
        return targetLoggerName;
    }

    public ServiceLogLevelUpdateMessage setTargetLoggerName(String targetLoggerName) {
        this.targetLoggerName = targetLoggerName;
        return this;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public ServiceLogLevelUpdateMessage setLogLevel(String logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    @Override
    public void marshal(MarshallingContext marshallingContext, DataOutput output) throws IOException {
        switch (marshallingContext.getMessageProtocolVersion()) {
            case 1:
                marshalV1(marshallingContext, output);
                return;
            default:
                throw new IllegalArgumentException("Unsupported protocol version " + Integer.toHexString(marshallingContext.getMessageProtocolVersion()));
        }
    }

    private void marshalV1(MarshallingContext marshallingContext, DataOutput output) throws IOException {
        output.writeShort(MessageHeader.SERVICE_LOG_LEVEL_CONFIG_CHANGE); // message type
        output.writeUTF(serviceInstanceId);
        if (targetLoggerName == null) {
            // The field itself is overwritten, so marshalling changes this object and a later
            // getTargetLoggerName returns "" instead of null.
            targetLoggerName = "";
        }
        output.writeUTF(targetLoggerName);
        // writeUTF rejects null under the DataOutput contract, so the instance ID and the level
        // must be set before marshalling.
        output.writeUTF(logLevel);
    }

    public static ServiceLogLevelUpdateMessage unmarshal(
            MarshallingContext marshallingContext,
            DataInput input
    ) throws IOException {
        switch (marshallingContext.getMessageProtocolVersion()) {
            case 1:
                return unmarshalV1(marshallingContext, input);
            default:
                throw new IllegalArgumentException("Unsupported protocol version " + Integer.toHexString(marshallingContext.getMessageProtocolVersion()));
        }
    }

    private static ServiceLogLevelUpdateMessage unmarshalV1(
            MarshallingContext marshallingContext,
            DataInput input
    ) throws IOException {
        ServiceLogLevelUpdateMessage logLevelUpdate = new ServiceLogLevelUpdateMessage();
        // Reading starts after the message-type short, which the caller must already have
        // consumed; the three strings are read in the same order marshalV1 writes them.
        logLevelUpdate.setServiceInstanceId(input.readUTF());
        logLevelUpdate.setTargetLoggerName(input.readUTF());
        logLevelUpdate.setLogLevel(input.readUTF());
        return logLevelUpdate;
    }
}
