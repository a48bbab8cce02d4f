/*
 * Implements the greeter as a platform service with a lifecycle. initialize reads the greeting
 * text from configuration, start and stop only log, and greet combines that text with the caller's
 * user and project. greet uses the field set by initialize, so initialize must run before any call
 * to greet.
 */
package com.example.greeter;

import com.fenranor.service.api.InvocationContext;
import com.fenranor.service.api.InvocationContextProvider;
import com.fenranor.service.api.Service;
import com.fenranor.service.api.ServiceException;
import com.fenranor.service.api.StartContext;
import com.fenranor.service.api.StopContext;
import com.fenranor.service.api.config.Configuration;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The README's example service: greets the caller, naming the user and project of the caller's session.
 */
public class GreeterService implements Service, Greeter {

    private static final Logger logger = LoggerFactory.getLogger(GreeterService.class);

    /**
     * Filled by injection rather than in this code, so greet reads the caller's details through
     * it.
     */
    @Inject
    private InvocationContextProvider invocationContextProvider;

    private String greeting;

    @Override
    public void initialize(Configuration configuration) throws ServiceException {
        // The value is cast to String, so a configured value of another type throws
        // ClassCastException here.
        this.greeting = (String) configuration.requireValue("greeter.greeting").getValue();
    }

    @Override
    public void start(StartContext startContext) throws ServiceException {
        logger.info("Greeter started as " + startContext.getServiceIdentity());
    }

    @Override
    public void stop(StopContext stopContext) throws ServiceException {
        logger.info("Greeter stopped");
    }

    @Override
    public String greet(String name) {
        final InvocationContext invocationContext = this.invocationContextProvider.getCurrentInvocationContext();
        // For example, greeting "Hello", name "world", user id alice and project id sales give
        // "Hello, world (user alice, project sales)".
        return this.greeting + ", " + name + " (user " + invocationContext.getUserId() + ", project "
                + invocationContext.getProjectId() + ")";
    }
}
