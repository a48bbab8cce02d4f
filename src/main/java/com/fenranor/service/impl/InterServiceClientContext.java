/*
 * Builds and owns the client-side runtime that a service instance uses to call other services and
 * to log users in. The constructor only captures the controller data, registry, key and class
 * loader. bootstrap must run once before the locator, locker, notification manager and
 * runtime-feature getters return non-null values. In order, it wires an event generator, a
 * messaging context, a default service locator, a notification manager, an identity-service
 * locator factory, the lookup cache and a cache feature. Both login paths authenticate through a
 * proxied identity service, wrap the token in a session and record it in the companion internal
 * context. close releases the started components only when bootstrap has run.
 */
package com.fenranor.service.impl;

import com.fenranor.http.msg.impl.IdentityServiceResponse;
import com.fenranor.http.msg.impl.ServiceInstanceClusterLookupRequest;
import com.fenranor.http.msg.impl.ServiceInstanceClusterLookupResponse;
import com.fenranor.lookups.ClusterInfo;
import com.fenranor.registry.access.ServiceApiConnectorException;
import com.fenranor.service.ServiceDescriptor;
import com.fenranor.service.api.config.Value;
import com.fenranor.service.boundary.ServiceAccessGroup;
import com.fenranor.service.client.api.CacheContext;
import com.fenranor.service.client.api.LockerContext;
import com.fenranor.service.client.api.LoginException;
import com.fenranor.service.client.api.NotificationManager;
import com.fenranor.service.client.api.ServiceClientContext;
import com.fenranor.service.client.api.ServiceLocator;
import com.fenranor.service.client.api.Session;
import com.fenranor.service.client.api.UserInfo;
import com.fenranor.service.client.api.VersionSelector;
import com.fenranor.service.client.internal.BasicServiceLocator;
import com.fenranor.service.client.internal.IdentityServiceLocatorFactory;
import com.fenranor.service.client.internal.InternalClientContext;
import com.fenranor.service.client.internal.LockerContextImpl;
import com.fenranor.service.client.internal.ServiceCommunicator;
import com.fenranor.service.client.internal.kafka.EventGenerator;
import com.fenranor.service.client.internal.kafka.KafkaBasedServiceCommunicator;
import com.fenranor.service.client.internal.kafka.KafkaContext;
import com.fenranor.service.client.internal.kafka.KafkaEventStore;
import com.fenranor.service.client.internal.service.registry.LookupCache;
import com.fenranor.service.client.internal.service.registry.ServiceRegistry;
import com.fenranor.service.client.internal.session.SessionInfo;
import com.fenranor.service.config.messaging.MessagingConfiguration;
import com.fenranor.service.config.messaging.TopicIdentifier;
import com.fenranor.service.impl.cache.CacheContextImpl;
import com.fenranor.service.registry.RegistryMethods;

import http.macaw.io.schema.identity.service.rev150707.IdentityService;
import http.macaw.io.schema.identity.service.rev150707.IdentityServiceException;
import http.macaw.io.schema.identity.service.rev150707.Organization;
import http.macaw.io.schema.identity.service.rev150707.Token;

import java.lang.reflect.Proxy;
import java.security.PublicKey;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Public client context handed to service code; every non-final field is assigned only inside
 * bootstrap, so each one is null until it runs.
 */
public class InterServiceClientContext implements ServiceClientContext {

    private static final Logger logger = LoggerFactory.getLogger(InterServiceClientContext.class);

    private final ServiceControllerImpl serviceController;
    protected final MessagingConfiguration serviceMessagingConfiguration;
    protected final String serviceInstanceIdentity;
    protected final ServiceDescriptor serviceDescriptor;

    /**
     * Filled from the registry as the last step of bootstrap; stays null when that fetch fails,
     * because the failure is only logged.
     */
    protected String serviceDescriptorJSON;

    private InternalClientContext internalClientContext;
    private LockerContext lockerContext;
    private final ServiceRegistry serviceRegistry;
    protected final PublicKey publicKey;
    protected final ClassLoader classLoader;
    private NotificationManager notificationManager;
    private KafkaContext kafkaContext;
    private ServiceLocator serviceLocator;
    private EventGenerator eventGenerator;

