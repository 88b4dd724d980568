/*
 * Stand-in for the platform: what an operation gives back.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OperationResult {

    private boolean success;

    private String message;

    private Map<String, String> customData;

    private final List<Object> successPkIds = new ArrayList<>(16);

    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>(16);

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Map<String, String> getCustomData() {
        return customData;
    }

    public void setCustomData(Map<String, String> customData) {
        this.customData = customData;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void addErrorInfo(OperateErrorInfo errorInfo) {
        allErrorInfo.add(errorInfo);
    }
}
