/*
 * Runs after a role save's transaction: it reads the submitted role data as JSON strings from the
 * operation's option variables, turns them into beans, and reshapes them into the lookup maps and
 * sets the save step needs. Some of these structures come from stored state instead: the role's
 * current function permissions, every HR business-control function, and the role's dimensions read
 * from hrcs_roledimension. All of them go to the abstract doAfterExecuteOperationTransaction,
 * which a subclass implements along with getLog. Its success flag and message then become this
 * operation's result. The role id is the only success primary key reported.
 */
package kd.hr.hrcs.opplugin.web.perm.role;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.perm.op.BaseDataRuleBean;
import kd.hr.hbp.common.model.perm.op.DataRuleBean;
import kd.hr.hbp.common.model.perm.op.FieldPermBean;
import kd.hr.hbp.common.model.perm.op.FuncPermBean;
import kd.hr.hbp.common.model.perm.op.RoleAssignScopeBean;
import kd.hr.hbp.common.model.perm.op.RoleBean;
import kd.hr.hbp.common.model.perm.op.RoleBuOrgBean;
import kd.hr.hbp.common.model.perm.op.RoleContext;
import kd.hr.hbp.common.model.perm.op.RoleDimBean;
import kd.hr.hbp.common.model.perm.op.RoleDisabledAuthPropertyBean;
import kd.hr.hbp.common.model.perm.op.RoleExcludeDimBean;
import kd.hr.hbp.common.model.perm.op.RoleOpenScopeBean;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hrcs.bussiness.md.FieldPermModel;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRRoleFunctionPermHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.HrbuCaControlHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.RoleBdDataRuleEntryModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;
import kd.hr.hrcs.common.constants.perm.RoleDataRuleEntryModel;
import kd.hr.hrcs.common.constants.perm.RoleDataRuleMainModel;

public abstract class AbstractRoleSaveOp extends HRDataBaseOp {
    /**
     * Subclasses supply the logger; it records every raw option string and the save result, so
     * each save leaves its full input in the log.
     */
    abstract Log getLog();

