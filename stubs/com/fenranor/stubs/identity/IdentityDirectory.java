// Stand-in for the platform's identity (sign-in) service: the users, tenants and projects it knows, read from its properties.
package com.fenranor.stubs.identity;

import http.macaw.io.schema.identity.service.rev150707.RoleType;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Property format (ids may contain dots; the known suffix ends the id):
 *   identity.token.validity.secs=1800                        lifetime of an issued token (default 1800)
 *   identity.tenant.<tenantId>.name=<tenant name>
 *   identity.tenant.<tenantId>.default.project=<projectId>     default project of the tenant's root organization
 *   identity.project.<projectId>.name=<project name>
 *   identity.project.<projectId>.tenant=<tenantId>
 *   identity.user.<userId>.password=<password>
 *   identity.user.<userId>.tenant=<tenantId>
 *   identity.user.<userId>.projects=<projectId>[:ADMIN|USER],...   projects the user may use, role USER by default
 * The root organization of a tenant has the id "<tenantId>-root" and the tenant's name.
 */
final class IdentityDirectory {

    private static final Logger logger = LoggerFactory.getLogger(IdentityDirectory.class);

    private static final String TOKEN_VALIDITY_KEY = "identity.token.validity.secs";
    private static final long DEFAULT_TOKEN_VALIDITY_SECS = 1800;
    private static final String TENANT_PREFIX = "identity.tenant.";
    private static final String PROJECT_PREFIX = "identity.project.";
    private static final String USER_PREFIX = "identity.user.";

    private final Map<String, TenantEntry> tenants = new HashMap<>();
    private final Map<String, ProjectEntry> projects = new HashMap<>();
    private final Map<String, UserEntry> users = new HashMap<>();
    private long tokenValidityMillis = DEFAULT_TOKEN_VALIDITY_SECS * 1000;

    private IdentityDirectory() {
    }

    static IdentityDirectory from(final Properties properties) {
        final IdentityDirectory directory = new IdentityDirectory();
        for (final String key : properties.stringPropertyNames()) {
            final String value = properties.getProperty(key).trim();
            if (key.equals(TOKEN_VALIDITY_KEY)) {
                directory.tokenValidityMillis = Long.parseLong(value) * 1000;
            } else if (key.startsWith(TENANT_PREFIX)) {
                directory.readTenantProperty(key, key.substring(TENANT_PREFIX.length()), value);
            } else if (key.startsWith(PROJECT_PREFIX)) {
                directory.readProjectProperty(key, key.substring(PROJECT_PREFIX.length()), value);
            } else if (key.startsWith(USER_PREFIX)) {
                directory.readUserProperty(key, key.substring(USER_PREFIX.length()), value);
            }
        }
        return directory;
    }

    static String rootOrganizationId(final String tenantId) {
        return tenantId + "-root";
    }

    private void readTenantProperty(final String key, final String rest, final String value) {
        if (rest.endsWith(".default.project")) {
            this.tenants.computeIfAbsent(idBefore(rest, ".default.project"), id -> new TenantEntry()).defaultProjectId = value;
        } else if (rest.endsWith(".name")) {
            this.tenants.computeIfAbsent(idBefore(rest, ".name"), id -> new TenantEntry()).name = value;
        } else {
            logger.warn("Ignoring unknown identity property " + key);
        }
    }

    private void readProjectProperty(final String key, final String rest, final String value) {
        if (rest.endsWith(".tenant")) {
            this.projects.computeIfAbsent(idBefore(rest, ".tenant"), id -> new ProjectEntry()).tenantId = value;
        } else if (rest.endsWith(".name")) {
            this.projects.computeIfAbsent(idBefore(rest, ".name"), id -> new ProjectEntry()).name = value;
        } else {
            logger.warn("Ignoring unknown identity property " + key);
        }
    }

    private void readUserProperty(final String key, final String rest, final String value) {
        if (rest.endsWith(".password")) {
            this.users.computeIfAbsent(idBefore(rest, ".password"), id -> new UserEntry()).password = value;
        } else if (rest.endsWith(".tenant")) {
            this.users.computeIfAbsent(idBefore(rest, ".tenant"), id -> new UserEntry()).tenantId = value;
        } else if (rest.endsWith(".projects")) {
            final UserEntry user = this.users.computeIfAbsent(idBefore(rest, ".projects"), id -> new UserEntry());
            for (final String projectRole : value.split(",")) {
                if (projectRole.trim().isEmpty()) {
                    continue;
                }
                final String[] parts = projectRole.trim().split(":");
                final RoleType roleType = parts.length > 1 ? RoleType.valueOf(parts[1].trim().toUpperCase()) : RoleType.USER;
                user.projectRoles.put(parts[0].trim(), roleType);
            }
        } else {
            logger.warn("Ignoring unknown identity property " + key);
        }
    }

    private static String idBefore(final String rest, final String suffix) {
        return rest.substring(0, rest.length() - suffix.length());
    }

    TenantEntry getTenant(final String tenantId) {
        return tenantId == null ? null : this.tenants.get(tenantId);
    }

    ProjectEntry getProject(final String projectId) {
        return projectId == null ? null : this.projects.get(projectId);
    }

    UserEntry getUser(final String userId) {
        return userId == null ? null : this.users.get(userId);
    }

    long getTokenValidityMillis() {
        return this.tokenValidityMillis;
    }

    int getUserCount() {
        return this.users.size();
    }

    int getTenantCount() {
        return this.tenants.size();
    }

    int getProjectCount() {
        return this.projects.size();
    }

    static final class TenantEntry {

        private String name;
        private String defaultProjectId;

        String getName() {
            return this.name;
        }

        String getDefaultProjectId() {
            return this.defaultProjectId;
        }
    }

    static final class ProjectEntry {

        private String name;
        private String tenantId;

        String getName() {
            return this.name;
        }

        String getTenantId() {
            return this.tenantId;
        }
    }

    static final class UserEntry {

        private String password;
        private String tenantId;
        private final Map<String, RoleType> projectRoles = new LinkedHashMap<>();

        String getPassword() {
            return this.password;
        }

        String getTenantId() {
            return this.tenantId;
        }

        Map<String, RoleType> getProjectRoles() {
            return this.projectRoles;
        }
    }
}
