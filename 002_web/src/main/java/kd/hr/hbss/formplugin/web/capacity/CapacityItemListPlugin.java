/*
 * Drives the capacity item list, which sits beside a capacity dimension tree. Building and
 * refreshing the tree, and hiding its view button, are handed to CapacityDictionaryService.
 * Selecting a node filters the list by group, and includes the node's whole subtree when
 * iscontainlower is checked; changing that field triggers a refresh. setFilter adds a data
 * permission rule in the F7 list and drops the version filters in history view. Before each
 * operation, the page cache entry selectDimNodeId is set or cleared for later use by the new-item
 * flow.
 */
package kd.hr.hbss.formplugin.web.capacity;

import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.newhismodel.HisModelGroupCommonPlugin;
import kd.hr.hbss.bussiness.service.hrbu.capacity.CapacityDictionaryService;
import kd.hr.hbss.bussiness.servicehelper.CapacityDimServiceHelper;

public class CapacityItemListPlugin extends HisModelGroupCommonPlugin {
    /**
     * Holds the column keys that are removed when the list is opened in history-version mode.
     */
    private final Set<String> REMOVE_COLS = Sets.newHashSet();

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String option = (String) formShowParameter.getCustomParam("option");
        // Columns are filtered only when the form was opened with the custom param option set to
        // showhisversion.
        if (HRStringUtils.equals(option, "showhisversion")) {
            List<IListColumn> listColumns = args.getListColumns();
            listColumns.removeIf(column -> REMOVE_COLS.contains(column.getListFieldKey()));
        }
    }

    @Override
    public void initializeTree(EventObject evt) {
        CapacityDictionaryService.intiCapacityDimTree(getTreeModel(), (IListView) getView());
    }

    @Override
    public void refreshNode(RefreshNodeEvent evt) {
        CapacityDictionaryService.refreshDimTreeNode(evt, getTreeModel(), (IListView) getView());
    }

    @Override
    public void buildTreeListFilter(final BuildTreeListFilterEvent nodeEvent) {
        super.buildTreeListFilter(nodeEvent);
        // The node id is compared as a string, where "-1" is the root.
        String currNodeId = nodeEvent.getNodeId().toString();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        boolean isContainLower = dataEntity.getBoolean("iscontainlower");
        // 判断是否选中包含下级
        if (isContainLower) {
            // 判断是否选中根节点，如果为根节点（即“-1”），则不处理
            if (!"-1".equals(currNodeId)) {
                // With include-lower on, an item matches when either its group id or its own id is
                // in the node's subtree id set. An empty set adds no filter.
                Set<Long> nodeIdList = CapacityDictionaryService.getCurrNodeAllChildrenIds(currNodeId);
                if (!CollectionUtils.isEmpty(nodeIdList)) {
                    QFilter qFilter = new QFilter("group.id", "in", nodeIdList);
                    QFilter dimFilter = new QFilter("id", "in", nodeIdList);
                    qFilter.or(dimFilter);
                    nodeEvent.addQFilter(qFilter);
                }
            }
        } else {
            // Without include-lower, only items whose group is the selected node are shown. For
            // the root, this becomes group.id = -1.
            QFilter dimFilter = new QFilter("group.id", "=", Long.valueOf(currNodeId));
            nodeEvent.addQFilter(dimFilter);
        }
        nodeEvent.setCancel(true);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // This runs for every operation, so the cached node id is cleared before any operation
        // other than a qualifying "new".
        cacheSelectDim(operateKey);
    }

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        CapacityDictionaryService.hiddenTreeViewBtn((IListView) this.getView());
    }

    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        // 如果是包含下级，刷新列表
        if ("iscontainlower".equals(name)) {
            // Refreshing re-runs buildTreeListFilter, which reads the new iscontainlower value.
            getView().invokeOperation("refresh");
        }
    }
    @Override
    public void setFilter(SetFilterEvent event) {
        List<QFilter> qFilters = event.getQFilters();
        // Only the F7 tree list gets the permission rule. The rule is fetched from the hrcs
        // service for the current user, the tdcs app and hbss_capacityitem, and a null result adds
        // nothing.
        if ("hbp_histemplatetreelistf7".equals(this.getView().getEntityId())) {
            long currUserId = RequestContext.get().getCurrUserId();
            String appId = AppMetadataCache.getAppInfo("tdcs").getId();
            QFilter dataRuleFilter = (QFilter) HRMServiceHelper.invokeHRMPService("hrcs","IHRCSDataPermissionService","getDataRule", new Object[]{currUserId, appId, "hbss_capacityitem", "47150e89000000ac", null});
            if (null != dataRuleFilter) {
                qFilters.add(dataRuleFilter);
            }
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // In history-item view, the datastatus and iscurrentversion filters are removed so that
        // every version is listed. Removing through the iterator avoids a
        // ConcurrentModificationException on the list.
        if ("showHisItemValue".equals(formShowParameter.getCustomParam("showHisItemKey"))) {
            Iterator<QFilter> iterator = qFilters.iterator();
            while (iterator.hasNext()) {
                String property = iterator.next().getProperty();
                if ("datastatus".equals(property) || "iscurrentversion".equals(property)) {
                    iterator.remove();
                }
            }
        }
    }

    private void cacheSelectDim(String operateKey) {
        // 仅主列表需要进行此处理
        if (!"bos_templatetreelist".equals(this.getView().getEntityId())) {
            return;
        }
        Object currentNodeId = this.getTreeModel().getCurrentNodeId();
        IPageCache pageCache = this.getView().getPageCache();
        // 点击新增且未选中根节点
        if ("new".equals(operateKey) && !"-1".equals(currentNodeId)) {
            // 查询当前维度值对应的维度
            DynamicObject selectDim = CapacityDimServiceHelper.queryCapacityDim("enable,status", Long.parseLong(String.valueOf(currentNodeId)));
            // 按维度的启用状态和数据状态判断是否缓存当前选中的维度节点
            String dataEnable = selectDim.getString("enable");
            String dataStatus = selectDim.getString("status");
            // An enable value of "10" or "0", or a status of "A" or "B", clears the cached node
            // instead of storing its id.
            if ("10".equals(dataEnable) || "0".equals(dataEnable) || "A".equals(dataStatus) || "B".equals(dataStatus)) {
                pageCache.put("selectDimNodeId", null);
            } else {
                pageCache.put("selectDimNodeId", String.valueOf(currentNodeId));
            }
        } else {
            pageCache.put("selectDimNodeId", null);
        }
    }

}
