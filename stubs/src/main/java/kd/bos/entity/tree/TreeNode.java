// Stand-in for the platform's TreeNode: a leaf has no children list.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    private final String parentid;
    private final String id;
    private final String text;
    private List<TreeNode> children;

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /** This node or the node below it that has the id, or null. */
    public TreeNode getTreeNode(String nodeId) {
        if (id.equals(nodeId)) {
            return this;
        }
        for (TreeNode child : children == null ? List.<TreeNode>of() : children) {
            TreeNode found = child.getTreeNode(nodeId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The depth of the node below this one, counted from level for this node; -1 when absent. */
    public int getNodeLevel(String nodeId, int level) {
        if (id.equals(nodeId)) {
            return level;
        }
        for (TreeNode child : children == null ? List.<TreeNode>of() : children) {
            int found = child.getNodeLevel(nodeId, level + 1);
            if (found >= 0) {
                return found;
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        return text + (children == null ? "" : children.toString());
    }
}
