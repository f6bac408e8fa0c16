/*
 * Backs the edit form of a cost sub-element (cad_subelement): it checks each save, then keeps
 * related data in step. Before a save it cancels on a duplicate number, on a type left with no
 * default, or on a second default under the same element. After a successful save it submits and
 * audits the record, clears the default flag on sibling sub-elements, and links the record to its
 * element in cad_elementdetail when no link exists. For type "002" it also rewrites standard rate
 * settings and purchase prices. A page-cache flag set in propertyChanged tells afterDoOperation
 * whether tracked fields were edited.
 */
package kd.bd.macc.formplugin.element;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.macc.common.helper.SubElementHelper;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Holds no instance state. Element id, element type id and type come from custom parameters of the
 * form show parameter, and edits are tracked through the page cache.
 */
public class SubElementEditPlugin extends AbstractFormPlugin {

    /**
     * Entity keys used both as query targets and, in updateStdSet, to choose which removal rule
     * applies.
     */
    public static final String ENTITY_CAD_PURPRICES = "cad_purprices";
    public static final String ENTITY_CAD_STDRATESETTING = "cad_stdratesetting";

    /**
     * Entries of type "001" supply the base amount that updateRate multiplies by a rate. Entries
     * of type "002" (labelled 物料费用 in getTypeName) are the ones whose price is recalculated or
     * removed.
     */
    private static final String MATTYPE = "001";
    private static final String MATCOST = "002";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        if (e.getSource() instanceof Save) {
            Save save = (Save) e.getSource();
            if ("save".equals(save.getOperateKey())) {
                String number = (String) getModel().getValue("number");
                // A null or empty number is left as is; otherwise surrounding spaces are trimmed
                // so that " A01 " matches an existing "A01".
                if (!StringUtils.isEmpty(number)) {
                    number = number.trim();
                }
                Long subId = (Long) getModel().getValue("id");
                QFilter numberQF = new QFilter("number", "=", number);
                // For an unsaved record the id is null, and the filter becomes "id != -1". That
                // excludes nothing, so every stored record is compared.
                QFilter idQF = new QFilter("id", "!=", subId != null ? subId.longValue() : -1L);
                DynamicObjectCollection data = QueryServiceHelper.query("cad_subelement", "id", new QFilter[] { numberQF, idQF });
                // Stops here on a duplicate, so the default checks below are skipped.
                if (data != null && !data.isEmpty()) {
                    e.setCancel(true);
                    getView().showTipNotification(ResManager.loadKDString("“编码”已存在。", "SubElementEditPlugin_0", "bd-macc-formplugin"));
                    return;
                }
                Boolean isDefault = (Boolean) getModel().getValue("defaultvalue");
                String type = (String) this.getModel().getValue("type");
                QFilter typeFilter = new QFilter("type", "=", type);
                QFilter defFilter = new QFilter("defaultvalue", "=", true);
                Boolean isDbHasOtherDef =
                    QueryServiceHelper.exists("cad_subelement", new QFilter[] { typeFilter, defFilter, idQF });
                // The save is refused when this record is not a default and the database holds no
                // default for the same type. This keeps at least one default per type. The query
                // excludes the current record, so clearing the flag on the only default is refused.
                if (!isDefault && !isDbHasOtherDef.booleanValue()) {
                    this.getView().showTipNotification(ResManager
                        .loadKDString("一个成本要素下，必须有一个默认的成本子要素。", "SubElementEditPlugin_7", "bd-macc-formplugin"));
                    e.setCancel(true);
                    return;
                }
                // Same conditions as typeFilter and defFilter, but the record is excluded by the
                // data entity's primary key rather than by the model's "id" value.
                QFilter qFilter = new QFilter("type", "=", type);
                qFilter.and(new QFilter("defaultvalue", "=", true));
                qFilter.and(new QFilter("id", "!=", this.getModel().getDataEntity().getPkValue()));
                DynamicObject[] otherDefaults =
                    BusinessDataServiceHelper.load("cad_subelement",
                        "id,number,name,type,remarks,defaultvalue,supmaterielcount", new QFilter[] { qFilter });
                // Only a record being saved as default is checked for a conflicting default of the
                // same type under the same element.
                if (isDefault.booleanValue()) {
                    boolean exists = QueryServiceHelper.exists("cad_subelement", qFilter.toArray());
                    if (exists) {
                        Long elementId = this.getElementId();
                        // When the form was opened without an element parameter (0), the element
                        // is taken from the detail row already linking this sub-element. queryOne
                        // yields at most one row.
                        if (elementId == null || elementId == 0L) {
                            QFilter idFilter = new QFilter("subelement", "=", subId);
                            DynamicObject element =
                                QueryServiceHelper.queryOne("cad_elementdetail", "element", idFilter.toArray());
                            if (element != null)
                                elementId = element.getLong("element");
                        }

                        Set<Long> subElementIds = new HashSet<Long>(16);
                        for (DynamicObject subElement : otherDefaults) {
                            subElementIds.add(subElement.getLong("id"));
                        }
                        Set<String> repeatSubElementNumber = new HashSet<String>(16);
                        QFilter subIdFilter = new QFilter("subelement", "in", subElementIds);
                        DynamicObjectCollection elementDetail = QueryServiceHelper.query("cad_elementdetail",
                            "element,subelement.number number", subIdFilter.toArray());
                        // Defaults of the same type that belong to other elements are not
                        // conflicts; only numbers under this element are kept.
                        for (DynamicObject detail : elementDetail) {
                            if (elementId == detail.getLong("element"))
                                repeatSubElementNumber.add(detail.getString("number"));
                        }

                        // One message per conflicting number. For example, two conflicting
                        // defaults show two messages, and the save is cancelled.
                        for (String subElementNumber : repeatSubElementNumber) {
                            String message = String.format(
                                ResManager.loadKDString("保存失败，%1$s成本子要素已将%2$s属性设为默认值，不能重复设置默认值。", "SubElementEditPlugin_1", "bd-macc-formplugin"),
                                subElementNumber, getTypeName(type));
                            getView().showMessage(message);
                            e.setCancel(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps a type code to its localized label; codes outside "001" to "005" give an empty string.
     * A null type makes the switch throw NullPointerException.
     */
    private String getTypeName(String type) {
        String name = "";
        switch (type) {
            case "001":
                name = ResManager.loadKDString("物料", "SubElementEditPlugin_2", "bd-macc-formplugin");
                break;
            case "002":
                name = ResManager.loadKDString("物料费用", "SubElementEditPlugin_3", "bd-macc-formplugin");
                break;
            case "003":
                name = ResManager.loadKDString("制造费用", "SubElementEditPlugin_4", "bd-macc-formplugin");
                break;
            case "004":
                name = ResManager.loadKDString("资源", "SubElementEditPlugin_5", "bd-macc-formplugin");
                break;
            case "005":
                name = ResManager.loadKDString("外协加工费", "SubElementEditPlugin_6", "bd-macc-formplugin");
                break;
        }
        return name;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        if ("type".equals(proName) || "costbehavior".equals(proName) || "defaultvalue".equals(proName)
            || "supmaterielcount".equals(proName) || "syncflag".equals(proName)) {
            this.getPageCache().put("isDataChange", "true");
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if ("save".equals(e.getOperateKey())) {
            List<Object> subIds = e.getOperationResult().getSuccessPkIds();
            if (Utils.isListEmpty(subIds)) {
                return;
            }
            Object pkVal = subIds.get(0);
            // Submit and audit run first; the default flag is then read from the object loaded
            // before those operations.
            DynamicObject subEle = updateStatusToAudit(pkVal);
            // 更新默认成本子要素
            if (subEle.getBoolean("defaultvalue")) {
                updateDefault(pkVal);
            }
            // The element link is created only when no detail row references this sub-element, so
            // later saves do not add duplicates.
            DynamicObjectCollection doc =
                QueryServiceHelper.query("cad_elementdetail", "id", new QFilter[] {new QFilter("subelement", "=", pkVal)});
            // 没有数据
            if (doc == null || doc.isEmpty()) {
                saveElementDetailInfo((Long) pkVal);
            }
            // The type is read from the form model, so only material-expense records go on to
            // rewrite dependent bills.
            Object type = this.getModel().getValue("type");
            if (type == null || !MATCOST.equals(type)) {
                return;
            }
            String isDataChange = this.getPageCache().get("isDataChange");
            if (isDataChange != null && "true".equals(isDataChange)) {
                // 当数据发生变化时才更新
                updateStdSet(ENTITY_CAD_STDRATESETTING);
                updateStdSet(ENTITY_CAD_PURPRICES);
                updateRate();
            }
        }
    }

    /**
     * Clears the default flag on every other sub-element linked to the form's element, whatever
     * its type. Each one is loaded and updated separately.
     */
    private void updateDefault(Object pkVal) {
        Long savedSubId = (Long) pkVal;
        DynamicObjectCollection data = getSubelementByEleId();
        for (DynamicObject subIdObj : data) {
            Long subId = subIdObj.getLong("subelement");
            DynamicObject subEle = BusinessDataServiceHelper.loadSingle(subId, "cad_subelement");
            if (subEle.getBoolean("defaultvalue") && !savedSubId.equals(subEle.getLong("id"))) {
                subEle.set("defaultvalue", "0");
                SaveServiceHelper.update(new DynamicObject[] {subEle});
            }
        }
    }

    /**
     * Uses the element id from the form parameter; without that parameter the filter is element =
     * 0.
     */
    private DynamicObjectCollection getSubelementByEleId() {
        Long elementId = this.getElementId();
        QFilter elementFilter = new QFilter("element", "=", elementId);
        return QueryServiceHelper.query("cad_elementdetail", "subelement", new QFilter[] {elementFilter});
    }

    /**
     * 将成本子要素提交并审核
     * 
     * @param pkVal 成本子要素主键
     */
    private DynamicObject updateStatusToAudit(Object pkVal) {
        // The returned object keeps the state loaded before submit and audit, so its status may
        // still be the pre-audit one.
        DynamicObject subEle = BusinessDataServiceHelper.loadSingle(pkVal, "cad_subelement");

        // 状态为C：已审核时不调用服务
        if (!"C".equals(subEle.getString("status"))) {
            // Submit must run before audit, since audit follows submission. Both are skipped for
            // an already audited record.
            OperationServiceHelper.executeOperate("submit", "cad_subelement", new Object[] {pkVal},
                OperateOption.create());
            OperationServiceHelper.executeOperate("audit", "cad_subelement", new Object[] {pkVal},
                OperateOption.create());
        }

        return subEle;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        Long subId = (Long) getModel().getValue("id");
        if (subId == null || subId == 0L) {
            // 新增数据，默认类型
            String type = getElementType();
            this.getModel().setValue("type", type);
            // 根据同步标识及是否按成本要素核算设置同步标识默认值
            Boolean syncFlag = SubElementHelper.syncFlag();
            Boolean isCalByCostElement = SubElementHelper.isCalByCostElement();
            this.getModel().setValue("syncflag", !syncFlag || !isCalByCostElement);
        }

        // Marks the model unchanged after the programmatic defaults above. The costbehavior
        // default set below comes after this call.
        this.getModel().setDataChanged(false);

        // 供应物料份额字段根据类型控制显示
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // Visibility follows the type passed to the form, not the model's current type.
        String type = (String)fsp.getCustomParam("type");
        if (!MATCOST.equals(type)) {
            this.getView().setVisible(false, new String[] {"supmaterielcount"});
        }
        // 默认成本行为
        String costbehavior = (String)getModel().getValue("costbehavior");
        // An existing cost behavior is kept. Otherwise "B" is used for type "003" (制造费用 in
        // getTypeName) and "A" for every other type.
        if (costbehavior != null) {
            return;
        }
        if ("003".equals(type)) {// 制造费用
            costbehavior = "B";
            getModel().setValue("costbehavior", costbehavior);
        } else {
            costbehavior = "A";
            getModel().setValue("costbehavior", costbehavior);
        }
    }

    /**
     * 保存初始成本要素关联单据数据
     * 
     * @param subId 成本子要素id
     */
    private void saveElementDetailInfo(Long subId) {
        // getElementId returns 0 when the parameter is missing, so no detail row is written
        // without an element.
        Long elementId = getElementId();
        if (elementId < 1) {
            return;
        }
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("cad_elementdetail");
        detail.set("element", elementId);
        // getElementTypeId may return null, and the row is saved with that value.
        detail.set("elementtype", getElementTypeId());
        detail.set("subelement", subId);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("cad_elementdetail");
        SaveServiceHelper.save(mainEntityType, new DynamicObject[] {detail});
    }

    /**
     * 获取成本要素id
     * 
     * @return id
     */
    private Long getElementId() {
        // Returns 0L rather than null when the form was opened without an element.
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Long eleId = (Long)fsp.getCustomParam("element");

        if (eleId == null) {
            return 0L;
        } else {
            return eleId;
        }
    }

    /**
     * 获取成本要素类别id
     * 
     * @return id
     */
    private Long getElementTypeId() {
        // Unlike getElementId, this returns null when the parameter is absent.
        FormShowParameter fsp = this.getView().getFormShowParameter();
        return (Long)fsp.getCustomParam("elementtype");
    }

    /**
     * 获取类型
     * 
     * @return type
     */
    private String getElementType() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String type = (String)fsp.getCustomParam("type");
        // A null or empty parameter becomes "", which afterBindData then stores as the type.
        if (StringUtils.isEmpty(type)) {
            type = "";
        }
        return type;
    }

    /**
     * 更新标准费率或者采购价格的界面
     * 
     * @param entityName 实体编码
     */
    private void updateStdSet(String entityName) {
        // 供应物料份额未勾选时，移除相关单据中当前成本子要素的分录
        Long subElementId = (Long) getModel().getValue("id");
        if (subElementId == 0L) {// 新增时不用写这部分代码
            return;
        }
        // 查询成本类型的类型为1且分录包含当前成本子要素的单据
        QFilter filter = new QFilter("costtype.type", "=", "1");
        filter.and("entryentity.subelement", "=", subElementId);
        DynamicObjectCollection dy = QueryServiceHelper.query(entityName, "id", new QFilter[] {filter});
        // Only bills whose cost type has type "1" and that hold an entry for this sub-element are
        // loaded; the set removes repeated ids.
        if (dy.isEmpty()) {
            return;
        }
        Set<Long> ids = new HashSet<>();
        dy.forEach(p -> ids.add(p.getLong("id")));
        DynamicObject[] newDy = BusinessDataServiceHelper.load(ids.toArray(),
            EntityMetadataCache.getDataEntityType(entityName));
        // The current form value decides removal for every loaded bill.
        Boolean supmaterielcount = (Boolean) getModel().getValue("supmaterielcount");// 供应物料份额
        for (DynamicObject data : newDy) {
            DynamicObjectCollection entry = data.getDynamicObjectCollection("entryentity");
            boolean isRemoveEntry = false;
            // At most one entry is removed per bill, because the loop breaks after the first
            // removal.
            for (int i = 0; i < entry.size(); i++) {
                // Purchase prices drop this sub-element's row only when its stored type is "002"
                // and the share box is cleared.
                if (ENTITY_CAD_PURPRICES.equals(entityName)) {// 采购价格
                    // 如果是物料费用且供应物料份额为不勾选，则删除
                    if (MATCOST.equals(entry.get(i).getString("subelement.type"))
                        && subElementId.equals(entry.get(i).getLong("subelement.id"))
                        && !supmaterielcount) {
                        entry.remove(i);
                        isRemoveEntry = true;
                        break;
                    }
                } else if (ENTITY_CAD_STDRATESETTING.equals(entityName)) {// 标准费率
                    // 如果供应物料份额为不勾选，则删除
                    if (supmaterielcount) {
                        continue;
                    }
                    if (!subElementId.equals(entry.get(i).getLong("subelement.id"))) {
                        continue;
                    }
                    // 删除当前成本子要素所在的行
                    entry.remove(i);
                    isRemoveEntry = true;
                    break;
                }
            }
            // 如果是采购价格，并且删除了分录
            if (isRemoveEntry && ENTITY_CAD_PURPRICES.equals(entityName)) {
                // 重新计算合计金额
                BigDecimal amount = BigDecimal.ZERO;
                for (int i = 0; i < entry.size(); i++) {
                    amount = amount.add(entry.get(i).getBigDecimal("price"));
                }
                data.set("amount", amount);
            }
        }
        // Every loaded bill is saved, including those with no row removed.
        SaveServiceHelper.save(newDy);
    }

    /**
     * 当数据更改后重新计算采购价格
     */
    private void updateRate() {
        // Works in two passes: first it totals each bill's "001" prices and gathers cost types,
        // then it reprices the "002" entries using one rate query.
        Long subElementId = (Long)getModel().getValue("id");
        if (subElementId == 0L) {// 新增时不用写这部分代码
            return;
        }

        QFilter filter = new QFilter("costtype.type", "=", "1");
        filter.and("entryentity.subelement", "=", subElementId);

        DynamicObjectCollection purPrice = QueryServiceHelper.query(ENTITY_CAD_PURPRICES, "id", new QFilter[] {filter});

        if (purPrice.isEmpty()) {
            return;
        }
        Set<Long> ids = new HashSet<>();
        purPrice.forEach(p -> ids.add(p.getLong("id")));

        DynamicObject[] newPurPrice =
            BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(ENTITY_CAD_PURPRICES));

        // Maps bill id to the sum of its "001" prices. Cost type ids are collected for a single
        // query in getRateInfo.
        Map<Long, BigDecimal> idAndSum = new HashMap<>(16);
        Set<Long> costTypeId = new HashSet<>(16);
        for (DynamicObject pur : newPurPrice) {
            DynamicObjectCollection entry = pur.getDynamicObjectCollection("entryentity");
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject en : entry) {
                if (MATTYPE.equals(en.getString("subelement.type"))) {
                    sum = sum.add(en.getBigDecimal("price"));
                }
            }
            idAndSum.put(pur.getLong("id"), sum);
            costTypeId.add(pur.getLong("costtype.id"));
        }

        DynamicObjectCollection rateSet = getRateInfo(costTypeId.toArray(new Long[0]));

        for (DynamicObject pur : newPurPrice) {
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal sum = idAndSum.get(pur.getLong("id"));
            Long costType = pur.getLong("costtype.id");
            DynamicObjectCollection entry = pur.getDynamicObjectCollection("entryentity");

            for (DynamicObject en : entry) {
                if (MATCOST.equals(en.getString("subelement.type"))) {
                    // 如果供应物料份额为勾选并且标准费率有设置，则重新计算，否则置为0
                    Boolean supmaterielcount = (Boolean)getModel().getValue("supmaterielcount");
                    Long subElement = en.getLong("subelement.id");
                    BigDecimal rate = getCurRate(rateSet, costType, subElement);
                    // A cleared share box or a zero rate sets price and rate to 0; a missing rate
                    // also comes back as zero from getCurRate.
                    if (!supmaterielcount || BigDecimal.ZERO.equals(rate)) {
                        en.set("price", 0);
                        en.set("rate", 0);
                    } else {
                        rate = rate == null ? BigDecimal.ZERO : rate;
                        // The price is the base times a percentage. For example, a base of 200 at
                        // rate 5 gives 200 × 5 / 100 = 10.
                        en.set("price", sum.multiply(rate).divide(new BigDecimal(100)));
                        en.set("rate", rate);
                    }
                }
                // The total adds every entry's price, including the "001" entries and any just
                // repriced.
                amount = amount.add(en.getBigDecimal("price"));
            }
            pur.set("amount", amount);
        }
        // All loaded purchase price bills are saved, whether or not an entry changed.
        SaveServiceHelper.save(newPurPrice);

    }

    /**
     * 获取所有成本费率
     * 
     * @param costTypeId 所有相关采购价格的成本类型id
     * @return 所有相关的标准费率数据
     */
    private static DynamicObjectCollection getRateInfo(Long[] costTypeId) {
        // Returns one flat row per rate entry, with cost type, sub-element and standard rate, for
        // all the given cost types.
        QFilter qfCostType = new QFilter("costtype", "in", costTypeId);
        return QueryServiceHelper.query(ENTITY_CAD_STDRATESETTING, "costtype,entryentity.subelement,entryentity.stdrate",
            new QFilter[] {qfCostType});
    }
    
    /**
     * 获取某一个成本费率
     * @param rateInfo 所有费率
     * @param costType 某一个成本类型
     * @param subElement 某一个子要素
     * @return 费率
     */
    private static BigDecimal getCurRate(DynamicObjectCollection rateInfo, Long costType, Long subElement) {
        // The first row matching both cost type and sub-element wins. Without a match it returns
        // zero, which updateRate treats the same as an explicit zero rate.
        for (DynamicObject rate : rateInfo) {
            if (costType.equals(rate.getLong("costtype"))
                && subElement.equals(rate.getLong("entryentity.subelement"))) {
                return rate.getBigDecimal("entryentity.stdrate");
            }
        }
        return BigDecimal.ZERO;
    }

}
