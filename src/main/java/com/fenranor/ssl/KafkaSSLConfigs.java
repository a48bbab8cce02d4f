/*
 * Copies the Kafka client SSL settings out of a configuration into a new Properties object,
 * leaving every other setting behind. A null input of either kind gives empty properties.
 */
package com.fenranor.ssl;

import com.fenranor.service.api.config.Configuration;

import java.util.Properties;

/**
 * Picks the SSL settings of the Kafka clients (the "ssl.*" settings and "security.protocol") out of a configuration.
 */
public class KafkaSSLConfigs {

    private static final String SSL_CONFIGS_PREFIX = "ssl.";
    private static final String SECURITY_PROTOCOL_CONFIG = "security.protocol";

    public static Properties from(Properties configProperties) {
        final Properties sslConfigs = new Properties();
        if (configProperties == null) {
            return sslConfigs;
        }
        for (String name : configProperties.stringPropertyNames()) {
            // Keeps any name with the "ssl." prefix, such as ssl.truststore.location, and exactly
            // security.protocol; stringPropertyNames also includes defaults and skips entries that
            // aren't strings.
            if (name.startsWith(SSL_CONFIGS_PREFIX) || name.equals(SECURITY_PROTOCOL_CONFIG)) {
                sslConfigs.setProperty(name, configProperties.getProperty(name));
            }
        }
        return sslConfigs;
    }

    public static Properties from(Configuration configuration) {
        if (configuration == null) {
            return new Properties();
        }
        return from(configuration.toProperties());
    }
}
