/*
 * Declares the manual verification entry point, which takes the selected main rows, the auxiliary
 * rows and the parameters.
 */
package kd.fi.arapcommon.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.vo.ManualVerifyParam;

/**
 * 手工核销服务：按所选主方、辅方行的本次核销数量核销，生成核销记录
 */
public interface IManualVerifyService {

    void manualVerify(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualVerifyParam param);
}
