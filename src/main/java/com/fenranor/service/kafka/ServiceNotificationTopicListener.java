/*
 * Consumes the service's notification topic for a cluster of instances. The constructor builds a
 * NotificationDeliveryHandler from the controller and wraps it in the
 * NotificationMessageProcessor. init builds the consumer properties and creates the
 * KafkaMessageReceiver, and must run before start. start launches the receiver on the listener
 * executor, and stop or close stop it, logging any failure rather than throwing.
 */
package com.fenranor.service.kafka;

import com.fenranor.service.api.config.Configuration;
import com.fenranor.service.client.internal.kafka.KafkaMessageReceiver;
import com.fenranor.service.config.messaging.TopicIdentifier;
import com.fenranor.service.impl.NotificationDeliveryHandler;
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

public class ServiceNotificationTopicListener implements ServiceTopicListener, AutoCloseable {

    private static final String KAFKA_SERVERS_PROPERTY_KEY = "cfx.kafka.servers";

    private static final Logger logger = LoggerFactory.getLogger(ServiceNotificationTopicListener.class);

    // Configurable items
    private final ServiceControllerImpl serviceController;
    private final Configuration serviceConfiguration;
    private final TopicIdentifier notificationTopic;
    private final ExecutorService topicListenersExecutorService;
    /**
     * Given to the receiver for processing records. The other executor only runs the receiver's
     * start.
     */
    private final ExecutorService notificationProcessorExecutorService;
    private final NotificationMessageProcessor notificationMessageProcessor;

    // Kafka consumer configs and consumer
    private Properties kafkaConsumerConfigs;
    private KafkaMessageReceiver<byte[], byte[]> kafkaMessageReceiver;

    public ServiceNotificationTopicListener(
            ServiceControllerImpl serviceController,
            ExecutorService topicListenerTasksExecutor,
            ExecutorService messageProcessorExecutor) {

        this.serviceController = serviceController;
        this.serviceConfiguration = serviceController.getServiceConfiguration();
        this.notificationTopic = serviceController.getMessagingConfiguration().getNotificationTopic();
        this.topicListenersExecutorService = topicListenerTasksExecutor;
        this.notificationProcessorExecutorService = messageProcessorExecutor;

        NotificationDeliveryHandler notificationDeliveryHandler = new NotificationDeliveryHandler(
                serviceController.getServiceDescriptor(),
                serviceController);

        this.notificationMessageProcessor = new NotificationMessageProcessor(
                serviceController,
                notificationDeliveryHandler);
    }

    @Override
    public void init() {

        this.kafkaConsumerConfigs = new Properties();
        // The server list is taken from the required configuration value and cast to String.
        String kafkaServers = (String) this.serviceConfiguration.requireValue(KAFKA_SERVERS_PROPERTY_KEY).getValue();
        this.kafkaConsumerConfigs.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, kafkaServers);

        String serviceClusterId = serviceController.getClusterIdentity();
        // Rejects a missing or blank cluster id before any receiver is built.
        if (serviceClusterId == null || serviceClusterId.trim().isEmpty()) {
            throw new IllegalStateException("Cluster id is missing for service " + serviceController.getServiceDescriptor());
        }

        // Instances sharing a cluster id join one group, so Kafka divides the topic's partitions
        // among them. For example, cluster " c7 " gives group "cfx-service-cluster-c7".
        final String consumerGroupId = "cfx-service-cluster-" + serviceClusterId.trim();

        this.kafkaConsumerConfigs.setProperty(ConsumerConfig.GROUP_ID_CONFIG, consumerGroupId);
        // The consumer does not commit offsets on its own. A new group starts reading from the
        // topic's beginning.
        this.kafkaConsumerConfigs.setProperty(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
        this.kafkaConsumerConfigs.setProperty(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        this.kafkaConsumerConfigs.setProperty(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getName());
        this.kafkaConsumerConfigs.setProperty(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getName());
        // Added last, so SSL entries override any earlier property with the same key.
        this.kafkaConsumerConfigs.putAll(KafkaSSLConfigs.from(serviceConfiguration));

        this.kafkaMessageReceiver = new KafkaMessageReceiver<byte[], byte[]>(
                kafkaConsumerConfigs,
                Collections.singleton(notificationTopic.getName()),
                notificationProcessorExecutorService,
                notificationMessageProcessor);
    }

    @Override
    public void start() {

        // Runs in a separate task so start does not block. If init has not run, the null receiver
        // fails inside the catch below.
        topicListenersExecutorService.submit(new Runnable() {

            @Override
            public void run() {
                try {
                    ServiceNotificationTopicListener.this.kafkaMessageReceiver.start();
                } catch (Exception e) {
                    logger.error("Failed to start consumption on notification topic", e);
                    // The Future from submit is ignored, so this exception surfaces only through
                    // the log line.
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
            // Null before init, in which case stop does nothing.
            if (this.kafkaMessageReceiver != null) {
                this.kafkaMessageReceiver.stop();
            }
        } catch (Throwable t) {
            logger.error("Failed to stop message receiver for service notification topic of service " + this.serviceController.getServiceDescriptor(), t);
        }
    }

}
