// Stand-in for the platform's identity service API (http.macaw.io.schema.identity.service.rev150707).
package http.macaw.io.schema.identity.service.rev150707;

import java.io.Serializable;
import java.util.List;

public class Token implements Serializable {

    private String id;
    private String userId;
    private String tenantId;
    private String tenantName;
    private List<UserProjectAccess> userProjectAccessList;

    public Token() {
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTenantId() {
        return this.tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTenantName() {
        return this.tenantName;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    public List<UserProjectAccess> getUserProjectAccessList() {
        return this.userProjectAccessList;
    }

    public void setUserProjectAccessList(List<UserProjectAccess> userProjectAccessList) {
        this.userProjectAccessList = userProjectAccessList;
    }
}
