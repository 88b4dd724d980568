/*
 * Stand-in for the platform: an org a role is open to (optionally with its subordinates), bound from JSON.
 */
package kd.hr.hbp.common.model.perm.op;

public class RoleOpenScopeBean {

    public String orgId;

    public boolean includeSub;

    public String getOrgId() {
        return orgId;
    }

    public boolean isIncludeSub() {
        return includeSub;
    }
}
