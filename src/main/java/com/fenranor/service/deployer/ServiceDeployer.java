package com.fenranor.service.deployer;

import com.fenranor.http.msg.Response;
import com.fenranor.http.msg.impl.ServiceRegistrationResponse;
import com.fenranor.service.ConfigurationContainer;
import com.fenranor.service.ConfigurationItem;
import com.fenranor.service.ServiceController;
import com.fenranor.service.ServiceDescriptor;
import com.fenranor.service.ServiceInfoInternal;
import com.fenranor.service.api.Service;
import com.fenranor.service.api.ServiceException;
import com.fenranor.service.api.config.Configuration;
import com.fenranor.service.api.config.Value;
import com.fenranor.service.client.internal.service.registry.ServiceRegistry;
import com.fenranor.service.client.internal.service.registry.ServiceRegistryImpl;
import com.fenranor.service.config.ConfigurationBuilder;
import com.fenranor.service.config.messaging.TopicIdentifier;
import com.fenranor.service.impl.ConfigurationImpl;
import com.fenranor.service.impl.ESLoggingConfigurator;
import com.fenranor.service.impl.ServiceConfigurationConstants;
import com.fenranor.service.impl.ServiceControllerImpl;
import com.fenranor.service.impl.ServiceDeploymentEnv;
import com.fenranor.service.impl.ServiceKiller;
import com.fenranor.service.impl.ServiceManager;
import com.fenranor.service.registry.ServiceDeRegistrationHandler;
import com.fenranor.service.registry.ServiceRegistrationHandler;

import io.macaw.service.sidecar.impl.DefaultServiceSidecar;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jboss.modules.Module;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service deployer deploys the service
 *
 */
public class ServiceDeployer implements Deployer {

    private static final Logger logger = LoggerFactory.getLogger(ServiceDeployer.class);
    private static final String SERVICE_DEBUG_MODE = "service.debug.mode";

    public static final String SERVICE_DEPLOYMENT_CONFIG = "service-deployment-config";

