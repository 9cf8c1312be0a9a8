// Stand-in for the platform's InteServiceHelper: the enabled languages stored as rows of "inte_enabledlang".
package kd.bos.servicehelper.inte;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.inte.api.EnabledLang;
import kd.bos.orm.DataStore;

public class InteServiceHelper {
    public static List<EnabledLang> getEnabledLang() {
        return Arrays.stream(DataStore.query("inte_enabledlang", null, "id", 0)).map(row -> new EnabledLang(row.getString("id"),
                row.getString("number"), row.getString("name"), row.getString("langcode"))).collect(Collectors.toList());
    }
}
