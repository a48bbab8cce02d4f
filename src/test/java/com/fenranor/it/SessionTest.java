package com.fenranor.it;

import com.fenranor.it.api.Calculator;
import com.fenranor.it.sessions.SessionProbe;
import com.fenranor.service.client.api.LoginException;
import com.fenranor.service.client.api.Session;
import com.fenranor.service.client.internal.UnsupportedServiceClientContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * J5 sessions: login, renew, logout and token invalidation through the outside client, and the sessions a service
 * calls on with (its caller's, its daemon user's).
 */
public class SessionTest {

    private static Platform platform;
    private static Path cfxHome;
    private static UnsupportedServiceClientContext client;

    @BeforeClass
    public static void startRuntime() throws Exception {
        platform = Platform.start();
        cfxHome = platform.cfxHome("calc", "sessions");
        platform.runtime(cfxHome);
        // Files.exists returns false until the marker is written, which keeps await polling.
        Platform.await(120, () -> Files.exists(cfxHome.resolve("bin/startup.completed")));
        client = platform.client();
    }

    @AfterClass
    public static void stopPlatform() throws Exception {
        platform.close();
    }

    @Test
    public void j5_loginCarriesUserProjectAndTenantToTheServiceAndBadLoginsAreRefused() throws Exception {
        // whoAmI answers user/project/tenant as the service sees the caller.
        assertEquals("alice/sales/acme", calc(client.login("sales", "alice", "alice-secret")).whoAmI());
        // A wrong password and a user the login refuses in this project fail with different
        // exception types.
        assertThrows(LoginException.class, () -> client.login("sales", "alice", "wrong"));
        assertThrows(IllegalArgumentException.class, () -> client.login("sales", "bob", "bob-secret"));
    }

    @Test
    public void j5_renewGivesAWorkingSessionAndRevokesTheOldTokenAndLogoutEndsTheSession() throws Exception {
        Session old = client.login("support", "alice", "alice-secret");
        assertEquals("alice/support/acme", calc(old).whoAmI());
        // renew returns a new session; afterwards the renewed one works and the old token is
        // refused with the message checked below.
        Session renewed = old.renew();
        assertEquals("alice/support/acme", calc(renewed).whoAmI());
        Exception refused = assertThrows(Exception.class, () -> calc(old).whoAmI());
        assertTrue(String.valueOf(refused), String.valueOf(refused).contains("session token is unknown, revoked or expired"));
        renewed.logout();
        // After logout the renewed session is refused too, and the runtime logs the logout.
        assertThrows(Exception.class, () -> calc(renewed).whoAmI());
        assertTrue(platform.runtimeLog(cfxHome).contains("User alice logged out"));
    }

    @Test
    public void j5_aServiceCallsOnWithItsCallersSessionOrAsItsDaemonUser() throws Exception {
        SessionProbe probe = probe(client.login("support", "bob", "bob-secret"));
        // false makes the probe call calc with its caller's session; true makes it call as its
        // daemon user in the sales project.
        assertEquals("bob/support/acme", probe.calcWhoAmI(false));
        assertEquals("daemon-sales/sales/acme", probe.calcWhoAmI(true));
    }

    @Test
    public void j5_tokenInvalidationMakesTheNextCallCheckItsTokenAgain() throws Exception {
        Session alice = client.login("sales", "alice", "alice-secret");
        Session bob = client.login("support", "bob", "bob-secret");
        // Calls through the probe first, so both tokens have been confirmed once before the counts
        // are taken.
        String aliceToken = probe(alice).callerToken();
        probe(bob).callerToken();
        int aliceChecks = checks("alice");
        int bobChecks = checks("bob");
        calc(alice).whoAmI();
        calc(bob).whoAmI();
        // Calls with tokens confirmed once already leave both counts where they were.
        assertEquals(aliceChecks, checks("alice"));
        assertEquals(bobChecks, checks("bob"));

        String calcInstance = instanceOf("com.fenranor.it/calc");
        // Invalidating one token: only that user's next call is checked again, so the first user's
        // count becomes aliceChecks + 1 while bobChecks stays.
        platform.command(calcInstance, "invalidate-tokens", aliceToken);
        Platform.await(60, () -> platform.runtimeLog(cfxHome).contains("1 auth tokens are invalidated"));
        calc(alice).whoAmI();
        calc(bob).whoAmI();
        assertEquals(aliceChecks + 1, checks("alice"));
        assertEquals(bobChecks, checks("bob"));

        // With no token named, every cached token goes, so both next calls are checked. This gives
        // aliceChecks + 2 in total and bobChecks + 1.
        platform.command(calcInstance, "invalidate-tokens");
        Platform.await(60, () -> platform.runtimeLog(cfxHome).contains("All cached auth tokens have been invalidated"));
        calc(alice).whoAmI();
        calc(bob).whoAmI();
        assertEquals(aliceChecks + 2, checks("alice"));
        assertEquals(bobChecks + 1, checks("bob"));
    }

    private static Calculator calc(Session session) {
        return client.getServiceLocator().locateService(session, Calculator.class, "com.fenranor.it", "calc");
    }

    private static SessionProbe probe(Session session) {
        return client.getServiceLocator().locateService(session, SessionProbe.class, "com.fenranor.it", "sessions");
    }

    // how often the identity stand-in has confirmed a token of the user
    private static int checks(String user) {
        // \b keeps the user name from matching a longer name that begins with it; the whole log is
        // scanned on each call.
        Matcher matcher = Pattern.compile("Token check: valid token of user " + user + "\\b").matcher(platform.runtimeLog(cfxHome));
        int count = 0;
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    private static String instanceOf(String service) throws Exception {
        // Returns the id of the first entry in the record's instances array whose service starts
        // with the name plus a slash. For example, com.fenranor.it/calc/ matches calc's entry but
        // not calc2's.
        for (JsonElement instance : JsonParser.parseString(platform.registryState()).getAsJsonObject().getAsJsonArray("instances")) {
            JsonObject object = instance.getAsJsonObject();
            if (object.get("service").getAsString().startsWith(service + "/")) {
                return object.get("id").getAsString();
            }
        }
        // No match is a test failure rather than a null.
        throw new AssertionError("no instance of " + service);
    }
}
