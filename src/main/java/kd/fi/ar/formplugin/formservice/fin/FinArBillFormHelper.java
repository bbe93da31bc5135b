/*
 * Static helpers that fill and recompute fields on a receivable bill model. createByInit fills
 * currency, exchange-rate and date defaults from an InitHelper. calculateAllPlanRow gets plan rows
 * from FinPlanRowService, resizes the "planentity" entry to the same row count, and writes amounts
 * and due dates into each row. calculatePlan4Copy recomputes only the local amounts of the
 * existing plan rows. In both plan methods, non-final rows are converted with the exchange rate:
 * multiplied for a direct quotation, divided for an indirect one ("1"), and rounded HALF_UP to the
 * base currency precision. The last row takes the remainder so the rows sum exactly to the header
 * total. No state is kept between calls.
 */
package kd.fi.ar.formplugin.formservice.fin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.service.plan.FinPlanRowService;
import kd.fi.arapcommon.service.plan.PlanRow;
import kd.fi.arapcommon.util.EmptyUtils;

public class FinArBillFormHelper {

    /**
     * 单据初始化属性值设置内公用逻辑抽取
     */
    public static void createByInit(IBillModel model, IPageCache pageCache, InitHelper init) {
        // The base currency is always overwritten with the standard currency. Settlement currency,
        // exchange rate and rate table are only filled when empty, so values that are already on
        // the model are kept.
        DynamicObject currency = init.getStandardCurrency();
        if (ObjectUtils.isEmpty(model.getValue("currency"))) {
            model.setValue("currency", currency.getPkValue());
        }
        model.setValue("basecurrency", currency.getPkValue());
        if (ObjectUtils.isEmpty(model.getValue("exchangerate"))) {
            model.setValue("exchangerate", 1);
        }
        if (ObjectUtils.isEmpty(model.getValue("exratetable"))) {
            model.setValue("exratetable", init.getExrateTable().getPkValue());
        }
        // When the page cache marks the call as coming from the Web API, the business date and due
        // date are left exactly as supplied.
        if (!"true".equals(pageCache.get("isWebApi"))) {
            // Falls back to the start date when no current date is available.
            Date currentDate = ObjectUtils.isEmpty(init.getCurrentDate()) ? init.getStartDate() : init.getCurrentDate();
            Date bizDate = (Date) model.getValue("bizdate");
            // This only moves the business date forward. With a current date of the 10th and a
            // bizdate of the 5th, bizdate becomes the 10th. The due date is also set to the 10th,
            // but only if it was empty. A bizdate already on or after the current date is
            // untouched.
            if (currentDate.after(bizDate)) {
                model.setValue("bizdate", currentDate);
                if (ObjectUtils.isEmpty(model.getValue("duedate"))) {
                    model.setValue("duedate", currentDate);
                }
            }
        }
    }

    /**
     * Recomputes local amounts on the plan rows already present, for example after a copy. Foreign
     * plan amounts and the row count are not changed. Local amounts come from each row's
     * planpricetax and the header rate, and the last row absorbs the difference to reclocalamt.
     */
    public static void calculatePlan4Copy(IDataModel model) {
        int currentRowCount = model.getEntryRowCount("planentity");
        BigDecimal reclocalamt = (BigDecimal) model.getValue("reclocalamt");
        DynamicObject baseCurrency = (DynamicObject) model.getValue("basecurrency");
        int localpecision = baseCurrency.getInt("amtprecision");
        String quotation = (String) model.getValue("quotation");
        BigDecimal exchangeRate = (BigDecimal) model.getValue("exchangerate");
        BigDecimal planpricetaxloc = BigDecimal.ZERO;
        // A zero rate forces the direct path, so nothing is divided by zero. Every non-final row
        // then gets a local amount of 0, and the last row receives the whole reclocalamt.
        if (exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
            quotation = "0";
        }
        for (int i = 0; i < currentRowCount; i++) {
            // The last row takes the remainder to avoid rounding drift. Suppose reclocalamt is
            // 100.00 and two earlier rows convert to 33.33 each. The last row then gets 100.00 −
            // 66.66 = 33.34.
            if(i == currentRowCount-1){
                BigDecimal lastRowlocAmt = reclocalamt.subtract(planpricetaxloc);
                model.setValue("planpricetaxloc", lastRowlocAmt, i);
                model.setValue("unplansettlelocamt", lastRowlocAmt, i);
            }else{
                BigDecimal planpricetax = (BigDecimal) model.getValue("planpricetax", i);
                BigDecimal rowlocpricetax;
                // With an indirect rate of 7 and precision 2, a plan amount of 100 gives 100 / 7 =
                // 14.29.
                if ("1".equals(quotation)) {//间接汇率
                    rowlocpricetax = planpricetax.divide(exchangeRate, localpecision, RoundingMode.HALF_UP);
                } else {
                    rowlocpricetax = planpricetax.multiply(exchangeRate).setScale(localpecision, RoundingMode.HALF_UP);
                }
                model.setValue("planpricetaxloc", rowlocpricetax, i);
                model.setValue("unplansettlelocamt", rowlocpricetax, i);
                planpricetaxloc = planpricetaxloc.add(rowlocpricetax);
            }
        }
    }


