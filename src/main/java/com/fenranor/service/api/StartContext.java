package com.fenranor.service.api;

/**
 * What a service is told when it is started.
 */
public interface StartContext {

    /**
     * Identity of this instance and of its cluster, plus the parts of its descriptor.
     */
    String getServiceIdentity();

    String getClusterIdentity();

    String getServiceName();

    String getServiceVersion();

    String getServiceNamespace();
}
