/*
 * The role form's save (hrcs_role.save). In one new transaction it stores what AbstractRoleSaveOp
 * hands it for the role: function permissions (hrcs_rolefuncperm) and dimensions
 * (hrcs_roledimension) by their difference to the stored ones; the data permissions of each
 * business-control function (hrcs_roledataperm, entries orgs, dims, rules, disabledprops), the
 * field permissions (hrcs_rolefieldperm) and the open and assign scopes (hrcs_roleopenscope,
 * hrcs_roleassignscope) by replacing the stored ones. A failure undoes all of it and comes back
 * as the message.
 */
package kd.hr.hrcs.opplugin.web.perm.role;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.perm.op.RoleAssignScopeBean;
import kd.hr.hbp.common.model.perm.op.RoleBean;
import kd.hr.hbp.common.model.perm.op.RoleContext;
import kd.hr.hbp.common.model.perm.op.RoleOpenScopeBean;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * Implements the two hooks that AbstractRoleSaveOp declares: the logger and the transactional
 * write of the role's permission data.
 */
public class RoleSaveOp extends AbstractRoleSaveOp {

    private static final Log LOGGER = LogFactory.getLog(RoleSaveOp.class);

    @Override
    Log getLog() {
        return LOGGER;
    }

    /**
     * Returns (TRUE, roleId) on success or (FALSE, a localized message) on failure and never
     * rethrows, so a caller must check the first item. appId, roleContext, allHrBuCaMap,
     * assignedHrBuCaSet, assignedEntityBuCaFuncMap and assignedHrBuCaDim are received but not read
     * here.
     */
    @Override
    Tuple<Boolean, String> doAfterExecuteOperationTransaction(String appId, RoleContext roleContext, RoleBean roleBean,
                                            Set<Map<String, String>> originalFuncPermDataSet, List<Map<String, String>> funcPermDataList,
                                            Map<String, RoleDataPermModel> permDataMap, Map<String, Map<String, Object>> allHrBuCaMap,
                                            Map<String, UserRoleFieldPermInfo> fieldPermData, Set<String> assignedHrBuCaSet, Map<String,
                                            Map<String, String>> assignedDim, Map<String, Map<String, String>> assignedEntityBuCaFuncMap,
                                            Map<String, Map<String, Map<String, Object>>> originalHrBuCaDim, Map<String, Map<String,
                                            Map<String, Object>>> assignedHrBuCaDim, List<RoleOpenScopeBean> roleOpenScopeBeanList, List<RoleAssignScopeBean> roleAssignScopeBeanList) {
        String roleId = roleBean.getId();
        // Runs in its own new transaction, so the rollback below undoes exactly the deletes and
        // saves made in this method.
        TXHandle requiresNew = TX.requiresNew();
        try {
            // Function permissions and dimensions are diffed against the stored ones, so only the
            // changed rows are deleted or inserted. Everything after them is deleted and rewritten
            // whole.
            saveFuncPerms(roleId, originalFuncPermDataSet, funcPermDataList);
            saveDims(roleId, originalHrBuCaDim, assignedDim);
            saveDataPerms(roleId, permDataMap);
            List<DynamicObject> fieldPerms = new ArrayList<>(16);
            // Flattens every entity's field permission list into one list so it can be replaced at
            // once; an info whose list is empty adds no rows.
            fieldPermData.forEach((appEntity, fieldPermInfo) -> fieldPermInfo.getFieldPermModelList().forEach(fieldPerm -> {
                // newRow puts the field permission's roleFieldId, not roleId, into the row's role
                // column, while replaceRows below deletes by roleId.
                DynamicObject row = newRow("hrcs_rolefieldperm", fieldPerm.getRoleFieldId(), fieldPerms);
                // the key is appId + "@" + entityNumber
                row.set("app", appEntity.substring(0, appEntity.lastIndexOf('@')));
                row.set("entitytype", fieldPerm.getEntityNum());
                row.set("field", fieldPerm.getFiledNum());
                row.set("fieldname", fieldPerm.getFiledName());
                row.set("banread", fieldPerm.getIsBanRead());
                row.set("banwrite", fieldPerm.getIsBanWrite());
            }));
            // All of the role's stored field permission rows are deleted before the new list is
            // saved, so an empty fieldPermData clears them.
            replaceRows("hrcs_rolefieldperm", roleId, fieldPerms);
            List<DynamicObject> openScopes = new ArrayList<>(16);
            // Each bean becomes one row with the role, the org and the includesub flag. Because
            // the set is replaced, a scope removed in the form disappears from storage.
            roleOpenScopeBeanList.forEach(scope -> setScope(newRow("hrcs_roleopenscope", roleId, openScopes), scope.getOrgId(), scope.isIncludeSub()));
            replaceRows("hrcs_roleopenscope", roleId, openScopes);
            List<DynamicObject> assignScopes = new ArrayList<>(16);
            roleAssignScopeBeanList.forEach(scope -> setScope(newRow("hrcs_roleassignscope", roleId, assignScopes), scope.getOrgId(), scope.isIncludeSub()));
            replaceRows("hrcs_roleassignscope", roleId, assignScopes);
            return Tuple.create(Boolean.TRUE, roleId);
        } catch (Exception ex) {
            // Logs the full exception, whose message is also returned to the user.
            LOGGER.error("角色保存失败," + ex.getMessage(), ex);
            // Marks the new transaction for rollback, so the close in finally undoes every write
            // above, including those of saveFuncPerms and saveDims.
            requiresNew.markRollback();
            // The exception is not rethrown; its message fills the %s, for example the text
            // 维度“x”不存在。 that saveDims throws for an unknown dimension.
            return Tuple.create(Boolean.FALSE, ResManager.loadKDString("角色保存失败：%s", "RoleSaveOp_0", "hrmp-hrcs-opplugin", ex.getMessage()));
        } finally {
            // Runs on both returns, so the transaction is always closed: it commits when nothing
            // was marked and rolls back otherwise.
            requiresNew.close();
        }
    }

