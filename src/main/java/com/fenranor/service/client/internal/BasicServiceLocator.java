/*
 * Resolves a named, versioned service to a cluster and returns a client for it: either a dynamic
 * proxy of the caller's interface or a detyped ServiceInvoker. The constructor reads the retry
 * settings once from the client properties, and every RetryBasedServiceLookup this locator creates
 * receives them. Overloads fill in defaults such as the latest version selector, no affinity or no
 * session, and then delegate to the full-argument variants. Those variants take the project id
 * from the session's ownership (the affinity overload without a session passes none), look up a
 * ClusterInfo, and wrap it in a KafkaBasedServiceCommunicator bound to the shared KafkaContext. A
 * lookup that yields no cluster is reported as ServiceLookupException.
 */
package com.fenranor.service.client.internal;

import com.fenranor.lookups.ClusterInfo;
import com.fenranor.service.boundary.Ownership;
import com.fenranor.service.client.api.ServiceInvoker;
import com.fenranor.service.client.api.ServiceLocator;
import com.fenranor.service.client.api.ServiceLookupAffinity;
import com.fenranor.service.client.api.Session;
import com.fenranor.service.client.api.VersionSelector;
import com.fenranor.service.client.internal.kafka.KafkaBasedServiceCommunicator;
import com.fenranor.service.client.internal.kafka.KafkaContext;
import com.fenranor.service.client.internal.service.registry.ServiceRegistry;

