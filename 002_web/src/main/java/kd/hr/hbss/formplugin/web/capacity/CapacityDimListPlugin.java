/*
 * Drives a tree-plus-list page for capacity dimensions: CapacityDictionaryService builds the
 * dimension tree, and picking a node filters the list to that dimension or, when "iscontainlower"
 * is ticked, to the rows tied to its descendant ids. New dimensions are added from the tree's
 * "tblnew" button after a permission check, and existing ones open from the number hyperlink; both
 * open a modal "hbss_capacitygroup" form whose close callback rebuilds the tree and focuses the
 * returned "handleDimNodeId". Deleting or disabling a dimension that has children is intercepted
 * and a confirm is shown, and confirmCallBack finishes the work. For delete, it adds the
 * descendant ids to the selected rows and re-invokes "delete". For disable, it sets "enable" to 0
 * on the descendant records directly. After delete, disable or enable, afterDoOperation refreshes
 * the list or rebuilds the tree while keeping the focused node.
 */
package kd.hr.hbss.formplugin.web.capacity;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbss.bussiness.service.hrbu.capacity.CapacityDictionaryService;
import kd.hr.hbss.bussiness.servicehelper.CapacityDimServiceHelper;
import kd.hr.hbss.common.constants.CapacityItemConstants;

/**
 * <h1>
 *     能力素质维度-列表插件
 * </h1>
 */
public class CapacityDimListPlugin extends StandardTreeListPlugin implements CapacityItemConstants {

