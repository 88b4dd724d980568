/*
 * Saves every part of an admin group's edit in one operation: the group record, system function
 * permissions, business apps, administrative org ranges, business org ranges and handling ranges
 * per type. beginOperationTransaction decodes a JSON map from the "saveVar" option, finds the
 * group's long number and loads the ids of every group whose long number starts with it. It passes
 * that id list to each save method, so deletions reach descendants and descendants that exceed the
 * group's new scope are trimmed. Work runs in two separate requiresNew transactions, then the
 * permission log is written and a map of changed sections goes back as custom data.
 */
package kd.hr.hrcs.opplugin.web.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.log.enums.EnumPermBusiType;
import kd.bos.permission.log.helper.PermAdminLogHelper;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hrcs.bussiness.service.perm.PermNotifyService;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HRAdminOrgServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.hradmin.HRAdminGroupService;
import kd.hr.hrcs.bussiness.servicehelper.perm.hradmin.HRAdminGroupPermHelper;
import kd.hr.hrcs.common.constants.perm.HRAdminConstant;

import org.apache.commons.collections.ListUtils;

/**
 * Operation plugin whose work all happens in beginOperationTransaction; the private methods are
 * steps called from it in a fixed order.
 */
public class AdminGroupDetailOp extends HRDataBaseOp implements HRAdminConstant {

    private static final Log LOGGER = LogFactory.getLog(AdminGroupDetailOp.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // With no saveVar nothing is saved and no custom data is set; only the parent's
        // transaction work runs.
        String saveVar = getOption().getVariableValue("saveVar", "");
        if (HRStringUtils.isEmpty(saveVar)) {
            LOGGER.info("saveVar_is_Empty");
            return;
        }
        // All values in the map are strings; nested sets and maps inside it are themselves JSON
        // text that each save method decodes.
        Map<String, String> cacheMap = SerializationUtils.fromJsonString(saveVar, Map.class);
        // Only the first data entity is handled, so the operation is meant to run on one group at
        // a time.
        DynamicObject dataEntity = e.getDataEntities()[0];
        long admingroupId = dataEntity.getLong("usergroup");
        long level = dataEntity.getLong("level");
        String number = dataEntity.getString("number");
        DynamicObject parent = dataEntity.getDynamicObject("parentgroupid");
        // The parent group must be set, or this line throws; a parent long number "A.B" and number
        // "C" give "A.B.C".
        String currentLongNumber = parent.getString("longnumber") + "." + number;
        // The list holds this group and every stored descendant. The query runs before
        // saveBaseInfo, so for a new group it holds only rows already stored.
        DynamicObject[] current_array = BusinessDataServiceHelper.load("perm_admingroup", "id", new QFilter[]{new QFilter("longnumber", "=", currentLongNumber).or(new QFilter("longnumber", "like", currentLongNumber + ".%"))});
        List<Long> subAdminGroups = new ArrayList<>(10);
        for (DynamicObject object : current_array) {
            subAdminGroups.add(object.getLong("id"));
        }
        // Any non-empty value selects the insert path in saveBaseInfo and marks the op log as an
        // add.
        String isAddNew = cacheMap.get("isAddNew");
        // Each key put here tells the caller which section changed and needs reloading.
        Map<String, String> returnMap = Maps.newHashMapWithExpectedSize(4);
        // 保存管理员组基础信息
        TXHandle requiresNew = TX.requiresNew();
        try {
            saveBaseInfo(dataEntity, isAddNew, admingroupId, number, level, currentLongNumber);
            String is_sys_change = cacheMap.get("sys_change");
            // Any non-empty value triggers this section, while org_change and bu_change further
            // down must equal "true".
            if (StringUtils.isNotEmpty(is_sys_change)) { // 系统权限
                saveSysPerm(cacheMap, admingroupId, subAdminGroups);
                returnMap.put("sysTreeRightRoot", Boolean.TRUE.toString());
                // Admins of the group are notified inside the transaction, right after their
                // system permissions change.
                notifyAdmin(admingroupId);
            }
            String is_app_change = cacheMap.get("app_change");
            if (StringUtils.isNotEmpty(is_app_change)) { // 应用权限
                saveApp(cacheMap, admingroupId, subAdminGroups);
                returnMap.put("Current_AppData", Boolean.TRUE.toString());
            }
        } catch (Exception ex) {
            // The failure log uses the number from the map rather than the entity's number.
            HRAdminGroupService.writeOpLog(false, isAddNew, cacheMap.get("number"), "hrcs");
            LOGGER.error("管理员权限配置保存失败," + ex.getMessage(), ex);
            // Marking rollback before close in the finally block makes close undo the transaction
            // instead of committing it.
            requiresNew.markRollback();
            throw new KDBizException(ResManager.loadKDString("保存失败。", "AdminGroupPermEdit_28", "hrmp-hrcs-formplugin"));
        } finally {
            requiresNew.close();
        }
        // The first transaction is already closed at this point, so a failure from here on does
        // not undo the base record, system permissions or apps.
        TXHandle requiresNew2 = TX.requiresNew();
        try {
            String is_org_change = cacheMap.get("org_change");
            if (StringUtils.isNotEmpty(is_org_change) && is_org_change.equals("true")) { // 行政组织
                // Administrative org ranges are saved only when the level exceeds 2; otherwise the
                // org_change flag is not returned either.
                if (level > 2) {
                    saveOrg(dataEntity, cacheMap, admingroupId, subAdminGroups);
                    returnMap.put("org_change", Boolean.TRUE.toString());
                }
            }
            String is_biz_change = cacheMap.get("biz_change");
            if (StringUtils.isNotEmpty(is_biz_change)) { // 业务组织
                saveUnit(cacheMap, admingroupId, subAdminGroups);
                returnMap.put("orgTreeRightRoot", Boolean.TRUE.toString());
            }
            String is_bu_change = cacheMap.get("bu_change");
            if (StringUtils.isNotEmpty(is_bu_change) && is_bu_change.equals("true")) { // 经办范围
                String buStr = saveBuRange(dataEntity, cacheMap, admingroupId, subAdminGroups);
                returnMap.put("bu_change", Boolean.TRUE.toString());
                // The new handling-range JSON is returned under the same key saveBuRange reads its
                // baseline from, so the caller can send it back as the next baseline.
                returnMap.put("orignBuData" + admingroupId, buStr);
            }
            // The success log is written only after both transactions have finished.
            HRAdminGroupService.writeOpLog(true, isAddNew, cacheMap.get("number"), "hrcs");
        } catch (Exception ex) {
            HRAdminGroupService.writeOpLog(false, isAddNew, cacheMap.get("number"), "hrcs");
            LOGGER.error("管理员权限配置保存失败," + ex.getMessage(), ex);
            requiresNew2.markRollback();
            throw new KDBizException(ResManager.loadKDString("保存失败。", "AdminGroupPermEdit_28", "hrmp-hrcs-formplugin"));
        } finally {
            requiresNew2.close();
        }
        // 写权益日志
        if (PermCommonUtil.isEnablePermLog()) {
            String language = RequestContext.get().getLang().name();
            String preData = cacheMap.get("preData");
            String afterData = PermAdminLogHelper.adminGroupPermSaveImage(admingroupId, language, true, preData);

            String adminGroupName = dataEntity.getString("name");
            String adminGroupNumber = dataEntity.getString("number");
            String opbtn = ConstantsHelper.getSave();
            adminGroupPermSave2PermLog(cacheMap, "save", opbtn, String.valueOf(admingroupId), adminGroupNumber, adminGroupName, preData, afterData);
        }
        // The custom data is set only when the whole save succeeds, since every failure path above
        // throws.
        getOperationResult().setCustomData(returnMap);
    }

