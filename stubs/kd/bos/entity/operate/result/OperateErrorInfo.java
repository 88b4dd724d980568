/*
 * Stand-in for the platform: one error of an operation, tied to a record by its key and its place in the batch.
 */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {

    private final Object pkValue;

    private final ErrorLevel level;

    private final Long rowIndex;

    private String message;

    public OperateErrorInfo(Object pkValue, ErrorLevel level, Long rowIndex) {
        this.pkValue = pkValue;
        this.level = level;
        this.rowIndex = rowIndex;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public Long getRowIndex() {
        return rowIndex;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
