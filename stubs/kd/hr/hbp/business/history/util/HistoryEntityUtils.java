/*
 * Stand-in for the platform: reads of history entities.
 */
package kd.hr.hbp.business.history.util;

import kd.bos.dataentity.entity.DynamicObject;

public class HistoryEntityUtils {

    /**
     * 引用字段的数据id
     */
    public static long getDynamicObjectFieldId(DynamicObject dataEntity, String field) {
        return dataEntity.getLong(field + ".id");
    }
}
