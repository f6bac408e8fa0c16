/*
 * Bridges a FilterGrid control and stored text. The grid is pointed at an entity, its condition is
 * read back, and conditions are turned into JSON and back so they can be kept in a record field.
 */
package kd.bd.macc.common.helper;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.IFormView;
import kd.bos.form.control.FilterGrid;

/**
 * 过滤条件
 */
public class FilterHelper {

    /** Sets the entity whose fields the filter grid filters. */
    public static void initFilterGrid(IFormView view, String entity, String key) {
        ((FilterGrid) view.getControl(key)).setEntityNumber(entity);
    }

    /**
     * Casts the control, so the key must name a FilterGrid.
     */
    public static FilterCondition getFilterCondition(IFormView view, String key) {
        return ((FilterGrid) view.getControl(key)).getFilterCondition();
    }

    public static String saveFilter(FilterCondition condition) {
        // A null condition saves as null, which loadFilter also gives back for empty text.
        return condition == null ? null : SerializationUtils.toJsonString(condition);
    }

    /** Null for empty text. */
    public static FilterCondition loadFilter(String text) {
        return StringUtils.isEmpty(text) ? null : SerializationUtils.fromJsonString(text, FilterCondition.class);
    }
}
