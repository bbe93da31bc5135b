// Stand-in for the platform's kd.bos.servicehelper.operation.OperationServiceHelper: runs an operation on objects
// (save stores them; other keys only succeed).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operateKey, String entity, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject obj : objects) {
            if ("save".equals(operateKey)) {
                Store.save(obj);
            }
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        return result;
    }
}
