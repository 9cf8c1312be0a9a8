/*
 * Tests CapacityItemImportValidator on import rows built as JSON bills. setUp stores a group of
 * type "1" and one of type "2", plus a rank scheme with Junior, Middle and Senior. Each test adds
 * bills and runs validate once over all of them. It then checks the ImportLog row messages and how
 * the validator rewrote each row's JSON in place.
 */
package kd.hr.hbss.formplugin.web.capacity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;

public class CapacityItemImportValidatorTest {
    private DynamicObject rankGroup;
    private DynamicObject textGroup;
    private String scheme;
    private final List<ImportBillData> bills = new ArrayList<>();
    private final ImportLog log = new ImportLog();

    @Before
    public void setUp() {
        DataStore.clear();
        RequestContext.create();
        // The type "1" group takes 等级描述 rows, and the type "2" group takes 行为描述 rows without
        // complaint.
        rankGroup = DataStore.insert("hbss_capacitygroup", "number", "G1", "type", "1");
        textGroup = DataStore.insert("hbss_capacitygroup", "number", "G2", "type", "2");
        DynamicObject rankScheme = new DynamicObject("hbss_capacityrankscheme");
        for (String name : new String[]{"Junior", "Middle", "Senior"}) {
            DynamicObject entry = new DynamicObject("hbss_capacityrankscheme.entryentity");
            entry.set("entryname", name);
            rankScheme.getDynamicObjectCollection("entryentity").add(entry);
        }
        DataStore.save("hbss_capacityrankscheme", rankScheme);
        // The fragment points at the saved scheme, so rows can name its ranks.
        scheme = "\"caprankscheme\":{\"id\":" + rankScheme.getPkValue() + "}";
    }

    @Test
    public void rankRowsThatMatchTheSchemePassInSchemeOrder() {
        // Ranks given out of order pass and are reordered in place into the scheme's order.
        JSONObject row = bill("等级描述", rankGroup, scheme, ranks("Senior", "Junior", "Middle"));
        validate();
        assertEquals("[]", log.getRowLogs().toString());
        assertEquals("[Junior, Middle, Senior]", names(row));
    }

    @Test
    public void typeMustMatchTheGroupOrUnknownGroup() {
        // Row 1 mismatches its group, and row 2, written with group id 1, gets the same message.
        // Row 3 has an empty type and gets none.
        bill("行为描述", rankGroup);
        bill("等级描述", null);
        bill("", rankGroup);
        validate();
        assertEquals(Arrays.asList(line(1, "描述方式与“所属维度”的属性值不一致，请校验值是否填写正确。"),
                line(2, "描述方式与“所属维度”的属性值不一致，请校验值是否填写正确。")), log.getRowLogs());
    }

    @Test
    public void rankDescriptionNeedsASchemeAndExactlyItsRankNames() {
        // Row 1 lacks a scheme, row 3 lacks ranks, row 4 misses Middle and Senior, and row 5 adds
        // Expert, which is not in the scheme. Row 2, an empty scheme object with no ranks, logs
        // nothing.
        bill("等级描述", rankGroup);
        bill("等级描述", rankGroup, "\"caprankscheme\":{}", ranks());
        bill("等级描述", rankGroup, scheme, ranks());
        bill("等级描述", rankGroup, scheme, ranks("Junior"));
        bill("等级描述", rankGroup, scheme, ranks("Junior", "Middle", "Senior", "Expert"));
        validate();
        assertEquals(4, log.getRowLogs().size());
        assertEquals(line(1, "描述方式为“等级描述”，请填写能力等级方案。"), log.getRowLogs().get(0));
        assertEquals(line(3, "描述方式为“等级描述”，请填写等级名称。"), log.getRowLogs().get(1));
        String missing = log.getRowLogs().get(2);
        // The missing names are joined by 、 in either order, so both orders are accepted.
        assertTrue(missing, missing.startsWith(line(4, "等级填写不完整，当前等级方案需完成"))
                && (missing.endsWith("Middle、Senior的定义。") || missing.endsWith("Senior、Middle的定义。")));
        assertEquals(line(5, "等级名称需为等级方案内已有的值，请校验值是否填写正确。"), log.getRowLogs().get(3));
    }

    @Test
    public void duplicateRankNamesCollapseToOneRowEach() {
        // The repeated Junior collapses, leaving one row per scheme rank.
        JSONObject row = bill("等级描述", rankGroup, scheme, ranks("Middle", "Junior", "Senior", "Junior"));
        validate();
        assertEquals("[Junior, Middle, Senior]", names(row));
    }

    @Test
    public void otherTypesDropTheRankDataAndAFilledNagBehaviorSetsItsSwitch() {
        // A non-rank type drops the caprankscheme and leftentryentity keys. A filled nagbehavior
        // sets isnagbehavior true, and the row without it gets no key.
        JSONObject row = bill("行为描述", textGroup, scheme, ranks("Junior"), "\"nagbehavior\":{\"id\":7}");
        JSONObject plain = bill("行为描述", textGroup);
        validate();
        assertFalse(row.containsKey("caprankscheme") || row.containsKey("leftentryentity"));
        assertEquals(Boolean.TRUE, row.get("isnagbehavior"));
        assertFalse(plain.containsKey("isnagbehavior"));
    }

    private void validate() {
        new CapacityItemImportValidator().validate(bills, log);
    }

    private JSONObject bill(String type, DynamicObject group, String... more) {
        // A null group is written as id 1. Each bill's row numbers equal its 1-based position,
        // matching what line() formats.
        StringBuilder json = new StringBuilder("{\"type\":\"" + type + "\",\"group\":{\"id\":" + (group == null ? 1 : group.getPkValue()) + "}");
        for (String part : more) {
            json.append(',').append(part);
        }
        JSONObject data = JSON.parseObject(json.append('}').toString());
        JSONObject bill = new JSONObject();
        bill.put("hbss_capacityitem", data);
        bills.add(new ImportBillData(bill, "Sheet1", bills.size() + 1, bills.size() + 1));
        return data;
    }

    private static String ranks(String... names) {
        StringBuilder json = new StringBuilder("\"leftentryentity\":[");
        for (String name : names) {
            // The prefix is 19 characters, so the first entry gets no comma and each later one,
            // once the text exceeds 20, does.
            json.append(json.length() > 20 ? "," : "").append("{\"grouprankname\":{\"zh_CN\":\"").append(name).append("\"}}");
        }
        return json.append(']').toString();
    }

    private static String names(JSONObject row) {
        List<String> names = new ArrayList<>();
        row.getJSONArray("leftentryentity").forEach(rank -> names.add(((JSONObject) rank).getJSONObject("grouprankname").getString("zh_CN")));
        return names.toString();
    }

    private static String line(int row, String message) {
        // Start and end row are the same, as in "Sheet1 rows 4-4: ...".
        return "Sheet1 rows " + row + "-" + row + ": " + message;
    }
}
