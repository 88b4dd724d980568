/*
 * Stand-in for the platform: names of the permission pages' buttons, for the permission log.
 */
package kd.bos.permission.cache.helper;

import kd.bos.dataentity.resource.ResManager;

public class ConstantsHelper {

    public static String getSave() {
        return ResManager.loadKDString("保存", "ConstantsHelper_0", "bos-permission-cache");
    }
}
