/*
 * Exposes two session views: the token of the session the current call arrived with, and calc's
 * whoAmI answer when calc is called with either that same session or a new daemon-user login.
 */
package com.fenranor.it.sessions;

import com.fenranor.it.api.Calculator;
import com.fenranor.it.api.PlainService;
import com.fenranor.service.api.InvocationContextProvider;
import com.fenranor.service.client.api.LoginException;
import com.fenranor.service.client.api.ServiceClientContext;
import com.fenranor.service.client.api.Session;

import javax.inject.Inject;

public class SessionProbeService extends PlainService implements SessionProbe {

    @Inject
    private ServiceClientContext serviceClientContext;

    @Inject
    private InvocationContextProvider invocationContextProvider;

    @Override
    public String callerToken() {
        return this.invocationContextProvider.getCurrentInvocationContext().getSessionToken();
    }

    @Override
    public String calcWhoAmI(boolean asDaemonUser) throws LoginException {
        Session session = asDaemonUser ? this.serviceClientContext.loginAsDaemonUser() : this.serviceClientContext.getInvocationContextSession();
        // The session passed to locateService decides whose user, project and tenant whoAmI
        // reports back.
        return this.serviceClientContext.getServiceLocator().locateService(session, Calculator.class, "com.fenranor.it", "calc").whoAmI();
    }
}
