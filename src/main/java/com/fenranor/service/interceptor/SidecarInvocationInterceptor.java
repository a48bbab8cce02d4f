/*
 * Forwards a service invocation to a ServiceSidecar target by method name, passing the parameters
 * as JSON values, and returns the sidecar's string result. The format comes from the
 * ServiceInvocationRequest inside the CFXMessage private data and defaults to BINARY. BINARY calls
 * have their parameters converted to JSON before the call and the JSON result converted back to
 * the declared return type afterwards. Both conversions use one MethodConverter loaded at
 * construction. JSON calls pass parameters and result through untouched.
 */
package com.fenranor.service.interceptor;

import com.fenranor.message.CFXMessage;
import com.fenranor.service.ServiceInfoInternal;
import com.fenranor.service.api.MethodConverter;
import com.fenranor.service.api.MethodParamType;
import com.fenranor.service.client.internal.message.ServiceInvocationRequest;
import com.fenranor.service.impl.ServiceControllerImpl;

import io.macaw.service.sidecar.api.ServiceSidecar;

import org.jboss.invocation.Interceptor;
import org.jboss.invocation.InterceptorContext;

/**
 * Invokes a service method on a sidecar
 *
 */
public class SidecarInvocationInterceptor implements Interceptor {

    private final ServiceControllerImpl serviceController;
    /**
     * Null when the service info is absent or names no JSON converter class; only BINARY calls
     * then fail, because JSON calls never use it.
     */
    private final MethodConverter jsonConverter;

    public SidecarInvocationInterceptor(ServiceControllerImpl serviceController) {
        this.serviceController = serviceController;
        // createMethodParamConverter reads serviceController, so that field must be assigned
        // first.
        this.jsonConverter = createMethodParamConverter(MethodParamType.JSON);
    }

    @Override
    public Object processInvocation(InterceptorContext interceptorContext) throws Exception {
        // grab the underlying message which contains the "invocation" metadata.
        final CFXMessage incomingMessage = interceptorContext.getPrivateData(CFXMessage.class);
        if (incomingMessage == null) {
            throw new IllegalStateException("Missing underlying message in current invocation");
        }
        final ServiceInvocationRequest serviceInvocationRequest = (ServiceInvocationRequest) incomingMessage.getUnderlyingMessage();
        // An unset format becomes BINARY, so the switch never sees null.
        final MethodParamType invocationFormat = serviceInvocationRequest.getMethodParamType() == null ? MethodParamType.BINARY : serviceInvocationRequest.getMethodParamType();

        final Object[] methodParamsAsJsonValues;
        switch (invocationFormat) {
            case JSON:
                methodParamsAsJsonValues = serviceInvocationRequest.getMethodParams();
                break;
            case BINARY:
                // for sidecar based services which understand only JSON param data-types, we need to convert whatever method
                // parameter format we have to the desired JSON data type
                if (this.jsonConverter == null) {
                    throw new IllegalStateException("Couldn't find a JSON converter for service " + this.serviceController.getServiceDescriptor());
                }
                // Null comes back when there are no parameters or the type and value arrays differ
                // in length, and the sidecar is then called with null.
                methodParamsAsJsonValues = convertToJSON(serviceInvocationRequest.getServiceMethodParamTypes(), serviceInvocationRequest.getMethodParams());
                break;
            default:
                throw new RuntimeException("Unsupported invocation format type " + invocationFormat);
        }

        // Any target other than a sidecar makes this cast throw ClassCastException.
        final ServiceSidecar sidecar = ServiceSidecar.class.cast(interceptorContext.getTarget());
        final String result = sidecar.invoke(serviceInvocationRequest.getServiceMethodName(), methodParamsAsJsonValues);

        if (result == null) {
            return null;
        }

        // for sidecar containers, the result will always be a JSON data type
        if (invocationFormat == MethodParamType.JSON) {
            return result;
        }
        // for non-JSON invocation types, we need to convert the JSON result the applicable
        // data type
        final Object[] convertedResult = convertFromJSON(new String[]{serviceInvocationRequest.getMethodReturnType()}, new Object[]{result});
        // The single JSON string is converted using the request's declared return type; a null or
        // empty conversion result becomes null.
        return convertedResult == null || convertedResult.length == 0 ? null : convertedResult[0];

    }

    /**
     * Loads and initialises the named class through the service's own classloader and builds it
     * with its no-argument constructor. Missing service info or a blank name yields null. A class
     * that can't be found or instantiated fails with RuntimeException.
     */
    private MethodConverter createMethodParamConverter(MethodParamType invocationFormat) {
        if (this.serviceController.getServiceInfo() == null) {
            return null;
        }
        final ServiceInfoInternal internalServiceInfo = this.serviceController.getServiceInfo();
        // see whether we have a converter class for the data type
        final String converterClassname = internalServiceInfo.getDataConverterByDataType(invocationFormat.getType());
        if (converterClassname == null || converterClassname.trim().isEmpty()) {
            return null;
        }
        try {
            // create a converter instance
            final Class converterClass = Class.forName(converterClassname, true, this.serviceController.getClassLoader());
            final Object converterInstance = converterClass.newInstance();
            return MethodConverter.class.cast(converterInstance);
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            throw new RuntimeException("Failed to load data converter class " + converterClassname + " for data type '" + invocationFormat + "'", e);
        }
    }

    /**
     * Converts each non-null value using the type name at the same index and keeps nulls in place.
     * Null or empty input, or mismatched lengths, return null.
     */
    private Object[] convertToJSON(String[] types, Object[] unconverted) {
        if (unconverted == null || types == null || unconverted.length == 0 || unconverted.length != types.length) {
            return null;
        }
        final Object[] converted = new Object[unconverted.length];
        for (int i = 0; i < unconverted.length; i++) {
            if (unconverted[i] == null) {
                converted[i] = null;
                continue;
            }
            final String type = types[i];
            final String typeClassName;
            // Array names become descriptor form, e.g. "foo.Bar[]" gives "[Lfoo.Bar;"; other names
            // pass through trimmed.
            if (type.trim().endsWith("[]")) {
                // array type
                typeClassName = "[L" + type.trim().substring(0, type.trim().indexOf("[")) + ";";
            } else {
                typeClassName = type.trim();
            }
            converted[i] = this.jsonConverter.convertObjectToTarget(unconverted[i], typeClassName);
        }
        return converted;
    }

    /**
     * Same null, empty and length rules and array name handling as convertToJSON, but uses
     * convertObjectFromTarget; it is only called with one type and one value.
     */
    private Object[] convertFromJSON(String[] types, Object[] unconverted) {
        if (unconverted == null || types == null || unconverted.length == 0 || unconverted.length != types.length) {
            return null;
        }
        final Object[] converted = new Object[unconverted.length];
        for (int i = 0; i < unconverted.length; i++) {
            if (unconverted[i] == null) {
                converted[i] = null;
                continue;
            }
            // we don't care about varargs style since they are just arrays under the hood

            final String type = types[i];
            final String typeClassName;
            if (type.trim().endsWith("[]")) {
                // array type
                typeClassName = "[L" + type.trim().substring(0, type.trim().indexOf("[")) + ";";
            } else {
                typeClassName = type.trim();
            }
            converted[i] = this.jsonConverter.convertObjectFromTarget(unconverted[i], typeClassName);
        }
        return converted;
    }
}
