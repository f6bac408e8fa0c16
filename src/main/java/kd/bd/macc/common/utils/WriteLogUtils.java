package kd.bd.macc.common.utils;

import java.time.LocalDateTime;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.ILogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 操作日志
 */
public class WriteLogUtils {

    /** Writes one operation log entry: the user, the operation, its description, the entity and the time. */
    public static void writeLog(ILogService logService, RequestContext context, String opName, String opDescription, String entity) {
        DynamicObject entry = BusinessDataServiceHelper.newDynamicObject("bos_log");
        // The user comes from the given context, not from the entity being logged.
        entry.set("user", context.getCurrUserId());
        entry.set("opname", opName);
        entry.set("opdescription", opDescription);
        entry.set("bizobj", entity);
        // The time is the local server clock, with no zone stored.
        entry.set("optime", LocalDateTime.now());
        // The entry is handed to the log service, which stores it.
        logService.addLog(entry);
    }
}
