package kd.hr.hrcs.bussiness.service.perm.hradmin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.perm.HRAdminConstant;

/**
 * 管理员组服务
 */
public class HRAdminGroupService implements HRAdminConstant {

    /**
     * 写管理员组保存的操作日志
     *
     * @param isAddNew non-empty for a new group
     */
    public static void writeOpLog(boolean success, String isAddNew, String number, String appId) {
        String opName = HRStringUtils.isEmpty(isAddNew) ? ResManager.loadKDString("修改", "HRAdminGroupService_0", "hrmp-hrcs-business")
                : ResManager.loadKDString("新增", "HRAdminGroupService_1", "hrmp-hrcs-business");
        String desc = success ? ResManager.loadKDString("管理员组%s保存成功。", "HRAdminGroupService_2", "hrmp-hrcs-business", number)
                : ResManager.loadKDString("管理员组%s保存失败。", "HRAdminGroupService_3", "hrmp-hrcs-business", number);
        LogServiceHelper.addLog(appId, "hrcs_admingroupdetail", opName, desc);
    }

    /**
     * 下级管理员组超出本组范围的数据: the rows of the descendant groups (groupIds without groupId) that the group itself
     * does not hold, by type: 1 function permissions (app, entity, permission item), 2 business orgs, 4 apps.
     *
     * @return key_group: the descendant groups holding such rows (Set of Long); by type the values of those rows:
     * 1 key_bizapp, key_entity, key_permitem; 2 key_org (Set of Long); 4 key_bizapp. App, entity and item ids are
     * text, as the save stores them.
     */
    public static Map<String, Object> getExcessData(int type, Long groupId, List<Long> groupIds) {
        String entity = "perm_admingroupapp", groupField = "usergroup";
        String[] fields = {"app"};
        String[] keys = {KEY_BIZAPP};
        if (type == 1) {
            entity = "perm_admingroupfunperm";
            fields = new String[]{"app", "entitynum", "permitem"};
            keys = new String[]{KEY_BIZAPP, KEY_ENTITY, KEY_PERMITEM};
        } else if (type == 2) {
            entity = "hrcs_admingroupfile";
            groupField = "admingroup";
            fields = new String[]{"org"};
            keys = new String[]{KEY_ORG};
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        String[] rowFields = fields;
        Set<String> ownRows = Arrays.stream(helper.query(new QFilter[]{new QFilter(groupField, "=", groupId)}))
                .map(row -> rowKey(row, rowFields)).collect(Collectors.toSet());
        List<Long> subGroupIds = groupIds.stream().filter(id -> !id.equals(groupId)).collect(Collectors.toList());

        Set<Long> excessGroups = new HashSet<>(16);
        Map<String, Object> excessData = new HashMap<>(8);
        excessData.put(KEY_GROUP, excessGroups);
        for (String key : keys) {
            excessData.put(key, new HashSet<>(16));
        }
        for (DynamicObject row : helper.query(new QFilter[]{new QFilter(groupField, "in", subGroupIds)})) {
            if (ownRows.contains(rowKey(row, fields))) {
                continue;
            }
            excessGroups.add(row.getLong(groupField));
            for (int i = 0; i < fields.length; i++) {
                Object value = type == 2 ? (Object) row.getLong(fields[i]) : row.getString(fields[i]);
                ((Set<Object>) excessData.get(keys[i])).add(value);
            }
        }
        return excessData;
    }

    private static String rowKey(DynamicObject row, String[] fields) {
        return Arrays.stream(fields).map(row::getString).collect(Collectors.joining("|"));
    }
}
