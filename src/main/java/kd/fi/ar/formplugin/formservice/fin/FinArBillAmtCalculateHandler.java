/*
 * Recalculates the amounts on the rows of a receivable bill form model and keeps the header totals
 * in step with those rows. Row edits go through a price calculator built by buildCalculator from
 * the row's quantity, price, tax rate, discount and adjustment. The results are written back
 * through setDetailEntryValue and assigendEntryAmount, and each header total is then moved by the
 * old row value subtracted and the new one added. calculateAllAmtByHead instead rebuilds every
 * header total by summing all rows. Foreign-currency edits go through ifFxCalculate, which can
 * reject the edit against a tolerance check; local-currency edits update only row fields, and
 * updateHeadValue applies their header deltas from old values the caller captured.
 */
package kd.fi.ar.formplugin.formservice.fin;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.fi.ar.helper.SystemParameterHelper;
import kd.fi.arapcommon.business.price.FXPriceLocalCalculator;
import kd.fi.arapcommon.business.price.FxCalculator;
import kd.fi.arapcommon.business.price.FxLocalCalculator;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTaxTotalCalculator;
import kd.fi.arapcommon.business.price.PriceTotalCalculator;
import kd.fi.arapcommon.business.price.TaxUnitPriceCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.model.FinArBillModel;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.EntityMetadataUtils;

public class FinArBillAmtCalculateHandler {

	/**
	 * Used to push changed cells to the client with updateView and to show the tolerance error.
	 */
	private final IFormView view;
	/**
	 * The bill data model that every method reads from and writes to; all state lives here.
	 */
	private final IBillModel model;
	/**
	 * Supplies the field-key constants for "ar_finarbill" used by the local-currency methods and
	 * updateHeadValue.
	 */
	private final FinArBillModel billModel;

	public FinArBillAmtCalculateHandler(IFormView view) {
		this.view = view;
		// The form model is cast to IBillModel, so this handler only works on views whose model is
		// a bill model.
		this.model = (IBillModel) view.getModel();
		this.billModel = (FinArBillModel) BillModelFactory.getModel("ar_finarbill");
	}

	/**
	 * 微调分录金额、表头总计
	 * 
	 * @param detailIndex 分录行索引
	 * @param key 分录金额列字段headKey
	 * @param entryOldValue 分录原值
	 */
	public void calculateAllAmtByDetailEntry(int detailIndex, String key, Object entryOldValue) {
		// Passes false for the copy flag, so the row's old values are read from the model.
		calculateAllAmtByDetailEntry(detailIndex, key, entryOldValue, false);
	}

	/**
	 * 按赠品行重新计算分录金额、表头总计
	 * @param detailIndex 分录行索引
	 * @param key 分录金额列字段headKey
	 * @param entryOldValue 分录原值
	 */
	public void calculateAllAmtByDetailEntryPresent(int detailIndex, String key, Object entryOldValue){
		// Passing true makes buildCalculator treat the row as a gift line, which always selects
		// the unit-price-driven calculators even when the header prices by total.
		PriceLocalCalculator calculator = buildCalculator(detailIndex, true);
		calculateAllAmtByDetailEntryCalculator(detailIndex, key, entryOldValue, false, calculator);
	}

	/**
	 * 微调分录金额、表头总计
	 * 
	 * @param detailIndex 分录行索引
	 * @param key 分录金额列字段headKey
	 * @param entryOldValue 分录原值
	 * @param isCopyEntryRow 是否复制分录行
	 */
	public void calculateAllAmtByDetailEntry(int detailIndex, String key, Object entryOldValue, boolean isCopyEntryRow) {
		// Passing false lets buildCalculator fall back to the row's own e_ispresent flag.
		PriceLocalCalculator calculator = buildCalculator(detailIndex, false);
		calculateAllAmtByDetailEntryCalculator(detailIndex, key, entryOldValue, isCopyEntryRow, calculator);
	}

	/**
	 * 微调分录金额、表头总计-分开方法，开放指定金额计算器
	 * @param detailIndex 分录行索引
	 * @param key 分录金额列字段headKey
	 * @param entryOldValue 分录原值
	 * @param isCopyEntryRow 是否复制分录行
	 * @param calculator 金额计算器
	 */
	private void calculateAllAmtByDetailEntryCalculator(int detailIndex, String key, Object entryOldValue,
			boolean isCopyEntryRow, PriceLocalCalculator calculator) {
		// 分录原值，复制行时按0计
		BigDecimal oldEntryTax = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal) model.getValue("e_tax", detailIndex);
		// These old values must be read before setDetailEntryValue overwrites the row, because
		// each header total below is header minus old row value plus new row value. A copied row
		// is not yet counted in the header, so zero old values add its whole new value: header
		// amount 500 plus a copied row computing 100 gives 600.
		BigDecimal oldEntryTaxLocal = isCopyEntryRow ? BigDecimal.ZERO
				: (BigDecimal) model.getValue("e_taxlocalamt", detailIndex);
		BigDecimal oldEntryAmount = isCopyEntryRow ? BigDecimal.ZERO
				: (BigDecimal) model.getValue("e_amount", detailIndex);
		BigDecimal oldEntryAmountLocal = isCopyEntryRow ? BigDecimal.ZERO
				: (BigDecimal) model.getValue("e_localamt", detailIndex);
		BigDecimal oldEntryPriceTaxTotal = isCopyEntryRow ? BigDecimal.ZERO
				: (BigDecimal) model.getValue("e_recamount", detailIndex);
		BigDecimal oldEntryPriceTaxTotalLocal = isCopyEntryRow ? BigDecimal.ZERO
				: (BigDecimal) model.getValue("e_reclocalamt", detailIndex);
		BigDecimal oldEntryAdjustAmount = isCopyEntryRow ? BigDecimal.ZERO
				: (BigDecimal) this.model.getValue("e_adjustamount", detailIndex);
		BigDecimal oldEntryAdjustAmountLocal = isCopyEntryRow ? BigDecimal.ZERO
				: (BigDecimal) this.model.getValue("e_adjustlocalamt", detailIndex);

