package kd.bd.macc.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本子要素参数
 */
public class SubElementHelper {

    /** The app's sync setting (cad_appparam); false when none is stored. */
    public static boolean syncFlag() {
        return isOn("syncflag");
    }

    /** The app's "cost by cost element" setting (cad_appparam); false when none is stored. */
    public static boolean isCalByCostElement() {
        return isOn("calbycostelement");
    }

    private static boolean isOn(String param) {
        // Only the parameter name is filtered, not the org, so a true row stored for any org turns
        // the setting on.
        return QueryServiceHelper.exists("cad_appparam", new QFilter("param", "=", param).and("value", "=", true).toArray());
    }
}
