// Stand-in for the platform's identity (sign-in) service: users, tenants and projects come from its service-info.xml properties.
package com.fenranor.stubs.identity;

import com.fenranor.service.api.InvocationContext;
import com.fenranor.service.api.InvocationContextProvider;
import com.fenranor.service.api.Service;
import com.fenranor.service.api.ServiceException;
import com.fenranor.service.api.StartContext;
import com.fenranor.service.api.StopContext;
import com.fenranor.service.api.config.Configuration;

import http.macaw.io.schema.identity.service.rev150707.IdentityService;
import http.macaw.io.schema.identity.service.rev150707.IdentityServiceException;
import http.macaw.io.schema.identity.service.rev150707.Organization;
import http.macaw.io.schema.identity.service.rev150707.Role;
import http.macaw.io.schema.identity.service.rev150707.RoleType;
import http.macaw.io.schema.identity.service.rev150707.Token;
import http.macaw.io.schema.identity.service.rev150707.UserProjectAccess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Tokens are issued, checked, renewed and revoked in memory; the property format is described in IdentityDirectory.
public class IdentityServiceStandIn implements Service, IdentityService {

    private static final Logger logger = LoggerFactory.getLogger(IdentityServiceStandIn.class);

    private static final String DAEMON_USER_PREFIX = "daemon-";

    @Inject
    private InvocationContextProvider invocationContextProvider;

    private volatile IdentityDirectory directory;

    // token id -> issued token
    private final Map<String, IssuedToken> tokens = new ConcurrentHashMap<>();

    @Override
    public void initialize(Configuration configuration) throws ServiceException {
        final IdentityDirectory newDirectory;
        try {
            newDirectory = IdentityDirectory.from(configuration.toProperties());
        } catch (IllegalArgumentException e) {
            throw new ServiceException("Invalid identity service configuration", e);
        }
        this.directory = newDirectory;
        logger.info("Identity service configured with " + newDirectory.getUserCount() + " user(s), "
                + newDirectory.getTenantCount() + " tenant(s) and " + newDirectory.getProjectCount() + " project(s)");
    }

    @Override
    public void start(StartContext startContext) throws ServiceException {
        logger.info("Identity service instance " + startContext.getServiceIdentity() + " started");
    }

    @Override
    public void stop(StopContext stopContext) throws ServiceException {
        logger.info("Identity service instance " + stopContext.getServiceIdentity() + " stopped");
    }

    @Override
    public Token authenticate(String user, String password) throws IdentityServiceException {
        final IdentityDirectory currentDirectory = this.requireDirectory();
        final IdentityDirectory.UserEntry userEntry = currentDirectory.getUser(user);
        if (userEntry == null || password == null || !password.equals(userEntry.getPassword())) {
            throw new IdentityServiceException("Authentication failed for user " + user + ": unknown user or wrong password");
        }
        final IdentityDirectory.TenantEntry tenant = currentDirectory.getTenant(userEntry.getTenantId());
        final List<UserProjectAccess> accesses = new ArrayList<>();
        for (final Map.Entry<String, RoleType> projectRole : userEntry.getProjectRoles().entrySet()) {
            accesses.add(this.createProjectAccess(currentDirectory, projectRole.getKey(), projectRole.getValue()));
        }
        final Token token = this.issueToken(user, userEntry.getTenantId(), tenant == null ? null : tenant.getName(), accesses);
        logger.info("User " + user + " authenticated");
        return token;
    }

    @Override
    public Token authenticateAsDaemonUser(String projectId) throws IdentityServiceException {
        final IdentityDirectory currentDirectory = this.requireDirectory();
        final IdentityDirectory.ProjectEntry project = currentDirectory.getProject(projectId);
        if (project == null) {
            throw new IdentityServiceException("Cannot authenticate daemon user of unknown project " + projectId);
        }
        final IdentityDirectory.TenantEntry tenant = currentDirectory.getTenant(project.getTenantId());
        final List<UserProjectAccess> accesses = Collections.singletonList(this.createProjectAccess(currentDirectory, projectId, RoleType.ADMIN));
        final Token token = this.issueToken(DAEMON_USER_PREFIX + projectId, project.getTenantId(), tenant == null ? null : tenant.getName(), accesses);
        logger.info("Daemon user of project " + projectId + " authenticated");
        return token;
    }

