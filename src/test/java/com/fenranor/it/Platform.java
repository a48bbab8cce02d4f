package com.fenranor.it;

import com.fenranor.service.client.internal.UnsupportedServiceClientContext;
import com.google.gson.Gson;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

/**
 * What the end-to-end tests run against: ZooKeeper, the Kafka broker and the registry stand-in as child processes on
 * free loopback ports, and ServiceMain as a child process on the plain class path, the way scripts/ start them.
 */
public final class Platform implements AutoCloseable {

    /**
     * The working directory of the test JVM, used as the project root for every target/, src/ and
     * stubs/ path.
     */
    public static final Path TOP = Paths.get(System.getProperty("user.dir"));

    /**
     * Built once when the class loads: target/classes plus the trimmed text of
     * target/classpath.txt. If that file can't be read, read returns an empty string and nothing
     * follows the separator.
     */
    private static final String CLASS_PATH = TOP.resolve("target/classes") + File.pathSeparator + read(TOP.resolve("target/classpath.txt")).trim();

    public final Path dir;
    /**
     * Each port is picked by a short bind to port 0 when the instance is built, before any child
     * starts.
     */
    public final int zookeeperPort = freePort();
    public final int kafkaPort = freePort();
    public final int registryPort = freePort();
    /**
     * Every started child in start order; close walks it backwards.
     */
    private final List<Process> processes = new ArrayList<>();
    private final List<UnsupportedServiceClientContext> clients = new ArrayList<>();
    private String[] registrySettings;
    private Process registry;

    private Platform() throws IOException {
        // Created under target, so each platform's logs, configs and CFXHOME trees sit apart from
        // those of other runs.
        this.dir = Files.createTempDirectory(TOP.resolve("target"), "platform");
    }

    /** Starts ZooKeeper, Kafka and the registry stand-in (extra stand-in settings as key=value). */
    public static Platform start(String... registrySettings) throws Exception {
        Platform platform = new Platform();
        // ZooKeeper listens on loopback only, keeps its data in this platform's directory and runs
        // with its admin server off.
        Path zooCfg = platform.write("zoo.cfg", "clientPort=" + platform.zookeeperPort + "\nclientPortAddress=127.0.0.1\ndataDir="
                + platform.dir.resolve("zookeeper") + "\nadmin.enableServer=false\n");
        platform.java("zookeeper", Collections.singletonMap("zookeeper.jmx.log4j.disable", "true"), Collections.emptyMap(),
                "org.apache.zookeeper.server.ZooKeeperServerMain", zooCfg.toString());
        // Kafka needs ZooKeeper reachable, so the broker starts only once this port accepts a
        // connection.
        awaitPort(platform.zookeeperPort);
        // There is a single broker, so the offsets topic uses replication factor 1. A zero
        // rebalance delay lets new consumer groups, such as readTopic's, get partitions at once.
        Path serverProperties = platform.write("server.properties", "broker.id=0\nlisteners=PLAINTEXT://127.0.0.1:" + platform.kafkaPort
                + "\nzookeeper.connect=127.0.0.1:" + platform.zookeeperPort + "\nlog.dirs=" + platform.dir.resolve("kafka")
                + "\noffsets.topic.replication.factor=1\ngroup.initial.rebalance.delay.ms=0\n");
        platform.java("kafka", Collections.emptyMap(), Collections.emptyMap(), "kafka.Kafka", serverProperties.toString());
        awaitPort(platform.kafkaPort);
        List<String> settings = new ArrayList<>(Arrays.asList("registry.port=" + platform.registryPort,
                "cfx.kafka.servers=" + platform.kafkaServers(), "cfx.zookeeper.connect=127.0.0.1:" + platform.zookeeperPort,
                "registry.projects=sales,support"));
        // Extra settings go after the four defaults; for example, start("a=b") passes five
        // arguments, ending in a=b.
        settings.addAll(Arrays.asList(registrySettings));
        platform.registrySettings = settings.toArray(new String[0]);
        platform.startRegistry();
        return platform;
    }

    /** Replaces the registry stand-in with a new one on the same port, which knows no instance and signs with a new key. */
    public void restartRegistry() throws Exception {
        this.registry.destroy();
        this.registry.waitFor();
        startRegistry();
    }

    private void startRegistry() throws Exception {
        this.registry = java("registry", Collections.emptyMap(), Collections.emptyMap(), "com.fenranor.stubs.registry.RegistryStandIn",
                this.registrySettings);
        awaitPort(this.registryPort);
    }

    public String kafkaServers() {
        return "127.0.0.1:" + this.kafkaPort;
    }

