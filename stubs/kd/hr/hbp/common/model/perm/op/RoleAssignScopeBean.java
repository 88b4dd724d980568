/*
 * Stand-in for the platform: an org within which a role may be assigned (optionally with its subordinates), bound
 * from JSON.
 */
package kd.hr.hbp.common.model.perm.op;

public class RoleAssignScopeBean {

    public String orgId;

    public boolean includeSub;

    public String getOrgId() {
        return orgId;
    }

    public boolean isIncludeSub() {
        return includeSub;
    }
}