		// When the edited field is e_amount or e_recamount, the model already holds the new value,
		// so the caller's old value is what the header total still contains. Example: header 300
		// includes a row of 100 and the user types 120; subtracting 100 and adding the
		// recalculated amount keeps the header right.
		if ("e_amount".equals(key)) {
			oldEntryAmount = (BigDecimal) entryOldValue;
		}

		if ("e_recamount".equals(key)) {
			oldEntryPriceTaxTotal = (BigDecimal) entryOldValue;
		}

		// Writes prices, tax and amounts to the row; the calculator's getters are then reused for
		// the header deltas.
		setDetailEntryValue(calculator, detailIndex);
		// 设置表头总计
		model.setValue("tax",
				((BigDecimal) model.getValue("tax")).subtract(oldEntryTax).add(calculator.getTax()));
		model.setValue("taxlocamt", ((BigDecimal) model.getValue("taxlocamt")).subtract(oldEntryTaxLocal)
				.add(calculator.getTaxlocal()));
		// The unverified header amount is set to the whole new total amount, not adjusted
		// separately.
		BigDecimal amount = ((BigDecimal) model.getValue("amount")).subtract(oldEntryAmount)
				.add(calculator.getAmount());
		model.setValue("amount", amount);
		model.setValue("unverifyamount", amount);
		model.setValue("localamt", ((BigDecimal) model.getValue("localamt")).subtract(oldEntryAmountLocal)
				.add(calculator.getAmountlocal()));

		// recamount is read once here, before it is written at the end of the method;
		// unsettleamount and uninvoicedamt both take the full new price-tax total.
		BigDecimal priceTaxTotal = ((BigDecimal) model.getValue("recamount")).subtract(oldEntryPriceTaxTotal)
				.add(calculator.getPricetaxtotal());
		model.setValue("unsettleamount",
				priceTaxTotal);
		model.setValue("uninvoicedamt",
				priceTaxTotal);


		// The local price-tax total feeds three header fields, including reclocalamt itself.
		BigDecimal priceTaxTotalLocal = ((BigDecimal) model.getValue("reclocalamt")).subtract(oldEntryPriceTaxTotalLocal)
				.add(calculator.getPricetaxtotallocal());
		model.setValue("uninvoicedlocalamt",
				priceTaxTotalLocal);
		model.setValue("reclocalamt",
				priceTaxTotalLocal);
		model.setValue("unsettlelocalamt",
				priceTaxTotalLocal);

		// Adjustment totals follow the same subtract-old, add-new rule, using the calculator's
		// adjustment results.
		model.setValue("adjustamount", ((BigDecimal) this.model.getValue("adjustamount"))
				.subtract(oldEntryAdjustAmount).add(calculator.getAdjustamt()));
		model.setValue("adjustlocalamt", ((BigDecimal) this.model.getValue("adjustlocalamt"))
				.subtract(oldEntryAdjustAmountLocal).add(calculator.getAdjustamtlocal()));

