package com.fenranor.it.sessions;

import com.fenranor.service.client.api.LoginException;

public interface SessionProbe {

    /** the session token of the caller, as the service sees it */
    String callerToken();

    /** calc.whoAmI() called by this service with the caller's session, or as the daemon user of this service's cluster */
    String calcWhoAmI(boolean asDaemonUser) throws LoginException;
}
