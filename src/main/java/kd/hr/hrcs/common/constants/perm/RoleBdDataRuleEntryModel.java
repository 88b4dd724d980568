/*
 * Holds one base-data data rule as four immutable strings. RoleSaveOp writes it as a rules row
 * with app, entitytype, datarule, propertykey and propertyentity, but without permitems.
 */
package kd.hr.hrcs.common.constants.perm;

/**
 * 基础资料数据规则: the rule applies to the base data property propertyKey (of entity
 * propertyEntity) of the entity.
 */
public class RoleBdDataRuleEntryModel {

    private final String entity;

    private final String ruleId;

    /**
     * Goes into the rules row's propertykey column, which plain data rules leave unset.
     */
    private final String propertyKey;

    private final String propertyEntity;

    public RoleBdDataRuleEntryModel(String entity, String ruleId, String propertyKey, String propertyEntity) {
        this.entity = entity;
        this.ruleId = ruleId;
        this.propertyKey = propertyKey;
        this.propertyEntity = propertyEntity;
    }

    public String getEntity() {
        return entity;
    }

    public String getRuleId() {
        return ruleId;
    }

    public String getPropertyKey() {
        return propertyKey;
    }

    public String getPropertyEntity() {
        return propertyEntity;
    }
}
