/*
 * Checks a receivable bill's settlement figures at three levels, the header, the detail rows in
 * "entry" and the plan rows in "planentity", and reports the first inconsistency it finds.
 * returnResult is the entry point. It creates one DataCheckResult marked successful and passes
 * that same instance through billHeaderAmount, billDetailentry and planEntryAmount, and each later
 * step runs only while the result is still successful. billHeaderAmount also calls sumEntryAmt and
 * then sumPlanEntryAmt to confirm that the header settled and unsettled totals equal the sums of
 * the row values. Every step returns the instance it was given, so callers see one shared outcome
 * and one error message.
 */
package kd.fi.ar.formplugin.check;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.arapcommon.check.base.DataCheckResult;
import kd.fi.arapcommon.util.AmountUtils;

/**
 * 财务应收单结算金额、核销数量金额数据校验
 */
public class FinArQtyAndAmtDataCheck {

    /**
     * Applies the settlement rule to the header: total minus settled must equal unsettled, and
     * settled must stay on the same side of the total as the sign of the total allows. Only if
     * that holds does it go on to the row-sum comparisons.
     */
    public DataCheckResult billHeaderAmount(DynamicObject bill, DataCheckResult result) {
    	BigDecimal priceTaxTotal = bill.getBigDecimal("recamount");
        BigDecimal settAmount = bill.getBigDecimal("settleamount");
        BigDecimal unSettAmount = bill.getBigDecimal("unsettleamount");
        // Example: recamount 100, settleamount 30 and unsettleamount 70 give 100 - 30 = 70, so
        // subTax is true. Settling 120 with -20 unsettled also makes subTax true, but it fails
        // priceOverZero because 120 > 100.
        boolean subTax = priceTaxTotal.subtract(settAmount).compareTo(unSettAmount) == 0;
        boolean priceOverZero = (subTax && (priceTaxTotal.compareTo(BigDecimal.ZERO) > 0)
                && (settAmount.compareTo(priceTaxTotal) <= 0));
        // Covers negative or zero totals, where settlement moves downward. Example: a total of
        // -100 with -30 settled and -70 unsettled passes because -30 >= -100.
        boolean priceLimtZero = (subTax && (priceTaxTotal.compareTo(BigDecimal.ZERO) <= 0)
                && (settAmount.compareTo(priceTaxTotal) >= 0));
        if ((priceOverZero || priceLimtZero)) {
        	// The entry sum runs before the plan sum. The plan comparison runs only if the entry
        	// sums still match, so the message always names the first mismatch.
        	result = sumEntryAmt(bill, result);
            if(result.isSuccess()) {
            	return sumPlanEntryAmt(bill,result);
            }
    		return result;
        } else {
            result.setSuccess(false);
            String msg = ResManager.loadKDString("财务应收超额结算或未结算超有效范围,请检查。", "FinArQtyAndAmtDataCheck_0",
                    "fi-ar-formplugin");
            result.setErrorMessage(String.format(msg));
            return result;
        }
    }

    
    /**
     * Adds plansettledamt and unplansettleamt over all plan rows and compares the sums with the
     * header settled and unsettled amounts. An absent or empty plan collection leaves both sums at
     * zero, so the bill then passes only if both header amounts are zero.
     */
    public DataCheckResult sumPlanEntryAmt(DynamicObject bill,DataCheckResult result) {
        String billName = (String) bill.getDynamicObjectType().getDisplayName().get("zh_CN");
    	BigDecimal settAmount = bill.getBigDecimal("settleamount");
        BigDecimal unSettAmount = bill.getBigDecimal("unsettleamount");
        BigDecimal sumPlanSettAmt = BigDecimal.ZERO;
        BigDecimal sumPlaUnSettAmt = BigDecimal.ZERO;
        DynamicObjectCollection entryColls = bill.getDynamicObjectCollection("planentity");
        if(entryColls != null && entryColls.size() > 0) {
        	 for(DynamicObject entry : entryColls) {
        		 sumPlanSettAmt = sumPlanSettAmt.add(entry.getBigDecimal("plansettledamt"));  
        		 sumPlaUnSettAmt = sumPlaUnSettAmt.add(entry.getBigDecimal("unplansettleamt")); 
        	 }
        } 
        // Unlike sumEntryAmt, this method sets success explicitly in both branches, so its outcome
        // replaces whatever state the shared result held before.
        if(sumPlanSettAmt.compareTo(settAmount) ==0 && sumPlaUnSettAmt.compareTo(unSettAmount)==0) {
        	result.setSuccess(true);
        }else {
        	result.setSuccess(false);
        	String msg = ResManager.loadKDString("财务应付表头结算金额反写与计划行汇总不一致,请检查。", "FinArQtyAndAmtDataCheck_1",
                    "fi-arapcommon");
        	result.setErrorMessage(String.format(msg));
        }
        return result;
    }
    /**
     * @Description: 汇总字段 e_settledamt:结算金额汇总表头结算金额 e_unsettleamt :未结算汇总表头未结算金额,不一致直接提示错误
     */
    public DataCheckResult sumEntryAmt(DynamicObject bill, DataCheckResult result) {
        BigDecimal settAmount = bill.getBigDecimal("settleamount");
        BigDecimal unSettAmount = bill.getBigDecimal("unsettleamount");
        BigDecimal sumEntrySettAmt = BigDecimal.ZERO;
        BigDecimal sumEntryUnSettAmt = BigDecimal.ZERO;
        DynamicObjectCollection entryColls = bill.getDynamicObjectCollection("entry");
        // With no entry rows both sums stay zero. Header settled and unsettled amounts of zero
        // then match, and any nonzero header amount fails.
        if( entryColls != null && entryColls.size() > 0 ) {
        	for(DynamicObject entry : entryColls) {
        		sumEntrySettAmt = sumEntrySettAmt.add(entry.getBigDecimal("e_settledamt"));
        		sumEntryUnSettAmt = sumEntryUnSettAmt.add(entry.getBigDecimal("e_unsettleamt"));  
        	}
        }
        // A match leaves the result untouched, so success here depends on the incoming result
        // already being successful, as it is when returnResult starts the chain.
        if(sumEntrySettAmt.compareTo(settAmount) ==0 && sumEntryUnSettAmt.compareTo(unSettAmount)==0) {
        }else {
        	result.setSuccess(false);
        	String msg = ResManager.loadKDString("财务应收单表头结算金额与明细行汇总不一致,请检查。", "FinArQtyAndAmtDataCheck_2",
                    "fi-ar-formplugin");
           	result.setErrorMessage(String.format(msg));
        }
        return result;
    }
    
