// Stand-in for the platform's PermissionServiceHelper: permissions stored as rows of "perm_permission" (user, app, entity, permitem).
package kd.bos.servicehelper.permission;

import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class PermissionServiceHelper {
    public static boolean checkPermission(long userId, String appId, String entityName, String permItemId) {
        return DataStore.query("perm_permission", new QFilter[]{new QFilter("user", "=", userId), new QFilter("app", "=", appId),
                new QFilter("entity", "=", entityName), new QFilter("permitem", "=", permItemId)}, null, 1).length > 0;
    }
}
