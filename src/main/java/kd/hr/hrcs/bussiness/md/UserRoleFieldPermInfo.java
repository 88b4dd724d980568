package kd.hr.hrcs.bussiness.md;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个应用实体的字段权限. hasAllFieldPerm is true when no field of the entity is banned for
 * the role's users; a role save builds it false and lists its bans.
 */
public class UserRoleFieldPermInfo {

    private final boolean hasAllFieldPerm;

    private final List<FieldPermModel> fieldPermModelList = new ArrayList<>();

    public UserRoleFieldPermInfo(boolean hasAllFieldPerm) {
        this.hasAllFieldPerm = hasAllFieldPerm;
    }

    public List<FieldPermModel> getFieldPermModelList() {
        return fieldPermModelList;
    }
}
