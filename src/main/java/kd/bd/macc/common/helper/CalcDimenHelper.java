package kd.bd.macc.common.helper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 核算维度
 */
public class CalcDimenHelper {

    private static final String AUXPROPERTY = "bd_auxproperty";

    /**
     * The auxiliary-property value reduced to the properties that the material marks as affecting
     * cost (its auxptyentry rows). The reduced value is a stored value record, saved when new; it is
     * the given record when every property affects cost, and null when the material or the value is
     * empty or no property affects cost.
     */
    public static DynamicObject getAffectAuxpty(Object material, Object auxproperty) {
        // The value is stored as JSON text and parsed into a map. A null auxproperty gives null
        // before material is looked at.
        Map<String, Object> value = auxproperty == null ? null : values((DynamicObject) auxproperty);
        if (material == null || value == null) {
            return null;
        }
        // These are the names of the properties whose row is marked isaffectcost. A material with
        // no such rows gives an empty set and so a null result.
        Set<String> affectCost = new HashSet<>();
        for (DynamicObject row : ((DynamicObject) material).getDynamicObjectCollection("auxptyentry")) {
            if (row.getBoolean("isaffectcost")) {
                affectCost.add(row.getString("auxpty"));
            }
        }
        // The TreeMap copy leaves the given value unchanged and keeps the reduced keys sorted, so
        // the saved JSON has one fixed key order.
        Map<String, Object> reduced = new TreeMap<>(value);
        reduced.keySet().retainAll(affectCost);
        if (reduced.isEmpty()) {
            return null;
        }
        // When nothing was removed, the given record is returned as it is and no new record is
        // stored.
        if (reduced.size() == value.size()) {
            return (DynamicObject) auxproperty;
        }
        // Every stored value is scanned for one equal as a map. For example, red/L1 with only
        // color affecting cost looks for {"color":"red"} and saves it only when none is found.
        for (DynamicObject stored : BusinessDataServiceHelper.load(AUXPROPERTY, "id,value", new QFilter[0])) {
            if (reduced.equals(values(stored))) {
                return stored;
            }
        }
        DynamicObject created = BusinessDataServiceHelper.newDynamicObject(AUXPROPERTY);
        created.set("value", SerializationUtils.toJsonString(reduced));
        SaveServiceHelper.save(new DynamicObject[] {created});
        return created;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> values(DynamicObject auxproperty) {
        // The map is parsed with the raw Map class, hence the unchecked warning.
        return SerializationUtils.fromJsonString(auxproperty.getString("value"), Map.class);
    }
}
