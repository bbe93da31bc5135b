/*
 * Reuses the base aggregation for ar_receivedbill, summing recamount into the advances slot; the
 * base class skips the isperiod filter for this entity.
 */
package kd.fi.ar.business.baddebt.impl;

import kd.fi.ar.business.baddebt.info.InitAmtPair;

/**
 * 期初预收明细：组织的期初收款单（ar_receivedbill）按往来类型、往来户、币别汇总收款金额
 */
public class InitAsstactAdvancesAmtDetail extends InitAsstactRecAmtDetail {

    public InitAsstactAdvancesAmtDetail(long orgId) {
        super("ar_receivedbill", orgId, "recamount", InitAmtPair::setAdvancesAmt);
    }
}