    @Override
    public Organization getRootOrganizationOfTenant(String tenantId) throws IdentityServiceException {
        final IdentityDirectory.TenantEntry tenant = this.requireDirectory().getTenant(tenantId);
        if (tenant == null) {
            throw new IdentityServiceException("Unknown tenant " + tenantId);
        }
        final Organization organization = new Organization();
        organization.setDefaultProjectId(tenant.getDefaultProjectId());
        return organization;
    }

    @Override
    public Token renewToken() throws IdentityServiceException {
        final String callerTokenId = this.requireCallerTokenId();
        final IssuedToken callerToken = this.findValidToken(callerTokenId);
        if (callerToken == null) {
            throw new IdentityServiceException("Cannot renew session token " + callerTokenId + ": it is unknown, revoked or expired");
        }
        final Token old = callerToken.token;
        final Token renewed = this.issueToken(old.getUserId(), old.getTenantId(), old.getTenantName(), old.getUserProjectAccessList());
        // the renewed token replaces the caller's token
        this.tokens.remove(callerTokenId);
        logger.info("Session token of user " + old.getUserId() + " renewed");
        return renewed;
    }

    @Override
    public void logout() throws IdentityServiceException {
        final String callerTokenId = this.requireCallerTokenId();
        final IssuedToken revoked = this.tokens.remove(callerTokenId);
        if (revoked == null) {
            throw new IdentityServiceException("Cannot logout session token " + callerTokenId + ": it is unknown or already revoked");
        }
        logger.info("User " + revoked.token.getUserId() + " logged out");
    }

    @Override
    public boolean isTokenValid(String tokenId) throws IdentityServiceException {
        final IssuedToken issuedToken = this.findValidToken(tokenId);
        logger.info("Token check: " + (issuedToken == null ? "unknown, revoked or expired token" : "valid token of user " + issuedToken.token.getUserId()));
        return issuedToken != null;
    }

    private IssuedToken findValidToken(final String tokenId) {
        if (tokenId == null) {
            return null;
        }
        final IssuedToken issuedToken = this.tokens.get(tokenId);
        if (issuedToken == null) {
            return null;
        }
        if (System.currentTimeMillis() >= issuedToken.expiresAt) {
            this.tokens.remove(tokenId, issuedToken);
            return null;
        }
        return issuedToken;
    }

    private Token issueToken(final String userId, final String tenantId, final String tenantName,
                             final List<UserProjectAccess> accesses) throws IdentityServiceException {
        final Token token = new Token();
        token.setId(UUID.randomUUID().toString());
        token.setUserId(userId);
        token.setTenantId(tenantId);
        token.setTenantName(tenantName);
        token.setUserProjectAccessList(accesses);
        final long expiresAt = System.currentTimeMillis() + this.requireDirectory().getTokenValidityMillis();
        this.tokens.put(token.getId(), new IssuedToken(token, expiresAt));
        return token;
    }

    private UserProjectAccess createProjectAccess(final IdentityDirectory currentDirectory, final String projectId, final RoleType roleType) {
        final IdentityDirectory.ProjectEntry project = currentDirectory.getProject(projectId);
        final UserProjectAccess access = new UserProjectAccess();
        access.setProjectId(projectId);
        if (project != null) {
            access.setProjectName(project.getName());
            final IdentityDirectory.TenantEntry tenant = currentDirectory.getTenant(project.getTenantId());
            access.setOrganizationId(IdentityDirectory.rootOrganizationId(project.getTenantId()));
            access.setOrganizationName(tenant == null ? null : tenant.getName());
        }
        final Role role = new Role();
        role.setId(projectId + "-" + roleType.name().toLowerCase());
        role.setName(roleType.name().toLowerCase());
        role.setRoleType(roleType);
        final List<Role> roles = new ArrayList<>();
        roles.add(role);
        access.setRoles(roles);
        return access;
    }

    private String requireCallerTokenId() throws IdentityServiceException {
        final InvocationContext invocationContext = this.invocationContextProvider == null ? null
                : this.invocationContextProvider.getCurrentInvocationContext();
        if (invocationContext == null || invocationContext.getSessionToken() == null) {
            throw new IdentityServiceException("The current invocation carries no session token");
        }
        return invocationContext.getSessionToken();
    }

    private IdentityDirectory requireDirectory() throws IdentityServiceException {
        final IdentityDirectory currentDirectory = this.directory;
        if (currentDirectory == null) {
            throw new IdentityServiceException("Identity service hasn't been initialized");
        }
        return currentDirectory;
    }

    private static final class IssuedToken {

        private final Token token;
        private final long expiresAt;

        private IssuedToken(final Token token, final long expiresAt) {
            this.token = token;
            this.expiresAt = expiresAt;
        }
    }
}
