package com.fenranor.service.api;

/**
 * Who a service method is being invoked for: the user, project and tenant of the caller's session, if the caller
 * had one.
 */
public interface InvocationContext {

    String getUserId();

    String getProjectId();

    String getTenantId();

    String getSessionToken();
}
