/*
 * Reads a role's stored function permissions (hrcs_rolefuncperm: role, app, entitytype, permitem)
 * and the HR business-control functions (hrcs_bucafunc: number, name, app) by app.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class RoleServiceHelper {

    /**
     * The role's function permissions as maps with keys permItemId, entityNumber and appId.
     */
    public static List<Map<String, String>> doGetRolePerms(String roleId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_rolefuncperm");
        DynamicObject[] perms = helper.query("app,entitytype,permitem", new QFilter[]{new QFilter("role", "=", roleId)});
        List<Map<String, String>> rolePerms = new ArrayList<>(perms.length);
        for (DynamicObject perm : perms) {
            Map<String, String> item = new HashMap<>();
            item.put("permItemId", perm.getString("permitem"));
            item.put("entityNumber", perm.getString("entitytype"));
            item.put("appId", perm.getString("app"));
            rolePerms.add(item);
        }
        return rolePerms;
    }

    /**
     * App id -> (business-control function id -> name), for the given apps or, when null, for all.
     */
    public static Map<String, Map<String, String>> getAppBuCaFuncMap(Set<String> appIds) {
        Map<String, Map<String, String>> appBuCaFuncMap = new HashMap<>();
        QFilter[] filters = appIds == null ? new QFilter[0] : new QFilter[]{new QFilter("app", "in", appIds)};
        for (DynamicObject buCaFunc : new HRBaseServiceHelper("hrcs_bucafunc").query("id,name,app", filters)) {
            appBuCaFuncMap.computeIfAbsent(buCaFunc.getString("app"), appId -> new HashMap<>())
                    .put(buCaFunc.getString("id"), buCaFunc.getString("name"));
        }
        return appBuCaFuncMap;
    }
}