    /**
     * Needs the SERVICE_CONFIGURATION, SERVICE_DESCRIPTOR, SERVICE_KILLER, SERVICE_MODULE and
     * ENV_VARIABLES_PROVIDER attachments, so it must run after the deployers that put them. It
     * registers and initializes the instance but does not start it; starting waits for a message
     * on the management topic.
     */
    @Override
    public void deploy(Deployment deployment) throws DeploymentException {

        // Build service configuration
        Configuration serviceConfig = deployment.requireAttachment(Attachments.SERVICE_CONFIGURATION);
        ServiceDescriptor serviceDescriptor = deployment.requireAttachment(Attachments.SERVICE_DESCRIPTOR);
        // Get service killer
        ServiceKiller serviceKiller = deployment.requireAttachment(Attachments.SERVICE_KILLER);

        // Loaded before anything is registered, so a missing class fails the deployment without
        // contacting the registry.
        Class<Service> serviceClass = loadServiceClass(deployment, serviceConfig);

        // Get Service info
        ServiceInfoInternal serviceInfo = deployment.getAttachment(Attachments.SERVICE_INFO);

        // Service module
        Module serviceModule = deployment.requireAttachment(Attachments.SERVICE_MODULE);
        // module classloader
        ClassLoader serviceClassLoader = serviceModule.getClassLoader();

        // Create instance of service controller
        ServiceControllerImpl serviceController = new ServiceControllerImpl(serviceClass, serviceClassLoader, serviceDescriptor, serviceInfo,
                serviceKiller);

        // setup service deployment environment
        ServiceDeploymentEnv serviceDeploymentEnv = new ServiceDeploymentEnv(deployment.requireAttachment(Attachments.ENV_VARIABLES_PROVIDER));

        // set the cluster id of the service controller based on what has been assigned
        serviceController.setClusterId(serviceDeploymentEnv.getAssignedClusterId());

        // add the serviceController as an attachment to the deployment
        deployment.putAttachment(Attachments.SERVICE_CONTROLLER, serviceController);

        // The Service info XML can contain configurations which are related to deployment of the service.
        // Get that and set it on the service controller
        String[] serviceDeploymentConfigGroupConfigKeys = this.extractServiceDeploymentConfiguration(serviceInfo);
        // Only keys from the service-deployment-config group are used, but their values come from
        // serviceConfig, so environment overrides apply. Keys with no value are left out.
        Configuration serviceDeploymentConfig = new ConfigurationBuilder() {
            @Override
            protected Properties loadProperties() throws Exception {
                Properties properties = new Properties();
                for (String serviceDeploymentConfigKey : serviceDeploymentConfigGroupConfigKeys) {
                    if (serviceDeploymentConfigKey == null) {
                        continue;
                    }
                    Value value = serviceConfig.getValue(serviceDeploymentConfigKey);
                    if (value != null) {
                        properties.put(serviceDeploymentConfigKey, value.getValue());
                    }
                }
                return properties;
            }

            @Override
            protected String getConfigurationFilePath() {
                return null;
            }
        }.build();

        // Set the service deployment configuration on the controller
        serviceController.setServiceDeploymentConfiguration(serviceDeploymentConfig);

        // register the service with the service registry
        ServiceRegistrationHandler registrationHandler = new ServiceRegistrationHandler(serviceDeploymentEnv);
        ServiceRegistrationResponse registrationResponse;
        try {
            // The handler is destroyed in finally whether registration succeeds or throws.
            registrationHandler.initialize(serviceConfig);
            registrationResponse = registrationHandler.register(serviceInfo, serviceController);
        } catch (Exception e) {
            throw new DeploymentException("Failed to register the service " + serviceDescriptor + " with the service registry", e);
        } finally {
            registrationHandler.destroy();
        }

        // A refused registration fails the deployment with the registry's message.
        if (!registrationResponse.isSuccess()) {
            throw new DeploymentException("Service registration of service " + serviceDescriptor
                    + " failed due to '" + registrationResponse.getMsg() + "'");
        }

        // Replaces the cluster id taken from the environment with the one the registry assigned.
        serviceController.setClusterId(registrationResponse.getAssignedClusterId());
        // Add all the configuration from registration response to the common configuration for this service instance
        mergeClusterWideConfiguration(serviceConfig, registrationResponse);
        // Cluster-wide settings are merged before the platform ones, so on a shared key the
        // platform value is kept.
        ConfigurationImpl platformConfiguration = registrationResponse.getPlatformConfiguration();
        serviceConfig.merge(platformConfiguration);

        serviceController.setPlatformConfiguration(registrationResponse.getPlatformConfiguration());

        // management topic assigned during registration
        TopicIdentifier managementTopic = registrationResponse.getMessagingConfiguration().getManagementTopic();
        // set the service identity (this is assigned by the service registry during registration)
        serviceController.setServiceIdentity(registrationResponse.getIdentity());


        // Only the value "true", in any case, turns on logging of every configuration key and
        // value at info level.
        if (serviceConfig.has(SERVICE_DEBUG_MODE)) {
            String isServiceInDebugMode = (String) serviceConfig.getValue(SERVICE_DEBUG_MODE).getValue();
            if ("true".equalsIgnoreCase(isServiceInDebugMode)) {
                printServiceConfiguration(serviceConfig);
            }
        }

        // now that the platform configuration is also added to serviceConfig
        // configure the appender
        ESLoggingConfigurator esLoggingConfigurator = new ESLoggingConfigurator(serviceDeploymentEnv);
        // Runs after the platform merge, since the appender is configured from the platform
        // configuration.
        esLoggingConfigurator.configureAppender(platformConfiguration, serviceDeploymentEnv.getHostMachineIP(), 
                registrationResponse.getIdentity(), registrationResponse.getAssignedClusterId());
        

        // set it on the service controller
        serviceController.setServiceConfiguration(serviceConfig);

        // now that we have the service configuration, set up a communicator with the service registry
        ServiceRegistry serviceRegistry = null;
        try {

            // Built from the fully merged configuration, which is handed to init as Properties.
            serviceRegistry = this.createServiceRegistry(serviceConfig);
            serviceController.setServiceRegistry(serviceRegistry);

        } catch (Exception e) {

            throw new DeploymentException("Failed to setup a communicator for communicating with service registry", e);
        }

        // set the management topic on the service controller
        serviceController.setManagementTopic(managementTopic);

        //init service instance
        try {

            serviceController.initServiceInstance(serviceConfig);

        } catch (ServiceException e) {
            // Only the registry client is released here; de-registration happens in undeploy.
            this.destroyServiceRegistry(serviceRegistry);
            throw new DeploymentException("Failed to initialize service instance for service " + serviceClass, e);
        }

        // start management topic listener
        serviceController.startManagementTopicListener();

        logger.info("Service is awaiting a registration completion message on management topic "
                + managementTopic.getName() + " and will be started once the registration completes");
    }

