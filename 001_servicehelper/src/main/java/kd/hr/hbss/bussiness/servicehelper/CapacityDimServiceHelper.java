package kd.hr.hbss.bussiness.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 能力素质维度服务
 */
public class CapacityDimServiceHelper {

    private static final String HBSS_CAPACITYGROUP = "hbss_capacitygroup";

    /**
     * Reads the hbss_capacitygroup row with that id, or null when there is none.
     */
    public static DynamicObject queryCapacityDim(String fields, long id) {
        return new HRBaseServiceHelper(HBSS_CAPACITYGROUP).queryOne(fields, id);
    }
}
