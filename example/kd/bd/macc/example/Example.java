/*
 * Drives a scripted session against the form and data services. `start` empties the shared store,
 * signs a user in and seeds two orgs joined by a delegation. `main` then adds materials, auxiliary
 * values, a permission grant and a manufacturing route, and opens the cost BOM, cost route list,
 * sync-rule dialog and cost sub-element forms in turn. Records are built by `record`, `row` and
 * `fill` from alternating field name / value arguments. All steps share SaveServiceHelper.STORE
 * and the signed-in user, so `start` must run first and later steps read records saved by earlier
 * ones.
 */
package kd.bd.macc.example;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Plays the host platform through the stand-in in stubs/: signs a user in, seeds a little data,
 * opens each of the four forms with its plug-in, acts as a person would and prints what the forms show.
 */
public class Example {

    /** Saves a new record of the entity with the given field / value pairs. */
    public static DynamicObject record(String entity, Object... fieldValues) {
        // save takes and returns an array, and the single element at index 0 is handed back, which
        // is where start and main read each id from.
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        return SaveServiceHelper.save(new DynamicObject[] {fill(record, fieldValues)})[0];
    }

    /** A row of an entry, with the given field / value pairs. */
    public static DynamicObject row(DynamicObject record, String entry, Object... fieldValues) {
        // The row's type is looked up by entry name in the parent's entity type. Nothing is saved
        // here: the row only joins the parent's collection, so callers save the parent afterwards,
        // as main does for product, price and rate.
        DynamicObject row = fill(new DynamicObject(record.getDataEntityType().getEntries().get(entry)), fieldValues);
        record.getDynamicObjectCollection(entry).add(row);
        return row;
    }

