/*
 * Stand-in for the platform: an entity property a role's dimension does not control, bound from JSON.
 */
package kd.hr.hbp.common.model.perm.op;

public class RoleDisabledAuthPropertyBean {

    public String buCaFunc;

    public String dimId;

    public String appId;

    public String entityNumber;

    public String propertyKey;

    public String getBuCaFunc() {
        return buCaFunc;
    }

    public String getDimId() {
        return dimId;
    }

    public String getAppId() {
        return appId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getPropertyKey() {
        return propertyKey;
    }
}
