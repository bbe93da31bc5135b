/*
 * Picks the main and asst field sets by verification relation: ARSALOUT and ARSALRETURN pair
 * SALOUT main rows with REVCFM asst rows, while SALSELF puts SALOUT on both sides.
 */
package kd.fi.ar.mservice.verify;

import kd.fi.arapcommon.enums.VerifyRelationEnum;
import kd.fi.arapcommon.service.IManualVerifyService;

/**
 * 核销服务工厂：按核销关系取手工核销服务（主方、辅方单据）
 */
public class VerifyServiceFactory {

    public static IManualVerifyService getManualService(String verifyRelation) {
        if (VerifyRelationEnum.ARSALOUT.getValue().equals(verifyRelation) || VerifyRelationEnum.ARSALRETURN.getValue().equals(verifyRelation)) {
            return new ManualVerifyService(verifyRelation, ManualVerifyService.SALOUT, ManualVerifyService.REVCFM);
        }
        if (VerifyRelationEnum.SALSELF.getValue().equals(verifyRelation)) {
            return new ManualVerifyService(verifyRelation, ManualVerifyService.SALOUT, ManualVerifyService.SALOUT);
        }
        // Any other relation, null included, uses REVCFM on both sides.
        return new ManualVerifyService(verifyRelation, ManualVerifyService.REVCFM, ManualVerifyService.REVCFM);
    }
}