    /**
     * Volatile so that the flag set by bootstrap is seen by close and by later bootstrap calls
     * made on other threads.
     */
    private volatile boolean bootstrapped;


    /**
     * Nothing is started here; all messaging and registry work waits for bootstrap.
     */
    public InterServiceClientContext(ServiceControllerImpl serviceController, MessagingConfiguration serviceMessagingConfiguration, ServiceRegistry serviceRegistry,
                              PublicKey publicKey, ClassLoader classLoader) {
        this.serviceController = serviceController;
        this.serviceDescriptor = serviceController.getServiceDescriptor();
        this.serviceInstanceIdentity = serviceController.getServiceIdentity();
        this.serviceRegistry = serviceRegistry;
        this.serviceMessagingConfiguration = serviceMessagingConfiguration;
        this.publicKey = publicKey;
        this.classLoader = classLoader;
    }

    public void bootstrap() {
        if (this.bootstrapped) {
            throw new IllegalStateException("Cannot bootstrap client context more than once");
        }
        // The flag is set before any component starts, so a bootstrap that throws part way cannot
        // be retried, and close will still try to release whatever was created.
        this.bootstrapped = true;

        TopicIdentifier responseTopicIdentifier = this.serviceMessagingConfiguration.getResponseTopic();
        // The internal context reads this object's fields directly, and the event generator,
        // messaging context and registry calls below all take it, so it must be created first.
        this.internalClientContext = new InterServiceInternalClientContext(this);
        this.eventGenerator = new EventGenerator(this.internalClientContext, KafkaEventStore.from(this.serviceController.getServiceConfigurationAsProperties()));
        // Started before it is handed to the internal context, so anything that reads it from
        // there gets a running generator.
        this.eventGenerator.start();
        ((InterServiceInternalClientContext) this.internalClientContext).setEventGenerator(this.eventGenerator);
        this.kafkaContext = new KafkaContext(this.internalClientContext, responseTopicIdentifier);
        // Default locator for ordinary service calls; identity-service calls get their own
        // locators from the factory built below.
        this.serviceLocator = new BasicServiceLocator(this.kafkaContext, this.serviceRegistry, this.serviceController.getServiceConfigurationAsProperties());
        this.notificationManager = new ServiceNotificationManager(this.serviceController);
        // start may throw a checked exception; it is rethrown unchecked, so bootstrap aborts with
        // the flag already set.
        try {
            ((ServiceNotificationManager)this.notificationManager).start();
        } catch (Exception e) {
            throw new RuntimeException("Failed to start notification manager for the client context", e);
        }
        final IdentityServiceResponse identityServiceResponse;
        try {
            // A registry failure aborts bootstrap; the response is captured by the anonymous
            // factory and reused for every later identity-service call.
            identityServiceResponse = this.serviceRegistry.getIdentityServiceInfo(this.internalClientContext.getServiceInstanceId(), null);
        } catch (ServiceApiConnectorException e) {
            throw new RuntimeException("Failed to fetch identity service information from service registry", e);
        }
        // The descriptor is computed once from the registry response, while the request topic and
        // cluster are read again from that same response on each call.
        final IdentityServiceLocatorFactory identityServiceLocatorFactory = new IdentityServiceLocatorFactory() {

            private final ServiceDescriptor identityServiceDescriptor;

            {
                final ClusterInfo identityServiceCluster = identityServiceResponse.getIdentityServiceCluster();
                this.identityServiceDescriptor = ServiceDescriptor.createFrom(identityServiceCluster.getNamespace(),
                        identityServiceCluster.getName(), identityServiceCluster.getVersion());
            }

            @Override
            public ServiceDescriptor getIdentityServiceDescriptor() {
                return this.identityServiceDescriptor;
            }

            public TopicIdentifier getIdentityServiceRequestTopic() {
                return identityServiceResponse.getIdentityServiceCluster().getRequestTopic();
            }

            @Override
            public ServiceLocator newServiceLocator() {
                // Each call builds a fresh locator whose lookups ignore the namespace, name and
                // version selector they are given. They route to the identity cluster from the
                // registry response and return a dynamic proxy over a new communicator.
                return new BasicServiceLocator(kafkaContext, InterServiceClientContext.this.serviceRegistry, serviceController.getServiceConfigurationAsProperties()) {
                    @Override
                    public <T> T locateService(final Class<T> serviceType, final String serviceNamespace, final String serviceName, final VersionSelector versionSelector) {
                        final ServiceCommunicator serviceCommunicator = new KafkaBasedServiceCommunicator(kafkaContext,
                                identityServiceResponse.getIdentityServiceCluster());

                        // A null session makes this proxy sessionless, which is how login reaches
                        // authenticate before any session exists.
                        final com.fenranor.service.client.internal.ServiceInvocationHandler serviceInvocationHandler = new com.fenranor.service.client.internal.ServiceInvocationHandler(null, serviceCommunicator);
                        return (T) Proxy.newProxyInstance(serviceType.getClassLoader(), new Class[]{serviceType}, serviceInvocationHandler);
                    }
                    @Override
                    public <T> T locateService(final Session session, final Class<T> serviceType, final String serviceNamespace, final String serviceName, final VersionSelector versionSelector) {
                        final ServiceCommunicator serviceCommunicator = new KafkaBasedServiceCommunicator(kafkaContext,
                                identityServiceResponse.getIdentityServiceCluster());

                        // The session-bound variant hands the session to the invocation handler;
                        // login uses it after authentication, and renew and logout use it as well.
                        final com.fenranor.service.client.internal.ServiceInvocationHandler serviceInvocationHandler = new com.fenranor.service.client.internal.ServiceInvocationHandler(session, serviceCommunicator);
                        return (T) Proxy.newProxyInstance(serviceType.getClassLoader(), new Class[]{serviceType}, serviceInvocationHandler);
                    }
                };
            }
        };
        ((InterServiceInternalClientContext) this.internalClientContext).setIdentityServiceLocatorFactory(identityServiceLocatorFactory);
        // Starts the lookup cache returned by getInstance; close stops the same instance again.
        LookupCache.getInstance().start(this.serviceRegistry, this.internalClientContext.getServiceInstanceId(), null);

        // The locker context works through the default locator, not through the identity factory.
        this.lockerContext = new LockerContextImpl(this.serviceLocator);

        final CacheContext cacheContext = new CacheContextImpl(this.serviceController, this.serviceController.getClusterIdentity(), this.serviceController.getPlatformConfiguration());
        ((InterServiceInternalClientContext) this.internalClientContext).registerRuntimeFeature(CacheContext.class, cacheContext);
        // The only step whose failure does not abort bootstrap.
        try {
            this.serviceDescriptorJSON = this.serviceRegistry.getServiceDescriptorJSON(this.serviceDescriptor, this.internalClientContext.getServiceInstanceId(), null);
        } catch (ServiceApiConnectorException e) {
            logger.error("Can not fetch service descriptor json from service registry.", e);
        }

    }

