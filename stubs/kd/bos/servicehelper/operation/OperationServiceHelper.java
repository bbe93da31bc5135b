// Stand-in for the platform's kd.bos.servicehelper.operation.OperationServiceHelper: runs an operation on bills.
// save, submit, audit, unsubmit and unaudit set billstatus and store the bills; other operations belong to server
// parts outside this project and only succeed. Saving a pushed bill records its conversion links.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operateKey, String entity, DynamicObject[] bills, OperateOption option) {
        OperationResult result = new OperationResult();
        String status = "save".equals(operateKey) ? "A" : "submit".equals(operateKey) ? "B" : "audit".equals(operateKey) ? "C"
            : "unsubmit".equals(operateKey) || "unaudit".equals(operateKey) ? "A" : null;
        for (DynamicObject bill : bills) {
            if (status != null) {
                bill.set("billstatus", "save".equals(operateKey) && !bill.getString("billstatus").isEmpty() ? bill.get("billstatus") : status);
                Store.save(bill);
                kd.bos.servicehelper.botp.ConvertServiceHelper.saveLinks(bill);
            }
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        return result;
    }
}
