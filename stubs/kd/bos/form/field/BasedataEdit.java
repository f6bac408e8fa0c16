// Stand-in for the host platform: a base-data field; openPicker() is a person opening its list.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BasedataEdit extends Control {
    private final String entity;
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public BasedataEdit(String key, String entity) {
        super(key);
        this.entity = entity;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** The rows of the field's entity that pass the filters the listeners added; null when one cancelled. */
    public DynamicObject[] openPicker(int row) {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(entity);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, new IDataEntityProperty(getKey()), row, param);
        listeners.forEach(listener -> listener.beforeF7Select(evt));
        return evt.isCancel() ? null : BusinessDataServiceHelper.load(entity, "id", param.getListFilterParameter().getQFilters().toArray(new QFilter[0]));
    }
}
