package kd.fi.ar.mservice.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 应收核销服务
 */
public class VerifyServiceHelper {

    /**
     * 已核销的收入确认单能否取到存货成本：单据是否已有核算成本记录（cal_costrecord，来源单据 srcbillid）
     */
    public static Map<Long, Boolean> revInventoryCostResult(List<Long> billIds) {
        Map<Long, Boolean> result = new HashMap<>(billIds.size());
        for (Long billId : billIds) {
            result.put(billId, QueryServiceHelper.exists("cal_costrecord", new QFilter[] {new QFilter("srcbillid", "=", billId)}));
        }
        return result;
    }
}
