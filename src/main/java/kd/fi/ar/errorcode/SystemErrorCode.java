/*
 * Builds a new ErrorCode on each call; its localized message has a %s slot for the organization
 * name, which the caller fills.
 */
package kd.fi.ar.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 应收系统错误码
 */
public class SystemErrorCode {

    /** 组织的初始化设置未完成（未设置本位币） */
    public static ErrorCode ORGNAME_NOT_FINISHSET() {
        return new ErrorCode("ORGNAME_NOT_FINISHSET",
            ResManager.loadKDString("组织“%s”的初始化设置未完成，请维护本位币。", "SystemErrorCode_0", "fi-ar-common"));
    }
}
