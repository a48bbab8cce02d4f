/*
 * Declares the calls a client makes to the service registry: setting up and tearing down the
 * connection, fetching the identity service information and a descriptor's JSON, a generic method
 * call, and fetching the lookup data for every project.
 */
package com.fenranor.service.client.internal.service.registry;

import com.fenranor.http.msg.Message;
import com.fenranor.http.msg.impl.IdentityServiceResponse;
import com.fenranor.lookups.payload.CompletePayload;
import com.fenranor.registry.access.RetryPolicy;
import com.fenranor.registry.access.ServiceApiConnectorException;
import com.fenranor.service.ServiceDescriptor;
import com.fenranor.service.registry.RegistryMethods;

import java.security.PublicKey;
import java.util.Properties;

public interface ServiceRegistry {

    void init(Properties props) throws Exception;

    void destroy() throws Exception;

    IdentityServiceResponse getIdentityServiceInfo(String serviceInstanceId, RetryPolicy retryPolicy) throws ServiceApiConnectorException;

    String getServiceDescriptorJSON(ServiceDescriptor descriptor, String serviceInstanceId, RetryPolicy retryPolicy) throws ServiceApiConnectorException;

    <T> T callRegistry(RegistryMethods method, Message message, Class<T> responseType, String serviceInstanceId, PublicKey publicKey, RetryPolicy retryPolicy) throws ServiceApiConnectorException;

    /**
     * LookupCache.reload calls this with the instance id and key it was started with; on an
     * exception it keeps its current data, while a null payload leaves it with no clusters.
     */
    CompletePayload lookupCache(String serviceInstanceId, PublicKey publicKey) throws ServiceApiConnectorException;
}
