/*
 * Validates common-variable records before a save or a delete, picking the check by operation key.
 * On save, each language of a record's name is compared with the same language in the names of
 * other hrcs_commonvariable records whose mainentity equals the "saveParam" option value, and any
 * matches become one error message. On delete, every hrcs_keywordmapping record is loaded once and
 * scanned for entries whose variableid points at the record being deleted. A match blocks the
 * delete, and the message lists the names of the referencing rows read from the entity named by
 * the "deleteParam" option.
 */
package kd.hr.hrcs.opplugin.validator;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.inte.api.EnabledLang;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

@ExcludeFromJacocoGeneratedReport
public class CommonVariableValidator extends HRDataBaseValidator {
    /**
     * Any operation key other than "delete" or "save" falls through and adds no errors.
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntityArr = this.getDataEntities();
        String operationKey = this.getOperateKey();
        if (HRStringUtils.equals(operationKey, "delete")) {
            this.checkDelete(dataEntityArr);
        } else if (HRStringUtils.equals(operationKey, "save")) {
            this.checkSave(dataEntityArr);
        }
    }

    private void checkSave(ExtendedDataEntity[] dataEntityArr) {
        for (ExtendedDataEntity extendedDataEntity : dataEntityArr) {
            // The option value is read again for each record, but it is the same for the whole
            // batch.
            String formNumber = this.getOption().getVariableValue("saveParam", "");
            HashMap<String, String> langMap = Maps.newHashMapWithExpectedSize(16);
            // Maps each enabled language number to its display name, so the message can show the
            // language name rather than its key.
            List<EnabledLang> enabledLangs = InteServiceHelper.getEnabledLang();
            for (EnabledLang enabledLang : enabledLangs) {
                langMap.put(enabledLang.getNumber(), enabledLang.getName());
            }
            DynamicObject dy = extendedDataEntity.getDataEntity();
            ILocaleString name = dy.getLocaleString("name");
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_commonvariable");
            ArrayList<HashMap<String, String>> result = Lists.newArrayListWithCapacity(16);
            Set<Map.Entry<String, String>> nameSet = name.entrySet();
            for (Map.Entry<String, String> entry : nameSet) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Entries keyed "GLang" are skipped on both sides, so only the other language keys
                // take part in the comparison.
                if ("GLang".equals(key)) {
                    continue;
                }
                // Runs once per language entry of the record's name, and "id not in" the record's
                // own key stops an unchanged record from matching itself.
                DynamicObject[] query = serviceHelper.query(new QFilter[]{
                        new QFilter("mainentity", "=", formNumber),
                        new QFilter("id", "not in", dy.getPkValue())
                });
                for (DynamicObject dynamicObject : query) {
                    ILocaleString nameLocale = dynamicObject.getLocaleString("name");
                    Set<Map.Entry<String, String>> set = nameLocale.entrySet();
                    for (Map.Entry<String, String> entryLocale : set) {
                        String localeKey = entryLocale.getKey();
                        String localeValue = entryLocale.getValue();
                        if ("GLang".equals(localeKey)) {
                            continue;
                        }
                        // A hit needs the same language key and the same text; for example, name
                        // {zh_CN: "A"} against another record {zh_CN: "A", en_US: "B"} gives one
                        // hit.
                        if (!value.equals(localeValue) || !key.equals(localeKey)) {
                            continue;
                        }
                        HashMap<String, String> langValue = Maps.newHashMapWithExpectedSize(16);
                        langValue.put("lang", key);
                        langValue.put("value", value);
                        result.add(langValue);
                    }
                }
            }
            String tips = "";
            // With no hits the record passes; with exactly two the message names both
            // language/value pairs; with any other count (one, or three or more) only the first
            // hit is reported.
            if (result.size() == 0) {
                continue;
            } else if (result.size() == 2) {
                tips = String.format(Locale.ROOT, ResManager.loadKDString("“变量名称”值“%1$s %2$s，%3$s %4$s” 已存在，请输入其他值。", "CommonVariableValidator_1", "hrmp-hrcs-opplugin", new Object[0]), langMap.get(result.get(0).get("lang")), result.get(0).get("value"), langMap.get(result.get(1).get("lang")), result.get(1).get("value"));
            } else {
                tips = String.format(Locale.ROOT, ResManager.loadKDString("“变量名称”值“%1$s %2$s” 已存在，请输入其他值。", "CommonVariableValidator_0", "hrmp-hrcs-opplugin", new Object[0]), langMap.get(result.get(0).get("lang")), result.get(0).get("value"));
            }
            addErrorMessage(extendedDataEntity, tips);
        }
    }

    /**
     * Rejects each record that is still referenced from a keyword-mapping entry, listing the
     * referencing names in the error.
     */
    private void checkDelete(ExtendedDataEntity[] dataEntityArr) {
        String formNumber = this.getOption().getVariableValue("deleteParam", "");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(formNumber);
        HRBaseServiceHelper keyMappingHelp = new HRBaseServiceHelper("hrcs_keywordmapping");
        // An empty filter loads all mapping records once, and that one result is reused for every
        // record in the batch.
        DynamicObject[] query = keyMappingHelp.query("contempid,entryentity,entryentity.wordfield,entryentity.relateentityid,entryentity.variableid", new QFilter[0]);
        List<HashMap<String, HashSet<Long>>> resultList = Lists.newArrayListWithCapacity(16);
        for (ExtendedDataEntity extendedDataEntity : dataEntityArr) {
            DynamicObject dy = extendedDataEntity.getDataEntity();
            Long pkValue = (Long) dy.getPkValue();
            // Falls back to the plain string value of "name" when the localized value is empty.
            String name = dy.getLocaleString("name").getLocaleValue();
            if (HRStringUtils.isEmpty(name)) {
                name = dy.getString("name");
            }
            HashMap<String, HashSet<Long>> resultMap = Maps.newHashMapWithExpectedSize(16);
            HashSet<Long> contempIdSet = Sets.newHashSetWithExpectedSize(16);
            // For each mapping, the first entry whose variableid key equals this record's key adds
            // that mapping's contempid, and break stops scanning the rest of that mapping's
            // entries.
            for (DynamicObject dynamicObject : query) {
                DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
                long contempId = dynamicObject.getLong("contempid");
                for (DynamicObject object : dynamicObjectCollection) {
                    DynamicObject variable = object.getDynamicObject("variableid");
                    // Entries with no variable set are skipped so the key lookup below is never
                    // done on a missing reference.
                    if (variable == null) {
                        continue;
                    }
                    long variableId = (Long) variable.getPkValue();
                    // pkValue is unboxed here, so the comparison is on the numeric value.
                    if (variableId == pkValue) {
                        contempIdSet.add(contempId);
                        break;
                    }
                }
            }
            // Only records found in at least one mapping get an error; the name-to-id map is also
            // kept in resultList, which gathers entries across the batch.
            if (!CollectionUtils.isEmpty(contempIdSet)) {
                resultMap.put(name, contempIdSet);
                resultList.add(resultMap);
                // Looks up the rows whose vid is one of the collected contempid values, to name
                // them in the message.
                DynamicObject[] contempSet = serviceHelper.query("vid,name", new QFilter[]{
                        new QFilter("vid", "in", contempIdSet),
                });
                ArrayList<String> tempNameList = Lists.newArrayListWithCapacity(16);
                for (DynamicObject dynamicObject : contempSet) {
                    String tempName = dynamicObject.getLocaleString("name").getLocaleValue();
                    // Each name is wrapped in a closing quote mark before the names are joined
                    // with "、" for the message.
                    tempNameList.add("”" + tempName + "”");
                }
                if (!CollectionUtils.isEmpty(resultList)) {
                    String join = String.join("、", tempNameList);
                    addErrorMessage(extendedDataEntity, String.format(Locale.ROOT, ResManager.loadKDString("%1$s：删除失败，已被合同模板%2$s设置了取值关系。", "TplVariableConfigValidator_5", "hrmp-hrcs-opplugin", new Object[0]), name, join));
                }
            }
        }
    }
}
