// Stand-in for the host platform: the base data an org may use (here, what it created).
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        // The entity is ignored; the platform applies its control strategy.
        return new QFilter("createorg", "=", orgId);
    }
}
