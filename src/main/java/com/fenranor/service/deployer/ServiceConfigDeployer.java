package com.fenranor.service.deployer;

import com.fenranor.service.ServiceDescriptor;
import com.fenranor.service.ServiceInfoInternal;
import com.fenranor.service.api.config.Configuration;
import com.fenranor.service.config.ConfigurationBuilder;
import com.fenranor.service.impl.ServiceConfigurationConstants;
import com.fenranor.service.parser.ServiceInfoXMLParser;
import com.fenranor.service.parser.XMLParsingException;
import com.fenranor.service.utils.PropertiesValueResolver;

import io.macaw.service.common.env.EnvironmentVariablesProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the service configuration from service-info.xml, environment variables and the root dir,
 * then attaches it with the descriptor and service info. Needs the ENV_VARIABLES_PROVIDER
 * attachment.
 */
public class ServiceConfigDeployer implements Deployer {

    private static final Logger logger = LoggerFactory.getLogger(ServiceConfigDeployer.class);

    private static final String CONFIG_KEY_SERVICE_ROOT_PATH= "cfx.service.root.dir";

    @Override
    public void deploy(Deployment deployment) throws DeploymentException {
        Path serviceRoot = deployment.getDeploymentRoot();
        if (serviceRoot == null) {
            // nothing to do
            return;
        }

        // lookup the service info xml on the filesystem
        Path serviceInfoXmlFilePath = serviceRoot.resolve("service-info.xml");
        // Unlike a missing manifest, a missing service-info.xml fails the deployment once a root
        // is set.
        if (!Files.isRegularFile(serviceInfoXmlFilePath)) {
            throw new DeploymentException(serviceInfoXmlFilePath + " is either missing or isn't a file");
        }
        ServiceInfoInternal serviceInfo;
        try {
            serviceInfo = new ServiceInfoXMLParser().parse(serviceInfoXmlFilePath.toAbsolutePath().toString());
        } catch (XMLParsingException e) {
            throw new DeploymentException(e);
        }

        Configuration serviceConfig = null;
        if (serviceInfo != null) {
            serviceConfig = createConfigurationFromXML(deployment, serviceInfo);
        } else {
            // no service info available, so start from an empty configuration
            serviceConfig = ConfigurationBuilder.EMPTY_CONFIGURATION_BUILDER.build();
        }

        // environment variables should have highest precedence if they are available
        // over the configurations provided in service-info.xml.
        // if the service environment has the same variable,
        // override that with corresponding value from environment if the environment variable is defined with the same name
        EnvironmentVariablesProvider envValuesProvider = deployment.requireAttachment(Attachments.ENV_VARIABLES_PROVIDER);
        // Runs before the root-dir merge, so the root-dir property is applied last.
        mergeWithEnvProperties(serviceConfig, envValuesProvider, serviceInfo);

        // Final step: Create a custom configuration instance which loads only the service root dir and merges it with the serviceConfig
        // This is done so that a property like:
        // example.service.config.file=${cfx.service.root.dir}/config/example.properties
        // in the service's service-info.xml can be correctly resolved
        Configuration serviceRootPathConfig = new ConfigurationBuilder() {
            @Override
            protected String getConfigurationFilePath() {
                return null;
            }

            @Override
            protected Properties loadProperties() throws Exception {
                Properties props = new Properties();
                // Absolute form of the root; e.g. root "svc" with working dir "/opt" gives
                // "/opt/svc".
                props.put(CONFIG_KEY_SERVICE_ROOT_PATH, serviceRoot.toFile().getAbsolutePath());
                return props;
            }
        }.build();

        // merge the CFX service root dir property with the service's configuration
        serviceConfig.merge(serviceRootPathConfig);

        // first let's just check for mandatory configurations being present.
        // Service configurations like service registry host, service registry port and service registry protocol are mandatory
        String[] mandatoryServiceConfigs = {ServiceConfigurationConstants.SERVICE_REGISTRY_HOST.getKey(),
                ServiceConfigurationConstants.SERVICE_REGISTRY_PORT.getKey(),
                ServiceConfigurationConstants.SERVICE_REGISTRY_PROTOCOL.getKey()};

        // Checked only after every merge. The environment cannot supply these keys on its own,
        // since it only overrides managed properties already declared in service-info.xml. A
        // missing key fails before any of the three attachments below is put.
        for (String configKey : mandatoryServiceConfigs) {
            assertConfigPresent(serviceInfo.getDescriptor(), serviceConfig, configKey);
        }

        // add the configuration as a deployment attachment
        deployment.putAttachment(Attachments.SERVICE_CONFIGURATION, serviceConfig);
        deployment.putAttachment(Attachments.SERVICE_DESCRIPTOR, serviceInfo.getDescriptor());
        deployment.putAttachment(Attachments.SERVICE_INFO, serviceInfo);

    }