    /**
     * Written-off bills are left unchanged. Otherwise the entry is resized to the computed row
     * count and every row is overwritten from the computed plan.
     */
    public static void calculateAllPlanRow(IBillModel model) {
        if ((Boolean) model.getValue("iswrittenoff")) {
            return;
        }
        List<PlanRow> planRows = calculatePlanRow(model);
        int currentRowCount = model.getEntryRowCount("planentity");
        // If 3 rows are computed and 5 exist, diff = -2. If 4 are computed and 2 exist, diff = 2.
        int diffRowCount = planRows.size() - currentRowCount; //计算分录与当前分录的差值

        //根据差值动态增加或者删除行数-新增或者修改都可以到达预期效果
        //差值为正数代表计算分录大于当前分录 增加行
        if (diffRowCount > 0) {
            model.batchCreateNewEntryRow("planentity", diffRowCount);
            //差值为负数代表计算分录小于当前分录 删除行
        } else if (diffRowCount < 0) {
            // Rows are removed from the end. With 5 current rows and a diff of -2, indices {4, 3}
            // are deleted, so the leading rows keep their positions for updateByPlanList.
            int[] deleteRowIndexs = new int[Math.abs(diffRowCount)];
            for (int i = 0; i < Math.abs(diffRowCount); i++) {
                deleteRowIndexs[i] = currentRowCount - i - 1;
            }
            model.deleteEntryRows("planentity", deleteRowIndexs);
        }

        // After resizing, row i of the entry corresponds to planRows.get(i).
        updateByPlanList(model, planRows);
    }


    /**
     * 计算计划分录金额
     */
    public static List<PlanRow> calculatePlanRow(IBillModel model) {
        // The plan rows are computed from the full data entity and the terms date chosen by the
        // service. The model is not changed here; callers decide what to write back.
        FinPlanRowService planRowService = BeanFactory.getBean(FinPlanRowService.class);
        DynamicObject bill = (DynamicObject) model.getDataEntity(true);
        return planRowService.calculatePlanRows(bill, planRowService.getTermsDate(bill));
    }


    /**
     * 根据计划分录把数据更新到单据上
     */
    private static void updateByPlanList(IBillModel model, List<PlanRow> planRows) {
        Date planMaxDuedate = null;
        // A settlement type held as an object is reduced to its primary key before it is copied
        // into each plan row.
        Object settlementType = model.getValue("settlementtype");
        if (settlementType instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) settlementType;
            settlementType = obj.getPkValue();
        }
        BigDecimal exchangeRate = (BigDecimal) model.getValue("exchangerate");
        String quotation = (String) model.getValue("quotation");
        // A zero rate switches only an indirect quotation to direct, which avoids division by
        // zero. A direct quotation with a zero rate simply yields local amounts of 0 on the
        // non-final rows.
        if ("1".equals(quotation) && exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
            quotation = "0";
        }
        int localPrecision = getLocalPrecision(model);

