/*
 * Tests the plugin of the hbss_capacitygroup_list form end to end. setUp stores five dimensions:
 * General with Communication and Leadership under it, Team under Leadership, and Professional at
 * the top. The tests open the list with an optional focusDimNodeId, then click toolbar items and
 * links, answer confirmations and close child forms. They check the tree text, the focused node,
 * the visible rows, shown forms, notifications and the stored enable flags. rows renders the
 * visible names, and all renders stored name=enable pairs ordered by number.
 */
package kd.hr.hbss.formplugin.web.capacity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class CapacityDimListPluginTest {
    private DynamicObject general;
    private DynamicObject comm;
    private DynamicObject lead;
    private DynamicObject team;
    private DynamicObject prof;

    @Before
    public void setUp() {
        DataStore.clear();
        // User 10 is the one the tblnew test later grants the new permission to.
        RequestContext.create().setCurrUserId(10L);
        general = dim("D01", "General", null);
        comm = dim("D0101", "Communication", general);
        lead = dim("D0102", "Leadership", general);
        team = dim("D010201", "Team", lead);
        prof = dim("D02", "Professional", null);
    }

    @Test
    public void openBuildsTheTreeHidesItsButtonsAndFocusesTheGivenNodeOnce() {
        // The tree is built with all levels. The given node is focused and its custom parameter
        // removed, so a later refresh does not refocus it. With iscontainlower off only Leadership
        // itself is listed, and the native btnnew is hidden.
        ListView view = open(lead.getString("id"));
        assertEquals("全部[General[Communication, Leadership[Team]], Professional]", view.getTreeModel().getRoot().toString());
        assertEquals(lead.getString("id"), view.getTreeView().getTreeState().getFocusNodeId());
        assertNull(view.getFormShowParameter().getCustomParam("focusDimNodeId"));
        assertEquals("[Leadership]", rows(view));
        assertFalse(view.isVisible("btnnew"));
        assertTrue(view.isVisible("iscontainlower"));
        // Expanding General returns its two children, a leaf such as Team returns null, and
        // opening with no focus leaves the root "-1" current.
        assertEquals("[Communication, Leadership[Team]]", view.expandNode(general.getString("id")).toString());
        assertNull(view.expandNode(team.getString("id")));
        assertEquals("-1", open(null).getTreeModel().getCurrentNodeId());
    }

    @Test
    public void listShowsTheFocusedNodeWithOrWithoutLowerLevels() {
        ListView view = open(general.getString("id"));
        // Turning iscontainlower on lists General with all its descendants. Focusing "-1" lists
        // all five dimensions.
        assertEquals("[General]", rows(view));
        view.getModel().setValue("iscontainlower", true);
        assertEquals("[General, Communication, Leadership, Team]", rows(view));
        view.focusNode("-1");
        assertEquals(5, view.getRows().length);
    }

    @Test
    public void tblnewNeedsPermissionAndClosingFocusesTheHandledNode() {
        ListView view = open(lead.getString("id"));
        // Without a permission row tblnew only shows an error. With the row it opens
        // hbss_capacitygroup modally and passes the focused node as selectDimNodeId.
        view.clickItem("tblnew", null);
        assertEquals("[error: 无“能力素质维度“的“新增”权限，请联系管理员。]", view.getNotifications().toString());
        assertTrue(view.getShownForms().isEmpty());
        DataStore.insert("perm_permission", "user", 10L, "app", "tdcs", "entity", "hbss_capacitygroup", "permitem", "47156aff000000ac");
        view.clickItem("tblnew", null);
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("hbss_capacitygroup|Modal|" + lead.getString("id"), shown.getFormId() + "|" + shown.getOpenStyle().getShowType()
                + "|" + shown.getCustomParam("selectDimNodeId"));
        DynamicObject added = dim("D0103", "Innovation", general);
        // Closing with handleDimNodeId rebuilds the tree from the store, so the dimension added in
        // the meantime appears, and focuses that node.
        view.closeShownForm(new HashMap<>(Map.of("handleDimNodeId", added.getPkValue())));
        assertTrue(view.getTreeModel().getRoot().toString().contains("Team], Innovation]"));
        assertEquals(added.getString("id"), view.getTreeView().getTreeState().getFocusNodeId());
        view.focusNode(lead.getString("id"));
        lead.set("enable", "0");
        DataStore.save("hbss_capacitygroup", lead);
        // Once Leadership is disabled in the store, tblnew no longer passes it as selectDimNodeId,
        // and invoking "new" directly opens no extra form.
        view.clickItem("tblnew", null);
        assertFalse(view.getShownForms().get(1).getCustomParams().containsKey("selectDimNodeId"));
        view.invokeOperation("new");
        assertEquals(2, view.getShownForms().size());
    }

    @Test
    public void numberLinkOpensTheDimensionAndClosingRebuildsTheTree() {
        ListView view = open(general.getString("id"));
        view.getModel().setValue("iscontainlower", true);
        // The number link opens the clicked dimension's own form modally by its primary key.
        view.clickHyperLink("number", lead.getPkValue());
        BaseShowParameter shown = (BaseShowParameter) view.getShownForms().get(0);
        assertEquals(lead.getPkValue(), shown.getPkId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        // Closing without handleDimNodeId keeps General current. Closing with it rebuilds the tree
        // so the rename shows and makes that node current.
        view.closeShownForm(new HashMap<>());
        assertEquals(general.getString("id"), view.getTreeModel().getCurrentNodeId());
        lead.set("name", "Leading");
        DataStore.save("hbss_capacitygroup", lead);
        view.closeShownForm(new HashMap<>(Map.of("handleDimNodeId", lead.getPkValue())));
        assertTrue(view.getTreeModel().getRoot().toString().contains("Leading[Team]"));
        assertEquals(lead.getString("id"), view.getTreeModel().getCurrentNodeId());
    }

    @Test
    public void deletingAParentAsksThenDeletesItsSubtreeAndFocusesItsParent() {
        ListView view = open(lead.getString("id"));
        // A capability item on Team, a child of Leadership, blocks deleting Leadership without a
        // confirmation.
        DataStore.insert("hbss_capacityitem", "number", "I01", "group", team);
        view.selectRows(lead.getPkValue());
        view.clickItem("tbldel", "delete");
        assertNull(view.getConfirmMessage());
        assertEquals("[error: 维度或其下级维度已关联能力项，不能删除。]", view.getNotifications().toString());
        DataStore.delete("hbss_capacityitem", new QFilter[0]);
        view.selectRows(lead.getPkValue());
        view.clickItem("tbldel", "delete");
        // A dimension with children asks first. No keeps all five rows; Yes deletes Leadership and
        // Team and focuses the parent General.
        assertEquals("将删除Leadership维度及其下级所有维度，是否继续？", view.getConfirmMessage());
        view.answerConfirm(MessageBoxResult.No);
        assertEquals(5, all().split(",").length);
        view.selectRows(lead.getPkValue());
        view.clickItem("tbldel", "delete");
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("General=1,Communication=1,Professional=1", all());
        assertEquals(general.getString("id"), view.getTreeModel().getCurrentNodeId());
        view.focusNode(comm.getString("id"));
        view.selectRows(comm.getPkValue());
        // Communication has no children, so it is deleted without asking and focus moves to its
        // parent General.
        view.clickItem("tbldel", "delete");
        assertNull(view.getConfirmMessage());
        assertEquals("General=1,Professional=1", all());
        assertEquals(general.getString("id"), view.getTreeModel().getCurrentNodeId());
    }

    @Test
    public void disablingADimensionWithLowerOnesAsksThenDisablesItsSubtree() {
        ListView view = open(general.getString("id"));
        view.getModel().setValue("iscontainlower", true);
        view.selectRows(lead.getPkValue());
        // Disabling a dimension that has children asks first, and Yes disables Leadership and
        // Team.
        view.clickItem("tbldisable", "disable");
        assertEquals("Leadership维度已有下级维度，此次将会禁用所有下级维度，是否继续？", view.getConfirmMessage());
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("General=1,Communication=1,Leadership=0,Team=0,Professional=1", all());
        assertEquals("[success: 禁用成功。]", view.getNotifications().toString());
        view.selectRows(lead.getPkValue());
        // Disabling Leadership again, when it is already disabled along with its child, asks
        // nothing.
        view.clickItem("tbldisable", "disable");
        assertNull(view.getConfirmMessage());
        view.focusNode("-1");
        view.selectRows(general.getPkValue(), comm.getPkValue(), lead.getPkValue(), team.getPkValue(), prof.getPkValue());
        view.clickItem("tblenable", "enable");
        assertEquals("General=1,Communication=1,Leadership=1,Team=1,Professional=1", all());
        // For a mixed selection the question names Leadership, the selected row with children. Yes
        // then disables all three rows and Team.
        view.selectRows(team.getPkValue(), lead.getPkValue(), prof.getPkValue());
        view.clickItem("tbldisable", "disable");
        assertEquals("Leadership维度已有下级维度，此次将会禁用所有下级维度，是否继续？", view.getConfirmMessage());
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("General=1,Communication=1,Leadership=0,Team=0,Professional=0", all());
    }

    @Test
    public void disablingOrEnablingWithoutLowerOnesRebuildsTheTreeAndKeepsItsFocus() {
        ListView view = open(general.getString("id"));
        view.getModel().setValue("iscontainlower", true);
        // Innovation is stored after the list opened. It shows in the tree only because the
        // disable rebuilds the tree, and General stays focused.
        dim("D0103", "Innovation", general);
        view.selectRows(comm.getPkValue());
        view.clickItem("tbldisable", "disable");
        assertNull(view.getConfirmMessage());
        assertEquals("General=1,Communication=0,Leadership=1,Team=1,Innovation=1,Professional=1", all());
        assertTrue(view.getTreeModel().getRoot().toString().contains("Innovation"));
        assertEquals(general.getString("id"), view.getTreeView().getTreeState().getFocusNodeId());
    }

    @Test
    public void enableHandsTheSelectedIdsToTheOperation() {
        ListView view = open(general.getString("id"));
        view.getModel().setValue("iscontainlower", true);
        view.selectRows(comm.getPkValue(), lead.getPkValue());
        view.clickItem("tblenable", "enable");
        // The selected ids reach the operation as one string variable holding each id in quotes.
        // isSelectAllCurrPageRow stays unset for a partial selection.
        String ids = view.getLastOperate().getOption().getVariableValue("selectAllCurrPageRowIds");
        assertTrue(ids.contains("\"" + comm.getPkValue() + "\"") && ids.contains("\"" + lead.getPkValue() + "\""));
        assertNull(view.getLastOperate().getOption().getVariableValue("isSelectAllCurrPageRow"));
        // These four are every row of General's page with lower levels, so the flag becomes "1".
        view.selectRows(general.getPkValue(), comm.getPkValue(), lead.getPkValue(), team.getPkValue());
        view.clickItem("tblenable", "enable");
        assertEquals("1", view.getLastOperate().getOption().getVariableValue("isSelectAllCurrPageRow"));
    }

    /**
     * Each dimension is stored enabled with status "C". A null parent gives parent id 0, which
     * buildAllDimTreeRoot hangs under the root "-1".
     */
    static DynamicObject dim(String number, String name, DynamicObject parent) {
        return DataStore.insert("hbss_capacitygroup", "number", number, "name", name, "parentdim", parent, "enable", "1", "status", "C");
    }

    private static ListView open(String focusDimNodeId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hbss_capacitygroup_list");
        parameter.setCustomParam("focusDimNodeId", focusDimNodeId);
        return (ListView) FormView.open(parameter);
    }

    /**
     * Names come in the list's row order.
     */
    static String rows(ListView view) {
        return Arrays.stream(view.getRows()).map(row -> row.getString("name")).collect(Collectors.toList()).toString();
    }

    /**
     * Ordering by number gives D01, D0101, D0102, D010201, D02, that is General, Communication,
     * Leadership, Team, Professional. This is the order the assertions expect.
     */
    private static String all() {
        return Arrays.stream(DataStore.query("hbss_capacitygroup", null, "number", 0))
                .map(dim -> dim.getString("name") + "=" + dim.getString("enable")).collect(Collectors.joining(","));
    }
}
