// Stand-in for the platform's tree list view: the dimension tree, the list rows of the focused node and
// the list operations (new shows the entity's form; delete, disable, enable, refresh).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView, ITreeListView {
    private final String entityName;
    private final TreeView treeView = new TreeView("treeview");
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final ListSelectedRowCollection currentRows = new ListSelectedRowCollection();
    private final List<IListColumn> columns = new ArrayList<>();
    private final List<QFilter> filters = new ArrayList<>();
    private DynamicObject[] rows = new DynamicObject[0];
    private TreeNode root;
    private Object currentNodeId;
    private final ITreeModel treeModel = new ITreeModel() {
        public TreeNode getRoot() {
            return root;
        }

        public void setRoot(TreeNode node) {
            root = node;
        }

        public Object getCurrentNodeId() {
            return currentNodeId;
        }

        public void setCurrentNodeId(Object nodeId) {
            currentNodeId = nodeId;
        }
    };

    public ListView(FormShowParameter parameter, JSONObject meta) {
        super(parameter, meta);
        this.entityName = meta.getString("entity");
    }

    private StandardTreeListPlugin treePlugin() {
        return (StandardTreeListPlugin) plugin;
    }

    @Override
    protected void open() {
        EventObject e = new EventObject(this);
        treePlugin().registerListener(e);
        treePlugin().initializeTree(e);
        if (currentNodeId == null && root != null) {
            currentNodeId = root.getId();
        }
        refreshTreeView();
        treePlugin().initTreeToolbar(e);
        for (Object key : meta.getJSONArray("columns")) {
            columns.add(() -> (String) key);
        }
        treePlugin().beforeCreateListColumns(new BeforeCreateListColumnsArgs(this, columns));
        treePlugin().afterCreateNewData(e);
        treePlugin().beforeBindData(e);
        treePlugin().afterBindData(e);
        refreshList();
    }

    /** Loads the rows with the filters of buildTreeListFilter and setFilter; the selection is cleared. */
    private void refreshList() {
        BuildTreeListFilterEvent treeEvent = new BuildTreeListFilterEvent(this, currentNodeId == null ? "-1" : currentNodeId);
        treePlugin().buildTreeListFilter(treeEvent);
        List<QFilter> listFilters = new ArrayList<>();
        JSONArray defaults = meta.getJSONArray("filters");
        for (Object item : defaults == null ? new JSONArray() : defaults) {
            JSONArray filter = (JSONArray) item;
            listFilters.add(new QFilter(filter.getString(0), filter.getString(1), filter.get(2)));
        }
        treePlugin().setFilter(new SetFilterEvent(this, listFilters));
        filters.clear();
        filters.addAll(treeEvent.getQFilters());
        filters.addAll(listFilters);
        rows = DataStore.query(entityName, filters.toArray(new QFilter[0]), "number", 0);
        currentRows.clear();
        for (DynamicObject row : rows) {
            currentRows.add(new ListSelectedRow(row.getPkValue(), row.getString("name")));
        }
        selectedRows.clear();
    }

    @Override
    protected OperationResult execute(FormOperate operate) {
        String key = operate.getOperateKey();
        List<Object> ids = new ArrayList<>();
        selectedRows.forEach(row -> ids.add(row.getPrimaryKeyValue()));
        QFilter[] selected = {new QFilter("id", "in", ids)};
        if ("refresh".equals(key)) {
            refreshList();
        } else if ("new".equals(key)) {
            FormShowParameter bill = new FormShowParameter();
            bill.setFormId(entityName);
            showForm(bill);
        } else if ("delete".equals(key)) {
            DataStore.delete(entityName, selected);
        } else if ("disable".equals(key) || "enable".equals(key)) {
            for (DynamicObject row : DataStore.query(entityName, selected, null, 0)) {
                row.set("enable", "enable".equals(key) ? "1" : "0");
                DataStore.save(entityName, row);
            }
        }
        return new OperationResult();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return currentRows;
    }

    @Override
    public ITreeListView getTreeListView() {
        return this;
    }

    @Override
    public ITreeModel getTreeModel() {
        return treeModel;
    }

    @Override
    public TreeView getTreeView() {
        return treeView;
    }

    /** Shows the tree model: the tree view's focus follows the model's current node. */
    @Override
    public void refreshTreeView() {
        treeView.getTreeState().setFocusNodeId(currentNodeId == null ? null : String.valueOf(currentNodeId));
    }

    /** The user selects rows of the list's page by their ids. */
    public void selectRows(Object... ids) {
        selectedRows.clear();
        for (Object id : ids) {
            selectedRows.add(currentRow(id));
        }
    }

    /** The user clicks a tree node: it gets the focus and the list shows its rows. */
    public void focusNode(String nodeId) {
        currentNodeId = nodeId;
        refreshTreeView();
        refreshList();
    }

    /** The user expands a tree node; gives the child nodes the plug-in handed back. */
    public List<TreeNode> expandNode(String nodeId) {
        RefreshNodeEvent event = new RefreshNodeEvent(this, nodeId);
        treePlugin().refreshNode(event);
        return event.getChildNodes();
    }

    /** The user clicks the link of a field in the row with that id. */
    public void clickHyperLink(String fieldName, Object id) {
        treePlugin().billListHyperLinkClick(new HyperLinkClickArgs(new BillListHyperLinkClickEvent(this, fieldName, currentRow(id))));
    }

    private ListSelectedRow currentRow(Object id) {
        return currentRows.stream().filter(row -> QFilter.normalize(id).equals(QFilter.normalize(row.getPrimaryKeyValue())))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("row " + id + " is not on the list's page"));
    }

    public DynamicObject[] getRows() {
        return rows;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public List<IListColumn> getColumns() {
        return columns;
    }
}
