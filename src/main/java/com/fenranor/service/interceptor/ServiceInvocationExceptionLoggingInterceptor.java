/*
 * Wraps the rest of the interceptor chain so that any throwable escaping it is logged at error
 * level, naming the configured service descriptor, and then rethrown unchanged. When a CFXMessage
 * is attached as private data, the log line also names the caller's service instance from its
 * headers, or says the caller was not a service.
 */
package com.fenranor.service.interceptor;

import com.fenranor.message.CFXMessage;
import com.fenranor.service.ServiceDescriptor;

import java.util.Map;

import org.jboss.invocation.Interceptor;
import org.jboss.invocation.InterceptorContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs an exception thrown during the method invocation
 *
 */
public class ServiceInvocationExceptionLoggingInterceptor implements Interceptor {

    private final Logger logger = LoggerFactory.getLogger(ServiceInvocationExceptionLoggingInterceptor.class);

    private final ServiceDescriptor serviceDescriptor;

    public ServiceInvocationExceptionLoggingInterceptor(ServiceDescriptor serviceDescriptor) {
        this.serviceDescriptor = serviceDescriptor;
    }

    @Override
    public Object processInvocation(InterceptorContext interceptorContext) throws Exception {

        try {
            // proceed with the invocation
            return interceptorContext.proceed();
        } catch (Throwable t) {
            final StringBuilder logMessageBuilder = new StringBuilder("Invocation on service ").append(this.serviceDescriptor);
            final CFXMessage message = interceptorContext.getPrivateData(CFXMessage.class);
            if (message != null) {
                final Map<String, String> headers = message.getMessageHeaders();
                // With header value "abc" the line reads "Invocation on service <descriptor> from
                // service instance abc failed"; without the header it reads "from a non-service
                // caller".
                final String callerServiceInstance = headers.get("cfx.client.service.instance.id");
                if (callerServiceInstance != null) {
                    logMessageBuilder.append(" from service instance ").append(callerServiceInstance);
                } else {
                    logMessageBuilder.append(" from a non-service caller");
                }
            }
            logMessageBuilder.append(" failed");
            logger.error(logMessageBuilder.toString(), t);
            // Rethrowing the caught Throwable compiles because it is effectively final and the try
            // block can only throw Exception or unchecked throwables.
            throw t;
        }
    }
}
