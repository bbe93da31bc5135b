/*
 * Reuses the base aggregation for ar_baddebtlossbill, summing its amount field into the bad-debt
 * slot of each pair.
 */
package kd.fi.ar.business.baddebt.impl;

import kd.fi.ar.business.baddebt.info.InitAmtPair;

/**
 * 期初坏账明细：组织的期初坏账损失单（ar_baddebtlossbill）按往来类型、往来户、币别汇总损失金额（amount）
 */
public class InitAsstactBaddebtAmtDetail extends InitAsstactRecAmtDetail {

    public InitAsstactBaddebtAmtDetail(long orgId) {
        super("ar_baddebtlossbill", orgId, "amount", InitAmtPair::setBaddebtAmt);
    }
}
