package kd.bd.macc.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 数据升级
 */
public class AutoUpdateDataService {

    /**
     * Runs the data upgrade of the type and says whether it succeeded. "router": every cost route
     * with an empty synctime gets its createtime. False for a type with no upgrade.
     */
    public static Boolean updateDataResult(String type) {
        // Only "router" has an upgrade. Any other type, null included, gives false without
        // touching data.
        if (!"router".equals(type)) {
            return false;
        }
        try {
            // Only routes whose synctime is null are loaded, so running the upgrade again leaves
            // filled routes as they are.
            DynamicObject[] routes = BusinessDataServiceHelper.load("cad_router", "synctime,createtime", new QFilter("synctime", "is null", null).toArray());
            for (DynamicObject route : routes) {
                route.set("synctime", route.get("createtime"));
            }
            SaveServiceHelper.update(routes);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
