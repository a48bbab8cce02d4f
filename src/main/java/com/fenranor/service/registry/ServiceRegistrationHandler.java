/*
 * Builds a registration request from the service info, the controller's cluster identity and the
 * deployment environment, and posts it to the registry as a REGISTER_SERVICE call with a shared
 * retry policy. The reply is unwrapped from a signed container. It is accepted only if it is
 * signed: the public key is rebuilt from the response, handed to the controller, and used to check
 * the signature before the response is returned. Connector failures and every rejection reach
 * callers of register as ServiceException.
 */
package com.fenranor.service.registry;

import com.fenranor.http.msg.Request;
import com.fenranor.http.msg.SignedResponseContainer;
import com.fenranor.http.msg.impl.DevModeServiceRegistrationRequest;
import com.fenranor.http.msg.impl.ServiceRegistrationRequest;
import com.fenranor.http.msg.impl.ServiceRegistrationResponse;
import com.fenranor.notification.NotificationPublication;
import com.fenranor.registry.access.RetryPolicies;
import com.fenranor.registry.access.RetryPolicy;
import com.fenranor.registry.access.ServiceApiConnectorException;
import com.fenranor.service.ServiceDescriptor;
import com.fenranor.service.ServiceInfo;
import com.fenranor.service.ServiceInfoInternal;
import com.fenranor.service.api.ServiceException;
import com.fenranor.service.api.notification.NotificationIdentifier;
import com.fenranor.service.client.internal.service.registry.SignatureVerifier;
import com.fenranor.service.impl.PublicKeyBuilder;
import com.fenranor.service.impl.ServiceControllerImpl;
import com.fenranor.service.impl.ServiceDeploymentEnv;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceRegistrationHandler extends BaseRegistryConnector {

  private static final Logger logger = LoggerFactory.getLogger(ServiceRegistrationHandler.class);

  /**
   * Ten seconds expressed in milliseconds.
   */
  private static final long TEN_SECONDS = 10 * 1000L;

  /**
   * One policy shared by every registration post; the values passed are 10,000 ms, 180,000 ms (10
   * s × 3 × 6) and 5.
   */
  private static final RetryPolicy SERVICE_REGISTRATION_RETRY_POLICY =
      RetryPolicies.exponentialBackoff(TEN_SECONDS, TEN_SECONDS * 3 * 6, 5);

  /**
   * Source of the host IP, install location, container flag and container name copied into each
   * request; never null because of the constructor check.
   */
  private final ServiceDeploymentEnv serviceDeploymentEnv;

  public ServiceRegistrationHandler(ServiceDeploymentEnv serviceDeploymentEnv) {
    // Failing here lets createRegisterServiceMessage read the environment without null checks.
    if (serviceDeploymentEnv == null) {
      throw new IllegalArgumentException("Service deployment environment cannot be null");
    }
    this.serviceDeploymentEnv = serviceDeploymentEnv;
  }

  /**
   * This is the main function that must be called to perform a service registration.
   *
   * @throws com.fenranor.service.api.ServiceException
   */
  public ServiceRegistrationResponse register(ServiceInfoInternal serviceInfo,
      ServiceControllerImpl serviceController) throws ServiceException {
    ServiceRegistrationResponse response;
    // Connector failures are rethrown as ServiceException carrying only their message, while
    // ServiceExceptions raised by the signing checks pass through unchanged.
    try {
      response = registerService(serviceInfo, serviceController);
    } catch (ServiceApiConnectorException e) {
      logger.error("Could not register service", e);
      throw new ServiceException(e.getMessage());
    }
    return response;
  }


  private ServiceRegistrationResponse registerService(ServiceInfoInternal serviceInfoInternal,
      ServiceControllerImpl serviceController) throws ServiceApiConnectorException, ServiceException {

    // The request built here is always the dev-mode subtype.
    ServiceRegistrationRequest rsm = createRegisterServiceMessage(serviceInfoInternal, serviceController);

    String payload = gson.toJson(rsm);

    // The registration message is serialized to JSON and then carried as a string inside the outer
    // Request, which is serialized again.
    Request request = new Request(RegistryMethods.REGISTER_SERVICE.name(), payload);
    String result = connector.post(null, gson.toJson(request), SERVICE_REGISTRATION_RETRY_POLICY);

    // The container's response field is itself JSON text, so it is parsed a second time into the
    // typed response.
    SignedResponseContainer responseContainer = gson.fromJson(result, SignedResponseContainer.class);
    ServiceRegistrationResponse response = gson.fromJson(responseContainer.getResponse(), ServiceRegistrationResponse.class);

    PublicKey publicKey = null;
    // If we got back a signed public key we must be certain the key was not tampered with.

    if (responseContainer.isSigned()) {
      try {
        // The key comes from the response being checked and is set on the controller before
        // verification, so it stays set even when verification then fails.
        publicKey = PublicKeyBuilder.build(response.getEncodedPublicKey());
        serviceController.setPublicKey(publicKey);
      } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
        logger.error("Failed to reconstruct public key for service " + serviceInfoInternal.getDescriptor(), e);
        throw new ServiceException(e.getMessage());
      }

      try {
        // A false result and a crypto exception both end in ServiceException; only the exception
        // path keeps the cause.
        boolean verified = SignatureVerifier.verify(publicKey, responseContainer);
        if (!verified) {
          String s = "Failed to verify signature for registration response";
          logger.error(s);
          throw new ServiceException(s);
        } else {
          logger.info("Signature verified for registration response!!!");
        }
      } catch (InvalidKeyException | NoSuchAlgorithmException | SignatureException e) {
        String s = "Failed to verify signature for registration response.";
        logger.error(s, e);
        throw new ServiceException(s, e);
      }
    } else {
      String s = "Registration response is not signed";
      logger.error(s);
      throw new ServiceException(s);
    }
    return response;
  }

  /**
   * With a null sii only the cluster and environment fields are filled; the controller is read in
   * every case.
   */
  protected ServiceRegistrationRequest createRegisterServiceMessage(ServiceInfoInternal sii,
      ServiceControllerImpl serviceController) {

    DevModeServiceRegistrationRequest devrsm = new DevModeServiceRegistrationRequest();
    if (sii != null) {
      populateServiceDescriptor(sii, devrsm);
      devrsm.setServiceInfo(populateServiceInfoPubSub(sii));
      // Must follow setServiceInfo, since it reads back the object just set.
      devrsm.getServiceInfo().setServiceDescriptorJSON(sii.getServiceDescriptorJSON());
    }

    devrsm.setAssignedClusterId(serviceController.getClusterIdentity());
    devrsm.setHostMachineIpAddress(serviceDeploymentEnv.getHostMachineIP());
    devrsm.setServiceInstallLocation(serviceDeploymentEnv.getServiceInstallLocation());
    devrsm.setIsContainerized(serviceDeploymentEnv.isContainerizedServiceDeploy());
    devrsm.setContainerName(serviceDeploymentEnv.getContainerName());

    return devrsm;
  }


  protected void populateServiceDescriptor(ServiceInfoInternal sii, ServiceRegistrationRequest rsm) {
    // Dependencies are added one by one in list order; the list is iterated directly, so it must
    // not be null.
    rsm.setDescriptor(sii.getDescriptor());
    List<ServiceDescriptor> dependencies = sii.getServiceDependencies();
    for (ServiceDescriptor dependency : dependencies) {
      rsm.addServiceDependency(dependency);
    }
  }

  protected ServiceInfo populateServiceInfoPubSub(ServiceInfoInternal sii) {
    ServiceInfo si = new ServiceInfo();
    if (sii.getNotificationPublications() != null
        && !sii.getNotificationPublications().isEmpty()) {
      // Each identifier is wrapped in its own singleton set, so two identifiers mean two
      // addPublications calls.
      for (NotificationIdentifier ni : sii.getNotificationPublications()) {
        NotificationPublication np = new NotificationPublication();
        np.setId(ni.getNotificationId());
        np.setDescription(ni.getDescription());
        si.addPublications(Collections.singleton(np));
      }
    }
    // Null or empty lists add nothing, leaving an empty ServiceInfo.
    if (sii.getNotificationSubscriptions() != null
        && !sii.getNotificationSubscriptions().isEmpty()) {
      si.addSubscriptions(sii.getNotificationSubscriptions());
    }

    return si;
  }

  /**
   * Answers true to the base class's idle-connection monitoring hook.
   */
  @Override
  protected boolean monitorIdleConnections() {
    return true;
  }

}
