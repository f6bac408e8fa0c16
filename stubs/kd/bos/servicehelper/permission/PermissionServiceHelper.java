// Stand-in for the host platform: the permission check, answered from grant records (perm_grant).
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
    public static boolean checkPermission(long userId, String entity, String permItemId) {
        return QueryServiceHelper.exists("perm_grant",
                new QFilter("user", "=", userId).and("entity", "=", entity).and("permitem", "=", permItemId).toArray());
    }
}
