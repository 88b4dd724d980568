/*
 * Carries one dimension of a role's data permission. Of its fields, RoleSaveOp stores only the
 * dimension id, the limit and the values, with the values as JSON text.
 */
package kd.hr.hrcs.common.constants.perm;

import java.util.Map;

/**
 * 维度及其维度值: limit "1" means all values, "0" only those in dimValues (value key -> details).
 */
public class DimModel {

    /**
     * Has no getter, and the same holds for name, showType and dataSource, so the save stores none
     * of them.
     */
    private String dimNumber;

    private String dimId;

    private String name;

    private String showType;

    private String dataSource;

    private String limit;

    /**
     * SerializationUtils.toJsonString serializes this map whole into the dimvalues column, so its
     * detail maps need to hold serializable values.
     */
    private Map<String, Map<String, Object>> dimValues;

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimId() {
        return dimId;
    }

    public void setDimId(String dimId) {
        this.dimId = dimId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getLimit() {
        return limit;
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    public Map<String, Map<String, Object>> getDimValues() {
        return dimValues;
    }

    public void setDimValues(Map<String, Map<String, Object>> dimValues) {
        this.dimValues = dimValues;
    }
}
