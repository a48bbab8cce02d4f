/*
 * Client context for callers that are not services themselves: it reports no service descriptor,
 * instance id or public key, and takes a random UUID as its client id. Sessions are stored through
 * sessionEstablished and found by object identity, so only the exact Session instance that was
 * stored resolves to its SessionInfo. The identity-service locator factory and the event generator
 * are injected through setters after construction and stay null until set. Closing only forgets
 * the stored sessions.
 */
package com.fenranor.service.client.internal;

import com.fenranor.service.ServiceDescriptor;
import com.fenranor.service.client.api.NonServiceSourceServiceClientContext;
import com.fenranor.service.client.api.ServiceClientContext;
import com.fenranor.service.client.api.Session;
import com.fenranor.service.client.internal.kafka.EventGenerator;
import com.fenranor.service.client.internal.session.SessionInfo;

import java.security.PublicKey;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

public class NonServiceInternalClientContext implements InternalClientContext {
    private final String clientId;
    private final ClassLoader classLoader;
    private final ServiceClientContext publicClientContext;
    /**
     * Identity map: two distinct Session objects that compare equal remain separate entries. The
     * synchronized wrapper makes each single put, get or remove thread-safe.
     */
    private final Map<Session, SessionInfo> sessions = Collections.synchronizedMap(new IdentityHashMap<>());
    private IdentityServiceLocatorFactory identityServiceLocatorFactory;
    private EventGenerator eventGenerator;

    public NonServiceInternalClientContext(NonServiceSourceServiceClientContext publicClientContext) {
        // The class loader defaults to the one that loaded the concrete public context class.
        this(publicClientContext, publicClientContext.getClass().getClassLoader());
    }

    public NonServiceInternalClientContext(NonServiceSourceServiceClientContext publicClientContext, ClassLoader classLoader) {
        this.publicClientContext = publicClientContext;
        this.classLoader = classLoader;
        this.clientId = UUID.randomUUID().toString();
    }

    @Override
    public String getClientId() {
        return this.clientId;
    }

    @Override
    public ServiceClientContext getPublicClientContext() {
        return this.publicClientContext;
    }

    @Override
    public boolean isService() {
        return false;
    }

    @Override
    public ServiceDescriptor getServiceDescriptor() {
        return null;
    }

    @Override
    public String getServiceInstanceId() {
        return null;
    }

    @Override
    public void sessionEstablished(Session session, SessionInfo sessionInfo) {
        // A null session or null info is silently ignored, so the map never holds null keys or
        // values, and a missing entry always means an unknown session.
        if (session == null || sessionInfo == null) {
            return;
        }
        this.sessions.put(session, sessionInfo);
    }

    @Override
    public SessionInfo getSessionInfo(Session session) throws IllegalArgumentException {
        SessionInfo sessionInfo = this.sessions.get(session);
        // A session that is unknown, null, or removed by invalidateSession or close raises
        // IllegalArgumentException instead of returning null.
        if (sessionInfo == null) {
            throw new IllegalArgumentException("Session " + session + " doesn't belong in client context " + this.getPublicClientContext());
        }
        return sessionInfo;
    }

    @Override
    public void invalidateSession(Session session) {
        this.sessions.remove(session);
    }

    @Override
    public void close() throws Exception {
        this.sessions.clear();
    }

    @Override
    public PublicKey getPublicKey() {
        return null;
    }

    @Override
    public ClassLoader getClassLoader() {
        return this.classLoader;
    }

    public void setIdentityServiceLocatorFactory(IdentityServiceLocatorFactory identityServiceLocatorFactory) {
        this.identityServiceLocatorFactory = identityServiceLocatorFactory;
    }

    @Override
    public IdentityServiceLocatorFactory getIdentityServiceLocatorFactory() {
        return this.identityServiceLocatorFactory;
    }

    public void setEventGenerator(EventGenerator eventGenerator) {
        this.eventGenerator = eventGenerator;
    }

    @Override
    public EventGenerator getEventGenerator() {
        return this.eventGenerator;
    }
}
