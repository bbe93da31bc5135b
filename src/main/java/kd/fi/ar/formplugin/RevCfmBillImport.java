/*
 * Validates and normalizes one imported revenue confirmation bill, held as a fastjson row, before
 * the import framework saves it. bizCheck shares the row and the settings it derives with an
 * ArAbstractImport helper. It runs the discount pre-check, then the header checks, the currency
 * lookup and the per-entry checks, writing defaults back into the row as it goes. A failure comes
 * back either as a returned message or as a thrown KDBizException, and a null return means the row
 * may be imported. sumEntryAmt is a separate, deprecated routine that derives discount, amount and
 * confirmation figures for one entry.
 */
package kd.fi.ar.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.query.QFilter;
import kd.fi.ar.enums.DiscountModeEnum;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.impt.BillImportPlugin;
import kd.fi.arapcommon.util.StringUtils;

public class RevCfmBillImport extends BillImportPlugin{
	
	/**
	 * Bill numbers of rows that passed bizCheck with an entry list; the list is created on the
	 * first call and kept for the plugin's lifetime.
	 */
	private List<String> numberList = null;
	/**
	 * Shared helper whose public fields (row data, import type, init parameters, base currency
	 * precision) are set by bizCheck before its check methods run, so every check reads the
	 * current row.
	 */
	private ArAbstractImport arAbstractImport = new ArAbstractImport();
	
