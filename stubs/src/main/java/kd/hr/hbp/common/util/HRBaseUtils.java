// Stand-in for the HR platform's HRBaseUtils: stamps creator / modifier and their times from the current user.
package kd.hr.hbp.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

public class HRBaseUtils {
    public static void setCreateField(DynamicObject row) {
        row.set("creator", RequestContext.get().getCurrUserId());
        row.set("createtime", new Date());
        setModifyField(row);
    }

    public static void setModifyField(DynamicObject row) {
        row.set("modifier", RequestContext.get().getCurrUserId());
        row.set("modifytime", new Date());
    }
}
