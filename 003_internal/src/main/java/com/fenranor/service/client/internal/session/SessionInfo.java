/*
 * Wraps an identity-service session token, exposing its id and expiry along with a user view built
 * from the token once, in the constructor. The constructor rejects a null token. LoggedInUserInfo
 * then copies the user, tenant and password-expiry values and turns the token's project access
 * list into ProjectRole objects. Afterwards only the current project id changes, through
 * setProjectId. That call writes into the same object that getUserInfo returns, so callers already
 * holding it see the new id.
 */
package com.fenranor.service.client.internal.session;

import com.fenranor.service.client.api.UserInfo;

import http.macaw.io.schema.identity.service.rev150707.Token;
import http.macaw.io.schema.identity.service.rev150707.UserProjectAccess;

import java.util.ArrayList;
import java.util.List;

public class SessionInfo {

    private final Token sessionToken;
    private final LoggedInUserInfo userInfo;

    public SessionInfo(Token sessionToken, String projectId) {
        if (sessionToken == null) {
            throw new IllegalArgumentException("Token cannot be null");
        }
        this.sessionToken = sessionToken;
        // The token's roles are parsed here, once, so later reads of getUserInfo do no further
        // conversion.
        this.userInfo = new LoggedInUserInfo(sessionToken, projectId);
    }

    public String getSessionToken() {
        return this.sessionToken.getId();
    }

    public UserInfo getUserInfo() {
        return this.userInfo;
    }

    /**
     * Changes only the current project id; the token and the parsed project roles stay as they
     * were.
     */
    public void setProjectId(String projectId) {
        this.userInfo.setProjectId(projectId);
    }

    /**
     * Passes the token's expiry value through unchanged, with no unit conversion.
     */
    public long getExpiresAt() {
        return this.sessionToken.getExpiryTime();
    }

    private static final class LoggedInUserInfo implements UserInfo {
        private String currentProjectId;
        /**
         * Set once at construction and returned as is by getRoles, without a copy.
         */
        private final ProjectRole[] projectRoles;
        private final String user;
        private final String tenantId;
        private final String tenantName;
        private final long passwordExpiresIn;

        LoggedInUserInfo(Token token, String projectId) {
            this.user = token.getUserId();
            this.currentProjectId = projectId;
            this.tenantId = token.getTenantId();
            this.tenantName = token.getTenantName();
            this.projectRoles = parseRoles(token);
            this.passwordExpiresIn = token.getPasswordExpiresIn();
        }

        /**
         * A null or empty access list gives an empty array, and null entries are skipped, so a
         * list of a, null and b yields two ProjectRoles.
         */
        private static ProjectRole[] parseRoles(Token token) {
            final List<UserProjectAccess> projectAccesses = token.getUserProjectAccessList();
            if (projectAccesses == null || projectAccesses.isEmpty()) {
                return new ProjectRole[0];
            }
            final List<ProjectRole> roles = new ArrayList<>();
            for (final UserProjectAccess projectAccess : projectAccesses) {
                if (projectAccess == null) {
                    continue;
                }
                // Each adapter holds its access entry and forwards every getter to it at call
                // time, so the values come from the token's objects rather than from copies.
                roles.add(new ProjectRole() {
                    @Override
                    public String getProjectId() {
                        return projectAccess.getProjectId();
                    }

                    @Override
                    public String getProjectName() {
                        return projectAccess.getProjectName();
                    }

                    @Override
                    public String getOrganizationId() {
                        return projectAccess.getOrganizationId();
                    }

                    @Override
                    public String getOrganizationName() {
                        return projectAccess.getOrganizationName();
                    }

                    // Builds a new Role array on every call from the entry's current role list,
                    // skipping null roles and returning an empty array when the list is null or
                    // empty.
                    @Override
                    public Role[] getRoles() {
                        final List<http.macaw.io.schema.identity.service.rev150707.Role> roles = projectAccess.getRoles();
                        if (roles == null || roles.isEmpty()) {
                            return new Role[0];
                        }
                        final List<Role> rolesToReturn = new ArrayList<>();
                        for (final http.macaw.io.schema.identity.service.rev150707.Role role : roles) {
                            if (role == null) {
                                continue;
                            }
                            rolesToReturn.add(new Role() {
                                @Override
                                public String getId() {
                                    return role.getId();
                                }

                                @Override
                                public String getName() {
                                    return role.getName();
                                }

                                @Override
                                public String getType() {
                                    // Gives the enum constant's name, or null when the role
                                    // carries no type.
                                    return role.getRoleType() == null ? null : role.getRoleType().name();
                                }
                            });
                        }
                        return rolesToReturn.toArray(new Role[rolesToReturn.size()]);
                    }
                });
            }
            return roles.toArray(new ProjectRole[roles.size()]);
        }

        @Override
        public String getUser() {
            return this.user;
        }

        @Override
        public ProjectRole[] getRoles() {
            return this.projectRoles;
        }

        @Override
        public String getTenantId() {
            return this.tenantId;
        }

        @Override
        public String getTenantName() {
            return this.tenantName;
        }

        @Override
        public String getProjectId() {
            return this.currentProjectId;
        }

        @Override
        public long getPasswordExpiresIn() {
            return this.passwordExpiresIn;
        }

        /**
         * Private, yet SessionInfo.setProjectId can still reach it because the class is nested.
         */
        private void setProjectId(String projectId) {
            this.currentProjectId = projectId;
        }
    }
}
