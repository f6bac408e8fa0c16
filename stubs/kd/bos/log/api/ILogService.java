// Stand-in for the host platform: the operation log; keeps each entry as a record.
package kd.bos.log.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ILogService {
    public void addLog(DynamicObject entry) {
        SaveServiceHelper.save(new DynamicObject[] {entry});
    }
}
