package com.fenranor.it.sessions;

import com.fenranor.it.api.Calculator;
import com.fenranor.service.api.InvocationContextProvider;
import com.fenranor.service.api.Service;
import com.fenranor.service.api.StartContext;
import com.fenranor.service.api.StopContext;
import com.fenranor.service.api.config.Configuration;
import com.fenranor.service.client.api.LoginException;
import com.fenranor.service.client.api.ServiceClientContext;
import com.fenranor.service.client.api.Session;

import javax.inject.Inject;

public class SessionProbeService implements Service, SessionProbe {

    @Inject
    private ServiceClientContext serviceClientContext;

    @Inject
    private InvocationContextProvider invocationContextProvider;

    @Override
    public void initialize(Configuration configuration) {
    }

    @Override
    public void start(StartContext startContext) {
    }

    @Override
    public void stop(StopContext stopContext) {
    }

    @Override
    public String callerToken() {
        return this.invocationContextProvider.getCurrentInvocationContext().getSessionToken();
    }

    @Override
    public String calcWhoAmI(boolean asDaemonUser) throws LoginException {
        Session session = asDaemonUser ? this.serviceClientContext.loginAsDaemonUser() : this.serviceClientContext.getInvocationContextSession();
        return this.serviceClientContext.getServiceLocator().locateService(session, Calculator.class, "com.fenranor.it", "calc").whoAmI();
    }
}
