// Stand-in for the platform's AppMetadataCache: apps are the stored rows of bos_devportal_bizapp.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        DynamicObject[] apps = DataStore.query("bos_devportal_bizapp", new QFilter[]{new QFilter("number", "=", appNumber)}, null, 1);
        return apps.length == 0 ? null : new AppInfo(apps[0].getString("id"));
    }
}