    @Override
    public ServiceLocator getServiceLocator() {
        return this.serviceLocator;
    }

    @Override
    public Properties getConfigProperties() {
        return this.serviceController.getServiceConfigurationAsProperties();
    }

    /**
     * Authenticates over a sessionless proxy, records the session, then picks a project through a
     * session-bound proxy: the given projectId, or, when it is null, the default project of the
     * tenant's root organization. Every failure after the session is recorded invalidates it
     * first. The identity locator factory is set only by bootstrap.
     */
    @Override
    public Session login(final String projectId, final String user, final String password) throws LoginException {
        final IdentityServiceLocatorFactory identityServiceLocatorFactory = this.internalClientContext.getIdentityServiceLocatorFactory();
        final ServiceDescriptor identityServiceDescriptor = identityServiceLocatorFactory.getIdentityServiceDescriptor();
        // A version of "*", with or without surrounding spaces, selects the latest identity
        // service; for example " * " still selects latest, while any other string is passed
        // untrimmed to the fixed selector.
        final VersionSelector versionSelector = identityServiceDescriptor.getVersion().getActualValue().trim()
                .equals("*") ? VersionSelector.latestVersionSelector() : VersionSelector.fixedVersionSelector(identityServiceDescriptor.getVersion().getActualValue());
        final IdentityService identityService = identityServiceLocatorFactory.newServiceLocator().locateService(IdentityService.class,
                identityServiceDescriptor.getName().getNamespace(), identityServiceDescriptor.getName().getName(), versionSelector);
        final Token token;
        try {
            token = identityService.authenticate(user, password);
        } catch (IdentityServiceException e) {
            throw new LoginException("Failed to authenticate user " + user, e);
        }
        final SessionInfo sessionInfo = new SessionInfo(token);
        final Session session = new SessionImpl(sessionInfo.getUserInfo());
        // The session is registered before a project is chosen, so each failure path below must
        // remove it again.
        this.internalClientContext.sessionEstablished(session, sessionInfo);
        // associate a project with the session
        final String projectToAssociateWith;
        try {
            // This selector is always fixed, but the factory's locators ignore the selector, so
            // both identity lookups reach the same cluster.
            final IdentityService loggedInSessionToIdentityService = identityServiceLocatorFactory.newServiceLocator().locateService(session, IdentityService.class,
                    identityServiceDescriptor.getName().getNamespace(), identityServiceDescriptor.getName().getName(), VersionSelector.fixedVersionSelector(identityServiceDescriptor.getVersion().getActualValue()));
            projectToAssociateWith = projectId != null ? projectId : this.getDefaultProjectForTenant(loggedInSessionToIdentityService, sessionInfo);
        } catch (IdentityServiceException e) {
            this.internalClientContext.invalidateSession(session);
            throw new LoginException("Failed to associate a project to user " + user + " during login", e);
        }
        // Reached when no projectId was given and the tenant's root organization has no default
        // project.
        if (projectToAssociateWith == null) {
            this.internalClientContext.invalidateSession(session);
            throw new IllegalArgumentException("Cannot login user " + user + " in the absence of a project to associate the user with");
        }
        logger.debug("Trying to login user " + user + " in the context of project " + projectToAssociateWith);
        // Example: a user with roles for projects A and B who requests B passes, while a user with
        // no roles is always rejected.
        if (!this.isAllowedToAssociateWithProject(projectToAssociateWith, sessionInfo)) {
            this.internalClientContext.invalidateSession(session);
            throw new IllegalArgumentException("User " + user + " is not allowed to login to project " + projectToAssociateWith);
        }
        // Sets the project on the SessionInfo object already stored for the session, so later
        // lookups by session see it.
        sessionInfo.setProjectId(projectToAssociateWith);
        logger.debug("Logged in user " + user + " in the context of project " + projectToAssociateWith);
        return session;
    }

