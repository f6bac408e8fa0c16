/*
 * Exercises the cost BOM form through its model: material, org and configured-code pickers, values
 * taken from a parent page, locking on open and edit, and the keys and reduced auxiliary
 * properties built on save. seed runs before each test, emptying the store through start and
 * creating three materials of the accounting org, one of org 0, two configured codes and three
 * auxiliary values. Each test opens a fresh form, sets values as a user would and asserts on
 * picker numbers, notifications and the enabled and visible maps.
 */
package kd.bd.macc.formplugin.bom;

import static kd.bd.macc.example.Example.form;
import static kd.bd.macc.example.Example.record;
import static kd.bd.macc.example.Example.row;
import static kd.bd.macc.example.Example.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CadCostBomEditPluginTest {
    private long acctOrg;
    private long factory;
    private DynamicObject product;
    private DynamicObject component;
    private DynamicObject configurable;
    private DynamicObject redL1;
    private DynamicObject redL2;
    private DynamicObject blueL1;

    @BeforeEach
    void seed() {
        long[] orgs = start(1L);
        acctOrg = orgs[0];
        factory = orgs[1];
        // X01 has no duty, so it appears only in the unfiltered create-org picker.
        record("bos_org", "number", "X01");
        // P is the org's only product; X is a product of org 0, so pickers filtered by the create
        // org leave it out.
        product = material("P", acctOrg, true, "1");
        component = material("C", acctOrg, false, "1");
        // Only K has configproperties "2", the configurable kind whose rows keep a configured
        // code.
        configurable = material("K", acctOrg, false, "2");
        material("X", 0L, true, "1");
        // K-1 belongs to K and O-1 to P.
        record("bd_configuredcode", "number", "K-1", "material", configurable.getPkValue());
        record("bd_configuredcode", "number", "O-1", "material", product.getPkValue());
        // red/L1 and red/L2 both reduce to the same color-only value; blue/L1 reduces to a
        // different one.
        redL1 = record("bd_auxproperty", "value", "{\"color\":\"red\",\"lot\":\"L1\"}");
        redL2 = record("bd_auxproperty", "value", "{\"color\":\"red\",\"lot\":\"L2\"}");
        blueL1 = record("bd_auxproperty", "value", "{\"color\":\"blue\",\"lot\":\"L1\"}");
    }

    /** Its color affects cost, its lot does not. */
    private static DynamicObject material(String number, long org, boolean product, String configproperties) {
        DynamicObject material = BusinessDataServiceHelper.newDynamicObject("bd_material");
        // Saved once empty so it gets a primary key, which is then used as its own masterid before
        // the second save.
        SaveServiceHelper.save(new DynamicObject[] {material});
        material.set("number", number);
        material.set("masterid", material.getPkValue());
        material.set("createorg", org);
        material.set("enableproduct", product);
        material.set("configproperties", configproperties);
        row(material, "auxptyentry", "auxpty", "color", "isaffectcost", true);
        row(material, "auxptyentry", "auxpty", "lot", "isaffectcost", false);
        return SaveServiceHelper.save(new DynamicObject[] {material})[0];
    }

    private static List<String> pick(IFormView view, String field, int row) {
        // Null when the picker refuses to open, otherwise the offered numbers in picker order.
        DynamicObject[] rows = ((BasedataEdit) view.getControl(field)).openPicker(row);
        return rows == null ? null : Arrays.stream(rows).map(r -> r.getString("number")).collect(Collectors.toList());
    }

    @Test
    void materialPickersNeedTheCreateOrgAndOfferItsMaterials() {
        IFormView bom = IFormView.open(form("cad_costbom"), null);
        // Each of the four pickers refuses without a create org and adds the same error, giving
        // four identical notifications.
        for (String field : List.of("material", "copentrymaterial", "entrymaterial", "manuorg")) {
            assertNull(pick(bom, field, 0));
        }
        assertEquals(List.of("error: 请选择创建组织。", "error: 请选择创建组织。", "error: 请选择创建组织。", "error: 请选择创建组织。"), bom.notifications);
        bom.getModel().setValue("createorg", acctOrg);
        // Header and co-product pickers need product-enabled materials, so only P is offered;
        // components take all three of the org's materials.
        assertEquals(List.of("P"), pick(bom, "material", 0));
        assertEquals(List.of("P"), pick(bom, "copentrymaterial", 0));
        assertEquals(List.of("P", "C", "K"), pick(bom, "entrymaterial", 0));
    }

    @Test
    void orgPickersFollowDutiesAndDelegation() {
        IFormView bom = IFormView.open(form("cad_costbom"), null);
        // With neither org set, every org is offered.
        assertEquals(List.of("A01", "M01", "X01"), pick(bom, "createorg", 0));
        bom.getModel().setValue("createorg", acctOrg);
        // Only the factory, reached through the delegation, is offered as manufacturing org.
        assertEquals(List.of("M01"), pick(bom, "manuorg", 0));
        bom.getModel().setValue("manuorg", factory);
        // Setting the manufacturing org narrows the create-org picker to the org delegating to it.
        assertEquals(List.of("A01"), pick(bom, "createorg", 0));
        // Giving the accounting org duty 04 as well puts it in the manufacturing org picker next
        // to M01.
        record("bos_org_duty", "org", acctOrg, "duty", "04");
        assertEquals(List.of("A01", "M01"), pick(bom, "manuorg", 0));
    }

    @Test
    void configuredCodePickerOffersTheRowMaterialsCodes() {
        IFormView bom = IFormView.open(form("cad_costbom"), null);
        IDataModel model = bom.getModel();
        model.createNewEntryRow("entry");
        // A row with no material is offered every configured code.
        assertEquals(List.of("K-1", "O-1"), pick(bom, "entryconfiguredcode", 0));
        model.setValue("entrymaterial", configurable.getPkValue(), 0);
        assertEquals(List.of("K-1"), pick(bom, "entryconfiguredcode", 0));
        model.setValue("entrymaterial", component.getPkValue(), 0);
        // A plain material's row is offered every code again, as with no material.
        assertEquals(List.of("K-1", "O-1"), pick(bom, "entryconfiguredcode", 0));
    }

    @Test
    void newBomTakesTheParentsManufacturingOrg() {
        IFormView parent = IFormView.open(form("cad_costbom"), null);
        // The child BOM reads manuorg from its parent's page cache, and it finds that cache only
        // through the parent page id set below.
        parent.getPageCache().put("manuorg", String.valueOf(factory));
        FormShowParameter parameter = form("cad_costbom");
        parameter.setParentPageId(parent.getPageId());
        IFormView bom = IFormView.open(parameter, null);
        assertEquals(1, bom.getModel().getValue("yieldrate"));
        assertTrue(bom.visible.get("acptbi_entry_new"));
        assertEquals(factory, bom.getModel().getDataEntity().getLong("manuorg"));
        // The manufacturing org taken from the parent is locked.
        assertFalse(bom.enabled.get("manuorg"));
    }

    @Test
    void openingShowsManuorgForMultiFactoryAndLocksOwnerAndCodes() {
        IFormView bom = IFormView.open(form("cad_costbom"), null);
        bom.getModel().setValue("createorg", acctOrg);
        bom.getModel().createNewEntryRow("entry");
        bom.getModel().setValue("entrymaterial", configurable.getPkValue(), 0);
        bom.getModel().createNewEntryRow("entry");
        bom.getModel().setValue("entrymaterial", component.getPkValue(), 1);
        bom.invokeOperation("save");
        Object id = bom.getModel().getDataEntity().getPkValue();
        // Reopened by id, so the asserts check the state set on opening rather than on editing.
        IFormView opened = IFormView.open(form("cad_costbom"), id);
        // The org has no multi-factory param yet, so manuorg is hidden.
        assertFalse(opened.visible.get("manuorg"));
        // Owner is locked, and the configured code is open only in the configurable material's
        // row.
        assertEquals(List.of(false, true, false), List.of(opened.enabled.get("owner#0"), opened.enabled.get("entryconfiguredcode#0"), opened.enabled.get("entryconfiguredcode#1")));
        // No third row exists, so no key is set for it.
        assertFalse(opened.enabled.containsKey("entryconfiguredcode#2"));
        // Once the param is stored, opening again shows manuorg.
        record("cad_appparam", "org", acctOrg, "param", "multifactory", "value", true);
        assertTrue(IFormView.open(form("cad_costbom"), id).visible.get("manuorg"));
    }

    @Test
    void saveReducesAuxiliaryPropertiesAndBuildsKeys() {
        IFormView bom = IFormView.open(form("cad_costbom"), null);
        IDataModel model = bom.getModel();
        model.setValue("material", product.getPkValue());
        model.setValue("auxproperty", redL1.getPkValue());
        // Four rows: red/L1, red/L2, blue/L1 and a value holding only a lot.
        for (DynamicObject aux : List.of(redL1, redL2, blueL1, record("bd_auxproperty", "value", "{\"lot\":\"L1\"}"))) {
            int row = model.createNewEntryRow("entry");
            model.setValue("entrymaterial", product.getPkValue(), row);
            model.setValue("entryauxproperty", aux, row);
        }
        model.createNewEntryRow("copentry");
        model.setValue("copentrymaterial", component.getPkValue(), 0);
        bom.invokeOperation("save");
        String keycol = (String) model.getValue("keycol");
        assertEquals("{\"color\":\"red\"}", model.getDataEntity().getString("auxproperty.value"));
        // The red rows reduce to the header's value, so their keys equal keycol; the blue row's
        // key differs.
        assertEquals(keycol, model.getValue("entrykeycol", 0));
        assertEquals(keycol, model.getValue("entrykeycol", 1));
        assertNotEquals(keycol, model.getValue("entrykeycol", 2));
        // Row 1 gets the same stored color-only record the header got, so the reduction reuses a
        // matching stored value instead of creating another.
        assertEquals(model.getDataEntity().getLong("auxproperty"), model.getEntryRowEntity("entry", 1).getLong("entryauxproperty"));
        // The lot-only value reduces to nothing, and with no configured code the key writes both
        // as 0, giving "<id>@0@0".
        assertEquals(product.getPkValue() + "@0@0", model.getValue("entrykeycol", 3));
        // A co-product row with no auxiliary value or code gets the same "<id>@0@0" form.
        assertEquals(component.getPkValue() + "@0@0", model.getValue("copentrykeycol", 0));
    }

    @Test
    void editingSwitchesOwnerAndClearsCodesOfPlainMaterials() {
        IFormView bom = IFormView.open(form("cad_costbom"), null);
        IDataModel model = bom.getModel();
        model.createNewEntryRow("entry");
        // The owner cell is enabled only while the owner type is bd_supplier.
        assertFalse(bom.enabled.get("owner#0"));
        model.setValue("ownertype", "bd_supplier", 0);
        assertTrue(bom.enabled.get("owner#0"));
        model.setValue("ownertype", "bos_org", 0);
        assertFalse(bom.enabled.get("owner#0"));
        model.setValue("entrymaterial", configurable.getPkValue(), 0);
        // Takes the first code offered for K, which is K-1.
        model.setValue("entryconfiguredcode", ((BasedataEdit) bom.getControl("entryconfiguredcode")).openPicker(0)[0], 0);
        assertTrue(bom.enabled.get("entryconfiguredcode#0"));
        // Switching to a plain material clears the code and locks the cell.
        model.setValue("entrymaterial", component.getPkValue(), 0);
        assertNull(model.getValue("entryconfiguredcode", 0));
        assertFalse(bom.enabled.get("entryconfiguredcode#0"));
    }
}
