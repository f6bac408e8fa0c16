// Stand-in for the host platform: a filter grid on an entity, holding the condition a person set.
package kd.bos.form.control;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    private String entityNumber;
    private FilterCondition condition;

    public FilterGrid(String key) {
        super(key);
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void SetValue(FilterCondition condition) {
        this.condition = condition;
    }

    public FilterCondition getFilterCondition() {
        return condition;
    }
}
