/*
 * Stand-in for the platform: one value of a role's dimension, bound from JSON.
 */
package kd.hr.hbp.common.model.perm.op;

public class RoleDimValueBean {

    public String dimVale;

    public String valueType;

    public boolean containsSub;

    public boolean adminContainsSub;

    public String dynaCondId;

    public String structProjectId;

    public String getDimVale() {
        return dimVale;
    }

    public String getValueType() {
        return valueType;
    }

    public boolean isContainsSub() {
        return containsSub;
    }

    public boolean isAdminContainsSub() {
        return adminContainsSub;
    }

    public String getDynaCondId() {
        return dynaCondId;
    }

    public String getStructProjectId() {
        return structProjectId;
    }
}
