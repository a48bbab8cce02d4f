// Stand-in for the platform's identity service API (http.macaw.io.schema.identity.service.rev150707).
package http.macaw.io.schema.identity.service.rev150707;

public class IdentityServiceException extends Exception {

    public IdentityServiceException(String message) {
        super(message);
    }
}