    /**
     * 保存管理员组基础信息
     */
    private void saveBaseInfo(DynamicObject dataEntity, String isAddNew, long admingroupId, String number, long level, String currentLongNumber) {
        // Both branches write perm_admingroup.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_admingroup");
        String name = dataEntity.getString("name");
        String description = dataEntity.getString("description");
        DynamicObject adminParentGroup = dataEntity.getDynamicObject("parentgroupid");
        // New groups are built in full with the id taken from the form; existing groups only get
        // their name and description changed, so number, long number and parent stay as stored.
        if (!HRStringUtils.isEmpty(isAddNew)) {
            DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();

            // Scheme and type are copied from the parent group, so a new group always shares them
            // with its parent.
            long adminScheme = adminParentGroup.getLong("adminscheme.id");
            long adminType = adminParentGroup.getLong("admintype.id");

            dynamicObject.set("id", admingroupId);
            dynamicObject.set("description", description);
            dynamicObject.set("number", number);
            dynamicObject.set("longnumber", currentLongNumber);
            dynamicObject.set("name", name);
            dynamicObject.set("fullname", name);
            dynamicObject.set("level", level);
            dynamicObject.set("parent", adminParentGroup);
            dynamicObject.set("adminscheme", adminScheme);
            dynamicObject.set("admintype", adminType);
            dynamicObject.set("isdomain", 1);
            dynamicObject.set("domain", 1386267129346523136L);
            dynamicObject.set("enable", "1");
            dynamicObject.set("status", "C");
            // The insert goes through the save operation rather than a direct write, and an
            // unsuccessful result is rethrown so the caller rolls back.
            OperationResult opResult = OperationServiceHelper.executeOperate("save", "perm_admingroup", new DynamicObject[]{dynamicObject}, OperateOption.create());
            if (!opResult.isSuccess()) {
                throw new KDBizException(opResult.getMessage());
            }
        } else {
            // The group must already exist on this path; the row is loaded by id and rewritten
            // with updateOne.
            DynamicObject dynamicObject = serviceHelper.loadDynamicObject(new QFilter("id", "=", admingroupId));
            dynamicObject.set("name", name);
            dynamicObject.set("description", description);
            serviceHelper.updateOne(dynamicObject);
        }
    }

