// Stand-in for the platform's identity service API (http.macaw.io.schema.identity.service.rev150707).
package http.macaw.io.schema.identity.service.rev150707;

import java.io.Serializable;

public class Role implements Serializable {

    private String id;
    private String name;
    private RoleType roleType;

    public Role() {
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RoleType getRoleType() {
        return this.roleType;
    }

    public void setRoleType(RoleType roleType) {
        this.roleType = roleType;
    }
}
