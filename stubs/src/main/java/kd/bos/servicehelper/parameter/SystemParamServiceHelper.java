// Stand-in for the platform's SystemParamServiceHelper: app parameters stored as rows of "app_param" (appid, org, name, value).
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class SystemParamServiceHelper {
    public static Object loadAppParameterFromCache(AppParam appParam, String name) {
        DynamicObject[] rows = DataStore.query("app_param", new QFilter[]{new QFilter("appid", "=", appParam.getAppId()),
                new QFilter("org", "=", appParam.getOrgId()), new QFilter("name", "=", name)}, null, 1);
        return rows.length == 0 ? null : rows[0].get("value");
    }
}
