/*
 * Stand-in for the platform: a base data rule of a role on an entity's base data property, bound from JSON.
 */
package kd.hr.hbp.common.model.perm.op;

public class BaseDataRuleBean {

    public String buCaFunc;

    public String appId;

    public String entityNumber;

    public String dataRuleId;

    public String propertyKey;

    public String propertyEntityNumber;

    public String getBuCaFunc() {
        return buCaFunc;
    }

    public String getAppId() {
        return appId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getDataRuleId() {
        return dataRuleId;
    }

    public String getPropertyKey() {
        return propertyKey;
    }

    public String getPropertyEntityNumber() {
        return propertyEntityNumber;
    }
}
