/*
 * Stand-in for the platform: the role being saved, bound from the option's JSON.
 */
package kd.hr.hbp.common.model.perm.op;

public class RoleBean {

    public String id;

    public String getId() {
        return id;
    }
}
