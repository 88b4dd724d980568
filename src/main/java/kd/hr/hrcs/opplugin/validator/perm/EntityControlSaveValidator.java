/*
 * Validates entity data-control rules on save and gathers change records for them. validate first
 * loads everything it needs in bulk for the whole batch: disabled dimensions, existing rules per
 * entity, whether each entity is dynamic or virtual, and the configured virtual-field lists. Then,
 * for each record, it resolves the entity's allowed fields and checks every entry row. It either
 * adds one combined error message or compares the stored rows with the new ones. Records whose
 * rows changed become EntityCtrlModel entries, which are serialized as JSON into the
 * "entityCtrlModels" option variable.
 */
package kd.hr.hrcs.opplugin.validator.perm;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.hrcs.bussiness.service.perm.ChoiceFieldPageCustomQueryService;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.EntityCtrlServiceHelper;
import kd.hr.hrcs.common.constants.perm.log.EntityCtrlEntryRowModel;
import kd.hr.hrcs.common.constants.perm.log.EntityCtrlModel;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

@ExcludeFromJacocoGeneratedReport
public class EntityControlSaveValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        // A non-empty "importtype" option marks the save as an import, which turns on the
        // disabled-dimension, duplicate and locked-field checks below; the value "new" also
        // rejects fields that already have a stored rule.
        String importType = getOption().getVariableValue("importtype", null);
        String operateKey = this.getOperateKey();
        if (HRStringUtils.equals("save", operateKey)) {
            this.validate(this.getDataEntities(), importType);
        }
    }

    private void validate(ExtendedDataEntity[] dataEntities, String importType) {
        // All lookups run once for the whole batch, so the row loop below only reads maps and
        // lists.
        List<String> disableDimensions = queryDisableDimension();
        List<String> entityNumbers = Arrays.stream(dataEntities)
                .map(it -> it.getDataEntity().getDynamicObject("entitytype").getString("number"))
                .collect(Collectors.toList());
        // 校验规则(同实体的字段必须唯一)，key=业务实体号,value=已有控制规则的业务属性列表
        Map<String, List<String>> entityProps = new HashMap<>(16);
        // 查询已存在的控制规则, key = 实体号#主键
        Map<String, Map<String, String>> existEntityCtrl = this.queryExistEntityCtrl(entityNumbers, entityProps);
        // 查询业务对象类型
        Map<String, Boolean> entityModelTypes = this.queryEntityModelType(entityNumbers);
        // 查询虚字段数据控权配置中的业务属性列表，key为实体号，value=字段集合
        Map<String, List<String>> allDynaFormCtrl = this.queryAllDynaFormCtrl(entityNumbers);
        // One query service and one empty parameter map are shared by every getEntityFields call
        // in the loop.
        ChoiceFieldPageCustomQueryService customQueryService = new ChoiceFieldPageCustomQueryService();
        Map<String, Object> customParams = new HashMap<>(0);
        List<EntityCtrlModel> entityCtrlModels = Lists.newArrayListWithExpectedSize(dataEntities.length);

        // 检查所有条目
        for (ExtendedDataEntity extDataEntity : dataEntities) {
            DynamicObject dataEntity = extDataEntity.getDataEntity();
            DynamicObject entityType = dataEntity.getDynamicObject("entitytype");
            String entity = entityType.getString("number");
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");

            // 实体的属性
            List<String> allProps = new ArrayList<>(10);
            // allProps collects every selectable field of the entity, and noDBProps collects the
            // subset without database storage; getEntityFields fills both.
            List<String> noDBProps = new ArrayList<>(10);
            // 检查实体是否存在
            getEntityFields(entity, entityModelTypes.get(entity), allDynaFormCtrl, customQueryService, customParams, extDataEntity, allProps, noDBProps);
            // The list is empty when getEntityFields reported the entity as missing or
            // unconfigured, or when no fields were found; the record is then skipped and
            // contributes no log model.
            if (CollectionUtils.isEmpty(allProps)) {
                continue;
            }

            // propKeys holds the fields already seen in this record, so during an import a field
            // repeated in two rows is caught on the second one.
            List<String> propKeys = new ArrayList<>(entryEntity.size());

            boolean errorFlag = false;
            // Every row problem is appended to one message that starts with the entity number, so
            // a failing record gets a single error listing all its failures.
            StringBuilder errMsg = new StringBuilder();
            errMsg.append(ResManager.loadKDString("【%s】", "EntityControlSaveValidator_12", "hrmp-hrcs-opplugin", entity));
            List<EntityCtrlEntryRowModel> beforeOpData = Lists.newArrayListWithExpectedSize(entryEntity.size());
            List<EntityCtrlEntryRowModel> afterOpData = Lists.newArrayListWithExpectedSize(entryEntity.size());
            // 日志类型 新增
            long logType = 4010L;
            // 检查控制字段
            for (DynamicObject entryRow : entryEntity) {
                long entryId = entryRow.getLong("id");
                DynamicObject dimension = entryRow.getDynamicObject("dimension");
                if (dimension == null) {
                    continue;
                }

                String dimNumber = dimension.getString("number");
                String propKey = entryRow.getString("propkey");

                String authRange = entryRow.getString("authrange");
                //导入禁用维度过滤
                if (!HRStringUtils.isEmpty(importType) && disableDimensions.contains(dimNumber)) {
                    errorFlag = true;
                    errMsg.append(ResManager.loadKDString("维度编码“%s”已禁用，不允许导入。", "EntityControlSaveValidator_10", "hrmp-hrcs-opplugin", dimNumber));
                }

                // An unknown field is reported, but checking continues so that every problem of
                // the row is collected.
                if (!allProps.contains(propKey)) {
                    errorFlag = true;
                    errMsg.append(ResManager.loadKDString("字段%s不存在。", "EntityControlSaveValidator_2", "hrmp-hrcs-opplugin", propKey));
                }
                if (!HRStringUtils.isEmpty(importType)) {
                    List<String> props = entityProps.get(entity);
                    // Example: an import of type "new" with propkey "org" fails if "org" appeared
                    // in an earlier row of this record or already has a stored rule for this
                    // entity.
                    if (propKeys.contains(propKey) || (HRStringUtils.equals(importType, "new") && CollectionUtils.isNotEmpty(props) && props.contains(propKey))) {
                        errorFlag = true;
                        errMsg.append(ResManager.loadKDString("存在重复的业务对象字段“%s”，请检查。", "EntityControlSaveValidator_11", "hrmp-hrcs-opplugin", propKey));
                    }
                }
                // A field without database storage is accepted only with authrange "2".
                if (noDBProps.contains(propKey) && !HRStringUtils.equals(authRange, "2")) {
                    errorFlag = true;
                    errMsg.append(ResManager.loadKDString("“%s”字段的控权范围应设置为“基础资料选择范围”。", "EntityControlSaveValidator_7", "hrmp-hrcs-opplugin", propKey));
                }
                // Every row, valid or not, goes into afterOpData, but that list is used only when
                // the record passes.
                propKeys.add(propKey);
                EntityCtrlEntryRowModel afterOpRow = new EntityCtrlEntryRowModel(propKey, dimension.getString("name"), authRange, entryRow.getBoolean("ismust"));
                afterOpData.add(afterOpRow);
                // An entry id of 0 marks a row that has not been saved yet, so there is no stored
                // rule to compare it with.
                if (0L == entryId) {
                    continue;
                }
                // This is the same "entity#entryId" key that queryExistEntityCtrl builds.
                String entityEntryKey = entity + '#' + entryId;
                Map<String, String> existRow = existEntityCtrl.get(entityEntryKey);
                if (MapUtils.isNotEmpty(existRow)) {
                    logType = 4015L;
                    // On import, an existing row may not change its field or its dimension. Each
                    // changed part adds a label ending in "、", and the last separator is removed
                    // before the labels go into the message, so two changed parts appear joined by
                    // a single separator.
                    if (!HRStringUtils.isEmpty(importType)) {
                        StringBuilder fields = new StringBuilder();
                        if (!HRStringUtils.equals(propKey, existRow.get("propkey"))) {
                            errorFlag = true;
                            fields.append(ResManager.loadKDString("字段、", "EntityControlSaveValidator_13", "hrmp-hrcs-opplugin"));
                        }
                        if (!HRStringUtils.equals(dimNumber, existRow.get("dimension"))) {
                            errorFlag = true;
                            fields.append(ResManager.loadKDString("维度、", "EntityControlSaveValidator_14", "hrmp-hrcs-opplugin"));
                        }
                        if (fields.length() > 0) {
                            errMsg.append(String.format(ResManager.loadKDString("不允许更新内码“%1$s”的%2$s。如需更改，请在系统删除记录后再更新。\n", "EntityControlSaveValidator_4", "hrmp-hrcs-opplugin", new Object[0]), entryId, fields.deleteCharAt(fields.length() - 1)));
                        }
                    }
                }
            }
            if (errorFlag) {
                // Records that fail add no log model, and their message is added as an ordinary
                // error.
                this.addErrorMessage(extDataEntity, errMsg.toString());
            } else {
                // 校验通过
                for (Map.Entry<String, Map<String, String>> entry : existEntityCtrl.entrySet()) {
                    // The "#" in the prefix stops one entity from matching another entity whose
                    // number merely starts with the same text.
                    if (!entry.getKey().startsWith(entity + '#')) {
                        continue;
                    }
                    Map<String, String> existRow = entry.getValue();
                    // All stored rows of the entity form the before state; ismust is rebuilt from
                    // its stored string, so only "true" becomes TRUE.
                    EntityCtrlEntryRowModel beforeOpRow = new EntityCtrlEntryRowModel(existRow.get("propkey"),
                            existRow.get("dimensionName"), existRow.get("authrange"),
                            HRStringUtils.equals("true", existRow.get("ismust")) ? Boolean.TRUE : Boolean.FALSE);
                    beforeOpData.add(beforeOpRow);
                }
                // isEqualCollection ignores order, so rows that were only reordered produce no log
                // model, while any added, removed or altered row does.
                if (!CollectionUtils.isEqualCollection(beforeOpData, afterOpData)) {
                    EntityCtrlModel entityCtrlModel = new EntityCtrlModel(entity);
                    entityCtrlModel.setBeforeEntryRows(beforeOpData);
                    entityCtrlModel.setAfterEntryRows(afterOpData);
                    entityCtrlModel.setLogType(logType);
                    entityCtrlModels.add(entityCtrlModel);
                }
            }
        }
        // 设置变量
        this.getOption().setVariableValue("entityCtrlModels", JSONArray.toJSONString(entityCtrlModels));
    }

    /**
     * 获取字段集
     *
     * @param entity           业务实体
     * @param modelType        是否为虚实体或动态表单
     * @param allDynaFormCtrl  虚字段数据控权配置的字段集
     * @param customQuery      字段查询服务
     * @param customParams     查询参数
     * @param extDataEntity    数据区
     * @param allProps         字段集
     * @param noDBFieldSubList 无数据库的字段
     */
    private void getEntityFields(String entity, Boolean modelType, Map<String, List<String>> allDynaFormCtrl, ChoiceFieldPageCustomQueryService customQuery, Map<String, Object> customParams, ExtendedDataEntity extDataEntity,
                                 List<String> allProps,
                                 List<String> noDBFieldSubList) {
        // 判断是否为动态表单或虚实体
        if (modelType) {
            // Dynamic forms and virtual entities take their allowed fields only from the
            // virtual-field data-control configuration; without one, an error is added and
            // allProps stays empty.
            List<String> props = allDynaFormCtrl.get(entity);
            if (CollectionUtils.isEmpty(props)) {
                this.addErrorMessage(extDataEntity, ResManager.loadKDString("请在“虚字段数据控权配置”中维护相关数据，以配置属性。", "EntityControlSaveValidator_5", "hrmp-hrcs-opplugin", entity));
                return;
            }
            allProps.addAll(props);
            return;
        }
        // Other entities read their fields from the metadata cache; an unknown number adds an
        // error and leaves allProps empty.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entity);
        if (ObjectUtils.isEmpty(dataEntityType)) {
            this.addErrorMessage(extDataEntity, ResManager.loadKDString("不存在业务对象.编码=?的业务对象。", "EntityControlSaveValidator_6", "hrmp-hrcs-opplugin", entity));
            return;
        }
        // 将所有字段查出来
        List<String> list = (List) customQuery.parsePropertySub(dataEntityType, null, customParams, "1=1", noDBFieldSubList).stream().map(it -> it.get("field_id")).collect(Collectors.toList());
        // Only each result row's "field_id" becomes an allowed field, and noDBFieldSubList is
        // passed to parsePropertySub as the only place it gets filled here.
        allProps.addAll(list);
    }

    /**
     * 查询已存在的控制规则，以实体+分录的维度
     *
     * @param entityNumbers 当前处理的业务实体
     * @param entityProps   key=实体号,value=已有控制规则的业务属性列表
     * @return key=业务实体号#主键id ，value=字段信息
     */
    private Map<String, Map<String, String>> queryExistEntityCtrl(List<String> entityNumbers, Map<String, List<String>> entityProps) {
        // Loads every stored rule of the batch's entities, together with their entry rows, in one
        // query.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_entityctrl");
        DynamicObject[] entityCtrls = serviceHelper.query("entitytype,entryentity.id,entryentity.ismust,entryentity.dimension,entryentity.propkey,entryentity.authrange,entryentity.desc,entryentity.issyspreset", new QFilter[]{new QFilter("entitytype", "in", entityNumbers)});
        Map<String, Map<String, String>> existEntityCtrl = new HashMap<>(entityCtrls.length);
        Map<String, List<String>> entityPropsTemp = new HashMap<>(16);
        for (DynamicObject entityCtrl : entityCtrls) {
            // Keys use the entity type id, which the lookups in validate match against the
            // record's entity number.
            String entity = entityCtrl.getString("entitytype.id");
            List<String> props = entityPropsTemp.computeIfAbsent(entity, key -> new ArrayList<>(10));
            for (DynamicObject row : entityCtrl.getDynamicObjectCollection("entryentity")) {
                String entryId = row.getString("id");
                String propKey = row.getString("propkey");
                Map<String, String> rowInfo = new HashMap<>(5);
                // Every stored field of an entity is appended, so entityProps lists the fields
                // that already have a rule.
                props.add(propKey);
                rowInfo.put("propkey", propKey);
                rowInfo.put("dimension", row.getString("dimension.number"));
                rowInfo.put("dimensionName", row.getString("dimension.name"));
                rowInfo.put("authrange", row.getString("authrange"));
                rowInfo.put("ismust", row.getString("ismust"));
                // Each row's values are kept as strings, including ismust and the dimension number
                // and name, under the key "entity#entryId".
                existEntityCtrl.put(entity + '#' + entryId, rowInfo);
            }
        }
        // Results are built in a local map and copied into the caller's map at the end.
        entityProps.putAll(entityPropsTemp);
        return existEntityCtrl;
    }

    /**
     * 判断数据实体的类型
     *
     * @param entityNumbers 当前处理的业务实体
     * @return key=业务实体号,value=是否为虚实体或动态表单
     */
    private Map<String, Boolean> queryEntityModelType(List<String> entityNumbers) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_entityobject");
        // Entity objects are looked up by id using the batch's entity numbers; an entity with no
        // match gets no entry in the result.
        DynamicObjectCollection dynamicObjects = serviceHelper.queryOriginalCollection("id,number,modeltype", new QFilter[]{new QFilter("id", "in", entityNumbers)});
        Map<String, Boolean> dynOrVirMap = Maps.newHashMapWithExpectedSize(dynamicObjects.size());
        for (DynamicObject dynamicObject : dynamicObjects) {
            // EntityCtrlServiceHelper.isDynOrVir decides the flag, and every entity found gets
            // either TRUE or FALSE.
            if (EntityCtrlServiceHelper.isDynOrVir(dynamicObject)) {
                dynOrVirMap.put(dynamicObject.getString("id"), Boolean.TRUE);
                continue;
            }
            dynOrVirMap.put(dynamicObject.getString("id"), Boolean.FALSE);
        }
        return dynOrVirMap;
    }

    /**
     * 查询虚字段数据控权配置中各实体的字段
     *
     * @param entityNumbers 当前处理的业务实体
     * @return key=业务实体号，value=字段集合
     */
    private Map<String, List<String>> queryAllDynaFormCtrl(List<String> entityNumbers) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dynaformctrl");
        DynamicObject[] dynaForms = serviceHelper.query("entitytype.id,entryentity.propkey", new QFilter[]{new QFilter("entitytype", "in", entityNumbers)});

        // When two configuration records share an entity id, the merge function keeps the list
        // from the later record.
        return Arrays.stream(dynaForms).collect(Collectors.toMap(it -> it.getString("entitytype.id"),
                it -> it.getDynamicObjectCollection("entryentity").stream()
                        .map(rs -> rs.getString("propkey"))
                        .collect(Collectors.toList()), (oldVal, newVal) -> newVal));
    }

    /**
     * Returns the numbers of dimensions whose enable value is "0"; validate uses them only for the
     * import check.
     */
    private List<String> queryDisableDimension() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dimension");
        DynamicObjectCollection dimensionCol = serviceHelper.queryOriginalCollection("number,enable", new QFilter[]{new QFilter("enable", "=", "0")});
        return dimensionCol.stream().map(it -> it.getString("number")).collect(Collectors.toList());
    }
}
