/*
 * Describes the user of a session: name, tenant, the associated project, and for each project the
 * roles held there, each role with an id, name and type.
 */
package com.fenranor.service.client.api;

public interface UserInfo {

    String getUser();

    String getTenantId();

    String getTenantName();

    // the project the session is associated with
    String getProjectId();

    ProjectRole[] getRoles();

    interface ProjectRole {

        String getProjectId();

        String getProjectName();

        String getOrganizationId();

        String getOrganizationName();

        Role[] getRoles();
    }

    interface Role {

        String getId();

        String getName();

        String getType();
    }
}
