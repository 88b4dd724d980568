/*
 * Helpers of the entity control rules.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.dimension;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 实体控权规则服务
 */
public class EntityCtrlServiceHelper {

    // bos_entityobject.modeltype of a dynamic form and of a virtual entity
    private static final String DYNAMIC_FORM_MODEL = "DynamicFormModel";

    private static final String VIRTUAL_ENTITY_MODEL = "VirtualEntityModel";

    /**
     * 是否为动态表单或虚实体
     *
     * @param entityObject bos_entityobject 的一行
     */
    public static boolean isDynOrVir(DynamicObject entityObject) {
        String modelType = entityObject.getString("modeltype");
        return HRStringUtils.equals(DYNAMIC_FORM_MODEL, modelType) || HRStringUtils.equals(VIRTUAL_ENTITY_MODEL, modelType);
    }
}
