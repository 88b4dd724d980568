/*
 * Stand-in for the platform: one function permission of a role (app, entity, permission item), bound from JSON.
 */
package kd.hr.hbp.common.model.perm.op;

public class FuncPermBean {

    public String appId;

    public String entityNumber;

    public String permItemId;

    public String getAppId() {
        return appId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getPermItemId() {
        return permItemId;
    }
}
