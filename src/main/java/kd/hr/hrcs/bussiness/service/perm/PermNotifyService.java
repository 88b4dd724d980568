/*
 * Sends the listed users one localized message that says their administrator permissions changed
 * and asks them to log in again or refresh.
 */
package kd.hr.hrcs.bussiness.service.perm;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.message.MessageServiceHelper;

/**
 * 权限变更通知
 */
public class PermNotifyService {

    /**
     * Tells the users that their permissions changed, so that they reload them.
     */
    public static void notifyUsers(List<Long> userIds) {
        // A null or empty list sends nothing.
        if (CollectionUtils.isEmpty(userIds)) {
            return;
        }
        // Title and body are loaded by key from the hrmp-hrcs-business resources, with the Chinese
        // text as the default.
        MessageServiceHelper.sendMessage(userIds, ResManager.loadKDString("权限变更通知", "PermNotifyService_0", "hrmp-hrcs-business"),
                ResManager.loadKDString("您的管理员权限已变更，请重新登录或刷新后使用。", "PermNotifyService_1", "hrmp-hrcs-business"));
    }
}
