package com.fenranor.service.client.internal;

import com.fenranor.service.client.api.NonServiceSourceServiceClientContext;

import java.util.Properties;

/**
 * A client context implementation to be used by non CFX Platform sources.
 */
@Deprecated
public class UnsupportedServiceClientContext extends NonServiceSourceServiceClientContext {

    // name of the topic that will be used for receiving responses back from CFX Platform
    private String responseTopicName;

    /**
     * Leaves all context properties to superclass defaults.
     */
    public UnsupportedServiceClientContext() {
    }

    /**
     * @param contextProperties The context properties
     */
    public UnsupportedServiceClientContext(Properties contextProperties) {
        // Context properties go to the superclass as given.
        super(contextProperties);
    }

    public String getResponseTopicName() {
        return this.responseTopicName;
    }
}
