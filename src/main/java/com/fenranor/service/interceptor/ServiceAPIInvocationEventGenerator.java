package com.fenranor.service.interceptor;

import com.fenranor.message.CFXMessage;
import com.fenranor.service.client.internal.InternalClientContext;
import com.fenranor.service.impl.ServiceControllerImpl;

import org.jboss.invocation.Interceptor;
import org.jboss.invocation.InterceptorContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates events related to the service API invocation. This is supposed to be the first interceptor in the
 * service invocation interceptor-chain
 *
 */
public class ServiceAPIInvocationEventGenerator implements Interceptor {

    private final Logger logger = LoggerFactory.getLogger(ServiceAPIInvocationEventGenerator.class);

    private final ServiceControllerImpl serviceController;

    public ServiceAPIInvocationEventGenerator(ServiceControllerImpl serviceController) {
        this.serviceController = serviceController;
    }

    @Override
    public Object processInvocation(InterceptorContext interceptorContext) throws Exception {

        // grab the underlying message
        final CFXMessage message = interceptorContext.getPrivateData(CFXMessage.class);
        // Without a message there is nothing to report, so the call goes ahead with no events.
        if (message == null) {
            // not expected
            return interceptorContext.proceed();
        }
        // Stays null on success, so the completion event then reports no failure.
        Throwable failure = null;
        final InternalClientContext clientContext = this.serviceController.getServiceClientContext();
        try {
            try {
                // The receive event is sent before proceed, and a failure to send it never stops
                // the invocation.
                clientContext.getEventGenerator().apiInvcServiceReceive(message);
            } catch (Exception ignore) {
                // we ignore this exception since any issues with event generation shouldn't result in message processing failure
                this.logger.debug("Failed to submit a event representing a service receive on service " + clientContext.getServiceDescriptor(), ignore);
            }
            return interceptorContext.proceed();
        } catch (Exception e) {
            failure = e;
            // The exception is rethrown unchanged, so outer interceptors see the original.
            throw e;
        } finally {
            try {
                // Runs on success and on failure, so every receive event is followed by a
                // completion event.
                clientContext.getEventGenerator().apiInvcServiceCompletion(message, failure);
            } catch (Exception ignore) {
                // we ignore this exception since any issues with event generation shouldn't result in message processing failure
                this.logger.debug("Failed to submit a event representing a service completion on service " + clientContext.getServiceDescriptor(), ignore);
            }
        }
    }
}
