package kd.fi.arapcommon.service.plan.split;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.service.plan.FinPlanRowService;
import kd.fi.arapcommon.service.plan.PlanRow;
import kd.sdk.fi.ar.extpoint.plan.IPlanRowSplit;

/**
 * 收款计划拆分（扩展点 FI_AR_PLANENTRY_SPLIT 的产品实现）：按收款条件把应收金额拆为计划行（planentity），
 * 最后一期取剩余金额避免尾差；本位币金额按汇率折算（间接报价时除以汇率）；到期日取各期最晚的一期。冲销单不拆分。
 */
public class PlanRowSplitService implements IPlanRowSplit {

    private static final PlanRowSplitService INSTANCE = new PlanRowSplitService();

    public static PlanRowSplitService getInstance() {
        return INSTANCE;
    }

    @Override
    public void splitPlanEntry(IFormView view) {
        IDataModel model = view.getModel();
        if (Boolean.TRUE.equals(model.getValue("iswrittenoff"))) {
            return;
        }
        DynamicObject bill = model.getDataEntity(true);
        FinPlanRowService service = BeanFactory.getBean(FinPlanRowService.class);
        List<PlanRow> planRows = service.calculatePlanRows(bill, service.getTermsDate(bill));
        int count = model.getEntryRowCount("planentity");
        if (planRows.size() > count) {
            model.batchCreateNewEntryRow("planentity", planRows.size() - count);
        } else if (planRows.size() < count) {
            int[] rows = new int[count - planRows.size()];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = count - 1 - i;
            }
            model.deleteEntryRows("planentity", rows);
        }
        BigDecimal rate = (BigDecimal) model.getValue("exchangerate");
        boolean indirect = "1".equals(model.getValue("quotation")) && rate.signum() != 0;
        DynamicObject baseCurrency = (DynamicObject) model.getValue("basecurrency");
        int localPrecision = baseCurrency == null ? 2 : baseCurrency.getInt("amtprecision");
        BigDecimal restAmt = (BigDecimal) model.getValue("recamount");
        BigDecimal restLocal = (BigDecimal) model.getValue("reclocalamt");
        DynamicObject settleType = (DynamicObject) model.getValue("settlementtype");
        Date maxDueDate = null;
        for (int i = 0; i < planRows.size(); i++) {
            PlanRow planRow = planRows.get(i);
            BigDecimal amt = planRow.getPlanAmt();
            BigDecimal local;
            if (i == planRows.size() - 1) {
                amt = restAmt;
                local = restLocal;
            } else {
                local = indirect ? amt.divide(rate, localPrecision, RoundingMode.HALF_UP) : amt.multiply(rate).setScale(localPrecision, RoundingMode.HALF_UP);
                restAmt = restAmt.subtract(amt);
                restLocal = restLocal.subtract(local);
            }
            model.beginInit();
            model.setValue("p_recrate", planRow.getRate(), i);
            model.setValue("planpricetax", amt, i);
            model.endInit();
            model.setValue("planpricetaxloc", local, i);
            model.setValue("unplansettleamt", amt, i);
            model.setValue("unplansettlelocamt", local, i);
            model.setValue("unplanlockamt", amt, i);
            model.setValue("planduedate", planRow.getDueDate(), i);
            if (settleType != null && model.getValue("plansettletype", i) == null) {
                model.setValue("plansettletype", settleType.getPkValue(), i);
            }
            PlanSplitAndFiller.filled(model.getEntryEntity("planentity").get(i));
            if (planRow.getDueDate() != null && (maxDueDate == null || planRow.getDueDate().after(maxDueDate))) {
                maxDueDate = planRow.getDueDate();
            }
        }
        if (maxDueDate != null) {
            model.setValue("duedate", maxDueDate);
        }
    }
}