    /**
     * Looks up this instance's cluster in the registry, takes the project of its first access
     * group and authenticates as the daemon user for it over a sessionless identity proxy. Missing
     * cluster data or an empty group list fail with LoginException before any identity call is
     * made.
     */
    @Override
    public Session loginAsDaemonUser() throws LoginException {
        final String serviceInstanceClusterId = this.serviceController.getClusterIdentity();
        final ServiceInstanceClusterLookupResponse clusterLookupResponse;
        try {
            clusterLookupResponse =
                    this.serviceRegistry.callRegistry
                            (RegistryMethods.SERVICE_INSTANCE_CLUSTER_LOOKUP, new ServiceInstanceClusterLookupRequest(serviceInstanceClusterId),
                                    ServiceInstanceClusterLookupResponse.class, this.internalClientContext.getServiceInstanceId(), null, null);
        } catch (ServiceApiConnectorException e) {
            throw new LoginException("Failed to login as daemon user", e);
        }
        if (clusterLookupResponse == null || clusterLookupResponse.getServiceInstanceCluster() == null) {
            throw new LoginException("Service instance cluster information missing for service instance cluster " +
            serviceInstanceClusterId + " of service " + this.serviceDescriptor);
        }
        final List<ServiceAccessGroup> serviceAccessGroups = clusterLookupResponse.getServiceInstanceCluster().getServiceAccessGroups();
        if (serviceAccessGroups == null || serviceAccessGroups.isEmpty()) {
            throw new LoginException("Service instance " + this.serviceInstanceIdentity + " of service "
                    + this.serviceDescriptor + " doesn't have access to any projects");
        }
        // Only the first group's project is used; with groups for P1 and P2 the daemon logs into
        // P1, and a warning names it.
        final String targetProjectId = serviceAccessGroups.get(0).getOwnership().getProjectId();
        if (serviceAccessGroups.size() > 1) {
            logger.warn("Service instance cluster " + serviceInstanceClusterId + " of service "
                    + this.serviceDescriptor + ", has access to more than one project, using project "
                    + targetProjectId + " to login as daemon user");
        }
        final IdentityServiceLocatorFactory identityServiceLocatorFactory = this.internalClientContext.getIdentityServiceLocatorFactory();
        final ServiceDescriptor identityServiceDescriptor = identityServiceLocatorFactory.getIdentityServiceDescriptor();
        final VersionSelector versionSelector = identityServiceDescriptor.getVersion().getActualValue().trim()
                .equals("*") ? VersionSelector.latestVersionSelector() : VersionSelector.fixedVersionSelector(identityServiceDescriptor.getVersion().getActualValue());
        final IdentityService identityService = identityServiceLocatorFactory.newServiceLocator().locateService(IdentityService.class,
                identityServiceDescriptor.getName().getNamespace(), identityServiceDescriptor.getName().getName(),
                versionSelector);

        final Token token;
        try {
            token = identityService.authenticateAsDaemonUser(targetProjectId);
        } catch (IdentityServiceException e) {
            throw new LoginException("Failed to login as daemon user in context of project " + targetProjectId, e);
        }
        final SessionInfo sessionInfo = new SessionInfo(token);
        final Session session = new SessionImpl(sessionInfo.getUserInfo());
        this.internalClientContext.sessionEstablished(session, sessionInfo);
        // Unlike login, no role check runs, because the project comes from the registry rather
        // than from the caller.
        sessionInfo.setProjectId(targetProjectId);
        logger.debug("Logged in as daemon user in the context of project " + targetProjectId);
        return session;
    }

