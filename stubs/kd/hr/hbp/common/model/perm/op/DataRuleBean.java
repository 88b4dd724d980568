/*
 * Stand-in for the platform: a data rule of a role on an entity's permission items, bound from JSON.
 */
package kd.hr.hbp.common.model.perm.op;

import java.util.List;

public class DataRuleBean {

    public String buCaFunc;

    public String appId;

    public String entityNumber;

    public String dataRuleId;

    public List<String> permItemIds;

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

    public List<String> getPermItemIds() {
        return permItemIds;
    }
}
