// Stand-in for the platform's SaveServiceHelper: stores rows under their own entity.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            DataStore.save(row.getDataEntityType().getName(), row);
        }
        return rows;
    }

    public static void update(DynamicObject row) {
        save(new DynamicObject[]{row});
    }
}
