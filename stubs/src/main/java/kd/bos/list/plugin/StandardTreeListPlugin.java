// Stand-in for the platform's StandardTreeListPlugin: tree list events, the tree model and tree view.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;

public class StandardTreeListPlugin extends AbstractListPlugin {
    public ITreeModel getTreeModel() {
        return getTreeListView().getTreeModel();
    }

    public ITreeListView getTreeListView() {
        return ((IListView) getView()).getTreeListView();
    }

    public void initializeTree(EventObject e) {
    }

    public void initTreeToolbar(EventObject e) {
    }

    public void refreshNode(RefreshNodeEvent evt) {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent evt) {
    }
}
