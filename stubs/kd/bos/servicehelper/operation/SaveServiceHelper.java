// Stand-in for the host platform: saves records into the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class SaveServiceHelper {
    /** The store: the records of each entity by id, kept as copies. */
    public static final Map<String, Map<Long, DynamicObject>> STORE = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);

    /** A new record gets a new id. */
    public static DynamicObject[] save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            if (record.getLong("id") == 0L) {
                record.set("id", IDS.incrementAndGet());
            }
            STORE.computeIfAbsent(record.getDataEntityType().getName(), k -> new TreeMap<>()).put(record.getLong("id"), record.copy());
        }
        return records;
    }

    public static DynamicObject[] save(MainEntityType type, DynamicObject[] records) {
        return save(records);
    }

    public static void update(DynamicObject[] records) {
        save(records);
    }
}
