// Stand-in for the platform's TreeView control.
package kd.bos.form.control;

public class TreeView extends Control {
    private final TreeState treeState = new TreeState();

    public TreeView(String key) {
        super(key);
    }

    public TreeState getTreeState() {
        return treeState;
    }
}
