package com.fenranor.service.client.internal;

import com.fenranor.service.client.api.Session;

import java.lang.reflect.Method;
import java.util.concurrent.Future;

/**
 * Invocation context of a call made through a typed service proxy.
 */
public class ClientInvocationContext extends InvocationContext {
    /**
     * Kept so a sending communicator can read the parameter and return types by reflection.
     */
    private final Method invokedMethod;

    /**
     * Only the session, method name and arguments go to the base class; the method is kept for its
     * types.
     */
    public ClientInvocationContext(Session session, ServiceCommunicator serviceCommunicator, Object proxy, Method invokedMethod, Object[] methodArgs) {
        super(session, invokedMethod.getName(), methodArgs);
        this.invokedMethod = invokedMethod;
    }

    public Method getInvokedMethod() {
        return this.invokedMethod;
    }

    // a method returning a Future is answered with a Future, without waiting for the result
    @Override
    public boolean isAsyncInvocation() {
        // Matches the declared return type exactly, so a method returning a subtype of Future is
        // still waited on synchronously.
        return Future.class.equals(this.invokedMethod.getReturnType());
    }
}
