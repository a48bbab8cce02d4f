/*
 * Wraps an identity-service session token and presents the logged-in user as a UserInfo view. User
 * id and tenant fields are read from the token on each call. Project access entries are wrapped
 * once, when the session is constructed, into an array of anonymous ProjectRole objects. Each
 * ProjectRole reads its project and organization fields from its access entry on every call, and
 * builds a fresh Role array each time its getRoles is called. The current project id starts null
 * and changes only through SessionInfo.setProjectId.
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
    
    /**
     * The token must be non-null, because the user view reads its project access list right away;
     * entries added to that list later are not reflected.
     */
    public SessionInfo(Token sessionToken) {
        this.sessionToken = sessionToken;
        this.userInfo = new LoggedInUserInfo();
    }
    
    public String getSessionToken() {
        return this.sessionToken.getId();
    }
    
    public UserInfo getUserInfo() {
        return this.userInfo;
    }
    
    /**
     * Stores the current project on the user view; the value is not checked against the projects
     * returned by getRoles.
     */
    public void setProjectId(String projectId) {
        this.userInfo.setProjectId(projectId);
    }
    
    
    /**
     * Non-static inner class, so its getters and the role wrappers can read the enclosing
     * sessionToken directly.
     */
    private class LoggedInUserInfo implements UserInfo {

        private ProjectRole[] projectRoles;
        private String currentProjectId;
        
        LoggedInUserInfo() {
            final List<UserProjectAccess> projectAccesses = sessionToken.getUserProjectAccessList();
            // A null or empty access list gives an empty array rather than null, so callers of
            // getRoles can iterate without a null check.
            if(projectAccesses == null || projectAccesses.isEmpty()) {
                this.projectRoles = new ProjectRole[0];
            } else {
                final List<UserInfo.ProjectRole> roles = new ArrayList<>();
                for(final UserProjectAccess projectAccess : projectAccesses) {
                    // Null entries are skipped, so the array can be shorter than the access list:
                    // three entries with one null give two roles.
                    if(projectAccess == null) {
                        continue;
                    }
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

                        @Override
                        public Role[] getRoles() {
                            // Converted on every call, so each call returns a new array of new
                            // Role wrappers over the same underlying role objects.
                            final List<http.macaw.io.schema.identity.service.rev150707.Role> roles
                                = projectAccess.getRoles();
                            if(roles == null || roles.isEmpty()) {
                                return new Role[0];
                            }
                            final List<Role> rolesToReturn = new ArrayList<>();
                            for(final http.macaw.io.schema.identity.service.rev150707.Role role : roles) {
                                // Null roles are dropped in the same way as null access entries,
                                // which shortens the returned array.
                                if(role == null) {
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
                                        // has no type.
                                        return role.getRoleType() == null ? null : role.getRoleType().name();
                                    }
                                    
                                });
                            }
                            return rolesToReturn.toArray(new Role[rolesToReturn.size()]);
                        }
                        
                    });
                }
                this.projectRoles = roles.toArray(new ProjectRole[roles.size()]);
            }
        }
        
        @Override
        public String getUser() {
            return sessionToken.getUserId();
        }

        @Override
        public ProjectRole[] getRoles() {
            // Returns the same array built at construction on every call.
            return this.projectRoles;
        }

        @Override
        public String getTenantId() {
            return sessionToken.getTenantId();
        }

        @Override
        public String getTenantName() {
            return sessionToken.getTenantName();
        }

        @Override
        public String getProjectId() {
            // Null until SessionInfo.setProjectId is called.
            return this.currentProjectId;
        }
        
        private void setProjectId(String projectId) {
            this.currentProjectId = projectId;
        }
    }
}
