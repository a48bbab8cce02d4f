// Stand-in for the platform's identity service API (http.macaw.io.schema.identity.service.rev150707).
package http.macaw.io.schema.identity.service.rev150707;

import java.io.Serializable;

public class Organization implements Serializable {

    private String defaultProjectId;

    public Organization() {
    }

    public String getDefaultProjectId() {
        return this.defaultProjectId;
    }

    public void setDefaultProjectId(String defaultProjectId) {
        this.defaultProjectId = defaultProjectId;
    }
}
