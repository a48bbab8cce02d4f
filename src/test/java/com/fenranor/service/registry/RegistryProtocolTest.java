package com.fenranor.service.registry;

import com.fenranor.http.msg.SignedResponseContainer;
import com.fenranor.http.msg.impl.ServiceInstanceConfigUpdateResult;
import com.fenranor.http.msg.impl.ServiceRegistrationResponse;
import com.fenranor.registry.access.RetryPolicies;
import com.fenranor.registry.access.RetryPolicy;
import com.fenranor.registry.access.ServiceApiConnector;
import com.fenranor.registry.access.ServiceApiConnectorException;
import com.fenranor.service.ServiceInfoInternalBuilder;
import com.fenranor.service.ServiceInfoInternal;
import com.fenranor.service.api.Service;
import com.fenranor.service.api.ServiceException;
import com.fenranor.service.client.internal.service.registry.ServiceRegistryImpl;
import com.fenranor.service.config.StringValue;
import com.fenranor.service.impl.ConfigurationImpl;
import com.fenranor.service.impl.ServiceControllerImpl;
import com.fenranor.service.impl.ServiceDeploymentEnv;
import com.fenranor.service.utils.GSONUtils;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import io.macaw.service.common.env.MacawEnvironmentUtil;
import io.macaw.service.sidecar.impl.DefaultServiceSidecar;

import org.junit.After;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The registry protocol (DESIGN.md 4) against a registry double on loopback: signed answers are verified, unsigned
 * ones refused, posts are retried as the retry policy says.
 */
public class RegistryProtocolTest {

    private final Gson gson = GSONUtils.defaultGsonBuilder().create();
    /**
     * Holds the arrival time (nanoTime) of each post, used to count attempts and measure retry
     * gaps. The server thread writes it while the test thread reads it.
     */
    private final List<Long> attempts = new ArrayList<>();
    /**
     * Holds the request bodies in arrival order.
     */
    private final List<String> bodies = new ArrayList<>();
    private HttpServer registry;

    @After
    public void stopRegistry() {
        // Null when a test failed before any registry was started.
        if (registry != null) {
            registry.stop(0);
        }
    }

