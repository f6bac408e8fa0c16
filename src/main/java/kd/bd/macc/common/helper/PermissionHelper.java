package kd.bd.macc.common.helper;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 权限
 */
public class PermissionHelper {

    /** Whether the user holds the permission item on the entity. */
    public static boolean isPermItemPermission(long userId, String entity, String permItemId) {
        // The check is made for the given user id, not for the signed-in user.
        return PermissionServiceHelper.checkPermission(userId, entity, permItemId);
    }
}