    /**
     * Managed properties are copied as they are. Unmanaged ones get the root placeholder and other
     * variables resolved. Unmanaged groups are added after all managed ones, so on a shared key
     * the unmanaged value wins. Across groups, the later group in map order wins.
     */
    private Configuration createConfigurationFromXML(Deployment deployment, ServiceInfoInternal serviceInfo) {
        // Build Configuration
        Configuration serviceConfig = new ConfigurationBuilder() {
            @Override
            protected Properties loadProperties() throws Exception {
                Properties properties = new Properties();
                // add managed properties
                if (serviceInfo.getManagedProperties() != null) {
                    Collection<Properties> allManagedProperties = serviceInfo.getManagedProperties().values();
                    for (Properties managedProps : allManagedProperties) {
                        properties.putAll(managedProps);
                    }
                }
                // Retrieve all the unmanaged properties, resolve any property variables specified in them
                // and then add them to the properties
                if (serviceInfo.getUnManagedProperties() != null) {
                    Collection<Properties> allUnManagedProperties = serviceInfo.getUnManagedProperties().values();
                    // Set up environment and PropertiesValueResolver
                    EnvironmentVariablesProvider envValuesProvider = deployment.requireAttachment(Attachments.ENV_VARIABLES_PROVIDER);
                    PropertiesValueResolver propertiesValueResolver = new PropertiesValueResolver(envValuesProvider);

                    // Resolve the property variables of the string values of all the un-managed properties
                    for (Properties unmanagedProps : allUnManagedProperties) {
                        Properties replacedProperties = new Properties();
                        for (Map.Entry<Object, Object> entry : unmanagedProps.entrySet()) {
                            Object value = entry.getValue();
                            if (value instanceof String) {
                                // The root placeholder is replaced as plain text before the
                                // resolver runs; e.g.
                                // "${cfx.service.root.dir}/config/x.properties" with root
                                // "/opt/svc" becomes "/opt/svc/config/x.properties". Non-string
                                // values are copied unchanged.
                                value = propertiesValueResolver.replaceProperties(((String) value).replace("${" + CONFIG_KEY_SERVICE_ROOT_PATH + "}",
                                        deployment.getDeploymentRoot().toFile().getAbsolutePath()));
                            }
                            replacedProperties.put(entry.getKey(), value);
                        }
                        properties.putAll(replacedProperties);
                    }
                }
                return properties;
            }

            @Override
            protected Properties getDefaultConfiguration() {
                // no default configuration
                return new Properties();
            }

            @Override
            protected String getConfigurationFilePath() {
                return null;
            }

        }.build();
        return serviceConfig;
    }

    /**
     * Environment names are matched exactly to managed property names; e.g. managed "db.url" is
     * replaced only by a variable named "db.url". Unmanaged properties are never overridden from
     * the environment.
     */
    private void mergeWithEnvProperties(Configuration serviceConfig,EnvironmentVariablesProvider envVariablesProvider,
                                        ServiceInfoInternal serviceInfo) throws DeploymentException {

        // lookup the services managed properties from the
        // service-info.xml and check if any them are present as
        // environment variables. If yes, then add them as new
        // configurations. Basically to achieve this we get the service-info.xml, and get the managed properties
        // and check if the environment variables have those same keys. If they have, we will build a Configuration
        // out of those environment properties to create a new Configuration object and then merge them.
        // The new one gets more precedence over the old one.

        //safety check
        if (serviceConfig == null || serviceInfo == null) {
            // Without service info there are no managed properties, so the environment is not
            // consulted.
            return;
        }

        // This is a fresh copy, so writing environment values into it leaves the groups in
        // serviceInfo unchanged.
        Properties allManagedProperties = getAllManagedProperties(serviceInfo);

        for (String managedPropertyName : allManagedProperties.stringPropertyNames()) {
            String envValue = envVariablesProvider.getEnv(managedPropertyName);
            if (envValue != null) {
                // override the service configuration using the value from the environment
                allManagedProperties.put(managedPropertyName, envValue);
            }
        }

        // Properties which should have precedence on top of the existing ones
        Configuration envPropertiesReplacedConfig = new ConfigurationBuilder() {
            @Override
            protected Properties loadProperties() throws Exception {
                return allManagedProperties;
            }

            @Override
            protected String getConfigurationFilePath() {
                return null;
            }
        }.build();

        // Every managed property is merged again, not only the overridden ones, so a managed value
        // also replaces an unmanaged value under the same key.
        serviceConfig.merge(envPropertiesReplacedConfig);
    }

    private void assertConfigPresent(ServiceDescriptor serviceDescriptor, Configuration serviceConfig, String configKey) throws DeploymentException {
        if (!serviceConfig.has(configKey)) {
            throw new DeploymentException("Configuration: " + configKey + " is missing in service configuration of service "
                    + serviceDescriptor);
        }
    }

    /**
     * Null groups are skipped. A name found in several groups keeps the value from the last group
     * in map order.
     */
    private Properties getAllManagedProperties(ServiceInfoInternal serviceInfo) {
        Properties allManagedProperties = new Properties();
        Map<String, Properties> managedProps = serviceInfo.getManagedProperties();
        if (managedProps == null || managedProps.isEmpty()) {
            return allManagedProperties;
        }
        for (Properties managedPropertyGroup : managedProps.values()) {
            if (managedPropertyGroup == null) {
                continue;
            }
            allManagedProperties.putAll(managedPropertyGroup);
        }
        return allManagedProperties;
    }

    @Override
    public void undeploy(Deployment deployment) throws DeploymentException {

    }
}
