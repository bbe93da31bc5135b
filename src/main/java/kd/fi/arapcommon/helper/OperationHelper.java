/*
 * Turns a failed operation result into a business exception that carries its message; a null
 * result is treated as success.
 */
package kd.fi.arapcommon.helper;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

/**
 * 操作结果处理
 */
public class OperationHelper {

    /** 操作失败时抛出其消息 */
    public static void assertResult(OperationResult result) {
        if (result != null && !result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
    }
}
