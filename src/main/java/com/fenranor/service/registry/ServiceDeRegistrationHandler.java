/*
 * Deregisters a service instance from the registry and accepts the result only if the reply is
 * signed and its signature checks out against the given public key. deregister wraps connector
 * failures as ServiceException, while signature problems propagate as IllegalStateException.
 * initialize from the base class must run first.
 */
package com.fenranor.service.registry;

import com.fenranor.http.msg.Request;
import com.fenranor.http.msg.Response;
import com.fenranor.http.msg.SignedResponseContainer;
import com.fenranor.http.msg.impl.ServiceDeRegistrationRequest;
import com.fenranor.registry.access.RetryPolicies;
import com.fenranor.registry.access.RetryPolicy;
import com.fenranor.registry.access.ServiceApiConnectorException;
import com.fenranor.service.api.ServiceException;
import com.fenranor.service.client.internal.service.registry.SignatureVerifier;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceDeRegistrationHandler extends BaseRegistryConnector {

  private static final Logger logger = LoggerFactory.getLogger(ServiceDeRegistrationHandler.class);

  /**
   * Gives this one call a retry policy of three attempts, overriding the connector's no-retry
   * default.
   */
  private static final RetryPolicy METHOD_LEVEL_RETRY_POLICY = RetryPolicies.multipleTimes(3, 15_000L);

  public Response deregister(String serviceInstancePublicId, PublicKey publicKey) throws ServiceException {
    try {
      return _deregister(serviceInstancePublicId, publicKey);
    } catch (ServiceApiConnectorException e) {
     logger.error("Could not deregister service", e);
     // Only the message is carried over, so the original exception survives only in the log entry
     // above.
     throw new ServiceException(e.getMessage());
    }
  }

  private Response _deregister(String serviceInstancePublicId, PublicKey publicKey) throws ServiceApiConnectorException, ServiceException {
    logger.info("ServiceDeRegistrationHandler deregisterService invoked for service instance: "
        + serviceInstancePublicId);

    ServiceDeRegistrationRequest dersm = new ServiceDeRegistrationRequest();
    String payload = gson.toJson(dersm);
    Request request = new Request(RegistryMethods.DE_REGISTER_SERVICE.name(), payload);
    request.setPublicServiceInstanceId(serviceInstancePublicId);

    // The null first argument and the explicit policy select the post overload that applies the
    // method-level retry policy.
    String result = connector.post(null, gson.toJson(request), METHOD_LEVEL_RETRY_POLICY);
    
    SignedResponseContainer responseContainer = gson.fromJson(result, SignedResponseContainer.class);
    
    // An unsigned reply is rejected outright, so a Response is returned only after its signature
    // verifies.
    if(responseContainer.isSigned()) {
      try {
        if(!SignatureVerifier.verify(publicKey, responseContainer)) {
          throw new IllegalStateException("Signature on response is not correct");
        }
        // The inner response is parsed only after verification, since it travels as a string
        // inside the signed container.
        return gson.fromJson(responseContainer.getResponse(), Response.class);
      } catch (InvalidKeyException | NoSuchAlgorithmException | SignatureException e) {
        // Key, algorithm and signature errors are all reported as one IllegalStateException, and
        // the original exception is not attached.
        throw new IllegalStateException("Unable to verify response signature");
      }
    } else {
      throw new IllegalStateException("Response is not signed");
    }
  }
  
  @Override
  protected boolean monitorIdleConnections(){
	  // Deregistration is a one-off call, so idle connections are not monitored.
	  return false;
  }
}
