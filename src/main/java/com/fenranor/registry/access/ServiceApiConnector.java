package com.fenranor.registry.access;

import com.fenranor.service.impl.ServiceConfigurationConstants;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceApiConnector {

  private static final Logger logger = LoggerFactory.getLogger(ServiceApiConnector.class);

  private final String baseUrl;

  private HttpClient httpClient;

  private RetryPolicy defaultRetryPolicy;

  private ServiceApiConnector(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  public static ServiceApiConnector from(Properties props) throws IOException {
    return new ServiceApiConnector(require(props, ServiceConfigurationConstants.SERVICE_REGISTRY_PROTOCOL) + "://"
        + require(props, ServiceConfigurationConstants.SERVICE_REGISTRY_HOST) + ":"
        + require(props, ServiceConfigurationConstants.SERVICE_REGISTRY_PORT) + "/");
  }

  /**
   * A missing or blank value fails with an IOException naming the key; values are trimmed, so '
   * 9090 ' becomes 9090.
   */
  private static String require(Properties props, ServiceConfigurationConstants key) throws IOException {
    String value = props.getProperty(key.getKey());
    if (value == null || value.trim().isEmpty()) {
      throw new IOException("Missing service registry setting '" + key.getKey() + "'");
    }
    return value.trim();
  }

  // monitorIdleConnections: whether the connector lives long; the JDK client closes idle pooled connections by
  // itself either way. defaultRetryPolicy: used by the posts that name no policy.
  public void initialize(boolean monitorIdleConnections, RetryPolicy defaultRetryPolicy) {
    // A null policy means a single attempt per post.
    this.defaultRetryPolicy = defaultRetryPolicy == null ? RetryPolicies.noretry() : defaultRetryPolicy;
    this.httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
  }

  public void destroy() {
    this.httpClient = null;
  }

  public String post(String json) throws ServiceApiConnectorException {
    return post(null, json, null);
  }

  // POSTs the JSON to the registry (to `path` under its base URL, or to the base URL itself when null) and returns
  // the answer body, making further attempts as the retry policy allows
  public String post(String path, String json, RetryPolicy retryPolicy) throws ServiceApiConnectorException {
    if (httpClient == null) {
      throw new ServiceApiConnectorException("Connector to the service registry at " + baseUrl + " is not initialized");
    }
    RetryPolicy policy = retryPolicy == null ? defaultRetryPolicy : retryPolicy;
    HttpRequest request = HttpRequest.newBuilder(URI.create(path == null ? baseUrl : baseUrl + path))
        .timeout(Duration.ofSeconds(60))
        .header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
        .build();
    int failedAttempts = 0;
    while (true) {
      String failure;
      Exception cause = null;
      try {
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Any 2xx counts as success, e.g. 204 / 100 == 2. Redirect, client-error and server-error
        // statuses all go to the retry policy, with the body kept in the failure text.
        if (response.statusCode() / 100 == 2) {
          return response.body();
        }
        failure = "Service registry at " + request.uri() + " answered HTTP " + response.statusCode() + ": " + response.body();
      } catch (IOException e) {
        failure = "Failed to reach the service registry at " + request.uri() + ": " + e.getMessage();
        cause = e;
      } catch (InterruptedException e) {
        // An interrupt during the send ends the post without asking the retry policy, and the
        // thread's interrupt flag is restored.
        Thread.currentThread().interrupt();
        throw new ServiceApiConnectorException("Interrupted while calling the service registry at " + request.uri(), e);
      }
      // The count is 1 after the first failure, as RetryPolicy expects: multipleTimes(3, 500)
      // yields 500, 500, then -1, so three attempts in all.
      long delay = policy.delayBeforeNextAttempt(++failedAttempts);
      if (delay < 0) {
        // Only I/O failures carry a cause; a status failure throws with a null cause.
        throw new ServiceApiConnectorException(failure, cause);
      }
      logger.warn(failure + "; attempt " + (failedAttempts + 1) + " in " + delay + " ms");
      try {
        Thread.sleep(delay);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new ServiceApiConnectorException(failure, cause);
      }
    }
  }
}
