package com.fenranor.it;

import com.fenranor.it.api.Calculator;
import com.fenranor.message.ChangeServiceInstanceState;
import com.fenranor.message.MarshallingContext;
import com.fenranor.service.ServiceState;
import com.fenranor.service.client.internal.UnsupportedServiceClientContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * J7 management: messages on calc's management topic, sent through the registry stand-in's command line, observed on
 * calc, in the runtime log and in the registry's record. (Log level by logger-name pattern and appender on/off:
 * EventsLogsSidecarTest.j12.)
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ManagementTest {

    private static Platform platform;
    private static Path cfxHome;
    private static UnsupportedServiceClientContext client;
    private static Calculator calc;
    /**
     * Set once in startRuntime and shared by every test; instance is the id calc logged at start
     * and the target of every command.
     */
    private static String instance;

    @BeforeClass
    public static void startRuntime() throws Exception {
        platform = Platform.start();
        cfxHome = platform.cfxHome("calc");
        platform.runtime(cfxHome);
        // Polls the whole log every 250 ms for up to 120 s. The regex takes the first non-space
        // run after the start message, and a null result keeps the wait going until that line
        // appears.
        instance = Platform.await(120, () -> {
            Matcher matcher = Pattern.compile("Calculator started as (\\S+)").matcher(platform.runtimeLog(cfxHome));
            return matcher.find() ? matcher.group(1) : null;
        });
        client = platform.client();
        calc = client.getServiceLocator().locateService(client.login("sales", "alice", "alice-secret"), Calculator.class, "com.fenranor.it", "calc");
    }

    @AfterClass
    public static void stopPlatform() throws Exception {
        platform.close();
    }

    @Test
    public void j7a_pauseStopsTakingCallsAndResumeTakesThemAgain() throws Exception {
        platform.command(instance, "pause");
        // Waits for the listener to stop before calling, so the call below cannot be served before
        // the pause takes hold.
        Platform.await(60, () -> log().contains("Stopped listening on request topic of service instance " + instance));
        Future<Integer> sum = calc.addLater(1, 2);
        // The call is held back rather than failed: it must not answer within 5 s while paused,
        // yet the same future yields 1 + 2 = 3 once resume is sent.
        assertThrows(TimeoutException.class, () -> sum.get(5, TimeUnit.SECONDS));
        platform.command(instance, "resume");
        assertEquals(Integer.valueOf(3), sum.get(120, TimeUnit.SECONDS));
    }

    @Test
    public void j7b_aConfigUpdateReinitialisesTheServiceAndTheRegistryRecordsTheResult() throws Exception {
        platform.command(instance, "config", "calc.offset=100");
        // The lambda rereads the state and returns it only once the record shows a successful
        // result for this instance; until then null keeps await polling.
        String state = Platform.await(120, () -> platform.registryState().contains("\"instanceId\":\"" + instance + "\",\"success\":true")
                ? platform.registryState() : null);
        assertTrue(state, state.contains("\"configuration\":{\"calc.offset\":\"100\"}"));
        assertTrue(log().contains("Calculator initialized with offset 100"));
        // With the offset applied, 1 + 2 + 100 = 103.
        assertEquals(103, calc.add(1, 2));
    }

    @Test
    public void j7c_aMessageForAnotherInstanceIsRejected() throws Exception {
        // --as makes the message name another-instance while it still goes to calc, so calc must
        // log the mismatch and skip the pause.
        platform.command(instance, "--as", "another-instance", "pause");
        Platform.await(60, () -> log().contains("Service instance id another-instance passed in the state change message doesn't correspond to the current service instance"));
        // calc still answers, and still with j7b's offset, so the pause was not applied.
        assertEquals(103, calc.add(1, 2));
    }

    @Test
    public void j7d_eventGenerationSwitchesOffAndOn() throws Exception {
        platform.command(instance, "events", "off");
        Platform.await(60, () -> log().contains("Event generation is now disabled"));
        assertEquals(4, calc.divide(8, 2));
        platform.command(instance, "events", "on");
        Platform.await(60, () -> log().contains("Event generation is now enabled"));
        assertEquals(3, calc.length(new byte[3]));
        // calc's "received" events: the call made while on is there, the one made while off (published before it) is not
        List<String> events = Platform.await(120, () -> {
            // Each try rereads the topic from its beginning with a fresh consumer group, so
            // records seen in earlier tries are read again.
            List<String> all = platform.readTopic("macaw-events");
            return all.stream().anyMatch(event -> received(event, "length")) ? all : null;
        });
        assertFalse(events.stream().anyMatch(event -> received(event, "divide")));
    }

    @Test
    public void j7e_aStateChangeToStoppingThatIsWrittenCanBeRead() throws Exception {
        // Writes a STOPPING message with marshalling context 1 into memory and reads it back, with
        // no runtime involved.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ChangeServiceInstanceState().setServiceInstanceId(instance).setToState(ServiceState.STOPPING)
                .marshal(new MarshallingContext((short) 1), new DataOutputStream(bytes));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // A leading short comes before the message body and is consumed here, so unmarshal starts
        // right after it.
        assertEquals(4, in.readShort());
        assertEquals(ServiceState.STOPPING, ChangeServiceInstanceState.unmarshal(new MarshallingContext((short) 1), in).getToState());
    }

    private static boolean received(String event, String method) {
        // Matches the JSON text by substrings. The method name is checked with its closing quote,
        // so "add" would not match an addLater event.
        return event.contains("\"api-invocation-sr\"") && event.contains("\"service-api-name\":\"" + method + "\"");
    }

    /**
     * Reads the whole log file on each call, so lines from earlier tests count too; an unreadable
     * file reads as empty.
     */
    private static String log() {
        return platform.runtimeLog(cfxHome);
    }
}
