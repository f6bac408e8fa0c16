/*
 * Drives the cost BOM edit form: it narrows the lookup lists for the material, organisation and
 * configured-code fields, fills defaults on new bills, and switches fields on or off as values
 * change. On save or submit it rewrites the auxiliary property and builds a calculation key for
 * the header, every co-product row and every entry row. The form model is the shared state:
 * `createorg` and `manuorg` limit each other's lookups and also limit material selection. Each
 * entry row's material decides whether its configured code can be edited, which
 * `changeEntryStatus` enforces after binding, row adds and material changes.
 */
package kd.bd.macc.formplugin.bom;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.macc.common.helper.CalcDimenHelper;
import kd.bd.macc.common.helper.CalcKeyHelper;
import kd.bd.macc.common.helper.ConfigTrackHelper;
import kd.bd.macc.common.helper.OrgHelper;
import kd.bd.macc.common.utils.CadEmptyUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 成本BOM编辑界面插件
 */
public class CadCostBomEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Wires the lookup filters. The three material fields share `beforeF7Select` below; the
     * organisation and configured-code fields each get an inline listener.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit masterEdit = (BasedataEdit)this.getControl("material");
        masterEdit.addBeforeF7SelectListener(this);

        BasedataEdit copentrymaterial = (BasedataEdit) getControl("copentrymaterial");
        copentrymaterial.addBeforeF7SelectListener(this);
        BasedataEdit entrymaterial = (BasedataEdit) this.getControl("entrymaterial");
        entrymaterial.addBeforeF7SelectListener(this);
        BasedataEdit manuorgControl = (BasedataEdit) this.getControl("manuorg");
        // The production organisation lookup depends on the creating organisation. Candidates are
        // the creating organisation itself, if it passes the duty filter, plus the organisations
        // it delegates to.
        manuorgControl.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            DynamicObject createorg = (DynamicObject) getModel().getValue("createorg");
            if (createorg != null) {
                ArrayList<Long> orgIdList = new ArrayList<>();
                //创建组织本身具备对应职能时纳入可选范围
                List<Long> useProOrg = OrgUnitServiceHelper.filterOrgDuty(Collections.singletonList((Long) createorg.getPkValue()), "04");
                if (!CollectionUtils.isEmpty(useProOrg)) {
                    orgIdList.addAll(useProOrg);
                }
                //创建组织委托的组织
                List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", (Long) createorg.getPkValue(), false);
                if (!CollectionUtils.isEmpty(productOrgs)) {
                    orgIdList.addAll(productOrgs);
                }
                // The "in" filter is added even when both lookups return nothing, so the candidate
                // list is then an empty id list.
                qFilters.add(new QFilter("id", "in", orgIdList));
            } else {
                // Cancelling stops the lookup from opening when there is no creating organisation
                // to filter by.
                this.getView().showErrorNotification(ResManager.loadKDString("请选择创建组织。", "CadCostBomEditPlugin_0", "macc-cad-formplugin", new Object[0]));
                evt.setCancel(true);
            }

        });
        BasedataEdit createorgControl = (BasedataEdit) this.getControl("createorg");
        // This is the mirror of the `manuorg` lookup, using the reverse relation: organisations
        // that delegate to the chosen production organisation.
        createorgControl.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            DynamicObject manuorg = (DynamicObject) getModel().getValue("manuorg");
            if (manuorg != null) {
                ArrayList<Long> orgIdList = new ArrayList<>();
                //生产组织本身具备对应职能时纳入可选范围
                List<Long> useProOrg = OrgUnitServiceHelper.filterOrgDuty(Collections.singletonList((Long) manuorg.getPkValue()), "10");
                if (!CollectionUtils.isEmpty(useProOrg)) {
                    orgIdList.addAll(useProOrg);
                }
                //委托给生产组织的组织
                List<Long> productOrgs = OrgUnitServiceHelper.getFromOrgs("04", (Long) manuorg.getPkValue(), "10");
                if (!CollectionUtils.isEmpty(productOrgs)) {
                    orgIdList.addAll(productOrgs);
                }
                // No else branch here, so with no production organisation the lookup opens
                // unfiltered rather than being cancelled.
                qFilters.add(new QFilter("id", "in", orgIdList));
            }

        });
        //构型代码控制
        BasedataEdit entryconfiguredcodeControl = (BasedataEdit) this.getControl("entryconfiguredcode");
        entryconfiguredcodeControl.addBeforeF7SelectListener(evt -> {
            int row = evt.getRow();
            DynamicObject entrymaterialDy = (DynamicObject) getModel().getValue("entrymaterial", row);
            // With no material on the row there is nothing to match configured codes against, so
            // the list stays unfiltered.
            if(entrymaterialDy == null){
                return;
            }
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            // Codes are looked up by the material's master id, not by the row's own material id.
            Set<Long> configs = ConfigTrackHelper.getConfigCodeIds(Collections.singleton(entrymaterialDy.getLong("masterid")));
            // If the material has no configured codes, no filter is added and every code stays
            // selectable.
            if (!CadEmptyUtils.isEmpty(configs)) {
                qFilters.add(new QFilter("material", "in", configs));
            }

        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Sets the yield rate to 1 on a new bill.
        this.getModel().setValue("yieldrate", 1);  //投料率默认为1
        // Shows the add and delete buttons for both the co-product and entry grids.
        this.getView().setVisible(Boolean.TRUE, new String[]{"acptbi_copentry_new", "acptbi_copentry_delete", "acptbi_entry_new", "acptbi_entry_delete"});

        //有父页面且存在组织,取其组织值
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if(parentView != null) {
            String manuorg = (String) parentView.getPageCache().get("manuorg");
            if (!StringUtils.isEmpty(manuorg)) {
                // The cached value must be a numeric id, or `Long.valueOf` throws.
                this.getModel().setValue("manuorg", Long.valueOf(manuorg));
                this.getView().setEnable(false, new String[]{"manuorg"});
            }
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Visibility depends on `createorg`, so it runs after data is bound and the model holds
        // loaded values.
        changeManuorgStatus();
        changeEntryStatus();
        // 根据首行投料所有者类型，设置投料所有者可编辑性
        DynamicObject entry_one = this.getModel().getEntryRowEntity("entry", 0);
        if(entry_one ==null){
            return;
        }
        String ownertype = entry_one.getString("ownertype");
        // When the owner type is `bos_org`, the owner cell is locked.
        if ("bos_org".equals(ownertype)) {
            this.getView().setEnable(false, 0, new String[]{"owner"});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((FormOperate) args.getSource()).getOperateKey();

        // Keys are rebuilt on every save or submit, so they always follow the latest material,
        // auxiliary property and configured code.
        if ("save".equals(key) || "submit".equals(key)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // The auxiliary property is replaced first, because the key below reads
            // `auxproperty.id` from the same data entity.
            this.getModel().setValue("auxproperty", CalcDimenHelper.getAffectAuxpty(dataEntity.get("material"), dataEntity.get("auxproperty")));
            Map<String, Object> keycolMap = new HashMap<>(16);
            keycolMap.put("material", dataEntity.get("material.masterid"));
            keycolMap.put("auxproperty", dataEntity.get("auxproperty.id"));
            keycolMap.put("configuredcode", dataEntity.get("configuredcode.id"));
            // Each key is built from three values: the material master id, the auxiliary property
            // id and the configured code id. The empty list is passed as the helper's second
            // argument.
            this.getModel().setValue("keycol", CalcKeyHelper.getCalcKey(keycolMap, new ArrayList<>(),true).getKeycol());
            //副产品计算主键
            DynamicObjectCollection copentrys = dataEntity.getDynamicObjectCollection("copentry");
            // Each co-product row repeats the header steps through row-indexed `setValue`, so row
            // i of `copentry` gets its own `copentrykeycol`.
            for (int i = 0; i < copentrys.size(); i++) {
                DynamicObject copentry = copentrys.get(i);
                this.getModel().setValue("copentryauxproperty", CalcDimenHelper.getAffectAuxpty(copentry.get("copentrymaterial"), copentry.get("copentryauxproperty")), i);
                Map<String, Object> coEntryKeycolMap = new HashMap<>(16);
                coEntryKeycolMap.put("material", copentry.get("copentrymaterial.masterid"));
                coEntryKeycolMap.put("auxproperty", copentry.get("copentryauxproperty.id"));
                coEntryKeycolMap.put("configuredcode", dataEntity.get("configuredcode.id"));// 保持副产品和主产品构型代码一致
                this.getModel().setValue("copentrykeycol", CalcKeyHelper.getCalcKey(coEntryKeycolMap, new ArrayList<>(),true).getKeycol(), i);
            }
            // Unlike co-products, entry rows use their own `entryconfiguredcode` rather than the
            // header's.
            DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entry");
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                this.getModel().setValue("entryauxproperty", CalcDimenHelper.getAffectAuxpty(entry.get("entrymaterial"), entry.get("entryauxproperty")), i);
                Map<String, Object> entryKeycolMap = new HashMap<>(16);
                entryKeycolMap.put("material", entry.get("entrymaterial.masterid"));
                entryKeycolMap.put("auxproperty", entry.get("entryauxproperty.id"));
                entryKeycolMap.put("configuredcode", entry.get("entryconfiguredcode.id"));
                this.getModel().setValue("entrykeycol", CalcKeyHelper.getCalcKey(entryKeycolMap, new ArrayList<>(),true).getKeycol(), i);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the set is read, so the row index refers to that single change.
        Object newValueObj = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (name) {
            case "ownertype":
                String newValue = (String) newValueObj;
                // Any owner type other than `bos_org`, including null, unlocks the owner cell on
                // that row.
                if (!"bos_org".equals(newValue)) {
                    this.getView().setEnable(true, rowIndex, new String[]{"owner"});
                } else {
                    this.getView().setEnable(false, rowIndex, new String[]{"owner"});
                }
                break;
            case "entrymaterial":
                // The configured code is cleared in two cases: the material is removed, or its
                // `configproperties` is not "2". For example, a material with `configproperties`
                // "1" clears the code, and `changeEntryStatus` then locks that row's code column.
                if (newValueObj == null) {
                    this.getModel().setValue("entryconfiguredcode", null, rowIndex);
                }else{
                    String configproperties = ((DynamicObject) newValueObj).getString("configproperties");
                    if (!"2".equals(configproperties)) {
                        this.getModel().setValue("entryconfiguredcode", null, rowIndex);
                    }
                }
                // This recomputes every entry row, not only the changed one.
                changeEntryStatus();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        EntryProp entryProp = e.getEntryProp();
        // Rows added to `copentry` or any other grid are ignored; only `entry` rows carry the
        // owner fields.
        if (!"entry".equals(entryProp._collectionItemPropertyType.getName())){
            return;
        }
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        // Only the first added row is examined, so in a batch add the later rows keep their
        // default enable state.
        RowDataEntity rowDataEntity = rowDataEntities[0];
        String ownertype = rowDataEntity.getDataEntity().getString("ownertype");
        if ("bos_org".equals(ownertype)) {
            this.getView().setEnable(false, rowDataEntity.getRowIndex(), new String[]{"owner"});
        }
        changeEntryStatus();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        IDataEntityProperty property = beforeF7SelectEvent.getProperty();
        String propertyName = property.getName();
        // Shared handler for the header material, the co-product material and the entry material.
        List<String> props = Lists.newArrayList("material", "copentrymaterial", "entrymaterial");
        if (props.contains(propertyName)) {
            // Material visibility is scoped by the creating organisation, so without one the
            // lookup is cancelled.
            DynamicObject createorg = this.getModel().getDataEntity().getDynamicObject("createorg");
            if (createorg == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择创建组织。", "CadCostBomEditPlugin_0", "macc-cad-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
            // This custom parameter is set before the type check, so it applies whatever kind of
            // show parameter the lookup uses.
            formShowParameter.setCustomParam("isShowAllNoOrg", "true");
            if (formShowParameter instanceof ListShowParameter) {
                // The base-data filter for `bd_material` is computed for the creating
                // organisation's id.
                QFilter materialFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", createorg.getLong("id"));
                QFilter enableproduct = new QFilter("enableproduct", "=", '1');
                // Header and co-product materials must also match `enableproduct` equal to '1'.
                // Entry materials get only the organisation filter.
                if (!"entrymaterial".equals(propertyName)) {
                    materialFilter.and(enableproduct);
                }
                ((ListShowParameter)formShowParameter).getListFilterParameter().getQFilters().add(materialFilter);
            }
        }
    }

    /**
     * The production organisation is shown only when a creating organisation is set and
     * `OrgHelper` reports multi-factory enabled for it. Otherwise it is hidden.
     */
    private void changeManuorgStatus() {
        //判断是否启用多工厂
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("createorg");
        if (accountorg != null && OrgHelper.isOrgEnableMultiFactory((Long) accountorg.getPkValue())) {
            this.getView().setVisible(true, new String[]{"manuorg"});
        } else {
            this.getView().setVisible(false, new String[]{"manuorg"});
        }
    }

    //构型代码列控制
    private void changeEntryStatus() {
        // Walks every entry row and sets its configured-code cell editable only when the row's
        // material has `configproperties` equal to "2". Rows with no material are locked.
        int rowCount = this.getModel().getEntryRowCount("entry");
        if( rowCount >= 0 ){
            for ( int i = 0; i < rowCount; i ++ ){
                DynamicObject matObj = (DynamicObject) this.getModel().getValue("entrymaterial", i);
                Boolean fieldEnable = false;
                if (matObj != null) {
                    fieldEnable = matObj != null && "2".equals(matObj.getString("configproperties"));
                }
                this.getView().setEnable(fieldEnable, i, new String[]{"entryconfiguredcode"});
            }

        }

    }


}
