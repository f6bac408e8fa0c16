// Stand-in for the host platform: flat query rows from the in-memory store.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /** Fields are "path alias"; a reference gives its id; a path into an entry gives a row per entry row. */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        String[] paths = fields.split(",");
        String entry = Arrays.stream(paths).map(path -> path.trim().split("[ .]")[0])
                .filter(EntityMetadataCache.getDataEntityType(entity).getEntries()::containsKey).findFirst().orElse(null);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject record : BusinessDataServiceHelper.load(entity, fields, filters)) {
            for (DynamicObject source : entry == null ? List.of(record) : record.getDynamicObjectCollection(entry)) {
                DynamicObject row = new DynamicObject(null);
                for (String path : paths) {
                    String[] pathAlias = path.trim().split(" ");
                    Object value = entry != null && pathAlias[0].startsWith(entry + ".")
                            ? source.get(pathAlias[0].substring(entry.length() + 1)) : record.get(pathAlias[0]);
                    row.set(pathAlias[pathAlias.length - 1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, "id", filters).length > 0;
    }
}