    private void destroyServiceRegistry(ServiceRegistry serviceRegistry) {
        if (serviceRegistry != null) {
            try {
                // Errors from destroy are dropped so the init failure stays the reported cause.
                serviceRegistry.destroy();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    private void printServiceConfiguration(Configuration serviceConfig) {
        Map<String,Value> m = serviceConfig.getAll();
        if(m == null || m.isEmpty()) {
            return;
        }
        for(String k:m.keySet()) {
            String v = (String) m.get(k).getValue();
            logger.info("Configuration: [ " + k + " ], Value: [ "+v+" ]");
        }
    }

    /**
     * Merge the cluster wide configuration with the service configuration
     */
    private void mergeClusterWideConfiguration(Configuration serviceConfig,
                                               ServiceRegistrationResponse registrationResponse) {
        // A null container, an empty item list or an item without a name adds nothing.
        ConfigurationContainer cc = registrationResponse.getClusterWideConfiguration();
        if(cc != null) {
            List<ConfigurationItem> l = cc.getItems();

            if (l == null || l.isEmpty()) {
                // nothing to do
                return;
            }
            final Properties clusterWideConfigurationProperties = new Properties();
            for (ConfigurationItem ci : l) {
                if(ci.getName() == null) {
                    continue;
                }
                clusterWideConfigurationProperties.put(ci.getName(), ci.getValue());
            }
            Configuration clusterWideConfiguration = new ConfigurationBuilder() {
                @Override
                protected String getConfigurationFilePath() {
                    return null;
                }

                @Override
                protected Properties loadProperties() throws Exception {
                    return clusterWideConfigurationProperties;
                }

            }.build();
            serviceConfig.merge(clusterWideConfiguration);
        }
    }

    /**
     * Extracts the service deployment property keys from the service-info XML. The service deployment property keys
     * are expected to be configured via managed properties in a property group with name {@link #SERVICE_DEPLOYMENT_CONFIG}
     *
     * @param serviceInfo The service info XML
     * @return the service deployment property keys
     */
    private String[] extractServiceDeploymentConfiguration(ServiceInfoInternal serviceInfo) throws DeploymentException {
        // Only the key names of the group are used; their values are read later from the merged
        // configuration. An absent or null group gives no keys.
        Map<String, Properties> managedProperties = serviceInfo.getManagedProperties();
        if (managedProperties == null || managedProperties.isEmpty()) {
            return new String[0];
        }
        if (!managedProperties.containsKey(SERVICE_DEPLOYMENT_CONFIG)) {
            return new String[0];
        }
        Properties serviceDeploymentProperties = managedProperties.get(SERVICE_DEPLOYMENT_CONFIG);
        // return the property keys
        return serviceDeploymentProperties == null ? new String[0] : serviceDeploymentProperties.stringPropertyNames().toArray(new String[serviceDeploymentProperties.stringPropertyNames().size()]);
    }

    @Override
    public void undeploy(Deployment deployment) throws DeploymentException {
        // Get service controller
        ServiceControllerImpl serviceController = deployment.getAttachment(Attachments.SERVICE_CONTROLLER);
        // De-register the service; the service is stopped even when that fails
        DeploymentException deregistrationFailure = null;
        // De-registration is tried first, but the service is stopped even when it fails.
        // SERVICE_CONFIGURATION is required only when a controller is attached.
        if (serviceController != null) {
            try {
                this.deregisterService(serviceController, deployment.requireAttachment(Attachments.SERVICE_CONFIGURATION));
            } catch (DeploymentException e) {
                deregistrationFailure = e;
            }
        }
        try {
            // stop the service

            if (serviceController != null) {
                // create service manager
                ServiceManager serviceManager = new ServiceManager(serviceController);
                serviceManager.stopService();
            }

        } catch (ServiceException e) {
            // A stop failure is thrown in place of any earlier de-registration failure.
            throw new DeploymentException("Failed to stop service instance: " + serviceController.getServiceIdentity(), e);
        }
        if (deregistrationFailure != null) {
            // Reached only after a successful stop.
            throw deregistrationFailure;
        }
    }


    private Class<Service> loadServiceClass(Deployment deployment, Configuration serviceConfig) throws DeploymentException {
        // Get the specific implementation class of the service from the service info
        ServiceInfoInternal serviceInfo = deployment.getAttachment(Attachments.SERVICE_INFO);
        String serviceImplClass = null;
        if (serviceInfo != null) {
            serviceImplClass = serviceInfo.getServiceImplementationClass();
        }
        // if the service info xml doesn't explicitly mention a different service implementation class
        // then default to the generic sidecar service implementation class
        if (serviceImplClass == null || serviceImplClass.trim().isEmpty()) {
            serviceImplClass = DefaultServiceSidecar.class.getName();
        }

        Module serviceModule = deployment.requireAttachment(Attachments.SERVICE_MODULE);
        // module classloader
        ClassLoader moduleClassLoader = serviceModule.getClassLoader();
        // get the current classloader
        ClassLoader previousClassloader = Thread.currentThread().getContextClassLoader();
        // The context classloader is the module loader only while the class loads. Because
        // initialize is true, static initializers run under it. The previous loader is restored
        // even on failure.
        try {
            // set the module classloader as the context classloader
            // so that any classes which are part of the service's module, use that service module classloader
            Thread.currentThread().setContextClassLoader(moduleClassLoader);
            return (Class<Service>) Class.forName(serviceImplClass, true, moduleClassLoader);
        } catch (ClassNotFoundException e) {
            throw new DeploymentException("Failed to load service implementation class " + serviceImplClass, e);
        } finally {
            // reset back to the previous classloader
            Thread.currentThread().setContextClassLoader(previousClassloader);
        }
    }


    private static String getConfigValue(Configuration serviceConfig, ServiceConfigurationConstants key) {
        Value<String> val = serviceConfig.getValue(key.getKey());
        return val.getValue();
    }

    private ServiceRegistry createServiceRegistry(Configuration configuration) throws Exception {
        Properties props = ConfigurationImpl.toProperties(configuration);
        ServiceRegistry serviceRegistry = new ServiceRegistryImpl();
        serviceRegistry.init(props);
        return serviceRegistry;
    }

    public void deregisterService(ServiceController serviceController,
                                  Configuration serviceConfig) throws DeploymentException {
        Response response = null;
        ServiceDeRegistrationHandler handler = new ServiceDeRegistrationHandler();
        try {
            logger.info("De-registering service instance: " + serviceController.getServiceIdentity());
            // Without an identity no request is sent and response stays null.
            if (serviceController.getServiceIdentity() != null) {
                handler.initialize(serviceConfig);
                response = handler.deregister(serviceController.getServiceIdentity(), serviceController.getPublicKey());
            }
        } catch (Exception e) {
            throw new DeploymentException("Failed to de-register service instance: " + serviceController.getServiceIdentity(), e);
        } finally {
            // The handler is destroyed even when de-registration throws.
            handler.destroy();
        }

        // the service was never assigned an identity, so there was nothing to de-register
        if (response == null) {
            return;
        }

        if (!response.isSuccess()) {
            throw new DeploymentException("De-registration of service instance: "
                    + serviceController.getServiceIdentity() + " failed due to '" + response.getMsg() + "'");
        }

        logger.info("Service instance: " + serviceController.getServiceIdentity() + " de-registered successfully.");

    }
}
