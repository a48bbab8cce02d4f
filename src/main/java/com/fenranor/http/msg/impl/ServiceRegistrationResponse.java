/*
 * Answers a service registration with an identity, an assigned cluster id, platform properties,
 * messaging configuration, cluster-wide configuration items and an encoded public key, beside the
 * inherited success flag and message. For protocol version 1, marshal writes a two-byte message
 * type and then this object's Gson JSON as length-prefixed UTF-8. unmarshal reads only the length
 * and JSON, so the type must already have been consumed from the stream. Both directions reject
 * any other protocol version.
 */
package com.fenranor.http.msg.impl;

import com.fenranor.http.msg.Response;
import com.fenranor.message.Marshallable;
import com.fenranor.message.MarshallingContext;
import com.fenranor.service.ConfigurationContainer;
import com.fenranor.service.config.StringValue;
import com.fenranor.service.config.messaging.MessagingConfiguration;
import com.fenranor.service.impl.ConfigurationImpl;
import com.fenranor.service.message.MessageHeader;
import com.fenranor.service.utils.GSONUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class ServiceRegistrationResponse extends Response implements Marshallable {

  private String identity;

  private String assignedClusterId;

  /**
   * Kept as raw Properties; getPlatformConfiguration converts them on every call instead of
   * storing the converted form.
   */
  private Properties platformConfiguration;

  private MessagingConfiguration messagingConfiguration;

  private ConfigurationContainer clusterWideConfiguration;

  private String encodedPublicKey;

  public String getIdentity() {
    return identity;
  }

  public void setIdentity(String identity) {
    this.identity = identity;
  }

  public String getAssignedClusterId() {
    return assignedClusterId;
  }

  public void setAssignedClusterId(String assignedClusterId) {
    this.assignedClusterId = assignedClusterId;
  }

  /**
   * Builds a fresh ConfigurationImpl each call, wrapping every string property as a StringValue.
   * With no properties set, it returns an empty configuration rather than null.
   * stringPropertyNames skips entries whose key or value is not a String.
   */
  public ConfigurationImpl getPlatformConfiguration() {
    ConfigurationImpl configuration = new ConfigurationImpl();
    if (platformConfiguration != null) {
      for (String key : platformConfiguration.stringPropertyNames()) {
        configuration.setValue(key, new StringValue(platformConfiguration.getProperty(key)));
      }
    }
    return configuration;
  }

  public void setPlatformConfiguration(Properties platformConfiguration) {
    this.platformConfiguration = platformConfiguration;
  }

  public MessagingConfiguration getMessagingConfiguration() {
    return messagingConfiguration;
  }

  public void setMessagingConfiguration(MessagingConfiguration messagingConfiguration) {
    this.messagingConfiguration = messagingConfiguration;
  }

  public ConfigurationContainer getClusterWideConfiguration() {
    return clusterWideConfiguration;
  }

  public void setClusterWideConfiguration(ConfigurationContainer clusterWideConfiguration) {
    this.clusterWideConfiguration = clusterWideConfiguration;
  }

  public String getEncodedPublicKey() {
    return encodedPublicKey;
  }

  public void setEncodedPublicKey(String encodedPublicKey) {
    this.encodedPublicKey = encodedPublicKey;
  }

  @Override
  public void marshal(MarshallingContext marshallingContext, DataOutput output) throws IOException {
    switch (marshallingContext.getMessageProtocolVersion()) {
      case 1:
        // message type, then the JSON of this response as length-prefixed UTF-8 bytes
        output.writeShort(MessageHeader.SERVICE_REGISTRATION_MGMT_RESPONSE);
        // Serializes the whole object, inherited success and msg included, with the shared default
        // Gson builder; the length written next counts UTF-8 bytes, not characters.
        byte[] json = GSONUtils.defaultGsonBuilder().create().toJson(this).getBytes(StandardCharsets.UTF_8);
        output.writeInt(json.length);
        output.write(json);
        return;
      default:
        // The version is printed in hex, so a version 16 shows as 10.
        throw new IllegalArgumentException("Unsupported protocol version " + Integer.toHexString(marshallingContext.getMessageProtocolVersion()));
    }
  }

  public static ServiceRegistrationResponse unmarshal(MarshallingContext marshallingContext, DataInput input) throws IOException {
    switch (marshallingContext.getMessageProtocolVersion()) {
      case 1:
        // The stream must sit at the four-byte length, since no message type is read here.
        byte[] json = new byte[input.readInt()];
        input.readFully(json);
        return GSONUtils.defaultGsonBuilder().create().fromJson(new String(json, StandardCharsets.UTF_8), ServiceRegistrationResponse.class);
      default:
        throw new IllegalArgumentException("Unsupported protocol version " + Integer.toHexString(marshallingContext.getMessageProtocolVersion()));
    }
  }
}
