/*
 * Stand-in for the platform: a dimension excluded from a role's business-control function, with its values, bound
 * from JSON.
 */
package kd.hr.hbp.common.model.perm.op;

import java.util.List;

public class RoleExcludeDimBean {

    public String buCaFunc;

    public Long groupId;

    public int index;

    public Long dimId;

    public String dimNumber;

    public boolean all;

    public List<RoleDimValueBean> dimValueItems;

    public String getBuCaFunc() {
        return buCaFunc;
    }

    public Long getGroupId() {
        return groupId;
    }

    public int getIndex() {
        return index;
    }

    public Long getDimId() {
        return dimId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public boolean isAll() {
        return all;
    }

    public List<RoleDimValueBean> getDimValueItems() {
        return dimValueItems;
    }
}
