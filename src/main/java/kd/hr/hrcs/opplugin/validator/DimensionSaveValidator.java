/*
 * Checks, on save only, dimension records whose showtype is "enum". The enum entry collection must
 * not be empty, and each row needs a value, a display value and an order. Every row is checked and
 * can add up to three errors, each naming the row by its 1-based position. Records of any other
 * show type pass unchecked.
 */
package kd.hr.hrcs.opplugin.validator;

import java.util.Locale;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * <p>
 * 维度数据保存验证
 */
@ExcludeFromJacocoGeneratedReport
public class DimensionSaveValidator extends HRDataBaseValidator {

    private static final String ENUM = "enum";
    private static final String ENTRY= "entry";

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntityArr = this.getDataEntities();
        String operationKey = this.getOperateKey();
        if (HRStringUtils.equals(operationKey, "save")) {
            this.canSave(dataEntityArr);
        }
    }

    /**
     * Errors are added per record, so one record's failures do not stop the others from being
     * checked.
     */
    private void canSave(ExtendedDataEntity[] dataEntityArr) {
        for (ExtendedDataEntity dataEntity : dataEntityArr) {
            String showType = (String) dataEntity.getValue("showtype");
            if (Objects.nonNull(showType) && HRStringUtils.equals(ENUM,showType)) {
                DynamicObjectCollection coll = (DynamicObjectCollection) dataEntity.getValue(ENTRY);
                // An empty or missing collection gives a single error, and the row checks are
                // skipped for that record.
                if (CollectionUtils.isEmpty(coll)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写维度枚举值。", "DimensionSaveValidator_0",
                            "hrmp-hrcs-opplugin", new Object[0]));
                    continue;
                }
                // Counts rows from 1 in collection order, not by entryindex; for example, if the
                // third row has no display value the message reads "第3行".
                int rowNum = 1;
                for (DynamicObject enumRow : coll) {
                    Object value = enumRow.get("value");
                    // The display value is the localized text for the current language, so it
                    // counts as empty when only other languages are filled in.
                    String displayvalue = ((OrmLocaleValue) enumRow.get("displayvalue")).getLocaleValue();
                    Object entryindex = enumRow.get("entryindex");
                    if(HRStringUtils.isEmpty(value.toString())){
                        this.addErrorMessage(dataEntity, String.format(Locale.ROOT, ResManager.loadKDString("第%s行维度值不能为空 ", "DimensionSaveValidator_1",
                                "hrmp-hrcs-opplugin", new Object[0]),rowNum));
                    }
                    if(HRStringUtils.isEmpty(displayvalue)){
                        this.addErrorMessage(dataEntity, String.format(Locale.ROOT, ResManager.loadKDString("第%s行维度显示值不能为空 ", "DimensionSaveValidator_2",
                                "hrmp-hrcs-opplugin", new Object[0]),rowNum));
                    }

                    // The order field is only checked for being present; its number is not
                    // compared with the other rows.
                    if(Objects.isNull(entryindex)){
                        this.addErrorMessage(dataEntity, String.format(Locale.ROOT, ResManager.loadKDString("第%s行顺序不能为空。", "DimensionSaveValidator_3",
                                "hrmp-hrcs-opplugin", new Object[0]),rowNum));
                    }
                    rowNum++;
                }

            }
        }
    }

}
