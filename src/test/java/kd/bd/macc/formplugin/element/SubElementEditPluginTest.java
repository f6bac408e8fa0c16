/*
 * Exercises the cad_subelement edit form's plug-in through the stub form view. Before each test,
 * seed() stores an element E1, a cost type and two default sub-elements linked to E1. Each test
 * then opens the form with open(), fills fields and saves with save(). It reads back the view's
 * notifications, visibility map and model values, along with the stored records. The tests cover
 * the values a new record takes from its type and app parameters, the save refusals, the link and
 * default flag kept after a save, and how supmaterielcount rewrites purchase price and standard
 * rate rows.
 */
package kd.bd.macc.formplugin.element;

import static kd.bd.macc.example.Example.form;
import static kd.bd.macc.example.Example.record;
import static kd.bd.macc.example.Example.row;
import static kd.bd.macc.example.Example.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SubElementEditPluginTest {
    /**
     * Ids of the records seed() stores; each test starts from the same fresh set.
     */
    private long element;
    private long materialSub;
    private long costSub;
    private long costType;

    @BeforeEach
    void seed() {
        start(1L);
        element = record("cad_element", "number", "E1").getLong("id");
        costType = record("cad_costtype", "number", "CT", "type", "1").getLong("id");
        // Both seeded sub-elements are defaults of E1, one of type 001 and one of type 002. The
        // later tests count on them as the existing defaults, and the refusal message names S002.
        materialSub = linked(record("cad_subelement", "number", "S001", "type", "001", "defaultvalue", true), element);
        costSub = linked(record("cad_subelement", "number", "S002", "type", "002", "defaultvalue", true), element);
    }

    /**
     * Stores a cad_elementdetail row tying the sub-element to the element and returns the
     * sub-element's id, so the seeded records sit under E1 as a saved one would.
     */
    private static long linked(DynamicObject subElement, long element) {
        record("cad_elementdetail", "element", element, "subelement", subElement.getPkValue());
        return subElement.getLong("id");
    }

    /**
     * The type and the owning element reach the plug-in only as custom parameters. A null pkId
     * opens a new record and fires afterCreateNewData; an id loads the stored record.
     */
    private static IFormView open(String type, long element, Object pkId) {
        FormShowParameter parameter = form("cad_subelement");
        parameter.setCustomParam("type", type);
        parameter.setCustomParam("element", element);
        return IFormView.open(parameter, pkId);
    }

    /**
     * fieldValues holds name and value pairs, as in save(view, "number", "S005", "defaultvalue",
     * true). An odd count throws ArrayIndexOutOfBoundsException at fieldValues[i + 1]. Each
     * setValue fires the plug-in's propertyChanged before save runs.
     */
    private static IFormView save(IFormView view, Object... fieldValues) {
        for (int i = 0; i < fieldValues.length; i += 2) {
            view.getModel().setValue((String) fieldValues[i], fieldValues[i + 1]);
        }
        view.invokeOperation("save");
        return view;
    }

    @Test
    void newSubElementTakesTypeBehaviourAndSyncFlag() {
        // A type 003 form must come up hidden for supmaterielcount, with syncflag already true
        // before any app parameter is stored.
        IFormView overhead = open("003", element, null);
        assertEquals(List.of("003", "B", false, true), List.of(overhead.getModel().getValue("type"), overhead.getModel().getValue("costbehavior"),
                overhead.visible.get("supmaterielcount"), overhead.getModel().getValue("syncflag")));
        IFormView cost = open("002", element, null);
        assertEquals("A", cost.getModel().getValue("costbehavior"));
        // The type 002 form never calls setVisible for supmaterielcount, so the stub's visible map
        // has no entry and reads null.
        assertNull(cost.visible.get("supmaterielcount"));
        // With only the syncflag app parameter, a new form still gets true. Once calbycostelement
        // is also stored, the next new form gets false.
        record("cad_appparam", "param", "syncflag", "value", true);
        assertEquals(true, open("002", element, null).getModel().getValue("syncflag"));
        record("cad_appparam", "param", "calbycostelement", "value", true);
        assertEquals(false, open("002", element, null).getModel().getValue("syncflag"));
    }

    @Test
    void saveRefusesDuplicateNumbersMissingDefaultsAndSecondDefaults() {
        // The trailing space in "S001 " must not get past the duplicate check against the seeded
        // S001.
        assertEquals(List.of("tip: “编码”已存在。"), save(open("002", element, null), "number", "S001 ").notifications);
        // E1 has no type 004 sub-element yet, and this new one is not a default, so the save is
        // refused.
        assertEquals(List.of("tip: 一个成本要素下，必须有一个默认的成本子要素。"), save(open("004", element, null), "number", "S004").notifications);
        // Clearing the flag on costSub, the seeded type 002 default, is refused. The next line
        // confirms the stored record still holds true.
        assertEquals(List.of("tip: 一个成本要素下，必须有一个默认的成本子要素。"), save(open("002", element, costSub), "defaultvalue", false).notifications);
        assertTrue(BusinessDataServiceHelper.loadSingle(costSub, "cad_subelement").getBoolean("defaultvalue"));
        // A second type 002 default under E1 is refused, and the message names the existing
        // default S002.
        assertEquals(List.of("message: 保存失败，S002成本子要素已将物料费用属性设为默认值，不能重复设置默认值。"),
                save(open("002", element, null), "number", "S005", "defaultvalue", true).notifications);
        // Neither refused save reached the store.
        assertFalse(QueryServiceHelper.exists("cad_subelement", new QFilter("number", "in", List.of("S004", "S005")).toArray()));
        // The same request under a fresh element E2 goes through, so the default rule is kept per
        // element. The saved record's status must read "C".
        long otherElement = record("cad_element", "number", "E2").getLong("id");
        IFormView other = save(open("002", otherElement, null), "number", "S006", "defaultvalue", true);
        assertEquals(List.of(), other.notifications);
        assertEquals("C", BusinessDataServiceHelper.loadSingle(other.getModel().getValue("id"), "cad_subelement").getString("status"));
    }

    @Test
    void savedSubElementIsLinkedOnceAndBecomesTheOnlyDefault() {
        // Saving a type 003 default under E1 must also clear the flag on both seeded defaults,
        // even though their types are 001 and 002.
        IFormView view = save(open("003", element, null), "number", "S007", "defaultvalue", true);
        Object id = view.getModel().getValue("id");
        assertEquals("C", BusinessDataServiceHelper.loadSingle(id, "cad_subelement").getString("status"));
        // Reopening by id and saving again edits the stored record, so there must still be exactly
        // one cad_elementdetail row for it.
        save(open("003", element, id), "name", "renamed");
        assertEquals(1, QueryServiceHelper.query("cad_elementdetail", "id", new QFilter("subelement", "=", id).toArray()).size());
        assertEquals(List.of(false, false, true), List.of(BusinessDataServiceHelper.loadSingle(materialSub, "cad_subelement").getBoolean("defaultvalue"),
                BusinessDataServiceHelper.loadSingle(costSub, "cad_subelement").getBoolean("defaultvalue"),
                BusinessDataServiceHelper.loadSingle(id, "cad_subelement").getBoolean("defaultvalue")));
    }

    @Test
    void supplyShareDrivesStandardRatesAndPurchasePrices() {
        // One standard rate row of 5 for costSub under the cost type.
        DynamicObject rate = BusinessDataServiceHelper.newDynamicObject("cad_stdratesetting");
        rate.set("costtype", costType);
        row(rate, "entryentity", "subelement", costSub, "stdrate", new BigDecimal("5"));
        SaveServiceHelper.save(new DynamicObject[] {rate});
        // Two material rows priced 120 and 80, plus a costSub row at zero, under the same cost
        // type.
        DynamicObject price = BusinessDataServiceHelper.newDynamicObject("cad_purprices");
        price.set("costtype", costType);
        row(price, "entryentity", "subelement", materialSub, "price", new BigDecimal("120"));
        row(price, "entryentity", "subelement", materialSub, "price", new BigDecimal("80"));
        row(price, "entryentity", "subelement", costSub, "price", BigDecimal.ZERO);
        SaveServiceHelper.save(new DynamicObject[] {price});

        // Turning supmaterielcount on for costSub fills the third row (index 2) with rate 5 and
        // price 10. These numbers fit 5 percent of the material rows, 120 + 80 = 200, and the
        // header amount becomes the sum of the prices, 120 + 80 + 10 = 210.
        save(open("002", element, costSub), "supmaterielcount", true);
        DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(price.getPkValue(), "cad_purprices").getDynamicObjectCollection("entryentity");
        // stripTrailingZeros and compareTo keep the checks independent of scale, so 10.00 and 10
        // compare equal.
        assertEquals(List.of("5", "10"), List.of(rows.get(2).getString("rate"), rows.get(2).getBigDecimal("price").stripTrailingZeros().toPlainString()));
        assertEquals(0, new BigDecimal("210").compareTo(BusinessDataServiceHelper.loadSingle(price.getPkValue(), "cad_purprices").getBigDecimal("amount")));

        // Turning it off drops the costSub price row, leaving 2 rows and an amount of 120 + 80 =
        // 200, and empties the standard rate entry.
        save(open("002", element, costSub), "supmaterielcount", false);
        DynamicObject reduced = BusinessDataServiceHelper.loadSingle(price.getPkValue(), "cad_purprices");
        assertEquals(2, reduced.getDynamicObjectCollection("entryentity").size());
        assertEquals(0, new BigDecimal("200").compareTo(reduced.getBigDecimal("amount")));
        assertTrue(BusinessDataServiceHelper.loadSingle(rate.getPkValue(), "cad_stdratesetting").getDynamicObjectCollection("entryentity").isEmpty());
    }
}