    private static DynamicObject fill(DynamicObject record, Object... fieldValues) {
        // Pairs are read two at a time: even indexes must be String field names, each followed by
        // its value. An odd count makes fieldValues[i + 1] run past the end, and a non-String name
        // fails the cast. For ("number", "A01", "name", "x") the loop sets number, then name.
        for (int i = 0; i < fieldValues.length; i += 2) {
            record.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return record;
    }

    /**
     * Signs the user in on an empty store and seeds an accounting org (duty "10") that delegates to
     * a factory (duty "04"); gives their ids.
     */
    public static long[] start(long userId) {
        // Clearing the shared store first means each run, and each test that calls start, begins
        // with no records, so ids and picker results do not carry over.
        SaveServiceHelper.STORE.clear();
        // The signed-in user is the one later permission checks and per-user sync rules are keyed
        // on.
        RequestContext.login(userId);
        long acctOrg = record("bos_org", "number", "A01", "name", "核算组织").getLong("id");
        long factory = record("bos_org", "number", "M01", "name", "工厂").getLong("id");
        // Duty "10" marks the accounting org and "04" the factory; the BOM's org pickers filter by
        // these duties.
        record("bos_org_duty", "org", acctOrg, "duty", "10");
        record("bos_org_duty", "org", factory, "duty", "04");
        // Without this delegation from the accounting org to the factory, the route sync finds no
        // manufacturing org for acctOrg.
        record("bos_org_delegate", "fromorg", acctOrg, "fromduty", "10", "toorg", factory, "toduty", "04");
        return new long[] {acctOrg, factory};
    }

    /**
     * Carries only the form id; callers add custom params before opening, as the sub-element
     * section does.
     */
    public static FormShowParameter form(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return parameter;
    }

    public static void main(String[] args) {
        long[] orgs = start(10001L);
        long acctOrg = orgs[0];
        long factory = orgs[1];
        // Multi-factory on for the accounting org, so the BOM form shows its manufacturing org
        // field.
        record("cad_appparam", "org", acctOrg, "param", "multifactory", "value", true);
        // Built with set calls rather than record because its auxptyentry rows must be added
        // before the single save.
        DynamicObject product = BusinessDataServiceHelper.newDynamicObject("bd_material");
        product.set("number", "P-100");
        product.set("masterid", 9100L);
        product.set("createorg", acctOrg);
        product.set("enableproduct", true);
        // Color affects cost and lot does not, so a {color, lot} value for this material reduces
        // to {color} on save.
        row(product, "auxptyentry", "auxpty", "color", "isaffectcost", true);
        row(product, "auxptyentry", "auxpty", "lot", "isaffectcost", false);
        SaveServiceHelper.save(new DynamicObject[] {product});
        // Not enabled as a product, so the header material picker leaves it out while the
        // component picker offers it.
        record("bd_material", "number", "C-200", "masterid", 9200L, "createorg", acctOrg, "enableproduct", false, "configproperties", "2");
        long redLot1 = record("bd_auxproperty", "value", "{\"color\":\"red\",\"lot\":\"L1\"}").getLong("id");
        // Grants user 10001 the permission item the route sync checks; without it the sync click
        // adds no notification.
        record("perm_grant", "user", 10001L, "entity", "cad_router", "permitem", "47156aff000000ac");
        // The one manufacturing route, held by the factory, is what the sync copies into a cost
        // route.
        record("pdm_route", "number", "R-01", "name", "装配工艺", "org", factory);

        System.out.println("== Cost BOM (cad_costbom)");
        // A null id opens the form on a new record.
        IFormView bom = IFormView.open(form("cad_costbom"), null);
        IDataModel model = bom.getModel();
        ((BasedataEdit) bom.getControl("material")).openPicker(0);
        System.out.println("material picker without create org: " + bom.notifications);
        model.setValue("createorg", acctOrg);
        // With the create org set, the header picker offers only that org's product-enabled
        // materials, so P-100 and not C-200.
        System.out.println("header material picker: " + numbers(((BasedataEdit) bom.getControl("material")).openPicker(0)));
        System.out.println("component material picker: " + numbers(((BasedataEdit) bom.getControl("entrymaterial")).openPicker(0)));
        // The manufacturing org picker offers the org reached through the delegation, M01.
        System.out.println("manufacturing org picker: " + numbers(((BasedataEdit) bom.getControl("manuorg")).openPicker(0)));
        model.setValue("material", product.getPkValue());
        // red/L1 is reduced on save to a stored value holding only color, printed after the save.
        model.setValue("auxproperty", redLot1);
        model.createNewEntryRow("entry");
        model.setValue("entrymaterial", product.getPkValue(), 0);
        // owner#0 is the enabled state of row 0's owner cell; it stays off while the row's owner
        // type is the default org type.
        System.out.println("component row owner enabled: " + bom.enabled.get("owner#0"));
        bom.invokeOperation("save");
        System.out.println("saved keycol: " + model.getValue("keycol") + ", entrykeycol: " + model.getValue("entrykeycol", 0)
                + ", reduced auxiliary property: " + model.getDataEntity().getString("auxproperty.value"));

        System.out.println("== Cost route list (cad_router)");
        ListShowParameter listParameter = new ListShowParameter();
        listParameter.setBillFormId("cad_router");
        IFormView list = IFormView.open(listParameter, null);
        // The manufacturing-org filter column is dropped, leaving createorg.id.
        System.out.println("filter columns: " + list.filterColumns.stream().map(c -> c.getFieldName()).collect(Collectors.toList()));
        // The map mirrors the list's filter payload: a customfilter list of FieldName / Value
        // lists, here pinning createorg.id to the accounting org.
        list.search(Map.of("customfilter", List.of(Map.of("FieldName", List.of("createorg.id"), "Value", List.of(String.valueOf(acctOrg))))));
        list.itemClick("syncpdmprocessroute");
        // No rule is saved for the user yet, so this click only adds a tip.
        System.out.println("sync without a rule: " + list.notifications);

        System.out.println("== Sync-rule dialog (cad_routersyncrule)");
        list.itemClick("syncpdmprocessrouterule");
        // shownForms keeps child forms in opening order, so index 0 is the dialog just opened.
        IFormView dialog = list.shownForms.get(0);
        dialog.getModel().setValue("ismainprocroute", true);
        ((Button) dialog.getControl("btnok")).click();
        System.out.println("dialog closed: " + dialog.closed + ", rule saved for user " + dialog.getFormShowParameter().getCustomParam("user"));
        list.itemClick("syncpdmprocessroute");
        // The list keeps earlier notifications, so only the newest, from this sync, is printed.
        System.out.println("sync: " + list.notifications.get(list.notifications.size() - 1));
        System.out.println("routes: " + list.rows.stream().map(r -> r.getString("number") + " " + r.getString("name") + " " + r.get("synctime")).collect(Collectors.toList()));

        System.out.println("== Cost sub-element (cad_subelement)");
        long element = record("cad_element", "number", "E01").getLong("id");
        // S001 is stored here so that the first save below meets a number already in use.
        long materialSub = record("cad_subelement", "number", "S001", "type", "001", "defaultvalue", true).getLong("id");
        record("cad_subelement", "number", "S002", "type", "002", "defaultvalue", true);
        long costType = record("cad_costtype", "number", "CT01", "type", "1").getLong("id");
        FormShowParameter subParameter = form("cad_subelement");
        // Custom params give the new sub-element its type and parent element.
        subParameter.setCustomParam("type", "002");
        subParameter.setCustomParam("element", element);
        IFormView sub = IFormView.open(subParameter, null);
        sub.getModel().setValue("number", "S001");
        sub.invokeOperation("save");
        // Prints what the reused number S001 causes, in place of a normal save.
        System.out.println("save with a stored number: " + sub.notifications);
        sub.getModel().setValue("number", "S003");
        sub.getModel().setValue("supmaterielcount", true);
        sub.invokeOperation("save");
        // After the save the model's entity holds the stored id, which the price and rate rows
        // below refer to.
        long saved = sub.getModel().getDataEntity().getLong("id");
        DynamicObject price = BusinessDataServiceHelper.newDynamicObject("cad_purprices");
        price.set("costtype", costType);
        // Two price rows, the material sub-element at 200 and S003 at 0, with S003's standard rate
        // of 5 stored next.
        row(price, "entryentity", "subelement", materialSub, "price", new BigDecimal("200"));
        row(price, "entryentity", "subelement", saved, "price", BigDecimal.ZERO);
        SaveServiceHelper.save(new DynamicObject[] {price});
        DynamicObject rate = BusinessDataServiceHelper.newDynamicObject("cad_stdratesetting");
        rate.set("costtype", costType);
        row(rate, "entryentity", "subelement", saved, "stdrate", new BigDecimal("5"));
        SaveServiceHelper.save(new DynamicObject[] {rate});
        // Changing the cost behavior and saving again recomputes the purchase price record.
        sub.getModel().setValue("costbehavior", "A");
        sub.invokeOperation("save");
        // Reloaded from the store so the print shows the stored amount and the rate of the second
        // row.
        DynamicObject recomputed = BusinessDataServiceHelper.loadSingle(price.getPkValue(), "cad_purprices");
        System.out.println("sub-element S003 status: " + BusinessDataServiceHelper.loadSingle(saved, "cad_subelement").getString("status")
                + ", purchase price amount: " + recomputed.getBigDecimal("amount") + " (rate " + recomputed.getDynamicObjectCollection("entryentity").get(1).get("rate") + ")");
    }

    /**
     * Null passes through, so a picker that refused to open prints as null rather than failing.
     */
    private static List<String> numbers(DynamicObject[] rows) {
        return rows == null ? null : Arrays.stream(rows).map(row -> row.getString("number")).collect(Collectors.toList());
    }
}
