/*
 * Consumes records from a service instance's management topic and applies each command to the
 * running instance held by the service controller. process tags the logging thread with the
 * instance id, then handleManagementMessage reads a version-and-type header, unmarshals the
 * matching message and dispatches it to a handler. Handlers change Logback levels or appenders,
 * evict cached auth tokens, switch event generation on or off, change instance state, wire the
 * messaging topics from a registration response, or restart the instance with new configuration
 * and report the outcome to the registry. Four handlers reject messages whose instance id differs
 * from the controller's identity.
 */
package com.fenranor.service.kafka;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;

import com.fenranor.http.msg.Response;
import com.fenranor.http.msg.impl.ServiceInstanceConfigUpdateResult;
import com.fenranor.http.msg.impl.ServiceRegistrationResponse;
import com.fenranor.message.ChangeServiceInstanceState;
import com.fenranor.message.ChangeServiceLogAppenderState;
import com.fenranor.message.EventManagementMessage;
import com.fenranor.message.IdentityTokenInvalidationMessage;
import com.fenranor.message.MarshallingContext;
import com.fenranor.message.ServiceConfigUpdateMessage;
import com.fenranor.message.ServiceLogLevelUpdateMessage;
import com.fenranor.service.ConfigurationContainer;
import com.fenranor.service.ConfigurationItem;
import com.fenranor.service.ServiceDescriptor;
import com.fenranor.service.ServiceState;
import com.fenranor.service.api.ServiceException;
import com.fenranor.service.api.config.Configuration;
import com.fenranor.service.client.internal.kafka.EventGenerator;
import com.fenranor.service.client.internal.kafka.MessageProcessor;
import com.fenranor.service.config.ConfigurationBuilder;
import com.fenranor.service.config.messaging.TopicIdentifier;
import com.fenranor.service.impl.ServiceControllerImpl;
import com.fenranor.service.impl.ServiceManager;
import com.fenranor.service.interceptor.AuthTokenCache;
import com.fenranor.service.message.MessageHeader;
import com.fenranor.service.registry.HeartbeatSender;
import com.fenranor.service.registry.ServiceInstanceConfigUpdateResultHandler;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Representation of the  MessageProcessor which processes  cfxMessage and does corresponding processing for that service.
 */
class ManagementTopicMessageProcessor implements MessageProcessor<byte[], byte[]> {

    private static final Logger logger = LoggerFactory.getLogger(ManagementTopicMessageProcessor.class);
    private final ServiceDescriptor serviceDescriptor;
    private final Configuration serviceConfiguration;
    private final ServiceControllerImpl serviceController;
    /**
     * Both executors are kept only to hand to the ServiceManagementTopicListener that a
     * configuration update creates after restarting the instance.
     */
    private final ExecutorService topicListenerTasksExecutor;
    private final ExecutorService messageProcessorExecutor;

    /**
     * Constructor of  ManagementTopicMessageProcessor Class
     *
     * @param serviceController           {@linkplain ServiceControllerImpl}
     * @param serviceDescriptor           It is combination of service namespace, service name and  service version.
     *                                    {@linkplain ServiceDescriptor}
     * @param serviceConfiguration        {@linkplain Configuration}
     * @param topicListenerTasksExecutor  It is thread pool(Executor) used by KafkaTopicClient to schedule the polling task.
     *                                    Used ExecutorService: java.util.concurrent.ExecutorService.
     * @param messageProcessorExecutor    It is Thread pool(Executor) used by KafkaTopicClient to process
     *                                    the notifications concurrently on consumer side.
     *                                    Used ExecutorService: java.util.concurrent.ExecutorService.
     */
    ManagementTopicMessageProcessor(ServiceControllerImpl serviceController, ServiceDescriptor serviceDescriptor,
                                    Configuration serviceConfiguration, ExecutorService topicListenerTasksExecutor,
                                    ExecutorService messageProcessorExecutor) {
        this.serviceConfiguration = serviceConfiguration;
        this.serviceController = serviceController;
        this.serviceDescriptor = serviceDescriptor;
        this.messageProcessorExecutor = messageProcessorExecutor;
        this.topicListenerTasksExecutor = topicListenerTasksExecutor;
    }

