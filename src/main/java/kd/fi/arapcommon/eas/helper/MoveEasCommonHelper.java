/*
 * Builds the message that refuses write-off for bills migrated from EAS, listing their bill
 * numbers.
 */
package kd.fi.arapcommon.eas.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 由 EAS 迁移来的单据（ismovefromeas）：不允许冲销
 */
public class MoveEasCommonHelper {

    /** 迁移单据不允许冲销的提示，没有迁移单据时为空串 */
    public static String fromEasNotAllowedWrittenOff(String entity, List<Object> ids) {
        List<String> billNos = new ArrayList<>();
        // Only rows among the given ids that have ismovefromeas set to true are read. An empty
        // result means none of the given bills is migrated.
        for (DynamicObject row : QueryServiceHelper.query(entity, "billno",
                new QFilter[] {new QFilter("id", "in", ids), new QFilter("ismovefromeas", "=", Boolean.TRUE)})) {
            billNos.add(row.getString("billno"));
        }
        if (billNos.isEmpty()) {
            return "";
        }
        // Numbers are joined with the Chinese enumeration comma. For example, two bills give "A、B"
        // in the %s slot.
        return String.format(ResManager.loadKDString("单据%s由EAS迁移生成，不允许冲销。", "MoveEasCommonHelper_0", "fi-arapcommon"),
                String.join("、", billNos));
    }
}
