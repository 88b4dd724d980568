/*
 * Holds one role's ban flags on one entity field, all as strings, and RoleSaveOp copies each of
 * them into its own hrcs_rolefieldperm row.
 */
package kd.hr.hrcs.bussiness.md;

/**
 * 字段权限: a role's read and write bans ("1" banned, "0" not) on one field of an entity.
 */
public class FieldPermModel {

    private String entityNum;

    private String filedNum;

    private String filedName;

    /**
     * RoleSaveOp writes this id into the role column of the row by parsing it with Long.valueOf,
     * so it must be a numeric string.
     */
    private String roleFieldId;

    /**
     * Stored unchanged in the row's banread column.
     */
    private String isBanRead;

    /**
     * Stored unchanged in the row's banwrite column.
     */
    private String isBanWrite;

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getFiledNum() {
        return filedNum;
    }

    public void setFiledNum(String filedNum) {
        this.filedNum = filedNum;
    }

    public String getFiledName() {
        return filedName;
    }

    public void setFiledName(String filedName) {
        this.filedName = filedName;
    }

    public String getRoleFieldId() {
        return roleFieldId;
    }

    public void setRoleFieldId(String roleFieldId) {
        this.roleFieldId = roleFieldId;
    }

    public String getIsBanRead() {
        return isBanRead;
    }

    public void setIsBanRead(String isBanRead) {
        this.isBanRead = isBanRead;
    }

    public String getIsBanWrite() {
        return isBanWrite;
    }

    public void setIsBanWrite(String isBanWrite) {
        this.isBanWrite = isBanWrite;
    }
}