    // answers HTTP 500 to the first `failures` posts, then 200 with `answer`
    private void startRegistry(int failures, String answer) throws Exception {
        // Port 0 takes any free port, and registryProps reads the port actually bound.
        registry = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        registry.createContext("/", exchange -> {
            synchronized (attempts) {
                attempts.add(System.nanoTime());
                bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            // The size includes the post just recorded. With failures=2, posts 1 and 2 get 500 and
            // post 3 gets 200.
            boolean ok = attempts.size() > failures;
            byte[] body = (ok ? answer : "down").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(ok ? 200 : 500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        registry.start();
    }

    /**
     * Only valid once startRegistry has run, since the port comes from the live server.
     */
    private Properties registryProps() {
        Properties props = new Properties();
        props.setProperty("cfx.service.registry.host", "127.0.0.1");
        props.setProperty("cfx.service.registry.port", String.valueOf(registry.getAddress().getPort()));
        props.setProperty("cfx.service.registry.protocol", "http");
        return props;
    }

    /**
     * Kept from the last register() call so later steps can use the public key it received.
     */
    private ServiceControllerImpl controller;

    // a registration answered with a good signature, a bad one, or (null) none
    private ServiceRegistrationResponse register(Boolean goodSignature) throws Exception {
        // A fresh RSA key pair is made per call, and its public key travels inside the answer.
        // Once the answer is accepted, the controller must hold a public key.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        ServiceRegistrationResponse answer = new ServiceRegistrationResponse();
        answer.setSuccess(true);
        answer.setIdentity("instance-1");
        answer.setEncodedPublicKey(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        SignedResponseContainer container = new SignedResponseContainer();
        container.setSigned(goodSignature != null);
        container.setResponse(gson.toJson(answer));
        if (goodSignature != null) {
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(keys.getPrivate());
            // The signature covers the UTF-8 bytes of the exact response string. A valid signature
            // over "another answer" must still fail for this response.
            signer.update((goodSignature ? container.getResponse() : "another answer").getBytes(StandardCharsets.UTF_8));
            container.setSignature(Base64.getEncoder().encodeToString(signer.sign()));
        }
        startRegistry(0, gson.toJson(container));

        ConfigurationImpl config = registryConfig();
        ServiceInfoInternal info = ServiceInfoInternalBuilder.newBuilder("tf", "svc", "1.0").build();
        @SuppressWarnings("unchecked")
        Class<Service> serviceClass = (Class<Service>) (Class<?>) DefaultServiceSidecar.class;
        controller = new ServiceControllerImpl(serviceClass, getClass().getClassLoader(),
                info.getDescriptor(), info, () -> { });
        ServiceRegistrationHandler handler =
                new ServiceRegistrationHandler(new ServiceDeploymentEnv(MacawEnvironmentUtil.createEnvVariablesProvider()));
        handler.initialize(config);
        try {
            ServiceRegistrationResponse response = handler.register(info, controller);
            assertNotNull(controller.getPublicKey());
            return response;
        } finally {
            // The handler is destroyed even when register throws, as the refusal cases expect.
            handler.destroy();
        }
    }

    @Test
    public void aSignedRegistrationAnswerIsAcceptedOnlyWhenItsSignatureMatches() throws Exception {
        assertEquals("instance-1", register(true).getIdentity());
        // The first post must name the REGISTER_SERVICE method.
        assertTrue(bodies.get(0), bodies.get(0).contains("\"method\":\"REGISTER_SERVICE\""));
        // register starts a new server each time, so the old one is stopped first.
        stopRegistry();
        attempts.clear();
        try {
            register(false);
            fail("a registration answer with a bad signature was accepted");
        } catch (ServiceException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("signature"));
        }
        stopRegistry();
        try {
            register(null);
            fail("an unsigned registration answer was accepted");
        } catch (ServiceException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("not signed"));
        }
    }

    @Test
    public void onceRegisteredUnsignedAnswersAreRefused() throws Exception {
        register(true);
        stopRegistry();
        // setSigned is never called, so this answer comes unsigned. Each of the three clients
        // below must refuse it after a registration.
        SignedResponseContainer unsigned = new SignedResponseContainer();
        unsigned.setResponse("{\"success\":true}");
        startRegistry(0, gson.toJson(unsigned));

        ServiceDeRegistrationHandler deregistration = new ServiceDeRegistrationHandler();
        deregistration.initialize(registryConfig());
        // Deregistration uses the key obtained by the signed registration.
        assertThrows(IllegalStateException.class, () -> deregistration.deregister("instance-1", controller.getPublicKey()));
        ServiceInstanceConfigUpdateResultHandler configUpdateResult = new ServiceInstanceConfigUpdateResultHandler();
        configUpdateResult.initialize(registryConfig());
        assertThrows(IllegalStateException.class, () -> configUpdateResult.processServiceInstanceClusterConfiguration(controller,
                new ServiceInstanceConfigUpdateResult()));
        ServiceRegistryImpl serviceRegistry = new ServiceRegistryImpl();
        serviceRegistry.init(registryProps());
        assertThrows(ServiceApiConnectorException.class, () -> serviceRegistry.lookupCache("instance-1", controller.getPublicKey()));
        deregistration.destroy();
        configUpdateResult.destroy();
        serviceRegistry.destroy();
    }

    private ConfigurationImpl registryConfig() {
        ConfigurationImpl config = new ConfigurationImpl();
        registryProps().forEach((k, v) -> config.setValue((String) k, new StringValue((String) v)));
        return config;
    }

    /**
     * The registry fails the first `failures` posts with 500. The post either returns "ok" or,
     * once retries run out, fails with a message naming 500. The arrival times are returned, and
     * the server is stopped so the next call can start its own.
     */
    private List<Long> post(int failures, RetryPolicy policy) throws Exception {
        startRegistry(failures, "ok");
        ServiceApiConnector connector = ServiceApiConnector.from(registryProps());
        connector.initialize(false, null);
        try {
            assertEquals("ok", connector.post(null, "{}", policy));
        } catch (ServiceApiConnectorException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("500"));
        } finally {
            connector.destroy();
            stopRegistry();
        }
        List<Long> result = new ArrayList<>(attempts);
        attempts.clear();
        return result;
    }

    /**
     * Gives the whole milliseconds between attempt i-1 and attempt i, with the remainder dropped.
     */
    private static long gapMs(List<Long> times, int i) {
        return (times.get(i) - times.get(i - 1)) / 1_000_000;
    }

    @Test
    public void postsAreRetriedAsThePolicySays() throws Exception {
        // With noretry, one post is made despite five failures. multipleTimes(3, 20) gives up
        // after 3 attempts, and with only 2 failures, 5 allowed attempts stop at the first
        // success.
        assertEquals(1, post(5, RetryPolicies.noretry()).size());
        assertEquals(3, post(5, RetryPolicies.multipleTimes(3, 20)).size());
        assertEquals("succeeds on the third attempt", 3, post(2, RetryPolicies.multipleTimes(5, 20)).size());

        // Four attempts against nine failures. The waits are checked only as lower bounds: at
        // least 100, then 200, then 250, the cap, since a sleep may overrun but must not fall
        // short.
        List<Long> times = post(9, RetryPolicies.exponentialBackoff(100, 250, 4));
        assertEquals(4, times.size());
        assertTrue("waits " + gapMs(times, 1) + ", " + gapMs(times, 2) + ", " + gapMs(times, 3),
                gapMs(times, 1) >= 100 && gapMs(times, 2) >= 200 && gapMs(times, 3) >= 250
                        && gapMs(times, 2) > gapMs(times, 1));
        // delayBeforeNextAttempt(3) must return the 250 cap instead of a larger grown delay.
        assertEquals("the wait is capped", 250, RetryPolicies.exponentialBackoff(100, 250, 4).delayBeforeNextAttempt(3));
    }
}
