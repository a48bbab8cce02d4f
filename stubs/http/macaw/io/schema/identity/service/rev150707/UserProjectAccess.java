// Stand-in for the platform's identity service API (http.macaw.io.schema.identity.service.rev150707).
package http.macaw.io.schema.identity.service.rev150707;

import java.io.Serializable;
import java.util.List;

public class UserProjectAccess implements Serializable {

    private String projectId;
    private String projectName;
    private String organizationId;
    private String organizationName;
    private List<Role> roles;

    public UserProjectAccess() {
    }

    public String getProjectId() {
        return this.projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getProjectName() {
        return this.projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getOrganizationId() {
        return this.organizationId;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    public String getOrganizationName() {
        return this.organizationName;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    public List<Role> getRoles() {
        return this.roles;
    }

    public void setRoles(List<Role> roles) {
        this.roles = roles;
    }
}
