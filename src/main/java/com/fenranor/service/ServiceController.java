/*
 * Contract for controlling one service instance's lifecycle, alongside lookups of its identity,
 * descriptor, class loader and public key; start and stop each have a blocking form that may throw
 * ServiceException and an async form that declares nothing.
 */
package com.fenranor.service;

import com.fenranor.service.api.ServiceException;
import com.fenranor.service.api.config.Configuration;

import java.security.PublicKey;

public interface ServiceController {

    ClassLoader getClassLoader();

    String getServiceIdentity();

    String getClusterIdentity();

    ServiceDescriptor getServiceDescriptor();

    PublicKey getPublicKey();

    void initServiceInstance(Configuration configuration) throws ServiceException;

    void start() throws ServiceException;

    void asyncstart();

    void stop() throws ServiceException;

    void asyncstop();

    ServiceState getState();
}