    /**
     * Deletes the stored permissions that were not submitted and adds the submitted ones not yet
     * stored; a map is compared whole (permItemId, entityNumber, appId).
     */
    private void saveFuncPerms(String roleId, Set<Map<String, String>> originalFuncPermDataSet, List<Map<String, String>> funcPermDataList) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_rolefuncperm");
        // Turning the list into a set drops duplicate submissions and lets Sets.difference compare
        // whole maps, that is, all three keys together.
        Set<Map<String, String>> funcPermDataSet = new HashSet<>(funcPermDataList);
        // For example, with {A, B} stored and {B, C} submitted, A's row is deleted, C's row is
        // inserted and B is left alone.
        for (Map<String, String> perm : Sets.difference(originalFuncPermDataSet, funcPermDataSet)) {
            // The filter matches role, app, entity and item together, so it removes only that one
            // permission, including any duplicate stored rows of it.
            helper.deleteByFilter(new QFilter[]{new QFilter("role", "=", roleId), new QFilter("app", "=", perm.get("appId")),
                    new QFilter("entitytype", "=", perm.get("entityNumber")), new QFilter("permitem", "=", perm.get("permItemId"))});
        }
        List<DynamicObject> addList = new ArrayList<>(16);
        for (Map<String, String> perm : Sets.difference(funcPermDataSet, originalFuncPermDataSet)) {
            DynamicObject row = newRow("hrcs_rolefuncperm", roleId, addList);
            row.set("app", perm.get("appId"));
            row.set("entitytype", perm.get("entityNumber"));
            row.set("permitem", perm.get("permItemId"));
        }
        helper.save(addList.toArray(new DynamicObject[0]));
    }

    /**
     * Compares the stored and the submitted dimensions by dimId + "#" + function id. A new row
     * holds the stored hrcs_dimension record, so it can be read back through dimension.*.
     */
    private void saveDims(String roleId, Map<String, Map<String, Map<String, Object>>> originalHrBuCaDim, Map<String, Map<String, String>> assignedDim) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_roledimension");
        Set<String> originalDimSet = new HashSet<>(16);
        // Flattens the stored map (function id → dimId → details) into keys of the same form as
        // assignedDim's keys; for example, dimension 7 under function 3 becomes "7#3".
        originalHrBuCaDim.forEach((buCaFuncId, dimMap) -> dimMap.keySet().forEach(dimId -> originalDimSet.add(dimId + "#" + buCaFuncId)));
        // A stored key that assignedDim lacks means the dimension was removed from that function,
        // so its rows are deleted.
        for (String dimKey : Sets.difference(originalDimSet, assignedDim.keySet())) {
            // After the split, index 0 is the dimension id and index 1 the function id.
            String[] dimAndBuCaFunc = dimKey.split("#");
            helper.deleteByFilter(new QFilter[]{new QFilter("role", "=", roleId), new QFilter("dimension", "=", dimAndBuCaFunc[0]),
                    new QFilter("bucafunc", "=", dimAndBuCaFunc[1])});
        }
        HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_dimension");
        List<DynamicObject> addList = new ArrayList<>(16);
        // Only keys that are not stored yet are inserted. The function id and dimension id come
        // from the map's values (buCaFuncId, dimId), not from the key.
        for (String dimKey : Sets.difference(assignedDim.keySet(), originalDimSet)) {
            Map<String, String> dimInfo = assignedDim.get(dimKey);
            // Loads the dimension record so that the new row refers to it as an object.
            DynamicObject dimension = dimHelper.loadDynamicObject(new QFilter("id", "=", dimInfo.get("dimId")));
            // The throw happens inside the try, so the catch rolls back the function permission
            // changes already made and returns a message that names the dimension number.
            if (dimension == null) {
                throw new KDBizException(ResManager.loadKDString("维度“%s”不存在。", "RoleSaveOp_1", "hrmp-hrcs-opplugin", dimInfo.get("dimensionNumber")));
            }
            DynamicObject row = newRow("hrcs_roledimension", roleId, addList);
            // buCaFuncId must be a numeric string; otherwise Long.valueOf throws, and that too
            // rolls back the whole save.
            row.set("bucafunc", Long.valueOf(dimInfo.get("buCaFuncId")));
            row.set("dimension", dimension);
        }
        helper.save(addList.toArray(new DynamicObject[0]));
    }

    /**
     * One record per business-control function; a dimension's values are kept as JSON text.
     */
    private void saveDataPerms(String roleId, Map<String, RoleDataPermModel> permDataMap) {
        List<DynamicObject> dataPerms = new ArrayList<>(permDataMap.size());
        for (RoleDataPermModel roleDataPermModel : permDataMap.values()) {
            DynamicObject dataPerm = newRow("hrcs_roledataperm", roleId, dataPerms);
            // The map key itself is not stored. Only the model's int function id is stored,
            // widened to long.
            dataPerm.set("bucafunc", (long) roleDataPermModel.getBuCaFunc());
            DynamicObjectCollection orgs = dataPerm.getDynamicObjectCollection("orgs");
            // Each org entry is read from an orgMap value by its keys id and includeSub; the
            // orgMap key is not used.
            roleDataPermModel.getOrgMap().values().forEach(org -> {
                DynamicObject row = orgs.addNew();
                row.set("org", org.get("id"));
                row.set("includesub", org.get("includeSub"));
            });
            // Included and excluded groups go into the same dims entry and are told apart only by
            // the exclude flag.
            addDims(dataPerm.getDynamicObjectCollection("dims"), roleDataPermModel.getDimGroupMap(), false);
            addDims(dataPerm.getDynamicObjectCollection("dims"), roleDataPermModel.getReDimGroupMap(), true);
            DynamicObjectCollection rules = dataPerm.getDynamicObjectCollection("rules");
            roleDataPermModel.getAppEntity2DataRules().forEach((appEntity, ruleMainModel) -> {
                // the key is appId + "#" + entityNumber
                String app = appEntity.substring(0, appEntity.lastIndexOf('#'));
                // Plain rule rows carry permitems but no property key, while the base-data rule
                // rows below carry the property key and entity but no permitems.
                ruleMainModel.getDataRuleMap().values().forEach(rule -> {
                    DynamicObject row = rules.addNew();
                    row.set("app", app);
                    row.set("entitytype", rule.getEntity());
                    row.set("datarule", rule.getRuleId());
                    // Sorting the items through a TreeSet keeps the comma list stable; for
                    // example, items {p3, p1} are stored as "p1,p3" whatever the set's order.
                    row.set("permitems", String.join(",", new TreeSet<>(rule.getPermItem())));
                });
                ruleMainModel.getBdDataRuleMap().values().forEach(rule -> {
                    DynamicObject row = rules.addNew();
                    row.set("app", app);
                    row.set("entitytype", rule.getEntity());
                    row.set("datarule", rule.getRuleId());
                    row.set("propertykey", rule.getPropertyKey());
                    row.set("propertyentity", rule.getPropertyEntity());
                });
            });
            DynamicObjectCollection disabledProps = dataPerm.getDynamicObjectCollection("disabledprops");
            // Writes one disabledprops row per pair of dimension and property, so a dimension with
            // an empty set adds none.
            roleDataPermModel.getRoleDimRelatDisableMap().forEach((dimId, properties) -> properties.forEach(property -> {
                DynamicObject row = disabledProps.addNew();
                row.set("dimension", dimId);
                row.set("property", property);
            }));
        }
        // Replaces every data permission record of the role, so a function that is missing from
        // permDataMap loses its stored data permission.
        replaceRows("hrcs_roledataperm", roleId, dataPerms);
    }

    /**
     * Writes one dims row per dimension of every group and copies the group's number and seq into
     * each row.
     */
    private void addDims(DynamicObjectCollection dims, Map<String, DimGrpModel> dimGroupMap, boolean exclude) {
        dimGroupMap.values().forEach(dimGrpModel -> dimGrpModel.getDimMap().values().forEach(dimModel -> {
            DynamicObject row = dims.addNew();
            row.set("exclude", exclude);
            row.set("dimgroup", dimGrpModel.getDimGroup());
            row.set("seq", dimGrpModel.getSeq());
            row.set("dimension", dimModel.getDimId());
            row.set("limit", dimModel.getLimit());
            // The values map is stored as JSON text and the limit as given, so a limit of "1"
            // still has its values serialized.
            row.set("dimvalues", SerializationUtils.toJsonString(dimModel.getDimValues()));
        }));
    }

    /**
     * Shared by the open and assign scopes, whose rows have the same org and includesub columns.
     */
    private void setScope(DynamicObject row, String orgId, boolean includeSub) {
        row.set("org", orgId);
        row.set("includesub", includeSub);
    }

    /**
     * Creates an empty record of the entity, sets its role and appends it to rows, so the caller
     * fills only the other columns and later saves the whole list in one call. roleId must be a
     * numeric string.
     */
    private DynamicObject newRow(String entity, String roleId, List<DynamicObject> rows) {
        DynamicObject row = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        row.set("role", Long.valueOf(roleId));
        rows.add(row);
        return row;
    }

    /**
     * Deletes by role alone and then saves the new rows. Both steps run in the caller's new
     * transaction, so a failed save does not leave the role without rows.
     */
    private void replaceRows(String entity, String roleId, List<DynamicObject> rows) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        helper.deleteByFilter(new QFilter[]{new QFilter("role", "=", roleId)});
        helper.save(rows.toArray(new DynamicObject[0]));
    }
}