    /**
     * The method does default processing of CFXMessage according to message type.
     *
     * @throws Exception
     */
    @Override
    public void process(ConsumerRecord<byte[], byte[]> consumerRecord) throws Exception {
        try {
            // The instance id is removed in the finally block, so a pooled thread does not keep
            // tagging later log lines with this id, even when handling throws.
            MDC.put("cfx.service.instanceid", serviceController.getServiceIdentity());//Mapped Diagnostic Context
            handleManagementMessage(consumerRecord);
        } finally {
            MDC.remove("cfx.service.instanceid");
        }
    }

    /**
     * Any exception from decoding or from a handler propagates out of process to the caller,
     * including the IllegalArgumentException raised for messages addressed to another instance.
     */
    private void handleManagementMessage(ConsumerRecord<byte[], byte[]> consumerRecord) throws Exception {

        String topicName = consumerRecord.topic();
        logger.debug("Processing management message on topic " + topicName + " partition " + consumerRecord.partition() + " offset " + consumerRecord.offset());

        //All the messages published on the management topic begin with
        //a 2-byte protocol version and a 2-byte message type code,
        //followed by a message body specific to the message type

        byte[] data = consumerRecord.value();
        // DataInputStream reads big-endian, so header bytes 0x00 0x02 give the short value 2; a
        // record shorter than four bytes makes readShort throw EOFException before any dispatch.
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));

        //read the protocol version
        short protocolVersion = dataInputStream.readShort();
        //read the message type code
        short messageType = dataInputStream.readShort();

        // The protocol version is not checked here; it is only passed on through a
        // MarshallingContext so each message type can unmarshal its body for that version.
        switch (messageType) {
            case MessageHeader.SERVICE_REGISTRATION_MGMT_RESPONSE: // service registration response
                // The stream is already past the 4-byte header, so each unmarshal call starts at
                // the first byte of the type-specific body.
                ServiceRegistrationResponse registrationResponse = ServiceRegistrationResponse.unmarshal(new MarshallingContext(protocolVersion), dataInputStream);
                processServiceRegistrationResponse(registrationResponse);
                break;

            case MessageHeader.SERVICE_INSTANCE_STATE_CHANGE: // change service instance state
                ChangeServiceInstanceState stateChange = ChangeServiceInstanceState.unmarshal(new MarshallingContext(protocolVersion), dataInputStream);
                processChangeServiceInstanceState(stateChange);
                break;

            case MessageHeader.SERVICE_INSTANCE_CONFIG_CHANGE: // service config update
                ServiceConfigUpdateMessage configUpdateMessage = ServiceConfigUpdateMessage.unmarshal(new MarshallingContext(protocolVersion), dataInputStream);
                processServiceConfigUpdate(configUpdateMessage);
                break;
            case MessageHeader.SERVICE_LOG_LEVEL_CONFIG_CHANGE: // service log level update
                ServiceLogLevelUpdateMessage configLogLevelMessage = ServiceLogLevelUpdateMessage.unmarshal(new MarshallingContext(protocolVersion), dataInputStream);
                processLoggingConfigUpdate(configLogLevelMessage);
                break;

            case MessageHeader.SERVICE_LOG_APPENDER_STATE_CHANGE: // change service log appender state
                ChangeServiceLogAppenderState appenderStateChange = ChangeServiceLogAppenderState.unmarshal(new MarshallingContext(protocolVersion), dataInputStream);
                processChangeLogAppenderState(appenderStateChange);
                break;
            case MessageHeader.TOKEN_INVALIDATION_MESSAGE: // identity token invalidation
                IdentityTokenInvalidationMessage tokenInvalidationMessage = IdentityTokenInvalidationMessage.unmarshal(new MarshallingContext(protocolVersion), dataInputStream);
                processTokenInvalidationMessage(tokenInvalidationMessage);
                break;
            // Event generation is toggled inline on the generator owned by the service client
            // context, with no instance-id check, unlike the state, config, log level and appender
            // messages.
            case MessageHeader.MANAGE_EVENT_GENERATION: // event management
                EventManagementMessage eventManagementMessage = EventManagementMessage.unmarshal(new MarshallingContext(protocolVersion), dataInputStream);
                EventGenerator eventGenerator = serviceController.getServiceClientContext().getEventGenerator();
                if (eventManagementMessage.isEventGenerationEnabled()) {
                    eventGenerator.enableEventGeneration();
                } else {
                    eventGenerator.disableEventGeneration();
                }
                logger.info("Event generation is now " + (eventManagementMessage.isEventGenerationEnabled() ? "enabled" : "disabled") + " for service " + serviceDescriptor);
                break;
            default:
                // Any type code not listed above fails the whole record, so producers must not
                // send new types to consumers that predate them.
                throw new Exception("Unknown message type " + messageType + " received on management topic of service " + serviceDescriptor);
        }

    }

    /**
     * This method removes the tokens passed in the message from the cache, or clears the whole cache
     * when no tokens are passed.
     *
     * @param tokenInvalidationMessage It is list of invalidated tokens that need to be removed form cache
     */
    private void processTokenInvalidationMessage(IdentityTokenInvalidationMessage tokenInvalidationMessage) {
        logger.debug("Service instance '" + serviceController.getServiceIdentity() + "' received a token cache update request");
        // A null or empty token list is treated as "invalidate everything" and clears the entire
        // cache, not just a subset.
        if (tokenInvalidationMessage.getAuthTokens() != null && !tokenInvalidationMessage.getAuthTokens().isEmpty()) {
            AuthTokenCache.getInstance().removeTokensFromCache(tokenInvalidationMessage.getAuthTokens());
            logger.info(tokenInvalidationMessage.getAuthTokens().size() + " auth tokens are invalidated form cache");
        } else {

            AuthTokenCache.getInstance().clearCache();
            logger.info("All cached auth tokens have been invalidated");
        }
    }

    /**
     * Method starts or stops the first appender found with the target name on the service instance's loggers.
     *
     * @param appenderStateChange It is {@linkplain ChangeServiceLogAppenderState} which contains appender state.
     */
    private void processChangeLogAppenderState(ChangeServiceLogAppenderState appenderStateChange) {
        // Each instance consumes this message but acts only when the id matches its own identity;
        // for any other id it throws.
        if (!serviceController.getServiceIdentity().equals(appenderStateChange.getServiceInstanceId())) {
            throw new IllegalArgumentException("Service instance id " + appenderStateChange.getServiceInstanceId() + " passed in the log appender state change message doesn't correspond to the current service instance");
        }

        logger.debug("Service instance '" + serviceController.getServiceIdentity() + "' received a log appender state change request");
        // The cast assumes Logback is the SLF4J binding in use; with another binding it fails with
        // ClassCastException.
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Only the first logger that has an appender with the target name is changed, and the
        // method returns right after; an appender attached to several loggers is the same object,
        // so starting or stopping it once covers all of them.
        for (ch.qos.logback.classic.Logger loggerItem : context.getLoggerList()) {
            Appender<ILoggingEvent> appender = loggerItem.getAppender(appenderStateChange.getTargetAppenderName());
            if (appender == null) {
                continue;
            }
            
            if (appenderStateChange.isState()) {
                appender.start();
            } else {
                appender.stop();                
            }
            return;
        }
        // Reached only when no logger in the context has an appender with that name, so an unknown
        // name surfaces as an exception from process.
        throw new IllegalArgumentException("Can't find an appender with name '" + appenderStateChange.getTargetAppenderName() + "' on a service with instance id: " + appenderStateChange.getServiceInstanceId());
    }

    /**
     *  Processes the log details from the message and based on that sets log level for a  logger/logging object(ch.qos.logback.classic.Logger)
     * @param configLogLevel It is {@linkplain ServiceLogLevelUpdateMessage} to process the log details
     */
    private void processLoggingConfigUpdate(ServiceLogLevelUpdateMessage configLogLevel) {
        if (!serviceController.getServiceIdentity().equals(configLogLevel.getServiceInstanceId())) {
            throw new IllegalArgumentException("Service instance id " + configLogLevel.getServiceInstanceId() + " passed in the logging config change message doesn't correspond to the current service instance");
        }

        logger.debug("Service instance '" + serviceController.getServiceIdentity() + "' received a service log level config request");
        String loggerName = configLogLevel.getTargetLoggerName();
        // The level string is resolved before any logger is touched, so an unknown level throws
        // and leaves every logger's level unchanged.
        Level level = getLogBackLogLevel(configLogLevel.getLogLevel());

        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // A null or empty logger name means the level is applied to every logger in the context,
        // the root logger included.
        if (loggerName == null || loggerName.isEmpty()) {
            for (Logger loggerItem :  context.getLoggerList()) {
                chnageLogLevelForLogger(loggerItem, level);
            }
            logger.info("log level for all the logger's has been changed to " + level);
        } else {
            // The target name is a regular expression that must match a logger's whole name: for
            // example "com\\.fenranor\\..*" matches "com.fenranor.service" but "com.fenranor" does
            // not; an invalid expression throws PatternSyntaxException before any change is made.
            Pattern pattern = Pattern.compile(loggerName);
            for (Logger loggerItem :  context.getLoggerList()) {
                Matcher matcher = pattern.matcher(loggerItem.getName());
                if (matcher.matches()) {
                    chnageLogLevelForLogger(loggerItem, level);
                    logger.trace("log level for " + loggerItem.getName() + " logger has been changed to " + level);
                }
            }
        }
        // This line runs in both branches, so the all-loggers case logs two info lines.
        logger.info("Successfully porcessed service log level config message");
    }

    /**
     *  It sets the level on the given logger, which must be a Logback logger.
     * @param loggerItem
     * @param level
     */
    private void chnageLogLevelForLogger(Logger loggerItem, Level level) {
        // Logback loggers obtained from the LoggerContext pass this check; any other
        // implementation throws at its turn, after the loggers earlier in the list have already
        // been changed.
        if (loggerItem instanceof ch.qos.logback.classic.Logger) {
            ((ch.qos.logback.classic.Logger) loggerItem).setLevel(level);
        } else {
            throw new UnsupportedOperationException("The current logging implementation of service " + serviceDescriptor + " does not support dynamic updates to the log level");
        }
    }

    /**
     * Maps String type level to Logback level.
     * @param logLevel
     * @return
     */
    private Level getLogBackLogLevel(String logLevel) {
        // Matching is exact and case-sensitive: "WARN" maps to Level.WARN while "warn" throws; a
        // null string makes the switch itself throw NullPointerException.
        switch (logLevel) {
            case "ALL":
                return Level.ALL;
            case "DEBUG":
                return Level.DEBUG;
            case "ERROR":
                return Level.ERROR;
            case "INFO":
                return Level.INFO;
            case "OFF":
                return Level.OFF;
            case "TRACE":
                return Level.TRACE;
            case "WARN":
                return Level.WARN;
            default:
                throw new IllegalArgumentException("Unknown log Level: " + logLevel);
        }
    }

    /**
     * It will process service configuration update.
     * @param configUpdate It is  {@linkplain ServiceConfigUpdateMessage} which contains servie configurations that need to be updated.
     *                     {@linkplain ConfigurationItem} contains name-value pair of a configuration item.
     */
    private void processServiceConfigUpdate(ServiceConfigUpdateMessage configUpdate) {
        // A mismatched id throws before anything is paused or stopped, so other instances are left
        // running.
        if (!serviceController.getServiceIdentity().equals(configUpdate.getServiceInstanceId())) {
            throw new IllegalArgumentException("Service instance id " + configUpdate.getServiceInstanceId() + " passed in the config change message doesn't correspond to the current service instance");
        }
        logger.debug("Service instance '" + serviceController.getServiceIdentity() + "' received a service config update request");

        ConfigurationContainer configs = configUpdate.getConfigurationContainer();
        // A message with no container or no items returns silently, with no pause, restart or
        // result sent to the registry.
        if (configs == null) {
            return;
        }

        List<ConfigurationItem> configItems = configs.getItems();

        if ((configItems == null) || configItems.isEmpty()) {
            return;
        }

        // Items without a name are skipped; each remaining item needs a non-null value, because
        // Properties, being a Hashtable, rejects null values with NullPointerException.
        final Properties configProperties = new Properties();
        for (ConfigurationItem configItem : configItems) {
            if (configItem.getName() == null) {
                continue;
            }
            configProperties.put(configItem.getName(), configItem.getValue());
        }

        // The builder is fed only the properties from the message; a null file path means no
        // configuration file is read.
        ConfigurationBuilder configurationBuilder = new ConfigurationBuilder() {

            @Override
            protected Properties loadProperties() throws Exception {
                return configProperties;
            }

            @Override
            protected String getConfigurationFilePath() {
                return null;
            }
        };
        final Configuration updatedConfiguration = configurationBuilder.build();

        // Platform and deployment configuration are merged into the message values, so keys the
        // message does not carry still get values for the heartbeat sender, registry, restart and
        // result handler below.
        updatedConfiguration.merge(serviceController.getPlatformConfiguration());
        updatedConfiguration.merge(serviceController.getServiceDeploymentConfiguration());
        String serviceInstanceId = serviceController.getServiceIdentity();
        // The state is set to PAUSED and announced to the registry before the instance is stopped,
        // so the registry learns of the pause before the service goes down.
        serviceController.setState(ServiceState.PAUSED);
        HeartbeatSender hbs = new HeartbeatSender(serviceInstanceId, ServiceState.PAUSED);
        try {
            hbs.initialize(updatedConfiguration);
            hbs.heartbeat();
        } catch (Exception e) {
            logger.warn("Failed to send a heartbeat to the registry, for the paused service instance " + serviceInstanceId, e);
        } finally {
            // The short-lived heartbeat sender is always destroyed, and a failed heartbeat is only
            // logged, so the restart below still proceeds.
            hbs.destroy();
        }

        try {
            // From here on, any exception aborts the restart and is reported to the registry as a
            // failed update rather than rethrown.
            serviceController.stop();
            // the stop destroyed the communicator with the service registry, which the restarted service needs again
            serviceController.getServiceRegistry().init(updatedConfiguration.toProperties());
            serviceController.setServiceRegistry(serviceController.getServiceRegistry());
            logger.debug("initServiceInstance with updatedConfiguration are  "+updatedConfiguration.toString());
            serviceController.initServiceInstance(updatedConfiguration);

            // A fresh management topic listener is created because stopping the controller shuts
            // down the listener that delivered this message.
            ServiceManagementTopicListener managementTopicListener = new ServiceManagementTopicListener(serviceController, topicListenerTasksExecutor, messageProcessorExecutor);

            try {
                managementTopicListener.init();
                managementTopicListener.start();
            } finally {
                // The listener is registered to be closed on the next stop even when init or start
                // throws, so a later stop or config update still closes it.
                serviceController.closeOnStop(managementTopicListener);
            }

            new ServiceManager(serviceController).startService();
        } catch (Exception e) {
            logger.error("Failed to apply configuration updates to service instance " + serviceInstanceId + " of service " + serviceDescriptor, e);
            sendConfigUpdateFailure(updatedConfiguration, e);
            return;
        }
        // Success is reported only after the service started; both outcomes go through
        // processServiceInstanceClusterConfiguration with the merged configuration.
        sendConfigUpdateSuccess(updatedConfiguration);
    }

    /**
     * Builds a failed result carrying the exception message; for example a cause with message
     * "timeout" yields "Failed to update service instance configuration due to exception:
     * timeout".
     */
    private void sendConfigUpdateFailure(Configuration updatedConfiguration, Exception cause) {

        ServiceInstanceConfigUpdateResult result = new ServiceInstanceConfigUpdateResult();
        result.setSuccess(false);
        result.setServiceInstanceId(serviceController.getServiceIdentity());
        result.setMsg("Failed to update service instance configuration due to exception: " + cause.getMessage());

        processServiceInstanceClusterConfiguration(updatedConfiguration, result);
    }

    /**
     * Opens a result handler with the merged configuration, sends it the result and always
     * destroys it; ServiceException or IOException are logged, not rethrown, and the method then
     * returns null because the response is assigned only on success.
     */
    private Response processServiceInstanceClusterConfiguration(Configuration updatedConfiguration, ServiceInstanceConfigUpdateResult result) {
        Response response = null;
        ServiceInstanceConfigUpdateResultHandler handler = new ServiceInstanceConfigUpdateResultHandler();
        try {
            handler.initialize(updatedConfiguration);
            response = handler.processServiceInstanceClusterConfiguration(serviceController, result);
            logger.info("Processed configuration changes and updated final state");
        } catch (ServiceException | IOException e) {
            logger.error("Failed to  update  service instance configuration status " + result.getServiceInstanceId() + " of service " + serviceDescriptor, e);
            return response;
        } finally {
            handler.destroy();
        }
        return response;

    }

    /**
     * The success result carries no message text, only the flag and the instance id.
     */
    private void sendConfigUpdateSuccess(Configuration updatedConfiguration) {
        ServiceInstanceConfigUpdateResult result = new ServiceInstanceConfigUpdateResult();
        result.setSuccess(true);
        result.setServiceInstanceId(serviceController.getServiceIdentity());

        processServiceInstanceClusterConfiguration(updatedConfiguration, result);

    }

    private void processChangeServiceInstanceState(ChangeServiceInstanceState stateChange) {
        if (!serviceController.getServiceIdentity().equals(stateChange.getServiceInstanceId())) {
            throw new IllegalArgumentException("Service instance id " + stateChange.getServiceInstanceId() + " passed in the state change message doesn't correspond to the current service instance");
        }
        logger.info("Service instance " + serviceController.getServiceIdentity() + " state being changed from [" + serviceController.getState() + "] to [" + stateChange.getToState() + "]");
        // The transition itself is left to ServiceManager; this method only checks the target
        // instance and logs the old and new state.
        new ServiceManager(serviceController).changeState(stateChange.getToState());
    }

    /**
     * @param serviceRegistrationResponse it is {@linkplain ServiceRegistrationResponse}
     *                                    The method process ServiceRegistrationResponse and use to configure messaging layer for service/server.
     */
    private void processServiceRegistrationResponse(ServiceRegistrationResponse serviceRegistrationResponse) {
        // No instance-id check is made here; the identity in the response is only logged.
        logger.info("Received service registration response from service registry for service instance " + serviceRegistrationResponse.getIdentity() + " of service " + serviceDescriptor);

        TopicIdentifier requestTopic = serviceRegistrationResponse.getMessagingConfiguration().getRequestTopic();
        TopicIdentifier responseTopic = serviceRegistrationResponse.getMessagingConfiguration().getResponseTopic();
        TopicIdentifier notificationTopic = serviceRegistrationResponse.getMessagingConfiguration().getNotificationTopic();
        logger.info("Service instance " + serviceController.getServiceIdentity() + " request topic " + requestTopic + " response topic " + responseTopic);
        // Topics are set on the controller before startService, so the messaging layer it starts
        // can use them.
        serviceController.setRequestTopic(requestTopic);
        serviceController.setResponseTopic(responseTopic);
        serviceController.setNotificationTopic(notificationTopic);

        try {
            new ServiceManager(serviceController).startService();
        } catch (Exception e) {
            // A failed start is wrapped in an unchecked exception, which propagates out of process
            // like the other handler failures.
            throw new RuntimeException("Failed to start service " + serviceDescriptor, e);
        }

    }

}