    /**
     * 系统权限保存
     */
    private void saveSysPerm(Map<String, String> cacheMap, Long admingroupId, List<Long> subAdminGroups) {
        // Entries in both sets have the form "app|entity|permitem", and each must have at least
        // three parts.
        String addKey = "sys_add_ids", delKey = "sys_del_ids";
        String add_set = cacheMap.get(addKey), del_set = cacheMap.get(delKey);
        // Origin_SysData holds the entries already stored and is used only to skip re-adding them;
        // it must be present whenever the add set is non-empty.
        Set<String> originPerm = SerializationUtils.fromJsonString(cacheMap.get("Origin_SysData"), Set.class);
        if (StringUtils.isNotEmpty(del_set)) {
            Set<String> delPerms = SerializationUtils.fromJsonString(del_set, Set.class);
            // Deleted permissions are removed from this group and from all its descendants.
            QFilter adminGroupQfilter = new QFilter("usergroup", "in", subAdminGroups);

            QFilter multiPermItemQfilter = null;

            // 多批次删除参数
            int i = 0;
            // i counts entries in the current batch and all counts every entry seen; a batch is
            // flushed at 500 entries or at the last one, so 1200 entries give deletes of 500, 500
            // and 200.
            int all = 0;
            for (String perm : delPerms) {
                String[] info = perm.split("\\|");
                QFilter permItemQfilter = new QFilter("app", "=", info[0]);
                // Within an entry the three fields are AND-ed, and the entries of a batch are
                // OR-ed into one filter.
                permItemQfilter.and(new QFilter("entitynum", "=", info[1]).and(new QFilter("permitem", "=", info[2])));

                if (multiPermItemQfilter == null) {
                    multiPermItemQfilter = permItemQfilter;
                } else {
                    multiPermItemQfilter.or(permItemQfilter);
                }
                i++;
                all++;
                if (i >= 500 || all == delPerms.size()) {
                    // 分批删除
                    DeleteServiceHelper.delete("perm_admingroupfunperm", new QFilter[]{adminGroupQfilter, multiPermItemQfilter});
                    // Resetting the filter starts the next batch from scratch so entries already
                    // deleted are not repeated.
                    multiPermItemQfilter = null;
                    i = 0;
                }
            }
        }
        if (StringUtils.isNotEmpty(add_set)) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("perm_admingroupfunperm");
            Set<String> addPerms = SerializationUtils.fromJsonString(add_set, Set.class);
            // Entries already stored are dropped, so saving the same selection twice does not
            // insert duplicate rows.
            addPerms.removeAll(originPerm);
            List<DynamicObject> addList = new ArrayList<>(10);
            for (String perm : addPerms) {
                String[] info = perm.split("\\|");
                DynamicObject dynamicObject = new DynamicObject(dataEntityType);
                // New permissions are granted to this group only, never to its descendants.
                dynamicObject.set("usergroup", admingroupId);
                dynamicObject.set("app", info[0]);
                dynamicObject.set("entitynum", info[1]);
                dynamicObject.set("permitem", info[2]);
                addList.add(dynamicObject);
            }
            if (addList.size() > 0) {
                SaveServiceHelper.save(addList.toArray(new DynamicObject[0]));
            }

            // 删除下级管理员组超出本组范围的数据
            if (subAdminGroups.size() > 1) {
                // Each field is filtered by its own IN list, so any descendant row whose group,
                // app, entity and item each fall in the returned sets is removed.
                Map<String, Object> excessData = HRAdminGroupService.getExcessData(1, admingroupId, subAdminGroups);
                Set<Long> groupFilter = (Set<Long>) excessData.get("key_group");
                if (!CollectionUtils.isEmpty(groupFilter)) {
                    Set<String> appFilter = (Set<String>) excessData.get("key_bizapp");
                    Set<String> entityFilter = (Set<String>) excessData.get("key_entity");
                    Set<String> permItemFilter = (Set<String>) excessData.get("key_permitem");
                    DeleteServiceHelper.delete("perm_admingroupfunperm", new QFilter[]{
                            new QFilter("usergroup", "in", groupFilter).and("app", "in", appFilter).and("entitynum", "in", entityFilter).and("permitem", "in", permItemFilter)
                    });
                }
            }
        }
    }

    /**
     * 业务应用保存
     */
    private void saveApp(Map<String, String> cacheMap, Long admingroupId, List<Long> subAdminGroups) {
        // App entries are split on "|" and only the second part, the app id, is used.
        String addKey = "app_add_ids", delKey = "app_del_ids", originDataKey = "Origin_AppData";
        String add_set = cacheMap.get(addKey), del_set = cacheMap.get(delKey);
        String originAppDataStr = cacheMap.get(originDataKey);
        Set<String> originApp;
        // Without Origin_AppData the baseline is empty and every added app is inserted.
        if (originAppDataStr != null) {
            originApp = SerializationUtils.fromJsonString(originAppDataStr, Set.class);
        } else {
            originApp = new HashSet<>(16);
        }
        if (StringUtils.isNotEmpty(del_set)) {
            Set<String> appFilter = new HashSet<>(16);
            Set<String> delApps = SerializationUtils.fromJsonString(del_set, Set.class);
            for (String perm : delApps) {
                String[] info = perm.split("\\|");
                appFilter.add(info[1]);
            }
            if (appFilter.size() > 0) {
                // Removed apps are deleted from this group and from all its descendants.
                DeleteServiceHelper.delete("perm_admingroupapp", new QFilter[]{new QFilter("usergroup", "in", subAdminGroups).and("app", "in", appFilter)});
            }
        }
        if (StringUtils.isNotEmpty(add_set)) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("perm_admingroupapp");
            Set<String> addApps = SerializationUtils.fromJsonString(add_set, Set.class);
            // Apps already stored are skipped so no duplicate rows are created.
            addApps.removeAll(originApp);
            List<DynamicObject> addList = new ArrayList<>(10);
            for (String perm : addApps) {
                String[] info = perm.split("\\|");
                DynamicObject dynamicObject = new DynamicObject(dataEntityType);
                dynamicObject.set("usergroup", admingroupId);
                dynamicObject.set("app", info[1]);
                addList.add(dynamicObject);
            }
            if (addList.size() > 0) {
                SaveServiceHelper.save(addList.toArray(new DynamicObject[0]));
            }

            // 删除下级管理员组超出本组范围的数据
            if (subAdminGroups.size() > 1) {
                Map<String, Object> excessData = HRAdminGroupService.getExcessData(4, admingroupId, subAdminGroups);
                Set<Long> groupFilter = (Set<Long>) excessData.get("key_group");
                if (!CollectionUtils.isEmpty(groupFilter)) {
                    Set<Long> appFilter = (Set<Long>) excessData.get("key_bizapp");
                    // Here groupFilter only decides whether the delete runs; the group filter
                    // itself is the whole id list, this group included.
                    DeleteServiceHelper.delete("perm_admingroupapp", new QFilter[]{new QFilter("usergroup", "in", subAdminGroups).and("app", "in", appFilter)});
                }
            }
        }
    }

    /**
     * 保存行政组织
     */
    private void saveOrg(DynamicObject dataEntity, Map<String, String> cacheMap, long admingroupId, List<Long> subAdminGroups) {
        String originOrgRangeStr = cacheMap.get("orignAdminOrgIds");
        // The section runs only when orignAdminOrgIds is the string "true"; any other value leaves
        // the stored ranges untouched.
        if (!Boolean.TRUE.toString().equals(originOrgRangeStr)) {
            return;
        }
        // Loads this group's stored rows to diff against the form.
        DynamicObject[] dynamicObjects = HRAdminGroupPermHelper.queryDataRange(admingroupId);
        Map<Long, List<Long>> orgGroupInDb = Maps.newHashMapWithExpectedSize(16);
        Map<String, Long> structOrgToIdMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            long structId = dynamicObject.getLong("struct.id");
            long adminOrgId = dynamicObject.getLong("adminorg.id");
            // Stored org ids are grouped by structure, and structOrgToIdMap keys each row id by
            // "struct#org": structure 10, org 20, row 30 gives "10#20" -> 30.
            List<Long> orgIdList = orgGroupInDb.getOrDefault(structId, Lists.newArrayListWithExpectedSize(16));
            orgIdList.add(adminOrgId);
            orgGroupInDb.put(structId, orgIdList);
            structOrgToIdMap.put(structId + "#" + adminOrgId, dynamicObject.getLong("id"));
        }

        // Each orgentry row carries a structure and a semicolon-separated list of org ids, such as
        // "101;102".
        DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("orgentry");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_admingrouporg");
        DynamicObjectCollection addDynCol = new DynamicObjectCollection();
        Map<Long, List<Long>> targetOrgIdsGroup = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dynamicObject : collection) {
            String orgRangeStr = dynamicObject.getString("orgrange");
            if (HRStringUtils.isBlank(orgRangeStr)) {
                continue;
            }
            String[] orgRange = orgRangeStr.split(";");
            long structId = dynamicObject.getLong("struct.id");
            List<Long> orgIdList = orgGroupInDb.get(structId);
            for (String object : orgRange) {
                // A non-numeric id throws here and the caller rolls back the second transaction.
                long orgId = Long.parseLong(object);
                List<Long> targetOrgIds = targetOrgIdsGroup.getOrDefault(structId, Lists.newArrayListWithExpectedSize(16));
                targetOrgIds.add(orgId);
                targetOrgIdsGroup.put(structId, targetOrgIds);

                // A row is added only for orgs not already stored under the same structure, so
                // existing rows keep their ids.
                if (orgIdList == null || !orgIdList.contains(orgId)) {
                    DynamicObject newOrg = serviceHelper.generateEmptyDynamicObject();
                    newOrg.set("admingroup", admingroupId);
                    newOrg.set("struct", structId);
                    newOrg.set("adminorg", orgId);
                    addDynCol.add(newOrg);
                }
            }
        }
        // New rows are saved before deletions, and always to this group only.
        serviceHelper.save(addDynCol);

        Set<Long> selfToDeleteIds = Sets.newHashSetWithExpectedSize(16);
        // orgGroupInDb中剔除多余的删除，进行相应的删除逻辑
        for (Map.Entry<Long, List<Long>> entry : orgGroupInDb.entrySet()) {
            Long structId = entry.getKey();
            List<Long> originIdList = entry.getValue();
            if (originIdList == null) {
                originIdList = Lists.newArrayListWithExpectedSize(0);
            }
            List<Long> targetOrgIds = targetOrgIdsGroup.getOrDefault(structId, Lists.newArrayListWithExpectedSize(0));

            // ListUtils.subtract removes one occurrence per matching element and keeps the order
            // of the stored list.
            List<Long> toDeleteOrgIds = ListUtils.subtract(originIdList, targetOrgIds);
            for (Long toDeleteOrgId : toDeleteOrgIds) {
                selfToDeleteIds.add(structOrgToIdMap.get(structId + "#" + toDeleteOrgId));
            }
        }

        Map<Long, Long> relyonStructMap = getAllRelyonStruct();

        // 删除上级组添加后引起的下级对应的多余的组织
        if (selfToDeleteIds.size() > 0) {
            List<Long> subGroupIds = Lists.newArrayList(subAdminGroups);
            // The long argument autoboxes, so remove(Object) runs and drops this group's id rather
            // than an index.
            subGroupIds.remove(admingroupId);
            DynamicObjectCollection subAdminGroupOrgDynaColl = serviceHelper.queryOriginalCollection("id,struct.id,adminorg.id", new QFilter[]{
                    new QFilter("admingroup", "in", subGroupIds)
            });
            // Target orgs and descendant orgs are gathered under their relied-on structure so all
            // long numbers come from a single lookup.
            Map<Long, List<Long>> toGetLongNumberStrut = Maps.newHashMapWithExpectedSize(16);
            for (Map.Entry<Long, List<Long>> entry : targetOrgIdsGroup.entrySet()) {
                Long structId = entry.getKey();
                // A structure that relies on another is resolved to that one; any other structure
                // maps to itself.
                Long relyonStructId = relyonStructMap.getOrDefault(structId, structId);
                List<Long> orgIds = toGetLongNumberStrut.getOrDefault(relyonStructId, Lists.newArrayListWithExpectedSize(dynamicObjects.length));
                orgIds.addAll(entry.getValue());
                toGetLongNumberStrut.put(relyonStructId, orgIds);
            }
            for (DynamicObject dyna : subAdminGroupOrgDynaColl) {
                Long structId = dyna.getLong("struct.id");
                Long relyonStructId = relyonStructMap.getOrDefault(structId, structId);
                List<Long> orgIds = toGetLongNumberStrut.getOrDefault(relyonStructId, Lists.newArrayListWithExpectedSize(dynamicObjects.length));
                orgIds.add(dyna.getLong("adminorg.id"));
                toGetLongNumberStrut.put(relyonStructId, orgIds);
            }
            // The result is keyed "relyonStruct#orgId", the same form used in the lookups below.
            Map<String, String> longNumberMap = HRAdminOrgServiceHelper.queryCurStructLongNumberByStructAndOrgIds(toGetLongNumberStrut);
            List<Long> subToDeleteIds = Lists.newArrayListWithExpectedSize(16);
            for (DynamicObject dyna : subAdminGroupOrgDynaColl) {
                long structId = dyna.getLong("struct.id");
                Long relyonStructId = relyonStructMap.getOrDefault(structId, structId);
                long orgId = dyna.getLong("adminorg.id");
                String longNumber = longNumberMap.get(relyonStructId + "#" + orgId);
                // Targets are matched on the descendant row's own structure id, while their long
                // numbers are read under the resolved structure.
                List<Long> targetOrgIds = targetOrgIdsGroup.getOrDefault(structId, Lists.newArrayListWithExpectedSize(0));
                Set<String> longNumberSet = targetOrgIds.stream().map(targetOrgId -> longNumberMap.get(relyonStructId + "#" + targetOrgId)).collect(Collectors.toSet());
                // A descendant row is kept only if its org equals or lies under one of this
                // group's target orgs in that structure; with no targets there, it is deleted.
                if (!this.isSubByLongNumber(longNumber, longNumberSet)) {
                    subToDeleteIds.add(dyna.getLong("id"));
                }
            }
            // This group's removed rows and the descendants' out-of-range rows are deleted in one
            // call.
            Set<Long> toDeleteIds = Sets.newHashSet(selfToDeleteIds);
            toDeleteIds.addAll(subToDeleteIds);

            QFilter toDeleteQfilter = new QFilter("id", "in", toDeleteIds);
            DeleteServiceHelper.delete("hrcs_admingrouporg", new QFilter[]{toDeleteQfilter});
        }
    }

    /**
     * 保存业务组织
     */
    private void saveUnit(Map<String, String> cacheMap, Long admingroupId, List<Long> subAdminGroups) {
        // Business org rows live in hrcs_admingroupfile keyed by admin group and org.
        String meta = "hrcs_admingroupfile", originDataKey = "_BizDatas", addKey = "biz_add_ids", delKey = "biz_del_ids";
        int excessType = 2;
        String add_set = cacheMap.get(addKey), del_set = cacheMap.get(delKey);
        // The baseline key is the group id plus "_BizDatas" and must be present; each entry's part
        // before "_split_" is the org id.
        Set<String> originData = SerializationUtils.fromJsonString(cacheMap.get(admingroupId + originDataKey), Set.class);
        Set<String> originOrg = originData.stream().map(x -> x.split("_split_")[0]).collect(Collectors.toSet());
        if (StringUtils.isNotEmpty(del_set)) {
            Set<Long> orgFilter = new HashSet<>(16);
            Set<String> delOrgs = SerializationUtils.fromJsonString(del_set, Set.class);
            for (String perm : delOrgs) {
                // Delete entries must be plain numeric org ids.
                orgFilter.add(Long.parseLong(perm));
            }
            if (orgFilter.size() > 0) {
                // Removed orgs are deleted from this group and from all its descendants.
                DeleteServiceHelper.delete(meta, new QFilter[]{new QFilter("admingroup", "in", subAdminGroups).and("org", "in", orgFilter)});
            }
        }
        if (StringUtils.isNotEmpty(add_set)) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(meta);
            Set<String> addOrgs = SerializationUtils.fromJsonString(add_set, Set.class);
            // Orgs already stored are skipped, so only new orgs get rows, and only for this group.
            addOrgs.removeAll(originOrg);
            List<DynamicObject> addList = new ArrayList<>(10);
            for (String org : addOrgs) {
                DynamicObject dynamicObject = new DynamicObject(dataEntityType);
                dynamicObject.set("admingroup", admingroupId);
                dynamicObject.set("org", org);
                addList.add(dynamicObject);
            }
            if (addList.size() > 0) {
                SaveServiceHelper.save(addList.toArray(new DynamicObject[0]));
            }

            // 删除下级管理员组超出本组范围的数据
            if (subAdminGroups.size() > 1) {
                Map<String, Object> excessData = HRAdminGroupService.getExcessData(excessType, admingroupId, subAdminGroups);
                Set<Long> groupFilter = (Set<Long>) excessData.get("key_group");
                if (!CollectionUtils.isEmpty(groupFilter)) {
                    Set<Long> orgFilter = (Set<Long>) excessData.get("key_org");
                    // Unlike saveApp, the delete is limited to the groups returned in excessData.
                    DeleteServiceHelper.delete(meta, new QFilter[]{new QFilter("admingroup", "in", groupFilter).and("org", "in", orgFilter)});
                }
            }
        }
    }

    /**
     * Diffs the form's handling ranges, one org list per type, against the baseline map from the
     * cache, rewrites changed types, adds new ones, deletes dropped ones and trims descendants,
     * then returns the new map as JSON.
     */
    @ExcludeFromJacocoGeneratedReport
    private String saveBuRange(DynamicObject dataEntity, Map<String, String> cacheMap, long admingroupId, List<Long> subAdminGroups) {
        // The baseline maps a type id to its org ids; without one every type in the form counts as
        // new.
        String buRangeStr = cacheMap.get("orignBuData" + admingroupId);
        Map<String, List<Object>> originBuData;
        if (buRangeStr != null) {
            originBuData = SerializationUtils.fromJsonString(buRangeStr, Map.class);
        } else {
            originBuData = new HashMap<>(16);
        }
        Set<String> originBuTypes = new HashSet<>(originBuData.keySet());
        DynamicObjectCollection buEntry = dataEntity.getDynamicObjectCollection("buentry");
        Map<String, List<Object>> newBuData = new HashMap<>(buEntry.size());
        for (DynamicObject row : buEntry) {
            String buType = row.getString("butype.id");
            // Rows with no type or an empty range are skipped, so a type cleared on the form
            // counts as dropped.
            if (buType == null) continue;
            List<Object> buRange = row.getDynamicObjectCollection("bucarange").stream().map(it -> it.getDynamicObject("fbasedataid").get("id")).collect(Collectors.toList());
            if (org.apache.commons.collections.CollectionUtils.isEmpty(buRange)) {
                continue;
            }
            newBuData.put(buType, buRange);
        }
        Set<String> newBuTypes = newBuData.keySet();
        // After this, originBuTypes holds only the types in the baseline that are no longer on the
        // form.
        originBuTypes.removeAll(newBuTypes);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_admingroupfunc");
        // 删除旧经办类型的所有关联行
        if (originBuTypes.size() > 0) {
            Set<Long> ids = originBuTypes.stream().map(it -> Long.valueOf(it)).collect(Collectors.toSet());
            // Whole records of dropped types are deleted for this group and all descendants; type
            // ids must be numeric strings.
            QFilter qFilter = new QFilter("admingroup", "in", subAdminGroups).and("bucafunc.id", "in", ids);
            serviceHelper.deleteByFilter(new QFilter[]{qFilter});
        }
        Map<String, List<Long>> toBeDeletedBuRange = new HashMap<>(16);
        List<DynamicObject> updateList = new ArrayList<>(newBuData.size());
        List<DynamicObject> addList = new ArrayList<>(newBuData.size());
        for (Map.Entry<String, List<Object>> entry : newBuData.entrySet()) {
            String buType = entry.getKey();
            // Values go through String to Long so ids decoded from JSON as Integer or Long compare
            // equal.
            List<Long> buRange = entry.getValue().stream().map(it -> Long.valueOf(String.valueOf(it))).collect(Collectors.toList());
            // 对比新旧经办范围，记录被移除的组织
            List<Object> originBu = originBuData.get(buType);
            if (originBu != null) {
                List<Long> originBuRange = originBu.stream().map(it -> Long.valueOf(String.valueOf(it))).collect(Collectors.toList());
                // The comparison is order-sensitive: the same orgs in another order count as a
                // change and the record is rewritten, while equal lists are skipped.
                if (!originBuRange.equals(buRange)) {
                    // Old [1, 2, 3] and new [2, 4] leave [1, 3], which are later stripped from
                    // descendants of this type.
                    originBuRange.removeAll(buRange);
                    if (originBuRange.size() > 0) {
                        toBeDeletedBuRange.put(buType, originBuRange);
                    }
                    // The stored record for this group and type must exist; its entry rows are
                    // replaced wholesale by the new range.
                    DynamicObject dynamicObject = serviceHelper.queryOne("id,bucafunc,entryentity.org", new QFilter("admingroup", "=", admingroupId).and("bucafunc", "=", Long.valueOf(buType)));
                    DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("entryentity");
                    collection.clear();
                    for (Object orgId : buRange) {
                        DynamicObject row = collection.addNew();
                        row.set("org", orgId);
                    }
                    dynamicObject.set("entryentity", collection);
                    updateList.add(dynamicObject);
                }
            } else {
                // A type missing from the baseline gets a new record for this group only.
                DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
                dynamicObject.set("admingroup", admingroupId);
                dynamicObject.set("bucafunc", Long.valueOf(buType));
                DynamicObjectCollection collection = serviceHelper.generateEmptyEntryCollection(dynamicObject, "entryentity");
                for (Object orgId : buRange) {
                    DynamicObject row = collection.addNew();
                    row.set("org", orgId);
                }
                dynamicObject.set("entryentity", collection);
                addList.add(dynamicObject);
            }
        }
        serviceHelper.save(updateList.toArray(new DynamicObject[0]));
        serviceHelper.save(addList.toArray(new DynamicObject[0]));
        // Runs after the saves, so descendants lose only orgs this group itself no longer has.
        deleteBuExcessData(subAdminGroups, toBeDeletedBuRange, serviceHelper);
        return SerializationUtils.toJsonString(newBuData);
    }

    /**
     * 发送消息提醒（对变更的管理员权限的管理员组里的管理员，重新加载）
     */
    private void notifyAdmin(long admingroupId) {
        // The group id is a long, so the SQL text only ever gets a number appended to it.
        String sql = "SELECT FUSERID FROM T_PERM_USERADMINGROUP WHERE FADMINGROUPID =" + admingroupId;
        List<Long> userIdList = DB.query(DBRoute.base, sql, rs -> {
            List<Long> userIds = Lists.newArrayListWithExpectedSize(16);
            while (rs.next()) {
                Long userId = rs.getLong("FUSERID");
                userIds.add(userId);
            }
            return userIds;
        });
        // Every admin user in the group is passed on so their permissions are reloaded.
        PermNotifyService.notifyUsers(userIdList);
    }

    /**
     * 获取所有的依赖组织关系
     *
     * @return struct -> relyonstruct
     */
    private Map<Long, Long> getAllRelyonStruct() {
        // Only structure projects with a non-zero relied-on project are read, so a missing key
        // means the structure maps to itself.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_structproject");
        DynamicObjectCollection dynaColl = helper.queryOriginalCollection("id,relyonstructproject.id", new QFilter[]{
                new QFilter("relyonstructproject.id", "!=", 0L)
        });
        Map<Long, Long> relyonStruct = Maps.newHashMapWithExpectedSize(dynaColl.size());
        for (DynamicObject dyna : dynaColl) {
            relyonStruct.put(dyna.getLong("id"), dyna.getLong("relyonstructproject.id"));
        }
        return relyonStruct;
    }

    private boolean isSubByLongNumber(String longNumber, Set<String> targetLongNumberSet) {
        if (CollectionUtils.isEmpty(targetLongNumberSet) || HRStringUtils.isEmpty(longNumber)) {
            return false;
        }
        for (String targetLongNumber : targetLongNumberSet) {
            if (HRStringUtils.equals(longNumber, targetLongNumber) || longNumber.startsWith(targetLongNumber + '!')) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads the records of this group and its descendants for each type that lost orgs, removes
     * entry rows whose org is in that type's removed list, and saves every loaded record.
     */
    private void deleteBuExcessData(List<Long> subAdminGroups, Map<String, List<Long>> toBeDeletedBuRange, HRBaseServiceHelper serviceHelper) {
        Set<Long> buIds = toBeDeletedBuRange.keySet().stream().map(Long::valueOf).collect(Collectors.toSet());
        QFilter filter = new QFilter("admingroup.id", "in", subAdminGroups).and("bucafunc.id", "in", buIds);
        DynamicObject[] excessData = serviceHelper.query("id,bucafunc,entryentity.org", new QFilter[]{filter});
        for (DynamicObject excessDatum : excessData) {
            // The type id is read as a string so it matches the string keys of toBeDeletedBuRange.
            String buId = excessDatum.getString("bucafunc.id");
            List<Long> deleteRange = toBeDeletedBuRange.get(buId);
            DynamicObjectCollection collection = excessDatum.getDynamicObjectCollection("entryentity");
            List<DynamicObject> toDeleteRow = new ArrayList<>(16);
            for (DynamicObject dynamicObject : collection) {
                Object orgIdStr = dynamicObject.get("org.id");
                // Rows with no org are left as they are.
                if (null == orgIdStr) {
                    continue;
                }
                long orgId = Long.parseLong(String.valueOf(orgIdStr));
                // The org id autoboxes to Long, so contains compares against the Long values in
                // the list.
                if (deleteRange.contains(orgId)) {
                    toDeleteRow.add(dynamicObject);
                }
            }
            collection.removeAll(toDeleteRow);
        }
        serviceHelper.save(excessData);
    }

    /**
     * 管理员组-权限模型保存 写入权益日志
     *
     * @param op            操作名
     * @param opbtn         操作标识
     * @param opItemId      操作主体id
     * @param opItemNumber  操作主体编号
     * @param opItemName    操作主体名称
     * @param preData       变更前数据
     * @param afterData     变更后数据
     */
    @ExcludeFromJacocoGeneratedReport
    private void adminGroupPermSave2PermLog(Map<String, String> cacheMap, String op, String opbtn, String opItemId, String opItemNumber, String opItemName, String preData, String afterData) {
        // Any failure is logged and swallowed, so a logging error never fails a save that already
        // committed.
        try {
            String appId = cacheMap.get("appId");
            // The appId in the map must resolve to app info, or the resulting exception is caught
            // below.
            String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
            String formNum = cacheMap.get("formNum");
            Map<String, Object> map = new HashMap<>();

            map.put("number", PermLogUtil.getPermLogFnumber());
            map.put("busi_type", EnumPermBusiType.ADMINGROUPPERM_SAVE.getBusiType());
            map.put("cloud_id", cloudId);

            // The app id for the log is derived from formNum, while the cloud id comes from the
            // cached appId.
            map.put("app_id", BizAppServiceHelp.getAppIdByFormNum(formNum));
            map.put("form_identity", formNum);

            map.put("op", op);
            map.put("opbtn", opbtn);
            map.put("interface_method", "kd.bos.permission.formplugin.plugin.AdminGroupPermPlugin.adminGroupPermSave2PermLog");

            map.put("op_item_id", opItemId);
            map.put("op_item_number", opItemNumber);
            map.put("op_item_name", opItemName);

            map.put("pre_data", preData);
            map.put("after_data", afterData);

            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);
            // One log entry is sent per save, as a list of one map with the PERM log type.
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            LOGGER.error("AdminGroupPermPlugin.adminGroupPermSave2PermLog error, opItemNumber:{}", opItemNumber, e);
        }
    }
}
