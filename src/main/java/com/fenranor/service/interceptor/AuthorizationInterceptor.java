/*
 * Gates each invocation whose message headers carry a session token. processInvocation reads the
 * CFXMessage from the invocation's private data and lets calls without a token proceed. Calls
 * aimed at the identity service itself are checked on the target directly, and after a logout or
 * renewToken returns, the token is removed from the process-wide AuthTokenCache. Calls to any
 * other service first consult that cache. On a miss they ask an identity service located through
 * the controller's client context, and cache the token only once it is confirmed valid.
 */
package com.fenranor.service.interceptor;

import com.fenranor.message.CFXMessage;
import com.fenranor.service.ServiceDescriptor;
import com.fenranor.service.client.api.VersionSelector;
import com.fenranor.service.client.internal.IdentityServiceLocatorFactory;
import com.fenranor.service.impl.ServiceControllerImpl;

import http.macaw.io.schema.identity.service.rev150707.IdentityService;
import http.macaw.io.schema.identity.service.rev150707.IdentityServiceException;

import java.util.Collections;
import java.util.Map;

import org.jboss.invocation.Interceptor;
import org.jboss.invocation.InterceptorContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets an invocation carrying a session token proceed only if that token is valid: known to the {@link AuthTokenCache}
 * or else confirmed by the identity service (and then cached). Invocations without a session token proceed.
 *
 */
public class AuthorizationInterceptor implements Interceptor {

    private static final Logger logger = LoggerFactory.getLogger(AuthorizationInterceptor.class);

    /**
     * Header key holding the session token; a message with null headers, or without this key, is
     * treated as carrying no token and is let through.
     */
    private static final String SESSION_TOKEN_HEADER = "cfx.session.token";

    private final ServiceControllerImpl serviceController;

    public AuthorizationInterceptor(ServiceControllerImpl serviceController) {
        this.serviceController = serviceController;
    }

    @Override
    public Object processInvocation(InterceptorContext interceptorContext) throws Exception {
        // Without the CFXMessage in the private data, the call fails with IllegalStateException
        // instead of proceeding unchecked.
        final CFXMessage incomingMessage = interceptorContext.getPrivateData(CFXMessage.class);
        if (incomingMessage == null) {
            throw new IllegalStateException("Missing underlying message in current invocation");
        }
        final Map<String, String> headers = incomingMessage.getMessageHeaders();
        final String sessionToken = headers == null ? null : headers.get(SESSION_TOKEN_HEADER);
        if (sessionToken == null) {
            return interceptorContext.proceed();
        }

        final Object target = interceptorContext.getTarget();
        if (target instanceof IdentityService) {
            // the identity service checks tokens of calls made to itself directly: asking it over the
            // messaging layer from its own invocation would wait on itself
            final IdentityService identityService = (IdentityService) target;
            if (!identityService.isTokenValid(sessionToken)) {
                throw new SecurityException(this.invalidTokenMessage());
            }
            // The token is dropped from the cache only after proceed returns, so a logout or
            // renewal that throws leaves the cached token in place.
            final Object result = interceptorContext.proceed();
            // getMethod may be null; then no name matches and the cache is left untouched.
            final String invokedMethod = interceptorContext.getMethod() == null ? null : interceptorContext.getMethod().getName();
            if ("logout".equals(invokedMethod) || "renewToken".equals(invokedMethod)) {
                // the caller's token has been revoked/replaced, stop trusting it in this runtime
                AuthTokenCache.getInstance().removeTokensFromCache(Collections.singletonList(sessionToken));
            }
            return result;
        }

        // A cache hit skips the remote check entirely, so a cached token keeps being accepted
        // until it is removed from the cache.
        final AuthTokenCache authTokenCache = AuthTokenCache.getInstance();
        if (!authTokenCache.isTokenCached(sessionToken)) {
            final boolean valid;
            try {
                // A new locator is built on every cache miss; an IdentityServiceException is
                // rethrown as a SecurityException naming the called service, the same type as an
                // invalid token.
                valid = this.locateIdentityService().isTokenValid(sessionToken);
            } catch (IdentityServiceException e) {
                throw new SecurityException("Failed to validate the session token of the invocation on service "
                        + this.serviceController.getServiceDescriptor() + " with the identity service", e);
            }
            if (!valid) {
                throw new SecurityException(this.invalidTokenMessage());
            }
            // Only positive answers are cached, so an invalid token is sent to the identity
            // service again on every call.
            authTokenCache.cacheToken(sessionToken);
            logger.debug("Session token validated by the identity service for service " + this.serviceController.getServiceDescriptor());
        }
        return interceptorContext.proceed();
    }

    /**
     * Locates the identity service with the namespace and name from its descriptor, pinned by a
     * fixed version selector to the descriptor's exact version.
     */
    private IdentityService locateIdentityService() {
        final IdentityServiceLocatorFactory identityServiceLocatorFactory = this.serviceController.getServiceClientContext().getIdentityServiceLocatorFactory();
        final ServiceDescriptor identityServiceDescriptor = identityServiceLocatorFactory.getIdentityServiceDescriptor();
        return identityServiceLocatorFactory.newServiceLocator().locateService(IdentityService.class,
                identityServiceDescriptor.getName().getNamespace(), identityServiceDescriptor.getName().getName(),
                VersionSelector.fixedVersionSelector(identityServiceDescriptor.getVersion().getActualValue()));
    }

    private String invalidTokenMessage() {
        return "Invocation on service " + this.serviceController.getServiceDescriptor()
                + " refused: the session token is unknown, revoked or expired";
    }
}
