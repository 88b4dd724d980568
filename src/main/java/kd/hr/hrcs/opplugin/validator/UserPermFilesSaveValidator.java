/*
 * Checks human-resources user permission files on save. A record is rejected if its user+org key
 * repeats within the batch, if its user is forbidden during a personalized import, or if another
 * hrcs_userpermfile record already has the same user and org. Keys come from fetchKey as
 * "userId#orgId", so batch records and stored records can be compared. Records that pass the first
 * two checks are OR-combined into one filter, so existing files are queried only once. After the
 * checks, a personalized import fills empty usernames from the related user and sets the option
 * flag to "0".
 */
package kd.hr.hrcs.opplugin.validator;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * hr普通用户权限档案保存校验器
*/
@ExcludeFromJacocoGeneratedReport
public class UserPermFilesSaveValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        String operationKey = this.getOperateKey();
        // A null or empty batch adds no errors and skips the username filling.
        if (datas == null || datas.length == 0) {
            return;
        }
        if (HRStringUtils.equals(operationKey, "save")) {
            this.canSave(datas);
            // Only the first record's importflag decides whether usernames are filled for the
            // whole batch.
            ExtendedDataEntity data = datas[0];
            if ("isPersonalizeData".equals(data.getDataEntity().getString("importflag"))){
                Arrays.stream(datas).forEach(dataEntity ->{
                    DynamicObject entity = dataEntity.getDataEntity();
                    if(HRStringUtils.isEmpty(entity.getString("username"))){
                        // 个性化数据时，username字段没有值，取关联用户的名称
                        entity.set("username", entity.get("user.name"));
                    }
                });
                // Sets the "isPersonalizeData" option variable to "0" once filling is done.
                getOption().setVariableValue("isPersonalizeData", "0");
            }
        }

    }

    /**
     * Runs the in-batch checks first and adds each remaining record's user/org pair to one OR
     * filter; that filter is then handed to validateUnique.
     */
    private void canSave(ExtendedDataEntity[] datas) {
        // Every record whose key repeats gets the error, not just the later copies; for example,
        // three records keyed "5#9" all fail.
        List<String> importUnique = getImportUnique(datas);
        QFilter filter = null;
        // The set of forbidden users is queried once for the whole batch, not once per record.
        Set<Long> forbiddenUsers = queryAllForbiddenUser();
        for (ExtendedDataEntity dataEntity : datas) {
            DynamicObject permFile = dataEntity.getDataEntity();
            String importFlag = permFile.getString("importflag");
            long userId = permFile.getLong("user.id");
            // 导入时校验用户和业务单元是否在本次导入中重复
            if (importUnique.contains(fetchKey(permFile))) {
                addErrorMessage(dataEntity, ResManager.loadKDString(
                        "存在相同的用户和业务单元，请修改后再导入。",
                        "UserPermFilesSaveValidator_2", "hrmp-hrcs-formplugin", new Object[0]));
                continue;
            }
            // The forbidden-user check applies only when the record's importflag is
            // "isPersonalizeData".
            if (HRStringUtils.equals("isPersonalizeData", importFlag) && forbiddenUsers.contains(userId)) {
                addErrorMessage(dataEntity, ResManager.loadKDString(
                        "用户处于禁用状态，无法导入数据。",
                        "UserPermFilesSaveValidator_3", "hrmp-hrcs-formplugin", new Object[0]));
                continue;
            }
            // Each surviving record adds the condition user = id and org = id; the first becomes
            // the base filter and the others are ORed onto it.
            QFilter qFilter = new QFilter("user", "=", userId);
            qFilter.and(new QFilter("org", "=", permFile.getLong("org.id")));
            if (filter == null) {
                filter = qFilter;
            } else {
                filter.or(qFilter);
            }
        }
        // If every record was rejected above, no filter was built and the query for existing files
        // is skipped.
        if (filter == null) {
            return;
        }
        validateUnique(datas, filter);
    }

    /**
     * 查询所有被禁用的用户
     *
     * @return 系统所有被禁用的用户集合
     */
    private Set<Long> queryAllForbiddenUser() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_user");
        return serviceHelper.queryOriginalCollection("id", new QFilter[]{new QFilter("isforbidden", "=", "1")})
                    .stream().map(it -> it.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * Loads stored permission files that match any of the filtered user/org pairs and reports each
     * batch record that collides with a different stored file.
     */
    private void validateUnique(ExtendedDataEntity[] datas, QFilter filter) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_userpermfile");
        DynamicObject[] permFiles = serviceHelper.query("id,permfileenable,user,org",
                new QFilter[]{filter});
        if (permFiles.length == 0) {
            return;
        }
        // 已存在的用户权限档案
        Map<String, DynamicObject> exists = Arrays.stream(permFiles).collect(Collectors
                .toMap(this::fetchKey, Function.identity(), (k1, k2) -> k1));
        for (ExtendedDataEntity dataEntity : datas) {
            DynamicObject permFile = dataEntity.getDataEntity();
            DynamicObject permFileDyc = exists.get(fetchKey(permFile));
            if (permFileDyc == null) {
                continue;
            }
            // An error is raised only when the stored file has a different id, so saving a file
            // again with its own user and org passes.
            if (permFileDyc.getLong("id") != permFile.getLong("id")) {
                setMsg(dataEntity, permFileDyc);
            }
        }
    }

    /**
     * 设置提示信息
     * @param dataEntity 单据实体
     * @param permFile 已存档案表
     */
    private void setMsg(ExtendedDataEntity dataEntity, DynamicObject permFile) {
        String name = permFile.getString("user.name");
        String org = permFile.getString("org.name");
        String msg;
        // A permfileenable value of "1" gives the "already active" message; any other value gives
        // the "inactive, click enable" message.
        if (HRStringUtils.equals(permFile.getString("permfileenable"), "1")) {
            msg = String.format(Locale.ROOT, ResManager.loadKDString("%1$s在%2$s已存在权限档案，状态为生效中，无需重复创建。", "UserPermFilesSaveValidator_0", "hrmp-hrcs-opplugin", new Object[0]), name, org);
        } else {
            msg = String.format(Locale.ROOT, ResManager.loadKDString("“%1$s”在“%2$s”已存在权限档案，状态为已失效。请在列表中找到该权限档案，并点击“生效”按钮。", "UserPermFilesSaveValidator_1", "hrmp-hrcs-opplugin", new Object[0]), name, org);
        }
        addErrorMessage(dataEntity, msg);
    }

    /**
     * 获取本次导入中重复出现的用户与组织
     *
     * @param datas 批量数据
     * @return 重复的用户与组织键集合
     */
    private List<String> getImportUnique(ExtendedDataEntity[] datas) {
        // Counts how often each key occurs and keeps keys seen more than once that are not empty;
        // for example, keys "5#9", "5#9", "6#9" give ["5#9"].
        return Arrays.stream(datas).map(ExtendedDataEntity::getDataEntity)
                .collect(Collectors.toMap(this::fetchKey, en -> 1, Integer::sum))
                .entrySet().stream().filter(en -> en.getValue() > 1 && HRStringUtils.isNotEmpty(en.getKey()))
                .map(Map.Entry::getKey).collect(Collectors.toList());
    }

    /**
     * 获取用户业务权限的唯一字段值
     *
     * @param entry 动态对象信息
     * @return 字段值
     */
    private String fetchKey(DynamicObject entry) {
        // Joins the user and org field ids with "#"; for example, user 5 and org 9 give "5#9".
        return HistoryEntityUtils.getDynamicObjectFieldId(entry, "user") + "#"
                + HistoryEntityUtils.getDynamicObjectFieldId(entry, "org");
    }
}
