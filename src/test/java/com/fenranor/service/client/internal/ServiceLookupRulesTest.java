/*
 * Drives RetryBasedServiceLookup against the shared LookupCache, which is fed before each test by
 * an in-memory registry fake. Project sales holds calc 1.9, 1.10, 2.0, an unavailable 4.0 and
 * other 5.0; project support holds calc 3.0. The fake counts every cache load and can add a late
 * cluster at a chosen load, so tests can check how often a miss reloads. A separate test checks
 * that InvocationContext hands a result to a waiter that has not yet taken the result lock.
 */
package com.fenranor.service.client.internal;

import com.fenranor.http.msg.Message;
import com.fenranor.http.msg.impl.IdentityServiceResponse;
import com.fenranor.lookups.ClusterInfo;
import com.fenranor.lookups.ClusterState;
import com.fenranor.lookups.payload.CompletePayload;
import com.fenranor.registry.access.RetryPolicy;
import com.fenranor.service.ServiceDescriptor;
import com.fenranor.service.client.api.VersionSelector;
import com.fenranor.service.client.internal.service.registry.LookupCache;
import com.fenranor.service.client.internal.service.registry.ServiceRegistry;
import com.fenranor.service.registry.RegistryMethods;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * RetryBasedServiceLookup over the LookupCache: which version is chosen, and how a miss is retried; and how a
 * caller waits for the result of its invocation.
 */
public class ServiceLookupRulesTest {

    /**
     * JUnit creates a new test instance per method, so each test gets a fresh fake and its own
     * load count.
     */
    private final Registry registry = new Registry();

    @Before
    public void startLookupCache() {
        this.registry.add("sales", cluster("calc", "1.9"), cluster("calc", "1.10"), cluster("calc", "2.0"),
                cluster("calc", "4.0").setState(ClusterState.UNAVAILABLE), cluster("other", "5.0"));
        this.registry.add("support", cluster("calc", "3.0"));
        // Starts the singleton cache with instance id "test-instance" and no public key; stopping
        // it in @After keeps one test's cache out of the next.
        LookupCache.getInstance().start(this.registry, "test-instance", null);
    }

    @After
    public void stopLookupCache() {
        LookupCache.getInstance().stop();
    }

    @Test
    public void latestOrFixedVersionOfTheProjectsAvailableClusters() {
        // Latest is 2.0 because the unavailable 4.0 and the support project's 3.0 are not
        // candidates; fixed "*" behaves like latest.
        assertEquals("2.0", lookup("calc", VersionSelector.latestVersionSelector(), null));
        assertEquals("2.0", lookup("calc", VersionSelector.fixedVersionSelector("*"), null));
        assertEquals("1.10", lookup("calc", VersionSelector.fixedVersionSelector("1.10"), null));
        // "1.9.0" matches 1.9, so a missing trailing zero part compares equal; 3.0 exists only in
        // another project and 4.0 is unavailable, so both give null.
        assertEquals("1.9", lookup("calc", VersionSelector.fixedVersionSelector("1.9.0"), null));
        assertNull(lookup("calc", VersionSelector.fixedVersionSelector("3.0"), null));
        assertNull(lookup("calc", VersionSelector.fixedVersionSelector("4.0"), null));
    }

    @Test
    public void aMissReloadsTheCacheOncePerAttempt() {
        // Loads are counted from this point on, so loads made while starting the cache do not
        // affect the checks.
        int loads = this.registry.loads;
        // Without a retry config a miss costs one reload; RetryConfig(3, 0) costs three more, 1 +
        // 3 = 4 in all.
        assertNull(lookup("absent", VersionSelector.latestVersionSelector(), null));
        assertEquals(loads + 1, this.registry.loads);
        assertNull(lookup("absent", VersionSelector.latestVersionSelector(), new RetryBasedServiceLookup.RetryConfig(3, 0)));
        assertEquals(loads + 4, this.registry.loads);

        // registered while the lookup retries: found by the reload of its second attempt
        this.registry.lateClusterFromLoad = this.registry.loads + 2;
        // The count goes from loads + 4 to loads + 5 on the first attempt, still missing, and to
        // loads + 6, where the fake adds late 1.0; no third attempt runs.
        assertEquals("1.0", lookup("late", VersionSelector.latestVersionSelector(), new RetryBasedServiceLookup.RetryConfig(3, 0)));
        assertEquals(loads + 6, this.registry.loads);
    }

