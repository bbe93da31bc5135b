package kd.fi.arapcommon.service.writeoff;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 冲销：单据参与过的结算（ar_settlerecord：主单 mainbillid/mainbillno，分录 entry 的 billid/billno）
 */
public class WriteOffHelper {

    /** 单据编号 → 与之结算过的单据编号 */
    public static Map<String, Set<String>> getSettleBillNumberMap(Object[] billIds) {
        Map<String, Set<String>> result = new LinkedHashMap<>();
        QFilter filter = new QFilter("mainbillid", "in", billIds).or(new QFilter("entry.billid", "in", billIds));
        Set<Object> ids = new HashSet<>(java.util.Arrays.asList(billIds));
        for (DynamicObject record : BusinessDataServiceHelper.load("ar_settlerecord", "mainbillid,mainbillno,entry", new QFilter[] {filter})) {
            for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
                if (ids.contains(record.get("mainbillid"))) {
                    result.computeIfAbsent(record.getString("mainbillno"), k -> new HashSet<>()).add(row.getString("billno"));
                } else if (ids.contains(row.get("billid"))) {
                    result.computeIfAbsent(row.getString("billno"), k -> new HashSet<>()).add(record.getString("mainbillno"));
                }
            }
        }
        return result;
    }

    /** 确认界面的提示：每张单据一行，列出结算过的单据 */
    public static List<String> getOperationConfirmMessage(Map<String, Set<String>> settleBillNumberMap, boolean isAr) {
        List<String> messages = new ArrayList<>(settleBillNumberMap.size());
        settleBillNumberMap.forEach((billNo, settled) -> messages.add(String.format(
            ResManager.loadKDString("单据%1$s已与单据%2$s结算。", "WriteOffHelper_0", "fi-arapcommon"), billNo, String.join("、", settled))));
        return messages;
    }
}
