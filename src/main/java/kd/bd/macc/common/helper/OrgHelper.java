package kd.bd.macc.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织参数
 */
public class OrgHelper {

    /** The org's multi-factory setting (cad_appparam); false when none is stored. */
    public static boolean isOrgEnableMultiFactory(Long orgId) {
        // This is true only when a stored row for the org holds true. A stored false reads the
        // same as no row.
        return QueryServiceHelper.exists("cad_appparam",
                new QFilter("org", "=", orgId).and("param", "=", "multifactory").and("value", "=", true).toArray());
    }
}
