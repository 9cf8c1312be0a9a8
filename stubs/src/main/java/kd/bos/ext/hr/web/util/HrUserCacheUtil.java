// Stand-in for the platform's HrUserCacheUtil: keeps values by account.
package kd.bos.ext.hr.web.util;

import java.util.HashMap;
import java.util.Map;

public class HrUserCacheUtil {
    private static final Map<String, String> CACHE = new HashMap<>();

    public static void set(String accountId, String key, String value) {
        CACHE.put(accountId + "/" + key, value);
    }

    public static String get(String accountId, String key) {
        return CACHE.get(accountId + "/" + key);
    }
}
