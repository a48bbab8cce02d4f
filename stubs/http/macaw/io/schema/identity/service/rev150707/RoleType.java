// Stand-in for the platform's identity service API (http.macaw.io.schema.identity.service.rev150707).
package http.macaw.io.schema.identity.service.rev150707;

public enum RoleType {
    ADMIN,
    USER
}
