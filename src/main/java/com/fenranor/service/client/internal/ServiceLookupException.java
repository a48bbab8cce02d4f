/*
 * An unchecked exception whose message names the namespace and service name for which nothing was
 * found.
 */
package com.fenranor.service.client.internal;

public class ServiceLookupException extends RuntimeException {

    public ServiceLookupException(String serviceNamespace, String serviceName) {
        super("No service found for namespace '" + serviceNamespace + "' and name '" + serviceName + "'");
    }
}
