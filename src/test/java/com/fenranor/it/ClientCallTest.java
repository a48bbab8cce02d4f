/*
 * Integration tests of service calls against one runtime that holds calc 1.0, calc 2.0 and the
 * caller service. Class setup starts the platform, waits for the startup marker file and then for
 * each service's started line in the runtime log, and logs in once. Every test shares that client,
 * session and caller proxy.
 */
package com.fenranor.it;

import com.fenranor.it.api.Calculator;
import com.fenranor.it.api.Caller;
import com.fenranor.service.client.api.ServiceLocator;
import com.fenranor.service.client.api.Session;
import com.fenranor.service.client.internal.ServiceLookupException;
import com.fenranor.service.client.internal.UnsupportedServiceClientContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * J3 call another service (the caller service calls calc 1.0 and 2.0), J4 call from outside the runtime (this test
 * process), J14 registry access and runtime features for service code.
 */
public class ClientCallTest {

    private static Platform platform;
    private static Path cfxHome;
    private static UnsupportedServiceClientContext client;
    private static Session session;
    private static Caller caller;

    @BeforeClass
    public static void startRuntime() throws Exception {
        platform = Platform.start();
        cfxHome = platform.cfxHome("calc", "calc2", "caller");
        platform.runtime(cfxHome);
        Platform.await(120, () -> Files.exists(cfxHome.resolve("bin/startup.completed")));
        // After the marker appears, each service's own started line is waited for, each with its
        // own 60-second limit.
        for (String service : new String[] {"calc, version=1.0", "calc, version=2.0", "caller, version=1.0"}) {
            Platform.await(60, () -> platform.runtimeLog(cfxHome).contains("[name=com.fenranor.it/" + service + "] started."));
        }
        client = platform.client();
        session = client.login("sales", "alice", "alice-secret");
        // The caller proxy is located with the session; the locator refuses to work without a
        // valid one, as a later test shows.
        caller = client.getServiceLocator().locateService(session, Caller.class, "com.fenranor.it", "caller");
    }

    @AfterClass
    public static void stopPlatform() throws Exception {
        platform.close();
    }

    @Test
    public void j4_aProgramOutsideTheRuntimeLogsInAndCallsAService() throws Exception {
        Calculator calc = client.getServiceLocator().locateService(session, Calculator.class, "com.fenranor.it", "calc");
        // No version is named here: 105 for 2+3 matches the 103 that the unversioned call returns
        // for 1+2 in the j3 test, not the plain sum that version 1.0 gives.
        assertEquals(105, calc.add(2, 3));
    }

    @Test
    public void j3_aServiceCallsTheLatestOrAFixedVersionSyncAndThroughAFuture() throws Exception {
        assertEquals("103/103", caller.addOnCalc(null, 1, 2));
        // Naming version 1.0 gives the plain sum, 3 for 1+2.
        assertEquals("3/3", caller.addOnCalc("1.0", 1, 2));
    }

    @Test
    public void j3_aMissingServiceRaisesServiceLookupExceptionAfterTheConfiguredRetries() throws Exception {
        try {
            caller.addOnMissingService(1, 2);
            fail();
        } catch (ServiceLookupException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("'absent'"));
        }
        String log = platform.runtimeLog(cfxHome);
        // The runtime log shows the retries: the lookup of absent in project sales logs its second
        // of three attempts before the exception reaches the client.
        assertTrue(log, log.contains("name=absent] not found for project sales (attempt 2 of 3)"));
    }

    @Test
    public void locatingNeedsASessionOfTheClientContext() throws Exception {
        ServiceLocator locator = client.getServiceLocator();
        try {
            // With no session argument and none established, the locator throws
            // IllegalStateException.
            locator.locateService(Calculator.class, "com.fenranor.it", "calc");
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("no CFX session currently established"));
        }
        Session loggedOut = client.login("sales", "alice", "alice-secret");
        // A logged-out session no longer belongs to the client context, so passing it is refused
        // with IllegalArgumentException.
        loggedOut.logout();
        try {
            locator.locateService(loggedOut, Calculator.class, "com.fenranor.it", "calc");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("doesn't belong in client context"));
        }
    }

    @Test
    public void j14_serviceCodeCallsTheRegistryAndHasTheLockerContextAndTheCacheFeature() throws Exception {
        // The expected string holds the caller's cluster name, the projects sales and support, and
        // the locker and cache markers.
        assertEquals("com.fenranor.it.caller-1.0 [sales, support] locker cache", caller.describeOwnCluster());
    }
}