	public RevCfmBillImport() {
		super(true);
	}
	/**
	 * 校验导入的收入确认单数据
	 * 
	 * @param data 要导入的数据
	 * @return String 不为空表示校验失败，为空表示可以导入
	 */
	@SuppressWarnings("unchecked")
	@Override
	public String bizCheck(JSONObject data) {
		// The helper holds one row at a time, so it must point at this row before any of the
		// checks below.
		arAbstractImport.data = data;
		ImportContext importtype = this.ctx;
		// Without an import context, the import type falls back to "new".
		arAbstractImport.importtype = importtype != null ? importtype.getOption().get("importtype").toString() : "new";
		// 折扣校验
		RevCfmBillImportCheck.importCheck(data);
		// 销售员与销售组匹配校验
		String operTips = checkOperatorAndgroup(data, "salesman", "salesgroup");
		// A salesperson and sales group mismatch is returned as a message and stops all further
		// checks.
		if (operTips != null) 
		{
			return operTips;
		}
		// 结算组织
		arAbstractImport.checkOrgF7("fisaccounting", "org", ResManager.loadKDString("结算组织", "RevCfmBillImport_0", "fi-ar-formplugin", new Object[0]), true, null);
		// Built from the organization id the helper holds right after the settlement-organization
		// check. It supplies the period dates used by the date check.
		arAbstractImport.init = new InitHelper(arAbstractImport.orgId, "ar_init");// 项目参数，结算组织参数
		arAbstractImport.baseCurrencyPrecision = arAbstractImport.baseCurrency.getInt("amtprecision");
		if (null == this.numberList) {
			this.numberList = new ArrayList();
		}
		arAbstractImport.checkText("billno", ResManager.loadKDString("单据编号", "RevCfmBillImport_1",
				"fi-ar-formplugin", new Object[0]), true, 80, null);
		String number = (String) data.get("billno");
		// Reference date for the confirmation date check: the current period date, or the start
		// date when no current date is set.
		Date currentDate = arAbstractImport.init.getCurrentDate();
		if (ObjectUtils.isEmpty(currentDate)) {
			currentDate = arAbstractImport.init.getStartDate();
		}
		try {
			arAbstractImport.checkDate("bizdate", ResManager.loadKDString("确认日期", "RevCfmBillImport_2",
					"fi-ar-formplugin", new Object[0]), true, currentDate, null, null);
		} catch (ParseException e) {
			return e.getMessage();
		}
		arAbstractImport.checkNull("billtype",
				ResManager.loadKDString("单据类型", "RevCfmBillImport_3", "fi-ar-formplugin", new Object[0]));
		checkAsstact();
		arAbstractImport.checkOrgF7("fisbankroll", "recorg", ResManager.loadKDString("收款组织", "RevCfmBillImport_4", "fi-ar-formplugin", new Object[0]),
                false, null);
		arAbstractImport.checkF7("ar_payproperty", "payproperty", ResManager.loadKDString("往来户", "RevCfmBillImport_5", "fi-ar-formplugin", new Object[0]),
				true, null);
		arAbstractImport.checkText("remark", ResManager.loadKDString("备注", "RevCfmBillImport_6", "fi-ar-formplugin", new Object[0]),
                false, 255, null);

		// 结算币、销售组织、销售组
		arAbstractImport.checkF7("bd_currency", "currency", ResManager.loadKDString("结算币", "RevCfmBillImport_7", "fi-ar-formplugin", new Object[0]),
				true, null);
		arAbstractImport.checkOrgF7("fissale", "salesorg", ResManager.loadKDString("销售组织", "RevCfmBillImport_8", "fi-ar-formplugin", new Object[0]),
                false, null);
		arAbstractImport.checkF7("bd_operatorgroup", "salesgroup", ResManager.loadKDString("销售组", "RevCfmBillImport_9", "fi-ar-formplugin", new Object[0]),
                false, null);
		// 其他校验
		String confirmWay = (String) data.get("confirmway");
		BigDecimal confirmRate = arAbstractImport.getBigDecimal("confirmrate");
		// Under rate confirmation the header rate is required and must lie in 0 to 100 inclusive,
		// so 100 passes and 100.01 throws. The parsed value is written back as a BigDecimal.
		if ("RATE".equals(confirmWay)) {
			arAbstractImport.checkNull("confirmrate", ResManager.loadKDString("确认比率%", "RevCfmBillImport_11",
					"fi-ar-formplugin", new Object[0]));
			if ((confirmRate.compareTo(BigDecimal.ZERO) < 0) || (confirmRate.compareTo(new BigDecimal("100")) > 0)) {
				throw new KDBizException(ResManager.loadKDString("确认比率超出数值范围，请输入0至100之间的数值。",
						"RevCfmBillImport_12", "fi-ar-formplugin", new Object[0]));
			}
			data.put("confirmrate", confirmRate);
		}
		// 获取币别信息并回写编码
		JSONObject currencyData = (JSONObject) data.get("currency");
		QFilter[] filters = arAbstractImport.getQFilter("bd_currency", currencyData.getString("name"),
				currencyData.getString("number"));
		Optional<DynamicObject> currencyOptional = arAbstractImport.getDynamicObjectFromDb("bd_currency",
				"id,number,name,amtprecision,priceprecision", filters);
		if (!currencyOptional.isPresent()) {
			throw new KDBizException(ResManager.loadKDString("结算币信息不存在。", "RevCfmBillImport_21",
                    "fi-ar-formplugin", new Object[0]));
		}
		currencyData.put("number", currencyOptional.get().getString("number"));
		// 校验汇率
		arAbstractImport.checkExchangeRate(currencyOptional.get().getLong("id"));
		// 含税
		boolean includetax = data.get("isincludetax") != null ? ((Boolean) data.get("isincludetax")).booleanValue()
				: false;
		if (!data.containsKey("isincludetax"))
	        data.put("isincludetax", Boolean.valueOf(includetax));
		// 价税合计
		boolean ispricetotal = data.get("ispricetotal") != null ? ((Boolean) data.get("ispricetotal")).booleanValue()
                : false;
		if (!data.containsKey("ispricetotal"))
			data.put("ispricetotal", Boolean.valueOf(ispricetotal));

		JSONArray entryList = (JSONArray) data.get("entry");
		String importType = this.ctx.getOption().get("importtype").toString();
		if (entryList != null) {
			for (int i = 0; i < entryList.size(); i++) {
				// seq is the 1-based row number used in messages.
				int seq = i + 1;
				JSONObject entry = (JSONObject) entryList.get(i);
				// 赠品
				boolean ispresent = entry.get("e_ispresent") != null 
							? ((Boolean) entry.get("e_ispresent")).booleanValue() : false;
				// A non-gift entry must carry the one price field that matches the two header
				// flags. The four cases are: tax and no total needs the tax-inclusive unit price;
				// no tax and no total needs the unit price; no tax and total needs the amount; tax
				// and total needs the price-tax total.
				if (!ispresent) {
					if ((includetax) && (!ispricetotal)) {
						checkEntryNull(entry.get("e_taxunitprice"), ResManager.loadKDString("含税单价", "RevCfmBillImport_28",
                                "fi-ar-formplugin", new Object[0]), seq);
					} else if ((!includetax) && (!ispricetotal)) {
						checkEntryNull(entry.get("e_unitprice"),
								ResManager.loadKDString("单价", "RevCfmBillImport_29", "fi-ar-formplugin", new Object[0]), seq);
					} else if ((!includetax) && (ispricetotal)) {
						checkEntryNull(entry.get("e_amount"),
								ResManager.loadKDString("金额", "RevCfmBillImport_30", "fi-ar-formplugin", new Object[0]), seq);
					} else if ((includetax) && (ispricetotal)) {
						checkEntryNull(entry.get("e_pricetaxtotal"), ResManager.loadKDString("价税合计", "RevCfmBillImport_31",
                                "fi-ar-formplugin", new Object[0]), seq);
					}
				}
				// Both import types drop the derived confirm and receive fields; an override
				// import also drops the tax rate fields.
				if ("override".equals(importType)) {
					removeEntryFileds(entry);
					entry.remove("taxrateid");
					entry.remove("e_taxrate");
				} else {
					removeEntryFileds(entry);
				}

				// 物料编码
				String isMaterial = arAbstractImport.isMaterial();
				// Read before the material check, so the measure unit is checked only when the row
				// itself named a material.
				Object materialValue = entry.get("e_material");
				if ("true".equals(isMaterial)) {
					arAbstractImport.checkEntryF7("bd_material", "e_material",
							ResManager.loadKDString("物料", "RevCfmBillImport_14", "fi-ar-formplugin", new Object[0]), entry, i,
							true, null);
				}
				// 计量单位
				if (!ObjectUtils.isEmpty(materialValue)) {
					arAbstractImport.checkEntryF7("bd_measureunits", "e_measureunit",
							ResManager.loadKDString("计量单位", "RevCfmBillImport_15", "fi-ar-formplugin", new Object[0]), entry, i,
							true, null);
				}
				// 确认数量
				entry.putIfAbsent("e_quantity", 0);
				// 单价
				if (entry.get("e_unitprice") == null) {
					// Unit price becomes 0 when it is absent or null, whereas quantity above is
					// filled only when its key is missing.
					entry.put("e_unitprice", 0);
				}
				// 折扣方式
				arAbstractImport.checkEntryEnum("e_discountmode",
						ResManager.loadKDString("折扣方式", "RevCfmBillImport_16", "fi-ar-formplugin", new Object[0]), entry, i,
						false, new String[] { "PERCENT", "PERUNIT", "NULL", "TOTAL" }, "NULL");
				// 核心单据类型
				arAbstractImport.checkEntryEnum("e_corebilltype",
						ResManager.loadKDString("核心单据类型", "RevCfmBillImport_17", "fi-ar-formplugin", new Object[0]), entry, i,
						false, new String[] { "sm_salorder", "conm_salcontract" }, "sm_salorder");
				// 核心单据号
				arAbstractImport.checkEntryText("e_corebillno",
						ResManager.loadKDString("核心单据号", "RevCfmBillImport_18", "fi-ar-formplugin", new Object[0]), entry,
						i, false, 80, null);
				// 备注
				arAbstractImport.checkEntryText("e_remark",
						ResManager.loadKDString("备注", "RevCfmBillImport_6", "fi-ar-formplugin", new Object[0]), entry, i,
						false, 510, null);
				// 金额确认方式，分录确认金额不能大于金额
				if ("AMOUNT".equals(confirmWay)) {
					// Under amount confirmation, each entry's confirmed amount must have the same
					// sign as its amount and must not exceed it in size. Missing values count as
					// zero.
					BigDecimal entryConfirmAmt = entry.getBigDecimal("e_confirmamt") == null ? BigDecimal.ZERO
							: entry.getBigDecimal("e_confirmamt");
					BigDecimal entryPrice = entry.getBigDecimal("e_unitprice") == null ? BigDecimal.ZERO
							: entry.getBigDecimal("e_unitprice");
					BigDecimal entryQty = entry.getBigDecimal("e_quantity") == null ? BigDecimal.ZERO
							: entry.getBigDecimal("e_quantity");
					BigDecimal targetAmt = entryPrice.multiply(entryQty) == null ? BigDecimal.ZERO
							: entryPrice.multiply(entryQty);
					// When the unit price gives no amount and a tax or total flag is set, the
					// amount comes from the field that flag combination made mandatory. That is
					// the price-tax total or the amount as given, or else the tax-inclusive unit
					// price times quantity. For example, a tax-inclusive price of 11.3 and
					// quantity 2, with the unit price defaulted to 0, gives 22.6.
					if (targetAmt.signum() == 0 && (includetax || ispricetotal)) {
						BigDecimal given = entry.getBigDecimal(ispricetotal ? (includetax ? "e_pricetaxtotal" : "e_amount")
								: "e_taxunitprice");
						if (given != null) {
							targetAmt = ispricetotal ? given : given.multiply(entryQty);
						}
					}
					// Opposite signs fail, for example an amount of -100 with a confirmed amount
					// of 30. A zero on either side passes this test.
					if ((targetAmt.compareTo(BigDecimal.ZERO) > 0) && (entryConfirmAmt.compareTo(BigDecimal.ZERO) < 0)
							|| (targetAmt.compareTo(BigDecimal.ZERO) < 0)
									&& (entryConfirmAmt.compareTo(BigDecimal.ZERO) > 0)) {
						throw new KDBizException(ResManager.loadKDString("第%s行分录确认金额与金额方向不一致。",
								"RevCfmBillImport_23", "fi-ar-formplugin", new Object[] { Integer.valueOf(i + 1) }));
					}
					// Compared by magnitude, so an amount of 22.6 with a confirmed amount of 25
					// fails. An amount that stays zero rejects any nonzero confirmed amount.
					if (entryConfirmAmt.abs().compareTo(targetAmt.abs()) > 0) {
						throw new KDBizException(
								ResManager.loadKDString("第%s行分录确认金额不能大于金额。", "RevCfmBillImport_24", "fi-ar-formplugin",
										new Object[] { Integer.valueOf(i + 1) }));
					}
				}
			}
			// The number is recorded only when the row has an entry list and every entry passed.
			this.numberList.add(number);
		}
		// A null return tells the framework the row may be imported.
		return null;
	}
	
