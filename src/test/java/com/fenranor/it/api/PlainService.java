package com.fenranor.it.api;

import com.fenranor.service.api.Service;
import com.fenranor.service.api.StartContext;
import com.fenranor.service.api.StopContext;
import com.fenranor.service.api.config.Configuration;

/** A test service with nothing to do when it is initialized, started and stopped. */
public abstract class PlainService implements Service {

    @Override
    public void initialize(Configuration configuration) {
    }

    @Override
    public void start(StartContext startContext) {
    }

    @Override
    public void stop(StopContext stopContext) {
    }
}
