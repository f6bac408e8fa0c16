package kd.bd.macc.common.helper;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 构型代码
 */
public class ConfigTrackHelper {

    /** The ids of the materials, of those with the given master ids, that have configured codes. */
    public static Set<Long> getConfigCodeIds(Collection<Long> materialMasterIds) {
        // The result holds material ids, not the master ids asked for. A material with several
        // codes appears once.
        Set<Long> materialIds = new HashSet<>();
        QueryServiceHelper.query("bd_configuredcode", "material", new QFilter("material.masterid", "in", materialMasterIds).toArray())
                .forEach(code -> materialIds.add(code.getLong("material")));
        return materialIds;
    }
}
