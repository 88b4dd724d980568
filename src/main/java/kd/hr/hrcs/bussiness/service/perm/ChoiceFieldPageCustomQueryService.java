/*
 * The rows of the field-choice page: the selectable fields of an entity type, read from its
 * properties.
 */
package kd.hr.hrcs.bussiness.service.perm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 字段选择页面查询服务
 */
public class ChoiceFieldPageCustomQueryService {

    /**
     * 解析实体的可选字段
     *
     * @param entityType   业务实体类型
     * @param parentKey    上级字段标识，非空时作为字段标识的前缀
     * @param customParams 页面参数（字段行不按它筛选）
     * @param filter       页面过滤条件（字段行不按它筛选，调用方传 1=1）
     * @param noDBFields   收集没有数据库字段的属性
     * @return 每个可选字段一行，field_id 为字段标识
     */
    public List<Map<String, Object>> parsePropertySub(MainEntityType entityType, String parentKey,
                                                      Map<String, Object> customParams, String filter,
                                                      List<String> noDBFields) {
        List<Map<String, Object>> rows = new ArrayList<>(entityType.getProperties().size());
        for (DynamicProperty property : entityType.getProperties()) {
            String fieldId = HRStringUtils.isEmpty(parentKey) ? property.getName() : parentKey + '.' + property.getName();
            // A property without a column (empty alias) is selectable, but is listed apart.
            if (HRStringUtils.isEmpty(property.getAlias())) {
                noDBFields.add(fieldId);
            }
            Map<String, Object> row = new HashMap<>(1);
            row.put("field_id", fieldId);
            rows.add(row);
        }
        return rows;
    }
}