    /**
     * A CFXHOME holding the identity stand-in and the named test services: each is src/test/resources/services/NAME
     * (its service-info.xml and files) with the classes of the test packages com.fenranor.it.api and com.fenranor.it.NAME
     * (NAME without trailing digits: calc2 is a second version of calc, with calc's classes).
     */
    public Path cfxHome(String... services) throws IOException {
        // A random name lets one platform hold several CFXHOME trees side by side.
        Path cfxHome = this.dir.resolve("cfxhome-" + UUID.randomUUID());
        Files.createDirectories(cfxHome.resolve("bin"));
        Path identity = cfxHome.resolve("services/identity");
        copy(TOP.resolve("target/classes/com/fenranor/stubs/identity"), identity.resolve("com/fenranor/stubs/identity"));
        Files.copy(TOP.resolve("stubs/com/fenranor/stubs/identity/service-info.xml"), identity.resolve("service-info.xml"));
        for (String service : services) {
            Path root = cfxHome.resolve("services/" + service);
            copy(TOP.resolve("target/test-classes/services/" + service), root);
            copy(TOP.resolve("target/test-classes/com/fenranor/it/api"), root.resolve("com/fenranor/it/api"));
            // Trailing digits are stripped only for the class package. publisher2 gets the
            // services/publisher2 resources but the classes of com/fenranor/it/publisher.
            String classes = "com/fenranor/it/" + service.replaceAll("\\d+$", "");
            // copy skips a missing source, so a service without a package of its own still gets
            // its resources and the api classes.
            copy(TOP.resolve("target/test-classes/" + classes), root.resolve(classes));
        }
        return cfxHome;
    }

    /** Puts the gson jar into lib/ of the named services of cfxHome (for their json data converters). */
    public static void addGson(Path cfxHome, String... services) throws Exception {
        // Finds the jar gson was loaded from in this JVM, turning the code-source location into a
        // file path through its URI.
        Path gson = Paths.get(Gson.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        for (String service : services) {
            // lib/ is created if absent. Files.copy fails if the jar is already there, so each
            // service can be named only once per cfxHome.
            Files.copy(gson, Files.createDirectories(cfxHome.resolve("services/" + service + "/lib")).resolve(gson.getFileName()));
        }
    }

    /** Starts ServiceMain for the services of cfxHome, pointed at this platform's registry. */
    public Process runtime(Path cfxHome) throws IOException {
        // The registry port reaches the child as an environment variable, while CFXHOME and
        // module.path go in as system properties.
        Map<String, String> env = Map.of("cfx.service.registry.port", String.valueOf(this.registryPort));
        // The log name follows the CFXHOME folder name, which is how runtimeLog finds it again.
        return java("runtime-" + cfxHome.getFileName(), Map.of("CFXHOME", cfxHome.toString(),
                "module.path", TOP.resolve("src/main/modules").toString()), env, "com.fenranor.service.main.ServiceMain");
    }

    /** Waits until the runtime of cfxHome has started each named test service (version 1.0). */
    public void awaitStarted(Path cfxHome, String... services) throws Exception {
        // Every named service must have its start line in the same log; a missing one keeps the
        // poll going until the 120 s limit.
        await(120, () -> Stream.of(services)
                .allMatch(service -> runtimeLog(cfxHome).contains("com.fenranor.it/" + service + ", version=1.0]] has started")));
    }

    /** The output of a child process started by this platform, by name ("registry", "runtime-cfxhome-..."). */
    public String log(String name) {
        // Rereads the whole file each time; a missing or unreadable log yields an empty string
        // rather than an error.
        return read(this.dir.resolve(name + ".log"));
    }

    public String runtimeLog(Path cfxHome) {
        return log("runtime-" + cfxHome.getFileName());
    }

    /** The registry stand-in's record (GET /state). */
    public String registryState() throws Exception {
        return http("GET", "/state", null);
    }

    /** Sends a management message through the registry stand-in (words as RegistryCommand takes them). */
    public String command(String instanceId, String... words) throws Exception {
        List<String> all = new ArrayList<>();
        all.add(instanceId);
        all.addAll(Arrays.asList(words));
        // The body is the instance id and each word on its own line. For example, command(id,
        // "events", "off") posts three lines: id, events and off.
        return http("POST", "/command", String.join("\n", all));
    }

    /** A client context of a plain program outside the runtime, as UnsupportedServiceClientContext is used; close() closes it. */
    public UnsupportedServiceClientContext client() {
        Properties properties = new Properties();
        properties.setProperty("cfx.service.registry.host", "127.0.0.1");
        properties.setProperty("cfx.service.registry.port", String.valueOf(this.registryPort));
        properties.setProperty("cfx.service.registry.protocol", "http");
        properties.setProperty("cfx.kafka.servers", kafkaServers());
        properties.setProperty("cfx.zookeeper.connect", "127.0.0.1:" + this.zookeeperPort);
        UnsupportedServiceClientContext client = new UnsupportedServiceClientContext(properties);
        // Kept so that close can close the client before the processes it talks to are stopped.
        this.clients.add(client);
        return client;
    }

    /** Every record on a topic, as text, from its beginning. */
    public List<String> readTopic(String topic) {
        Properties properties = new Properties();
        properties.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, kafkaServers());
        // A fresh group id on each call, with earliest reset, makes every read start at the
        // topic's beginning with no offsets left from earlier reads.
        properties.put(ConsumerConfig.GROUP_ID_CONFIG, "test-reader-" + UUID.randomUUID());
        properties.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        List<String> values = new ArrayList<>();
        try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(properties, new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
            consumer.subscribe(Collections.singleton(topic));
            // Reads for at most 10 s. Once at least one record is in, two polls in a row that add
            // nothing end the loop. An empty topic is polled until time runs out, and an empty
            // list is returned.
            long end = System.currentTimeMillis() + 10_000;
            int emptyPolls = 0;
            while (System.currentTimeMillis() < end && (values.isEmpty() || emptyPolls < 2)) {
                int before = values.size();
                for (ConsumerRecord<byte[], byte[]> record : consumer.poll(Duration.ofMillis(1000))) {
                    values.add(new String(record.value(), StandardCharsets.UTF_8));
                }
                // An empty poll raises the counter and any poll with records resets it to 0, so
                // only consecutive empty polls count.
                emptyPolls = values.size() == before ? emptyPolls + 1 : 0;
            }
        }
        return values;
    }

