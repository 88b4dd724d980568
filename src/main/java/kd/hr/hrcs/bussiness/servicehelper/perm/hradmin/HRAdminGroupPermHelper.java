package kd.hr.hrcs.bussiness.servicehelper.perm.hradmin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 管理员组权限查询
 */
public class HRAdminGroupPermHelper {

    /**
     * The group's administrative org ranges: its hrcs_admingrouporg rows (struct, adminorg).
     */
    public static DynamicObject[] queryDataRange(long adminGroupId) {
        return new HRBaseServiceHelper("hrcs_admingrouporg").query("id,struct,adminorg", new QFilter[]{new QFilter("admingroup", "=", adminGroupId)});
    }
}
