/*
 * Keeps a premium amount and a premium rate consistent as the bill amount or either field changes.
 * It holds the data model and two flags. When premiumAmountChanged runs, it stops
 * premiumRateChanged from recalculating the amount, and premiumRateChanged does the reverse.
 * Neither flag is reset to true in this class, so each suppression lasts as long as the instance.
 * amountChanged works from the passed amount, while the other two handlers read recamount from the
 * model.
 */
package kd.fi.ar.formplugin.formservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.arapcommon.util.EmptyUtils;

public class PremiumEditController {

	/**
	 * The model is read from and written to by every handler, and it is supplied once by the
	 * constructor.
	 */
	private IDataModel model;

	/**
	 * Set to false by premiumAmountChanged and checked by premiumRateChanged before it rewrites
	 * premiumamt.
	 */
	private boolean isNeedRecalculatePremiumAmount = true;
	/**
	 * Set to false by premiumRateChanged and checked by premiumAmountChanged before it rewrites
	 * premiumrate.
	 */
	private boolean isNeedRecalculatePremiumRate = true;

	public PremiumEditController(IDataModel model) {
		this.model = model;
	}

	/**
	 * 金额的change事件
	 * 
	 * @param amount
	 *          金额
	 */
	public void amountChanged(BigDecimal amount) {
		// A zero amount sets both premium fields to zero, which also avoids dividing by zero
		// below.
		if (amount.compareTo(BigDecimal.ZERO) != 0) {
			// 如果已经录入了升贴水金额，则升贴水率做相应的调整
			BigDecimal premiumAmount = (BigDecimal) model.getValue("premiumamt");

			// With no premium amount yet, the amount is derived from the rate; for example, an
			// amount of 1000 at rate 5 gives 1000 × 0.05 = 50.
			if (EmptyUtils.isEmpty(premiumAmount)) {
				// 升贴水面值=金额*升贴水率/100
				BigDecimal premiumRate = (BigDecimal) model.getValue("premiumrate");
				// Dividing by 100 always ends, so this divide needs no scale.
				model.setValue("premiumamt", amount.multiply((premiumRate.divide(new BigDecimal(100)))));
			} else {
				// 升贴水率=升贴水面值/金额*100，保留两位小数
				DecimalFormat df = new DecimalFormat("#.00");
				BigDecimal premiumAmt = (BigDecimal) model.getValue("premiumamt");
				// For example, a premium of 50 on an amount of 1000 gives 100/1000 = 0.1000000000,
				// and 50 × 0.1 = 5, which is stored as "5.00".
				BigDecimal premiumRate = premiumAmt.multiply(new BigDecimal(100).divide(amount, 10,
						RoundingMode.HALF_UP));
				// The rate is written as a formatted String rounded to two decimals, not as a
				// BigDecimal.
				model.setValue("premiumrate", df.format(premiumRate));
			}
		} else {
			model.setValue("premiumamt", BigDecimal.ZERO);
			model.setValue("premiumrate", BigDecimal.ZERO);
		}
	}

	/**
	 * 升贴水面值的change事件
	 * 
	 * @param premiumAmount
	 *          升贴水面值
	 */
	public void premiumAmountChanged(BigDecimal premiumAmount) {
		// This turns off amount recalculation in premiumRateChanged for the rest of this
		// instance's life.
		isNeedRecalculatePremiumAmount = false;
		// 如果不是由升贴水率修改的升贴水面值
		if (isNeedRecalculatePremiumRate) {
			// 升贴水率=升贴水面值/应收金额*100，保留两位小数
			BigDecimal totalAmt = (BigDecimal) model.getValue("recamount");
			// A zero receivable amount leaves the rate unchanged; for example, a premium of 30 on
			// a receivable of 600 gives 5.00.
			if (totalAmt.compareTo(BigDecimal.ZERO) != 0) {
				DecimalFormat df = new DecimalFormat("#.00");
				BigDecimal premiumRate = premiumAmount.multiply((new BigDecimal(100).divide(totalAmt, 10,
						RoundingMode.HALF_UP)));
				model.setValue("premiumrate", df.format(premiumRate));
			}
		}
	}

	/**
	 * 升贴水率的change事件
	 * 
	 * @param premiumRate
	 *          升贴水率
	 */
	public void premiumRateChanged(BigDecimal premiumRate) {
		// Because this runs first, a premiumamt change it triggers will not recalculate the rate.
		isNeedRecalculatePremiumRate = false;
		if (isNeedRecalculatePremiumAmount) {
			// The amount is recalculated from recamount, for example a receivable of 600 at rate 5
			// gives 30.
			BigDecimal amount = (BigDecimal) model.getValue("recamount");
			model.setValue("premiumamt", amount.multiply((premiumRate.divide(new BigDecimal(100)))));
		}

	}
}
