package kd.hr.hbss.bussiness.service.hrbu.capacity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 能力素质维度树
 */
public class CapacityDictionaryService {

    private static final String ROOT_NODE_ID = "-1";
    private static final String HBSS_CAPACITYGROUP = "hbss_capacitygroup";

    /**
     * Builds the tree of every dimension under the root node "-1" and puts it in the tree model.
     */
    public static void intiCapacityDimTree(ITreeModel treeModel, IListView listView) {
        treeModel.setRoot(buildAllDimTreeRoot(true, true));
    }

    /**
     * Hands back the children of the node being expanded.
     */
    public static void refreshDimTreeNode(RefreshNodeEvent evt, ITreeModel treeModel, IListView listView) {
        TreeNode treeNode = treeModel.getRoot().getTreeNode(String.valueOf(evt.getNodeId()));
        evt.setChildNodes(treeNode == null ? null : treeNode.getChildren());
    }

    /**
     * 隐藏树自带的工具栏按钮，新增走"tblnew"
     */
    public static void hiddenTreeViewBtn(IListView listView) {
        listView.setVisible(false, new String[] {"btnnew", "btnedit", "btndel"});
    }

    /**
     * The node's own id and the ids of every dimension below it; the root "-1" is no dimension.
     */
    public static Set<Long> getCurrNodeAllChildrenIds(String nodeId) {
        Set<Long> ids = new HashSet<>();
        collectIds(buildAllDimTreeRoot(true, true).getTreeNode(nodeId), ids);
        return ids;
    }

    private static void collectIds(TreeNode treeNode, Set<Long> ids) {
        if (treeNode == null) {
            return;
        }
        if (!ROOT_NODE_ID.equals(treeNode.getId())) {
            ids.add(Long.valueOf(treeNode.getId()));
        }
        if (treeNode.getChildren() != null) {
            treeNode.getChildren().forEach(child -> collectIds(child, ids));
        }
    }

    /**
     * The tree of the dimensions, linked by parentdim, under the root node "-1".
     *
     * @param containDisable also the disabled dimensions
     * @param containLower   also the lower levels; otherwise the first level only
     */
    public static TreeNode buildAllDimTreeRoot(boolean containDisable, boolean containLower) {
        TreeNode root = new TreeNode("", ROOT_NODE_ID, ResManager.loadKDString("全部", "CapacityDictionaryService_0", "hrmp-hbss-business"));
        QFilter[] filters = containDisable ? null : new QFilter[] {new QFilter("enable", "=", "1")};
        DynamicObject[] dims = new HRBaseServiceHelper(HBSS_CAPACITYGROUP).query("id,name,parentdim", filters, "number");
        Map<String, TreeNode> nodeMap = new HashMap<>(dims.length);
        for (DynamicObject dim : dims) {
            long parentId = dim.getLong("parentdim.id");
            String parentNodeId = parentId == 0L ? ROOT_NODE_ID : String.valueOf(parentId);
            nodeMap.put(dim.getString("id"), new TreeNode(parentNodeId, dim.getString("id"), dim.getString("name")));
        }
        for (DynamicObject dim : dims) {
            TreeNode treeNode = nodeMap.get(dim.getString("id"));
            TreeNode parentNode = ROOT_NODE_ID.equals(treeNode.getParentid()) ? root : nodeMap.get(treeNode.getParentid());
            // 上级维度未查出（如已禁用）时不挂到树上
            if (parentNode == root || (containLower && parentNode != null)) {
                parentNode.addChild(treeNode);
            }
        }
        return root;
    }
}
