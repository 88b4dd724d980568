package kd.hr.hrcs.common.constants.perm;

/**
 * 管理员组常量: the keys of the map that HRAdminGroupService.getExcessData returns.
 */
public interface HRAdminConstant {

    String KEY_GROUP = "key_group";

    String KEY_BIZAPP = "key_bizapp";

    String KEY_ENTITY = "key_entity";

    String KEY_PERMITEM = "key_permitem";

    String KEY_ORG = "key_org";
}
