/*
 * Modal form where a user sets their route-sync rule: incremental-sync, latest-audit-time and
 * main-route flags, a process type, and a material filter built on bd_material. On new data it
 * reads the user id from custom param user, loads that user's cad_syncrulesave record with save
 * type B, and restores the fields and filter grid from it. The confirm button writes the values
 * back to the same record, creating one when none exists, then returns the serialized filter to
 * the opener and closes the form. Without a user param nothing is loaded or saved, but confirm
 * still returns the filter.
 */
package kd.bd.macc.formplugin.bom;

import java.util.EventObject;
import java.util.Map;

import kd.bd.macc.common.helper.FilterHelper;
import kd.bd.macc.common.utils.CadEmptyUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 同步制造工艺路线规则设置
 */
public class CadRouterSyncRulePlugin extends AbstractFormPlugin implements ClickListener {

    private static final String FILTERGRIDAP = "filtergridap";
    private static final String BTNOK = "btnok";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the confirm button is registered here; click still checks the source key before
        // acting.
        Button confirm = (Button)this.getView().getControl(BTNOK);
        confirm.addClickListener(this);
    }

    public void afterCreateNewData(EventObject e) {
        // Binds the grid to bd_material fields first; a saved condition is applied to it at the
        // end of this method.
        FilterHelper.initFilterGrid(this.getView(), "bd_material", FILTERGRIDAP);
        FilterGrid filterGrid = (FilterGrid)this.getView().getControl(FILTERGRIDAP);
        Long user = getUser();
        if(CadEmptyUtils.isEmpty(user)){
            return;
        }
        // 获取保存值并还原
        QFilter userFilter = new QFilter("user", "=", user);
        QFilter saveTypeFilter = new QFilter("savetype", "=", "B");
        DynamicObject syncRule = QueryServiceHelper.queryOne("cad_syncrulesave", "isincrementsync,islatestaudittime,ismainprocroute,processtype,matfilter_tag", new QFilter[]
                {userFilter, saveTypeFilter});

        if (syncRule == null) {
            return;
        }
        getModel().setValue("isincrementsync", syncRule.getBoolean("isincrementsync"));
        getModel().setValue("islatestaudittime", syncRule.getBoolean("islatestaudittime"));
        getModel().setValue("ismainprocroute", syncRule.getBoolean("ismainprocroute"));
        getModel().setValue("processtype", syncRule.get("processtype"));

        // The filter is stored as a serialized string and FilterHelper.loadFilter rebuilds it. A
        // null result leaves the grid as initialized.
        String matfilter = syncRule.getString("matfilter_tag");
        // 根据序列化还原
        FilterCondition filterCondition = FilterHelper.loadFilter(matfilter);
        if (filterCondition != null) {
            filterGrid.SetValue(filterCondition);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String  key = control.getKey();
        if (BTNOK.equals(key)) {
            // Serializes the grid's condition in the same form that loadFilter reads back in
            // afterCreateNewData.
            FilterCondition filterCondition = FilterHelper.getFilterCondition(this.getView(), FILTERGRIDAP);
            String saveFilter = FilterHelper.saveFilter(filterCondition);
            Boolean isIncrementSync = (Boolean)getModel().getValue("isincrementsync");
            Boolean isLatestAuditTime = (Boolean)getModel().getValue("islatestaudittime");
            Boolean isMainProcRoute = (Boolean)getModel().getValue("ismainprocroute");
            String processType = (String)getModel().getValue("processtype");

            Long user = getUser();
            if(!CadEmptyUtils.isEmpty(user)){
                // 保存
                QFilter userFilter = new QFilter("user", "=", user);
                QFilter saveTypeFilter = new QFilter("savetype", "=", "B");
                // When several records match, only the first one returned is overwritten; when
                // none match, a new record is created.
                DynamicObjectCollection matQfSaveIds = QueryServiceHelper.query("cad_syncrulesave", "id", new QFilter[]{userFilter,
                        saveTypeFilter});
                DynamicObject matFilterSave = null;
                if (CadEmptyUtils.isEmpty(matQfSaveIds)) {
                    matFilterSave = BusinessDataServiceHelper.newDynamicObject("cad_syncrulesave");
                } else {
                    matFilterSave = BusinessDataServiceHelper.loadSingle(matQfSaveIds.get(0).getLong("id"),
                            EntityMetadataCache.getDataEntityType("cad_syncrulesave"));
                }
                matFilterSave.set("isincrementsync", isIncrementSync);
                matFilterSave.set("islatestaudittime", isLatestAuditTime);
                matFilterSave.set("ismainprocroute", isMainProcRoute);
                matFilterSave.set("processtype", processType);
                matFilterSave.set("matfilter_tag", saveFilter);
                // user and savetype B are written so that the record matches the filters this form
                // and CadRouterListPlugin query by.
                matFilterSave.set("user", user);
                matFilterSave.set("savetype", "B");
                SaveServiceHelper.save(new DynamicObject[]{matFilterSave});
            }

            // The serialized filter goes to the parent even when no user param was passed and
            // nothing was saved.
            getView().returnDataToParent(saveFilter);
            getView().close();
        }
    }

    /**
     * Parses custom param user, which CadRouterListPlugin sets, into a Long, returning null when
     * it is empty.
     */
    private Long getUser() {
        // 获取前端传参
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Map<String, Object> customParams = fsp.getCustomParams();
        String user = (String)customParams.get("user");
        return CadEmptyUtils.isEmpty(user) ? null : Long.valueOf(user);
    }

}
