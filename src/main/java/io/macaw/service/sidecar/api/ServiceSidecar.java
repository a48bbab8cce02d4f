package io.macaw.service.sidecar.api;

import com.fenranor.service.api.Service;

/**
 * A service whose methods are implemented outside the runtime, by a sidecar process.
 */
public interface ServiceSidecar extends Service {

    /**
     * Invokes the named method on the sidecar.
     *
     * @param methodName The name of the invoked service method.
     * @param params     The method parameters, each one a JSON value.
     * @return The JSON result of the method, or {@code null} when there is none.
     */
    String invoke(String methodName, Object[] params) throws Exception;
}
