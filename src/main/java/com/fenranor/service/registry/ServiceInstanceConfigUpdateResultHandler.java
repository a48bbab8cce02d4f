package com.fenranor.service.registry;

import com.fenranor.http.msg.Request;
import com.fenranor.http.msg.Response;
import com.fenranor.http.msg.SignedResponseContainer;
import com.fenranor.http.msg.impl.ServiceInstanceConfigUpdateResult;
import com.fenranor.registry.access.ServiceApiConnectorException;
import com.fenranor.service.ServiceController;
import com.fenranor.service.api.ServiceException;
import com.fenranor.service.client.internal.service.registry.SignatureVerifier;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports a configuration update result to the registry. The answer is accepted only when it is
 * signed and verifies against the public key held by the controller.
 */
public class ServiceInstanceConfigUpdateResultHandler extends BaseRegistryConnector {

  private static final Logger logger =
      LoggerFactory.getLogger(ServiceInstanceConfigUpdateResultHandler.class);

  public Response processServiceInstanceClusterConfiguration(ServiceController serviceController,
      ServiceInstanceConfigUpdateResult sicur) throws ServiceException {
    try {
      return _processServiceInstanceClusterConfiguration(serviceController, sicur);
    } catch (ServiceApiConnectorException e) {
      logger.error("ServiceInstanceConfigUpdateResultHandler Could not processConfiguration ", e);
      throw new ServiceException(e.getMessage());
    }
  }

  private Response _processServiceInstanceClusterConfiguration(ServiceController serviceController, ServiceInstanceConfigUpdateResult sicur)
      throws ServiceApiConnectorException, ServiceException {

    String payload = gson.toJson(sicur);
    Request request = new Request(RegistryMethods.SERVICE_INSTANCE_CONFIG_UPDATE_RESULT.name(), payload);

    // Unlike the registration and de-registration posts, this one passes no retry policy.
    String result = connector.post(gson.toJson(request));
    
    SignedResponseContainer responseContainer = gson.fromJson(result, SignedResponseContainer.class);
    
    // An unsigned answer, a failed signature check and an error while verifying all throw
    // IllegalStateException.
    if(responseContainer.isSigned()) {
      try {
        if(!SignatureVerifier.verify(serviceController.getPublicKey(), responseContainer)) {
          throw new IllegalStateException("Signature on response is not correct");
        }
        return gson.fromJson(responseContainer.getResponse(), Response.class);
      } catch (InvalidKeyException | NoSuchAlgorithmException | SignatureException e) {
        throw new IllegalStateException("Unable to verify response signature");
      }
    } else {
      throw new IllegalStateException("Response is not signed");
    }
  }

  @Override
  protected boolean monitorIdleConnections(){
	  return false;
  }

}
