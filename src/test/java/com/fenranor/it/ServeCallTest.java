/*
 * Starts one runtime with calc and jsoncalc, with gson added to jsoncalc, logs one session in and
 * calls both from the outside client. The tests run in name order: j02_a, then j02_t, then j10. So
 * the calls of both j02 tests have been made when j10 reads the metrics topic, and j10's lower
 * bounds rely on them.
 */
package com.fenranor.it;

import com.fenranor.it.api.Calculator;
import com.fenranor.service.api.MethodParamType;
import com.fenranor.service.client.api.ServiceInvoker;
import com.fenranor.service.client.api.Session;
import com.fenranor.service.client.internal.BasicDetypedServiceInvoker;
import com.fenranor.service.client.internal.DetypedClientInvocationContext;
import com.fenranor.service.client.internal.ServiceCommunicator;
import com.fenranor.service.client.internal.UnsupportedServiceClientContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.json.Json;
import javax.json.JsonObject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * J2 serve a call and J10 metrics: calls from a plain program (the outside client) to services of a running runtime.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServeCallTest {

    /** A caller's view of calc with a method calc does not have. */
    public interface NotCalc {
        /**
         * Declared only on the caller's side; calling it through a calc proxy reaches a service
         * that has no such method.
         */
        int multiply(int a, int b);
    }

    private static Platform platform;
    private static UnsupportedServiceClientContext client;
    /**
     * One login, shared by all tests.
     */
    private static Session session;
    private static Path cfxHome;

    @BeforeClass
    public static void startRuntime() throws Exception {
        platform = Platform.start();
        cfxHome = platform.cfxHome("calc", "jsoncalc");
        Platform.addGson(cfxHome, "jsoncalc");
        platform.runtime(cfxHome);
        platform.awaitStarted(cfxHome, "calc", "jsoncalc");
        client = platform.client();
        session = client.login("sales", "alice", "alice-secret");
    }

    @AfterClass
    public static void stopPlatform() throws Exception {
        platform.close();
    }

    @Test
    public void j02_typedCallsAnswerResultsAndExceptions() throws Exception {
        Calculator calc = client.getServiceLocator().locateService(session, Calculator.class, "com.fenranor.it", "calc");
        assertEquals(5, calc.add(2, 3));
        assertEquals(-7, calc.add(-10, 3));
        try {
            // The service's ArithmeticException reaches the caller as itself, not wrapped.
            calc.divide(1, 0);
            fail("divide by 0 answered");
        } catch (ArithmeticException expected) {
            // the service's own exception
        }
        try {
            client.getServiceLocator().locateService(session, NotCalc.class, "com.fenranor.it", "calc").multiply(2, 3);
            fail("unknown method answered");
        } catch (UndeclaredThrowableException e) {
            // multiply declares no checked exception, so a NoSuchMethodException can only surface
            // wrapped in an UndeclaredThrowableException.
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof NoSuchMethodException);
        }
        // about twice the chunk size: sent in chunks, reassembled by the service
        assertEquals(1_000_000, calc.length(new byte[1_000_000]));
        // addLater answers through a Future: 3 + 4 = 7, allowed up to 120 s.
        assertEquals(Integer.valueOf(7), calc.addLater(3, 4).get(120, TimeUnit.SECONDS));
    }

    @Test
    public void j02_aJsonCallIsConvertedByTheServicesJsonDataConverter() throws Exception {
        // a JSON caller has no service types: the detyped invoker's communicator sends method name, type names and JSON texts
        ServiceInvoker invoker = client.getServiceLocator().locateServiceInvoker(session, "com.fenranor.it", "jsoncalc");
        // The communicator is a private field of the detyped invoker, read by reflection to send a
        // JSON call directly.
        Field field = BasicDetypedServiceInvoker.class.getDeclaredField("serviceCommunicator");
        field.setAccessible(true);
        String point = "com.fenranor.it.jsoncalc.Point";
        // move gets two Point type names, the JSON parameter type and two JSON texts; the answer
        // is expected back as JSON text.
        Object moved = ((ServiceCommunicator) field.get(invoker)).processServiceInvocation(new DetypedClientInvocationContext(session, "move",
                new DetypedClientInvocationContext.MethodDescriptor(new String[] {point, point}, MethodParamType.JSON),
                new Object[] {"{\"x\":1,\"y\":2}", "{\"x\":10,\"y\":20}"}));
        // The points are added field by field: 1 + 10 = 11 and 2 + 20 = 22.
        assertEquals("{\"x\":11,\"y\":22}", moved);
    }

    @Test
    public void j10_theMetricsTopicHoldsCountersMetersAndTheResponseTimeHistogram() throws Exception {
        // calc's start-up logged a 5-second metrics interval, so new records keep arriving while
        // the test polls.
        assertTrue("calc's own interval", platform.runtimeLog(cfxHome).contains("cfx-service-metrics every 5 seconds"));
        JsonObject metrics = Platform.await(120, () -> {
            List<String> records = platform.readTopic("cfx-service-metrics");
            // Only the newest record is looked at; a missing counter reads as 0.
            JsonObject last = records.isEmpty() ? null : Json.createReader(new StringReader(records.get(records.size() - 1))).readObject();
            // Waits until that record counts at least 5 successful invocations; the checks below
            // all run on that same record.
            return last != null && last.getJsonObject("counters").getInt("SuccessfulMethodInvocationCounter", 0) >= 5 ? last : null;
        });
        assertTrue(metrics.toString(), metrics.getJsonObject("meters").getJsonObject("MethodInvocationRate").getInt("count") >= 6);
        // The divide by zero in j02 throws, so at least one failed invocation is expected.
        assertTrue(metrics.toString(), metrics.getJsonObject("meters").getJsonObject("MethodInvocationExceptionRate").getInt("count") >= 1);
        assertTrue(metrics.toString(), metrics.getJsonObject("histograms").getJsonObject("RPCResponseTimesInNanos").getInt("count") >= 5);
        assertTrue(metrics.toString(), metrics.getJsonObject("histograms").getJsonObject("RPCResponseTimesInNanos").getJsonNumber("max").longValue() > 0);
    }
}
