/*
 * Implements Session for one user within an internal client context, whose locator factory is the
 * route to the identity service. Renewal and logout each locate the identity service anew, pinned
 * to the exact version in its descriptor, with this session passed as the caller's session.
 * Renewal builds a separate session from the fresh token and registers it with the context; this
 * object's user info stays as it was, so callers must switch to the returned session. Logout
 * invalidates this session in the context whether or not the identity call succeeds, and close()
 * just logs out.
 */
package com.fenranor.service.client.internal;

import com.fenranor.service.ServiceDescriptor;
import com.fenranor.service.client.api.Session;
import com.fenranor.service.client.api.UserInfo;
import com.fenranor.service.client.api.VersionSelector;
import com.fenranor.service.client.internal.session.SessionInfo;

import http.macaw.io.schema.identity.service.rev150707.IdentityService;
import http.macaw.io.schema.identity.service.rev150707.IdentityServiceException;
import http.macaw.io.schema.identity.service.rev150707.Token;

/**
 * A session established in an internal client context: renewed and logged out through the identity service.
 */
public final class ClientSession implements Session {

    private final InternalClientContext clientContext;
    private final UserInfo userInfo;

    public ClientSession(final InternalClientContext clientContext, final UserInfo userInfo) {
        this.clientContext = clientContext;
        this.userInfo = userInfo;
    }

    @Override
    public UserInfo getUserInfo() {
        return this.userInfo;
    }

    @Override
    public Session renew() {
        final Token newToken;
        try {
            newToken = this.lookupIdentityService().renewToken();
        } catch (IdentityServiceException e) {
            // Wrapped as unchecked because renew() declares no checked exception; when renewal
            // fails, nothing is registered with the context.
            throw new RuntimeException("Failed to renew session", e);
        }
        final SessionInfo sessionInfo = new SessionInfo(newToken);
        // Carries this session's project id into the new session info before its user info is read
        // for the renewed session.
        sessionInfo.setProjectId(this.userInfo.getProjectId());
        final ClientSession renewedSession = new ClientSession(this.clientContext, sessionInfo.getUserInfo());
        this.clientContext.sessionEstablished(renewedSession, sessionInfo);
        return renewedSession;
    }

    @Override
    public void logout() {
        try {
            this.lookupIdentityService().logout();
        } catch (IdentityServiceException e) {
            throw new RuntimeException("Failed to logout user from session", e);
        } finally {
            // In finally so the context drops this session even when the identity service logout
            // throws.
            this.clientContext.invalidateSession(this);
        }
    }

    @Override
    public void close() throws Exception {
        this.logout();
    }

    private IdentityService lookupIdentityService() {
        final IdentityServiceLocatorFactory identityServiceLocatorFactory = this.clientContext.getIdentityServiceLocatorFactory();
        final ServiceDescriptor identityServiceDescriptor = identityServiceLocatorFactory.getIdentityServiceDescriptor();
        return identityServiceLocatorFactory.newServiceLocator().locateService(this, IdentityService.class,
                identityServiceDescriptor.getName().getNamespace(), identityServiceDescriptor.getName().getName(),
                VersionSelector.fixedVersionSelector(identityServiceDescriptor.getVersion().getActualValue()));
    }
}
