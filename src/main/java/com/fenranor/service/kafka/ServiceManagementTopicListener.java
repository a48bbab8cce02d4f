/*
 * Consumes the service's management topic for one service instance. The constructor takes the
 * topic, executors and configuration from the controller and builds the
 * ManagementTopicMessageProcessor. init must run before start: it builds the consumer properties,
 * creates the KafkaMessageReceiver and registers the listener with the controller through
 * closeOnStop. start runs the receiver on the listener executor, and stop or close stop it,
 * logging any failure rather than throwing.
 */
package com.fenranor.service.kafka;

import com.fenranor.service.ServiceDescriptor;
import com.fenranor.service.api.config.Configuration;
import com.fenranor.service.client.internal.kafka.KafkaMessageReceiver;
import com.fenranor.service.config.messaging.TopicIdentifier;
import com.fenranor.service.impl.ServiceControllerImpl;
import com.fenranor.service.impl.ServiceTopicListener;
import com.fenranor.ssl.KafkaSSLConfigs;

import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.ExecutorService;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceManagementTopicListener implements ServiceTopicListener, AutoCloseable {

    private final static Logger logger = LoggerFactory.getLogger(ServiceManagementTopicListener.class);

    private static final String KAFKA_SERVERS_PROPERTY_KEY = "cfx.kafka.servers";

    // Configurable items
    private final TopicIdentifier managementTopicIdentifier;
    /**
     * Only used to run the receiver's start call. The separate message executor is given to both
     * the receiver and the processor.
     */
    private final ExecutorService kafkaStreamConsumingTasks;
    private final ExecutorService messageProcessorExecutor;
    private final Configuration serviceConfiguration;
    private final ServiceDescriptor serviceDescriptor;
    private final ServiceControllerImpl serviceController;
    private final ManagementTopicMessageProcessor managementTopicMessageProcessor;

    // Kafka
    private Properties kafkaConsumerConfigs;
    private KafkaMessageReceiver<byte[], byte[]> kafkaMessageReceiver;

    public ServiceManagementTopicListener(
            ServiceControllerImpl serviceController,
            ExecutorService topicListenerTasksExecutor,
            ExecutorService messageProcessorExecutor) {

        this.managementTopicIdentifier = serviceController.getMessagingConfiguration().getManagementTopic();
        this.kafkaStreamConsumingTasks = topicListenerTasksExecutor;
        this.messageProcessorExecutor = messageProcessorExecutor;
        this.serviceConfiguration = serviceController.getServiceConfiguration();
        this.serviceController = serviceController;
        this.serviceDescriptor = serviceController.getServiceDescriptor();

        this.managementTopicMessageProcessor = new ManagementTopicMessageProcessor(
                serviceController,
                this.serviceDescriptor,
                this.serviceConfiguration,
                topicListenerTasksExecutor,
                messageProcessorExecutor);
    }

    @Override
    public void init() {

        this.kafkaConsumerConfigs = new Properties();
        // The server list is taken from the required configuration value and cast to String.
        String kafkaServers = (String) this.serviceConfiguration.requireValue(KAFKA_SERVERS_PROPERTY_KEY).getValue();
        this.kafkaConsumerConfigs.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, kafkaServers);

        String serviceInstanceId = serviceController.getServiceIdentity();
        // Checked before any receiver exists, so a blank id leaves the listener without a
        // receiver.
        if (serviceInstanceId == null || serviceInstanceId.trim().isEmpty()) {
            throw new IllegalStateException("Service instance id is missing for service " + serviceDescriptor);
        }

        // Each instance gets its own consumer group, so every instance receives every management
        // message. For example, id " a1 " gives group "cfx-service-instance-a1".
        final String consumerGroupId = "cfx-service-instance-" + serviceInstanceId.trim();

        this.kafkaConsumerConfigs.setProperty(ConsumerConfig.GROUP_ID_CONFIG, consumerGroupId);
        // The consumer does not commit offsets on its own. A group with no committed offset starts
        // at the beginning of the topic.
        this.kafkaConsumerConfigs.setProperty(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
        this.kafkaConsumerConfigs.setProperty(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        this.kafkaConsumerConfigs.setProperty(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG,
                ByteArrayDeserializer.class.getName());
        this.kafkaConsumerConfigs.setProperty(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG,
                ByteArrayDeserializer.class.getName());
        // Added last, so an SSL setting sharing a key with an earlier property replaces it.
        this.kafkaConsumerConfigs.putAll(KafkaSSLConfigs.from(serviceConfiguration));

        this.kafkaMessageReceiver = new KafkaMessageReceiver<byte[], byte[]>(
                kafkaConsumerConfigs,
                Collections.singleton(managementTopicIdentifier.getName()),
                messageProcessorExecutor,
                managementTopicMessageProcessor);

        this.serviceController.closeOnStop(this);
    }

    @Override
    public void start() {

        // Submitted as a task so start returns at once. If init has not run, the receiver is null
        // and the task fails through the catch below.
        kafkaStreamConsumingTasks.submit(new Runnable() {

            @Override
            public void run() {
                try {
                    ServiceManagementTopicListener.this.kafkaMessageReceiver.start();
                } catch (Exception e) {
                    logger.error("Failed to start consumption on management topic", e);
                    // submit's Future is ignored, so this rethrow is held in that Future and the
                    // log line is the only visible trace.
                    throw new RuntimeException(e);
                }
            }

        });
    }

    @Override
    public void close() throws Exception {

        stop();
    }

    @Override
    public void stop() {

        try {
            // Covers stop or close being called before init, when no receiver exists.
            if (kafkaMessageReceiver != null) {
                kafkaMessageReceiver.stop();
            }
        } catch (Throwable t) {
            logger.error(
                    "Failed to stop message receiver for service management topic of service " + this.serviceDescriptor,
                    t);
        }
    }

}