        //收款金额
        BigDecimal pricetaxtotal = (BigDecimal) model.getValue("recamount");
        //本位币收款金额
        BigDecimal pricetaxtotallocal = (BigDecimal) model.getValue("reclocalamt");

        // Both totals are used as running remainders. With recamount 1000 and computed rows of
        // 300, 300 and 400, the first two rows subtract 600 and the last row is written with the
        // leftover 400, whatever its own computed amount was. The local total works the same way.
        for (int i = 0; i < planRows.size(); i++) {
            PlanRow planRow = planRows.get(i);
            Date palnDuedate = planRow.getDueDate();
            BigDecimal planAmt = planRow.getPlanAmt();
            BigDecimal planAmtLocal = BigDecimal.ZERO;

            //最后一笔分录 取剩余金额，避免尾差
            if (i == planRows.size() - 1) {
                planAmt = pricetaxtotal;
                planAmtLocal = pricetaxtotallocal;
            } else {
                if ("1".equals(quotation)) {//间接汇率
                    planAmtLocal = planAmt.divide(exchangeRate, localPrecision, RoundingMode.HALF_UP);
                } else {
                    planAmtLocal = planAmt.multiply(exchangeRate).setScale(localPrecision, RoundingMode.HALF_UP);
                }

                pricetaxtotal = pricetaxtotal.subtract(planAmt);
                pricetaxtotallocal = pricetaxtotallocal.subtract(planAmtLocal);
            }

            model.setValue("planpricetax", planAmt, i);
            //计划分录锁定金额，默认为计划金额
            model.setValue("unplanlockamt", planAmt, i);
            //计划分录核销金额，默认为计划金额
            model.setValue("unplansettleamt", planAmt, i);
            //计划分录本位币金额
            model.setValue("planpricetaxloc", planAmtLocal, i);
            //计划分录核销本位币金额，默认为计划本位币金额
            model.setValue("unplansettlelocamt", planAmtLocal, i);
            //计划到期日
            model.setValue("planduedate", palnDuedate, i);

            // A settlement type already present on a row is kept. Only empty rows inherit the
            // header value.
            if (EmptyUtils.isEmpty(model.getValue("plansettletype", i))) {
                //结算方式
                model.setValue("plansettletype", settlementType, i);
            }
            // Tracks the latest due date. If the first row's date is null, the next row's date
            // replaces it; null dates never replace a date already found.
            if (planMaxDuedate == null) {
                planMaxDuedate = palnDuedate;
            } else if (palnDuedate != null) {
                planMaxDuedate = palnDuedate.after(planMaxDuedate) ? palnDuedate : planMaxDuedate;
            }
        }

        // The header due date is only overwritten when at least one plan row has a date.
        if (planMaxDuedate != null) {
            model.setValue("duedate", planMaxDuedate);
        }
    }

    /**
     * Uses precision 2 when no base currency is set. Otherwise it uses the currency's
     * amtprecision.
     */
    public static int getLocalPrecision(IBillModel model) {
        //本位币精度
        int localPrecision = 2;
        DynamicObject baseCurrency = (DynamicObject) model.getValue("basecurrency");
        if (!ObjectUtils.isEmpty(baseCurrency)) {
            localPrecision = baseCurrency.getInt("amtprecision");
        }
        return localPrecision;
    }

    /**
     * Fills the receiving org and sales org with orgId only when the field is empty and the org
     * has the matching flag: fisbankroll for the receiving org, fissale for the sales org.
     */
    public static void setDefaultValue(IBillModel model, DynamicObject org, long orgId) {
        if (ObjectUtils.isEmpty(model.getValue("recorg"))
                && org.getBoolean("fisbankroll")) {
            model.setValue("recorg", orgId);
        }

        if (ObjectUtils.isEmpty(model.getValue("salesorg"))) {
            if (org.getBoolean("fissale")) {
                model.setValue("salesorg", orgId);
            }
        }
    }


    public static BigDecimal getExchangeRate(IBillModel model) {
        return FormServiceHelper.getExchangeRate(model);
    }


}
