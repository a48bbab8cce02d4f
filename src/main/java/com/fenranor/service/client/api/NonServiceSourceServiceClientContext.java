/*
 * Gives code running outside the service runtime a ServiceClientContext: the constructor builds,
 * in order, an internal client context, a started event generator, a Kafka context listening on a
 * response topic named after the client id, the service registry, a service locator, an identity
 * service locator factory, the shared lookup cache and a locker context. Failures while
 * initializing the registry or fetching identity service information close what was already built
 * before rethrowing. login authenticates through the identity cluster the registry named,
 * registers the session, picks a project and checks the user's roles allow it. Operations reserved
 * for services throw or return null, and close shares closeQuietly with the constructor's failure
 * paths.
 */
package com.fenranor.service.client.api;

import com.fenranor.http.msg.impl.IdentityServiceResponse;
import com.fenranor.lookups.ClusterInfo;
import com.fenranor.registry.access.ServiceApiConnectorException;
import com.fenranor.service.ServiceDescriptor;
import com.fenranor.service.client.internal.BasicServiceLocator;
import com.fenranor.service.client.internal.ClientSession;
import com.fenranor.service.client.internal.IdentityServiceLocatorFactory;
import com.fenranor.service.client.internal.LockerContextImpl;
import com.fenranor.service.client.internal.NonServiceInternalClientContext;
import com.fenranor.service.client.internal.ServiceCommunicator;
import com.fenranor.service.client.internal.ServiceInvocationHandler;
import com.fenranor.service.client.internal.kafka.EventGenerator;
import com.fenranor.service.client.internal.kafka.KafkaBasedServiceCommunicator;
import com.fenranor.service.client.internal.kafka.KafkaContext;
import com.fenranor.service.client.internal.kafka.KafkaEventStore;
import com.fenranor.service.client.internal.service.registry.LookupCache;
import com.fenranor.service.client.internal.service.registry.ServiceRegistry;
import com.fenranor.service.client.internal.service.registry.ServiceRegistryImpl;
import com.fenranor.service.client.internal.session.SessionInfo;
import com.fenranor.service.config.messaging.TopicIdentifier;

import http.macaw.io.schema.identity.service.rev150707.IdentityService;
import http.macaw.io.schema.identity.service.rev150707.IdentityServiceException;
import http.macaw.io.schema.identity.service.rev150707.Organization;
import http.macaw.io.schema.identity.service.rev150707.Token;

import java.lang.reflect.Proxy;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client context for a program that runs outside the service runtime. Its properties carry the service registry
 * address (cfx.service.registry.host/.port/.protocol), cfx.kafka.servers and cfx.zookeeper.connect; responses come
 * back on a response topic of its own. The no-arg constructor reads them from the system properties.
 */
