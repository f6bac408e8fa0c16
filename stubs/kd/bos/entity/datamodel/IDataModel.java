// Stand-in for the host platform: a form's data; setting a value or adding a row fires the plug-in's events.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class IDataModel {
    private final AbstractFormPlugin plugin;
    private final DynamicObject data;
    private boolean dataChanged;

    public IDataModel(AbstractFormPlugin plugin, DynamicObject data) {
        this.plugin = plugin;
        this.data = data;
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    public Object getValue(String key) {
        return getValue(key, 0);
    }

    /** A row past the end reads null. */
    public Object getValue(String key, int row) {
        String entry = data.getDataEntityType().entryOf(key);
        DynamicObject target = entry == null ? data : getEntryRowEntity(entry, row);
        return target == null ? null : target.get(key);
    }

    public void setValue(String key, Object value) {
        setValue(key, value, 0);
    }

    /** A base-data field takes a record or an id. */
    public void setValue(String key, Object value, int row) {
        String entry = data.getDataEntityType().entryOf(key);
        String ref = data.getDataEntityType().refOf(key);
        Object newValue = ref == null || value == null || value instanceof DynamicObject ? value : BusinessDataServiceHelper.loadSingle(value, ref);
        (entry == null ? data : getEntryRowEntity(entry, row)).set(key, newValue);
        dataChanged = true;
        plugin.propertyChanged(new PropertyChangedArgs(new IDataEntityProperty(key), new ChangeData[] {new ChangeData(row, newValue)}));
    }

    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    public int getEntryRowCount(String entry) {
        return data.getDynamicObjectCollection(entry).size();
    }

    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    /** Adds a row with the values the form gives a new row, and fires afterAddRow; returns its index. */
    public int createNewEntryRow(String entry) {
        MainEntityType rowType = data.getDataEntityType().getEntries().get(entry);
        DynamicObject row = new DynamicObject(rowType);
        rowType.getDefaults().forEach(row::set);
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        rows.add(row);
        plugin.afterAddRow(new AfterAddRowEventArgs(new EntryProp(entry), new RowDataEntity[] {new RowDataEntity(rows.size() - 1, row)}));
        return rows.size() - 1;
    }
}