    /** Waits (up to the given seconds) until the condition yields a non-null value, and returns it. */
    public static <T> T await(int seconds, Callable<T> condition) throws Exception {
        // Multiplying by a long keeps large second counts from overflowing int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        Exception last = null;
        while (System.currentTimeMillis() < end) {
            try {
                T value = condition.call();
                // Boolean.FALSE counts as not met, so conditions that return true or false work as
                // well as those that return a value.
                if (value != null && !Boolean.FALSE.equals(value)) {
                    return value;
                }
            } catch (Exception e) {
                // Exceptions are retried, not thrown; the last one becomes the cause of the final
                // AssertionError.
                last = e;
            }
            Thread.sleep(250);
        }
        // Reached only after the time runs out. The result is an AssertionError, so JUnit reports
        // it as a failed assertion.
        throw new AssertionError("condition not met in " + seconds + "s", last);
    }

    @Override
    public void close() throws Exception {
        // Clients are closed first, while the broker and registry they use are still running.
        for (UnsupportedServiceClientContext client : this.clients) {
            client.close();
        }
        // Going backwards stops the latest children first, so runtimes stop before the registry,
        // Kafka and ZooKeeper that start() launched.
        for (int i = this.processes.size() - 1; i >= 0; i--) {
            Process process = this.processes.get(i);
            process.destroy();
            try {
                // Each child gets 20 s to exit after destroy before it is killed.
                if (!process.waitFor(20, java.util.concurrent.TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                }
            } catch (InterruptedException e) {
                process.destroyForcibly();
                // Restores the interrupt flag after forcing the child down; the loop still goes on
                // to the remaining children.
                Thread.currentThread().interrupt();
            }
        }
    }

    private Process java(String name, Map<String, String> systemProperties, Map<String, String> env, String mainClass, String... args) throws IOException {
        // Children run with the same java as the test JVM, a 512 MB heap cap and the shared
        // CLASS_PATH.
        List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Xmx512m", "-cp", CLASS_PATH));
        // System properties must come before the main class, since anything after it reaches main
        // as an argument.
        systemProperties.forEach((key, value) -> command.add("-D" + key + "=" + value));
        command.add(mainClass);
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(this.dir.resolve(name + ".log").toFile());
        // env is added to the environment inherited from the test JVM rather than replacing it.
        builder.environment().putAll(env);
        Process process = builder.start();
        this.processes.add(process);
        return process;
    }

    private String http(String method, String path, String body) throws Exception {
        // A null body sends no body, which registryState's GET relies on.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + this.registryPort + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 becomes an exception that carries the answer's body.
        if (response.statusCode() != 200) {
            throw new IllegalStateException(method + " " + path + " answered " + response.statusCode() + ": " + response.body());
        }
        return response.body();
    }

    private Path write(String name, String content) throws IOException {
        // Writes under this platform's directory, creating the file or replacing one of the same
        // name.
        return Files.write(this.dir.resolve(name), content.getBytes(StandardCharsets.UTF_8));
    }

    private static void copy(Path from, Path to) throws IOException {
        // A missing source, or one that is not a directory, is skipped without error.
        if (!Files.isDirectory(from)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk yields the start path first and each directory before its contents. So
            // from maps onto to itself, and every directory exists before files are copied into
            // it.
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    // Without options, Files.copy fails if the target file already exists.
                    Files.copy(path, target);
                }
            }
        }
    }

    private static String read(Path path) {
        try {
            return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            // Port 0 lets the operating system pick a free port. The socket closes right after,
            // leaving the port for a child to bind later.
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void awaitPort(int port) throws Exception {
        // Polls for up to 60 s until a connection succeeds; a refused connection throws and await
        // tries again.
        await(60, () -> {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return true;
            }
        });
    }
}
