/*
 * Business exception for manual settlement queries. It is built from an error code, and the
 * message arguments are passed straight to the parent.
 */
package kd.fi.arapcommon.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 手工结算/核销查询异常（如查询的分录数量超过上限）
 */
public class ManaulSettleQueryException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public ManaulSettleQueryException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
