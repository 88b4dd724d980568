/*
 * Stand-in for the platform: the context of a role save (appId, ...), bound from the option's JSON object.
 */
package kd.hr.hbp.common.model.perm.op;

import java.util.HashMap;

public class RoleContext extends HashMap<String, Object> {

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : String.valueOf(value);
    }
}
