// Stand-in for the host platform: org duties (bos_org_duty) and delegations between orgs (bos_org_delegate).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    /** The given orgs that have the duty. */
    public static List<Long> filterOrgDuty(List<Long> orgIds, String duty) {
        return ids("bos_org_duty", "org", new QFilter("org", "in", orgIds).and("duty", "=", duty));
    }

    /** The orgs that the org, in the from-duty, delegates to in the to-duty. */
    public static List<Long> getAllToOrg(String fromDuty, String toDuty, Long fromOrg, boolean includeSelf) {
        List<Long> orgs = ids("bos_org_delegate", "toorg", new QFilter("fromorg", "=", fromOrg).and("fromduty", "=", fromDuty).and("toduty", "=", toDuty));
        if (includeSelf) {
            orgs.add(0, fromOrg);
        }
        return orgs;
    }

    /** The orgs that delegate, in the from-duty, to the org in the to-duty. */
    public static List<Long> getFromOrgs(String toDuty, Long toOrg, String fromDuty) {
        return ids("bos_org_delegate", "fromorg", new QFilter("toorg", "=", toOrg).and("toduty", "=", toDuty).and("fromduty", "=", fromDuty));
    }

    private static List<Long> ids(String entity, String field, QFilter filter) {
        List<Long> ids = new ArrayList<>();
        QueryServiceHelper.query(entity, field, filter.toArray()).forEach(row -> ids.add(row.getLong(field)));
        return ids;
    }
}
