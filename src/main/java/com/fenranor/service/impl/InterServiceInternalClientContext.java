/*
 * Holds the internal state behind one public client context: live sessions mapped to their session
 * info, and runtime features keyed by class. Identity, descriptor, key and class loader are read
 * straight from the public context's fields. The public context creates this object early in
 * bootstrap and sets the event generator and identity locator factory afterwards, so those getters
 * return null until then.
 */
package com.fenranor.service.impl;

import com.fenranor.service.ServiceDescriptor;
import com.fenranor.service.client.api.ServiceClientContext;
import com.fenranor.service.client.api.Session;
import com.fenranor.service.client.internal.IdentityServiceLocatorFactory;
import com.fenranor.service.client.internal.InternalClientContext;
import com.fenranor.service.client.internal.kafka.EventGenerator;
import com.fenranor.service.client.internal.session.SessionInfo;

import java.security.PublicKey;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class InterServiceInternalClientContext implements InternalClientContext {

    private InterServiceClientContext interServiceClientContext;
    /**
     * An identity map matches sessions by reference, not by equals; the synchronized wrapper makes
     * each put, get and remove atomic.
     */
    private final Map<Session, SessionInfo> sessions = Collections.synchronizedMap(new IdentityHashMap<Session, SessionInfo>());
    private IdentityServiceLocatorFactory identityServiceLocatorFactory;
    private EventGenerator eventGenerator;
    /**
     * Concurrent map, so registration and lookups need no extra locking.
     */
    private final Map<Class<?>, Object> runtimeFeatures = new ConcurrentHashMap<Class<?>, Object>();

    InterServiceInternalClientContext(final InterServiceClientContext interServiceClientContext) {
        this.interServiceClientContext = interServiceClientContext;
    }


    @Override
    public String getClientId() {
        // Client id and service instance id are the same value for this service-side context.
        return this.interServiceClientContext.serviceInstanceIdentity;
    }

    @Override
    public ServiceClientContext getPublicClientContext() {
        return this.interServiceClientContext;
    }

    @Override
    public boolean isService() {
        return true;
    }

    @Override
    public ServiceDescriptor getServiceDescriptor() {
        return this.interServiceClientContext.serviceDescriptor;
    }

    @Override
    public String getServiceInstanceId() {
        return this.interServiceClientContext.serviceInstanceIdentity;
    }

    @Override
    public void sessionEstablished(Session session, SessionInfo sessionInfo) {
        // A null session or null info is ignored; establishing the same session again replaces its
        // info.
        if (session == null || sessionInfo == null) {
            return;
        }
        this.sessions.put(session, sessionInfo);
    }

    @Override
    public SessionInfo getSessionInfo(Session session) throws IllegalArgumentException {
        // Sessions that were never established, or that were invalidated or cleared, fail here
        // with IllegalArgumentException.
        final SessionInfo sessionInfo = this.sessions.get(session);
        if (sessionInfo == null) {
            throw new IllegalArgumentException("Session " + session + " doesn't belong in client context "
                    + this.getPublicClientContext());
        }
        return sessionInfo;
    }

    @Override
    public void invalidateSession(Session session) {
        this.sessions.remove(session);
    }

    @Override
    public void close() throws Exception {
        // Forgets only the sessions; runtime features and the other components are left as they
        // are.
        this.sessions.clear();
    }

    @Override
    public PublicKey getPublicKey() {
        return this.interServiceClientContext.publicKey;
    }

    @Override
    public ClassLoader getClassLoader() {
        return this.interServiceClientContext.classLoader;
    }

    @Override
    public IdentityServiceLocatorFactory getIdentityServiceLocatorFactory() {
        return this.identityServiceLocatorFactory;
    }

    @Override
    public EventGenerator getEventGenerator() {
        return this.eventGenerator;
    }

    <T> T requireRuntimeFeature(Class<T> featureType) {
        // A missing feature becomes an IllegalStateException naming the service descriptor.
        final T runtimeFeature = this.getRuntimeFeature(featureType);
        if (runtimeFeature == null) {
            throw new IllegalStateException("Runtime feature of type " + featureType + " isn't available for service "
                    + this.interServiceClientContext.serviceDescriptor);
        }
        return runtimeFeature;
    }

    <T> T getRuntimeFeature(Class<T> featureType) {
        // Matches only the exact class key, so a feature registered under CacheContext is not
        // found under a subtype or supertype key; the cast then checks the stored value.
        final Object feature = this.runtimeFeatures.get(featureType);
        if (feature == null) {
            return null;
        }
        return featureType.cast(feature);
    }

    void setIdentityServiceLocatorFactory(final IdentityServiceLocatorFactory identityServiceLocatorFactory) {
        this.identityServiceLocatorFactory = identityServiceLocatorFactory;
    }

    void setEventGenerator(final EventGenerator eventGenerator) {
        this.eventGenerator = eventGenerator;
    }

    <T> void registerRuntimeFeature(Class<T> featureType, T feature) {
        // putIfAbsent makes the check and the insert atomic; a second registration for the same
        // type throws and keeps the first feature.
        final Object alreadyExistingFeature = this.runtimeFeatures.putIfAbsent(featureType, feature);
        if (alreadyExistingFeature != null) {
            throw new IllegalArgumentException("Cannot add runtime feature of type " + featureType
                    + " since a runtime feature has already been registered for that type");
        }
    }
}
