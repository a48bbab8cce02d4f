package com.fenranor.service.impl;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.jboss.invocation.Interceptor;
import org.jboss.invocation.InterceptorContext;

/**
 * Answers an invocation of a service method that returns a {@link Future} with the value of that Future (the
 * caller of such a method gets a Future of its own on the client side).
 */
public class AsyncInvocationInterceptor implements Interceptor {

	@Override
	public Object processInvocation(final InterceptorContext interceptorContext) throws Exception {
		final Object result = interceptorContext.proceed();
		final Method method = interceptorContext.getMethod();
		// A Future is unwrapped only when both the declared return type and the actual result are
		// Futures; anything else, including null, is returned unchanged.
		if (method == null || !Future.class.isAssignableFrom(method.getReturnType()) || !(result instanceof Future)) {
			return result;
		}
		try {
			// Blocks the serving thread until the Future completes.
			return ((Future<?>) result).get();
		} catch (ExecutionException e) {
			// the caller gets the failure of the asynchronous computation itself
			final Throwable cause = e.getCause();
			// A cause that is an Error, not an Exception, leaves as the ExecutionException itself.
			throw cause instanceof Exception ? (Exception) cause : e;
		}
	}
}
