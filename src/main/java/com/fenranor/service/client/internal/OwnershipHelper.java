/*
 * Builds an Ownership that carries only the project id of the session user's UserInfo. A null
 * session is rejected with IllegalStateException, and a null SessionInfo from the client context
 * is rejected with IllegalArgumentException.
 */
package com.fenranor.service.client.internal;

import com.fenranor.service.boundary.Ownership;
import com.fenranor.service.client.api.Session;
import com.fenranor.service.client.internal.session.SessionInfo;

public class OwnershipHelper {

    public static Ownership getOwnership(InternalClientContext clientContext, Session session) {
        if (session == null) {
            throw new IllegalStateException("Unknown project context, since no CFX session currently established. Make sure user has logged in.");
        }
        SessionInfo sessionInfo = clientContext.getSessionInfo(session);
        if (sessionInfo == null) {
            throw new IllegalArgumentException("Unknown session for service client context");
        }
        String projectId = sessionInfo.getUserInfo().getProjectId();
        return new Ownership().setProjectId(projectId);
    }
}
