// Stand-in for the host platform: runs an operation on stored records; submit sets status B, audit C.
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {
    private static final Map<String, String> STATUS = Map.of("submit", "B", "audit", "C");

    /**
     * The option is ignored and only the status is set, while the platform runs the operation's
     * validations and plug-ins.
     */
    public static OperationResult executeOperate(String operateKey, String entity, Object[] ids, OperateOption option) {
        DynamicObject[] records = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entity));
        Arrays.stream(records).forEach(record -> record.set("status", STATUS.get(operateKey)));
        SaveServiceHelper.save(records);
        OperationResult result = new OperationResult();
        Arrays.stream(records).forEach(record -> result.getSuccessPkIds().add(record.getPkValue()));
        return result;
    }
}
