// Stand-in for the host platform: one record of an entity, its values by field name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObject {
    private final MainEntityType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(MainEntityType type) {
        this.type = type;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? 0L : id;
    }

    /** Follows a dotted path through referenced records; a reference held as an id is looked up in the store. */
    public Object get(String path) {
        if ("id".equals(path) || values.containsKey(path)) {
            Object value = "id".equals(path) ? getPkValue() : values.get(path);
            String ref = type == null ? null : type.refOf(path);
            return ref == null || value == null || value instanceof DynamicObject ? value : BusinessDataServiceHelper.loadSingle(value, ref);
        }
        // A name with no stored value and no dot reads null in this stub, even a name the entity
        // does not define. The platform's DynamicObject throws for a property its entity lacks.
        int dot = path.indexOf('.');
        Object head = dot < 0 ? null : get(path.substring(0, dot));
        return head instanceof DynamicObject ? ((DynamicObject) head).get(path.substring(dot + 1)) : null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String path) {
        Object value = get(path);
        value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        return value == null || "".equals(value) ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public boolean getBoolean(String path) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString()) || "true".equals(value.toString()));
    }

    public BigDecimal getBigDecimal(String path) {
        Object value = get(path);
        return value == null ? BigDecimal.ZERO : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public DynamicObject getDynamicObject(String path) {
        return (DynamicObject) get(path);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String entry) {
        return (DynamicObjectCollection) values.computeIfAbsent(entry, k -> new DynamicObjectCollection());
    }

    /** A copy that holds references as ids and its entry rows as copies, as the store keeps records. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> value : values.entrySet()) {
            Object v = value.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                ((DynamicObjectCollection) v).forEach(row -> rows.add(row.copy()));
                v = rows;
            }
            copy.values.put(value.getKey(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        return copy;
    }
}
