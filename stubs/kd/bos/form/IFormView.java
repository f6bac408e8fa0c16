// Stand-in for the host platform: an open form or list, with its plug-in, and what a person sees on it.
package kd.bos.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class IFormView {
    private static final Map<String, IFormView> VIEWS = new HashMap<>();

    private final String pageId = UUID.randomUUID().toString();
    private final FormShowParameter formShowParameter;
    private final MainEntityType type;
    private final AbstractFormPlugin plugin;
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private IDataModel model;
    private String orderBy;

    /** What a person sees: notifications and messages ("error: ...", "tip: ...", "success: ...", "message: ...", "result: ..."). */
    public final List<String> notifications = new ArrayList<>();
    /** The forms this form opened. */
    public final List<IFormView> shownForms = new ArrayList<>();
    /** Visibility and enabled state by key, or by "key#row" for a cell. */
    public final Map<String, Boolean> visible = new HashMap<>();
    public final Map<String, Boolean> enabled = new HashMap<>();
    /** A list's filter columns, columns and rows. */
    public List<FilterColumn> filterColumns = new ArrayList<>();
    public List<IListColumn> listColumns = new ArrayList<>();
    public List<DynamicObject> rows = new ArrayList<>();
    public Object returnedData;
    public boolean closed;

    private IFormView(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
        this.type = EntityMetadataCache.getDataEntityType(formShowParameter.getFormId());
        this.plugin = newPlugin(type.getPlugin(), formShowParameter instanceof ListShowParameter);
        plugin.setView(this);
    }

    /** Opens a form with the plug-in its metadata names: a new record when pkId is null, else the stored one. */
    public static IFormView open(FormShowParameter formShowParameter, Object pkId) {
        IFormView view = new IFormView(formShowParameter);
        VIEWS.put(view.pageId, view);
        EventObject e = new EventObject(view);
        if (view.plugin instanceof AbstractListPlugin) {
            view.plugin.registerListener(e);
            view.openList((AbstractListPlugin) view.plugin);
            return view;
        }
        String formId = formShowParameter.getFormId();
        view.model = new IDataModel(view.plugin, pkId == null ? BusinessDataServiceHelper.newDynamicObject(formId) : BusinessDataServiceHelper.loadSingle(pkId, formId));
        view.plugin.registerListener(e);
        if (pkId == null) {
            view.plugin.afterCreateNewData(e);
        }
        view.plugin.afterBindData(e);
        return view;
    }

    private static AbstractFormPlugin newPlugin(String className, boolean list) {
        try {
            return className != null ? (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance()
                    : list ? new AbstractListPlugin() : new AbstractFormPlugin();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void openList(AbstractListPlugin list) {
        FilterContainerInitArgs filterArgs = new FilterContainerInitArgs(type.getFiltercolumns().stream().map(FilterColumn::new).collect(Collectors.toList()));
        list.filterContainerInit(filterArgs);
        filterColumns = filterArgs.getCommonFilterColumns();
        SetFilterEvent setFilter = new SetFilterEvent();
        list.setFilter(setFilter);
        orderBy = setFilter.getOrderBy();
        BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(type.getColumns().stream().map(IListColumn::new).collect(Collectors.toList()));
        list.beforeCreateListColumns(columnArgs);
        listColumns = columnArgs.getListColumns();
        refresh();
    }

    /** Lists the entity's rows in the order the plug-in set, as "field ASC|DESC,...". */
    @SuppressWarnings("unchecked")
    private void refresh() {
        Comparator<DynamicObject> order = (a, b) -> 0;
        for (String part : orderBy == null ? new String[0] : orderBy.split(",")) {
            String[] fieldDirection = part.trim().split(" ");
            Comparator<DynamicObject> byField = Comparator.comparing(row -> (Comparable<Object>) row.get(fieldDirection[0]), Comparator.nullsLast(Comparator.naturalOrder()));
            order = order.thenComparing(fieldDirection.length > 1 && "DESC".equalsIgnoreCase(fieldDirection[1]) ? byField.reversed() : byField);
        }
        rows = Arrays.stream(BusinessDataServiceHelper.load(formShowParameter.getFormId(), "", new QFilter[0])).sorted(order).collect(Collectors.toList());
    }

    public String getPageId() {
        return pageId;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public IDataModel getModel() {
        return model;
    }

    public Map<String, String> getPageCache() {
        return pageCache;
    }

    public IFormView getViewNoPlugin(String pageId) {
        return VIEWS.get(pageId);
    }

    /** A base-data field gives a BasedataEdit; buttons and filter grids are as the metadata says. */
    public Control getControl(String key) {
        return controls.computeIfAbsent(key, k -> type.getButtons().contains(k) ? new Button(k)
                : type.getFiltergrids().contains(k) ? new FilterGrid(k)
                : type.refOf(k) != null ? new BasedataEdit(k, type.refOf(k)) : new Control(k));
    }

    /** A person clicking a toolbar item of a list. */
    public void itemClick(String itemKey) {
        ((AbstractListPlugin) plugin).itemClick(new ItemClickEvent(itemKey));
    }

    /** A person searching in a list's filter panel. */
    public void search(Map<String, List<Map<String, List<Object>>>> filterValues) {
        ((AbstractListPlugin) plugin).filterContainerSearchClick(new FilterContainerSearchClickArgs(filterValues));
    }

    /** "refresh" lists the rows again; save, submit and audit run on the form's record unless the plug-in cancels. */
    public void invokeOperation(String operateKey) {
        if ("refresh".equals(operateKey)) {
            refresh();
            return;
        }
        // Apart from refresh, this stub gives only save, submit and audit any effect besides the
        // plug-in's before and after events, and it runs no validation of its own. The platform
        // runs whatever operation the form's metadata configures for the key.
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs("save".equals(operateKey) ? new Save(operateKey) : new FormOperate(operateKey));
        plugin.beforeDoOperation(before);
        if (before.isCancel()) {
            return;
        }
        OperationResult result = new OperationResult();
        if (model != null && List.of("save", "submit", "audit").contains(operateKey)) {
            DynamicObject data = model.getDataEntity();
            SaveServiceHelper.save(new DynamicObject[] {data});
            if (!"save".equals(operateKey)) {
                OperationServiceHelper.executeOperate(operateKey, type.getName(), new Object[] {data.getPkValue()}, OperateOption.create());
                data.set("status", BusinessDataServiceHelper.loadSingle(data.getPkValue(), type).get("status"));
            }
            result.getSuccessPkIds().add(data.getPkValue());
        }
        plugin.afterDoOperation(new AfterDoOperationEventArgs(operateKey, result));
    }

    /** Opens the form asked for, with this form as its parent; a ListShowParameter opens a list of its entity. */
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(pageId);
        shownForms.add(open(parameter, null));
    }

    /**
     * In this stub, each show method only appends a prefixed line to notifications for a test to
     * read. The platform displays the message to the user.
     */
    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    public void showTipNotification(String message) {
        notifications.add("tip: " + message);
    }

    public void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    public void showMessage(String message) {
        notifications.add("message: " + message);
    }

    public void showOperationResult(OperationResult result) {
        notifications.add("result: " + result.getMessage());
    }

    /**
     * setVisible and setEnable only record the state in the visible and enabled maps here, while
     * the platform updates the controls on the client.
     */
    public void setVisible(Boolean visible, String... keys) {
        Arrays.stream(keys).forEach(key -> this.visible.put(key, visible));
    }

    public void setEnable(Boolean enable, String... keys) {
        Arrays.stream(keys).forEach(key -> enabled.put(key, enable));
    }

    public void setEnable(Boolean enable, int row, String... keys) {
        Arrays.stream(keys).forEach(key -> enabled.put(key + "#" + row, enable));
    }

    /**
     * The data is only stored in returnedData here. On the platform, it reaches the parent's close
     * callback when this form closes.
     */
    public void returnDataToParent(Object data) {
        returnedData = data;
    }

    /**
     * Only sets the closed flag. The platform closes the page.
     */
    public void close() {
        closed = true;
    }
}
