package com.fenranor.service.impl;

import com.fenranor.service.api.InvocationContext;
import com.fenranor.service.api.InvocationContextProvider;
import com.fenranor.service.client.api.Session;

/**
 * Holds, for the thread serving a service invocation, the context of that invocation and the caller's session.
 * {@link InvocationContextInterceptor} sets them for the duration of each invocation.
 */
public enum CurrentInvocationContextProvider implements InvocationContextProvider {

	INSTANCE;

	/**
	 * State is per thread; a reused thread keeps the previous invocation's context until
	 * setCurrent replaces or clears it.
	 */
	private final ThreadLocal<InvocationContext> currentInvocationContext = new ThreadLocal<>();

	private final ThreadLocal<Session> currentSession = new ThreadLocal<>();

	@Override
	public InvocationContext getCurrentInvocationContext() {
		return this.currentInvocationContext.get();
	}

	/**
	 * @return the session of the caller of the current invocation, or null if the caller had none
	 */
	public Session getSessionForCurrentInvocationContext() {
		return this.currentSession.get();
	}

	/**
	 * Package-private, so only this package changes the current context. Null removes the entry
	 * rather than storing null, which releases the thread's reference.
	 */
	void setCurrent(final InvocationContext invocationContext, final Session session) {
		if (invocationContext == null) {
			this.currentInvocationContext.remove();
		} else {
			this.currentInvocationContext.set(invocationContext);
		}
		if (session == null) {
			this.currentSession.remove();
		} else {
			this.currentSession.set(session);
		}
	}
}
