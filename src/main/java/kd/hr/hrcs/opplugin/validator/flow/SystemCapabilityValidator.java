/*
 * Checks the input and output parameter tables of each record when it is saved. For every record,
 * checkNull first enforces the fields each row needs for its type. Then checkPropertyField
 * confirms that the property chosen on an "enum" input row exists in the selected business
 * object's metadata. Each check stops at its first failing row and adds one fatal error. A record
 * therefore gets at most one message from each check, and that check does not look at any rows
 * after the failure.
 */
package kd.hr.hrcs.opplugin.validator.flow;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class SystemCapabilityValidator extends HRDataBaseValidator {

    /**
     * Keys of the input parameter entry table and its columns, followed by the output table's own
     * type and business-object keys.
     */
    private static final String FIELD_IN_PARAM = "inparam";
    private static final String FIELD_IN_PARAM_TYPE = "inparamtype";
    private static final String FIELD_IN_PARAM_BIZ_OBJECT = "inparambizobject";
    private static final String FIELD_IN_OBJECT_PROPERTY = "inobjectproperty";
    private static final String FIELD_IN_OBJECT_PROPERTY_NAME = "inobjectpropertyname";
    private static final String FIELD_OUT_PARAM = "outparam";
    private static final String FIELD_OUT_PARAM_TYPE = "outparamtype";
    private static final String FIELD_OUT_PARAM_BIZ_OBJECT = "outparambizobject";

    /**
     * Values of the type column: a "bizObject" row needs a business object, and an "enum" input
     * row needs both a business object and a property.
     */
    private static final String PARAM_TYPE_VALUE_BIZ_OBJECT = "bizObject";
    private static final String PARAM_TYPE_VALUE_ENUM = "enum";

    @ExcludeFromJacocoGeneratedReport
    @Override
    public void validate() {
        // The base class validation runs first, for every operation.
        super.validate();
        String operateKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Only the save operation gets the parameter checks below; any other operation key leaves
        // the records untouched here.
        if ("save".equals(operateKey)) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                // 判空
                this.checkNull(dataEntity);
                // 判断对象属性字段是否存在
                this.checkPropertyField(dataEntity);
            }
        }
    }

    /**
     * 按参数类型校验条件必填字段
     */
    @ExcludeFromJacocoGeneratedReport
    private void checkNull(ExtendedDataEntity dataEntity) {
        DynamicObject data = dataEntity.getDataEntity();
        // 输入参数
        DynamicObjectCollection inparam = data.getDynamicObjectCollection(FIELD_IN_PARAM);
        // 在循环中使用传统for循环,从1开始准确显示行号
        for (int i = 0; i < inparam.size(); i++) {
            // The row index i is zero-based, and the messages report i + 1, so the first row shows
            // as row 1.
            DynamicObject entryRow = inparam.get(i);
            // 类型
            String inparamtype = entryRow.getString(FIELD_IN_PARAM_TYPE);
            // Rows of any other type, including an empty type, pass without checks.
            if (PARAM_TYPE_VALUE_ENUM.equals(inparamtype)) {
                // 如果输入参数的类型为“业务对象属性”，则“业务对象”字段和“对象属性”字段必填。
                DynamicObject inparambizobject = entryRow.getDynamicObject(FIELD_IN_PARAM_BIZ_OBJECT);
                if (Objects.isNull(inparambizobject)) {
                    String errMsg = String.format(ResManager.loadKDString("请输入第%1$s行业务对象字段。",
                            "SystemCapabilityValidator_0", "hrmp-hrcs-opplugin", new Object[0]), i + 1);
                    this.addFatalErrorMessage(dataEntity, errMsg);
                    // Returning here ends the whole check for this record, so neither later input
                    // rows nor the output table are examined.
                    return;
                }
                String inobjectproperty = entryRow.getString(FIELD_IN_OBJECT_PROPERTY);
                // A missing property is reported only when the business object is present, because
                // the return above fires first.
                if (HRStringUtils.isEmpty(inobjectproperty)) {
                    String errMsg = String.format(ResManager.loadKDString("输入参数第[%1$s]行的业务对象属性字段不能为空",
                            "SystemCapabilityValidator_1", "hrmp-hrcs-opplugin", new Object[0]), i + 1);
                    this.addFatalErrorMessage(dataEntity, errMsg);
                    return;
                }
            } else if (PARAM_TYPE_VALUE_BIZ_OBJECT.equals(inparamtype)) {
                // 如果输入参数的类型为“业务对象”，则“业务对象”字段必填，而对象属性字段不必填。
                // 业务对象 inparambizobject
                DynamicObject inparambizobject = entryRow.getDynamicObject(FIELD_IN_PARAM_BIZ_OBJECT);
                if (Objects.isNull(inparambizobject)) {
                    String errMsg = String.format(ResManager.loadKDString("请输入第%1$s行业务对象字段。",
                            "SystemCapabilityValidator_0", "hrmp-hrcs-opplugin", new Object[0]), i + 1);
                    this.addFatalErrorMessage(dataEntity, errMsg);
                    return;
                }
            }
        }


        // 输出参数
        DynamicObjectCollection outparam = data.getDynamicObjectCollection(FIELD_OUT_PARAM);
        // 在循环中使用传统for循环,从1开始准确显示行号
        for (int i = 0; i < outparam.size(); i++) {
            // Output rows are reached only when every input row passed; only the "bizObject" type
            // has a required field here.
            DynamicObject entryRow = outparam.get(i);
            // 类型
            String outparamtype = entryRow.getString(FIELD_OUT_PARAM_TYPE);
            if (PARAM_TYPE_VALUE_BIZ_OBJECT.equals(outparamtype)) {
                // 如果输出参数的类型为“业务对象”，则“业务对象”字段必填。
                DynamicObject outparambizobject = entryRow.getDynamicObject(FIELD_OUT_PARAM_BIZ_OBJECT);
                if (Objects.isNull(outparambizobject)) {
                    String errMsg = String.format(ResManager.loadKDString("请检查输出参数第%1$s行的业务对象字段是否为空。",
                            "SystemCapabilityValidator_2", "hrmp-hrcs-opplugin", new Object[0]), i + 1);
                    this.addFatalErrorMessage(dataEntity, errMsg);
                    return;
                }
            }
        }
    }

    /**
     * 属性字段校验，判断对象属性字段在业务对象中是否存在
     */
    @ExcludeFromJacocoGeneratedReport
    private void checkPropertyField(ExtendedDataEntity dataEntity) {
        // This runs after checkNull even when that check added an error, so it has to tolerate the
        // same missing fields on its own.
        DynamicObject data = dataEntity.getDataEntity();
        // 输入参数
        DynamicObjectCollection params = data.getDynamicObjectCollection(FIELD_IN_PARAM);
        // 在循环中使用传统for循环,从1开始准确显示行号
        for (int i = 0; i < params.size(); i++) {
            DynamicObject entryRow = params.get(i);
            // 类型
            String inparamtype = entryRow.getString(FIELD_IN_PARAM_TYPE);
            if (PARAM_TYPE_VALUE_ENUM.equals(inparamtype)) {
                // 业务对象
                DynamicObject inparambizobject = entryRow.getDynamicObject(FIELD_IN_PARAM_BIZ_OBJECT);
                // Rows without a business object or without a property are skipped instead of
                // reported, since checkNull already covers those cases.
                if (inparambizobject == null) {
                    continue;
                }
                String number = inparambizobject.getString("number");
                String name = inparambizobject.getString("name");
                // The object's "number" is the key for the metadata lookup; its "name" appears
                // only in the error message.
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(number);
                // 对象属性
                String inobjectproperty = entryRow.getString(FIELD_IN_OBJECT_PROPERTY);
                if (HRStringUtils.isEmpty(inobjectproperty)) {
                    continue;
                }
                // A property key not found on the loaded entity type produces an error naming the
                // row, the property's display name stored in the row, and the object's name. For
                // example, the row at index 2 is reported as row 3.
                DynamicProperty property = mainEntityType.getProperty(inobjectproperty);
                if (Objects.isNull(property)) {
                    String propertyname = entryRow.getString(FIELD_IN_OBJECT_PROPERTY_NAME);
                    String errMsg = String.format(ResManager.loadKDString("输入参数第[%1$s]行的对象属性字段[%2$s]在业务对象[%3$s]中不存在",
                            "SystemCapabilityValidator_3", "hrmp-hrcs-opplugin", new Object[0]), i + 1, propertyname, name);
                    this.addFatalErrorMessage(dataEntity, errMsg);
                    // The first missing property ends this check for the record.
                    return;
                }
            }
        }
    }
}
