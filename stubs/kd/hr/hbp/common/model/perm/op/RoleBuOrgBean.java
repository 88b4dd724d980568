/*
 * Stand-in for the platform: a business org a role's business-control function covers, bound from JSON.
 */
package kd.hr.hbp.common.model.perm.op;

public class RoleBuOrgBean {

    public String buCaFunc;

    public String orgId;

    public String name;

    public String number;

    public boolean includeSub;

    public String getBuCaFunc() {
        return buCaFunc;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public boolean isIncludeSub() {
        return includeSub;
    }
}
