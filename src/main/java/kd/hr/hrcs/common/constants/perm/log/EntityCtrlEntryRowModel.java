/*
 * One row of an entity control rule as the permission log records it: the field, the dimension's
 * name, the range of control and whether the field is required. Rows are equal by value, so the
 * stored and the submitted rows of a rule can be compared as collections.
 */
package kd.hr.hrcs.common.constants.perm.log;

import java.util.Objects;

/**
 * 实体控权规则分录行日志模型
 */
public class EntityCtrlEntryRowModel {

    private final String propKey;

    private final String dimensionName;

    private final String authRange;

    private final boolean isMust;

    public EntityCtrlEntryRowModel(String propKey, String dimensionName, String authRange, boolean isMust) {
        this.propKey = propKey;
        this.dimensionName = dimensionName;
        this.authRange = authRange;
        this.isMust = isMust;
    }

    public String getPropKey() {
        return propKey;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public String getAuthRange() {
        return authRange;
    }

    public boolean getIsMust() {
        return isMust;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EntityCtrlEntryRowModel)) {
            return false;
        }
        EntityCtrlEntryRowModel other = (EntityCtrlEntryRowModel) obj;
        return isMust == other.isMust && Objects.equals(propKey, other.propKey)
                && Objects.equals(dimensionName, other.dimensionName) && Objects.equals(authRange, other.authRange);
    }

    @Override
    public int hashCode() {
        return Objects.hash(propKey, dimensionName, authRange, isMust);
    }
}
