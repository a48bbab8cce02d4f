package com.fenranor.service.api;

/**
 * What a service is told when it is stopped.
 */
public interface StopContext {

    /**
     * Carries only the identity, with no name, namespace or version.
     */
    String getServiceIdentity();
}
