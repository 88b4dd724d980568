package kd.hr.hrcs.common.constants.perm;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 角色在一个业务管控职能下的数据权限: business orgs, dimension groups, excluded dimension groups,
 * data rules per app#entity and the properties each dimension does not control.
 */
public class RoleDataPermModel {

    private final int buCaFunc;

    // orgId -> id, name, number, includeSub
    private final Map<String, Map<String, Object>> orgMap = new HashMap<>();

    private final Map<String, DimGrpModel> dimGroupMap = new HashMap<>();

    private final Map<String, DimGrpModel> reDimGroupMap = new HashMap<>();

    private final Map<String, RoleDataRuleMainModel> appEntity2DataRules = new HashMap<>();

    // dimId -> appId + entityNumber + propertyKey
    private final Map<String, Set<String>> roleDimRelatDisableMap = new HashMap<>();

    public RoleDataPermModel(int buCaFunc) {
        this.buCaFunc = buCaFunc;
    }

    public int getBuCaFunc() {
        return buCaFunc;
    }

    public Map<String, Map<String, Object>> getOrgMap() {
        return orgMap;
    }

    public Map<String, DimGrpModel> getDimGroupMap() {
        return dimGroupMap;
    }

    public Map<String, DimGrpModel> getReDimGroupMap() {
        return reDimGroupMap;
    }

    public Map<String, RoleDataRuleMainModel> getAppEntity2DataRules() {
        return appEntity2DataRules;
    }

    public Map<String, Set<String>> getRoleDimRelatDisableMap() {
        return roleDimRelatDisableMap;
    }
}