		model.setValue("recamount", priceTaxTotal);
	}

	/**
	 * 因表头修改含税、单价改变，重新计算所有明细的含税金额、不含税金额
	 */
	public void calculateAllAmtByHead() {
		// Every total starts at zero and each row is added in, so header values are rebuilt rather
		// than adjusted; with no rows every total below becomes zero.
		BigDecimal tax = BigDecimal.ZERO, taxLocAmt = BigDecimal.ZERO, amount = BigDecimal.ZERO,
				localAmt = BigDecimal.ZERO,
				priceTaxTotal = BigDecimal.ZERO, priceTaxTotallocal = BigDecimal.ZERO,
				adjustamountTotal = BigDecimal.ZERO, adjustlocalamtTotal = BigDecimal.ZERO;
		int entryRowCount = model.getEntryRowCount("entry");
		for (int i = 0; i < entryRowCount; i++) {
			boolean isPresent = (boolean) model.getValue("e_ispresent",i);
			// The row's gift flag is passed, so gift rows get the unit-price calculators; for
			// other rows buildCalculator re-reads the same flag.
			PriceLocalCalculator calculator = buildCalculator(i,isPresent);
			setDetailEntryValue(calculator, i);
			tax = tax.add(calculator.getTax());
			taxLocAmt = taxLocAmt.add(calculator.getTaxlocal());
			amount = amount.add(calculator.getAmount());
			localAmt = localAmt.add(calculator.getAmountlocal());
			priceTaxTotal = priceTaxTotal.add(calculator.getPricetaxtotal());
			priceTaxTotallocal = priceTaxTotallocal.add(calculator.getPricetaxtotallocal());
			adjustamountTotal = adjustamountTotal.add(calculator.getAdjustamt());
			adjustlocalamtTotal = adjustlocalamtTotal.add(calculator.getAdjustamtlocal());
		}
		// Header fields are overwritten with the sums; unverified, unsettled and uninvoiced totals
		// equal the full amount and price-tax totals.
		model.setValue("tax", tax);
		model.setValue("taxlocamt", taxLocAmt);
		model.setValue("amount", amount);
		model.setValue("unverifyamount", amount);
		model.setValue("localamt", localAmt);

		model.setValue("unsettleamount", priceTaxTotal);
		model.setValue("uninvoicedamt", priceTaxTotal);

		model.setValue("uninvoicedlocalamt", priceTaxTotallocal);
		model.setValue("reclocalamt", priceTaxTotallocal);
		model.setValue("unsettlelocalamt", priceTaxTotallocal);

		model.setValue("adjustamount", adjustamountTotal);
		model.setValue("adjustlocalamt", adjustlocalamtTotal);
		model.setValue("recamount", priceTaxTotal);
	}
	
	/**
	 * 修改分录金额字段时判断是否需要外币计算
	 * 
	 * @param detailIndex 分录行索引
	 * @param key 分录金额列字段headKey
	 * @param oldValue 原值
	 * @param event 字段回传事件，可为空
	 */
	public void ifFxCalculate(int detailIndex, String key, BigDecimal oldValue, BeforeFieldPostBackEvent event) {
		// Delegates with the copy flag off, so the row's current local tax is used as its old
		// value.
		ifFxCalculate(detailIndex, key, oldValue, event, false);
	}

	/**
	 * 修改分录金额字段时判断是否需要外币计算
	 * 
	 * @param detailIndex 分录行索引
	 * @param key 分录金额列字段headKey
	 * @param oldValue 原值
	 * @param event 字段回传事件，可为空
	 * @param isCopyEntryRow 是否复制分录行
	 */
	public void ifFxCalculate(int detailIndex, String key, BigDecimal oldValue, BeforeFieldPostBackEvent event, boolean isCopyEntryRow) {
		// An empty old value counts as zero, so a newly filled field subtracts nothing from the
		// header.
		if (EmptyUtils.isEmpty(oldValue)) {
			oldValue = BigDecimal.ZERO;
		}
		// 有回传事件时，从事件中取变动的新值
		boolean flag = event != null && EmptyUtils.isNotEmpty(event.getValue());
		BigDecimal e_tax = (flag && "e_tax".equals(key)) ? new BigDecimal(event.getValue().toString())
				: (BigDecimal) model.getValue("e_tax", detailIndex);
		BigDecimal e_amount = (flag && "e_amount".equals(key)) ? new BigDecimal(event.getValue().toString())
				: (BigDecimal) model.getValue("e_amount", detailIndex);
		BigDecimal e_priceTaxTotal = (flag && "e_recamount".equals(key)) ? new BigDecimal(event.getValue().toString())
				: (BigDecimal) model.getValue("e_recamount", detailIndex);
		// The adjustment amount is always read from the model, even when it is the edited key; its
		// old value still comes from oldValue below.
		BigDecimal e_adjustamount = (BigDecimal) this.model.getValue("e_adjustamount", detailIndex);
		// 外币数据：修改的字段取原值，其余取当前值
		BigDecimal oldEntryTax = "e_tax".equals(key) ? oldValue : e_tax;
		BigDecimal oldEntryTaxLocal = isCopyEntryRow ? BigDecimal.ZERO
				: (BigDecimal) model.getValue("e_taxlocalamt", detailIndex);
		BigDecimal oldEntryAmount = "e_amount".equals(key) ? oldValue : e_amount;
		BigDecimal oldEntryPriceTaxTotal = "e_recamount".equals(key) ? oldValue : e_priceTaxTotal;
		BigDecimal oldEntryAdjustamount = "e_adjustamount".equals(key) ? oldValue : e_adjustamount;
		// 本币数据，使用原值算
		BigDecimal oldEntryAmountLocal = (BigDecimal) model.getValue("e_localamt", detailIndex);
		BigDecimal oldEntryPriceTaxTotalLocal = (BigDecimal) model.getValue("e_reclocalamt", detailIndex);
		BigDecimal oldEntryAdjustlocalamt = (BigDecimal) this.model.getValue("e_adjustlocalamt", detailIndex);
		BigDecimal exchangeRate = (BigDecimal) model.getValue("exchangerate");
		// Local precision defaults to 2 unless the base currency supplies amtprecision.
		int localCurrencyPrecison = 2;
		DynamicObject baseCurrency = (DynamicObject) this.model.getValue("basecurrency");
		if (!ObjectUtils.isEmpty(baseCurrency)) {
			localCurrencyPrecison = ((DynamicObject) baseCurrency).getInt("amtprecision");
		}

		// 借款业务单据有来源单据时，不按修改的字段反算
		String billTypeNo = ((DynamicObject) model.getValue("billtype")).getString("number");
		String srcBillType = (String) model.getValue("sourcebilltype");
		FxCalculator fxCalculator;
		// For this bill type with a source bill type, the four edit flags are fixed to false,
		// false, false, true, so the calculator treats the adjustment amount as the input whatever
		// key was edited.
		if ("arfin_borrowar_BT_S".equals(billTypeNo) && EmptyUtils.isNotEmpty(srcBillType)) {

			fxCalculator = new FxCalculator(e_tax, e_amount, e_priceTaxTotal, e_adjustamount,
					(boolean) model.getValue("isfx"), (boolean) model.getValue("isfxpricetaxtotal"), false, false, false, true);
		} else {
			// Here the flags mark the edited field; at most one is true, and a key matching none
			// of the four leaves all of them false.
			fxCalculator = new FxCalculator(e_tax, e_amount, e_priceTaxTotal, e_adjustamount,
					(boolean) model.getValue("isfx"), (boolean) model.getValue("isfxpricetaxtotal"),
					"e_tax".equals(key), "e_amount".equals(key), "e_recamount".equals(key), "e_adjustamount".equals(key));
		}

		String quotation = (String) model.getValue("quotation");
		// Quotation "1" with a zero exchange rate is switched to "0", the same rule as in
		// buildCalculator, so a zero rate never reaches the calculator with quotation "1".
		if ("1".equals(quotation) && exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
			quotation = "0";
		}
		FXPriceLocalCalculator calculator = new FXPriceLocalCalculator(fxCalculator, exchangeRate, localCurrencyPrecison, quotation);
		calculator.calculate();
		// 借款业务单据有来源单据，或调整金额在微调容差范围内
		if (("arfin_borrowar_BT_S".equals(billTypeNo) && EmptyUtils.isNotEmpty(srcBillType)) || checkAmountRange(calculator, detailIndex)) {

			// Tax and local tax are written inside the init block, then pushed to the client with
			// updateView.
			model.beginInit();
			// 更新税额
			model.setValue("e_tax", calculator.getTax(), detailIndex);
			model.setValue("e_taxlocalamt", calculator.getTaxLocal(), detailIndex);
			model.endInit();
			view.updateView("e_tax", detailIndex);
			view.updateView("e_taxlocalamt", detailIndex);

			// The local adjustment is set outside the init block, unlike the tax fields above.
			this.model.setValue("e_adjustlocalamt", calculator.getAdjustamtlocal(), detailIndex);

			assigendEntryAmount(detailIndex, calculator.getAmount(), calculator.getAmountLocal(), calculator.getPricetaxtotal(),
					calculator.getPriceTaxTotalLocal());

			// The new row values are re-read from the model after assigendEntryAmount, and those
			// stored values feed the header totals.
			BigDecimal newEntryTax = (BigDecimal) model.getValue("e_tax", detailIndex);
			BigDecimal newEntryTaxLoc = (BigDecimal) model.getValue("e_taxlocalamt", detailIndex);

			// 更新表头合计
			BigDecimal newEntryAmount = (BigDecimal) model.getValue("e_amount", detailIndex);
			// Header tax moves by old row tax against new row tax. Example: header 130, old row
			// tax 13, new 15 gives 132.
			BigDecimal totalTax = ((BigDecimal) model.getValue("tax")).subtract(oldEntryTax).add(newEntryTax);
			model.setValue("tax", totalTax);
			BigDecimal taxLocAmt = ((BigDecimal) model.getValue("taxlocamt")).subtract(oldEntryTaxLocal)
					.add(newEntryTaxLoc);
			model.setValue("taxlocamt", taxLocAmt);
			BigDecimal totalAmount = ((BigDecimal) model.getValue("amount")).subtract(oldEntryAmount)
					.add(newEntryAmount);
			model.setValue("amount", totalAmount);
			model.setValue("unverifyamount", totalAmount);
			model.setValue("localamt", ((BigDecimal) model.getValue("localamt")).subtract(oldEntryAmountLocal)
					.add(calculator.getAmountLocal()));

			BigDecimal priceTaxTotal = ((BigDecimal) model.getValue("recamount")).subtract(oldEntryPriceTaxTotal)
					.add(calculator.getPricetaxtotal());
			model.setValue("unsettleamount", priceTaxTotal);

			BigDecimal priceTaxTotalLocal = ((BigDecimal) model.getValue("reclocalamt"))
					.subtract(oldEntryPriceTaxTotalLocal).add(calculator.getPriceTaxTotalLocal());

			// For a row sourced from an invoice, the header invoiced amount takes the new total
			// and the uninvoiced header fields are left as they are.
			if (!"ar_invoice".equals(model.getValue("sourcebilltype"))) {
				model.setValue("uninvoicedamt", priceTaxTotal);
				model.setValue("uninvoicedlocalamt", priceTaxTotalLocal);
			} else {
				// 来源为发票时，已开票金额等于价税合计
				model.setValue("invoicedamt", priceTaxTotal);
			}
			model.setValue("reclocalamt", priceTaxTotalLocal);
			model.setValue("unsettlelocalamt", priceTaxTotalLocal);

			model.setValue("adjustamount", ((BigDecimal) model.getValue("adjustamount"))
					.subtract(oldEntryAdjustamount).add(calculator.getAdjustamt()));
			model.setValue("adjustlocalamt", ((BigDecimal) model.getValue("adjustlocalamt"))
					.subtract(oldEntryAdjustlocalamt).add(calculator.getAdjustamtlocal()));
			model.setValue("recamount", priceTaxTotal);
		} else {
			// Rejected edit: a given event is cancelled, the edited cell is redrawn to restore its
			// shown value, and an error names the bill number and the 1-based row, so index 0
			// shows as row 1.
			if (EmptyUtils.isNotEmpty(event)) {
				// 取消本次录入
				event.setCancel(true);
			}
			view.updateView(key, detailIndex);
			view.showErrorNotification(String.format(
					ResManager.loadKDString("\u5355\u636e\uff08\u7f16\u53f7\uff1a%1$s\uff09\u660e\u7ec6\u7b2c%2$s\u884c\uff0c\u8c03\u6574\u91d1\u989d\u8d85\u51fa\u5fae\u8c03\u5bb9\u5dee\u8303\u56f4\uff0c\u8bf7\u4fee\u6539\u8c03\u6574\u91d1\u989d\u6216\u524d\u5f80\u201c\u7cfb\u7edf\u53c2\u6570>\u5e94\u6536\u201d\u8bbe\u7f6e\u201c\u5fae\u8c03\u5bb9\u5dee\u8303\u56f4\u201d\u3002",
							"FinArBillEdit_20", "fi-ar-formplugin", new Object[0]),
					model.getValue("billno"), detailIndex + 1));
		}
	}

	/**
	 * 修改本币分录金额字段时重新计算分录本币金额
	 * 
	 * @param detailIndex 分录行索引
	 * @param key 分录本币金额列字段headKey
	 * @param newValue 新值
	 */
	public void ifFxLocalCalculate(int detailIndex, String key, BigDecimal newValue) {
		// At most one of these is true; any other key leaves all three false, and every row value
		// then comes from the model.
		boolean inputTax = billModel.E_TAXLOCALAMT.equals(key), inputAmount = billModel.E_LOCALAMT.equals(key),
				inputPriceTax = billModel.E_PRICETAXTOTALLOC.equals(key);
		// 本币调整金额取分录当前值
		// 分录税额
		BigDecimal entryTaxLocal = inputTax ? newValue
				: (BigDecimal) model.getValue(billModel.E_TAXLOCALAMT, detailIndex);
		// 分录金额
		BigDecimal entryAmountLocal = inputAmount ? newValue
				: (BigDecimal) model.getValue(billModel.E_LOCALAMT, detailIndex);
		// 分录价税合计
		BigDecimal entryPriceTaxLocal = inputPriceTax ? newValue
				: (BigDecimal) model.getValue(billModel.E_PRICETAXTOTALLOC, detailIndex);
		BigDecimal entryAdjustlocalamt = (BigDecimal) this.model.getValue(billModel.E_ADJUSTLOCALAMT, detailIndex);
		boolean isFX = (boolean) model.getValue(billModel.HEAD_ISFX);
		boolean isFXLocal = (boolean) model.getValue(billModel.HEAD_ISFXLOCAL);
		boolean isFXPriceTaxTotal = (boolean) model.getValue(billModel.HEAD_ISFXPRICETAXTOTAL);
		// 本币金额计算
		FxLocalCalculator calculator = new FxLocalCalculator(entryTaxLocal, entryAmountLocal, entryPriceTaxLocal,
				entryAdjustlocalamt, isFX, isFXPriceTaxTotal, isFXLocal, inputTax, inputAmount);
		calculator.calculate();
		// Only row fields are written here; header totals stay unchanged until updateHeadValue is
		// called with the old row values.
		model.beginInit();
		// 更新分录本币金额
		model.setValue(billModel.E_TAXLOCALAMT, calculator.getTaxLocal(), detailIndex);
		model.setValue(billModel.E_LOCALAMT, calculator.getAmountLocal(), detailIndex);
		model.setValue(billModel.E_PRICETAXTOTALLOC, calculator.getPriceTaxTotalLocal(), detailIndex);
		// Unsettled local equals the new local price-tax total minus what is already settled.
		// Example: 1000 total and 300 settled gives 700; the uninvoiced value works the same way
		// against the invoiced amount.
		model.setValue(billModel.E_UNSETTLELOCALAMT,
				calculator.getPriceTaxTotalLocal().subtract((BigDecimal) model.getValue(billModel.E_SETTLEDLOCALAMT, detailIndex)),
				detailIndex);
		model.setValue(billModel.E_UNINVOICEDLOCAMT,
				calculator.getPriceTaxTotalLocal().subtract((BigDecimal) model.getValue(billModel.E_INVOICEDLOCAMT, detailIndex)),
				detailIndex);
		model.endInit();
	}

	/**
	 * 修改本币分录金额字段时，不进行外币计算，直接按本币金额汇总价税合计
	 * 
	 * @param detailIndex 分录行索引
	 * @param key 分录本币金额列字段headKey
	 * @param newValue 新值
	 */
	public void ifFxLocalCalculateToSpecialType(int detailIndex, String key, BigDecimal newValue) {
		// No calculator is used; the local price-tax total is rebuilt from the row's amount, tax
		// and adjustment.
		boolean inputTax = billModel.E_TAXLOCALAMT.equals(key), inputAmount = billModel.E_LOCALAMT.equals(key);
		// 本币调整金额取分录当前值
		// 分录税额
		BigDecimal entryTaxLocal = inputTax ? newValue
				: (BigDecimal) model.getValue(billModel.E_TAXLOCALAMT, detailIndex);
		// 分录金额
		BigDecimal entryAmountLocal = inputAmount ? newValue
				: (BigDecimal) model.getValue(billModel.E_LOCALAMT, detailIndex);
		BigDecimal entryAdjustlocalamt = (BigDecimal) this.model.getValue(billModel.E_ADJUSTLOCALAMT, detailIndex);

		model.beginInit();
		model.setValue(billModel.E_TAXLOCALAMT, entryTaxLocal, detailIndex);
		model.setValue(billModel.E_LOCALAMT, entryAmountLocal, detailIndex);
		// Example: amount 100, tax 13 and adjustment 0.5 give a local price-tax total of 113.5.
		BigDecimal priceTaxLocal = entryAmountLocal.add(entryTaxLocal).add(entryAdjustlocalamt);
		model.setValue(billModel.E_PRICETAXTOTALLOC, priceTaxLocal, detailIndex);
		model.setValue(billModel.E_UNSETTLELOCALAMT,
				priceTaxLocal.subtract((BigDecimal) model.getValue(billModel.E_SETTLEDLOCALAMT, detailIndex)), detailIndex);
		model.setValue(billModel.E_UNINVOICEDLOCAMT,
				priceTaxLocal.subtract((BigDecimal) model.getValue(billModel.E_INVOICEDLOCAMT, detailIndex)), detailIndex);
		model.endInit();
	}

	/**
	 * 更新表头本币总计
	 * 
	 * @param detailIndex 分录行索引
	 * @param amountMap 分录本币原值
	 */
	public void updateHeadValue(int detailIndex, Map<String, BigDecimal> amountMap) {
		// The map must hold all five old values under these keys; they are the row's local values
		// captured before the change.
		BigDecimal oldEntryTaxLocal = amountMap.get("oldTaxLocal");
		BigDecimal oldEntryAmountLocal = amountMap.get("oldAmountLocal");
		BigDecimal oldEntryPriceTaxLocal = amountMap.get("oldPriceTaxLocal");
		BigDecimal oldUnSettleAmountLocal = amountMap.get("oldUnSettleAmountLocal");
		BigDecimal oldUnInvoiceAmountLocal = amountMap.get("oldUnInvoiceAmountLocal");
		BigDecimal newEntryTaxLocal = (BigDecimal) model.getValue(billModel.E_TAXLOCALAMT, detailIndex);
		BigDecimal newEntryAmountLocal = (BigDecimal) model.getValue(billModel.E_LOCALAMT, detailIndex);
		BigDecimal newEntryPriceTaxLocal = (BigDecimal) model.getValue(billModel.E_PRICETAXTOTALLOC, detailIndex);
		BigDecimal newEntryUnSettleAmountLocal = (BigDecimal) model.getValue(billModel.E_UNSETTLELOCALAMT, detailIndex);
		BigDecimal newEntryUnInvoiceAmountLocal = (BigDecimal) model.getValue(billModel.E_UNINVOICEDLOCAMT, detailIndex);

		// Each header total moves by the row's old value against its new value, read from the
		// model after the row was updated.
		BigDecimal totalTaxLocal = ((BigDecimal) model.getValue(billModel.HEAD_TAXLOCAMT)).subtract(oldEntryTaxLocal)
				.add(newEntryTaxLocal);
		BigDecimal totalAmountLocal = ((BigDecimal) model.getValue(billModel.HEAD_LOCALAMT))
				.subtract(oldEntryAmountLocal).add(newEntryAmountLocal);
		BigDecimal totalPriceTaxLocal = ((BigDecimal) model.getValue(billModel.HEAD_PRICETAXTOTALLOC))
				.subtract(oldEntryPriceTaxLocal).add(newEntryPriceTaxLocal);
		BigDecimal totalUnSettleAmountLocal = ((BigDecimal) model.getValue(billModel.HEAD_UNSETTLELOCALAMT))
				.subtract(oldUnSettleAmountLocal).add(newEntryUnSettleAmountLocal);
		BigDecimal totalUnInvoiceAmountLocal = ((BigDecimal) model.getValue(billModel.HEAD_UNINVOICEDLOCALAMT))
				.subtract(oldUnInvoiceAmountLocal).add(newEntryUnInvoiceAmountLocal);

		model.setValue(billModel.HEAD_TAXLOCAMT, totalTaxLocal);
		model.setValue(billModel.HEAD_LOCALAMT, totalAmountLocal);
		model.setValue(billModel.HEAD_PRICETAXTOTALLOC, totalPriceTaxLocal);
		model.setValue(billModel.HEAD_UNSETTLELOCALAMT, totalUnSettleAmountLocal);
		model.setValue(billModel.HEAD_UNINVOICEDLOCALAMT, totalUnInvoiceAmountLocal);
	}

	private PriceLocalCalculator buildCalculator(int entryIndex, boolean isPresent) {
		// 未指定赠品时取分录的赠品标识
		isPresent = !isPresent ? (boolean) model.getValue("e_ispresent", entryIndex) : isPresent;
		boolean includeTax = (boolean) model.getValue("isincludetax");
		boolean isPriceTotal = (boolean) model.getValue("ispricetotal");
		BigDecimal qty = (BigDecimal) model.getValue("e_quantity", entryIndex);
		BigDecimal taxRate = (BigDecimal) model.getValue("e_taxrate", entryIndex);
		String discountMode = (String) model.getValue("e_discountmode", entryIndex);
		BigDecimal discountRate = (BigDecimal) model.getValue("e_discountrate", entryIndex);
		BigDecimal exchangeRate = (BigDecimal) model.getValue("exchangerate");
		BigDecimal discountAmt = (BigDecimal) model.getValue("e_discountamount", entryIndex);// 优惠金额
		// Whether the header has the adjustamount property decides if the row's e_adjustamount is
		// read; otherwise the adjustment is zero.
		boolean existProperty = EntityMetadataUtils.isExistProperty(model.getDataEntity(), "adjustamount");

		BigDecimal adjustamount = BigDecimal.ZERO;
		if (existProperty) {
			adjustamount = (BigDecimal) model.getValue("e_adjustamount", entryIndex);
		}
		// Both precisions default to 2 when the currency is empty or missing.
		int precision = 2;
		DynamicObject currency = (DynamicObject) model.getValue("currency");
		if (!ObjectUtils.isEmpty(currency)) {
			precision = currency.getInt("amtprecision");
		}
		int localPrecision = 2;
		DynamicObject baseCurrency = (DynamicObject) model.getValue("basecurrency");
		if (!ObjectUtils.isEmpty(baseCurrency)) {
			localPrecision = baseCurrency.getInt("amtprecision");
		}

		// Four cases: tax-included header pricing by total uses e_recamount, and otherwise
		// e_taxunitprice; tax-excluded header pricing by total uses e_amount, and otherwise
		// e_unitprice. A gift row never takes a total-driven branch.
		IPriceCalculate priceCalculate;
		if (includeTax) {
			if (isPriceTotal && !isPresent) {
				BigDecimal recamount = (BigDecimal) model.getValue("e_recamount", entryIndex);
				priceCalculate = new PriceTaxTotalCalculator(qty, recamount, taxRate, discountMode, discountRate,
						precision,adjustamount, discountAmt);
			} else {
				BigDecimal taxUnitPrice = (BigDecimal) model.getValue("e_taxunitprice", entryIndex);
				priceCalculate = new TaxUnitPriceCalculator(qty, taxUnitPrice, taxRate, discountMode,
						discountRate, precision, adjustamount, discountAmt);
			}
		} else {
			if (isPriceTotal && !isPresent) {
				BigDecimal amount = (BigDecimal) model.getValue("e_amount", entryIndex);
				priceCalculate = new PriceTotalCalculator(qty, amount, taxRate, discountMode, discountRate,
						precision, adjustamount, discountAmt);
			} else {
				BigDecimal unitPrice = (BigDecimal) model.getValue("e_unitprice", entryIndex);
				priceCalculate = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate,
						precision, adjustamount, discountAmt);
			}
		}

		String quotation = (String) model.getValue("quotation");
		if ("1".equals(quotation) && exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
			quotation = "0";
		}
		PriceLocalCalculator localCalculator = new PriceLocalCalculator(priceCalculate, exchangeRate,
				localPrecision, quotation);
		// calculate is run before returning, so callers read the results from the getters straight
		// away.
		localCalculator.calculate();
		return localCalculator;

	}

	/**
	 * 设置分录字段值
	 * 
	 * @param calculator 金额计算器
	 * @param entryIndex 分录行索引
	 */
	private void setDetailEntryValue(PriceLocalCalculator calculator, int entryIndex) {

		// Prices, tax, local tax and discount are written in the init block and then refreshed one
		// by one with updateView.
		model.beginInit();
		model.setValue("e_unitprice", calculator.getUnitprice(), entryIndex);
		model.setValue("e_taxunitprice", calculator.getTaxunitprice(), entryIndex);
		model.setValue("e_tax", calculator.getTax(), entryIndex);
		model.setValue("e_taxlocalamt", calculator.getTaxlocal(), entryIndex);
		model.setValue("e_discountamount", calculator.getDiscountamount(), entryIndex);
		model.endInit();
		view.updateView("e_unitprice", entryIndex);
		view.updateView("e_taxunitprice", entryIndex);
		view.updateView("e_tax", entryIndex);
		view.updateView("e_discountamount", entryIndex);
		view.updateView("e_taxlocalamt", entryIndex);

		// 回写成交净价、成交含税净价、本币优惠金额
		model.setValue("e_actunitprice", calculator.getActunitprice(), entryIndex);
		model.setValue("e_acttaxunitprice", calculator.getActtaxunitprice(), entryIndex);
		model.setValue("e_discountlocalamt", calculator.getDiscountamountlocal(), entryIndex);
		// 赋值本币调整金额
		boolean existProperty = EntityMetadataUtils.isExistProperty(model.getDataEntity(), "adjustamount");
		if (existProperty) {
			model.setValue("e_adjustlocalamt", calculator.getAdjustamtlocal(), entryIndex);
		}

		// The amount fields are written last through the shared assignment routine used by
		// ifFxCalculate too.
		assigendEntryAmount(entryIndex, calculator.getAmount(), calculator.getAmountlocal(), calculator.getPricetaxtotal(),
				calculator.getPricetaxtotallocal());
	}

	/**
	 * 分录字段赋值
	 * @param entryIndex 分录行索引
	 * @param amount 金额
	 * @param amountlocal 本币金额
	 * @param pricetaxtotal 价税合计
	 * @param pricetaxtotallocal 本币价税合计
	 */
	private void assigendEntryAmount(int entryIndex, BigDecimal amount, BigDecimal amountlocal,
			BigDecimal pricetaxtotal, BigDecimal pricetaxtotallocal) {
		// Amount, price-tax total and local amount go in through the init block and are then
		// refreshed on the client.
		model.beginInit();
		model.setValue("e_amount", amount, entryIndex);
		model.setValue("e_recamount", pricetaxtotal, entryIndex);
		model.setValue("e_localamt", amountlocal, entryIndex);
		model.endInit();
		view.updateView("e_amount", entryIndex);
		view.updateView("e_recamount", entryIndex);
		view.updateView("e_localamt", entryIndex);

		// 未确认金额
		model.setValue("e_unconfirmamt", amount.subtract((BigDecimal) model.getValue("e_confirmedamt", entryIndex)),
				entryIndex);
		// This uninvoiced value is overwritten just below in both branches.
		model.setValue("e_uninvoicedamt", pricetaxtotal, entryIndex);
		model.setValue("e_reclocalamt", pricetaxtotallocal, entryIndex);
		// The unverified, unsettled and unlocked amounts are set to the full amount or total, with
		// nothing taken off for earlier settlement.
		model.setValue("e_unverifyamt", amount, entryIndex);
		model.setValue("e_unsettleamt", pricetaxtotal, entryIndex);
		model.setValue("e_unlockamt", pricetaxtotal, entryIndex);
		model.setValue("e_unsettlelocalamt", pricetaxtotallocal, entryIndex);
		// For an invoice-sourced row, both uninvoiced amounts are zero and the invoiced amount is
		// the whole price-tax total.
		if (!"ar_invoice".equals(model.getValue("sourcebilltype"))) {
			model.setValue("e_uninvoicedamt", pricetaxtotal, entryIndex);
			model.setValue("e_uninvoicedlocalamt", pricetaxtotallocal, entryIndex);
		} else {
			// 来源为发票时，未开票金额为0，已开票金额等于价税合计
			model.setValue("e_uninvoicedamt", BigDecimal.ZERO, entryIndex);
			model.setValue("e_uninvoicedlocalamt", BigDecimal.ZERO, entryIndex);
			model.setValue("e_invoicedamt", pricetaxtotal, entryIndex);
		}

	}

	/**
	 * 校验调整金额是否超出微调容差范围
	 * @param fxCalculator 外币计算结果
	 * @param index 分录行索引
	 * @return 未超出范围或未开启校验时为true
	 */
	private boolean checkAmountRange(FXPriceLocalCalculator fxCalculator, int index){
		// Returns true when the check is off or every difference is within tolerance;
		// ifFxCalculate rejects the edit on false.
		boolean result = true;
		// 是否开启微调容差范围
		DynamicObject org = (DynamicObject) model.getValue("org");
		// The parameter is read for the bill's organization; when it is off the method returns
		// true without computing anything.
		boolean isCheck = SystemParameterHelper.getParameterBoolean(org.getLong("id"),"ar_022");
		if (!isCheck){
			return result;
		}

		//获取微调容差范围参数值
		BigDecimal fxRange = (BigDecimal) kd.fi.arapcommon.helper.SystemParameterHelper.getARAppParameter(org.getLong("id"), "ar022_condition");
		// A missing tolerance counts as zero, so any non-zero difference fails the check.
		if (fxRange == null){
			fxRange = BigDecimal.ZERO;
		}

		// 按分录当前值重新计算一次，用于比较
		PriceLocalCalculator priceCalculator = buildCalculator(index, false);

		// 税额变化范围
		BigDecimal fxTax = fxCalculator.getTax();
		BigDecimal tax = priceCalculator.getTax();
		BigDecimal taxRange = fxTax.subtract(tax).abs();

		//金额变化范围
		BigDecimal fxAmount = fxCalculator.getAmount();
		BigDecimal amount = priceCalculator.getAmount();
		BigDecimal amtRange = fxAmount.subtract(amount).abs();

		// 价税合计变化范围
		BigDecimal fxPriceTaxTotal = fxCalculator.getPricetaxtotal();
		BigDecimal priceTaxTotal = priceCalculator.getPricetaxtotal();
		BigDecimal priceTaxTotalRange = fxPriceTaxTotal.subtract(priceTaxTotal).abs();

		// The check fails if any of the three absolute differences exceeds the tolerance, and
		// equality passes. Example: tolerance 0.05 with a tax difference of 0.03 and an amount
		// difference of 0.06 gives false.
		if (fxRange.compareTo(taxRange) < 0 || fxRange.compareTo(amtRange) < 0 || fxRange.compareTo(priceTaxTotalRange) < 0){
			result = false;
		}

		return result;
	}

}
