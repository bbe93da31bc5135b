/*
 * Supports manual verification in two ways. It reads the organisation's verification-platform
 * parameter. Before verifying, it reloads each selected row's bill to confirm that the entry still
 * exists and that its unverified quantity still covers the quantity to verify. Main and auxiliary
 * rows are checked the same way, using the field prefixes main_ and asst_.
 */
package kd.fi.arapcommon.service.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;

/**
 * 核销公共服务
 */
public class CommonVerifyServiceHelper {

    /** 组织是否使用手工核销（应收参数 ar_verifyplatform 启用核销平台时不使用） */
    public static boolean filterManualVerifyEntity(long orgId) {
        // Returns true when the parameter is off, meaning manual verification is used.
        return !SystemParameterHelper.getParameterBoolean(orgId, "ar_verifyplatform");
    }

    /**
     * 核销前的并发控制：所选各行的单据分录须仍在，且其当前未核销数量仍足以核销本次核销数量（否则已被他人核销或修改）
     */
    public static void addManualVerifyLockCtrl(String mainEntity, DynamicObject[] mainRows, String asstEntity, DynamicObject[] asstRows) {
        check(mainEntity, mainRows, "main_");
        check(asstEntity, asstRows, "asst_");
    }

    private static void check(String entity, DynamicObject[] rows, String prefix) {
        // Sales outbound bills (im_saloutbill) use different entry and quantity field names from
        // other entities.
        String entry = "im_saloutbill".equals(entity) ? "billentry" : "entry";
        String unverifyQty = "im_saloutbill".equals(entity) ? "unverifyqty" : "e_unverifyqty";
        for (DynamicObject row : rows) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(row.get(prefix + "billid"), entity);
            DynamicObject current = null;
            if (bill != null) {
                // Entries are matched by comparing primary keys as text, so keys of different
                // numeric types still match. The loop does not stop at the first match.
                for (DynamicObject e : bill.getDynamicObjectCollection(entry)) {
                    if (String.valueOf(e.getPkValue()).equals(String.valueOf(row.get(prefix + "entryid")))) {
                        current = e;
                    }
                }
            }
            // Quantities are compared by absolute value so that red (negative) rows are checked
            // the same way. For example, an unverified −30 against a current 40 fails, while
            // against 30 it passes.
            if (current == null || current.getBigDecimal(unverifyQty).abs().compareTo(row.getBigDecimal(prefix + "curverifyqty").abs()) < 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据%s已被修改或核销，请重新查询。", "CommonVerifyServiceHelper_0",
                        "fi-arapcommon"), row.getString(prefix + "billno")));
            }
        }
    }
}
