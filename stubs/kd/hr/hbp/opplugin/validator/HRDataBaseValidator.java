/*
 * Stand-in for the platform: the base of a validator. The operation hands it the records, the operation key and the
 * option, calls validate() and collects the errors it added.
 */
package kd.hr.hbp.opplugin.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;

public abstract class HRDataBaseValidator {

    private ExtendedDataEntity[] dataEntities;

    private String operateKey;

    private OperateOption option;

    private final List<OperateErrorInfo> errors = new ArrayList<>(16);

    public void initialize(ExtendedDataEntity[] dataEntities, String operateKey, OperateOption option) {
        this.dataEntities = dataEntities;
        this.operateKey = operateKey;
        this.option = option;
    }

    public void validate() {
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public List<OperateErrorInfo> getErrors() {
        return errors;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addError(dataEntity, ErrorLevel.Error, message);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addError(dataEntity, ErrorLevel.FatalError, message);
    }

    private void addError(ExtendedDataEntity dataEntity, ErrorLevel level, String message) {
        OperateErrorInfo error = new OperateErrorInfo(dataEntity.getDataEntity().getPkValue(), level,
                (long) dataEntity.getDataEntityIndex());
        error.setMessage(message);
        errors.add(error);
    }
}
