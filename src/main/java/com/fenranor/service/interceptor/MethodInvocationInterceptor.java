package com.fenranor.service.interceptor;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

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
        // This is the end of the chain: it never calls proceed, so interceptors added after this
        // one are never reached.
        final Method method = interceptorContext.getMethod();
        if (method == null) {
            throw new IllegalStateException("Target method missing in invocation");
        }
        final Object[] parameters = interceptorContext.getParameters();
        final Class<?>[] parameterTypes = method.getParameterTypes();
        for (int i = 0; parameters != null && i < parameters.length && i < parameterTypes.length; i++) {
            // a List parameter found for an array the caller sent (see ServiceInvocationHandler#findMethod)
            if (parameterTypes[i] == List.class && parameters[i] instanceof Object[]) {
                // This replaces the entry in the context's own parameter array. The list is
                // fixed-size and backed by the sent array.
                parameters[i] = Arrays.asList((Object[]) parameters[i]);
            }
        }
        // Exceptions from the service method arrive wrapped in InvocationTargetException, which
        // ServiceInvocationExceptionConvertor unwraps.
        return method.invoke(interceptorContext.getTarget(), parameters);
    }
}
