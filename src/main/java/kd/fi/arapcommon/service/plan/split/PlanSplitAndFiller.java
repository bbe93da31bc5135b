package kd.fi.arapcommon.service.plan.split;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.WeakHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 收款计划行金额与比例互算：计划金额（planpricetax）变了则比例 = 计划金额 / 应收金额 × 100，
 * 收款比例（p_recrate）变了则计划金额 = 应收金额 × 比例 / 100（按结算币精度）。拆分时填好的行记下其金额，据此判断哪一项变了。
 */
public class PlanSplitAndFiller {

    private static final Map<DynamicObject, BigDecimal> FILLED = new WeakHashMap<>();

    static void filled(DynamicObject planRow) {
        FILLED.put(planRow, planRow.getBigDecimal("planpricetax"));
    }

    public static void calAmountPlanForView(IFormView view, int row) {
        IDataModel model = view.getModel();
        BigDecimal recAmount = (BigDecimal) model.getValue("recamount");
        DynamicObject planRow = model.getEntryEntity("planentity").get(row);
        BigDecimal planAmt = planRow.getBigDecimal("planpricetax");
        BigDecimal lastAmt = FILLED.get(planRow);
        model.beginInit();
        if ((lastAmt == null || lastAmt.compareTo(planAmt) != 0) && recAmount.signum() != 0) {
            model.setValue("p_recrate", planAmt.multiply(new BigDecimal(100)).divide(recAmount, 4, RoundingMode.HALF_UP), row);
        } else if (lastAmt != null) {
            DynamicObject currency = (DynamicObject) model.getValue("currency");
            int precision = currency == null ? 2 : currency.getInt("amtprecision");
            planAmt = recAmount.multiply(planRow.getBigDecimal("p_recrate")).divide(new BigDecimal(100), precision, RoundingMode.HALF_UP);
            model.setValue("planpricetax", planAmt, row);
        }
        model.endInit();
        FILLED.put(planRow, planAmt);
    }
}