public class NonServiceSourceServiceClientContext implements ServiceClientContext, AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(NonServiceSourceServiceClientContext.class);

    /**
     * The client id is appended to this prefix, so client id abc gives the response topic
     * cfx-client-responses-abc.
     */
    private static final String RESPONSE_TOPIC_NAME_PREFIX = "cfx-client-responses-";

    /**
     * Never null, because the constructor substitutes an empty Properties; this same object is
     * returned by getConfigProperties and handed to the registry and every locator built here.
     */
    private final Properties contextProperties;
    private final NonServiceInternalClientContext internalClientContext;
    private final EventGenerator eventGenerator;
    private final KafkaContext kafkaContext;
    private final ServiceRegistry serviceRegistry;
    private final ServiceLocator serviceLocator;
    private final LockerContext lockerContext;
    /**
     * Set only after LookupCache.start returned, so closeQuietly stops the shared cache only when
     * this context started it.
     */
    private boolean lookupCacheStarted;
    /**
     * Lets closeQuietly tear down at most once, even when a failed constructor already closed and
     * close is called again.
     */
    private boolean closed;

    /**
     * Works on a copy of the system properties, so changes made through getConfigProperties never
     * reach System properties.
     */
    public NonServiceSourceServiceClientContext() {
        this(copyOf(System.getProperties()));
    }

    /**
     * A non-null argument is used as is, not copied, so later changes by the caller are seen here.
     */
    public NonServiceSourceServiceClientContext(Properties contextProperties) {
        this.contextProperties = (contextProperties == null) ? new Properties() : contextProperties;

        // The internal context comes first because the event generator, the Kafka context and the
        // lookup cache all need it or its client and instance ids.
        this.internalClientContext = new NonServiceInternalClientContext(this);
        this.eventGenerator = new EventGenerator(this.internalClientContext, KafkaEventStore.from(this.contextProperties));
        this.eventGenerator.start();
        this.internalClientContext.setEventGenerator(this.eventGenerator);

        // One response topic per client id, on which this context's Kafka context receives
        // replies.
        final TopicIdentifier responseTopicIdentifier = new TopicIdentifier().setName(RESPONSE_TOPIC_NAME_PREFIX + this.internalClientContext.getClientId());
        this.kafkaContext = new KafkaContext(this.internalClientContext, responseTopicIdentifier);

        this.serviceRegistry = new ServiceRegistryImpl();
        // If the registry can't be initialized, what was built so far is closed and the error is
        // rethrown unchecked; closeQuietly still attempts destroy on this registry.
        try {
            this.serviceRegistry.init(this.contextProperties);
        } catch (Exception e) {
            this.closeQuietly();
            throw new RuntimeException("Failed to initialize access to the service registry", e);
        }
        this.serviceLocator = new BasicServiceLocator(this.kafkaContext, this.serviceRegistry, this.contextProperties);

        final IdentityServiceResponse identityServiceResponse;
        try {
            // Asks the registry, keyed by this client's instance id, where the identity service
            // cluster is; login can't work without it, so a null response or cluster aborts
            // construction too.
            identityServiceResponse = this.serviceRegistry.getIdentityServiceInfo(this.internalClientContext.getServiceInstanceId(), null);
        } catch (ServiceApiConnectorException e) {
            this.closeQuietly();
            throw new RuntimeException("Failed to fetch identity service information from service registry", e);
        }
        if (identityServiceResponse == null || identityServiceResponse.getIdentityServiceCluster() == null) {
            this.closeQuietly();
            throw new IllegalStateException("Service registry has no identity service information");
        }
        // login reads this factory back from the internal context to reach the identity service.
        this.internalClientContext.setIdentityServiceLocatorFactory(new RegistryIdentityServiceLocatorFactory(identityServiceResponse.getIdentityServiceCluster()));

        // If start throws, the flag stays false and closeQuietly won't stop the cache.
        LookupCache.getInstance().start(this.serviceRegistry, this.internalClientContext.getServiceInstanceId(), null);
        this.lookupCacheStarted = true;

        this.lockerContext = new LockerContextImpl(this.serviceLocator);
        logger.debug("Client context " + this.internalClientContext.getClientId() + " receives responses on topic " + responseTopicIdentifier.getName());
    }

    /**
     * putAll copies only the table's own entries into a fresh Properties; defaults of the source
     * are not carried over.
     */
    private static Properties copyOf(Properties properties) {
        final Properties copy = new Properties();
        copy.putAll(properties);
        return copy;
    }

    @Override
    public ServiceLocator getServiceLocator() {
        return this.serviceLocator;
    }

    @Override
    public Properties getConfigProperties() {
        return this.contextProperties;
    }

    /**
     * Uses two identity service proxies: one without a session to authenticate, then one bound to
     * the new session to look up the tenant's default project. After sessionEstablished, each
     * failure path calls invalidateSession before throwing; a missing or forbidden project gives
     * IllegalArgumentException rather than LoginException.
     */
    @Override
    public Session login(final String projectId, final String user, final String password) throws LoginException {
        final IdentityServiceLocatorFactory identityServiceLocatorFactory = this.internalClientContext.getIdentityServiceLocatorFactory();
        final ServiceDescriptor identityServiceDescriptor = identityServiceLocatorFactory.getIdentityServiceDescriptor();
        // fixedVersionSelector falls back to the latest version when the descriptor's actual
        // version is null or *.
        final IdentityService identityService = identityServiceLocatorFactory.newServiceLocator().locateService(IdentityService.class,
                identityServiceDescriptor.getName().getNamespace(), identityServiceDescriptor.getName().getName(),
                VersionSelector.fixedVersionSelector(identityServiceDescriptor.getVersion().getActualValue()));
        final Token token;
        try {
            token = identityService.authenticate(user, password);
        } catch (IdentityServiceException e) {
            throw new LoginException("Failed to authenticate user " + user, e);
        }
        // The user, tenant and project roles checked below all come from this token.
        final SessionInfo sessionInfo = new SessionInfo(token);
        final Session session = new ClientSession(this.internalClientContext, sessionInfo.getUserInfo());
        // Registers the session before a project is chosen; the project lookup below runs under
        // this session.
        this.internalClientContext.sessionEstablished(session, sessionInfo);
        // associate a project with the session
        final String projectToAssociateWith;
        try {
            final IdentityService loggedInSessionToIdentityService = identityServiceLocatorFactory.newServiceLocator().locateService(session, IdentityService.class,
                    identityServiceDescriptor.getName().getNamespace(), identityServiceDescriptor.getName().getName(),
                    VersionSelector.fixedVersionSelector(identityServiceDescriptor.getVersion().getActualValue()));
            // An explicit projectId wins; otherwise the default project of the tenant's root
            // organization is used, which may be null.
            projectToAssociateWith = projectId != null ? projectId : this.getDefaultProjectForTenant(loggedInSessionToIdentityService, sessionInfo);
        } catch (IdentityServiceException e) {
            this.internalClientContext.invalidateSession(session);
            throw new LoginException("Failed to associate a project to user " + user + " during login", e);
        }
        // Null only when no projectId was given and the tenant has no root organization, or that
        // organization has no default project.
        if (projectToAssociateWith == null) {
            this.internalClientContext.invalidateSession(session);
            throw new IllegalArgumentException("Cannot login user " + user + " in the absence of a project to associate the user with");
        }
        // The project must appear among the user's project roles, even when it was the tenant
        // default.
        if (!this.isAllowedToAssociateWithProject(projectToAssociateWith, sessionInfo)) {
            this.internalClientContext.invalidateSession(session);
            throw new IllegalArgumentException("User " + user + " is not allowed to login to project " + projectToAssociateWith);
        }
        // The project is recorded only after every check passed, so a rejected login leaves no
        // project on the session info.
        sessionInfo.setProjectId(projectToAssociateWith);
        logger.debug("Logged in user " + user + " in the context of project " + projectToAssociateWith);
        return session;
    }

    /**
     * Logging in as the daemon user of a service instance cluster is only possible from within a service.
     */
    @Override
    public Session loginAsDaemonUser() throws LoginException {
        throw new LoginException("Login as daemon user is only available to services running in the service runtime");
    }

    /**
     * Notifications are declared and published by services; a program outside the runtime has none to publish.
     */
    @Override
    public NotificationManager getNotificationManager() {
        throw new UnsupportedOperationException("Notifications can only be published by services running in the service runtime");
    }

    /**
     * A program outside the runtime doesn't serve invocations, so there is never an invocation context session.
     */
    @Override
    public Session getInvocationContextSession() {
        return null;
    }

    @Override
    public LockerContext getLockerContext() {
        return this.lockerContext;
    }

    @Override
    public <T> T requireRuntimeFeature(Class<T> featureType) {
        // Unlike getRuntimeFeature, which returns null, this throws for every feature type.
        throw new IllegalStateException("Runtime feature of type " + featureType + " isn't available outside the service runtime");
    }

    /**
     * Runtime features belong to services; none is available outside the service runtime.
     */
    @Override
    public <T> T getRuntimeFeature(Class<T> featureType) {
        return null;
    }

    @Override
    public void close() throws Exception {
        // Same teardown as a failed constructor uses, and safe to call again after it.
        this.closeQuietly();
    }

    /**
     * Synchronized and guarded by closed, so repeated or concurrent calls tear down once; each
     * resource is closed separately so one failure never skips the rest: Kafka context, event
     * generator, internal context, then the lookup cache if this context started it, and the
     * registry last.
     */
    private synchronized void closeQuietly() {
        if (this.closed) {
            return;
        }
        this.closed = true;
        this.safeClose(this.kafkaContext);
        this.safeClose(this.eventGenerator);
        this.safeClose(this.internalClientContext);
        if (this.lookupCacheStarted) {
            LookupCache.getInstance().stop();
        }
        try {
            this.serviceRegistry.destroy();
        } catch (Throwable t) {
            logger.info("Failed to close access to the service registry", t);
        }
    }

    /**
     * Catches Throwable, Errors included, and logs it at info level, so closeQuietly always moves
     * on to the next resource.
     */
    private void safeClose(final AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Throwable t) {
            logger.info("Failed to close " + closeable, t);
        }
    }

    /**
     * Returns null when the tenant has no root organization; otherwise that organization's default
     * project id, which may itself be null.
     */
    private String getDefaultProjectForTenant(final IdentityService identityService, final SessionInfo sessionInfo)
            throws IdentityServiceException {
        final String tenantId = sessionInfo.getUserInfo().getTenantId();
        final Organization defaultRootOrgOfTenant = identityService.getRootOrganizationOfTenant(tenantId);
        return defaultRootOrgOfTenant == null ? null : defaultRootOrgOfTenant.getDefaultProjectId();
    }

    /**
     * False when the user has no project roles; null entries are skipped and matching is exact
     * string equality, so roles for p1 and p2 allow p2 but not P2. requestedProjectId is non-null
     * here because login rejects a null project first.
     */
    private boolean isAllowedToAssociateWithProject(final String requestedProjectId, final SessionInfo sessionInfo) {
        final UserInfo.ProjectRole[] projectRoles = sessionInfo.getUserInfo().getRoles();
        if (projectRoles == null) {
            return false;
        }
        for (final UserInfo.ProjectRole projectRole : projectRoles) {
            if (projectRole != null && requestedProjectId.equals(projectRole.getProjectId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Locates the identity service at the cluster the service registry named.
     */
    private final class RegistryIdentityServiceLocatorFactory implements IdentityServiceLocatorFactory {

        private final ClusterInfo identityServiceCluster;
        private final ServiceDescriptor identityServiceDescriptor;

        /**
         * The descriptor is built once from the cluster's namespace, name and version and reused
         * by every login.
         */
        private RegistryIdentityServiceLocatorFactory(final ClusterInfo identityServiceCluster) {
            this.identityServiceCluster = identityServiceCluster;
            this.identityServiceDescriptor = ServiceDescriptor.createFrom(identityServiceCluster.getNamespace(),
                    identityServiceCluster.getName(), identityServiceCluster.getVersion());
        }

        @Override
        public ServiceDescriptor getIdentityServiceDescriptor() {
            return this.identityServiceDescriptor;
        }

        @Override
        public TopicIdentifier getIdentityServiceRequestTopic() {
            return this.identityServiceCluster.getRequestTopic();
        }

        /**
         * The returned locator ignores the namespace, name and version selector passed to it and
         * always targets the registry-named identity cluster over the shared Kafka context; each
         * call creates a new communicator and proxy.
         */
        @Override
        public ServiceLocator newServiceLocator() {
            final ClusterInfo cluster = this.identityServiceCluster;
            return new BasicServiceLocator(kafkaContext, serviceRegistry, contextProperties) {
                @Override
                public <T> T locateService(final Class<T> serviceType, final String serviceNamespace, final String serviceName, final VersionSelector versionSelector) {
                    // The session-less variant delegates with a null session, as the authenticate
                    // call in login needs.
                    return this.locateService(null, serviceType, serviceNamespace, serviceName, versionSelector);
                }

                @Override
                public <T> T locateService(final Session session, final Class<T> serviceType, final String serviceNamespace, final String serviceName, final VersionSelector versionSelector) {
                    final ServiceCommunicator serviceCommunicator = new KafkaBasedServiceCommunicator(kafkaContext, cluster);
                    final ServiceInvocationHandler serviceInvocationHandler = new ServiceInvocationHandler(session, serviceCommunicator);
                    // A JDK dynamic proxy implementing only serviceType; each method call goes
                    // through the invocation handler carrying the session given here.
                    return (T) Proxy.newProxyInstance(serviceType.getClassLoader(), new Class[]{serviceType}, serviceInvocationHandler);
                }
            };
        }
    }
}
