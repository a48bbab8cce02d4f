// Stand-in for the platform's service registry: a small loopback program that answers the registry calls of the
// service runtime from what the services registered, forwards notifications and sends management messages.
package com.fenranor.stubs.registry;

import com.fenranor.http.msg.Request;
import com.fenranor.http.msg.Response;
import com.fenranor.http.msg.SignedResponseContainer;
import com.fenranor.http.msg.impl.DevModeServiceRegistrationRequest;
import com.fenranor.http.msg.impl.Heartbeat;
import com.fenranor.http.msg.impl.IdentityServiceResponse;
import com.fenranor.http.msg.impl.ServiceInstanceClusterLookupRequest;
import com.fenranor.http.msg.impl.ServiceInstanceClusterLookupResponse;
import com.fenranor.http.msg.impl.ServiceInstanceConfigUpdateResult;
import com.fenranor.http.msg.impl.ServiceRegistrationResponse;
import com.fenranor.lookups.ClusterInfo;
import com.fenranor.lookups.ClusterState;
import com.fenranor.lookups.payload.CompletePayload;
import com.fenranor.message.ChangeServiceInstanceState;
import com.fenranor.message.ChangeServiceLogAppenderState;
import com.fenranor.message.ChunkedMessageCollector;
import com.fenranor.message.IdentityTokenInvalidationMessage;
import com.fenranor.message.MarshallingContext;
import com.fenranor.message.MessageChunker;
import com.fenranor.message.ServiceConfigUpdateMessage;
import com.fenranor.message.ServiceLogLevelUpdateMessage;
import com.fenranor.notification.NotificationSubscription;
import com.fenranor.service.ConfigurationContainer;
import com.fenranor.service.ConfigurationItem;
import com.fenranor.service.ServiceDescriptor;
import com.fenranor.service.ServiceState;
import com.fenranor.service.boundary.Ownership;
import com.fenranor.service.boundary.ServiceAccessGroup;
import com.fenranor.service.boundary.ServiceInstanceCluster;
import com.fenranor.service.config.messaging.MessagingConfiguration;
import com.fenranor.service.config.messaging.TopicIdentifier;
import com.fenranor.service.registry.RegistryMethods;
import com.fenranor.service.utils.GSONTypeAdapterRegistrar;
import com.fenranor.service.utils.GSONUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Usage: {@code RegistryStandIn [settings.properties] [key=value ...]} (later arguments win). Settings:
 * registry.port (HTTP port, required), registry.host (default 127.0.0.1), cfx.kafka.servers and cfx.zookeeper.connect
 * (required), registry.projects (comma separated projects every cluster is accessible by, required),
 * cfx.logging.es.url (optional), registry.identity.service (default io.macaw.services/identity),
 * cfx.notification.topic (system-wide notification topic, default cfx-service-notifications).
 * <p>
 * POST / answers the registry calls, GET /state shows what was recorded, POST /command sends a management message
 * (see {@link RegistryCommand}).
 */
public class RegistryStandIn {

    private static final short PROTOCOL_VERSION = 1;

    private static final String DELIVERY_CONTENT_TYPE_HEADER = "cfx.notification.payload.delivery.content.type";

    private final String kafkaServers;
    private final Set<String> projects = new LinkedHashSet<>();
    private final String identityService;
    private final String notificationTopic;
    private final Properties platformConfiguration = new Properties();

    private final Gson gson;
    private final KeyPair keyPair;
    private final KafkaProducer<String, byte[]> producer;
    private final ChunkedMessageCollector chunkCollector = new ChunkedMessageCollector();
    private final MessageChunker chunker = new MessageChunker(PROTOCOL_VERSION, 500 * 1024);

    private final Map<String, Cluster> clusters = new LinkedHashMap<>();
    private final Map<String, Instance> instances = new LinkedHashMap<>();
    private final List<ConfigUpdateResult> configUpdateResults = new ArrayList<>();

