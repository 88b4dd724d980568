/*
 * Collects an app entity's plain and base-data rules, each keyed by rule id, so putting the same
 * rule id twice keeps only one entry; RoleSaveOp writes both maps as rules rows.
 */
package kd.hr.hrcs.common.constants.perm;

import java.util.HashMap;
import java.util.Map;

/**
 * 一个应用实体下的数据规则与基础资料数据规则, each by rule id.
 */
public class RoleDataRuleMainModel {

    private final Map<String, RoleDataRuleEntryModel> dataRuleMap = new HashMap<>();

    private final Map<String, RoleBdDataRuleEntryModel> bdDataRuleMap = new HashMap<>();

    public Map<String, RoleDataRuleEntryModel> getDataRuleMap() {
        return dataRuleMap;
    }

    public Map<String, RoleBdDataRuleEntryModel> getBdDataRuleMap() {
        return bdDataRuleMap;
    }
}
