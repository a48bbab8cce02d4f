/*
 * Integration tests of the runtime lifecycle: deployment and start, heartbeats to the registry,
 * and stop with de-registration. The runtime started in class setup is shared, so the
 * name-ascending order matters. The empty-home test runs before the deploy test, the heartbeat
 * test needs the runtime still up, and j9 destroys it, which leaves j9b to start its own runtime.
 */
package com.fenranor.it;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * J1 deploy and start, J8 heartbeats, J9 stop (also when the registry refuses the de-registration): the runtime
 * started as scripts/runtime.sh starts it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeployTest {

    private static Platform platform;
    private static Path cfxHome;
    private static Process runtime;

    @BeforeClass
    public static void startRuntime() throws Exception {
        platform = Platform.start();
        cfxHome = platform.cfxHome("calc", "broken", "nokey");
        runtime = platform.runtime(cfxHome);
    }

    @AfterClass
    public static void stopPlatform() throws Exception {
        platform.close();
    }

    @Test
    public void j1_deploysAndStartsServicesAndLogsTheFailedOnes() throws Exception {
        // Both waits must pass before the log is read, so that the assertions see the deployment
        // outcome of all three services.
        Platform.await(90, () -> Files.exists(cfxHome.resolve("bin/startup.completed")));
        Platform.await(60, () -> platform.runtimeLog(cfxHome).contains("Calculator started as"));
        String log = platform.runtimeLog(cfxHome);
        assertTrue(log, log.contains("Failed to deploy service at " + cfxHome.resolve("services/broken")));
        assertTrue(log, log.contains("Failed to deploy service at " + cfxHome.resolve("services/nokey")));
        assertTrue(log, log.contains("Calculator initialized with offset 0"));
        String state = platform.registryState();
        assertTrue(state, state.contains("com.fenranor.it/calc") && state.contains("io.macaw.services/identity"));
        // A service that failed to deploy must not be registered, while calc and the identity
        // service must be.
        assertFalse(state, state.contains("com.fenranor.it/nokey"));
    }

    @Test
    public void j1_anEmptyServicesFolderHasNothingToDeploy() throws Exception {
        // createDirectories returns the services folder, and its parent is the home given to the
        // runtime.
        Path empty = Files.createDirectories(platform.dir.resolve("empty-home/services")).getParent();
        Process process = platform.runtime(empty);
        // With nothing to deploy, the runtime exits on its own within 60 seconds; a false return
        // fails the test.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertTrue(platform.runtimeLog(empty).contains("No services available for deployment"));
    }

    @Test
    public void j8_theRegistryReceivesHeartbeatsWithTheServiceState() throws Exception {
        // Allows up to 150 seconds for both a heartbeat and calc's UP state to appear in the
        // registry log.
        Platform.await(150, () -> platform.log("registry").contains("HEARTBEAT instance")
                && platform.log("registry").contains("com.fenranor.it/calc/1.0 state UP"));
    }

    @Test
    public void j9_stoppingTheRuntimeDeregistersAndStopsTheServices() throws Exception {
        // destroy asks the process to terminate; its stop path must then log the calc stop,
        // de-register the instance and remove the startup marker.
        runtime.destroy();
        assertTrue(runtime.waitFor(60, TimeUnit.SECONDS));
        assertTrue(platform.runtimeLog(cfxHome).contains("Calculator stopped"));
        Platform.await(10, () -> platform.log("registry").contains("DE-REGISTERED instance"));
        assertFalse(Files.exists(cfxHome.resolve("bin/startup.completed")));
    }

    @Test
    public void j9b_aServiceIsStoppedEvenWhenItsDeregistrationFails() throws Exception {
        Path home = platform.cfxHome("calc");
        Process process = platform.runtime(home);
        Platform.await(120, () -> platform.runtimeLog(home).contains("Calculator started as"));
        // Restarting the registry while calc runs makes the de-registration at stop fail, and the
        // log must show that failure alongside the calc stop.
        platform.restartRegistry();
        process.destroy();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        String log = platform.runtimeLog(home);
        assertTrue(log, log.contains("Failed to de-register service instance") && log.contains("Calculator stopped"));
    }
}
