/*
 * Drives the cost process-route list page: it trims and reads the filter panel, lays out list
 * columns, and handles toolbar items that open the sync-rule form, show the sync log and rule
 * lists, run a data upgrade, or start a route sync. A route sync needs the current user's saved
 * rule record of save type B. The accounting org comes from the createorg.id filter value that
 * filterContainerSearchClick caches in the page cache, so org 0 is used until a search with that
 * filter has run. itemClick resolves the production orgs and backfills missing sync times;
 * syncPdmProcessRoute then takes a distributed lock for the org and calls the remote sync service.
 * afterDoOperation writes an operation log after the management-transfer and control-strategy
 * operations.
 */
package kd.bd.macc.formplugin.bom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bd.macc.common.helper.AutoUpdateDataService;
import kd.bd.macc.common.helper.PermissionHelper;
import kd.bd.macc.common.utils.CadEmptyUtils;
import kd.bd.macc.common.utils.WriteLogUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class CadRouterListPlugin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(CadRouterListPlugin.class);

    /**
     * Toolbar item keys for the route sync and the rule form; registerListener subscribes both,
     * and itemClick matches on them.
     */
    public static final String BAR_SYNCROUTE = "syncpdmprocessroute";
    public static final String BAR_SYNCROUTERULE = "syncpdmprocessrouterule";
    private static final int LIST_INITIAL_CAPACITY = 10;

    /**
     * Kept from filterContainerInit so that filterContainerSearchClick can run the column pruning
     * again on the same args.
     */
    private FilterContainerInitArgs filterContainerInitArgs = null;
    /**
     * Operation-log service, looked up once per plugin instance and passed to WriteLogUtils in
     * afterDoOperation.
     */
    private ILogService logService;

    public CadRouterListPlugin() {
        logService = (ILogService)ServiceFactory.getService(ILogService.class);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(BAR_SYNCROUTE,BAR_SYNCROUTERULE);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        filterContainerInitArgs = args;
        // Removes every common filter column whose field path starts with manuorg. and uses the
        // iterator so that removing during the walk does not throw
        // ConcurrentModificationException.
        Iterator<FilterColumn> iterator = commonFilterColumns.iterator();
        while(iterator.hasNext()){
            FilterColumn filterColumn = iterator.next();
            String fieldName = filterColumn.getFieldName();
            if(fieldName.startsWith("manuorg.")){
                iterator.remove();
            }
        }

    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // Filter values are keyed by filter kind. Each custom-filter entry holds parallel
        // FieldName and Value lists, so index j in one belongs to index j in the other.
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        if(filterValues.containsKey("customfilter")){
            List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
            if(customfilter==null||customfilter.isEmpty()){
                return;
            }
            for(int i=0;i<customfilter.size();i++){
                Map<String, List<Object>> filter = customfilter.get(i);
                List<Object> listValue = filter.get("Value");
                List<Object> listFieldName = filter.get("FieldName");
                for (int j=0;j<listFieldName.size();j++){
                    String fieldName = (String)listFieldName.get(j);
                    switch (fieldName){
                        // Caches the chosen manufacturing org and re-runs filterContainerInit on
                        // the saved args, which strips the manuorg. columns again.
                        case "manuorg.id":
                            getPageCache().put("manuorg", (String)listValue.get(j));
                            getPageCache().put("filterFlag", "yes");
                            filterContainerInit(filterContainerInitArgs);
                            break;
                        case "createorg.id":
                            // The accounting org that the route sync reads back.
                            getPageCache().put("createOrg", (String)listValue.get(j));
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 点击同步工艺路线规则
        if(StringUtils.equals(BAR_SYNCROUTERULE, evt.getItemKey())){
            // Opens the rule form as a modal and passes the current user id as custom param user,
            // which CadRouterSyncRulePlugin reads to load and save that user's rule.
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("cad_routersyncrule");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCustomParam("user", RequestContext.get().getUserId());
            this.getView().showForm(fsp);
        }
        //同步工艺路线
        if(StringUtils.equals(BAR_SYNCROUTE,evt.getItemKey())){
            // Returns without any notification when the user lacks this permission item on
            // cad_router.
            if(!PermissionHelper.isPermItemPermission(RequestContext.get().getCurrUserId(),"cad_router","47156aff000000ac")){
                return;
            }
            List<Long> orgList = new ArrayList<>(LIST_INITIAL_CAPACITY);
            String createOrg = this.getPageCache().get("createOrg");
            // Org 0 is used when no createorg.id filter has been searched yet, for example on a
            // freshly opened page.
            long useOrgid = 0L;
            if(!CadEmptyUtils.isEmpty(createOrg)){
                useOrgid = Long.parseLong(createOrg);
            }
            // When getAllToOrg returns orgs for the accounting org, that list becomes orgList;
            // otherwise orgList stays the empty list created above.
            List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", useOrgid, false);
            if(!CadEmptyUtils.isEmpty(productOrgs)){
                orgList = productOrgs;
            }
            // The accounting org is appended when filterOrgDuty keeps it. For example, with
            // related orgs [11, 12] and org 10 kept, the sync receives [11, 12, 10].
            List<Long> useProOrg = OrgUnitServiceHelper.filterOrgDuty(Collections.singletonList(useOrgid), "04");
            if(!CadEmptyUtils.isEmpty(useProOrg)){
                orgList.add(useOrgid);
            }
            // If neither source produced an org, the user is told to maintain the entrusting
            // relationship between business units, and no sync runs.
            if(CollectionUtils.isEmpty(orgList)){
                getView().showErrorNotification(ResManager.loadKDString("当前核算组织未找到委托方生产组织，需要从系统云-基础服务-管控策略-业务单元间协作维护委托受托关系。","CadRouterListPlugin_0","bd-macc-formplugin",new Object[0]));
                return;
            }
            Long user = Long.valueOf(RequestContext.get().getUserId());
            if(CadEmptyUtils.isEmpty(user)){
                return;
            }
            // Looks for the same user and save-type B record that CadRouterSyncRulePlugin writes;
            // here only its existence is checked.
            QFilter userFilter = new QFilter("user", "=", user);
            QFilter saveTypeFilter = new QFilter("savetype", "=", "B");
            DynamicObject syncRule = QueryServiceHelper.queryOne("cad_syncrulesave", "isincrementsync,islatestaudittime,ismainprocroute,processtype,matfilter_tag", new QFilter[]
                    {userFilter, saveTypeFilter});

            // Runs before the rule check, so routes with an empty sync time are backfilled on
            // every sync click, even when the sync then stops for lack of a rule.
            updateDeal();

            if (syncRule == null) {
                getView().showTipNotification(ResManager.loadKDString("您还未设置同步制造工艺路线规则，请先在【更多】->【同步制造工艺路线规则】中设置后再进行同步。",
                        "CadRouterListPlugin_1",
                        "bd-macc-formplugin",new Object[0]));

                return;
            }
            // The list is refreshed after syncPdmProcessRoute returns, whatever the sync outcome,
            // because that method catches its own exceptions.
            syncPdmProcessRoute(useOrgid,orgList);
            getView().invokeOperation("refresh");
        }

        // This switch is reached on every click, after the two checks above; the sync item keys
        // fall through to default.
        switch (evt.getItemKey()) {
            case "showsynclog":
                showSyncLog();
                break;

            case "showsyncrule":
                showSyncRule();
                break;
            case "updatedata":
                // Runs the router data upgrade, refreshes the list, then shows success or failure
                // according to the returned flag.
                Boolean flag = AutoUpdateDataService.updateDataResult("router");
                getView().invokeOperation("refresh");
                String sucTip = ResManager.loadKDString("成功" ,"CadRouterListPlugin_9",
                        "bd-macc-formplugin",new Object[0]);
                String errTip = ResManager.loadKDString("失败" ,"CadRouterListPlugin_10",
                        "bd-macc-formplugin",new Object[0]);
                getView().showSuccessNotification(String.format(ResManager.loadKDString("数据升级%s。" ,"CadRouterListPlugin_2",
                                "bd-macc-formplugin",new Object[0]),
                        flag?sucTip:errTip));
                break;
            default:
                break;
        }
    }

    private void showSyncRule() {
        ListShowParameter fsp = new ListShowParameter();
        fsp.setBillFormId("cad_syncrouter_rule");
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(fsp);
    }

    /**
     * 设置初始排序
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // Orders by route number ascending and, within one number, puts the newest sync time
        // first.
        e.setOrderBy("number ASC,synctime DESC");
    }

    private void showSyncLog() {
        ListShowParameter fsp = new ListShowParameter();
        fsp.setBillFormId("cad_syncrouter_log");
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(fsp);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> listColumns = args.getListColumns();
        // Columns are matched on their toString() value. number and name are pinned in place,
        // while ismainprocess, materialgroup.name, enable and group.name are hidden.
        for (IListColumn column : listColumns) {
            switch (column.toString()) {
                case "number":
                    column.setFixed(true);
                    break;
                case "name":
                    column.setFixed(true);
                    break;
                case "ismainprocess":
                    column.setVisible(0);
                    break;
                case "materialgroup.name":
                    column.setVisible(0);
                    break;
                case "enable":
                    column.setVisible(0);
                    break;
                case "group.name":
                    column.setVisible(0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 管理权转让、变更控制策略记录日志
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if ("orgpermchange".equals(operateKey)) {
            // 管理权转让
            String message = operationResult == null ? "" : operationResult.getMessage();
            String opType = ResManager.loadKDString("管理权转让", "CadRouterListPlugin_3",
                    "bd-macc-formplugin",new Object[0]);
            String checkType = String.format(
                    ResManager.loadKDString("成本工艺路线管理权转让%s", "CadRouterListPlugin_11",
                            "bd-macc-formplugin",new Object[0]),
                    message);
            // Both branches log against cad_router, with the localized operation name as the type
            // and the operation message appended to a fixed prefix.
            WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, "cad_router");

        } else if ("bdctrlchange".equals(operateKey)) {
            // 变更控制策略
            String message = operationResult == null ? "" : operationResult.getMessage();
            String opType = ResManager.loadKDString("变更控制策略", "CadRouterListPlugin_5",
                    "bd-macc-formplugin",new Object[0]);
            String checkType = String.format(
                    ResManager.loadKDString("成本工艺路线变更控制策略%s", "CadRouterListPlugin_12",
                            "bd-macc-formplugin",new Object[0]),
                    message);
            WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, "cad_router");
        }
    }

    private void syncPdmProcessRoute(Long orgId,List<Long> manuOrgs) {
        // The lock key includes the accounting org, so two syncs for the same org exclude each
        // other while syncs for different orgs can run at once.
        String lockId = "CostRouterOperExecutor" + orgId;
        DLock lock = DLock.create(lockId,
                ResManager.loadKDString("成本工艺路线同步锁", "CadRouterListPlugin_13",
                        "bd-macc-formplugin",new Object[0]));
        // If the lock is not obtained, the user is told a sync is already running for this org,
        // and the remote service is not called.
        boolean isLocked = lock.tryLock();
        if (!isLocked) {
            getView().showErrorNotification(ResManager.loadKDString("当前核算组织正在进行同步制造工艺路线，请稍后执行。", "CadRouterListPlugin_14",
                    "bd-macc-formplugin",new Object[0]));
            return;
        }
        // Each call gets a fresh progress id, which is passed to the remote service together with
        // the orgs.
        String progressId = UUID.randomUUID().toString();
        Map<String, String> resultMsgMap = new HashMap<>(16);
        try {
            // Remote doSyncRoute receives the accounting org, the production org list and the
            // progress id, and returns a message map; an empty map ends without any notification.
            resultMsgMap = (Map<String, String>)DispatchServiceHelper.invokeBizService("macc",
                    "cad", "CadBomRouteSyncService", "doSyncRoute", new Object[] {orgId,manuOrgs, progressId});
            if (CadEmptyUtils.isEmpty(resultMsgMap)) {
                return;
            }
            // Keys are checked in a fixed order: error, then status fail with its tip, then a
            // serialized OperationResult under msg, then a plain tip shown as success. For
            // example, a map holding both error and msg shows only the error.
            if (resultMsgMap.containsKey("error")) {
                getView().showErrorNotification(resultMsgMap.get("error"));
            } else if ("fail".equals(resultMsgMap.get("status"))) {
                getView().showTipNotification(resultMsgMap.get("tip"));
            } else if (resultMsgMap.containsKey("msg")) {
                String operateResultStr = resultMsgMap.get("msg");
                OperationResult operateResult =
                        SerializationUtils.fromJsonString(operateResultStr, OperationResult.class);
                this.getView().showOperationResult(operateResult);
            } else if (resultMsgMap.containsKey("tip")) {
                getView().showSuccessNotification(resultMsgMap.get("tip"));
            }
        } catch (Exception e) {
            logger.error("调用微服务-同步制造BOM报错：", e);
            getView().showErrorNotification(ResManager.loadKDString("调用微服务-同步制造工艺路线失败",
                    "CadRouterListPlugin_15","bd-macc-formplugin",
                    new Object[0]));
        } finally {
            // Releasing in finally means an exception or an early return does not leave the org's
            // lock held.
            if (lock != null) {
                lock.close();
            }
        }
    }

    /**
     * Loads every cad_router whose synctime is null, copies its createtime into synctime and saves
     * them, so each route has a sync time for the list ordering.
     */
    private void updateDeal() {
        // 同步时间数据为空的进行更新
        QFilter qFilter = new QFilter("synctime", "is null", null);
        DynamicObject[] routes = BusinessDataServiceHelper.load("cad_router","synctime,createtime",new QFilter[]{qFilter});
        for (DynamicObject route : routes) {
            // 设置为同步时间
            route.set("synctime", route.get("createtime"));
        }
        SaveServiceHelper.update(routes);
    }

}
