/*
 * Forwards each call of a service to an HTTP sidecar. initialize reads the base URL and strips its
 * trailing slash. invoke POSTs the parameters as a JSON array to the base URL plus the method name
 * and returns the 2xx body, while start and stop only log. initialize must run before invoke,
 * since the URL is set only there.
 */
package io.macaw.service.sidecar.impl;

import com.fenranor.service.api.ServiceException;
import com.fenranor.service.api.StartContext;
import com.fenranor.service.api.StopContext;
import com.fenranor.service.api.config.Configuration;
import com.fenranor.service.api.config.Value;

import io.macaw.service.sidecar.api.ServiceSidecar;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The service implementation used when a service names no implementation class: every method call is forwarded
 * as a JSON array of its parameters to {@code <cfx.service.sidecar.url>/<methodName>}, and the answer body is the
 * JSON result.
 */
public class DefaultServiceSidecar implements ServiceSidecar {

    private static final Logger logger = LoggerFactory.getLogger(DefaultServiceSidecar.class);

    private static final String SIDECAR_URL_PROPERTY_KEY = "cfx.service.sidecar.url";

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);

    /**
     * One client per instance, shared by every invoke call; 10 seconds is the limit for opening a
     * connection.
     */
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(CONNECT_TIMEOUT).build();

    /**
     * volatile so that the URL written by initialize is visible to the threads that later call
     * invoke, start or stop.
     */
    private volatile String sidecarUrl;

    @Override
    public void initialize(Configuration configuration) throws ServiceException {
        final Value<String> sidecarUrlValue = configuration.getValue(SIDECAR_URL_PROPERTY_KEY);
        // A missing, null or blank value fails initialization, so an instance that initialized
        // successfully always has a base URL.
        if (sidecarUrlValue == null || sidecarUrlValue.getValue() == null || sidecarUrlValue.getValue().trim().isEmpty()) {
            throw new ServiceException(SIDECAR_URL_PROPERTY_KEY + " not set. Please set it to the base URL of the sidecar (example: http://localhost:8080)");
        }
        final String url = sidecarUrlValue.getValue().trim();
        this.sidecarUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    @Override
    public void start(StartContext startContext) throws ServiceException {
        logger.info("Service " + startContext.getServiceNamespace() + "/" + startContext.getServiceName() + " forwards its calls to the sidecar at " + this.sidecarUrl);
    }

    @Override
    public void stop(StopContext stopContext) throws ServiceException {
        logger.info("Service instance " + stopContext.getServiceIdentity() + " stops forwarding calls to the sidecar at " + this.sidecarUrl);
    }

    @Override
    public String invoke(String methodName, Object[] params) throws Exception {
        // each parameter already is a JSON value
        final StringJoiner jsonParams = new StringJoiner(",", "[", "]");
        if (params != null) {
            for (final Object param : params) {
                // String.valueOf turns a null parameter into null, the JSON null literal;
                // parameters 2 and 3 give the body [2,3].
                jsonParams.add(String.valueOf(param));
            }
        }
        final URI methodUri = URI.create(this.sidecarUrl + "/" + methodName);
        final HttpRequest request = HttpRequest.newBuilder(methodUri)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(jsonParams.toString()))
                .build();
        final HttpResponse<String> response = this.httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        // Any status outside 200–299 becomes a ServiceException carrying the URI, the status and
        // the body.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new ServiceException("Sidecar call " + methodUri + " failed with HTTP status " + response.statusCode() + ": " + response.body());
        }
        final String result = response.body();
        // an empty answer means the method has no result
        return result == null || result.isEmpty() ? null : result;
    }
}
