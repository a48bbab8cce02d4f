/*
 * Proxy handler that turns each method call on a located service proxy into a
 * ClientInvocationContext. That context carries the session, communicator, proxy, method and
 * arguments, and the handler returns whatever the ServiceCommunicator's processServiceInvocation
 * produces for it.
 */
package com.fenranor.service.client.internal;

import com.fenranor.service.client.api.Session;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class ServiceInvocationHandler implements InvocationHandler {
    private final ServiceCommunicator serviceCommunicator;
    private final Session session;

    public ServiceInvocationHandler(Session session, ServiceCommunicator serviceCommunicator) {
        this.session = session;
        this.serviceCommunicator = serviceCommunicator;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // A new context for each call keeps concurrent calls through the same proxy apart.
        ClientInvocationContext clientInvocationContext = new ClientInvocationContext(this.session, this.serviceCommunicator, proxy, method, args);
        return this.serviceCommunicator.processServiceInvocation(clientInvocationContext);
    }
}
