// Stand-in for the platform's DispatchServiceHelper: small stand-ins of the services the project calls,
// working from the store: the privacy service (signs in "hrcs_privacysign"), the data rule service
// (rules in "hrcs_datarule": user, app, entity, permitem, property, cp, value) and the business app's
// identity check of user and phone (bos_user).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        // This stub picks the call by service and method name alone and uses cloudId and appId
        // only in the error text, whereas the platform routes the call to the named cloud and app;
        // only these four calls are served, and any other throws.
        switch (serviceName + "." + methodName) {
            case "IHRCSPrivacyService.signPrivacy":
                return signPrivacy((List<Map<String, Object>>) params[0]);
            case "IHRCSPrivacyService.getNewVersionPrivacy":
                return getNewVersionPrivacy((Map<String, Object>) params[0]);
            case "IHRCSDataPermissionService.getDataRule":
                return getDataRule((Long) params[0], (String) params[1], (String) params[2], (String) params[3]);
            case "IHrBizLoginService.checkUserIdAndPhone":
                return checkUserIdAndPhone((String) params[0], (String) params[1]);
            default:
                throw new IllegalArgumentException("no service " + cloudId + "/" + appId + "/" + serviceName + "." + methodName);
        }
    }

    private static Map<String, Object> signPrivacy(List<Map<String, Object>> signs) {
        Map<String, Object> result = new HashMap<>();
        for (Map<String, Object> sign : signs) {
            DynamicObject[] statements = DataStore.query("privacystatement", new QFilter[]{new QFilter("id", "=", sign.get("id"))}, null, 1);
            if (statements.length == 0) {
                result.put("responseCode", "500");
                result.put("errMessage", "no privacy statement " + sign.get("id"));
                return result;
            }
            DataStore.insert("hrcs_privacysign", "privacy", sign.get("id"), "user", sign.get("user"), "usertype", sign.get("userType"),
                    "form", statements[0].getString("form.id"), "locale", statements[0].getLong("locale.id"),
                    "version", statements[0].getString("version"), "isagree", "1", "signtime", new Date());
        }
        result.put("responseCode", "200");
        return result;
    }

    private static Map<String, Object> getNewVersionPrivacy(Map<String, Object> query) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map.Entry<String, Set<Long>> group : ((Map<String, Set<Long>>) query.get("group")).entrySet()) {
            QFilter[] filters = {new QFilter("user", "=", query.get("user")), new QFilter("usertype", "=", query.get("userType")),
                    new QFilter("form", "=", group.getKey()), new QFilter("locale", "in", group.getValue())};
            for (DynamicObject sign : DataStore.query("hrcs_privacysign", filters, "signtime desc", 0)) {
                Map<String, Object> item = new HashMap<>();
                item.put("version", sign.getString("version"));
                item.put("isAgree", sign.getString("isagree"));
                data.add(item);
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("responseCode", "200");
        result.put("data", data);
        return result;
    }

    private static QFilter getDataRule(Long userId, String appId, String entityName, String permItemId) {
        DynamicObject[] rules = DataStore.query("hrcs_datarule", new QFilter[]{new QFilter("user", "=", userId),
                new QFilter("app", "=", appId), new QFilter("entity", "=", entityName), new QFilter("permitem", "=", permItemId)}, null, 1);
        return rules.length == 0 ? null : new QFilter(rules[0].getString("property"), rules[0].getString("cp"), rules[0].get("value"));
    }

    /** True when the stored user has that phone, written with or without its "+86-" prefix. */
    private static boolean checkUserIdAndPhone(String userId, String phone) {
        DynamicObject[] users = DataStore.query("bos_user", new QFilter[]{new QFilter("id", "=", userId)}, null, 1);
        String stored = users.length == 0 ? null : users[0].getString("phone");
        return stored != null && (stored.equals(phone) || stored.equals(phone.substring(phone.indexOf('-') + 1)));
    }
}