    /**
     * Subclass hook doing the actual save; item1 of the returned tuple is the success flag, and
     * item2 is used as the error message only when item1 is false.
     */
    abstract Tuple<Boolean, String> doAfterExecuteOperationTransaction(String appId, RoleContext roleContext, RoleBean roleBean,
                                            Set<Map<String, String>> originalFuncPermDataSet, List<Map<String, String>> funcPermDataList,
                                            Map<String, RoleDataPermModel> permDataMap, Map<String, Map<String, Object>> allHrBuCaMap,
                                            Map<String, UserRoleFieldPermInfo> fieldPermData, Set<String> assignedHrBuCaSet, Map<String,
                                            Map<String, String>> assignedDim, Map<String, Map<String, String>> assignedEntityBuCaFuncMap,
                                            Map<String, Map<String, Map<String, Object>>> originalHrBuCaDim, Map<String, Map<String,
                                            Map<String, Object>>> assignedHrBuCaDim, List<RoleOpenScopeBean> roleOpenScopeBeanList, List<RoleAssignScopeBean> roleAssignScopeBeanList);

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        // Every option variable is read as a JSON string before any parsing, so all of them can be
        // logged even if a later parse step fails.
        String strOfRoleContext = getOption().getVariableValue("roleContext");
        String strOfRole = getOption().getVariableValue("role");
        String strOfFunPerms = getOption().getVariableValue("funPerms");
        String strOfDisabledAuthProperties = getOption().getVariableValue("disabledAuthProperties");
        String strOfBuOrgs = getOption().getVariableValue("buOrgs");
        String strOfDimGrps = getOption().getVariableValue("dimGrps");
        String strOfExcludeDimGrps = getOption().getVariableValue("excludeDimGrps");
        String strOfDataRules = getOption().getVariableValue("dataRules");
        String strOfBaseDataRules = getOption().getVariableValue("baseDataRules");
        String strOfFieldPerms = getOption().getVariableValue("fieldPerms");
        String strOfOpenScopes = getOption().getVariableValue("openScopes");
        String strOfAssignScopes = getOption().getVariableValue("assignScopes");
        String strOfAssignedHrBuCaDim = getOption().getVariableValue("assignedHrBuCaDim");
        getLog().info("Got roleContextStr: {}.", strOfRoleContext);
        getLog().info("Got roleStr: {}.", strOfRole);
        getLog().info("Got funPermsStr: {}.", strOfFunPerms);
        getLog().info("Got disabledAuthPropertiesStr: {}.", strOfDisabledAuthProperties);
        getLog().info("Got buOrgsStr: {}.", strOfBuOrgs);
        getLog().info("Got dimGrpsStr: {}.", strOfDimGrps);
        getLog().info("Got excludeDimGrpsStr: {}.", strOfExcludeDimGrps);
        getLog().info("Got dataRulesStr: {}.", strOfDataRules);
        getLog().info("Got baseDataRulesStr: {}.", strOfBaseDataRules);
        getLog().info("Got fieldPermsStr: {}.", strOfFieldPerms);
        getLog().info("Got openScopesStr: {}.", strOfOpenScopes);
        getLog().info("Got assignScopesStr: {}.", strOfAssignScopes);
        getLog().info("Got assignedHrBuCaDimStr: {}.", strOfAssignedHrBuCaDim);
        // assignedHrBuCaDim is parsed as a raw Map rather than typed beans, so its inner values
        // have whatever types the JSON parser yields; assembleAssignedDim later casts dimId and
        // dimensionNumber to String.
        RoleContext roleContext = SerializationUtils.fromJsonString(strOfRoleContext, RoleContext.class);
        RoleBean roleBean = SerializationUtils.fromJsonString(strOfRole, RoleBean.class);
        List<FuncPermBean> funcPermBeanList = SerializationUtils.fromJsonStringToList(strOfFunPerms, FuncPermBean.class);
        List<RoleDisabledAuthPropertyBean> roleDisabledAuthPropertyBeanList = SerializationUtils.fromJsonStringToList(strOfDisabledAuthProperties, RoleDisabledAuthPropertyBean.class);
        List<RoleBuOrgBean> roleBuOrgBeanList = SerializationUtils.fromJsonStringToList(strOfBuOrgs, RoleBuOrgBean.class);
        List<RoleDimBean> roleDimBeanList = SerializationUtils.fromJsonStringToList(strOfDimGrps, RoleDimBean.class);
        List<RoleExcludeDimBean> roleExcludeDimBeanList = SerializationUtils.fromJsonStringToList(strOfExcludeDimGrps, RoleExcludeDimBean.class);
        List<DataRuleBean> dataRuleBeanList = SerializationUtils.fromJsonStringToList(strOfDataRules, DataRuleBean.class);
        List<BaseDataRuleBean> baseDataRuleBeanList = SerializationUtils.fromJsonStringToList(strOfBaseDataRules, BaseDataRuleBean.class);
        List<FieldPermBean> fieldPermBeanList = SerializationUtils.fromJsonStringToList(strOfFieldPerms, FieldPermBean.class);
        List<RoleOpenScopeBean> roleOpenScopeBeanList = SerializationUtils.fromJsonStringToList(strOfOpenScopes, RoleOpenScopeBean.class);
        List<RoleAssignScopeBean> roleAssignScopeBeanList = SerializationUtils.fromJsonStringToList(strOfAssignScopes, RoleAssignScopeBean.class);
        Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim = SerializationUtils.fromJsonString(strOfAssignedHrBuCaDim, Map.class);
        
        
        // The appId for the save comes from the role context, not from the individual permission
        // beans, which each carry their own appId.
        String appId = roleContext.getString("appId");
        // The stored state (originalFuncPermDataSet, originalHrBuCaDim) and the submitted state
        // are built side by side and both handed to the subclass.
        Set<Map<String, String>> originalFuncPermDataSet = assembleOriginalFuncPermDataSet(roleBean);
        List<Map<String, String>> funcPermDataList = assembleFuncPermDataList(funcPermBeanList);
        Map<String, RoleDataPermModel> permDataMap = assemblePermDataMap(roleDisabledAuthPropertyBeanList, roleBuOrgBeanList, roleDimBeanList, roleExcludeDimBeanList, dataRuleBeanList, baseDataRuleBeanList);
        // allHrBuCaMap must be built before assembleAssignedEntityBuCaFuncMap, which takes it as
        // input.
        Map<String, Map<String, Object>> allHrBuCaMap = assembleAllHrBuCaMap();
        Map<String, UserRoleFieldPermInfo> fieldPermData = assembleFieldPermData(roleBean, fieldPermBeanList);
        Set<String> assignedHrBuCaSet = assembleAssignedHrBuCaSet(roleBuOrgBeanList);
        Map<String, Map<String, String>> assignedDim = assembleAssignedDim(assignedHrBuCaDim);
        Map<String, Map<String, String>> assignedEntityBuCaFuncMap = assembleAssignedEntityBuCaFuncMap(funcPermBeanList, allHrBuCaMap);
        Map<String, Map<String, Map<String, Object>>> originalHrBuCaDim = assembleOriginalHrBuCaDim(roleBean);