    /**
     * The test holds the result lock, starts the waiter, and waits until it is BLOCKED entering
     * that lock, then publishes the result while still holding it. The waiter must return that
     * result once it gets the lock instead of waiting out its timeout.
     */
    @Test
    public void aResultPublishedBeforeTheWaiterHoldsTheLockEndsTheWait() throws Exception {
        InvocationContext context = new InvocationContext(null, "add", null) {};
        Field resultLock = InvocationContext.class.getDeclaredField("resultLock");
        resultLock.setAccessible(true);
        FutureTask<Object> waiter = new FutureTask<>(() -> context.awaitResult(60000));
        Thread waiterThread = new Thread(waiter);
        // A daemon thread, so a waiter stuck in its wait cannot keep the JVM alive after the test.
        waiterThread.setDaemon(true);
        synchronized (resultLock.get(context)) {
            waiterThread.start();
            // Polls until the waiter is blocked on the monitor, which proves it reached the lock
            // before the result was published.
            while (waiterThread.getState() != Thread.State.BLOCKED) {
                Thread.sleep(1);
            }
            context.resultAvailable(() -> "done");
        }
        assertEquals("done", waiter.get(5, TimeUnit.SECONDS));
    }

    /**
     * Looks up name in project sales and namespace com.fenranor.it, and returns the chosen
     * cluster's version, or null when nothing is found.
     */
    private static String lookup(String name, VersionSelector versionSelector, RetryBasedServiceLookup.RetryConfig retryConfig) {
        ClusterInfo cluster = new RetryBasedServiceLookup("sales", "com.fenranor.it", name, versionSelector, null, retryConfig).lookup();
        return cluster == null ? null : cluster.getVersion();
    }

    /**
     * Id is name-version, for example calc-1.9; state is AVAILABLE unless a caller overrides it.
     */
    private static ClusterInfo cluster(String name, String version) {
        return new ClusterInfo().setId(name + "-" + version).setNamespace("com.fenranor.it").setName(name).setVersion(version)
                .setState(ClusterState.AVAILABLE);
    }

    /**
     * Only lookupCache is served; the other registry calls throw UnsupportedOperationException,
     * and init and destroy do nothing.
     */
    private static final class Registry implements ServiceRegistry {

        private final Map<String, List<ClusterInfo>> clusters = new HashMap<>();
        private int loads;
        /**
         * The load number at which the late cluster is added; MAX_VALUE keeps that from happening
         * unless a test lowers it.
         */
        private int lateClusterFromLoad = Integer.MAX_VALUE;

        void add(String project, ClusterInfo... projectClusters) {
            this.clusters.computeIfAbsent(project, p -> new ArrayList<>()).addAll(Arrays.asList(projectClusters));
        }

        @Override
        public CompletePayload lookupCache(String serviceInstanceId, PublicKey publicKey) {
            this.loads++;
            if (this.loads == this.lateClusterFromLoad) {
                // The cluster is added before the payload is built, so this very load already
                // contains it.
                add("sales", cluster("late", "1.0"));
            }
            CompletePayload payload = new CompletePayload();
            // putAll copies the map entries, but each project's list stays shared with the fake.
            payload.getMap().putAll(this.clusters);
            return payload;
        }

        @Override
        public void init(Properties props) {
        }

        @Override
        public void destroy() {
        }

        @Override
        public IdentityServiceResponse getIdentityServiceInfo(String serviceInstanceId, RetryPolicy retryPolicy) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getServiceDescriptorJSON(ServiceDescriptor descriptor, String serviceInstanceId, RetryPolicy retryPolicy) {
            throw new UnsupportedOperationException();
        }

        @Override
        public <T> T callRegistry(RegistryMethods method, Message message, Class<T> responseType, String serviceInstanceId, PublicKey publicKey,
                                  RetryPolicy retryPolicy) {
            throw new UnsupportedOperationException();
        }
    }
}
