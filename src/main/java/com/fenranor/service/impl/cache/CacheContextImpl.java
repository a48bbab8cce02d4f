/*
 * Implements CacheContext by keeping three values fixed at construction: the service controller,
 * the cluster id and the platform configuration. All three fields are final and are never
 * reassigned.
 */
package com.fenranor.service.impl.cache;

import com.fenranor.service.api.config.Configuration;
import com.fenranor.service.client.api.CacheContext;
import com.fenranor.service.impl.ServiceControllerImpl;

public class CacheContextImpl implements CacheContext {

    private final ServiceControllerImpl serviceController;
    private final String clusterId;
    private final Configuration platformConfiguration;

    public CacheContextImpl(ServiceControllerImpl serviceController, String clusterId, Configuration platformConfiguration) {
        this.serviceController = serviceController;
        this.clusterId = clusterId;
        this.platformConfiguration = platformConfiguration;
    }
}