    private static class Cluster {
        String id;
        String namespace;
        String name;
        String version;
        String serviceDescriptorJSON;
        List<NotificationSubscription> subscriptions = new ArrayList<>();
        // cluster-wide configuration: the values of the config updates that its instances applied
        Map<String, String> configuration = new LinkedHashMap<>();
    }

    private static class Instance {
        String id;
        String clusterId;
        String service;
        String host;
        String registeredAt;
        String state = "REGISTERED";
        String lastHeartbeatAt;
        int heartbeats;
        String deregisteredAt;
        Map<String, String> configUpdateInFlight;
    }

    private static class ConfigUpdateResult {
        String at;
        String instanceId;
        boolean success;
        String msg;
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq > 0) {
                settings.setProperty(arg.substring(0, eq), arg.substring(eq + 1));
            } else {
                try (Reader reader = Files.newBufferedReader(Paths.get(arg))) {
                    settings.load(reader);
                }
            }
        }
        new RegistryStandIn(settings);
    }

    private RegistryStandIn(Properties settings) throws Exception {
        String host = settings.getProperty("registry.host", "127.0.0.1");
        String port = require(settings, "registry.port");
        this.kafkaServers = require(settings, "cfx.kafka.servers");
        for (String project : require(settings, "registry.projects").split(",")) {
            if (!project.trim().isEmpty()) {
                this.projects.add(project.trim());
            }
        }
        this.identityService = settings.getProperty("registry.identity.service", "io.macaw.services/identity");
        this.notificationTopic = settings.getProperty("cfx.notification.topic", "cfx-service-notifications");

        // what every service gets merged into its configuration at registration
        this.platformConfiguration.setProperty("cfx.kafka.servers", this.kafkaServers);
        this.platformConfiguration.setProperty("cfx.zookeeper.connect", require(settings, "cfx.zookeeper.connect"));
        if (settings.getProperty("cfx.logging.es.url") != null) {
            this.platformConfiguration.setProperty("cfx.logging.es.url", settings.getProperty("cfx.logging.es.url"));
        }
        this.platformConfiguration.setProperty("cfx.notification.topic", this.notificationTopic);
        // a config update re-initialises a service from the platform configuration, and the service then
        // reports the result to the registry: so the registry's own address travels with it
        this.platformConfiguration.setProperty("cfx.service.registry.protocol", "http");
        this.platformConfiguration.setProperty("cfx.service.registry.host", host);
        this.platformConfiguration.setProperty("cfx.service.registry.port", port);

        GsonBuilder gsonBuilder = GSONUtils.defaultGsonBuilder();
        GSONTypeAdapterRegistrar.registerTypes(gsonBuilder);
        this.gson = gsonBuilder.create();
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
        keyPairGenerator.initialize(2048);
        this.keyPair = keyPairGenerator.generateKeyPair();

        Properties producerProps = new Properties();
        producerProps.put("bootstrap.servers", this.kafkaServers);
        producerProps.put("key.serializer", StringSerializer.class.getName());
        producerProps.put("value.serializer", ByteArraySerializer.class.getName());
        this.producer = new KafkaProducer<>(producerProps);

        HttpServer server = HttpServer.create(new InetSocketAddress(host, Integer.parseInt(port)), 0);
        server.createContext("/", exchange -> handle(exchange, this::answerRegistryCall));
        server.createContext("/state", exchange -> handle(exchange, body -> stateJson()));
        server.createContext("/command", exchange -> handle(exchange, this::command));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();

        Thread forwarder = new Thread(this::forwardNotifications, "notification-forwarder");
        forwarder.setDaemon(true);
        forwarder.start();
        print("Service registry stand-in listening on http://" + host + ":" + port + "/ (Kafka " + this.kafkaServers
                + ", projects " + this.projects + ", identity service " + this.identityService + ")");
    }

    private static String require(Properties settings, String key) {
        String value = settings.getProperty(key);
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException("Missing setting '" + key + "'");
        }
        return value.trim();
    }

    private interface Handler {
        String answer(String body) throws Exception;
    }

    private void handle(HttpExchange exchange, Handler handler) throws IOException {
        int status = 200;
        String answer;
        try {
            answer = handler.answer(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            status = e instanceof IllegalArgumentException ? 400 : 500;
            answer = e.toString();
            print("FAILED " + exchange.getRequestURI() + ": " + e);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    // ---- registry calls

    private String answerRegistryCall(String body) throws Exception {
        Request request = this.gson.fromJson(body, Request.class);
        RegistryMethods method = RegistryMethods.get(request.getMethod());
        Object answer = answer(method, request.getPayload(), request.getPublicServiceInstanceId());
        if (method == RegistryMethods.REGISTER_SERVICE) {
            ServiceRegistrationResponse registration = (ServiceRegistrationResponse) answer;
            // the registration completes on the instance's management topic (read from its start, so order is no matter)
            byte[] completion = marshal(out -> registration.marshal(new MarshallingContext(PROTOCOL_VERSION), out));
            send(registration.getMessagingConfiguration().getManagementTopic().getName(), completion);
        }
        // a service descriptor JSON is the answer itself, every other answer travels as JSON
        String response = answer instanceof String || answer == null ? (String) answer : this.gson.toJson(answer);
        return this.gson.toJson(sign(response));
    }

    private synchronized Object answer(RegistryMethods method, String payload, String instanceId) {
        if (method == null) {
            return failure("Unsupported registry method");
        }
        switch (method) {
            case REGISTER_SERVICE:
                return register(this.gson.fromJson(payload, DevModeServiceRegistrationRequest.class));
            case DE_REGISTER_SERVICE: {
                Instance instance = this.instances.get(instanceId);
                if (instance == null || instance.deregisteredAt != null) {
                    return failure("No registered service instance " + instanceId);
                }
                instance.deregisteredAt = Instant.now().toString();
                instance.state = "DEREGISTERED";
                print("DE-REGISTERED instance " + instanceId + " of " + instance.service);
                return success(new Response());
            }
            case HEARTBEAT: {
                Instance instance = this.instances.get(instanceId);
                if (instance == null || instance.deregisteredAt != null) {
                    return failure("No registered service instance " + instanceId);
                }
                ServiceState state = this.gson.fromJson(payload, Heartbeat.class).getServiceState();
                instance.state = String.valueOf(state);
                instance.lastHeartbeatAt = Instant.now().toString();
                instance.heartbeats++;
                print("HEARTBEAT instance " + instanceId + " of " + instance.service + " state " + state);
                return success(new Response());
            }
            case GET_IDENTITY_SERVICE_INFO: {
                Cluster identityCluster = null;
                for (Cluster cluster : liveClusters()) {
                    if ((cluster.namespace + "/" + cluster.name).equals(this.identityService)) {
                        identityCluster = cluster;
                    }
                }
                if (identityCluster == null) {
                    return failure("Identity service " + this.identityService + " has not registered");
                }
                IdentityServiceResponse response = new IdentityServiceResponse();
                response.setIdentityServiceCluster(clusterInfo(identityCluster));
                return success(response);
            }
            case LOOKUP_CACHE:
            case LOOKUP_SERVICE: {
                CompletePayload payloadAnswer = new CompletePayload();
                for (String project : this.projects) {
                    List<ClusterInfo> clusterInfos = new ArrayList<>();
                    for (Cluster cluster : liveClusters()) {
                        clusterInfos.add(clusterInfo(cluster));
                    }
                    payloadAnswer.getMap().put(project, clusterInfos);
                }
                return payloadAnswer;
            }
            case FETCH_SERVICE_DESCRIPTOR_JSON: {
                ServiceDescriptor descriptor = this.gson.fromJson(payload, ServiceDescriptor.class);
                Cluster cluster = this.clusters.get(clusterId(descriptor));
                return cluster == null ? null : cluster.serviceDescriptorJSON;
            }
            case SERVICE_INSTANCE_CLUSTER_LOOKUP: {
                String clusterId = this.gson.fromJson(payload, ServiceInstanceClusterLookupRequest.class).getServiceInstanceClusterId();
                Cluster cluster = this.clusters.get(clusterId);
                if (cluster == null) {
                    return failure("No service instance cluster " + clusterId);
                }
                ServiceInstanceCluster instanceCluster = new ServiceInstanceCluster();
                instanceCluster.setPublicIdentity(cluster.id);
                instanceCluster.setDescriptor(ServiceDescriptor.createFrom(cluster.namespace, cluster.name, cluster.version));
                List<ServiceAccessGroup> accessGroups = new ArrayList<>();
                for (String project : this.projects) {
                    accessGroups.add(new ServiceAccessGroup().setOwnership(new Ownership().setProjectId(project)));
                }
                instanceCluster.setServiceAccessGroups(accessGroups);
                ServiceInstanceClusterLookupResponse response = new ServiceInstanceClusterLookupResponse();
                response.setServiceInstanceCluster(instanceCluster);
                return success(response);
            }
            case SERVICE_INSTANCE_CONFIG_UPDATE_RESULT: {
                ServiceInstanceConfigUpdateResult result = this.gson.fromJson(payload, ServiceInstanceConfigUpdateResult.class);
                ConfigUpdateResult record = new ConfigUpdateResult();
                record.at = Instant.now().toString();
                record.instanceId = result.getServiceInstanceId();
                record.success = result.isSuccess();
                record.msg = result.getMsg();
                this.configUpdateResults.add(record);
                Instance instance = this.instances.get(result.getServiceInstanceId());
                if (instance != null && instance.configUpdateInFlight != null) {
                    if (result.isSuccess()) {
                        this.clusters.get(instance.clusterId).configuration.putAll(instance.configUpdateInFlight);
                    }
                    instance.configUpdateInFlight = null;
                }
                print("CONFIG-UPDATE-RESULT instance " + record.instanceId + (record.success ? " succeeded" : " failed: " + record.msg));
                return success(new Response());
            }
            default:
                return failure("Unsupported registry method " + method);
        }
    }

    private ServiceRegistrationResponse register(DevModeServiceRegistrationRequest request) {
        ServiceDescriptor descriptor = request.getDescriptor();
        String clusterId = request.getAssignedClusterId() != null ? request.getAssignedClusterId() : clusterId(descriptor);
        Cluster cluster = this.clusters.get(clusterId);
        if (cluster == null) {
            cluster = new Cluster();
            cluster.id = clusterId;
            cluster.namespace = descriptor.getName().getNamespace();
            cluster.name = descriptor.getName().getName();
            cluster.version = descriptor.getVersion().getActualValue();
            this.clusters.put(clusterId, cluster);
        }
        if (request.getServiceInfo() != null) {
            cluster.serviceDescriptorJSON = request.getServiceInfo().getServiceDescriptorJSON();
            cluster.subscriptions = request.getServiceInfo().getSubscriptions();
        }
        Instance instance = new Instance();
        instance.id = UUID.randomUUID().toString();
        instance.clusterId = clusterId;
        instance.service = cluster.namespace + "/" + cluster.name + "/" + cluster.version;
        instance.host = request.getHostMachineIpAddress();
        instance.registeredAt = Instant.now().toString();
        this.instances.put(instance.id, instance);

        ServiceRegistrationResponse response = new ServiceRegistrationResponse();
        response.setIdentity(instance.id);
        response.setAssignedClusterId(clusterId);
        response.setPlatformConfiguration(this.platformConfiguration);
        MessagingConfiguration messaging = new MessagingConfiguration()
                .setRequestTopic(topic("cfx-cluster-requests-" + clusterId))
                .setResponseTopic(topic("cfx-instance-responses-" + instance.id))
                .setManagementTopic(topic(managementTopic(instance.id)));
        messaging.setNotificationTopic(topic("cfx-cluster-notifications-" + clusterId));
        response.setMessagingConfiguration(messaging);
        ConfigurationContainer clusterWideConfiguration = new ConfigurationContainer();
        for (Map.Entry<String, String> entry : cluster.configuration.entrySet()) {
            ConfigurationItem item = new ConfigurationItem();
            item.setName(entry.getKey());
            item.setValue(entry.getValue());
            clusterWideConfiguration.add(item);
        }
        response.setClusterWideConfiguration(clusterWideConfiguration);
        response.setEncodedPublicKey(Base64.getEncoder().encodeToString(this.keyPair.getPublic().getEncoded()));
        print("REGISTERED instance " + instance.id + " of " + instance.service + " in cluster " + clusterId + " (host " + instance.host + ")");
        return success(response);
    }

    private static String clusterId(ServiceDescriptor descriptor) {
        return (descriptor.getName().getNamespace() + "." + descriptor.getName().getName() + "-"
                + descriptor.getVersion().getActualValue()).replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static String managementTopic(String instanceId) {
        return "cfx-instance-management-" + instanceId;
    }

    private TopicIdentifier topic(String name) {
        return new TopicIdentifier().setName(name).setPartitions(1).setMessageBrokerIP(this.kafkaServers);
    }

    // clusters with at least one instance that has not de-registered
    private List<Cluster> liveClusters() {
        Set<String> live = new LinkedHashSet<>();
        for (Instance instance : this.instances.values()) {
            if (instance.deregisteredAt == null) {
                live.add(instance.clusterId);
            }
        }
        List<Cluster> result = new ArrayList<>();
        for (String clusterId : live) {
            result.add(this.clusters.get(clusterId));
        }
        return result;
    }

    private ClusterInfo clusterInfo(Cluster cluster) {
        ClusterInfo info = new ClusterInfo().setId(cluster.id).setNamespace(cluster.namespace).setName(cluster.name)
                .setVersion(cluster.version).setState(ClusterState.AVAILABLE)
                .setRequestTopic(topic("cfx-cluster-requests-" + cluster.id))
                .setNotificationTopic(topic("cfx-cluster-notifications-" + cluster.id));
        info.addAccessibleProjects(this.projects);
        return info;
    }

    private static <T extends Response> T success(T response) {
        response.setSuccess(true);
        return response;
    }

    private static Response failure(String msg) {
        Response response = new Response();
        response.setMsg(msg);
        print("REFUSED: " + msg);
        return response;
    }

    private SignedResponseContainer sign(String response) throws GeneralSecurityException {
        SignedResponseContainer container = new SignedResponseContainer();
        container.setResponse(response);
        if (response != null) {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(this.keyPair.getPrivate());
            signature.update(response.getBytes(StandardCharsets.UTF_8));
            container.setSignature(Base64.getEncoder().encodeToString(signature.sign()));
            container.setSigned(true);
        }
        return container;
    }

    private synchronized String stateJson() {
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("instances", this.instances.values());
        state.put("clusters", this.clusters.values());
        state.put("configUpdateResults", this.configUpdateResults);
        return this.gson.toJson(state);
    }

    // ---- management messages

    // body: one word per line: <instanceId> [--as <instanceIdInMessage>] pause | resume | config k=v... |
    // loglevel LEVEL [loggerNameRegex] | appender NAME on|off | invalidate-tokens [token...] | events on|off
    private String command(String body) throws Exception {
        List<String> words = Arrays.asList(body.trim().split("\\s*\\n\\s*"));
        if (words.size() < 2) {
            throw new IllegalArgumentException("Expected: <instanceId> [--as <instanceIdInMessage>] <command> [arguments]");
        }
        Instance instance;
        synchronized (this) {
            instance = this.instances.get(words.get(0));
        }
        if (instance == null || instance.deregisteredAt != null) {
            throw new IllegalArgumentException("No registered service instance " + words.get(0));
        }
        int at = 1;
        String idInMessage = instance.id;
        if (words.get(at).equals("--as") && words.size() > 3) {
            idInMessage = words.get(at + 1);
            at += 2;
        }
        String command = words.get(at);
        List<String> arguments = words.subList(at + 1, words.size());
        String id = idInMessage;
        MarshallingContext context = new MarshallingContext(PROTOCOL_VERSION);
        byte[] message;
        switch (command) {
            case "pause":
            case "resume":
                message = marshal(out -> new ChangeServiceInstanceState().setServiceInstanceId(id)
                        .setToState(command.equals("pause") ? ServiceState.PAUSED : ServiceState.RESUMED).marshal(context, out));
                break;
            case "config":
                ConfigurationContainer configuration = new ConfigurationContainer();
                Map<String, String> values = new LinkedHashMap<>();
                for (String argument : arguments) {
                    int eq = argument.indexOf('=');
                    if (eq <= 0) {
                        throw new IllegalArgumentException("Expected key=value, got " + argument);
                    }
                    ConfigurationItem item = new ConfigurationItem();
                    item.setName(argument.substring(0, eq));
                    item.setValue(argument.substring(eq + 1));
                    configuration.add(item);
                    values.put(item.getName(), item.getValue());
                }
                message = marshal(out -> new ServiceConfigUpdateMessage().setServiceInstanceId(id)
                        .setConfigurationContainer(configuration).marshal(context, out));
                synchronized (this) {
                    instance.configUpdateInFlight = values;
                }
                break;
            case "loglevel":
                message = marshal(out -> new ServiceLogLevelUpdateMessage().setServiceInstanceId(id)
                        .setLogLevel(argument(arguments, 0).toUpperCase())
                        .setTargetLoggerName(arguments.size() > 1 ? arguments.get(1) : "").marshal(context, out));
                break;
            case "appender":
                message = marshal(out -> new ChangeServiceLogAppenderState().setServiceInstanceId(id)
                        .setTargetAppenderName(argument(arguments, 0)).setState(onOff(argument(arguments, 1))).marshal(context, out));
                break;
            case "invalidate-tokens":
                // no tokens: every cached token
                message = marshal(out -> new IdentityTokenInvalidationMessage()
                        .setAuthTokens(arguments.isEmpty() ? null : new ArrayList<>(arguments)).marshal(context, out));
                break;
            case "events":
                // EventManagementMessage has no marshal method: type 12 and the flag, as its unmarshal reads them
                boolean enabled = onOff(argument(arguments, 0));
                message = marshal(out -> {
                    out.writeShort(12);
                    out.writeBoolean(enabled);
                });
                break;
            default:
                throw new IllegalArgumentException("Unknown command " + command);
        }
        send(managementTopic(instance.id), message);
        String sent = "SENT " + command + " " + arguments + " to instance " + instance.id + " of " + instance.service
                + (id.equals(instance.id) ? "" : " naming instance " + id);
        print(sent);
        return sent;
    }

    private static String argument(List<String> arguments, int index) {
        if (arguments.size() <= index) {
            throw new IllegalArgumentException("Missing argument " + (index + 1));
        }
        return arguments.get(index);
    }

    private static boolean onOff(String value) {
        if (!value.equals("on") && !value.equals("off")) {
            throw new IllegalArgumentException("Expected on or off, got " + value);
        }
        return value.equals("on");
    }

    private interface Writer {
        void write(DataOutputStream out) throws IOException;
    }

    // a management or notification message: protocol version, then what the writer writes
    private static byte[] marshal(Writer writer) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(PROTOCOL_VERSION);
        writer.write(out);
        out.close();
        return bytes.toByteArray();
    }

    private void send(String topic, byte[] message) throws Exception {
        this.producer.send(new ProducerRecord<>(topic, message)).get();
    }

    // ---- notifications

    private void forwardNotifications() {
        Properties consumerProps = new Properties();
        consumerProps.put("bootstrap.servers", this.kafkaServers);
        consumerProps.put("group.id", "cfx-service-registry-stand-in");
        consumerProps.put("auto.offset.reset", "earliest");
        consumerProps.put("key.deserializer", ByteArrayDeserializer.class.getName());
        consumerProps.put("value.deserializer", ByteArrayDeserializer.class.getName());
        try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(consumerProps)) {
            consumer.subscribe(Collections.singleton(this.notificationTopic));
            while (true) {
                for (ConsumerRecord<byte[], byte[]> record : consumer.poll(Duration.ofSeconds(1))) {
                    try {
                        forward(record.value());
                    } catch (Exception e) {
                        print("FAILED to forward a notification: " + e);
                    }
                }
            }
        }
    }

    private void forward(byte[] data) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        in.readShort();
        short messageType = in.readShort();
        if (messageType == 7 || messageType == 8) {
            // a chunk, or the tail of a chunked message: forward the whole message once it is complete
            String chunkCorrelationId = in.readUTF();
            int number = in.readInt();
            byte[] whole;
            if (messageType == 7) {
                byte[] chunk = new byte[in.readInt()];
                in.readFully(chunk);
                whole = this.chunkCollector.collect(chunkCorrelationId, number, chunk);
            } else {
                whole = this.chunkCollector.collectTail(chunkCorrelationId, number);
            }
            if (whole != null) {
                forward(whole);
            }
            return;
        }
        if (messageType != 6) {
            print("IGNORED message of type " + messageType + " on " + this.notificationTopic);
            return;
        }
        Map<String, String> headers = new LinkedHashMap<>();
        int numHeaders = in.readShort();
        for (int i = 0; i < numHeaders; i++) {
            headers.put(in.readUTF(), in.readUTF());
        }
        String namespace = in.readUTF();
        String name = in.readUTF();
        String version = in.readUTF();
        String notificationId = in.readUTF();
        byte[] content = new byte[in.readInt()];
        in.readFully(content);

        Map<Cluster, NotificationSubscription> subscribers = new LinkedHashMap<>();
        synchronized (this) {
            for (Cluster cluster : liveClusters()) {
                for (NotificationSubscription subscription : cluster.subscriptions) {
                    // a subscription names the notification and the service that publishes it
                    if (notificationId.equals(subscription.getId()) && namespace.equals(subscription.getSubscribingServiceNameSpace())
                            && name.equals(subscription.getSubscribingServiceName())
                            && (version.equals(subscription.getSubscribingServiceVersion()) || "*".equals(subscription.getSubscribingServiceVersion()))) {
                        subscribers.put(cluster, subscription);
                    }
                }
            }
        }
        for (Map.Entry<Cluster, NotificationSubscription> subscriber : subscribers.entrySet()) {
            Map<String, String> deliveryHeaders = new LinkedHashMap<>(headers);
            String contentType = subscriber.getValue().getPayloadDeliveryContentType();
            if (contentType != null && !contentType.trim().isEmpty()) {
                deliveryHeaders.put(DELIVERY_CONTENT_TYPE_HEADER, contentType.trim());
            }
            byte[] message = marshal(out -> {
                out.writeShort(6);
                out.writeShort(deliveryHeaders.size());
                for (Map.Entry<String, String> header : deliveryHeaders.entrySet()) {
                    out.writeUTF(header.getKey());
                    out.writeUTF(header.getValue());
                }
                out.writeUTF(namespace);
                out.writeUTF(name);
                out.writeUTF(version);
                out.writeUTF(notificationId);
                out.writeInt(content.length);
                out.write(content);
            });
            String topic = "cfx-cluster-notifications-" + subscriber.getKey().id;
            for (byte[] part : this.chunker.chunk(message)) {
                send(topic, part);
            }
            print("NOTIFICATION " + notificationId + " of " + namespace + "/" + name + "/" + version + " forwarded to cluster "
                    + subscriber.getKey().id + (deliveryHeaders.containsKey(DELIVERY_CONTENT_TYPE_HEADER)
                    ? " as " + deliveryHeaders.get(DELIVERY_CONTENT_TYPE_HEADER) : ""));
        }
    }

    private static void print(String line) {
        System.out.println(Instant.now() + " " + line);
    }
}
