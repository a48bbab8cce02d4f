/*
 * Describes a call made by method name: the session, method name and arguments go to the
 * InvocationContext base, the name is also kept here, and a nested MethodDescriptor pairs the
 * argument type names with a MethodParamType.
 */
package com.fenranor.service.client.internal;

import com.fenranor.service.api.MethodParamType;
import com.fenranor.service.client.api.Session;

/**
 * Invocation context of a call made by method name, without the service's types.
 */
public class DetypedClientInvocationContext extends InvocationContext {
    private final String invokedMethod;
    private final MethodDescriptor methodDescriptor;

    public DetypedClientInvocationContext(Session session, String invokedMethod, MethodDescriptor methodDescriptor, Object[] methodArgs) {
        super(session, invokedMethod, methodArgs);
        this.invokedMethod = invokedMethod;
        this.methodDescriptor = methodDescriptor;
    }

    public String getInvokedMethod() {
        return this.invokedMethod;
    }

    public MethodDescriptor getMethodDescriptor() {
        return this.methodDescriptor;
    }

    /**
     * A plain holder; the type-name array is stored and returned as given, not copied, so a change
     * made through any reference shows everywhere.
     */
    public static class MethodDescriptor {
        private final String[] methodArgTypes;
        private final MethodParamType paramType;

        public MethodDescriptor(String[] methodArgTypes, MethodParamType paramType) {
            this.methodArgTypes = methodArgTypes;
            this.paramType = paramType;
        }

        public String[] getMethodArgTypes() {
            return this.methodArgTypes;
        }

        public MethodParamType getParamType() {
            return this.paramType;
        }
    }
}
