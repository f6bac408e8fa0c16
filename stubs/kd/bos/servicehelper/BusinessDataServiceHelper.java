// Stand-in for the host platform: loads records from the in-memory store, with references as records.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BusinessDataServiceHelper {

    /** A new record with the defaults that the metadata gives. */
    public static DynamicObject newDynamicObject(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        DynamicObject record = new DynamicObject(type);
        type.getDefaults().forEach(record::set);
        return record;
    }

    /**
     * The fields argument is ignored and whole records come back, unlike the platform, which loads
     * only the named fields.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return SaveServiceHelper.STORE.getOrDefault(entity, Map.of()).values().stream()
                .filter(record -> Arrays.stream(filters).allMatch(filter -> filter.test(record)))
                .map(DynamicObject::copy).toArray(DynamicObject[]::new);
    }

    public static DynamicObject[] load(Object[] ids, MainEntityType type) {
        return Arrays.stream(ids).map(id -> loadSingle(id, type)).filter(Objects::nonNull).toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(Object id, String entity) {
        DynamicObject record = SaveServiceHelper.STORE.getOrDefault(entity, Map.of()).get(Long.valueOf(id.toString()));
        return record == null ? null : record.copy();
    }

    public static DynamicObject loadSingle(Object id, MainEntityType type) {
        return loadSingle(id, type.getName());
    }
}