	/**
	 * Sets the counterparty type and validates the counterparty against it. Only the bill type
	 * numbered ar_revcfmbill_other_BT_S keeps an imported type, defaulting to bd_customer when
	 * blank; every other bill type is forced to bd_customer.
	 */
	private void checkAsstact() {
        JSONObject billType = (JSONObject)this.arAbstractImport.data.get("billtype");
        if (billType.getString("number") != null && "ar_revcfmbill_other_BT_S".equals(billType.getString("number"))) {
            String value = (String)this.arAbstractImport.data.get("asstacttype");           
            if (StringUtils.isEmpty(value)) {
                this.arAbstractImport.data.put("asstacttype", "bd_customer");
                value = "bd_customer";
            }
            this.arAbstractImport.checkF7(value, "asstact", 
            		ResManager.loadKDString("往来户", "RevCfmBillImport_5",
            				"fi-ar-formplugin", new Object[0]), true, null);
        } else {
            this.arAbstractImport.data.put("asstacttype", "bd_customer");
            this.arAbstractImport.checkF7("bd_customer", "asstact", 
            		ResManager.loadKDString("往来户", "RevCfmBillImport_5",
            				"fi-ar-formplugin", new Object[0]), true, null);
        }
    }
	
	/**
	 * Derives one entry's discount, amounts and confirmation figures from its quantity, unit price
	 * and discount settings, writing each result back into the row. The tax rate is fixed at zero,
	 * and the header exchange rate is used for local amounts.
	 */
	@Deprecated
	protected void sumEntryAmt(JSONObject row, BigDecimal confirmRate, int amtprecision, int priceprecision,
			int measureUnitPrecision, String confirmWay) {
		BigDecimal taxRate = BigDecimal.ZERO;
		BigDecimal ONE_HUNDRED = new BigDecimal("100");
		BigDecimal exchangeRate = arAbstractImport.getBigDecimal("exchangerate");
		BigDecimal quantity = arAbstractImport.getEntryBigDecimal(row, "e_quantity");
		BigDecimal unitprice = arAbstractImport.getEntryBigDecimal(row, "e_unitprice");
		BigDecimal discountamount = BigDecimal.ZERO;
		// Percent mode: a rate of 5 becomes 0.05, so quantity 10 at price 20 gives a discount of
		// 10 and an actual unit price of 19. Dividing by 100 always terminates, so divide without
		// a scale cannot throw here.
		if (DiscountModeEnum.PERCENT.getValue().equals(row.get("e_discountmode"))) {
			BigDecimal discountrate = arAbstractImport.getEntryBigDecimal(row, "e_discountrate").divide(ONE_HUNDRED);
			discountamount = quantity.multiply(unitprice).multiply(discountrate);
			row.put("e_discountamount", discountamount.setScale(amtprecision, RoundingMode.HALF_UP));
			row.put("e_actunitprice", 
					unitprice.multiply(BigDecimal.ONE.subtract(discountrate)).setScale(priceprecision, RoundingMode.HALF_UP));
		} else if (DiscountModeEnum.PERUNIT.getValue().equals(row.get("e_discountmode"))) {
			// Per-unit mode reads the discount rate field as an amount per unit. Price 20 less 2
			// gives 18, and quantity 10 gives a discount of 20.
			BigDecimal discountamt = arAbstractImport.getEntryBigDecimal(row, "e_discountrate");
			BigDecimal actunitprice = unitprice.subtract(discountamt);
			row.put("e_actunitprice", actunitprice.setScale(priceprecision, RoundingMode.HALF_UP));
			discountamount = quantity.multiply(discountamt).setScale(amtprecision, RoundingMode.HALF_UP);
			row.put("e_discountamount", discountamount.toPlainString());
		} else if (DiscountModeEnum.NULL.getValue().equals(row.get("e_discountmode"))) {
			// With no discount, the actual price equals the unit price and both discount fields
			// are zeroed.
			row.put("e_actunitprice", unitprice.toPlainString());
			row.put("e_discountrate", BigDecimal.ZERO);
			row.put("e_discountamount", BigDecimal.ZERO);
		}
		BigDecimal amount = arAbstractImport.getEntryBigDecimal(row, "e_actunitprice").multiply(quantity);
		PriceLocalCalculator localCalculator = null;
		String discountMode = row.getString("e_discountmode");
		BigDecimal discountRate = arAbstractImport.getEntryBigDecimal(row, "e_discountrate");
		// Quantity, unit price, the zero tax rate, and the discount mode and rate feed the unit
		// price calculator. The local calculator wraps it with the exchange rate and base
		// precision, and amount and quantity are then taken from its results.
		UnitPriceCalculator calculator = new UnitPriceCalculator
				(quantity, arAbstractImport.getEntryBigDecimal(row, "e_unitprice"), taxRate, discountMode,
						discountRate, amtprecision);
		localCalculator = new PriceLocalCalculator(calculator, exchangeRate, arAbstractImport.baseCurrencyPrecision);
		localCalculator.calculate();

		amount = localCalculator.getAmount();
		quantity = localCalculator.getQuantity();
		BigDecimal cfmRate = BigDecimal.ZERO;
		BigDecimal rowConfirmAmt = row.getBigDecimal("e_confirmamt");
		// Amount confirmation derives the rate from the imported confirmed amount, rounded half-up
		// to two places: 30 of 120 gives 25.00 and a factor of 0.25. A zero or negative amount
		// leaves the factor at zero, and other ways use the header rate.
		if ("AMOUNT".equals(confirmWay)) {
			if (amount.compareTo(BigDecimal.ZERO) > 0) {
				BigDecimal rowConfirmRate = rowConfirmAmt.multiply(ONE_HUNDRED).divide(amount, 2, 4);
				row.put("e_confirmrate", rowConfirmRate);
				cfmRate = rowConfirmRate.divide(ONE_HUNDRED);
			}
		} else {
			row.put("e_confirmrate", confirmRate.toPlainString());
			cfmRate = confirmRate.divide(ONE_HUNDRED);
		}
		row.put("e_quantity", quantity);
		// Confirmed and unverified quantities are quantity times the factor at the unit precision,
		// so 8 times 0.25 gives 2. The base quantity also applies the unit coefficient and is not
		// rounded.
		row.put("e_confirmqty", quantity.multiply(cfmRate).setScale(measureUnitPrecision, 4));
		
		row.put("e_unverifyqty", quantity.multiply(cfmRate).setScale(measureUnitPrecision, 4));
		BigDecimal convertRate = (BigDecimal) row.get("e_unitcoefficient");
		row.put("e_unverifybaseqty", convertRate.multiply(quantity.multiply(cfmRate)));
		boolean ispresent = false;
		if (row.get("e_ispresent") != null) {
			ispresent = ((Boolean) row.get("e_ispresent")).booleanValue();
		}
		// Gift entries keep their imported amounts and only clear the actual unit price; other
		// entries take the calculator's prices and amounts.
		if (!ispresent) {
			row.put("e_unitprice", localCalculator.getUnitprice());
			row.put("e_actunitprice", localCalculator.getActunitprice());
			row.put("e_amount", amount);
			row.put("e_localamt", localCalculator.getAmountlocal());
			// Amount confirmation keeps the imported confirmed amount. Other ways set the
			// confirmed and unverified amounts to amount times the factor at amount precision.
			if ("AMOUNT".equals(confirmWay)) {
				row.put("e_unverifyamt", rowConfirmAmt.toPlainString());
				row.put("e_confirmamt", rowConfirmAmt);
			} else {
				row.put("e_unverifyamt", amount.multiply(cfmRate).setScale(amtprecision, 4));
				row.put("e_confirmamt", amount.multiply(cfmRate).setScale(amtprecision, 4));
			}
		} else {
			row.put("e_actunitprice", null);
		}
	}

	/**
	 * Drops the derived confirm, receive and base quantity fields from an imported entry, so any
	 * values supplied for them are not kept.
	 */
	private void removeEntryFileds(JSONObject entry) {
		// 去除冗余字段
		entry.remove("e_confirmtax");
		entry.remove("e_confirmloctax");
		entry.remove("e_cfmpricetax");
		entry.remove("e_cfmpricetaxbase");
		entry.remove("e_unrecqty");
		entry.remove("e_unrecbaseqty");
		entry.remove("e_recqty");
		entry.remove("e_recbaseqty");
		entry.remove("e_unrecamt");
		entry.remove("e_recamt");
		entry.remove("e_confirmbaseqty");
	}
}
