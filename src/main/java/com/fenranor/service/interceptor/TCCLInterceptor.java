package com.fenranor.service.interceptor;

import com.fenranor.service.ServiceController;
import com.fenranor.service.impl.ServiceControllerImpl;

import org.jboss.invocation.Interceptor;
import org.jboss.invocation.InterceptorContext;

/**
 * A Thread context classloader interceptor which sets and unsets the context classloader of the thread, with the service's
 * classloader before and after a service invocation respectively.
 *
 */
public class TCCLInterceptor implements Interceptor {
    @Override
    public Object processInvocation(InterceptorContext interceptorContext) throws Exception {
        // The context must hold the controller under the ServiceControllerImpl key; no other key
        // is looked up.
        final ServiceController serviceController = interceptorContext.getPrivateData(ServiceControllerImpl.class);
        if (serviceController == null) {
            throw new IllegalStateException("Service controller not found during invocation");
        }
        // set the classloader of the service as the TCCL
        final ClassLoader previousClassLoader = Thread.currentThread().getContextClassLoader();
        // The previous loader is captured before the switch, so the finally restores the caller's
        // loader even when proceed throws.
        try {
            // Set before proceed so that service code resolving classes through the context loader
            // sees the service's own classes.
            Thread.currentThread().setContextClassLoader(serviceController.getClassLoader());
            return interceptorContext.proceed();
        }  finally {
            // reset the classloader
            Thread.currentThread().setContextClassLoader(previousClassLoader);
        }
    }
}
