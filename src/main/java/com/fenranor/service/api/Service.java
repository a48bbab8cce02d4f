package com.fenranor.service.api;

import com.fenranor.service.api.config.Configuration;

/**
 * The contract of a service implementation. The runtime creates the implementation class named in the
 * service-info.xml through its public no-arg constructor, initializes it with the service configuration and
 * then starts and, at the end, stops it.
 */
public interface Service {

    void initialize(Configuration configuration) throws ServiceException;

    void start(StartContext startContext) throws ServiceException;

    /**
     * StopContext carries only the service identity.
     */
    void stop(StopContext stopContext) throws ServiceException;
}
