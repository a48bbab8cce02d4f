package com.fenranor.service.client.internal;

import com.fenranor.service.ServiceDescriptor;
import com.fenranor.service.client.api.ServiceClientContext;
import com.fenranor.service.client.api.Session;
import com.fenranor.service.client.internal.kafka.EventGenerator;
import com.fenranor.service.client.internal.session.SessionInfo;

import java.security.PublicKey;

/**
 * Internal counterpart of a public client context, tracking the sessions opened through it;
 * closing it ends that tracking.
 */
public interface InternalClientContext extends AutoCloseable {
    // unique identifier of this client context
    String getClientId();

    ServiceClientContext getPublicClientContext();

    boolean isService();

    ServiceDescriptor getServiceDescriptor();

    // if the client context is for CFX service then a unique identifier is associated with each service
    // instance
    String getServiceInstanceId();

    /* store the session */
    void sessionEstablished(Session session, SessionInfo sessionInfo);

    /**
     * Declared to throw IllegalArgumentException for a session this context does not hold.
     */
    SessionInfo getSessionInfo(Session session) throws IllegalArgumentException;

    void invalidateSession(Session session);

    // if CfxClient context is based on certificate, then return the public key embedded in the certificate
    // null key will be returned if the CfxClient context isn't based on a certificate-based identity
    PublicKey getPublicKey();

    ClassLoader getClassLoader();

    IdentityServiceLocatorFactory getIdentityServiceLocatorFactory();

    EventGenerator getEventGenerator();
}