    /**
     * Returns null only for a null sessionInfo. Otherwise it asks the identity service for the
     * tenant's root organization and returns that organization's default project, which may itself
     * be null.
     */
    private String getDefaultProjectForTenant(final IdentityService identityService, final SessionInfo sessionInfo)
            throws IdentityServiceException {
        if (sessionInfo == null) {
            return null;
        }
        final String tenantId = sessionInfo.getUserInfo().getTenantId();
        final Organization defaultRootOrgOfTenant = identityService.getRootOrganizationOfTenant(tenantId);
        return defaultRootOrgOfTenant.getDefaultProjectId();
    }

    /**
     * Scans the user's project roles for an exact project-id match. Null entries are skipped, and
     * a null id or a null or empty role array denies.
     */
    private boolean isAllowedToAssociateWithProject(final String requestedProjectId, final SessionInfo sessionInfo) {
        if (requestedProjectId == null) {
            return false;
        }
        final UserInfo.ProjectRole[] projectRoles = sessionInfo.getUserInfo().getRoles();
        if (projectRoles == null || projectRoles.length == 0) {
            return false;
        }
        for (final UserInfo.ProjectRole projectRole : projectRoles) {
            if (projectRole == null) {
                continue;
            }
            if (requestedProjectId.equals(projectRole.getProjectId())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public NotificationManager getNotificationManager() throws IllegalArgumentException {
        return this.notificationManager;
    }

    @Override
    public Session getInvocationContextSession() {
        // Reads the session from a provider bound to the current invocation, not from the sessions
        // this context has recorded.
        return CurrentInvocationContextProvider.INSTANCE.getSessionForCurrentInvocationContext();
    }

    @Override
    public LockerContext getLockerContext() {
        return this.lockerContext;
    }

    @Override
    public <T> T requireRuntimeFeature(Class<T> featureType) throws IllegalStateException, UnsupportedOperationException {
        // Delegates to the internal context's feature map, which throws IllegalStateException when
        // no feature is registered for the type.
        return ((InterServiceInternalClientContext) this.internalClientContext).requireRuntimeFeature(featureType);
    }

    @Override
    public <T> T getRuntimeFeature(Class<T> featureType) throws UnsupportedOperationException {
        // Returns null rather than throwing when no feature is registered for the type.
        return ((InterServiceInternalClientContext) this.internalClientContext).getRuntimeFeature(featureType);
    }

    public void close() throws Exception {
        // Before bootstrap nothing was started, so close returns at once.
        if (!this.bootstrapped) {
            return;
        }
        // The notification manager, messaging context and event generator are closed in this
        // order, each independently, so one failure does not skip the rest; the lookup cache stops
        // last.
        this.safeClose(this.notificationManager);
        this.safeClose(this.kafkaContext);
        this.safeClose(this.eventGenerator);
        LookupCache.getInstance().stop();
    }

    private String requireProperty(final String propertyName) {
        final Value<String> value = this.serviceController.getServiceConfiguration().getValue(propertyName);
        if (value == null || value.getValue() == null || value.getValue().trim().isEmpty()) {
            throw new IllegalStateException("Property " + propertyName + " has not been set");
        }
        return value.getValue();
    }

    InternalClientContext getInternalClientContext() {
        return this.internalClientContext;
    }

    /**
     * Ignores null and catches any Throwable, logging it at info, so one failing component cannot
     * stop the remaining steps of close.
     */
    private void safeClose(final AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable t) {
            logger.info("Failed to close " + closeable, t);
        }
    }

    /**
     * Session handle stored by reference in the internal context; it holds only user info, while
     * the token-derived SessionInfo is kept in the internal context's map under it.
     */
    private class SessionImpl implements Session {

        private final UserInfo userInfo;

        private SessionImpl(final UserInfo userInfo) {
            this.userInfo = userInfo;
        }

        @Override
        public UserInfo getUserInfo() {
            return this.userInfo;
        }

        /**
         * Renews through an identity proxy bound to this session, then builds and registers a new
         * session for the new token; this session remains registered.
         */
        @Override
        public SessionImpl renew() {
            final IdentityService identityService = this.lookupIdentityService();
            final Token newToken;
            try {
                newToken = identityService.renewToken();
            } catch (IdentityServiceException e) {
                throw new RuntimeException("Failed to renew session", e);
            }
            final SessionInfo sessionInfo = new SessionInfo(newToken);
            // Carries the project id read from this session's user info over to the new
            // SessionInfo.
            sessionInfo.setProjectId(this.userInfo.getProjectId());
            final SessionImpl renewedSession = new SessionImpl(sessionInfo.getUserInfo());
            InterServiceClientContext.this.internalClientContext.sessionEstablished(renewedSession, sessionInfo);
            return renewedSession;
        }

        @Override
        public void logout() {
            // The finally block drops the session from the internal context even when the remote
            // logout fails, so later getSessionInfo calls for it throw.
            try {
                final IdentityService identityService = this.lookupIdentityService();
                identityService.logout();
            } catch (IdentityServiceException e) {
                throw new RuntimeException("Failed to logout user from session", e);
            } finally {
                InterServiceClientContext.this.internalClientContext.invalidateSession(this);
            }
        }

        @Override
        public void close() throws Exception {
            // Closing, for example at the end of a try-with-resources block, logs the session out.
            this.logout();
        }

        /**
         * Builds a fresh session-bound identity proxy on each call, using the same "*" rule as
         * login; the factory's locator ignores the selector.
         */
        private IdentityService lookupIdentityService() {
            final IdentityServiceLocatorFactory identityServiceLocatorFactory = InterServiceClientContext.this.internalClientContext.getIdentityServiceLocatorFactory();
            final ServiceLocator serviceLocator = identityServiceLocatorFactory.newServiceLocator();
            final String serviceNamespace = identityServiceLocatorFactory.getIdentityServiceDescriptor().getName().getNamespace();
            final String serviceName = identityServiceLocatorFactory.getIdentityServiceDescriptor().getName().getName();
            final String version = identityServiceLocatorFactory.getIdentityServiceDescriptor().getVersion().getActualValue();
            final VersionSelector versionSelector = version.trim().equals("*") ? VersionSelector.latestVersionSelector()
                    : VersionSelector.fixedVersionSelector(version);
            return serviceLocator.locateService(this, IdentityService.class, serviceNamespace, serviceName, versionSelector);
        }
    }

}
