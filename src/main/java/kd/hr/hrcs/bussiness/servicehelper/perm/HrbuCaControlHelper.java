/*
 * Reads the HR business-control functions (hrcs_bucafunc).
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Loads every hrcs_bucafunc row in one unfiltered query and keys its details by its id as text,
 * the form in which HRRoleFunctionPermHelper.getBuCaFuncByDb looks functions up to read their
 * names.
 */
public class HrbuCaControlHelper {

    /**
     * Function id -> its id, number, name and app.
     */
    public static Map<String, Map<String, Object>> getAllHRBuCaFuncMapForPerm() {
        Map<String, Map<String, Object>> allBuCaFuncMap = new HashMap<>();
        for (DynamicObject buCaFunc : new HRBaseServiceHelper("hrcs_bucafunc").query("id,number,name,app", new QFilter[0])) {
            Map<String, Object> detail = new HashMap<>();
            // The id is kept as text so that it matches the string ids that callers collect.
            detail.put("id", buCaFunc.getString("id"));
            detail.put("number", buCaFunc.getString("number"));
            detail.put("name", buCaFunc.getString("name"));
            detail.put("app", buCaFunc.getString("app"));
            allBuCaFuncMap.put(buCaFunc.getString("id"), detail);
        }
        return allBuCaFuncMap;
    }
}
