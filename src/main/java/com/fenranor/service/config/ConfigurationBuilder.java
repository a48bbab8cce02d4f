/*
 * Turns a properties source into a ConfigurationImpl, storing each property as a StringValue under
 * its key. build runs loadProperties and then fromProperties; subclasses supply the file path and
 * may override getDefaultConfiguration, whose object the file is loaded into before variable
 * expansion. EMPTY_CONFIGURATION_BUILDER returns an empty Properties, giving an empty
 * configuration.
 */
package com.fenranor.service.config;

import com.fenranor.service.api.config.Configuration;
import com.fenranor.service.impl.ConfigurationImpl;
import com.fenranor.service.utils.PropertyUtils;

import java.io.File;
import java.util.Properties;

public abstract class ConfigurationBuilder {

    public static final ConfigurationBuilder EMPTY_CONFIGURATION_BUILDER = new ConfigurationBuilder() {

        @Override
        protected String getConfigurationFilePath() {
            return null;
        }

        @Override
        protected Properties loadProperties() throws Exception {
            return new Properties();
        }
    };

    public ConfigurationBuilder() {}

    public Configuration build() {
        ConfigurationImpl sc = new ConfigurationImpl();
        // Failures are printed and swallowed: if loading fails nothing is copied and an empty
        // configuration is returned.
        try {
            Properties p = loadProperties();
            fromProperties(sc, p);
        } catch (Exception e) {
            System.out.println("Could not load conf file: [" + getConfigurationFilePath() + "]");
            e.printStackTrace();
        }
        return sc;
    }

    public static void fromProperties(ConfigurationImpl sc, Properties p) {
        // keySet holds only entries stored directly, so defaults chained inside a Properties
        // object are not copied.
        for (Object okey : p.keySet()) {
            String key = okey.toString();
            sc.setValue(key, new StringValue(p.getProperty(key)));
        }
    }

    protected Properties loadProperties() throws Exception {
        Properties props = getDefaultConfiguration();
        String confFilePath = getConfigurationFilePath();
        File confFile = new File(confFilePath);
        // A false result is turned into an exception, which build catches and reports with the
        // path.
        if (!PropertyUtils.loadProperties(props, confFile)) {
            throw new Exception("Failed to load: " + confFile.getName());
        }
        PropertyUtils.performVariableExpansion(props);
        return props;
    }

    protected abstract String getConfigurationFilePath();

    protected Properties getDefaultConfiguration() {
        return new Properties();
    }
}
