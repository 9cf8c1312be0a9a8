// Stand-in for the HR platform's HRBaseServiceHelper: the calls the project makes, on the in-memory store.
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(entityName);
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return queryOne("", filters);
    }

    public DynamicObject loadSingle(Object pk) {
        return queryOne(pk);
    }

    public DynamicObject queryOne(Object pk) {
        return queryOne("", pk);
    }

    /**
     * The fields argument is ignored in this stub, so all stored properties load, unlike the
     * platform helper, which reads only the named fields.
     */
    public DynamicObject queryOne(String fields, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    public DynamicObject queryOne(String fields, QFilter[] filters) {
        DynamicObject[] rows = DataStore.query(entityName, filters, null, 1);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject queryOriginalOne(String fields, Object pk) {
        return queryOne(fields, pk);
    }

    public DynamicObject queryOriginalOne(String fields, QFilter filter) {
        return queryOne(fields, new QFilter[]{filter});
    }

    public DynamicObject queryOriginalOne(String fields, QFilter[] filters) {
        return queryOne(fields, filters);
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return query(fields, filters, null);
    }

    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy) {
        return DataStore.query(entityName, filters, orderBy, 0);
    }

    public boolean isExists(QFilter[] filters) {
        return DataStore.query(entityName, filters, null, 1).length > 0;
    }

    public Object saveOne(DynamicObject row) {
        DataStore.save(entityName, row);
        return row;
    }

    public void updateOne(DynamicObject row) {
        DataStore.save(entityName, row);
    }

    public void updateDatas(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            DataStore.save(entityName, row);
        }
    }

    public void deleteByFilter(QFilter[] filters) {
        DataStore.delete(entityName, filters);
    }
}
