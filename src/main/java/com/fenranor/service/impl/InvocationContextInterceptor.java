/*
 * Reads the caller's user, project, tenant and session token from the message headers into an
 * InvocationContext. When both a token and the service controller are present, it also builds a
 * session from them and registers it with the service's client context. Both are published on the
 * current thread for the call. A finally block then restores the thread's previous values and
 * invalidates the session, so an outer invocation on the same thread gets its own context back.
 */
package com.fenranor.service.impl;

import com.fenranor.message.CFXMessage;
import com.fenranor.service.api.InvocationContext;
import com.fenranor.service.client.api.Session;
import com.fenranor.service.client.internal.ClientSession;
import com.fenranor.service.client.internal.InternalClientContext;
import com.fenranor.service.client.internal.session.SessionInfo;

import http.macaw.io.schema.identity.service.rev150707.Token;

import java.util.Map;

import org.jboss.invocation.Interceptor;
import org.jboss.invocation.InterceptorContext;

/**
 * Makes the context of the invocation (user, project and tenant of the caller's session) and the caller's session
 * available through {@link CurrentInvocationContextProvider} for the duration of the invocation. The caller's session
 * is registered with the service's client context, so that the service can make nested calls with it.
 */
public class InvocationContextInterceptor implements Interceptor {

	private static final String SESSION_TOKEN_HEADER = "cfx.session.token";
	private static final String SESSION_USER_ID_HEADER = "cfx.session.userid";
	private static final String SESSION_PROJECT_ID_HEADER = "cfx.session.projectid";
	private static final String SESSION_TENANT_ID_HEADER = "cfx.session.tenantid";

	@Override
	public Object processInvocation(final InterceptorContext interceptorContext) throws Exception {
		final CFXMessage message = interceptorContext.getPrivateData(CFXMessage.class);
		// Invocations without a CFXMessage pass through with no context set, so the provider keeps
		// whatever the thread already held.
		if (message == null) {
			return interceptorContext.proceed();
		}
		final Map<String, String> headers = message.getMessageHeaders();
		// Missing headers become null fields; a null token means no session is created.
		final InvocationContext invocationContext = new InvocationContextImpl(headers.get(SESSION_USER_ID_HEADER),
				headers.get(SESSION_PROJECT_ID_HEADER), headers.get(SESSION_TENANT_ID_HEADER), headers.get(SESSION_TOKEN_HEADER));

		// the caller's session, known to the service's client context while the invocation lasts
		InternalClientContext clientContext = null;
		Session callerSession = null;
		final ServiceControllerImpl serviceController = interceptorContext.getPrivateData(ServiceControllerImpl.class);
		// A session needs a token to be built and the controller's client context to be registered
		// with; without either, callerSession stays null and the provider holds null as the
		// session.
		if (invocationContext.getSessionToken() != null && serviceController != null) {
			final Token token = new Token();
			token.setId(invocationContext.getSessionToken());
			token.setUserId(invocationContext.getUserId());
			token.setTenantId(invocationContext.getTenantId());
			final SessionInfo sessionInfo = new SessionInfo(token);
			sessionInfo.setProjectId(invocationContext.getProjectId());
			clientContext = serviceController.getServiceClientContext();
			callerSession = new ClientSession(clientContext, sessionInfo.getUserInfo());
			// Registering the session makes it usable for the service's nested calls until it is
			// invalidated below.
			clientContext.sessionEstablished(callerSession, sessionInfo);
		}

		// The current values are saved before being overwritten, so that an invocation nested on
		// the same thread restores the outer values rather than nulls.
		final InvocationContext previousInvocationContext = CurrentInvocationContextProvider.INSTANCE.getCurrentInvocationContext();
		final Session previousSession = CurrentInvocationContextProvider.INSTANCE.getSessionForCurrentInvocationContext();
		CurrentInvocationContextProvider.INSTANCE.setCurrent(invocationContext, callerSession);
		try {
			return interceptorContext.proceed();
		} finally {
			CurrentInvocationContextProvider.INSTANCE.setCurrent(previousInvocationContext, previousSession);
			// Only a session created here is invalidated; clientContext is always set whenever
			// callerSession is.
			if (callerSession != null) {
				clientContext.invalidateSession(callerSession);
			}
		}
	}

	private static final class InvocationContextImpl implements InvocationContext {

		private final String userId;
		private final String projectId;
		private final String tenantId;
		private final String sessionToken;

		private InvocationContextImpl(final String userId, final String projectId, final String tenantId, final String sessionToken) {
			this.userId = userId;
			this.projectId = projectId;
			this.tenantId = tenantId;
			this.sessionToken = sessionToken;
		}

		@Override
		public String getUserId() {
			return this.userId;
		}

		@Override
		public String getProjectId() {
			return this.projectId;
		}

		@Override
		public String getTenantId() {
			return this.tenantId;
		}

		@Override
		public String getSessionToken() {
			return this.sessionToken;
		}
	}
}
