/*
 * Consumes service invocation requests from the service's Kafka request topic and sends the
 * responses back over Kafka. The constructor captures the configuration, topic and executors and
 * builds the invocation handler. init must run before start: it builds a response sender with a
 * MessageChunker and a consumer whose group is derived from the cluster id, wires both into a
 * RequestTopicMessageProcessor, and registers this listener to be closed when the controller
 * stops. start launches the sender and runs the receiver on the listener executor, while messages
 * are handled on the separate processor executor; stop halts only the receiver, and close also
 * closes the sender.
 */
package com.fenranor.service.kafka;

import com.fenranor.message.MessageChunker;
import com.fenranor.service.api.config.Configuration;
import com.fenranor.service.client.internal.kafka.KafkaMessageReceiver;
import com.fenranor.service.client.internal.kafka.KafkaMessageSender;
import com.fenranor.service.config.messaging.TopicIdentifier;
import com.fenranor.service.impl.ServiceControllerImpl;
import com.fenranor.service.impl.ServiceInvocationHandler;
import com.fenranor.service.impl.ServiceTopicListener;
import com.fenranor.ssl.KafkaSSLConfigs;

import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.ExecutorService;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceRequestTopicListener implements ServiceTopicListener, AutoCloseable {

    /**
     * Read with requireValue in init and used as the bootstrap servers of both the response
     * producer and the request consumer.
     */
    private static final String KAFKA_SERVERS_PROPERTY_KEY = "cfx.kafka.servers";

    private static final Logger logger = LoggerFactory.getLogger(ServiceRequestTopicListener.class);

    // This is not a versioning of the service as a whole, but a versioning of the protocol used to communicate
    // between different services.
    private static final short MESSAGE_PROTOCOL_VERSION = 1;

    /**
     * Byte limit handed to the MessageChunker together with the protocol version; 512000 bytes is
     * 500 KiB.
     */
    private static final int MAX_MESSAGE_SIZE_IN_BYTES = 512000;

    // Configurable items
    private final ServiceControllerImpl serviceController;
    private final Configuration serviceConfiguration;
    private final TopicIdentifier requestTopic;
    private final ExecutorService topicListenersExecutorService;
    private final ExecutorService requestProcessorExecutorService;
    private final ServiceInvocationHandler serviceInvocationHandler;

    // Kafka consumer configs and consumer, and the sender of the invocation responses
    private Properties kafkaConsumerConfigs;
    /**
     * Both stay null until init runs; stop and close check for null, while start requires init to
     * have run first.
     */
    private KafkaMessageReceiver<byte[], byte[]> kafkaMessageReceiver;
    private KafkaMessageSender kafkaMessageSender;

    public ServiceRequestTopicListener(
            ServiceControllerImpl serviceController,
            ExecutorService topicListenerTasksExecutor,
            ExecutorService messageProcessorExecutor) {

        this.serviceController = serviceController;
        this.serviceConfiguration = serviceController.getServiceConfiguration();
        this.requestTopic = serviceController.getMessagingConfiguration().getRequestTopic();
        this.topicListenersExecutorService = topicListenerTasksExecutor;
        this.requestProcessorExecutorService = messageProcessorExecutor;

        // Created once per listener and handed to the message processor built in init.
        this.serviceInvocationHandler = new ServiceInvocationHandler(
                serviceController.getServiceDescriptor(),
                serviceController);
    }

    @Override
    public void init() {

        String kafkaServers = (String) this.serviceConfiguration.requireValue(KAFKA_SERVERS_PROPERTY_KEY).getValue();

        // Sender of the invocation responses (chunked when too large for a single message)
        Properties kafkaProducerConfigs = new Properties();
        // The SSL entries are put first, so the bootstrap and serializer entries below override
        // any keys of the same name that they contain.
        kafkaProducerConfigs.putAll(KafkaSSLConfigs.from(serviceConfiguration));
        kafkaProducerConfigs.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, kafkaServers);
        kafkaProducerConfigs.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        kafkaProducerConfigs.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
        this.kafkaMessageSender = new KafkaMessageSender(
                new MessageChunker(MESSAGE_PROTOCOL_VERSION, MAX_MESSAGE_SIZE_IN_BYTES),
                kafkaProducerConfigs);

        this.kafkaConsumerConfigs = new Properties();
        this.kafkaConsumerConfigs.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, kafkaServers);

        // A null or blank cluster id aborts init before the consumer is built, because the group
        // name depends on it; surrounding whitespace is trimmed, so " c1 " gives the group
        // cfx-service-cluster-requests-c1.
        String serviceClusterId = serviceController.getClusterIdentity();
        if (serviceClusterId == null || serviceClusterId.trim().isEmpty()) {
            throw new IllegalStateException("Cluster id is missing for service " + serviceController.getServiceDescriptor());
        }

        // All instances of a cluster share the requests; the group differs from the notification group of the cluster
        final String consumerGroupId = "cfx-service-cluster-requests-" + serviceClusterId.trim();

        this.kafkaConsumerConfigs.setProperty(ConsumerConfig.GROUP_ID_CONFIG, consumerGroupId);
        // Auto commit is off, leaving offset commits to the receiving side; a group without a
        // committed offset starts from the earliest record of the topic.
        this.kafkaConsumerConfigs.setProperty(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
        this.kafkaConsumerConfigs.setProperty(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        this.kafkaConsumerConfigs.setProperty(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getName());
        this.kafkaConsumerConfigs.setProperty(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getName());
        // Unlike the producer, the SSL entries are added last here, so they override any of the
        // keys set above that they also contain.
        this.kafkaConsumerConfigs.putAll(KafkaSSLConfigs.from(serviceConfiguration));

        RequestTopicMessageProcessor requestTopicMessageProcessor = new RequestTopicMessageProcessor(
                serviceInvocationHandler,
                serviceController,
                serviceConfiguration,
                kafkaMessageSender);

        this.kafkaMessageReceiver = new KafkaMessageReceiver<byte[], byte[]>(
                kafkaConsumerConfigs,
                Collections.singleton(requestTopic.getName()),
                requestProcessorExecutorService,
                requestTopicMessageProcessor);

        // The controller then calls close when the service stops, which stops the receiver and
        // closes the sender.
        this.serviceController.closeOnStop(this);
    }

    @Override
    public void start() {

        // closed when the service stops, started again when it restarts (a config update stops and starts it)
        this.kafkaMessageSender.start();
        // The receiver starts on the listener executor, so start returns without waiting; a
        // startup failure is logged and rethrown inside the task, where submit's Future holds it
        // instead of the caller of start.
        topicListenersExecutorService.submit(new Runnable() {

            @Override
            public void run() {
                try {
                    ServiceRequestTopicListener.this.kafkaMessageReceiver.start();
                } catch (Exception e) {
                    logger.error("Failed to start consumption on request topic", e);
                    throw new RuntimeException(e);
                }
            }

        });
    }

    @Override
    public void close() throws Exception {

        // The receiver is stopped first, then the sender is closed; stop swallows its own
        // failures, so the sender is still closed.
        stop();
        if (this.kafkaMessageSender != null) {
            this.kafkaMessageSender.close();
        }
    }

    @Override
    public void stop() {

        // Any Throwable from stopping the receiver, errors included, is logged and not rethrown.
        try {
            if (this.kafkaMessageReceiver != null) {
                this.kafkaMessageReceiver.stop();
            }
        } catch (Throwable t) {
            logger.error("Failed to stop message receiver for service request topic of service " + this.serviceController.getServiceDescriptor(), t);
        }
    }

}
