package kd.fi.ar.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 质保金（升贴水）单据
 */
public class FinarPremHelper {

    /** 单据是否已转出质保金单（来源为这些单据的质保金财务应收单） */
    public static boolean isPushPremiumBill(Object[] pks) {
        List<String> ids = new ArrayList<>(pks.length);
        for (Object pk : pks) {
            ids.add(String.valueOf(pk));
        }
        return QueryServiceHelper.exists("ar_finarbill", new QFilter[] {new QFilter("ispremium", "=", Boolean.TRUE),
            new QFilter("sourcebillid", "in", ids)});
    }
}
