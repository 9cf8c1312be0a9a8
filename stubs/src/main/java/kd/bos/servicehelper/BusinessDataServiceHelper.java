// Stand-in for the platform's BusinessDataServiceHelper: loads from the in-memory store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }

    /**
     * The fields argument is ignored here, so every stored property comes back, while the
     * platform's load reads only the named fields.
     */
    public static DynamicObject[] load(String entityName, String fields, QFilter[] filters) {
        return DataStore.query(entityName, filters, null, 0);
    }

    public static DynamicObject[] load(String entityName, String fields, QFilter[] filters, String orderBy, int top) {
        return DataStore.query(entityName, filters, orderBy, top);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject[] rows = DataStore.query(entityName, new QFilter[]{new QFilter("id", "=", pk)}, null, 1);
        return rows.length == 0 ? null : rows[0];
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject row : DataStore.query(entityName, filters, null, 0)) {
            rows.put(row.getPkValue(), row);
        }
        return rows;
    }
}
