/*
 * Answers whether any of the given receivable bills has already been pushed down to a retention
 * bill: it follows BOTP links to downstream receivable bills, then checks whether any of them
 * carries the retention payment nature.
 */
package kd.fi.ar.helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;

/**
 * 质保金：财务应收单转出的质保金单据（款项性质 ARPP-1005 的下游财务应收单）
 */
public class FinarPremHelper {

    public static final String PREMIUM_PAYPROPERTY = "ARPP-1005";

    /** 所选单据是否已转出质保金 */
    public static boolean isPushPremiumBill(Object[] pks) {
        // Each key is parsed from its text, so a non-numeric key throws NumberFormatException.
        Long[] ids = Arrays.stream(pks).map(pk -> Long.valueOf(pk.toString())).toArray(Long[]::new);
        Map<String, HashSet<Long>> targets = BOTPHelper.findTargetBills("ar_finarbill", ids);
        HashSet<Long> finIds = targets.get("ar_finarbill");
        if (finIds == null || finIds.isEmpty()) {
            return false;
        }
        QFilter filter = new QFilter("id", "in", finIds).and(new QFilter("payproperty.number", "=", PREMIUM_PAYPROPERTY));
        return QueryServiceHelper.exists("ar_finarbill", new QFilter[] {filter});
    }
}
