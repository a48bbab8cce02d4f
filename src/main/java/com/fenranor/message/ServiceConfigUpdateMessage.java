/*
 * Writes a service instance ID and its configuration items as a version-1 binary message and reads
 * them back. marshal and unmarshal both pick the format from the protocol version in the
 * MarshallingContext; only version 1 is handled, and any other throws IllegalArgumentException.
 * The written form is the message-type short, a header count, the instance ID, an item count, and
 * one UTF name/value pair per item. unmarshal starts reading at the header count, so the caller
 * must already have read the type short.
 */
package com.fenranor.message;

import com.fenranor.service.ConfigurationContainer;
import com.fenranor.service.ConfigurationItem;
import com.fenranor.service.message.MessageHeader;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ServiceConfigUpdateMessage implements Serializable, Marshallable {

    private String serviceInstanceId;
    /**
     * May be null or hold no items; both cases are written as a count of zero.
     */
    private ConfigurationContainer configurationContainer;

    public ConfigurationContainer getConfigurationContainer() {
        return configurationContainer;
    }

    public ServiceConfigUpdateMessage setConfigurationContainer(ConfigurationContainer configurationContainer) {
        this.configurationContainer = configurationContainer;
        return this;
    }

    public String getServiceInstanceId() {
        return serviceInstanceId;
    }

    public ServiceConfigUpdateMessage setServiceInstanceId(String serviceInstanceId) {
        this.serviceInstanceId = serviceInstanceId;
        return this;
    }

    @Override
    public void marshal(MarshallingContext marshallingContext, DataOutput output) throws IOException {
        switch (marshallingContext.getMessageProtocolVersion()) {
            case 1:
                marshalV1(marshallingContext, output);
                return;
            default:
                // The version is printed in hex, so version 16 would appear as "10".
                throw new IllegalArgumentException("Unsupported protocol version " + Integer.toHexString(marshallingContext.getMessageProtocolVersion()));
        }
    }

    private void marshalV1(MarshallingContext marshallingContext, DataOutput output) throws IOException {
        output.writeShort(MessageHeader.SERVICE_INSTANCE_CONFIG_CHANGE); // message type
        // The header count written here is always zero, while unmarshalV1 still reads past any
        // number of UTF name/value header pairs.
        output.writeInt(0); // no special metadata headers
        // writeUTF rejects null under the DataOutput contract, so the instance ID must be set
        // before marshalling.
        output.writeUTF(serviceInstanceId);
        if (configurationContainer == null || configurationContainer.getItems().isEmpty()){
            output.writeInt(0); // 0 configs
            return;
        }
        final int numConfigs = configurationContainer.getItems().size();
        // For two items this writes 2, followed by four UTF strings in the order name, value,
        // name, value.
        output.writeInt(numConfigs);
        for (ConfigurationItem config : configurationContainer.getItems()) {
            output.writeUTF(config.getName());
            output.writeUTF(config.getValue());
        }
    }

    public static ServiceConfigUpdateMessage unmarshal(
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

    private static ServiceConfigUpdateMessage unmarshalV1(
            MarshallingContext marshallingContext,
            DataInput input
    ) throws IOException {
        ServiceConfigUpdateMessage serviceConfigUpdate = new ServiceConfigUpdateMessage();
        // The stream must sit just past the message-type short, which this method does not read.
        final int numHeaders = input.readInt();
        Map<String, String> headers = new HashMap<>();
        for (int i = 0; i < numHeaders; i++) {
            String headerName = input.readUTF();
            String headerValue = input.readUTF();
            headers.put(headerName, headerValue);
        }
        serviceConfigUpdate.setServiceInstanceId(input.readUTF());
        final int numConfigs = input.readInt();
        if (numConfigs == 0){
            // A count of zero still yields an empty container, so an unmarshalled message always
            // carries a non-null container, even when null was marshalled.
            return serviceConfigUpdate.setConfigurationContainer(new ConfigurationContainer());
        }
        ConfigurationContainer configs = new ConfigurationContainer();
        for (int i=0;i<numConfigs;i++){
            String configName = input.readUTF();
            String configValue = input.readUTF();
            ConfigurationItem config = new ConfigurationItem();
            config.setName(configName);
            config.setValue(configValue);
            configs.add(config);
        }
        serviceConfigUpdate.setConfigurationContainer(configs);

        return serviceConfigUpdate;
    }
}