        // The subclass gets every derived structure plus the open and assign scope lists
        // unchanged, since those two lists need no reshaping here.
        Tuple<Boolean, String> saveResult = doAfterExecuteOperationTransaction(appId, roleContext, roleBean, originalFuncPermDataSet, funcPermDataList, permDataMap, allHrBuCaMap, fieldPermData, assignedHrBuCaSet, assignedDim, assignedEntityBuCaFuncMap, originalHrBuCaDim, assignedHrBuCaDim, roleOpenScopeBeanList, roleAssignScopeBeanList);
        getLog().info("Got saveResult: {}.", saveResult);

        // Success keys are cleared first, so a failed save reports no primary keys and a
        // successful one reports only this role's id.
        getOperationResult().getSuccessPkIds().clear();
        getOperationResult().setSuccess(saveResult.item1);
        if (!saveResult.item1) {
            final String errMsg = saveResult.item2;
            // The error carries an empty primary key, fatal level and row 0, so it is tied to the
            // whole operation rather than to one data row; the same text is also set as the
            // overall result message.
            OperateErrorInfo error = new OperateErrorInfo("", ErrorLevel.FatalError,0L);
            error.setMessage(errMsg);
            getOperationResult().setMessage(errMsg);
            getOperationResult().addErrorInfo(error);
        } else {
            getOperationResult().getSuccessPkIds().add(roleBean.getId());
        }
    }

    /**
     * Stored function permissions for the role are fetched by role id and put into a HashSet, so
     * duplicate maps with equal contents collapse into one entry.
     */
    private Set<Map<String, String>> assembleOriginalFuncPermDataSet(RoleBean roleBean) {
        String roleId = roleBean.getId();
        return new HashSet<>(RoleServiceHelper.doGetRolePerms(roleId));
    }

    /**
     * Each submitted function permission becomes a map with keys permItemId, entityNumber and
     * appId; list order is kept and duplicates are not removed, unlike the stored set.
     */
    private List<Map<String, String>> assembleFuncPermDataList(List<FuncPermBean> funcPermBeanList) {
        return funcPermBeanList.stream().map(it -> {
            Map<String, String> item = new HashMap<>();
            item.put("permItemId", it.getPermItemId());
            item.put("entityNumber", it.getEntityNumber());
            item.put("appId", it.getAppId());
            return item;
        }).collect(Collectors.toList());
    }

    /**
     * Groups every kind of data permission under its business-control function key, creating a
     * RoleDataPermModel the first time any of the six lists mentions that key. The key string is
     * parsed with Integer.parseInt, so a non-numeric buCaFunc throws NumberFormatException and
     * stops the whole save. For example, an org bean and a dimension bean that both carry buCaFunc
     * "12" end up in the same model built with 12.
     */
    private Map<String, RoleDataPermModel> assemblePermDataMap(List<RoleDisabledAuthPropertyBean> roleDisabledAuthPropertyBeanList, List<RoleBuOrgBean> roleBuOrgBeanList,
                                                               List<RoleDimBean> roleDimBeanList, List<RoleExcludeDimBean> roleExcludeDimBeanList,
                                                               List<DataRuleBean> dataRuleBeanList, List<BaseDataRuleBean> baseDataRuleBeanList) {
        Map<String, RoleDataPermModel> permDataMap = new HashMap<>();
        for (RoleBuOrgBean roleBuOrgBean : roleBuOrgBeanList) {
            RoleDataPermModel roleDataPermModel = permDataMap.computeIfAbsent(roleBuOrgBean.getBuCaFunc(), buCaFunc -> new RoleDataPermModel(Integer.parseInt(buCaFunc)));
            // Orgs are keyed by orgId; a repeated orgId under the same function keeps one entry
            // whose fields come from the last bean.
            Map<String, Object> orgMapItem = roleDataPermModel.getOrgMap().computeIfAbsent(roleBuOrgBean.getOrgId(), orgId -> new HashMap<>());
            orgMapItem.put("id", roleBuOrgBean.getOrgId());
            orgMapItem.put("name", roleBuOrgBean.getName());
            orgMapItem.put("number", roleBuOrgBean.getNumber());
            orgMapItem.put("includeSub", roleBuOrgBean.isIncludeSub());
        }
        for (RoleDimBean roleDimBean : roleDimBeanList) {
            RoleDataPermModel roleDataPermModel = permDataMap.computeIfAbsent(roleDimBean.getBuCaFunc(), buCaFunc -> new RoleDataPermModel(Integer.parseInt(buCaFunc)));
            // The group is created only the first time its id appears, so seq comes from the first
            // bean of each group and later beans with other indexes do not change it.
            DimGrpModel dimGrpModel = roleDataPermModel.getDimGroupMap().computeIfAbsent(String.valueOf(roleDimBean.getGroupId()), groupId -> {
                DimGrpModel tempDimGrpModel = new DimGrpModel();
                tempDimGrpModel.setDimGroup(String.valueOf(roleDimBean.getGroupId()));
                tempDimGrpModel.setSeq(roleDimBean.getIndex());
                return tempDimGrpModel;
            });
            // A dimension is reused within its group, so later beans with the same dimNumber
            // overwrite its fields, and setDimValues replaces the whole value map with the last
            // bean's values.
            DimModel dimModel = dimGrpModel.getDimMap().computeIfAbsent(roleDimBean.getDimNumber(), dimNumber -> new DimModel());
            dimModel.setDimNumber(roleDimBean.getDimNumber());
            dimModel.setDimId(String.valueOf(roleDimBean.getDimId()));
            dimModel.setName(roleDimBean.getDimName());
            dimModel.setShowType(roleDimBean.getDimShowType());
            dimModel.setDataSource(roleDimBean.getDimDataSource());
            // limit is "1" when the bean is marked all, otherwise "0"; the same encoding is used
            // for excluded dimensions.
            dimModel.setLimit(roleDimBean.isAll() ? "1" : "0");
            // A value key is the dim value alone, or the value plus "#" plus the structure project
            // id when one is present; for example, value 100 with project 7 gives "100#7" and
            // without a project gives "100". On a duplicate key the first entry is kept, so toMap
            // never throws for repeated values.
            dimModel.setDimValues(roleDimBean.getDimValueItems().stream().collect(Collectors.toMap(roleDimValueBean -> {
                if (HRStringUtils.isNotEmpty(roleDimValueBean.getStructProjectId())) {
                    return roleDimValueBean.getDimVale() + "#" + roleDimValueBean.getStructProjectId();
                }else {
                    return roleDimValueBean.getDimVale();
                }
            }, roleDimValueBean -> {
                Map<String, Object> dimValueDetailMap = new HashMap<>();
                dimValueDetailMap.put("id", roleDimValueBean.getDimVale());
                dimValueDetailMap.put("name", "");
                dimValueDetailMap.put("valueType", roleDimValueBean.getValueType());
                dimValueDetailMap.put("includeSub", roleDimValueBean.isContainsSub());
                dimValueDetailMap.put("includeSubAdminOrg", roleDimValueBean.isAdminContainsSub());
                dimValueDetailMap.put("dynamicCondition", roleDimValueBean.getDynaCondId());
                dimValueDetailMap.put("structProject", roleDimValueBean.getStructProjectId());
                return dimValueDetailMap;
            }, (oldValue, newValue) -> oldValue)));
        }
        // Excluded dimensions go into reDimGroupMap rather than the dimension group map. Unlike
        // included dimensions, only number, id, limit and values are set, so name, show type and
        // data source stay at whatever DimModel defaults to.
        for (RoleExcludeDimBean roleExcludeDimBean : roleExcludeDimBeanList) {
            RoleDataPermModel roleDataPermModel = permDataMap.computeIfAbsent(roleExcludeDimBean.getBuCaFunc(), buCaFunc -> new RoleDataPermModel(Integer.parseInt(buCaFunc)));
            DimGrpModel dimGrpModel = roleDataPermModel.getReDimGroupMap().computeIfAbsent(String.valueOf(roleExcludeDimBean.getGroupId()), groupId -> {
                DimGrpModel tempDimGrpModel = new DimGrpModel();
                tempDimGrpModel.setDimGroup(String.valueOf(roleExcludeDimBean.getGroupId()));
                tempDimGrpModel.setSeq(roleExcludeDimBean.getIndex());
                return tempDimGrpModel;
            });
            DimModel dimModel = dimGrpModel.getDimMap().computeIfAbsent(roleExcludeDimBean.getDimNumber(), dimNumber -> new DimModel());
            dimModel.setDimNumber(roleExcludeDimBean.getDimNumber());
            dimModel.setDimId(String.valueOf(roleExcludeDimBean.getDimId()));
            dimModel.setLimit(roleExcludeDimBean.isAll() ? "1" : "0");
            dimModel.setDimValues(roleExcludeDimBean.getDimValueItems().stream().collect(Collectors.toMap(roleDimValueBean -> {
                if (HRStringUtils.isNotEmpty(roleDimValueBean.getStructProjectId())) {
                    return roleDimValueBean.getDimVale() + "#" + roleDimValueBean.getStructProjectId();
                }else {
                    return roleDimValueBean.getDimVale();
                }
            }, roleDimValueBean -> {
                Map<String, Object> dimValueDetailMap = new HashMap<>();
                dimValueDetailMap.put("id", roleDimValueBean.getDimVale());
                dimValueDetailMap.put("name", "");
                dimValueDetailMap.put("valueType", roleDimValueBean.getValueType());
                dimValueDetailMap.put("includeSub", roleDimValueBean.isContainsSub());
                dimValueDetailMap.put("includeSubAdminOrg", roleDimValueBean.isAdminContainsSub());
                dimValueDetailMap.put("dynamicCondition", roleDimValueBean.getDynaCondId());
                dimValueDetailMap.put("structProject", roleDimValueBean.getStructProjectId());
                return dimValueDetailMap;
            }, (oldValue, newValue) -> oldValue)));
        }
        // Data rules are nested twice: first by appId + "#" + entityNumber, then by data rule id.
        // For example, app a1 and entity e1 give key "a1#e1".
        for (DataRuleBean dataRuleBean : dataRuleBeanList) {
            RoleDataPermModel roleDataPermModel = permDataMap.computeIfAbsent(dataRuleBean.getBuCaFunc(), buCaFunc -> new RoleDataPermModel(Integer.parseInt(buCaFunc)));
            RoleDataRuleMainModel roleDataRuleMainModel = roleDataPermModel.getAppEntity2DataRules().computeIfAbsent(dataRuleBean.getAppId() + "#" + dataRuleBean.getEntityNumber(), key -> new RoleDataRuleMainModel());
            // When several beans name the same rule under the same app and entity, they share one
            // entry and their perm item ids are all added to it.
            RoleDataRuleEntryModel roleDataRuleEntryModel = roleDataRuleMainModel.getDataRuleMap().computeIfAbsent(dataRuleBean.getDataRuleId(), dataRuleId -> new RoleDataRuleEntryModel(dataRuleBean.getEntityNumber(), dataRuleBean.getPermItemIds(), dataRuleBean.getDataRuleId()));
            roleDataRuleEntryModel.getPermItem().addAll(dataRuleBean.getPermItemIds());
        }
        // Base data rules live in the same app#entity node as data rules, but are stored with put,
        // so a repeated rule id keeps only the last bean's property key and entity.
        for (BaseDataRuleBean baseDataRuleBean : baseDataRuleBeanList) {
            RoleDataPermModel roleDataPermModel = permDataMap.computeIfAbsent(baseDataRuleBean.getBuCaFunc(), buCaFunc -> new RoleDataPermModel(Integer.parseInt(buCaFunc)));
            RoleDataRuleMainModel roleDataRuleMainModel = roleDataPermModel.getAppEntity2DataRules().computeIfAbsent(baseDataRuleBean.getAppId() + "#" + baseDataRuleBean.getEntityNumber(), key -> new RoleDataRuleMainModel());
            roleDataRuleMainModel.getBdDataRuleMap().put(baseDataRuleBean.getDataRuleId(), new RoleBdDataRuleEntryModel(baseDataRuleBean.getEntityNumber(), baseDataRuleBean.getDataRuleId(), baseDataRuleBean.getPropertyKey(), baseDataRuleBean.getPropertyEntityNumber()));
        }
        // Disabled properties are grouped per dimension id as a set of appId, entityNumber and
        // propertyKey joined with no separator; the set drops exact repeats.
        for (RoleDisabledAuthPropertyBean roleDisabledAuthPropertyBean : roleDisabledAuthPropertyBeanList) {
            RoleDataPermModel roleDataPermModel = permDataMap.computeIfAbsent(roleDisabledAuthPropertyBean.getBuCaFunc(), buCaFunc -> new RoleDataPermModel(Integer.parseInt(buCaFunc)));
            Set<String> roleDimDisabledPropertySet = roleDataPermModel.getRoleDimRelatDisableMap().computeIfAbsent(roleDisabledAuthPropertyBean.getDimId(), dimId -> new HashSet<>());
            roleDimDisabledPropertySet.add(roleDisabledAuthPropertyBean.getAppId() + roleDisabledAuthPropertyBean.getEntityNumber() + roleDisabledAuthPropertyBean.getPropertyKey());
        }
        return permDataMap;
    }

    /**
     * Loads every HR business-control function from HrbuCaControlHelper; the subclass and the
     * entity-function lookup both read this map.
     */
    private Map<String, Map<String, Object>> assembleAllHrBuCaMap() {
        return HrbuCaControlHelper.getAllHRBuCaFuncMapForPerm();
    }

    /**
     * Groups field permissions by appId + "@" + entityNumber (note "@", not the "#" used for data
     * rules), with one UserRoleFieldPermInfo built with false per key. Each bean adds its own
     * FieldPermModel, so duplicates are kept. The role id is stored as roleFieldId, and the read
     * and write bans are encoded as "1" for banned and "0" otherwise.
     */
    private Map<String, UserRoleFieldPermInfo> assembleFieldPermData(RoleBean roleBean, List<FieldPermBean> fieldPermBeanList) {
        Map<String, UserRoleFieldPermInfo> fieldPermData = new HashMap<>();
        fieldPermBeanList.forEach(fieldPermBean -> {
            UserRoleFieldPermInfo userRoleFieldPermInfo = fieldPermData.computeIfAbsent(fieldPermBean.getAppId() + "@" + fieldPermBean.getEntityNumber(), key -> new UserRoleFieldPermInfo(false));
            FieldPermModel fieldPermModel = new FieldPermModel();
            fieldPermModel.setEntityNum(fieldPermBean.getEntityNumber());
            fieldPermModel.setFiledNum(fieldPermBean.getPropertyKey());
            fieldPermModel.setFiledName(fieldPermBean.getPropertyName());
            fieldPermModel.setRoleFieldId(roleBean.getId());
            fieldPermModel.setIsBanRead(fieldPermBean.isBanRead() ? "1" : "0");
            fieldPermModel.setIsBanWrite(fieldPermBean.isBanWrite() ? "1" : "0");
            userRoleFieldPermInfo.getFieldPermModelList().add(fieldPermModel);
        });
        return fieldPermData;
    }

    /**
     * Only the org beans define which functions count as assigned here; a function that appears
     * only in dimension or rule lists is not included.
     */
    private Set<String> assembleAssignedHrBuCaSet(List<RoleBuOrgBean> roleBuOrgBeanList) {
        return roleBuOrgBeanList.stream().map(RoleBuOrgBean::getBuCaFunc).collect(Collectors.toSet());
    }

    private Map<String, Map<String, Map<String, Object>>> assembleAssignedHrBuCaDim(List<RoleDimBean> roleDimBeanList) {
        Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim = new HashMap<>();
        roleDimBeanList.forEach(roleDimBean -> {
            Map<String, Map<String, Object>> roleDimMap = assignedHrBuCaDim.computeIfAbsent(roleDimBean.getBuCaFunc(), buCaFunc -> new HashMap<>());
            Map<String, Object> roleDimDetailMap = new HashMap<>();
            roleDimDetailMap.put("dimId", String.valueOf(roleDimBean.getDimId()));
            roleDimDetailMap.put("dimensionNumber", roleDimBean.getDimNumber());
            roleDimDetailMap.put("dimensionName", roleDimBean.getDimName());
            roleDimDetailMap.put("showType", roleDimBean.getDimShowType());
            roleDimDetailMap.put("dataSource", roleDimBean.getDimDataSource());
            roleDimMap.put(String.valueOf(roleDimBean.getDimId()), roleDimDetailMap);
        });
        return assignedHrBuCaDim;
    }

    /**
     * Flattens the function → dimension → details nesting into one map keyed by dimId + "#" +
     * functionId. The inner map key is ignored and dimId is read from the details. For example,
     * function "10" with details {dimId "5", dimensionNumber "dept"} gives key "5#10" mapped to
     * {buCaFuncId "10", dimId "5", dimensionNumber "dept"}. A dimId that is not a String throws
     * ClassCastException.
     */
    private Map<String, Map<String, String>> assembleAssignedDim(Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim) {
        Map<String, Map<String, String>> assignedDim = Maps.newHashMapWithExpectedSize(16);
        assignedHrBuCaDim.forEach((hrBuCaFuncId, dimMap) -> {
            dimMap.forEach((key, dimInfo) -> {
                String dimId = (String) dimInfo.get("dimId");
                Map<String, String> tempMap = Maps.newHashMapWithExpectedSize(3);
                tempMap.put("buCaFuncId", hrBuCaFuncId);
                tempMap.put("dimId", dimId);
                tempMap.put("dimensionNumber", (String) dimInfo.get("dimensionNumber"));
                assignedDim.put(dimId + "#" + hrBuCaFuncId, tempMap);
            });
        });
        return assignedDim;
    }


    /**
     * Finds which business-control functions apply to each entity that received function
     * permissions. It first narrows the app-to-function map fetched for all apps down to the apps
     * named in the beans; an app absent from that map is stored with a null value. The map passed
     * to getBuCaFuncByDb is the one returned, so its contents come only from those calls.
     */
    private Map<String, Map<String, String>> assembleAssignedEntityBuCaFuncMap(List<FuncPermBean> funcPermBeanList, Map<String, Map<String, Object>> allHrBuCaMap) {
        Set<String> assignedAppSet = funcPermBeanList.stream().map(FuncPermBean::getAppId).collect(Collectors.toSet());
        Map<String, Map<String, String>> allHrBuCaFuncMap = RoleServiceHelper.getAppBuCaFuncMap(null);
        Map<String, Map<String, String>> assignedAppHrBuCaMap = Maps.newHashMapWithExpectedSize(assignedAppSet.size());
        for (String appId : assignedAppSet) {
            assignedAppHrBuCaMap.put(appId, allHrBuCaFuncMap.get(appId));
        }
        Map<String, Map<String, String>> entityBuCaFuncMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, Long> entitySpecFuncMap = HRRoleFunctionPermHelper.getAllEntitySpecFunc();
        // Each (entityNumber, appId) pair is looked up once. Note the argument order: item2
        // (appId) goes before item1 (entityNumber), and every pair gets its own fresh HashSet.
        funcPermBeanList.stream().map(funcPermBean -> Tuple.create(funcPermBean.getEntityNumber(), funcPermBean.getAppId())).distinct().forEach(funcPermItem -> {
            HRRoleFunctionPermHelper.getBuCaFuncByDb(entitySpecFuncMap, assignedAppHrBuCaMap, allHrBuCaMap, funcPermItem.item2, funcPermItem.item1, new HashSet<>(), entityBuCaFuncMap);
        });
        return entityBuCaFuncMap;
    }

    /**
     * Rebuilds the role's stored dimensions from hrcs_roledimension, keyed by function id and then
     * dimension id, using the same detail keys as the submitted assignedHrBuCaDim so the two can
     * be compared key for key. Checkbox dimensions also carry their enum values and ids.
     */
    private Map<String, Map<String, Map<String, Object>>> assembleOriginalHrBuCaDim(RoleBean roleBean) {
        Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim = Maps.newHashMapWithExpectedSize(16);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_roledimension");
        DynamicObject[] roleDims = helper.query("bucafunc,dimension,dimension.name,dimension.number,dimension.showtype,dimension.datasource", new QFilter[]{new QFilter("role", "=", roleBean.getId())});
        for (DynamicObject roleDim : roleDims) {
            String buCaFuncId = roleDim.getString("bucafunc.id");
            String dimId = roleDim.getString("dimension.id");
            // Rows with no dimension are skipped, so they never create an empty map for their
            // function.
            if (HRStringUtils.isEmpty(dimId)) {
                continue;
            }
            String dimNumber = roleDim.getString("dimension.number");
            String dimName = roleDim.getString("dimension.name");
            String dimDataSource = roleDim.getString("dimension.datasource");
            // The map for a function is created only once a row with a dimension needs it, so
            // functions whose rows all lack a dimension are left out entirely.
            Map<String, Map<String, Object>> buCaDimMap = assignedHrBuCaDim.computeIfAbsent(buCaFuncId, k -> Maps.newHashMapWithExpectedSize(16));
            Map<String,Object> tempMap = Maps.newHashMapWithExpectedSize(2);
            tempMap.put("dimensionNumber", dimNumber);
            tempMap.put("dimId", dimId);
            tempMap.put("dimensionName", dimName);
            tempMap.put("dataSource", dimDataSource);
            String showType = roleDim.getString("dimension.showtype");
            tempMap.put("showType", showType);
            // For checkbox dimensions, both lists are read from dimension.entry in the same order,
            // so index i in enumList and enumIdList refers to the same enum item.
            if (HRStringUtils.equals("checkbox", showType)) {
                DynamicObjectCollection dimEnumColl = roleDim.getDynamicObjectCollection("dimension.entry");
                List<String> valueList = dimEnumColl.stream().map(enumItem -> enumItem.getString("value")).collect(Collectors.toList());
                List<Long> idList = dimEnumColl.stream().map(enumItem -> enumItem.getLong("id")).collect(Collectors.toList());
                tempMap.put("enumList", valueList);
                tempMap.put("enumIdList", idList);
            }
            // A second row with the same dimension under the same function replaces the first, so
            // each function holds at most one entry per dimension id.
            buCaDimMap.put(dimId, tempMap);
        }
        return assignedHrBuCaDim;
    }


}
