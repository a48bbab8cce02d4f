package com.fenranor.service.interceptor;

import java.lang.reflect.Method;

import org.jboss.invocation.Interceptor;
import org.jboss.invocation.InterceptorContext;

/**
 * An invocation interceptor which invokes the (service) method that's the target of this invocation.
 * This is supposed to be the final interceptor in the interceptor chain for a given method invocation
 * on a service, after other interceptors have provided the necessary inputs for this (service) method invocation
 *
 */
public class MethodInvocationInterceptor implements Interceptor {

    @Override
    public Object processInvocation(InterceptorContext interceptorContext) throws Exception {
        final Method method = interceptorContext.getMethod();
        if (method == null) {
            throw new IllegalStateException("Target method missing in invocation");
        }
        return method.invoke(interceptorContext.getTarget(), interceptorContext.getParameters());
    }
}
