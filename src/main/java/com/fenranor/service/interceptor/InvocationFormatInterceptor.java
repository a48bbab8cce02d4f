package com.fenranor.service.interceptor;

import com.fenranor.message.CFXMessage;
import com.fenranor.service.ServiceInfoInternal;
import com.fenranor.service.api.MethodConverter;
import com.fenranor.service.api.MethodParamType;
import com.fenranor.service.client.internal.message.ServiceInvocationRequest;
import com.fenranor.service.impl.ServiceControllerImpl;

import java.lang.reflect.Method;
import java.util.concurrent.Future;

import org.jboss.invocation.Interceptor;
import org.jboss.invocation.InterceptorContext;

/**
 * Converts the parameters of a JSON-format invocation to the types of the invoked method, and its result back to
 * JSON, through the service's json data converter. Binary invocations pass through unchanged.
 *
 */
public class InvocationFormatInterceptor implements Interceptor {

    private final ServiceControllerImpl serviceController;
    private final MethodConverter jsonConverter;

    public InvocationFormatInterceptor(ServiceControllerImpl serviceController) {
        this.serviceController = serviceController;
        // Built once per interceptor. It is null when the service declares no JSON converter, and
        // that only fails when a JSON invocation arrives.
        this.jsonConverter = createMethodParamConverter(MethodParamType.JSON);
    }

    @Override
    public Object processInvocation(InterceptorContext interceptorContext) throws Exception {
        final CFXMessage incomingMessage = interceptorContext.getPrivateData(CFXMessage.class);
        if (incomingMessage == null) {
            throw new IllegalStateException("Missing underlying message in current invocation");
        }
        // The underlying message is expected to be a ServiceInvocationRequest. Any other type
        // fails the cast here.
        final ServiceInvocationRequest serviceInvocationRequest = (ServiceInvocationRequest) incomingMessage.getUnderlyingMessage();
        if (serviceInvocationRequest.getMethodParamType() != MethodParamType.JSON) {
            // binary invocations carry the parameters in the types of the method
            return interceptorContext.proceed();
        }
        // Checked only after the binary early return, so services without a JSON converter still
        // serve binary calls.
        if (this.jsonConverter == null) {
            throw new IllegalStateException("Couldn't find a JSON converter for service " + this.serviceController.getServiceDescriptor());
        }
        final Method method = interceptorContext.getMethod();

        // convert the JSON parameters to the types of the method parameters
        final Class<?>[] paramTypes = method.getParameterTypes();
        // A null or short parameter array is padded with nulls up to the method's arity. For
        // example, one value sent to a two-parameter method gives [converted, null].
        final Object[] params = interceptorContext.getParameters();
        final Object[] convertedParams = new Object[paramTypes.length];
        for (int i = 0; i < paramTypes.length; i++) {
            final Object param = (params == null || i >= params.length) ? null : params[i];
            // Null values are passed on as null and never reach the converter.
            convertedParams[i] = param == null ? null : this.jsonConverter.convertObjectFromTarget(param, paramTypes[i].getName());
        }
        interceptorContext.setParameters(convertedParams);

        // The conversion to JSON happens on the way back, after the rest of the chain has run.
        final Object result = interceptorContext.proceed();
        if (result == null) {
            return null;
        }
        // a method returning a Future is answered with the Future's value
        final String resultType = Future.class.isAssignableFrom(method.getReturnType()) ? result.getClass().getName()
                : method.getReturnType().getName();
        // The declared Future type gives the converter nothing useful, so the runtime class of the
        // value is used as the target type instead.
        return this.jsonConverter.convertObjectToTarget(result, resultType);
    }

    /**
     * Returns null when there is no service info or no converter is configured for the type; a
     * blank class name counts as none. Reflective failures are wrapped in RuntimeException, so a
     * bad class name fails the constructor.
     */
    private MethodConverter createMethodParamConverter(MethodParamType invocationFormat) {
        final ServiceInfoInternal internalServiceInfo = this.serviceController.getServiceInfo();
        if (internalServiceInfo == null) {
            return null;
        }
        // see whether we have a converter class for the data type
        final String converterClassname = internalServiceInfo.getDataConverterByDataType(invocationFormat.getType());
        if (converterClassname == null || converterClassname.trim().isEmpty()) {
            return null;
        }
        try {
            // create a converter instance
            final Class<?> converterClass = Class.forName(converterClassname.trim(), true, this.serviceController.getClassLoader());
            // The class is loaded and initialised through the service's classloader and needs an
            // accessible no-arg constructor. A class that is not a MethodConverter fails the cast
            // with ClassCastException, which is not wrapped.
            return MethodConverter.class.cast(converterClass.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Failed to load data converter class " + converterClassname + " for data type '" + invocationFormat.getType() + "'", e);
        }
    }
}
