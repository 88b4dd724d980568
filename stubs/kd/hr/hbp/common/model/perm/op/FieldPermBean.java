/*
 * Stand-in for the platform: a role's read/write ban on one field of an entity, bound from JSON.
 */
package kd.hr.hbp.common.model.perm.op;

public class FieldPermBean {

    public String appId;

    public String entityNumber;

    public String propertyKey;

    public String propertyName;

    public boolean banRead;

    public boolean banWrite;

    public String getAppId() {
        return appId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getPropertyKey() {
        return propertyKey;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public boolean isBanRead() {
        return banRead;
    }

    public boolean isBanWrite() {
        return banWrite;
    }
}
