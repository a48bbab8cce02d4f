package com.fenranor.service.interceptor;

import com.fenranor.message.CFXMessage;
import com.fenranor.service.api.MethodParamType;
import com.fenranor.service.client.internal.message.ServiceInvocationRequest;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import org.jboss.invocation.Interceptor;
import org.jboss.invocation.InterceptorContext;

/**
 * Converts an exception thrown during the method invocation into one suited to the invocation format
 *
 */
public class ServiceInvocationExceptionConvertor implements Interceptor {


    @Override
    public Object processInvocation(InterceptorContext interceptorContext) throws Exception {
        // The message must be present even before proceed, because the format decides how a
        // failure is thrown.
        final CFXMessage incomingMessage = interceptorContext.getPrivateData(CFXMessage.class);
        if (incomingMessage == null) {
            throw new IllegalStateException("Missing underlying message in current invocation");
        }
        final ServiceInvocationRequest serviceInvocationRequest = (ServiceInvocationRequest) incomingMessage.getUnderlyingMessage();
        // A null format is handled as binary below.
        final MethodParamType invocationFormat = serviceInvocationRequest.getMethodParamType();

        try {
            // proceed with the invocation
            return interceptorContext.proceed();
        } catch (Throwable t) {
            // proper throwable extracted from the InvocationTargetException
            // or the cause as is based on the Throwable type
            final Throwable cause;
            // Reflective invocation wraps the service's own exception, so it is unwrapped to
            // report the real failure.
            if (t instanceof InvocationTargetException) {
                cause = t.getCause();
            } else {
                cause = t;
            }
            // If binary invocation format, then we can throw a regular Exception.
            // The exception being thrown is going to get "Serialized" as is and the caller is going to
            // receive the exact stacktraces back of the exception that was thrown in the server side
            if (invocationFormat == null || invocationFormat == MethodParamType.BINARY) {
                // wrap the original throwable has a regular exception (if it isn't already)
                throw cause instanceof Exception ? (Exception) cause : new Exception(cause);
            }
            // For JSON based invocation format, we need to be careful about exceptions. The exceptions
            // can potentially originate from the server side with 3rd party libraries as their "cause". Therefore
            // when generating the JSON out of the throwable, we encode exception/message/stacktraces into the exception that's being
            // thrown to the caller (so that they get the right information).
            final Exception detypedException = new Exception(cause.getClass().getName() + " : " + cause.getMessage());
            // We need to include the entire stacktrace of the cause chain. We can do that by setting the stacktrace on this
            // custom exception that we create (to be thrown to the caller). The generated stacktrace will include
            // each "nested" cause's stacktrace as well. We do this by recursively going through each nested cause
            // obtaining the stacktrace and appending it the parent's causes's stacktrace
            final StackTraceElement[] completeStackTrace = getCompleteStacktrace(cause);
            // The JSON caller receives only the cause's class name, its message and these frames.
            // The cause's type and the nested cause objects are not passed on. A cause without a
            // message gives e.g. "java.io.IOException : null".
            detypedException.setStackTrace(completeStackTrace);
            throw detypedException;
        }
    }

    /**
     * Flattens a cause chain into one array: own frames, a separator, then the cause's flattened
     * frames, recursively. Returns an empty array for null and the plain stack trace when there is
     * no cause.
     */
    private StackTraceElement[] getCompleteStacktrace(Throwable throwable) {
        if (throwable == null) {
            return new StackTraceElement[0];
        }
        final StackTraceElement[] individualStackTrace = throwable.getStackTrace();
        if (throwable.getCause() == null) {
            return individualStackTrace;
        }
        final Throwable cause = throwable.getCause();
        final StackTraceElement[] nestedCauseStackTrace = getCompleteStacktrace(cause);

        // the extra length is for a "new StackTraceElement("... Caused by: ", ...)" which
        // will act as a separator
        final int CAUSED_BY_MESSAGE_STACK_ELEMENT_LENGTH  = 1;
        // Example: 3 own frames and a cause with 2 frames and no further cause give 3 + 1 + 2 = 6
        // elements, with the separator at index 3. The padding from copyOf is filled in the next
        // two steps.
        final StackTraceElement[] completeStackTrace = Arrays.copyOf(individualStackTrace, individualStackTrace.length + nestedCauseStackTrace.length + CAUSED_BY_MESSAGE_STACK_ELEMENT_LENGTH);
        // set the separator
        completeStackTrace[individualStackTrace.length] = new StackTraceElement("... Caused by: " +  cause.getMessage() + " ..","", null, -1);
        // plug in this "nested" cause's stacktrace
        System.arraycopy(nestedCauseStackTrace, 0, completeStackTrace, individualStackTrace.length + CAUSED_BY_MESSAGE_STACK_ELEMENT_LENGTH, nestedCauseStackTrace.length);
        // Nested causes appear only through the separator's message; their class names are not
        // kept.
        return completeStackTrace;
    }

}
