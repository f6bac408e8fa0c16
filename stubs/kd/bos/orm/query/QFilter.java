// Stand-in for the host platform: a filter on a record's fields, with "=", "!=", "in" and "is null".
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** A path into an entry matches when any row of the entry matches. */
    public boolean test(DynamicObject record) {
        return values(record, property).stream().anyMatch(this::matches) && ands.stream().allMatch(f -> f.test(record));
    }

    private static List<Object> values(DynamicObject record, String path) {
        int dot = path.indexOf('.');
        MainEntityType type = record.getDataEntityType();
        List<Object> values = new ArrayList<>();
        if (dot > 0 && type != null && type.getEntries().containsKey(path.substring(0, dot))) {
            record.getDynamicObjectCollection(path.substring(0, dot)).forEach(row -> values.addAll(values(row, path.substring(dot + 1))));
        } else {
            values.add(record.get(path));
        }
        return values;
    }

    private boolean matches(Object field) {
        String text = text(field);
        switch (cp) {
            case "=":
                return text.equals(text(value));
            case "!=":
                return !text.equals(text(value));
            case "in":
                Collection<?> in = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
                return in.stream().anyMatch(v -> text.equals(text(v)));
            case "is null":
                return text.isEmpty();
            default:
                // Any comparison other than these four throws in this stub, unlike the platform's
                // QFilter, which also takes operators such as ">" and "like".
                throw new UnsupportedOperationException(cp);
        }
    }

    /** Values compare as text: a record by its id, a boolean as 1 / 0. */
    private static String text(Object value) {
        if (value instanceof DynamicObject) {
            return text(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value == null ? "" : value.toString();
    }
}
