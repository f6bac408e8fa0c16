/*
 * Exercises the cost route list: its filter and column set-up, page-cache keeping of the chosen
 * orgs, the per-user sync-rule dialog, route sync and its refusals, the data upgrade and operation
 * logging. seed runs before each test, signing user 7 in on an empty store, granting the sync
 * permission item and storing one manufacturing route of the factory. list opens the list and
 * searches on a create org as the user's filter would; last reads the newest notification, or null
 * when there is none.
 */
package kd.bd.macc.formplugin.bom;

import static kd.bd.macc.example.Example.record;
import static kd.bd.macc.example.Example.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.macc.common.helper.FilterHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.FilterGrid;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CadRouterListPluginTest {
    /**
     * The tip a user with no saved rule gets on sync.
     */
    private static final String NO_RULE = "tip: 您还未设置同步制造工艺路线规则，请先在【更多】->【同步制造工艺路线规则】中设置后再进行同步。";
    /**
     * A fixed time so stored sync times compare exactly.
     */
    private static final LocalDateTime T1 = LocalDateTime.of(2026, 1, 1, 8, 0);
    private long acctOrg;
    private long factory;

    @BeforeEach
    void seed() {
        long[] orgs = start(7L);
        acctOrg = orgs[0];
        factory = orgs[1];
        record("perm_grant", "user", 7L, "entity", "cad_router", "permitem", "47156aff000000ac");
        record("pdm_route", "number", "R-1", "name", "装配", "org", factory);
    }

    private IFormView list(long createOrg) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("cad_router");
        IFormView list = IFormView.open(parameter, null);
        list.search(Map.of("customfilter", List.of(Map.of("FieldName", List.of("createorg.id"), "Value", List.of(String.valueOf(createOrg))))));
        return list;
    }

    private static String last(IFormView view) {
        return view.notifications.isEmpty() ? null : view.notifications.get(view.notifications.size() - 1);
    }

    @Test
    void listDropsManuorgFiltersPinsAndHidesColumnsAndSorts() {
        // Two routes share number A with different sync times, so sorting by number, then later
        // sync time first, gives A-new, A-old, B.
        record("cad_router", "number", "B", "name", "B", "synctime", T1);
        record("cad_router", "number", "A", "name", "A-old", "synctime", T1);
        record("cad_router", "number", "A", "name", "A-new", "synctime", T1.plusDays(1));
        IFormView list = list(acctOrg);
        assertEquals(List.of("createorg.id"), list.filterColumns.stream().map(c -> c.getFieldName()).collect(Collectors.toList()));
        // The number and name columns are pinned, and the four listed columns are hidden.
        assertEquals("[number, name]", list.listColumns.stream().filter(IListColumn::isFixed).collect(Collectors.toList()).toString());
        assertEquals("[ismainprocess, materialgroup.name, enable, group.name]", list.listColumns.stream().filter(c -> c.getVisible() == 0).collect(Collectors.toList()).toString());
        assertEquals(List.of("A-new", "A-old", "B"), list.rows.stream().map(r -> r.getString("name")).collect(Collectors.toList()));
    }

    @Test
    void searchKeepsBothOrgsInThePageCache() {
        IFormView list = list(acctOrg);
        // A second search on manuorg keeps the earlier create org in the page cache alongside the
        // new manufacturing org.
        list.search(Map.of("customfilter", List.of(Map.of("FieldName", List.of("manuorg.id"), "Value", List.of(String.valueOf(factory))))));
        assertEquals(String.valueOf(acctOrg), list.getPageCache().get("createOrg"));
        assertEquals(String.valueOf(factory), list.getPageCache().get("manuorg"));
    }

    @Test
    void syncRuleDialogSavesOneRulePerUserAndRestoresIt() {
        IFormView list = list(acctOrg);
        list.itemClick("syncpdmprocessrouterule");
        IFormView dialog = list.shownForms.get(0);
        assertEquals(ShowType.Modal, dialog.getFormShowParameter().getOpenStyle().getShowType());
        // The user id travels to the dialog as text.
        assertEquals("7", dialog.getFormShowParameter().getCustomParam("user"));
        FilterCondition condition = new FilterCondition();
        // The compare code is passed through untouched; only the JSON round trip of the condition
        // is checked.
        condition.addFilterRow("number", "67", "P-");
        ((FilterGrid) dialog.getControl("filtergridap")).SetValue(condition);
        dialog.getModel().setValue("ismainprocroute", true);
        dialog.getModel().setValue("processtype", "A");
        ((Button) dialog.getControl("btnok")).click();
        assertTrue(dialog.closed);
        // Closing hands back the filter as JSON text.
        assertEquals("{\"filterRow\":[[\"number\",\"67\",\"P-\"]]}", dialog.returnedData);
        list.itemClick("syncpdmprocessrouterule");
        IFormView reopened = list.shownForms.get(1);
        // The restored rule keeps what was set, and isincrementsync, never set, reads false.
        assertEquals(List.of(false, true, "A"), List.of(reopened.getModel().getValue("isincrementsync"), reopened.getModel().getValue("ismainprocroute"), reopened.getModel().getValue("processtype")));
        assertEquals(dialog.returnedData, FilterHelper.saveFilter(((FilterGrid) reopened.getControl("filtergridap")).getFilterCondition()));
        reopened.getModel().setValue("ismainprocroute", false);
        ((Button) reopened.getControl("btnok")).click();
        // Saving again for the same user updates the one stored rule instead of adding a second.
        DynamicObject[] rules = BusinessDataServiceHelper.load("cad_syncrulesave", "id", new QFilter[0]);
        assertEquals(1, rules.length);
        assertFalse(rules[0].getBoolean("ismainprocroute"));
    }

    @Test
    void syncCopiesRoutesShowsTheTipAndRefreshes() {
        record("cad_syncrulesave", "user", 7L, "savetype", "B");
        IFormView list = list(acctOrg);
        list.itemClick("syncpdmprocessroute");
        // Two syncs still leave one cost route, so the second sync updates the copy rather than
        // duplicating it.
        list.itemClick("syncpdmprocessroute");
        assertEquals("success: 同步完成，共同步1条工艺路线。", last(list));
        assertEquals(1, list.rows.size());
        // The copied route carries the factory as its manufacturing org.
        assertEquals(factory, list.rows.get(0).getLong("manuorg"));
        list.itemClick("showsynclog");
        IFormView log = list.shownForms.get(0);
        assertEquals(ShowType.MainNewTabPage, log.getFormShowParameter().getOpenStyle().getShowType());
        // One log row per sync click.
        assertEquals(2, log.rows.size());
        list.itemClick("showsyncrule");
        assertEquals("cad_syncrouter_rule", list.shownForms.get(1).getFormShowParameter().getFormId());
    }

    @Test
    void syncIsRefusedWithoutPermissionOrgRuleOrLock() {
        record("cad_router", "number", "OLD", "createtime", T1);
        IFormView list = list(acctOrg);
        list.itemClick("syncpdmprocessroute");
        assertEquals(NO_RULE, last(list));
        // The empty sync time now equals the createtime, although the sync itself was refused.
        assertEquals(T1, BusinessDataServiceHelper.load("cad_router", "synctime", new QFilter[0])[0].get("synctime"));
        record("cad_syncrulesave", "user", 7L, "savetype", "B");
        // An org with no delegation to a factory gets the missing-delegating-org error.
        IFormView otherOrg = list(record("bos_org", "number", "X01").getLong("id"));
        otherOrg.itemClick("syncpdmprocessroute");
        assertTrue(last(otherOrg).startsWith("error: 当前核算组织未找到委托方生产组织"));
        // Holding the per-org lock named CostRouterOperExecutor plus the org id makes the sync
        // refuse; close frees it.
        DLock held = DLock.create("CostRouterOperExecutor" + acctOrg, "");
        held.tryLock();
        list.itemClick("syncpdmprocessroute");
        assertEquals("error: 当前核算组织正在进行同步制造工艺路线，请稍后执行。", last(list));
        held.close();
        // User 8 has no grant, so the sync click adds no notification at all.
        RequestContext.login(8L);
        IFormView noPermission = list(acctOrg);
        noPermission.itemClick("syncpdmprocessroute");
        assertNull(last(noPermission));
    }

    @Test
    void syncOfOrgsWithoutRoutesShowsTheFailTip() {
        record("cad_syncrulesave", "user", 7L, "savetype", "B");
        // The accounting org also holds duty 04 and no manufacturing routes are stored, so the
        // sync finds nothing to copy.
        record("bos_org_duty", "org", acctOrg, "duty", "04");
        SaveServiceHelper.STORE.remove("pdm_route");
        IFormView list = list(acctOrg);
        list.itemClick("syncpdmprocessroute");
        assertEquals("tip: 没有可同步的制造工艺路线。", last(list));
    }

    @Test
    void updateDataFillsEmptySyncTimes() {
        record("cad_router", "number", "OLD", "createtime", T1);
        IFormView list = list(acctOrg);
        // The upgrade copies each route's createtime into its empty synctime.
        list.itemClick("updatedata");
        assertEquals("success: 数据升级成功。", last(list));
        assertEquals(T1, list.rows.get(0).get("synctime"));
    }

    @Test
    void permissionTransferAndControlChangeAreLogged() {
        IFormView list = list(acctOrg);
        list.invokeOperation("orgpermchange");
        list.invokeOperation("bdctrlchange");
        // Refresh writes no log, so only the two operations above appear, in order.
        list.invokeOperation("refresh");
        List<String> logs = List.of(BusinessDataServiceHelper.load("bos_log", "opname", new QFilter("user", "=", 7L).and("bizobj", "=", "cad_router").toArray()))
                .stream().map(l -> l.getString("opname")).collect(Collectors.toList());
        assertEquals(List.of("管理权转让", "变更控制策略"), logs);
    }
}
