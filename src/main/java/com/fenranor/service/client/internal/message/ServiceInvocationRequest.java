/*
 * Holds the fields of one service invocation request in final fields that the constructor sets and
 * getters read. The two arrays are stored and returned as given, not copied, so a caller that
 * changes them changes the request.
 */
package com.fenranor.service.client.internal.message;

import com.fenranor.service.api.MethodParamType;

/**
 * A service invocation request, as read from the request topic of a service.
 */
public class ServiceInvocationRequest {

    /**
     * A short, the same width as the 2-byte invocation id that KafkaMessageProcessor reads from
     * responses to find the waiting call.
     */
    private final short invocationId;
    private final MethodParamType methodParamType;
    private final String serviceNamespace;
    private final String serviceName;
    private final String serviceVersion;
    private final String serviceMethodName;
    /**
     * Parameter types are kept as type-name strings rather than Class objects, so building a
     * request needs no class loading.
     */
    private final String[] serviceMethodParamTypes;
    private final Object[] methodParams;
    private final String methodReturnType;

    public ServiceInvocationRequest(short invocationId, MethodParamType methodParamType, String serviceNamespace,
                                    String serviceName, String serviceVersion, String serviceMethodName,
                                    String[] serviceMethodParamTypes, Object[] methodParams, String methodReturnType) {
        this.invocationId = invocationId;
        this.methodParamType = methodParamType;
        this.serviceNamespace = serviceNamespace;
        this.serviceName = serviceName;
        this.serviceVersion = serviceVersion;
        this.serviceMethodName = serviceMethodName;
        this.serviceMethodParamTypes = serviceMethodParamTypes;
        this.methodParams = methodParams;
        this.methodReturnType = methodReturnType;
    }

    public short getInvocationId() {
        return this.invocationId;
    }

    public MethodParamType getMethodParamType() {
        return this.methodParamType;
    }

    public String getServiceNamespace() {
        return this.serviceNamespace;
    }

    public String getServiceName() {
        return this.serviceName;
    }

    public String getServiceVersion() {
        return this.serviceVersion;
    }

    public String getServiceMethodName() {
        return this.serviceMethodName;
    }

    public String[] getServiceMethodParamTypes() {
        return this.serviceMethodParamTypes;
    }

    public Object[] getMethodParams() {
        return this.methodParams;
    }

    public String getMethodReturnType() {
        return this.methodReturnType;
    }
}
