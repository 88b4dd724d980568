/*
 * The permission log's record of one entity control rule that a save changed: the entity, the log
 * type (4010 new, 4015 changed) and the rule's rows before and after the save.
 */
package kd.hr.hrcs.common.constants.perm.log;

import java.util.List;

/**
 * 实体控权规则日志模型
 */
public class EntityCtrlModel {

    private final String entity;

    private long logType;

    private List<EntityCtrlEntryRowModel> beforeEntryRows;

    private List<EntityCtrlEntryRowModel> afterEntryRows;

    public EntityCtrlModel(String entity) {
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }

    public long getLogType() {
        return logType;
    }

    public void setLogType(long logType) {
        this.logType = logType;
    }

    public List<EntityCtrlEntryRowModel> getBeforeEntryRows() {
        return beforeEntryRows;
    }

    public void setBeforeEntryRows(List<EntityCtrlEntryRowModel> beforeEntryRows) {
        this.beforeEntryRows = beforeEntryRows;
    }

    public List<EntityCtrlEntryRowModel> getAfterEntryRows() {
        return afterEntryRows;
    }

    public void setAfterEntryRows(List<EntityCtrlEntryRowModel> afterEntryRows) {
        this.afterEntryRows = afterEntryRows;
    }
}
