package kd.hr.hrcs.common.constants.perm;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 数据规则: the rule applies to the entity's permission items in permItem (a set, so items added
 * twice count once).
 */
public class RoleDataRuleEntryModel {

    private final String entity;

    private final Set<String> permItem;

    private final String ruleId;

    public RoleDataRuleEntryModel(String entity, List<String> permItemIds, String ruleId) {
        this.entity = entity;
        this.permItem = new HashSet<>(permItemIds);
        this.ruleId = ruleId;
    }

    public String getEntity() {
        return entity;
    }

    public Set<String> getPermItem() {
        return permItem;
    }

    public String getRuleId() {
        return ruleId;
    }
}
