// Stand-in for the platform's identity service API (http.macaw.io.schema.identity.service.rev150707).
package http.macaw.io.schema.identity.service.rev150707;

public interface IdentityService {

    Token authenticate(String user, String password) throws IdentityServiceException;

    Token authenticateAsDaemonUser(String projectId) throws IdentityServiceException;

    Organization getRootOrganizationOfTenant(String tenantId) throws IdentityServiceException;

    // renews the token of the caller (the session token of the current invocation)
    Token renewToken() throws IdentityServiceException;

    // revokes the token of the caller (the session token of the current invocation)
    void logout() throws IdentityServiceException;

    boolean isTokenValid(String tokenId) throws IdentityServiceException;
}
