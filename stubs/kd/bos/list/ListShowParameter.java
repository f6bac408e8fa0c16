// Stand-in for the host platform: opens a list of an entity, or a picker, with its filters.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public void setBillFormId(String billFormId) {
        setFormId(billFormId);
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
