/*
 * Stand-in for the platform: the operation pipeline. It reads the form configuration (forms.properties), runs the
 * validators that it names for the form and operation key, drops the records they refused, and inside a transaction
 * calls each operation plug-in's beginOperationTransaction and saves (or, for delete, deletes) the records left; after
 * the transaction it calls afterExecuteOperationTransaction. An exception fails the operation with its message and
 * undoes the transaction. An operation run while a transaction is open joins it: its writes are undone with that one.
 */
package kd.bos.servicehelper.operation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public class OperationServiceHelper {

    private static Properties formConfig;

    public static synchronized Properties getFormConfig() {
        if (formConfig == null) {
            formConfig = new Properties();
            try (InputStream in = OperationServiceHelper.class.getResourceAsStream("/forms.properties")) {
                formConfig.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return formConfig;
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        OperationResult result = new OperationResult();
        List<HRDataBaseOp> ops = new ArrayList<>(4);
        List<ExtendedDataEntity> extended = new ArrayList<>(dataEntities.length);
        for (int i = 0; i < dataEntities.length; i++) {
            extended.add(new ExtendedDataEntity(dataEntities[i], i));
        }
        try {
            // The plug-ins and validators come from the forms.properties key "form.operationKey",
            // in the order listed, and not from the form's operation settings as on the platform.
            for (String className : getFormConfig().getProperty(entityNumber + "." + operationKey, "").split(",")) {
                if (className.trim().isEmpty()) {
                    continue;
                }
                Object plugin = Class.forName(className.trim()).newInstance();
                if (plugin instanceof HRDataBaseOp) {
                    ops.add((HRDataBaseOp) plugin);
                    continue;
                }
                HRDataBaseValidator validator = (HRDataBaseValidator) plugin;
                validator.initialize(extended.toArray(new ExtendedDataEntity[0]), operationKey, option);
                validator.validate();
                result.getAllErrorInfo().addAll(validator.getErrors());
                Set<Long> refused = validator.getErrors().stream().map(OperateErrorInfo::getRowIndex)
                        .collect(Collectors.toSet());
                extended.removeIf(data -> refused.contains((long) data.getDataEntityIndex()));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } catch (RuntimeException e) {
            result.setMessage(e.getMessage());
            return result;
        }
        if (extended.isEmpty()) {
            result.setMessage("no record passed the validators");
            return result;
        }
        DynamicObject[] passed = extended.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        TXHandle tx = MemoryStore.inTransaction() ? null : TX.requiresNew();
        try {
            for (HRDataBaseOp op : ops) {
                op.initialize(option, result);
                op.beginOperationTransaction(new BeginOperationTransactionArgs(passed));
            }
            for (DynamicObject dataEntity : passed) {
                if ("delete".equals(operationKey)) {
                    MemoryStore.delete(entityNumber, new QFilter("id", "=", dataEntity.getPkValue()));
                } else {
                    MemoryStore.save(entityNumber, dataEntity);
                }
                result.getSuccessPkIds().add(dataEntity.getPkValue());
            }
        } catch (RuntimeException e) {
            if (tx != null) {
                tx.markRollback();
            }
            result.getSuccessPkIds().clear();
            result.setMessage(e.getMessage());
            return result;
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
        result.setSuccess(result.getAllErrorInfo().isEmpty());
        try {
            for (HRDataBaseOp op : ops) {
                op.afterExecuteOperationTransaction(new AfterOperationArgs());
            }
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }
}
