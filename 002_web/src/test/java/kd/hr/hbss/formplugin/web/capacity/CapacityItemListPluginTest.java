/*
 * Tests for the capacity item list and its picker form. `setUp` builds a three-level dimension
 * tree (General, Leadership, Team) and attaches items to it, including an old version of item I02.
 * Each test opens a form through `open`, then drives it by focusing tree nodes, ticking
 * `iscontainlower` or invoking operations. It compares the item names that `rows` returns, and
 * `rows` and `dim` are shared with `CapacityDimListPluginTest`.
 */
package kd.hr.hbss.formplugin.web.capacity;

import static kd.hr.hbss.formplugin.web.capacity.CapacityDimListPluginTest.dim;
import static kd.hr.hbss.formplugin.web.capacity.CapacityDimListPluginTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.IListColumn;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class CapacityItemListPluginTest {
    private DynamicObject general;
    private DynamicObject lead;
    private DynamicObject app;

    @Before
    public void setUp() {
        // Clearing the store first keeps earlier tests' rows out of the results. User id 10 must
        // match the `user` of the data rule inserted in the picker test.
        DataStore.clear();
        RequestContext.create().setCurrUserId(10L);
        general = dim("D01", "General", null);
        lead = dim("D0102", "Leadership", general);
        DynamicObject team = dim("D010201", "Team", lead);
        item("I01", "Listening", general, "1", "1");
        // I02 gets two rows: a current version (datastatus 1, iscurrentversion 1) and an old one
        // (datastatus -1, iscurrentversion 0). Only the history view is expected to list both.
        item("I02", "Coaching", team, "1", "1");
        item("I02", "Coaching v0", team, "-1", "0");
        item("I03", "Vision", lead, "1", "1");
        // The data rule in the picker test points at this app through its id.
        app = DataStore.insert("bos_devportal_bizapp", "number", "tdcs");
    }

    @Test
    public void listShowsTheItemsOfTheFocusedDimensionWithOrWithoutLowerLevels() {
        // With no node focused the list is empty. Leadership alone shows only its direct item,
        // Vision. Ticking `iscontainlower` adds Team's Coaching. Node "-1" covers the whole tree,
        // and expanding Leadership returns its one child, Team.
        ListView view = open("hbss_capacityitem_list", null, null);
        assertEquals("[]", rows(view));
        view.focusNode(lead.getString("id"));
        assertEquals("[Vision]", rows(view));
        view.getModel().setValue("iscontainlower", true);
        assertEquals("[Coaching, Vision]", rows(view));
        view.focusNode("-1");
        assertEquals("[Listening, Coaching, Vision]", rows(view));
        assertEquals("[Team]", view.expandNode(lead.getString("id")).toString());
    }

    @Test
    public void newRemembersTheFocusedDimensionOnlyWhenEnabledAndNotStatusAOrB() {
        // `new` caches the focused dimension id under `selectDimNodeId` and shows
        // `hbss_capacityitem`, and `refresh` removes that entry again.
        ListView view = open("hbss_capacityitem_list", null, null);
        view.focusNode(lead.getString("id"));
        view.invokeOperation("new");
        assertEquals(lead.getString("id"), view.getPageCache().get("selectDimNodeId"));
        assertEquals("hbss_capacityitem", view.getShownForms().get(0).getFormId());
        view.invokeOperation("refresh");
        assertNull(view.getPageCache().get("selectDimNodeId"));
        // Each pair is an enable value and a status. A value is put into the cache before every
        // `new`, and the assertion shows that `new` removes it. For example, {"1", "A"} is
        // enabled, but status A still leaves the key empty.
        for (String[] enableStatus : new String[][]{{"0", "C"}, {"10", "C"}, {"1", "A"}, {"1", "B"}}) {
            view.getPageCache().put("selectDimNodeId", "stale");
            lead.set("enable", enableStatus[0]);
            lead.set("status", enableStatus[1]);
            DataStore.save("hbss_capacitygroup", lead);
            view.invokeOperation("new");
            assertNull(String.join(",", enableStatus), view.getPageCache().get("selectDimNodeId"));
        }
        view.focusNode("-1");
        view.getPageCache().put("selectDimNodeId", "stale");
        view.invokeOperation("new");
        assertNull(view.getPageCache().get("selectDimNodeId"));
        // On the picker form `new` leaves the cached value untouched.
        ListView picker = open("hbss_capacityitem_f7", null, null);
        picker.getPageCache().put("selectDimNodeId", "kept");
        picker.invokeOperation("new");
        assertEquals("kept", picker.getPageCache().get("selectDimNodeId"));
    }

    @Test
    public void pickerAddsTheUsersDataRuleAndTheHistoryValueViewListsEveryVersion() {
        // The rule limits user 10 to items whose number equals I02, so the picker with lower
        // levels shows only the current Coaching.
        DataStore.insert("hrcs_datarule", "user", 10L, "app", app.getString("id"), "entity", "hbss_capacityitem",
                "permitem", "47150e89000000ac", "property", "number", "cp", "=", "value", "I02");
        ListView picker = open("hbss_capacityitem_f7", null, null);
        picker.getModel().setValue("iscontainlower", true);
        assertEquals("[Coaching]", rows(picker));
        // Passing `showHisItemKey` switches the picker to history values. This lists both I02
        // versions, and no `datastatus` condition appears in its filters.
        ListView history = open("hbss_capacityitem_f7", "showHisItemKey", "showHisItemValue");
        history.getModel().setValue("iscontainlower", true);
        assertEquals("[Coaching, Coaching v0]", rows(history));
        assertFalse(history.getFilters().toString().contains("datastatus"));
        // The plain list ignores the data rule and filters on the current version, so the old I02
        // row is absent.
        ListView list = open("hbss_capacityitem_list", null, null);
        list.getModel().setValue("iscontainlower", true);
        assertEquals("[Listening, Coaching, Vision]", rows(list));
        assertTrue(list.getFilters().toString().contains("iscurrentversion = 1"));
        // Once the rule is deleted, the picker shows every current item.
        DataStore.delete("hrcs_datarule", new QFilter[]{new QFilter("user", "=", 10L)});
        ListView noRule = open("hbss_capacityitem_f7", null, null);
        noRule.getModel().setValue("iscontainlower", true);
        assertEquals("[Listening, Coaching, Vision]", rows(noRule));
    }

    @Test
    public void historyVersionViewRemovesOnlyTheColumnsInRemoveCols() {
        // The default list and the `showhisversion` option give the same seven columns, so nothing
        // is removed in this setup.
        String all = "[number, name, group, type, datastatus, bsed, bsled]";
        assertEquals(all, columns(open("hbss_capacityitem_list", null, null)));
        assertEquals(all, columns(open("hbss_capacityitem_list", "option", "showhisversion")));
    }

    /**
     * Returns the list field keys in display order, printed as a list, for comparison with a
     * literal.
     */
    private static String columns(ListView view) {
        return view.getColumns().stream().map(IListColumn::getListFieldKey).collect(Collectors.toList()).toString();
    }

    /**
     * Status and current-version flags are passed as strings, just as they are stored.
     */
    private static void item(String number, String name, DynamicObject group, String dataStatus, String isCurrentVersion) {
        DataStore.insert("hbss_capacityitem", "number", number, "name", name, "group", group, "datastatus", dataStatus,
                "iscurrentversion", isCurrentVersion);
    }

    /**
     * Tests pass null for both name and value when no custom parameter is needed. The cast holds
     * because every form opened here is a list.
     */
    private static ListView open(String formId, String paramName, Object paramValue) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam(paramName, paramValue);
        return (ListView) FormView.open(parameter);
    }
}
