/*
 * Stand-in for the platform: a dimension of a role's business-control function, with its values, bound from JSON.
 */
package kd.hr.hbp.common.model.perm.op;

import java.util.List;

public class RoleDimBean {

    public String buCaFunc;

    public Long groupId;

    public int index;

    public Long dimId;

    public String dimNumber;

    public String dimName;

    public String dimShowType;

    public String dimDataSource;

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

    public String getDimName() {
        return dimName;
    }

    public String getDimShowType() {
        return dimShowType;
    }

    public String getDimDataSource() {
        return dimDataSource;
    }

    public boolean isAll() {
        return all;
    }

    public List<RoleDimValueBean> getDimValueItems() {
        return dimValueItems;
    }
}
