// Stand-in for the HR platform's OrgServiceUtil: the HR root org is the bos_org row without a parent.
package kd.hr.hbp.business.util;

import java.util.Arrays;

import kd.bos.orm.DataStore;

public class OrgServiceUtil {
    public static long getHRRootOrgId() {
        return Arrays.stream(DataStore.query("bos_org", null, "id", 0)).filter(org -> org.get("parent") == null)
                .mapToLong(org -> org.getLong("id")).findFirst().orElse(0L);
    }
}