import java.lang.reflect.Proxy;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasicServiceLocator implements ServiceLocator {

    private static final Logger logger = LoggerFactory.getLogger(BasicServiceLocator.class);
    /**
     * Property keys that only the constructor reads; both values are trimmed and parsed with
     * Integer.parseInt, and the wait is in whole seconds.
     */
    private static final String KEY_MAX_LOOKUP_ATTEMPTS = "cfx.service.client.max-service-lookup-attempts";
    private static final String KEY_MIN_WAIT_IN_SECONDS_BETWEEN_LOOKUP_RETRY = "cfx.service.client.min-wait-between-retries-seconds";

    private final KafkaContext kafkaContext;
    private final ServiceRegistry serviceRegistry;
    private final Properties clientContextProperties;
    /**
     * Null when the attempts key is absent or its value does not parse; every lookup this locator
     * starts uses this same instance.
     */
    private final RetryBasedServiceLookup.RetryConfig lookupRetryConfig;

    public BasicServiceLocator(KafkaContext kafkaContext, ServiceRegistry serviceRegistry, Properties clientContextProperties) {
       this.kafkaContext = kafkaContext;
       this.serviceRegistry = serviceRegistry;
       // A null properties argument becomes an empty set, so the reads below need no null checks,
       // and no retry config is built.
       this.clientContextProperties = (clientContextProperties == null) ? new Properties() : clientContextProperties;
       RetryBasedServiceLookup.RetryConfig retryConfig = null;
       // The attempts key alone switches on retry parsing. For example, attempts " 5 " with no
       // wait key gives RetryConfig(5, 30), while attempts "five" is logged and leaves the config
       // null.
       if (this.clientContextProperties.get(KEY_MAX_LOOKUP_ATTEMPTS) != null) {
            // retry based lookup has been enabled
            String attempts = this.clientContextProperties.getProperty(KEY_MAX_LOOKUP_ATTEMPTS).trim();
            Integer maxAttempts = null;
            try {
                maxAttempts = Integer.parseInt(attempts);
            } catch (NumberFormatException nfe) {
                logger.error("Ignoring value " + attempts  +" for " + KEY_MAX_LOOKUP_ATTEMPTS + " since it's invalid");
            }
            if (maxAttempts != null) {
                String minWaitBetweenRetries = this.clientContextProperties.getProperty(KEY_MIN_WAIT_IN_SECONDS_BETWEEN_LOOKUP_RETRY);
                if (minWaitBetweenRetries != null) {
                    try {
                        // A malformed wait value such as "10s" lands in the catch below, which
                        // keeps the parsed attempt count and uses the 30-second default.
                        retryConfig = new RetryBasedServiceLookup.RetryConfig(maxAttempts, Integer.parseInt(minWaitBetweenRetries.trim()));
                    } catch (NumberFormatException nfe) {
                        logger.error("Ignoring value " + minWaitBetweenRetries +" for " + KEY_MIN_WAIT_IN_SECONDS_BETWEEN_LOOKUP_RETRY + " since it's invalid");
                        // defaulting to 30 seconds between retries
                        retryConfig = new RetryBasedServiceLookup.RetryConfig(maxAttempts, 30);
                    }
                } else {
                    // defaulting to 30 seconds between retries
                    retryConfig = new RetryBasedServiceLookup.RetryConfig(maxAttempts, 30);
                }
            }
        }
        this.lookupRetryConfig = retryConfig;
    }

    @Override
    public <T> T locateService(Class<T> serviceType, String serviceNamespace, String serviceName) {
        return locateService(serviceType, serviceNamespace, serviceName, VersionSelector.latestVersionSelector());
    }

    @Override
    public <T> T locateService(Class<T> serviceType, String serviceNamespace, String serviceName, VersionSelector versionSelector) {
        return locateService(null, serviceType, serviceNamespace, serviceName, versionSelector);
    }

    @Override
    public <T> T locateService(Session session, Class<T> serviceType, String serviceNamespace, String serviceName) {
        return locateService(session, serviceType, serviceNamespace, serviceName, VersionSelector.latestVersionSelector());
    }

    @Override
    public <T> T locateService(Session session, Class<T> serviceType, String serviceNamespace, String serviceName, VersionSelector versionSelector) {
        // do a lookup, create a service communicator and associate it with each method interceptor
        Ownership ownership = OwnershipHelper.getOwnership(this.kafkaContext.getClientContext(), session);
        String projectId = ownership.getProjectId();

        // The project id of the session's user scopes the lookup; OwnershipHelper rejects a null
        // session before any lookup takes place.
        ClusterInfo chosenCluster = doLookup(projectId, serviceNamespace, serviceName, versionSelector, null);
        // Each call builds its own communicator for the chosen cluster, so two proxies for the
        // same service never share one.
        ServiceCommunicator serviceCommunicator = new KafkaBasedServiceCommunicator(this.kafkaContext, chosenCluster);
        ServiceInvocationHandler serviceInvocationHandler = new ServiceInvocationHandler(session, serviceCommunicator);
        // The proxy implements only serviceType and is defined in that type's class loader. Every
        // call on it, including equals, hashCode and toString, goes to the handler. The unchecked
        // cast holds because the proxy implements exactly that interface.
        return (T) Proxy.newProxyInstance(serviceType.getClassLoader(), new Class[]{serviceType}, serviceInvocationHandler);
    }

    @Override
    public <T> T locateService(Class<T> serviceType, String serviceNamespace, String serviceName, VersionSelector versionSelector, ServiceLookupAffinity serviceLookupAffinity) {
        // There is no session here, so no project id is derived: namespace, name, version selector
        // and affinity alone drive the lookup, and the handler carries a null session.
        String projectId = null;

        ClusterInfo chosenCluster = doLookup(projectId, serviceNamespace, serviceName, versionSelector, serviceLookupAffinity);
        ServiceCommunicator serviceCommunicator = new KafkaBasedServiceCommunicator(this.kafkaContext, chosenCluster);
        ServiceInvocationHandler serviceInvocationHandler = new ServiceInvocationHandler(null, serviceCommunicator);
        return (T) Proxy.newProxyInstance(serviceType.getClassLoader(), new Class[]{serviceType}, serviceInvocationHandler);
    }

    @Override
    public <T> T locateService(Session session, Class<T> serviceType, String serviceNamespace, String serviceName, VersionSelector versionSelector, ServiceLookupAffinity serviceLookupAffinity) {
        // do a lookup, create a service communicator and associate it with each method interceptor
        Ownership ownership = OwnershipHelper.getOwnership(this.kafkaContext.getClientContext(), session);
        String projectId = ownership.getProjectId();

        ClusterInfo chosenCluster = doLookup(projectId, serviceNamespace, serviceName, versionSelector, serviceLookupAffinity);
        ServiceCommunicator serviceCommunicator = new KafkaBasedServiceCommunicator(this.kafkaContext, chosenCluster);
        ServiceInvocationHandler serviceInvocationHandler = new ServiceInvocationHandler(session, serviceCommunicator);
        return (T) Proxy.newProxyInstance(serviceType.getClassLoader(), new Class[]{serviceType}, serviceInvocationHandler);
    }

    @Override
    public ServiceInvoker locateServiceInvoker(String serviceNamespace, String serviceName, VersionSelector versionSelector) {
        return locateServiceInvoker(null, serviceNamespace, serviceName, versionSelector);
    }

    @Override
    public ServiceInvoker locateServiceInvoker(String serviceNamespace, String serviceName) {
        return locateServiceInvoker(serviceNamespace, serviceName, VersionSelector.latestVersionSelector());
    }

    @Override
    public ServiceInvoker locateServiceInvoker(Session session, String serviceNamespace, String serviceName, VersionSelector versionSelector) {
        return locateServiceInvoker(session, serviceNamespace, serviceName, versionSelector, null);
    }

    @Override
    public ServiceInvoker locateServiceInvoker(Session session, String serviceNamespace, String serviceName, VersionSelector versionSelector, ServiceLookupAffinity affinity) {
        Ownership ownership = OwnershipHelper.getOwnership(this.kafkaContext.getClientContext(), session);
        String projectId = ownership.getProjectId();
        // Performs the same lookup and null check as doLookup, inlined here. The chosen cluster is
        // also handed to BasicDetypedServiceInvoker, together with the client context, the
        // registry, the new communicator and the session.
        RetryBasedServiceLookup retryBasedServiceLookup = new RetryBasedServiceLookup(projectId, serviceNamespace, serviceName, versionSelector, affinity, this.lookupRetryConfig);
        ClusterInfo chosenCluster = retryBasedServiceLookup.lookup();
        if (chosenCluster == null) {
            throw new ServiceLookupException(serviceNamespace, serviceName);
        }
        ServiceCommunicator serviceCommunicator = new KafkaBasedServiceCommunicator(this.kafkaContext, chosenCluster);
        return new BasicDetypedServiceInvoker(this.kafkaContext.getClientContext(), serviceRegistry, serviceCommunicator, session, chosenCluster);
    }

    @Override
    public ServiceInvoker locateServiceInvoker(Session session, String serviceNamespace, String serviceName) {
        return locateServiceInvoker(session, serviceNamespace, serviceName, VersionSelector.latestVersionSelector());
    }

    /**
     * Shared lookup step for the proxy-returning overloads. It builds a one-shot
     * RetryBasedServiceLookup with this locator's retry config and turns a null result into
     * ServiceLookupException naming the namespace and service, so callers never receive a null
     * cluster.
     */
    protected ClusterInfo doLookup(String projectId, String serviceNamespace, String serviceName, VersionSelector versionSelector, ServiceLookupAffinity serviceLookupAffinity) {
        RetryBasedServiceLookup retryBasedServiceLookup = new RetryBasedServiceLookup(projectId, serviceNamespace, serviceName, versionSelector, serviceLookupAffinity, this.lookupRetryConfig);
        ClusterInfo chosenCluster = retryBasedServiceLookup.lookup();
        if (chosenCluster == null) {
            throw new ServiceLookupException(serviceNamespace, serviceName);
        }
        return chosenCluster;
    }
}
