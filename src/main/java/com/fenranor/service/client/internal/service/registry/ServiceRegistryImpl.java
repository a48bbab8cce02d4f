/*
 * Talks to the service registry through a ServiceApiConnector. Each call is wrapped in a JSON
 * Request that names the registry method and the caller's instance id, is posted, and the answer
 * is read back as a SignedResponseContainer. init must run first, because it builds the Gson and
 * the connector that every call uses. The public calls funnel into callRegistry or straight into
 * post, which checks the answer's signature whenever a public key is passed;
 * getIdentityServiceInfo and getServiceDescriptorJSON always pass null.
 */
package com.fenranor.service.client.internal.service.registry;

import com.fenranor.http.msg.Message;
import com.fenranor.http.msg.Request;
import com.fenranor.http.msg.SignedResponseContainer;
import com.fenranor.http.msg.impl.IdentityServiceResponse;
import com.fenranor.lookups.payload.CompletePayload;
import com.fenranor.registry.access.RetryPolicies;
import com.fenranor.registry.access.RetryPolicy;
import com.fenranor.registry.access.ServiceApiConnector;
import com.fenranor.registry.access.ServiceApiConnectorException;
import com.fenranor.service.ServiceDescriptor;
import com.fenranor.service.registry.RegistryMethods;
import com.fenranor.service.utils.GSONTypeAdapterRegistrar;
import com.fenranor.service.utils.GSONUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.Properties;

public class ServiceRegistryImpl implements ServiceRegistry {

    private Gson gson;

    private ServiceApiConnector connector;

    @Override
    public void init(Properties props) throws Exception {
        // Type adapters are registered before create(), since a built Gson can't take more.
        GsonBuilder gsonBuilder = GSONUtils.defaultGsonBuilder();
        GSONTypeAdapterRegistrar.registerTypes(gsonBuilder);
        this.gson = gsonBuilder.create();
        this.connector = ServiceApiConnector.from(props);
        // The connector gets RetryPolicies.noretry() at initialization, while each post below
        // passes the caller's own policy, which lookupCache leaves null.
        this.connector.initialize(true, RetryPolicies.noretry());
    }

    @Override
    public void destroy() throws Exception {
        // If init failed before the connector was set, destroy does nothing.
        if (this.connector != null) {
            this.connector.destroy();
        }
    }

    @Override
    public IdentityServiceResponse getIdentityServiceInfo(String serviceInstanceId, RetryPolicy retryPolicy) throws ServiceApiConnectorException {
        // No key is passed, so this answer is used without a signature check.
        return callRegistry(RegistryMethods.GET_IDENTITY_SERVICE_INFO, new Message(), IdentityServiceResponse.class, serviceInstanceId, null, retryPolicy);
    }

    @Override
    public String getServiceDescriptorJSON(ServiceDescriptor descriptor, String serviceInstanceId, RetryPolicy retryPolicy) throws ServiceApiConnectorException {
        // the registry answers with the descriptor JSON text itself
        return post(RegistryMethods.FETCH_SERVICE_DESCRIPTOR_JSON, this.gson.toJson(descriptor), serviceInstanceId, null, retryPolicy).getResponse();
    }

    @Override
    public <T> T callRegistry(RegistryMethods method, Message message, Class<T> responseType, String serviceInstanceId,
                              PublicKey publicKey, RetryPolicy retryPolicy) throws ServiceApiConnectorException {
        // A null method is rejected before anything is sent, since post needs method.name().
        if (method == null) {
            throw new IllegalArgumentException("Unknown service registry method");
        }
        SignedResponseContainer responseContainer = post(method, this.gson.toJson(message), serviceInstanceId, publicKey, retryPolicy);
        // The answer's response text is parsed as responseType; text that isn't valid JSON for
        // that type surfaces as a Gson exception, not a ServiceApiConnectorException.
        return this.gson.fromJson(responseContainer.getResponse(), responseType);
    }

    @Override
    public CompletePayload lookupCache(String serviceInstanceId, PublicKey publicKey) throws ServiceApiConnectorException {
        // The signature check in post happens only because a non-null key is passed here.
        return callRegistry(RegistryMethods.LOOKUP_CACHE, new Message(), CompletePayload.class, serviceInstanceId, publicKey, null);
    }

    // posts the request and returns the answer; when a key is given, the answer must be signed with it
    private SignedResponseContainer post(RegistryMethods method, String payload, String serviceInstanceId, PublicKey publicKey,
                                         RetryPolicy retryPolicy) throws ServiceApiConnectorException {
        Request request = new Request(method.name(), payload);
        request.setPublicServiceInstanceId(serviceInstanceId);
        String result = this.connector.post(null, this.gson.toJson(request), retryPolicy);
        SignedResponseContainer responseContainer = this.gson.fromJson(result, SignedResponseContainer.class);
        if (publicKey != null) {
            boolean verified;
            try {
                // An unsigned answer counts as unverified, so when a key is given, a missing
                // signature is rejected just like a wrong one.
                verified = responseContainer.isSigned() && SignatureVerifier.verify(publicKey, responseContainer);
            } catch (GeneralSecurityException e) {
                // Key and algorithm errors are rewrapped so that callers see the same exception
                // type as for a failed call.
                throw new ServiceApiConnectorException("Unable to verify the signature of the registry answer to " + method, e);
            }
            if (!verified) {
                throw new ServiceApiConnectorException("Signature on the registry answer to " + method + " is not correct");
            }
        }
        return responseContainer;
    }
}
