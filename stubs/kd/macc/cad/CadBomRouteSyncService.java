// Stand-in for the route-sync service, a server-side service outside these plug-ins: copies the manufacturing
// orgs' process routes (pdm_route) into cost routes of the accounting org and writes one sync-log record.
package kd.macc.cad;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CadBomRouteSyncService {

    public Map<String, String> doSyncRoute(Long orgId, List<Long> manuOrgs, String progressId) {
        LocalDateTime now = LocalDateTime.now();
        DynamicObject[] routes = BusinessDataServiceHelper.load("pdm_route", "number,name,org", new QFilter("org", "in", manuOrgs).toArray());
        for (DynamicObject route : routes) {
            DynamicObject[] copied = BusinessDataServiceHelper.load("cad_router", "id",
                    new QFilter("number", "=", route.getString("number")).and("createorg", "=", orgId).toArray());
            DynamicObject costRoute = copied.length > 0 ? copied[0] : BusinessDataServiceHelper.newDynamicObject("cad_router");
            if (copied.length == 0) {
                costRoute.set("createtime", now);
            }
            costRoute.set("number", route.getString("number"));
            costRoute.set("name", route.getString("name"));
            costRoute.set("createorg", orgId);
            costRoute.set("manuorg", route.getLong("org"));
            costRoute.set("synctime", now);
            SaveServiceHelper.save(new DynamicObject[] {costRoute});
        }
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("cad_syncrouter_log");
        log.set("org", orgId);
        log.set("count", routes.length);
        log.set("synctime", now);
        SaveServiceHelper.save(new DynamicObject[] {log});
        Map<String, String> result = new HashMap<>();
        if (routes.length == 0) {
            result.put("status", "fail");
            result.put("tip", "没有可同步的制造工艺路线。");
        } else {
            result.put("tip", String.format("同步完成，共同步%d条工艺路线。", routes.length));
        }
        return result;
    }
}
