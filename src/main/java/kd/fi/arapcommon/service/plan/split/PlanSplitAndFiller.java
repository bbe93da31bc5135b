/*
 * Keeps a plan row's amount and rate in step after either one is edited. calAmountPlanForView
 * compares the row's current amount with the last amount known for it, taken from lastAmount. When
 * the amount moved it recomputes the rate; otherwise it recomputes the amount from the rate.
 * FILLED is shared by every form in the process: filled records a row's amount, and every row is
 * recorded again at the end of each call, which is what lets the next edit be told apart.
 */
package kd.fi.arapcommon.service.plan.split;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 收款计划行金额与比例互算：计划金额（planpricetax）变了则比例 = 计划金额 / 应收金额 × 100，
 * 收款比例（p_recrate）变了则计划金额 = 应收金额 × 比例 / 100（按结算币精度）；按拆分维度拆分的行（p_splitdimensionid）取其维度明细行的应收金额。拆分时填好的行和每次互算后的各行记下其金额，
 * 据此判断哪一项变了。
 */
public class PlanSplitAndFiller {

    /**
     * Weak keys let entries go when their row objects are no longer referenced; the synchronized
     * wrapper serializes access from concurrent forms.
     */
    private static final Map<DynamicObject, BigDecimal> FILLED = Collections.synchronizedMap(new WeakHashMap<>());

    static void filled(DynamicObject planRow) {
        FILLED.put(planRow, planRow.getBigDecimal("planpricetax"));
    }

    public static void calAmountPlanForView(IFormView view, int row) {
        IDataModel model = view.getModel();
        BigDecimal recAmount = (BigDecimal) model.getValue("recamount");
        DynamicObjectCollection planRows = model.getEntryEntity("planentity");
        DynamicObject planRow = planRows.get(row);
        // A zero dimension id means the row is measured against the whole bill's recamount.
        long dimension = planRow.getLong("p_splitdimensionid");
        if (dimension != 0) {
            // 按拆分维度拆分的计划行：比例相对其维度明细行的应收金额
            recAmount = model.getEntryEntity("entry").stream().filter(e -> e.getLong("e_splitdimensionid") == dimension)
                .map(e -> e.getBigDecimal("e_recamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        BigDecimal planAmt = planRow.getBigDecimal("planpricetax");
        // The amount counts as changed when it differs from its recorded baseline; an edit to the
        // rate alone leaves the two equal.
        boolean amtChanged = lastAmount(model, planRows, row).compareTo(planAmt) != 0;
        // A zero receivable with a changed amount leaves the rate as it is, which also avoids
        // dividing by zero. For example, 250 against 1000 gives a rate of 25.0000.
        if (amtChanged && recAmount.signum() != 0) {
            model.beginInit();
            model.setValue("p_recrate", planAmt.multiply(new BigDecimal(100)).divide(recAmount, 4, RoundingMode.HALF_UP), row);
            model.endInit();
        } else if (!amtChanged) {
            DynamicObject currency = (DynamicObject) model.getValue("currency");
            // Without a currency the amount is rounded to 2 decimals. For example, 1000 × 33.3333
            // / 100 gives 333.33.
            int precision = currency == null ? 2 : currency.getInt("amtprecision");
            planAmt = recAmount.multiply(planRow.getBigDecimal("p_recrate")).divide(new BigDecimal(100), precision, RoundingMode.HALF_UP);
            // 比例带出的计划金额记下后再赋值：其本位币、未结算、未锁定金额随计划金额的变化带出，比例不再回算
            FILLED.put(planRow, planAmt);
            model.setValue("planpricetax", planAmt, row);
        }
        // Recording every row makes each row's current amount its baseline, so untouched rows read
        // as unchanged on their next edit.
        planRows.forEach(PlanSplitAndFiller::filled);
    }

    /**
     * 计划行改动前的金额：记下的；没记下的已保存行取库中的；新增行为空行（比例或金额为 0，取 0）或 splitplanrow 复制的前一行（取前一行的）
     */
    private static BigDecimal lastAmount(IDataModel model, DynamicObjectCollection planRows, int row) {
        // Sources in order: the recorded amount, then the saved amount from the database, then a
        // guess for rows that are new.
        DynamicObject planRow = planRows.get(row);
        if (FILLED.containsKey(planRow)) {
            return FILLED.get(planRow);
        }
        // A nonzero id means the row exists in storage; its stored amount is the baseline when the
        // query finds the row.
        if (planRow.getLong("id") != 0) {
            DynamicObject stored = QueryServiceHelper.queryOne(model.getDataEntityType().getName(), "planentity.planpricetax",
                new QFilter("planentity.id", "=", planRow.getLong("id")).toArray());
            if (stored != null) {
                return stored.getBigDecimal("planentity.planpricetax");
            }
        }
        boolean blank = planRow.getBigDecimal("p_recrate").signum() == 0 || planRow.getBigDecimal("planpricetax").signum() == 0;
        // A blank row, or the first row, starts from 0. Other new rows start from the amount of
        // the row above, whose values they carry.
        return blank || row == 0 ? BigDecimal.ZERO : planRows.get(row - 1).getBigDecimal("planpricetax");
    }
}
