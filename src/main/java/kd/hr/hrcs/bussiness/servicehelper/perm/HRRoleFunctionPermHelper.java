/*
 * Finds the HR business-control functions that govern an entity: the function the entity is
 * specified for (an hrcs_bucafunc row of entry "entities" names it by entitytype), else every
 * function of its app.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRRoleFunctionPermHelper {

    /**
     * Entity number -> the id of the function specified for it.
     */
    public static Map<String, Long> getAllEntitySpecFunc() {
        Map<String, Long> entitySpecFuncMap = new HashMap<>();
        for (DynamicObject buCaFunc : new HRBaseServiceHelper("hrcs_bucafunc").query("id,entities.entitytype", new QFilter[0])) {
            for (DynamicObject row : buCaFunc.getDynamicObjectCollection("entities")) {
                entitySpecFuncMap.put(row.getString("entitytype"), buCaFunc.getLong("id"));
            }
        }
        return entitySpecFuncMap;
    }

    /**
     * Puts under appId + "#" + entityNumber the functions (id -> name) that govern the entity, and
     * adds their ids to buCaFuncIds. A function missing from allBuCaFuncMap is left out.
     */
    public static void getBuCaFuncByDb(Map<String, Long> entitySpecFuncMap, Map<String, Map<String, String>> appBuCaFuncMap,
                                       Map<String, Map<String, Object>> allBuCaFuncMap, String appId, String entityNumber,
                                       Set<String> buCaFuncIds, Map<String, Map<String, String>> entityBuCaFuncMap) {
        Long specFuncId = entitySpecFuncMap.get(entityNumber);
        if (specFuncId != null) {
            buCaFuncIds.add(String.valueOf(specFuncId));
        } else if (appBuCaFuncMap.get(appId) != null) {
            buCaFuncIds.addAll(appBuCaFuncMap.get(appId).keySet());
        }
        Map<String, String> buCaFuncMap = entityBuCaFuncMap.computeIfAbsent(appId + "#" + entityNumber, key -> new HashMap<>());
        for (String buCaFuncId : buCaFuncIds) {
            Map<String, Object> buCaFunc = allBuCaFuncMap.get(buCaFuncId);
            if (buCaFunc != null) {
                buCaFuncMap.put(buCaFuncId, (String) buCaFunc.get("name"));
            }
        }
    }
}