    private static final Log LOGGER = LogFactory.getLog(CapacityDimListPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * Builds the whole dimension tree into the tree model through the service, then shows the
     * "iscontainlower" checkbox that buildTreeListFilter reads.
     */
    public void initializeTree(EventObject evt) {
        CapacityDictionaryService.intiCapacityDimTree(this.getTreeModel(), (IListView)this.getView());
        this.getView().setVisible(true, new String[] {"iscontainlower"});
    }

    /**
     * A caller can pass "focusDimNodeId" in the show parameters to preselect a node; the param is
     * set back to null after use, so a later call on the same show parameter finds null and leaves
     * the focus alone.
     */
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if(null != customParams.get("focusDimNodeId")){
            this.getTreeModel().setCurrentNodeId(customParams.get("focusDimNodeId"));
            this.getView().getFormShowParameter().setCustomParam("focusDimNodeId", null);
            this.getTreeListView().refreshTreeView();
        }
    }

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        //初始化树的工具栏按钮
        CapacityDictionaryService.hiddenTreeViewBtn((IListView)this.getView());
        // Shown again here after the service hides the tree view buttons, so the checkbox stays
        // visible once the toolbar is set up.
        this.getView().setVisible(true, new String[] {"iscontainlower"});
    }

    /**
     * Ticking or clearing "iscontainlower" re-invokes "refresh", so the list reloads with the
     * filter built from the new flag value.
     */
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        if("iscontainlower".equals(name)){
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        //树的新增按钮
        super.click(evt);
        // Only the tree's "tblnew" button is handled; the user must hold the given permission item
        // on "hbss_capacitygroup" under app "tdcs", or an error notification is shown and no form
        // opens.
        if(HRStringUtils.equals(evt.getItemKey(), "tblnew")){
            long currUserId = RequestContext.get().getCurrUserId();
            boolean hasNewPerm = PermissionServiceHelper.checkPermission(currUserId, "tdcs", "hbss_capacitygroup", "47156aff000000ac");
            if(hasNewPerm){
                openNewDim();
            }else{
                this.getView().showErrorNotification(ResManager.loadKDString("无“能力素质维度“的“新增”权限，请联系管理员。", "CapacityDimListPlugin_8", "hrmp-hbss-formplugin", new Object[0]));
            }
        }
    }

    /**
     * On the "bos_templatetreelist" page, a click on the "number" link is cancelled and the row
     * opens in the modal dimension form instead; the cast expects the row's primary key to be a
     * Long.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        HyperLinkClickEvent hlcEvt = args.getHyperLinkClickEvent();
        if (StringUtils.equals("number", hlcEvt.getFieldName()) && "bos_templatetreelist".equals(getView().getEntityId())) {
            args.setCancel(Boolean.TRUE);
            Long id = (Long)((BillListHyperLinkClickEvent)hlcEvt).getCurrentRow().getPrimaryKeyValue();
            showDimInfos(id);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Both the new-dimension form and the edit form report back here; other action ids are
        // left to the base class.
        if("openNewDim".equals(event.getActionId())
                ||"openModifyDim".equals(event.getActionId())){
            Object returnData = event.getReturnData();
            if (null != returnData && returnData instanceof Map) {
                Map returnDataMap = (HashMap)returnData;
                // The tree is rebuilt only when the child form returned "handleDimNodeId", which
                // is the node to focus next.
                if (null != returnDataMap && null != returnDataMap.get("handleDimNodeId")) {
                    CapacityDictionaryService.intiCapacityDimTree(this.getTreeModel(), (IListView)this.getView());
                    this.getTreeListView().refreshTreeView();
                    // The focus is set only after the rebuilt tree has been drawn, and the tree is
                    // refreshed a second time so the focused node shows.
                    this.getTreeModel().setCurrentNodeId(String.valueOf(returnDataMap.get("handleDimNodeId")));
                    this.getTreeListView().refreshTreeView();
                }
            }
        }
    }

    @Override
    public void refreshNode(RefreshNodeEvent evt) {
        super.refreshNode(evt);
        // The service loads the node's children after the standard handling has run.
        CapacityDictionaryService.refreshDimTreeNode(evt, this.getTreeModel(), (IListView)this.getView());
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent nodeEvent) {
        super.buildTreeListFilter(nodeEvent);
        //获取当前选中节点
        String currNodeId = nodeEvent.getNodeId().toString();
        // "-1" is the tree root, so no filter is added there; with the default conditions
        // cancelled below, the list is then unfiltered.
        if(!"-1".equals(currNodeId)){
            DynamicObject dataEntity = this.getView().getModel().getDataEntity();
            boolean isContainLower = dataEntity.getBoolean("iscontainlower");
            if(isContainLower){
                //包含下级维度
                Set<Long> nodeIdList = CapacityDictionaryService.getCurrNodeAllChildrenIds(currNodeId);
                if(!CollectionUtils.isEmpty(nodeIdList)){
                    QFilter qFilter = new QFilter("parentdim", "in",nodeIdList);
                    QFilter dimFilter =new QFilter("id","in",nodeIdList);
                    qFilter.or(dimFilter);
                    nodeEvent.addQFilter(qFilter);
                }
            }else{
                // Without lower levels, only the row whose id equals the node id matches; the node
                // id must parse as a long.
                QFilter dimFilter =new QFilter("id","=",Long.valueOf(currNodeId));
                nodeEvent.addQFilter(dimFilter);
            }
        }
        //取消加载系统默认条件
        nodeEvent.setCancel(true);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // "new" from the list toolbar never runs; adding goes through the tree's "tblnew" button.
        if("new".equals(operateKey)){
            //列表新增取消，走树的新增
            args.setCancel(Boolean.TRUE);
        }else if("delete".equals(operateKey)){
        }else if("disable".equals(operateKey)){
            //禁用
            disableParentDim(args);
        }else if("enable".equals(operateKey)){
            //启用
            int currPageAllRowCount = this.getCurrentListAllRowCollection().size();
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            Set<String> idStrSet = new HashSet<>(selectedRows.size());
            for (ListSelectedRow selectedRow : selectedRows) {
                idStrSet.add(String.valueOf(selectedRow.getPrimaryKeyValue()));
            }
            formOperate.getOption().setVariableValue("selectAllCurrPageRowIds", SerializationUtils.toJsonString(idStrSet));
            if(selectedRows.size() == currPageAllRowCount){
                formOperate.getOption().setVariableValue("isSelectAllCurrPageRow", "1");
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // A delete click may be cancelled by deleteParentDim, which instead shows a confirm that
        // confirmCallBack handles.
        String operationKey = evt.getOperationKey();
        if("delete".equals(operationKey)){
            deleteParentDim(evt);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        //树结构删除父级维度，给提示，是否确认继续删除子维度
        String callBackId = evt.getCallBackId();
        // Reached only after deleteParentDim cancelled the click and the user answered Yes.
        if("deleteAllSelectCapDimConfirm".equals(callBackId)){
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                TreeNode root = this.getTreeModel().getRoot();
                String selectNodeId = String.valueOf(this.getTreeModel().getCurrentNodeId());
                TreeNode selectTreeNode = root.getTreeNode(selectNodeId);
                // The focus moves to the parent before the records go, so afterDoOperation starts
                // from a node that is still in the tree.
                this.getTreeModel().setCurrentNodeId(selectTreeNode.getParentid());
                //要删除得子维度id集合
                Set<Long> allChildrenIds = CapacityDictionaryService.getCurrNodeAllChildrenIds(selectNodeId);
                //收集选中行，供删除操作使用
                ListSelectedRowCollection selectedRows = this.getSelectedRows();
                for (Iterator<Long> iterator = allChildrenIds.iterator(); iterator.hasNext(); ) {
                    ListSelectedRow selectedRow = new ListSelectedRow();
                    selectedRow.setPrimaryKeyValue(iterator.next());
                    selectedRows.add(selectedRow);
                }
                // The view is updated before re-invoking "delete", so the operation runs with the
                // selection extended by the descendant ids.
                this.getView().updateView();
                this.getView().invokeOperation("delete");
            }
        }else if("disableAllSelectCapDimConfirm".equals(callBackId)){
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                ListSelectedRowCollection selectedRows = this.getSelectedRows();
                String bestAboveNodeId = null;
                // With no selected rows this id stays null and the update below is skipped.
                if(selectedRows.size() == 1){
                    ListSelectedRow selectedRow = selectedRows.get(0);
                    bestAboveNodeId = String.valueOf(selectedRow.getPrimaryKeyValue());
                }
                if(selectedRows.size() > 1){
                    //找出选中行中层级最高的维度
                    TreeNode root = CapacityDictionaryService.buildAllDimTreeRoot(true,true);
                    TreeNode bestAboveNode = root.getTreeNode(String.valueOf(selectedRows.get(0).getPrimaryKeyValue()));
                    for(int i = 0; i < selectedRows.size(); i++){
                        ListSelectedRow selectedRow = selectedRows.get(i);
                        TreeNode currTreeNode = root.getTreeNode(String.valueOf(selectedRow.getPrimaryKeyValue()));
                        int currTreeNodeLevel = root.getNodeLevel(currTreeNode.getId(), 0);
                        int bestAboveNodeLevel = root.getNodeLevel(bestAboveNode.getId(), 0);
                        if(currTreeNodeLevel< bestAboveNodeLevel){
                            bestAboveNode = currTreeNode;
                        }
                    }
                    bestAboveNodeId = bestAboveNode.getId();
                }
                if(null != bestAboveNodeId) {
                    // Every selected dimension and every dimension under it has "enable" set to 0 and
                    // is saved straight through the helper, because disableParentDim cancelled the
                    // normal "disable" operation before showing this confirm.
                    Set<Long> allChildrenIds = new HashSet<>();
                    // Descendant ids of every selected row are merged into one set, so overlapping
                    // subtrees are updated only once.
                    for (ListSelectedRow selectedRow : selectedRows) {
                        allChildrenIds.addAll(CapacityDictionaryService.getCurrNodeAllChildrenIds(String.valueOf(selectedRow.getPrimaryKeyValue())));
                    }
                    HRBaseServiceHelper capDimHelper=new HRBaseServiceHelper("hbss_capacitygroup");
                    // Only the "enable" field is loaded; each record is set to 0 and the whole
                    // array is saved in one updateDatas call.
                    DynamicObject [] needUpdateDims = capDimHelper.query("enable", new QFilter[]{new QFilter("id","in",allChildrenIds)});
                    for (DynamicObject needUpdateDim : needUpdateDims) {
                        needUpdateDim.set("enable", 0);
                    }
                    capDimHelper.updateDatas(needUpdateDims);
                    //刷新列表
                    this.getView().invokeOperation("refresh");
                    this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "CapacityDimListPlugin_6", "hrmp-hbss-formplugin", new Object[0]));
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate formOperate = (FormOperate)afterDoOperationEventArgs.getSource();
        String operateKey = formOperate.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // If the current node has no children left and the delete succeeded, focus steps up to
        // that node's parent before the list refreshes. For example, after deleting a focused
        // leaf, its parent becomes current; otherwise the focus stays.
        if("delete".equals(operateKey)){
            ITreeModel treeModel = this.getTreeModel();
            String currNodeId = String.valueOf(treeModel.getCurrentNodeId());
            TreeNode currNode = treeModel.getRoot().getTreeNode(currNodeId);
            if(CollectionUtils.isEmpty(currNode.getChildren()) && operationResult.isSuccess()){
                treeModel.setCurrentNodeId(currNode.getParentid());
                this.getView().invokeOperation("refresh");
            }else{
                this.getView().invokeOperation("refresh");
            }
        }else if("disable".equals(operateKey)|| "enable".equals(operateKey)){
            //禁用或则启用
            Object currentNodeId = this.getTreeModel().getCurrentNodeId();
            CapacityDictionaryService.intiCapacityDimTree(this.getTreeModel(), (IListView)this.getView());
            this.getTreeListView().refreshTreeView();
            this.getTreeModel().setCurrentNodeId(String.valueOf(currentNodeId));
            this.getTreeListView().refreshTreeView();
        }
    }

    private void checkAndSetDefaultDim(BeforeDoOperationEventArgs args, String operateKey) {
    }

    /**
     * 
     * <h2>打开能力素质维度新增页面</h2>
     *
     *
     */
    private void openNewDim() {
        //打开能力素质维度新增页面
        BaseShowParameter showParam = new BaseShowParameter();
        showParam.setFormId("hbss_capacitygroup");
        // The parent preset comes from the tree's focused node, not from the list selection.
        String selectDimNodeId = this.getTreeListView().getTreeView().getTreeState().getFocusNodeId();
        //新增不支持禁用状态下的父维度作为上级
        if( null != selectDimNodeId && !"-1".equals(selectDimNodeId)) {
            DynamicObject selectDim = CapacityDimServiceHelper.queryCapacityDim("enable", Long.parseLong(selectDimNodeId));
            // The focused node is passed as "selectDimNodeId" only when its "enable" value is "1";
            // otherwise, or at the root "-1", the form opens with no preset parent.
            if (null != selectDim && "1".equals(selectDim.getString("enable"))) {
                showParam.setCustomParam("selectDimNodeId", selectDimNodeId);
            }
        }
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        // The "openNewDim" callback lets closedCallBack rebuild the tree and focus the dimension
        // the form reports.
        showParam.setCloseCallBack(new CloseCallBack(this, "openNewDim"));
        this.getView().showForm(showParam);
    }

    private void showDimInfos(Long pkId) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("hbss_capacitygroup");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setPkId(pkId);
        // Closing with "openModifyDim" goes through the same tree rebuild as the new-dimension
        // form.
        showParameter.setCloseCallBack(new CloseCallBack(this, "openModifyDim"));
        this.getView().showForm(showParameter);
    }

    /**
     *
     * <h2>删除父维度</h2>
     *
     * @param evt 列表事件对象
     */
    private void deleteParentDim(BeforeItemClickEvent evt) {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // Only a single selected row that is also the focused tree node, and whose node has a
        // non-null child list, is intercepted; any other selection lets the delete click run
        // normally.
        if(selectedRows.size() == 1){
            String selectNodeId = String.valueOf(this.getTreeModel().getCurrentNodeId());
            TreeNode selectTreeNode = this.getTreeModel().getRoot().getTreeNode(selectNodeId);
            ListSelectedRow selectedRow = selectedRows.get(0);
            if(StringUtils.equals(selectNodeId, String.valueOf(selectedRow.getPrimaryKeyValue())) && null != selectTreeNode.getChildren()){
                Set<Long> allChildrenIds = CapacityDictionaryService.getCurrNodeAllChildrenIds(selectNodeId);
                //校验是否关联能力项
                HRBaseServiceHelper capItemHelper=new HRBaseServiceHelper("hbss_capacityitem");
                // The whole id set is checked against capacity items by "group.id", so a link to
                // any dimension in the set blocks the delete and cancels the click.
                if (capItemHelper.isExists(new QFilter[] { new QFilter("group.id", "in", allChildrenIds) })) {
                    this.getView().showErrorNotification(ResManager.loadKDString("维度或其下级维度已关联能力项，不能删除。", "CapacityDimListPlugin_9", "hrmp-hbss-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                String textOne = ResManager.loadKDString("将删除", "CapacityDimListPlugin_2", "hrmp-hbss-formplugin", new Object[0]);
                String textTwo = ResManager.loadKDString("维度及其下级所有维度，是否继续？", "CapacityDimListPlugin_3", "hrmp-hbss-formplugin", new Object[0]);
                this.getView().showConfirm(textOne + selectTreeNode.getText() +textTwo, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                        new ConfirmCallBackListener("deleteAllSelectCapDimConfirm"));
                // The click is cancelled after the confirm is shown; the delete itself runs from
                // confirmCallBack when the user answers Yes.
                evt.setCancel(true);
            }
        }
    }

    private void disableParentDim(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // For one row, the node is looked up in the tree model already loaded on the page. The
        // confirm is shown only if the node has a non-null child list and the dimension is
        // currently enabled ("1"); otherwise the normal disable runs.
        if(selectedRows.size() == 1){
            ListSelectedRow selectedRow = selectedRows.get(0);
            TreeNode selectTreeNode = this.getTreeModel().getRoot().getTreeNode(String.valueOf(selectedRow.getPrimaryKeyValue()));
            if(null != selectTreeNode && null != selectTreeNode.getChildren()){
                DynamicObject selectDim = CapacityDimServiceHelper.queryCapacityDim("enable", Long.parseLong(String.valueOf(selectedRow.getPrimaryKeyValue())));
                if("1".equals(selectDim.getString("enable"))){
                    String textOne = ResManager.loadKDString("维度已有下级维度，此次将会禁用所有下级维度，是否继续？", "CapacityDimListPlugin_7", "hrmp-hbss-formplugin", new Object[0]);
                    this.getView().showConfirm(selectTreeNode.getText() + textOne, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                            new ConfirmCallBackListener("disableAllSelectCapDimConfirm"));
                    args.setCancel(true);
                }
            }
        }
        if(selectedRows.size() > 1){
            // For several rows, the full dimension tree is built so each selected row can be found
            // even when its node is not in the loaded model. Rows whose node has a non-null child
            // list are collected, and the enabled state is not checked here.
            TreeNode root = CapacityDictionaryService.buildAllDimTreeRoot(true,true);
            List<ListSelectedRow> existsChildrenRows = new ArrayList<>();
            for(int i = 0; i < selectedRows.size(); i++){
                ListSelectedRow selectedRow = selectedRows.get(i);
                TreeNode selectTreeNode = root.getTreeNode(String.valueOf(selectedRow.getPrimaryKeyValue()));
                if(null != selectTreeNode && null != selectTreeNode.getChildren()){
                    existsChildrenRows.add(selectedRow);
                }
            }
            if(!CollectionUtils.isEmpty(existsChildrenRows)){
                StringBuffer textSb = new StringBuffer();
                for(int i = 0; i < existsChildrenRows.size(); i++){
                    ListSelectedRow selectedRow =existsChildrenRows.get(i);
                    // Names are comma-joined with no trailing comma. For example, rows A, B and C
                    // give "A,B,C", and a single row gives just "A".
                    if(i != (existsChildrenRows.size() - 1) && existsChildrenRows.size() != 1){
                        textSb.append(selectedRow.getName()).append(",");
                    }else{
                        textSb.append(selectedRow.getName());
                    }
                }
                String textOne = ResManager.loadKDString("维度已有下级维度，此次将会禁用所有下级维度，是否继续？", "CapacityDimListPlugin_7", "hrmp-hbss-formplugin", new Object[0]);
                this.getView().showConfirm(textSb + textOne, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                        new ConfirmCallBackListener("disableAllSelectCapDimConfirm"));
                // The standard disable is cancelled whenever any selected row has children;
                // confirmCallBack then disables the selected dimensions and every dimension under
                // them.
                args.setCancel(true);
            }
        }
    }

}
