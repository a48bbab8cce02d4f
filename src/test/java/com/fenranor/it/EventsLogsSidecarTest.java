/*
 * Integration tests of events, log shipping and sidecar services on one runtime that holds calc,
 * the publisher and a sidecar service. Class setup starts two loopback HTTP listeners first,
 * because their ports go into a platform property and into the sidecar's service-info.xml before
 * the runtime starts. The log store keeps every shipped document in logDocuments, and the sidecar
 * records each call in sidecarCalls. Tests run in name order and share the runtime, client and
 * session; j12 counts log lines, so each of its steps waits for a count before moving on.
 */
package com.fenranor.it;

import com.fenranor.it.api.Calculator;
import com.fenranor.it.api.Publisher;
import com.fenranor.service.api.MethodParamType;
import com.fenranor.service.client.api.ServiceInvoker;
import com.fenranor.service.client.api.Session;
import com.fenranor.service.client.internal.BasicDetypedServiceInvoker;
import com.fenranor.service.client.internal.DetypedClientInvocationContext;
import com.fenranor.service.client.internal.ServiceCommunicator;
import com.fenranor.service.client.internal.UnsupportedServiceClientContext;
import com.fenranor.service.client.internal.kafka.KafkaEventStore;
import com.fenranor.service.client.internal.kafka.KafkaMessageSender;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.json.Json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * J11 events, J12 log shipping, J13 sidecar services: calc, the publisher and a sidecar service (no implementation
 * class) in one runtime, the log store and the sidecar being HTTP listeners of this test on loopback.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventsLogsSidecarTest {

    /**
     * The message the runtime logs when the client's division by zero on calc fails; the brackets
     * in it are why count quotes its pattern.
     */
    private static final String CALC_FAILURE = "Invocation on service ServiceDescriptor [name=com.fenranor.it/calc, version=1.0] from a non-service caller failed";

    /**
     * Listener threads write these lists and test threads read them, hence copy-on-write lists.
     */
    private static final List<JsonObject> logDocuments = new CopyOnWriteArrayList<>();
    private static final List<String> sidecarCalls = new CopyOnWriteArrayList<>();
    private static HttpServer logStore;
    private static HttpServer sidecar;
    private static Platform platform;
    private static Path cfxHome;
    private static UnsupportedServiceClientContext client;
    private static Session session;
    private static String calcInstance;

    @BeforeClass
    public static void startRuntime() throws Exception {
        logStore = listen(exchange -> {
            // the bulk body: an action line, then the log document
            String[] lines = body(exchange).split("\n");
            // Odd lines are documents: four lines give documents at indexes 1 and 3, and a
            // trailing action line without a document is skipped.
            for (int i = 1; i < lines.length; i += 2) {
                logDocuments.add(JsonParser.parseString(lines[i]).getAsJsonObject());
            }
            // Documents are kept whatever the path, but only /_bulk gets a reply, a no-errors
            // body; any other path gets a 404.
            return exchange.getRequestURI().getPath().equals("/_bulk") ? "{\"errors\":false}" : null;
        });
        sidecar = listen(exchange -> {
            String params = body(exchange);
            sidecarCalls.add(exchange.getRequestURI().getPath() + " " + params);
            // Every call body is parsed as an int array, and only /add answers, with the sum:
            // [2,3] gives "5".
            int[] numbers = new Gson().fromJson(params, int[].class);
            return exchange.getRequestURI().getPath().equals("/add") ? String.valueOf(numbers[0] + numbers[1]) : null;
        });
        // The log store URL is passed as a platform property, so the runtime ships its logs to
        // this test's listener.
        platform = Platform.start("cfx.logging.es.url=http://127.0.0.1:" + logStore.getAddress().getPort());
        cfxHome = platform.cfxHome("calc", "sidecar", "publisher");
        Path serviceInfo = cfxHome.resolve("services/sidecar/service-info.xml");
        // The SIDECAR_URL placeholder in the sidecar's service-info.xml is replaced with the
        // loopback listener's address before the runtime reads the file.
        Files.write(serviceInfo, new String(Files.readAllBytes(serviceInfo), StandardCharsets.UTF_8)
                .replace("SIDECAR_URL", "http://127.0.0.1:" + sidecar.getAddress().getPort()).getBytes(StandardCharsets.UTF_8));
        // the json data converters of the sidecar and the publisher need gson
        Platform.addGson(cfxHome, "sidecar", "publisher");
        platform.runtime(cfxHome);
        platform.awaitStarted(cfxHome, "calc", "sidecar", "publisher");
        // The calc instance id from the registry is the target of the management commands in j12.
        calcInstance = registeredInstance("service", "com.fenranor.it/calc/1.0").get("id").getAsString();
        client = platform.client();
        session = client.login("sales", "alice", "alice-secret");
    }

    @AfterClass
    public static void stopPlatform() throws Exception {
        platform.close();
        logStore.stop(0);
        sidecar.stop(0);
    }

    @Test
    public void j11_aCallAndTheNotificationItPublishesLeaveTheirEventsOnTheEventsTopic() throws Exception {
        client.getServiceLocator().locateService(session, Publisher.class, "com.fenranor.it", "publisher").publish("order.placed", 42);
        String publisher = registeredInstance("service", "com.fenranor.it/publisher/1.0").get("id").getAsString();
        Map<String, JsonObject> events = Platform.await(120, () -> {
            List<JsonObject> all = platform.readTopic("macaw-events").stream()
                    .map(value -> JsonParser.parseString(value).getAsJsonObject()).collect(Collectors.toList());
            // The client's send event to the publisher anchors the search, and null is returned
            // until that event is on the topic.
            JsonObject send = all.stream().filter(event -> event.get("event-type").getAsString().equals("api-invocation-cs")
                    && target(event, "service-name").equals("publisher")).findFirst().orElse(null);
            if (send == null) {
                return null;
            }
            // the same call, seen by the client and by the publisher (whose token check at the identity service shares the correlation id)
            Map<String, JsonObject> byType = all.stream().filter(event -> event.get("correlation-id").equals(send.get("correlation-id"))
                    && (event.has("notification-id") || target(event, "service-name").equals("publisher") || target(event, "service-instance-id").equals(publisher)))
                    .collect(Collectors.toMap(event -> event.get("event-type").getAsString(), Function.identity(), (a, b) -> a));
            // All five event types must be present before the map is returned.
            return byType.size() == 5 ? byType : null;
        });
        assertEquals(Arrays.asList("api-invocation-cc", "api-invocation-cs", "api-invocation-sc", "api-invocation-sr", "notification-published"),
                events.keySet().stream().sorted().collect(Collectors.toList()));
        // These checks tie the events to the call: the user in the caller context, the publisher
        // instance as target, a success result, and the notification's id and publisher.
        assertEquals("alice", events.get("api-invocation-cs").getAsJsonObject("caller-context").get("user").getAsString());
        assertEquals(publisher, target(events.get("api-invocation-sr"), "service-instance-id"));
        assertEquals("success", events.get("api-invocation-sc").getAsJsonObject("result").get("status").getAsString());
        JsonObject notification = events.get("notification-published");
        assertEquals("order.placed", notification.get("notification-id").getAsString());
        assertEquals(publisher, notification.getAsJsonObject("publisher-context").get("service-instance-id").getAsString());
    }

    @Test
    public void j11_anEventWithoutACorrelationIdIsStoredToo() throws Exception {
        Properties producer = new Properties();
        producer.put("bootstrap.servers", platform.kafkaServers());
        producer.put("key.serializer", StringSerializer.class.getName());
        producer.put("value.serializer", ByteArraySerializer.class.getName());
        // The sender is built only from these producer settings and is started before use; finally
        // closes it even when store fails.
        KafkaMessageSender sender = new KafkaMessageSender(null, producer);
        sender.start();
        try {
            // The event has no correlation-id at all and must still be written to the topic.
            new KafkaEventStore("uncorrelated-events", sender).store(Json.createObjectBuilder().add("event-type", "notification-published").build());
        } finally {
            sender.close();
        }
        // The topic holds exactly that one record, unchanged.
        assertEquals(Arrays.asList("{\"event-type\":\"notification-published\"}"), platform.readTopic("uncorrelated-events"));
    }

    @Test
    public void j12_logEventsReachTheLogStoreAndTheAppenderStopsAndStartsAgain() throws Exception {
        // The store receives calc's start message; its instance field must match a registered
        // instance whose cluster id and host equal the document's cluster and host.
        JsonObject started = Platform.await(60, () -> logDocuments.stream()
                .filter(document -> document.get("message").getAsString().startsWith("Calculator started as")).findFirst().orElse(null));
        JsonObject instance = registeredInstance("id", started.get("instance").getAsString());
        assertEquals(instance.get("clusterId"), started.get("cluster"));
        assertEquals(instance.get("host"), started.get("host"));

        // the debug line that precedes the appender's state change tells when the message is being applied
        platform.command(calcInstance, "loglevel", "DEBUG", ".*ManagementTopicMessageProcessor");
        Platform.await(60, () -> platform.runtimeLog(cfxHome).contains("Successfully porcessed service log level config message"));
        platform.command(calcInstance, "appender", "ES", "off");
        // A count of 1 marks the request that turns the appender off, so the next failure is
        // logged only after that change is being applied.
        Platform.await(60, () -> count(platform.runtimeLog(cfxHome), "received a log appender state change request") == 1);
        failCalcCall();
        // The failure logged while the appender is off must reach the runtime log before the
        // appender is turned back on.
        Platform.await(60, () -> count(platform.runtimeLog(cfxHome), CALC_FAILURE) == 1);
        platform.command(calcInstance, "appender", "ES", "on");
        // A count of 2 marks the second state change, the one that turns the appender back on.
        Platform.await(60, () -> count(platform.runtimeLog(cfxHome), "received a log appender state change request") == 2);
        failCalcCall();
        // Waits until the second failure's document arrives at the store.
        Platform.await(60, () -> logDocuments.stream().anyMatch(document -> document.get("message").getAsString().equals(CALC_FAILURE)));
        // documents are shipped in the order they were logged: the failure logged while the appender was off never came
        assertEquals(2, count(platform.runtimeLog(cfxHome), CALC_FAILURE));
        assertEquals(1, logDocuments.stream().filter(document -> document.get("message").getAsString().equals(CALC_FAILURE)).count());
    }

    @Test
    public void j13_aServiceWithoutImplementationClassAnswersThroughItsSidecar() throws Exception {
        // a binary caller: the json data converter turns the parameters into JSON and the answer back into an int
        assertEquals(5, calculator("sidecar").add(2, 3));
        // a JSON caller: parameters and answer stay JSON
        ServiceInvoker invoker = client.getServiceLocator().locateServiceInvoker(session, "com.fenranor.it", "sidecar");
        // The JSON-typed call needs the invoker's private communicator, which is read by
        // reflection; the call goes straight to processServiceInvocation with the JSON strings
        // "20" and "22" as parameters.
        Field communicator = BasicDetypedServiceInvoker.class.getDeclaredField("serviceCommunicator");
        communicator.setAccessible(true);
        Object answer = ((ServiceCommunicator) communicator.get(invoker)).processServiceInvocation(new DetypedClientInvocationContext(session, "add",
                new DetypedClientInvocationContext.MethodDescriptor(new String[]{"int", "int"}, MethodParamType.JSON), new Object[]{"20", "22"}));
        // The sidecar's body comes back as the JSON string "42", not converted to an int.
        assertEquals("42", answer);
        // Both callers reach the sidecar with the same compact JSON array body, in call order.
        assertEquals(Arrays.asList("/add [2,3]", "/add [20,22]"), sidecarCalls);
        // start logs the base URL; the listener address has no trailing slash, so it matches as
        // written.
        assertTrue(platform.runtimeLog(cfxHome).contains("Service com.fenranor.it/sidecar forwards its calls to the sidecar at http://127.0.0.1:"
                + sidecar.getAddress().getPort()));
    }

    /**
     * Searches the registry state's instances array for the first instance whose field key has the
     * given string value; no match fails the test with an AssertionError.
     */
    private static JsonObject registeredInstance(String key, String value) throws Exception {
        return StreamSupport.stream(JsonParser.parseString(platform.registryState()).getAsJsonObject().getAsJsonArray("instances").spliterator(), false)
                .map(JsonElement::getAsJsonObject).filter(instance -> instance.get(key).getAsString().equals(value)).findFirst().orElseThrow(AssertionError::new);
    }

    private static Calculator calculator(String service) {
        return client.getServiceLocator().locateService(session, Calculator.class, "com.fenranor.it", service);
    }

    /**
     * Dividing by zero on calc must fail with an ArithmeticException at the client; any answer
     * fails the test.
     */
    private static void failCalcCall() {
        try {
            calculator("calc").divide(1, 0);
            fail("division by zero answered");
        } catch (ArithmeticException expected) {
            // logged by the runtime
        }
    }

    /**
     * A missing or JSON-null field reads as an empty string, so the stream filters can compare it
     * without null checks.
     */
    private static String target(JsonObject event, String key) {
        JsonElement value = event.getAsJsonObject("target-service-context").get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /**
     * Counts the occurrences of part: the quoted pattern treats it literally and limit -1 keeps
     * trailing empty pieces, so "abab" split on "ab" gives three pieces, which is two occurrences.
     */
    private static int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    private static String body(HttpExchange exchange) throws IOException {
        // Reads the whole request body as UTF-8.
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** An HTTP listener on a free loopback port: the handler's answer is the body, none is a 404. */
    private static HttpServer listen(Answer answer) throws IOException {
        // Port 0 lets the system pick a free loopback port, which is read back later through
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = answer.answer(exchange);
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A null answer gives 404 and anything else gives 200; a length of -1 tells the server
            // that no body follows, which is also the case for an empty answer.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * A handler that may throw IOException while reading the request, which
     * java.util.function.Function doesn't allow.
     */
    private interface Answer {
        String answer(HttpExchange exchange) throws IOException;
    }
}
