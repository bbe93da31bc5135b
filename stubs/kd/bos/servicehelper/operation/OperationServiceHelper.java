// Stand-in for the platform's kd.bos.servicehelper.operation.OperationServiceHelper: runs an operation on bills.
// save, submit, audit, unsubmit and unaudit set the status (kd.bos.host.Operations) and store the bills; other operations belong to server
// parts outside this project and only succeed. Saving a pushed bill records its conversion links.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Operations;
import kd.bos.host.Store;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operateKey, String entity, DynamicObject[] bills, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject bill : bills) {
            if (Operations.setStatus(bill, operateKey)) {
                Store.save(bill);
                kd.bos.servicehelper.botp.ConvertServiceHelper.saveLinks(bill);
            }
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        return result;
    }
}