    /**
     * Checks each detail row in turn and returns at the first row that fails. An absent or empty
     * collection returns the result unchanged. Each row must first pass the same settled/unsettled
     * rule as the header, using e_recamount, e_settledamt and e_unsettleamt, and only then pass
     * the verification limits.
     */
    public DataCheckResult billDetailentry(DynamicObjectCollection entryColls,DataCheckResult result) {
        if (entryColls != null && entryColls.size() > 0) {
            for (DynamicObject entry : entryColls) {
            	BigDecimal settAmount = entry.getBigDecimal("e_settledamt");
                BigDecimal priceTax = entry.getBigDecimal("e_recamount");
                BigDecimal unSettAmount = entry.getBigDecimal("e_unsettleamt");
                boolean subTax = priceTax.subtract(settAmount).compareTo(unSettAmount) == 0;
                boolean priceOverZero = (subTax && (priceTax.compareTo(BigDecimal.ZERO) >0)
                        && (settAmount.compareTo(priceTax) <= 0));
                boolean priceLimtZero = (subTax && (priceTax.compareTo(BigDecimal.ZERO) <= 0)
                        && (settAmount.compareTo(priceTax) >= 0));
                if(!(priceOverZero || priceLimtZero)) {
                	result.setSuccess(false);
                    String msg = ResManager.loadKDString("财务应收超额结算或未结算超有效范围,请检查。", "FinArQtyAndAmtDataCheck_3",
                            "fi-ar-formplugin");
                    result.setErrorMessage(String.format(msg));
                    return result;
                }
            	// A row passes only if AmountUtils.absLessThanEquals accepts both comparisons:
            	// verified quantity against quantity, and verified amount against amount.
            	boolean verifyQtyNormal = AmountUtils.absLessThanEquals(entry.getBigDecimal("e_verifiedqty"),
                        entry.getBigDecimal("e_quantity"));
                boolean verifyAmtNormal = AmountUtils.absLessThanEquals(entry.getBigDecimal("e_verifiedamt"),
                        entry.getBigDecimal("e_amount"));
                if (verifyQtyNormal && verifyAmtNormal) {
                } else {
                    result.setSuccess(false);
                    String msg = ResManager.loadKDString("财务应收单超额核销,请检查。", "FinArQtyAndAmtDataCheck_4",
                            "fi-ar-formplugin");
                    result.setErrorMessage(String.format(msg));
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Applies the header settlement rule to each plan row, using planpricetax, plansettledamt and
     * unplansettleamt, and stops at the first row that breaks it. An absent or empty collection
     * leaves the result as given.
     */
    public DataCheckResult planEntryAmount(DynamicObjectCollection planColls,DataCheckResult result) {
        if (planColls != null && planColls.size() > 0) {
            for(DynamicObject planEntry : planColls) {
            	 BigDecimal settAmount = planEntry.getBigDecimal("plansettledamt");
            	 BigDecimal planPriceTax = planEntry.getBigDecimal("planpricetax");
            	 BigDecimal unPlanSettAmount = planEntry.getBigDecimal("unplansettleamt");
            	 boolean subTax = planPriceTax.subtract(settAmount).compareTo(unPlanSettAmount) == 0;
            	 boolean overPriceZero = (subTax && (planPriceTax.compareTo(BigDecimal.ZERO) >0)
                         && (settAmount.compareTo(planPriceTax) <= 0));
            	 boolean limtPriceZero = (subTax && (planPriceTax.compareTo(BigDecimal.ZERO) <= 0)
                         && (settAmount.compareTo(planPriceTax) >= 0));
            	 if(!(overPriceZero || limtPriceZero)) {
            		result.setSuccess(false); 
                    String msg = ResManager.loadKDString("财务应收超额结算或未结算超有效范围,请检查。", "FinArQtyAndAmtDataCheck_5",
                            "fi-ar-formplugin");
                    result.setErrorMessage(String.format(msg));
                    return result;
            	 }
            }
        }
        return result;
    }


    /**
     * Entry point. It starts from a successful result and runs the header, detail-row and plan-row
     * checks in that order. All three variables refer to the same instance, so the check that
     * returns is simply the last one that ran.
     */
    public DataCheckResult returnResult(DynamicObject bill) {
    	DataCheckResult result = new DataCheckResult();
        result.setSuccess(true);
        DataCheckResult headerIsPass =  billHeaderAmount(bill, result);
        if(headerIsPass.isSuccess()) {
        	DataCheckResult entryIsPass = billDetailentry(bill.getDynamicObjectCollection("entry"),result);
            if(entryIsPass.isSuccess()) {
            	DataCheckResult planIsPass = planEntryAmount(bill.getDynamicObjectCollection("planentity"),result);
            	return planIsPass;
            }
            return entryIsPass;
        }
        return headerIsPass;

        
    }
}
