// Stand-in for the platform's OperationServiceHelper: "save" and "editsave" store the rows and succeed.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] rows, OperateOption option) {
        OperationResult result = new OperationResult();
        // Only save and editsave work here; the platform runs any configured operation.
        if (!"save".equals(operationKey) && !"editsave".equals(operationKey)) {
            result.addError("operation " + operationKey + " is not served by the stand-in platform");
            return result;
        }
        for (DynamicObject row : rows) {
            DataStore.save(entityName, row);
        }
        return result;
    }
}
