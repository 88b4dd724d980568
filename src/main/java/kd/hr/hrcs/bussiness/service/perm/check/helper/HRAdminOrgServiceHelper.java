package kd.hr.hrcs.bussiness.service.perm.check.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 行政组织查询. The org structure rows are haos_adminorgstruct records: structproject (the structure), org, and
 * longnumber (the org's current long number in that structure, the numbers from the top down joined by "!").
 */
public class HRAdminOrgServiceHelper {

    /**
     * @param structOrgIds structure id → org ids
     * @return "structId#orgId" → long number, for the orgs that have a row in that structure
     */
    public static Map<String, String> queryCurStructLongNumberByStructAndOrgIds(Map<Long, List<Long>> structOrgIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgstruct");
        Map<String, String> longNumbers = new HashMap<>(16);
        for (Map.Entry<Long, List<Long>> entry : structOrgIds.entrySet()) {
            QFilter filter = new QFilter("structproject", "=", entry.getKey()).and("org", "in", entry.getValue());
            for (DynamicObject row : helper.query("org,longnumber", new QFilter[]{filter})) {
                longNumbers.put(entry.getKey() + "#" + row.getLong("org"), row.getString("longnumber"));
            }
        }
        return longNumbers;
    }
}
