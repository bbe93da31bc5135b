/*
 * Drives the receivable business bill edit form. Each lifecycle event (new, load, bind, copy)
 * first caches the period flag from the show parameter, then calls verifyInit. verifyInit checks
 * the organization and its initialization record, fills currency and exchange-rate-table defaults,
 * and bounds the business date. propertyChanged routes field edits to unit conversion,
 * exchange-rate lookup and calculateAmt. calculateAmt runs each entry row through the shared price
 * calculators, totals the rows into the header and a single plan row, and then refreshes the
 * affected fields. F7 listeners narrow the material, material-version and measure-unit pickers,
 * and a source-bill picker fills consecutive entry rows from the selection.
 */
package kd.fi.ar.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.Locale;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.ar.enums.DiscountModeEnum;
import kd.fi.ar.helper.SystemParameterHelper;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.TaxUnitPriceCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.helper.ArApCorebillHelper;
import kd.fi.arapcommon.helper.ArApSettleTypeHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.intertax.InterTaxGTEHelper;
import kd.fi.arapcommon.util.DateUtils;

/**
 * 应收业务单
 */
@Deprecated
public class ArBusBillEdit extends ArBaseEdit {

	/**
	 * Re-entry guard for the price and tax-rate cases of propertyChanged: calculateAmt writes
	 * e_unitprice, e_taxunitprice and related fields back, and while this is false those cases
	 * return at once instead of starting a nested recalculation.
	 */
	private boolean changed = true;
	/**
	 * Header fields pushed to the view after every calculateAmt, because calculateAmt writes them
	 * inside a beginInit/endInit block.
	 */
	private static final String[] HEAD = new String[] { "amount", "localamt", "tax","recamount","reclocalamt","invoicedamt",
			"invoicedlocamt","uninvoicedamt","uninvoicedlocamt" };
	/**
	 * Entry fields refreshed per row after calculateAmt, either for the edited row only or for
	 * every row when the index is -1.
	 */
	private static final String[] ENTRY = new String[] { "e_invoicedqty", "e_uninvoicedqty", "e_ispresent","e_unitprice", "taxrateid","e_taxrate",
			"e_taxunitprice", "e_tax", "e_taxlocalamt", "e_discountmode", "e_discountrate", "e_discountamount", "e_discountlocalamt",
			"e_actunitprice", "e_acttaxunitprice", "e_amount", "e_localamt", "e_recamount", "e_reclocalamt","e_invoicedamt","e_invoicedlocamt",
            "e_uninvoicedamt","e_uninvoicedlocamt"};
	
	/**
	 * Plan-entry fields refreshed for every plan row after calculateAmt, since calculateHeadAmt
	 * may overwrite plan row 0.
	 */
	private static final String[] PLANENTITY = new String[] { "planpricetax", "planpricetaxloc", "p_invoicedamt","p_invoicedlocamt",
            "p_uninvoicedamt","p_uninvoicedlocamt"};

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// The period flag must be cached before verifyInit, which reads it through isPeriod().
		cacheIsPeriod();

		verifyInit(true, false);
		
		// 设置默认结算方式
		long settleTypeId = ArApSettleTypeHelper.getDefaultSettleType();
		// A default settlement type of 0 means none is configured, so the field is left unchanged.
		if (settleTypeId != 0) {
			this.getModel().setValue("settlementtype", settleTypeId);
		}

	}

	@Override
	public void afterImportData(ImportDataEventArgs e) {
		super.afterImportData(e);
		// Imported rows skip the interactive measure-unit filter, so their units are checked
		// against each row's material here.
		FormServiceHelper.checkMeasureUnitRange(this.getModel(), "entry", "e_material", "e_measureunit");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
		// Pickers are filtered at open time through before-F7 listeners, so the filters always
		// read the current row and business type.
		fillmaterial();
        filterMaterialVersion();

		// 过滤计量单位
		this.filterMeasureUnit();

		this.addClickListeners("e_corebillno");

	}
	
	 /**
     * 过滤物料版本
     * */
    private void filterMaterialVersion(){
        // Limits the material-version picker to versions of the current row's material; with no
        // material on the row, no filter is set. This call replaces the list filter, unlike
        // fillmaterial, which adds to the existing QFilters.
        BasedataEdit materialVersionF7 = this.getControl("e_materialversion");
        materialVersionF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            int currentRow = this.getModel().getEntryCurrentRowIndex("entry");
            DynamicObject material = (DynamicObject) this.getModel().getValue("e_material", currentRow);
            if(!ObjectUtils.isEmpty(material)){
                long materialId = material.getLong("id");
                QFilter filter = new QFilter("material", "=", materialId);
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                listFilterParameter.setFilter(filter);
            }
        });
    }

	private void filterMeasureUnit() {
		BasedataEdit measureUnitEdit = this.getControl("e_measureunit");
		// group计量单位
		FormServiceHelper.addMeasureUnitFilter(this.getModel(), "e_material", "entry", measureUnitEdit);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		// The key is lower-cased so the case labels match in lower case.
		String key = c.getKey().toLowerCase();
		switch (key) {
		case "e_corebillno":
			this.corebillShowF7();
			break;
		}
	}

	/**
	 * 点击来源单据号弹框列表
	 * 
	 * */
	private void corebillShowF7() {
		// The current row's source bill type decides which list opens; closedCallBack handles the
		// selection under action id coreBill.
		int currrow = this.getModel().getEntryCurrentRowIndex("entry");
		String corebilltype = (String) this.getModel().getValue("e_corebilltype", currrow);
		ArApCorebillHelper.showCoreBillF7(corebilltype, this.getView(), this.getPluginName());
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String id = e.getActionId();
		Object returnData = e.getReturnData();
		switch (id) {
		case "coreBill":
			this.closecoreBill(returnData);
			break;
		}
	}

	/**
	 * 处理来源单据选择列表的返回
	 * 
	 * @param returnData
	 */
	private void closecoreBill(Object returnData) {
		// The selection is written to the current row and the rows below it, so the row index and
		// source bill type are read before any rows are added.
		int curentrow = this.getModel().getEntryCurrentRowIndex("entry");
		String corebilltype = (String) this.getModel().getValue("e_corebilltype", curentrow);
		ListSelectedRowCollection returnColl = (ListSelectedRowCollection) returnData;

		if (ObjectUtils.isEmpty(returnColl)) {
			return;
		}
		if (returnColl.size() > 0) {
			int entryRow = this.getModel().getEntryRowCount("entry");
			// difRow counts the rows below the current one. Example: 5 rows, current index 3 gives
			// 5 - 4 = 1 row below; choosing 4 bills needs 3 extra rows, so 3 - 1 = 2 rows are
			// appended after the last row, and the loop fills indexes 3 to 6.
			int difRow = entryRow - (curentrow + 1);
			if ((returnColl.size() - 1) > difRow) {
				this.getModel().appendEntryRow("entry", entryRow - 1, (returnColl.size() - 1) - difRow);
			}
			for (int i = 0; i < returnColl.size(); i++) {
				this.getModel().getEntryNextRowCount("entry", curentrow + i);
				ListSelectedRow listSelectedRow = returnColl.get(i);
				this.getModel().getEntryNextRowCount("entry", curentrow + i);
				this.getModel().setValue("e_corebilltype", corebilltype, curentrow + i);
				this.getModel().setValue("e_corebillno", listSelectedRow.getBillNo(), curentrow + i);
				// The entry sequence is written only when the selection carries an entry primary
				// key, meaning an entry row rather than a whole bill was picked.
				if (!ObjectUtils.isEmpty(listSelectedRow.getEntryPrimaryKeyValue())) {
					this.getModel().setValue("e_corebillentryseq", listSelectedRow.getRowKey() + 1, curentrow + i);
				}
			}
		}
	}

	/**
	 * 为物料字段添加BeforeF7事件
	 */
	private void fillmaterial() {
		BasedataEdit materialF7 = this.getControl("e_material");
		// The picker filter depends on the header business type: one business-type number
		// restricts materials to type 9 and every other type to types 1 to 6. With no business
		// type, no filter is added.
		materialF7.addBeforeF7SelectListener(evt -> {
			DynamicObject billtype = (DynamicObject) this.getModel().getValue("biztype");
			if (!ObjectUtils.isEmpty(billtype)) {
				QFilter filter;
				if ("ar_busbill_sersal_BT_S".equals(billtype.getString("number"))) {
					filter = new QFilter("materialtype", "=", "9"); // 服务销售-物料类型-服务
				} else {
					filter = new QFilter("materialtype", "in", new String[] { "1", "2", "3", "4", "5", "6" });
				}
				ListFilterParameter parameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
				parameter.getQFilters().add(filter);
			}
		});
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);

		cacheIsPeriod();

		// Only bills still in saved status are re-verified, with updateBizDate false so the stored
		// business date is kept and only the date bounds are applied.
		Object billstatus = this.getModel().getValue("billstatus");
		if (!ObjectUtils.isEmpty(billstatus) && BillStatusEnum.SAVE.getValue().equals(billstatus)) {
			this.verifyInit(false, false);
		}
	}

	/**
	 * 数据绑定完成事件处理
	 * 
	 * @param e
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		cacheIsPeriod();

		// isBotpNew marks a bill created by push-down from another bill. Its amounts come from the
		// source, so every row is recalculated with index -1 once initialization checks pass.
		if (isBotpNew()) {
			// 单据通过参照方式新增
			if (verifyInit(true, true)) {
				IDataModel m = this.getModel();
				calculateAmt(m, -1);
			}
		}
	}

	/**
	 * Returns false, showing an error and hiding the toolbar actions, when there is no
	 * organization, no ar_init record for it, or a period bill is opened after initialization is
	 * finished. Otherwise it fills an empty currency, base currency or exchange-rate table from
	 * the init record, stores isperiod, and bounds bizdate.
	 */
	private boolean verifyInit(boolean updateBizDate, boolean isBotpNew) {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (ObjectUtils.isEmpty(org)) {
			this.getView()
					.showErrorNotification(ResManager.loadKDString("没有有权限的结算组织。", "ArBusBillEdit_0", "fi-ar-formplugin"));
			this.getView().setVisible(false, "bar_save", "bar_submit", "bar_track", "bar_generatevoucher", "bar_del");
			return false;
		}
		// Both currency fields default to the same standard currency, so a new bill starts with
		// matching original and local currency.
		InitHelper init = new InitHelper(org.getLong("id"), "ar_init");
		if (ObjectUtils.isEmpty(init.getInitId())) {
			this.getView().showErrorNotification(ResManager.loadKDString("请维护%s组织的初始化设置。", "ArBusBillEdit_2",
					"fi-ar-formplugin", org.getLocaleString("name").getLocaleValue()));
			this.getView().setVisible(false, "bar_save", "bar_submit", "bar_track", "bar_generatevoucher", "bar_del");
			return false;
		}
		Object currency = this.getModel().getValue("currency");
		Object baseCurrency = this.getModel().getValue("basecurrency");
		Object exchangeTable = this.getModel().getValue("exratetable");
		if (ObjectUtils.isEmpty(currency)) {
			this.getModel().setValue("currency", init.getStandardCurrency());
		}
		if (ObjectUtils.isEmpty(baseCurrency)) {
			this.getModel().setValue("basecurrency", init.getStandardCurrency());
		}
		if (ObjectUtils.isEmpty(exchangeTable)) {
			this.getModel().setValue("exratetable", init.getExrateTable().getPkValue());
		}

		// The period flag normally comes from the page cache. For pushed-down bills, a finished
		// initialization forces an ordinary bill, and otherwise the isperiod value already carried
		// on the model is kept.
		boolean isPeriod = this.isPeriod();
		if (isBotpNew) {
			if (init.isFinishInit()) {
				// 如果组织已经初始化完成才能容许业务新单下推，期初单下推无需判断是否以及初始化完成
				isPeriod = false;
			} else {
				isPeriod = (Boolean) this.getModel().getValue("isperiod");
			}
		}
		this.getModel().setValue("isperiod", isPeriod);

		Date currentDate = init.getCurrentDate();
		if (ObjectUtils.isEmpty(currentDate)) {
			currentDate = init.getStartDate();
		}
		DateEdit bizdate = this.getControl("bizdate");
		// Period bills have their business date capped at the date DateUtils.getLastDay derives
		// from the init start date, and they are also set to that date when updateBizDate is true.
		// Ordinary bills cannot be dated before the init current date, or the start date when no
		// current date is set.
		if (isPeriod) {
			if (init.isFinishInit()) {
				// 组织已经初始化完成时不允许新增期初单据
				this.getView()
						.showErrorNotification(ResManager.loadKDString("组织“%s”已经初始化完成，无法新增期初单据。", "ArBusBillEdit_4",
								"fi-ar-formplugin", org.getLocaleString("name").getLocaleValue()));
				this.getView().setVisible(false, "bar_save", "bar_submit");
				return false;
			}
			Date lastStartDate = DateUtils.getLastDay(init.getStartDate(), 1);
			if (updateBizDate) {
				this.getModel().setValue("bizdate", lastStartDate);
			}
			bizdate.setMaxDate(lastStartDate);
		} else {
			if (ObjectUtils.isEmpty(currentDate)) {
				currentDate = init.getStartDate();
			}
			bizdate.setMinDate(currentDate);
		}
		return true;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Only the first change-set entry is read, so index is the row of the first changed value;
		// header fields give that entry's row index.
		String key = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		Object newValue = changeData[0].getNewValue();
		Object oldValue = changeData[0].getOldValue();
		int index = changeData[0].getRowIndex();
		IDataModel m = this.getModel();

		switch (key) {
		case "bizdate":
			this.bizDateChanged();
			break;
		case "exratedate":
			// A cleared exchange-rate date is replaced with the current time. The return skips the
			// rate lookup and the tax-entry helper for this event.
			if (Objects.isNull(newValue)) {
				m.setValue("exratedate", new Date());
				return;
			} else {
				updateExchangeRate();
			}
			break;
		case "exratetable":
			if (ObjectUtils.isEmpty(newValue)) {
				m.setValue("exratetable", oldValue);
			} else {
				updateExchangeRate();
			}
			break;
		case "currency":
			// Clearing the currency is undone. When there was no previous currency (the first
			// assignment), the precision check and rate lookup are skipped.
			if (newValue == null) {
				m.setValue("currency", oldValue);
				return;
			}
			if (ObjectUtils.isEmpty(oldValue)) {
				return;
			}
			// 新币别单价精度小于原币别单价精度时，按新精度截断单价
			int o = ((DynamicObject) oldValue).getInt("priceprecision");
			int n = ((DynamicObject) newValue).getInt("priceprecision");
			// Truncation happens only when precision shrinks. Example: going from 4 to 2 decimals
			// turns 12.3456 into 12.34, and a growing precision leaves prices untouched.
			if (o > n) {
				for (int i = 0; i < m.getEntryRowCount("entry"); i++) {
					this.initPrice(m, o, n, i);
				}
			}
			updateExchangeRate();
			break;
		case "exchangerate":
			// 汇率变化时重算所有分录金额
			calculateAmt(m, -1);
			break;
		case "e_material":
			// A new material sets the measure unit and the base unit to the material's base unit,
			// so the coefficient is 1 and the base quantity equals the quantity. The material's
			// tax rate is copied only when it has one.
			DynamicObject material = (DynamicObject) newValue;
			if (!ObjectUtils.isEmpty(material)) {
				this.getModel().setValue("e_spectype", material.getString("modelnum"), index);
				this.getModel().setValue("e_measureunit", material.getDynamicObject("baseunit").getPkValue(), index);
				this.getModel().setValue("e_baseunit", material.getDynamicObject("baseunit").getPkValue(), index);
				this.getModel().setValue("e_baseunitqty", this.getModel().getValue("e_quantity", index), index);
				this.getModel().setValue("e_unitcoefficient", BigDecimal.ONE, index);
				if (material.getDynamicObject("taxrate") != null) {
					Object taxrateId = material.getDynamicObject("taxrate").getPkValue();
					IDataModel model = this.getModel();
					model.setValue("taxrateid", taxrateId, index);
				}
			}
			break;
		case "e_measureunit":
			calculateBaseQty(index);
			break;
		case "e_discountmode":
			// The discount cases fall through with no break. A mode change to NULL zeroes the
			// rate, the percent check runs, then the base quantity is recomputed and the row is
			// recalculated, the same path a quantity change takes.
			if (DiscountModeEnum.NULL.getValue().equals(newValue)) {
				this.getModel().setValue("e_discountrate", BigDecimal.ZERO, index);
			}
		case "e_discountrate":
			String discountmode = (String) this.getModel().getValue("e_discountmode", index);
			BigDecimal discountrate = (BigDecimal) this.getModel().getValue("e_discountrate", index);
			// A percent discount above 100 is rejected: the rate is reset to zero and the method
			// returns before recalculating the row or running the tax-entry helper.
			if (DiscountModeEnum.PERCENT.getValue().equals(discountmode)
					&& discountrate.compareTo(new BigDecimal(100)) > 0) {
				this.getView().showMessage(
						ResManager.loadKDString("请录入不超过100的数字。", "ArBusBillEdit_5", "fi-ar-formplugin"));
				m.setValue("e_discountrate", BigDecimal.ZERO, index);
				return;
			}
		case "e_quantity":
			this.calculateBaseQty(index);
		case "e_unitprice":
		case "e_taxrate":
		case "e_taxunitprice":
			// Price and tax-rate edits recalculate only when no recalculation is already in
			// progress; changed is restored to true after calculateAmt returns.
			if (!this.changed) {
				return;
			}
			this.changed = false;
			calculateAmt(m, index);
			this.changed = true;
			break;
		case "e_tax":
		// Tax and amount edits call calculateAmt directly, without consulting the changed flag.
		case "e_amount":
		case "e_recamount":
			calculateAmt(m, index);
			break;
		case "asstact":
			// 当往来户改变时,判断是否结算方式存在相同往来户,存在相同的则带出来.
			String asstactType = (String) m.getValue("asstacttype");
			DynamicObject asstact = (DynamicObject) m.getValue("asstact");
			if (ObjectUtils.isEmpty(asstact)) {
				return;
			} else {
				long asstactSettleTypeId = ArApSettleTypeHelper.getAsstactSettleType(asstactType,
						asstact.getLong("id"));
				if (asstactSettleTypeId == 0) {
					return;
				} else {
					m.setValue("settlementtype", asstactSettleTypeId);
				}
			}
			break;
		default:
			break;
		}

		// Runs for every property change that did not return early above.
		InterTaxGTEHelper interTaxGTEHelper = new InterTaxGTEHelper(this.getView(), e);
		interTaxGTEHelper.propertyChanged_taxentry();
		
	}

	/**
	 * 页面单价、金额计算方法调用公共计算器
	 * 
	 * @param m     当前数据模型对象
	 * @param index 当前操作的行号，-1 表示所有行
	 */
	private void calculateAmt(IDataModel m, int index) {
		// Calculation writes happen between beginInit and endInit, which is why the listed ENTRY,
		// HEAD and PLANENTITY fields are refreshed explicitly once calculation ends.
		m.beginInit();
		// 重算分录金额
		if (index != -1) {
			calculatorEntryAmt(m, index);
		} else {
			for (int i = 0; i < m.getEntryRowCount("entry"); i++) {
				calculatorEntryAmt(m, i);
			}
		}
		// 头金额重新计算
		this.calculateHeadAmt();
		m.endInit();

		IFormView v = this.getView();
		// 刷新页面金额
		if (index != -1) {
			for (String e : ENTRY) {
				v.updateView(e, index);
			}
		} else {
			for (int i = 0; i < m.getEntryRowCount("entry"); i++) {
				for (String e : ENTRY) {
					v.updateView(e, i);
				}
			}
		}
		for (String h : HEAD) {
			v.updateView(h);
		}
		// 刷新计划分录金额
		for (int i = 0; i < m.getEntryRowCount("planentity"); i++) {
			for (String p : PLANENTITY) {
				v.updateView(p, i);
			}
		}
	}

	/**
	 * @desc: 按新币别单价精度截断当前行单价
	 * @param: oldPriceprecision 旧币别精度 newPriceprecision 新币别精度
	 * @return: void
	 */
	private void initPrice(IDataModel m, int oldPriceprecision, int newPriceprecision, int currentRow) {
		// 是否含税
		boolean includeTax = ((Boolean) m.getValue("isincludetax")).booleanValue();
		// Only the price that drives the calculation is truncated: the tax-inclusive price when
		// isincludetax is set, otherwise the net price. RoundingMode.DOWN cuts digits without
		// rounding up.
		if (includeTax) {
			// 含税单价
			BigDecimal oldtaxunitprice = (BigDecimal) m.getValue("e_taxunitprice", currentRow);
			m.setValue("e_taxunitprice", oldtaxunitprice.setScale(newPriceprecision, RoundingMode.DOWN), currentRow);
		} else {
			// 不含税单价
			BigDecimal oldUnitprice = (BigDecimal) m.getValue("e_unitprice", currentRow);
			m.setValue("e_unitprice", oldUnitprice.setScale(newPriceprecision, RoundingMode.DOWN), currentRow);
		}
	}

	/**
	 * 调用公共模块计算器计算金额
	 * 
	 * @param m     当前数据模型对象
	 * @param index 当前操作的行号
	 */
	private void calculatorEntryAmt(IDataModel m, int index) {
		// Precondition: currency and basecurrency must both be set, because their precisions are
		// read without null checks; verifyInit fills them when empty.
		PriceLocalCalculator localCalculator = null;
		// 是否含税
		boolean includeTax = ((Boolean) m.getValue("isincludetax")).booleanValue();
		// 原币金额精度
		DynamicObject currency = (DynamicObject) m.getValue("currency");
		int precision = currency.getInt("amtprecision");
		// 本位币金额精度
		DynamicObject basecurrency = (DynamicObject) m.getValue("basecurrency");
		int localprecision = basecurrency.getInt("amtprecision");
		// 汇率
		BigDecimal rate = (BigDecimal) m.getValue("exchangerate");
		// 数量
		BigDecimal qty = (BigDecimal) m.getValue("e_quantity", index);
		// 税率
		BigDecimal taxRate = (BigDecimal) m.getValue("e_taxrate", index);
		// 折扣类型
		String discountMode = (String) m.getValue("e_discountmode", index);
		// 折扣率
		BigDecimal discountRate = (BigDecimal) m.getValue("e_discountrate", index);
		IPriceCalculate calculator = null;
		// 实例化抽象计算类
		if (includeTax) { // 含税单价
			BigDecimal taxUnitPrice = (BigDecimal) m.getValue("e_taxunitprice", index);
			calculator = new TaxUnitPriceCalculator(qty, taxUnitPrice, taxRate, discountMode, discountRate, precision);
		} else { // 不含税单价
			BigDecimal unitPrice = (BigDecimal) m.getValue("e_unitprice", index);
			calculator = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate, precision);
		}
		// 在原币计算器基础上计算本位币金额
		localCalculator = new PriceLocalCalculator(calculator, rate, localprecision);
		localCalculator.calculate();
		// 重置页面字段值
		resetEntryProp(m, localCalculator, index);
	}

	/**
	 * 重置页面字段数据
	 * 
	 * @param m
	 * @param localCalculator
	 * @param index
	 */
	private void resetEntryProp(IDataModel m, PriceLocalCalculator localCalculator, int index) {
		// Both unit prices are written back, so the price that was not edited is replaced by the
		// value derived from the other.
		m.setValue("e_unitprice", localCalculator.getUnitprice(), index);
		m.setValue("e_taxunitprice", localCalculator.getTaxunitprice(), index);
		m.setValue("e_actunitprice", localCalculator.getActunitprice(), index);
		m.setValue("e_acttaxunitprice", localCalculator.getActtaxunitprice(), index);
		m.setValue("e_tax", localCalculator.getTax(), index);
		m.setValue("e_taxlocalamt", localCalculator.getTaxlocal(), index);
		m.setValue("e_discountamount", localCalculator.getDiscountamount(), index);
		m.setValue("e_amount", localCalculator.getAmount(), index);
		m.setValue("e_localamt", localCalculator.getAmountlocal(), index);
		m.setValue("e_recamount", localCalculator.getPricetaxtotal(), index);
		m.setValue("e_reclocalamt", localCalculator.getPricetaxtotallocal(), index);
		
		// Every recalculation resets the unconfirmed amount to the net amount and the uninvoiced
		// amounts to the full tax-inclusive totals.
		m.setValue("e_unconfirmamt", localCalculator.getAmount(),index);
		m.setValue("e_uninvoicedamt", localCalculator.getPricetaxtotal(),index);
		m.setValue("e_uninvoicedlocamt", localCalculator.getPricetaxtotallocal(),index);
	}

	/**
	 * 根据当前分录行的单位，换算基本单位数量
	 */

	private void calculateBaseQty(int rowIndex) {
		// Without a measure unit or material the row is left unchanged. A missing base unit is
		// filled from the material, and the method stops if the material has none either.
		IDataModel model = this.getModel();

		DynamicObject measureUnit = (DynamicObject) model.getValue("e_measureunit", rowIndex);
		// 数量单位为空时，直接返回
		if (measureUnit == null) {
			return;
		}

		DynamicObject material = (DynamicObject) model.getValue("e_material", rowIndex);
		// 物料为空时，直接返回
		if (material == null) {
			return;
		}

		// 基本单位
		DynamicObject baseUnit = (DynamicObject) model.getValue("e_baseunit", rowIndex);
		// 基本单位为空时，由物料带出来
		if (baseUnit == null) {
			baseUnit = material.getDynamicObject("baseunit");
			if (baseUnit != null) {
				model.setValue("e_baseunit", baseUnit.getPkValue(), rowIndex);
			}
		}
		if (baseUnit == null) {
			return;
		}
		// 创建计量单位换算参数对象
		long baseUnitID = (long) baseUnit.getPkValue();
		long measureUnitID = (long) measureUnit.getPkValue();
		long materialID = (long) material.getPkValue();

		// 使用计量单位服务类获取换算率
		BigDecimal convertRate = UnitConvertHelper.getUnitRateConv(materialID, measureUnitID, baseUnitID);

		// 数量
		BigDecimal quantity = (BigDecimal) model.getValue("e_quantity", rowIndex);

		// The base quantity is the conversion rate times the quantity, for example rate 12 and
		// quantity 3 give 36. When no rate is found, the coefficient and base quantity keep their
		// previous values.
		if (convertRate != null) {
			model.setValue("e_unitcoefficient", convertRate, rowIndex);
			// 数量不为空时才计算基本单位的数量
			if (quantity != null) {
				model.setValue("e_baseunitqty", convertRate.multiply(quantity), rowIndex);
			}
		}
	}

	private void bizDateChanged() {
		Date bizDate = (Date) this.getModel().getValue("bizdate");
		Date dueDate = (Date) this.getModel().getValue("duedate");
		// Keeps the due date no earlier than the business date: a due date three days before the
		// business date is moved up to it, and later due dates are left alone.
		if (dueDate != null && bizDate != null && dueDate.compareTo(bizDate) < 0) {
			this.getModel().setValue("duedate", bizDate);
		}
	}

	/**
	 * Does nothing unless currency, base currency and rate table are all set; the exchange-rate
	 * date may be null and is passed through as is.
	 */
	private void updateExchangeRate() {
		DynamicObject srcCurrency = (DynamicObject) this.getModel().getValue("currency");
		DynamicObject destCurrency = (DynamicObject) this.getModel().getValue("basecurrency");
		DynamicObject exratetable = (DynamicObject) this.getModel().getValue("exratetable");
		Date exrateDate = (Date) this.getModel().getValue("exratedate");
		if (destCurrency == null || srcCurrency == null || exratetable == null) {
			return;
		}
		// 获取汇率
		BigDecimal exchangeRate = BaseDataHelper.getExchangeRate(exratetable.getLong("id"),
				srcCurrency.getLong("id"), destCurrency.getLong("id"), exrateDate);
		// The rate is written even when the lookup returns null, so a missing rate clears the
		// field before the error is shown. Writing exchangerate reaches the exchangerate case of
		// propertyChanged, which recalculates every row.
		this.getModel().setValue("exchangerate", exchangeRate);
		if (exchangeRate == null) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("请补充该结算币的“汇率”。", "ArBusBillEdit_6", "fi-ar-formplugin"));
			return;
		}
	}

	/**
	 * 计算头部金额
	 */
	private void calculateHeadAmt() {
		// Precondition: every amount field on every row is non-null, since the values are added
		// without checks. With no rows, all header totals become zero.
		IDataModel m = this.getModel();
		// 单据体分录行数
		int count = m.getEntryRowCount("entry");
		BigDecimal amount = BigDecimal.ZERO; // 不含税原币金额
		BigDecimal localamt = BigDecimal.ZERO; // 不含税本位币金额
		BigDecimal tax = BigDecimal.ZERO; // 原币税额
		BigDecimal taxlocamt = BigDecimal.ZERO; // 本币税额
		BigDecimal pricetaxtotal = BigDecimal.ZERO; // 原币价税合计
		BigDecimal pricetaxtotallocal = BigDecimal.ZERO; // 本币价税合计
		BigDecimal uninvoicedlocamt= BigDecimal.ZERO;    //未开票本位币金额
        BigDecimal uninvoicedamt=BigDecimal.ZERO;        //未开票金额
		for (int i = 0; i < count; i++) {
			amount = amount.add((BigDecimal) m.getValue("e_amount", i));
			localamt = localamt.add((BigDecimal) m.getValue("e_localamt", i));
			tax = tax.add((BigDecimal) m.getValue("e_tax", i));
			taxlocamt = taxlocamt.add((BigDecimal) m.getValue("e_taxlocalamt", i));
			pricetaxtotal = pricetaxtotal.add((BigDecimal) m.getValue("e_recamount", i));
			pricetaxtotallocal = pricetaxtotallocal.add((BigDecimal) m.getValue("e_reclocalamt", i));
			uninvoicedlocamt= uninvoicedlocamt.add((BigDecimal) m.getValue("e_uninvoicedlocamt", i));
			uninvoicedamt=uninvoicedamt.add((BigDecimal) m.getValue("e_uninvoicedamt", i));
		}
		m.setValue("amount", amount);
		m.setValue("localamt", localamt);
		m.setValue("tax", tax);
		m.setValue("taxlocamt", taxlocamt);
		m.setValue("recamount", pricetaxtotal);
		m.setValue("reclocalamt", pricetaxtotallocal);
		m.setValue("uninvoicedamt", uninvoicedamt);
		m.setValue("uninvoicedlocamt", uninvoicedlocamt);
		// 计划分录只有一行时，同步价税合计及未开票金额到该行
		int planentityRowCount = this.getModel().getEntryRowCount("planentity");
		// With one plan row, its amounts are set to the header totals. With several plan rows,
		// their amounts are left as they are.
		if (planentityRowCount == 1) {
			this.getModel().setValue("planpricetax", pricetaxtotal, 0);
			this.getModel().setValue("planpricetaxloc", pricetaxtotallocal, 0);
			this.getModel().setValue("p_uninvoicedamt", uninvoicedamt, 0);
			this.getModel().setValue("p_uninvoicedlocamt", uninvoicedlocamt, 0);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		switch (operateKey) {
		// Deleting entry rows changes the totals, so only the header is re-summed; no row needs
		// recalculation.
		case "deleteentry":
			this.calculateHeadAmt();
			break;
		case "audit":
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			if (!ObjectUtils.isEmpty(org)) {
				// The write-off button is shown only when the organization's ar_004 parameter is
				// non-zero.
				int woffStatus = SystemParameterHelper.getParameterInteger((long) org.getPkValue(), "ar_004");
				if (woffStatus == 0) {
					this.getView().setVisible(false, "bar_woff");
				} else {
					this.getView().setVisible(true, "bar_woff");
				}
			}
			break;
		default:
			break;
		}

		InterTaxGTEHelper interTaxGTEHelper = new InterTaxGTEHelper(this.getView(), operateKey);
		interTaxGTEHelper.afterDoOperation();

	}

	@Override
	public void afterCopyData(EventObject e) {
		// A copied bill is verified like a new one, so the business date is reset to the allowed
		// date.
		super.afterCopyData(e);

		cacheIsPeriod();

		this.verifyInit(true, false);

		// A copy starts as fully open: uninvoiced quantity equals quantity, uninvoiced amounts
		// equal the tax-inclusive totals, and the unconfirmed amount equals the net amount.
		int entryCount = this.getModel().getEntryRowCount("entry");
		for (int row = 0; row < entryCount; row++) {
			// 复制单据时重置未开票数据
			// 设置未开票数量 = 数量
			BigDecimal quantity = (BigDecimal) this.getModel().getValue("e_quantity", row);
			this.getModel().setValue("e_uninvoicedqty", quantity, row);
			// 设置未开票原币金额、本币金额 = 价税合计原币/本币
			BigDecimal recamount = (BigDecimal) this.getModel().getValue("e_recamount", row);
			BigDecimal reclocalamt = (BigDecimal) this.getModel().getValue("e_reclocalamt", row);
			this.getModel().setValue("e_uninvoicedamt", recamount, row);
			this.getModel().setValue("e_uninvoicedlocamt", reclocalamt, row);
			// 设置未核销原币 = 不含税金额
			BigDecimal amount = (BigDecimal) this.getModel().getValue("e_amount", row);
			this.getModel().setValue("e_unconfirmamt", amount, row);
		}
		
		// 重算头金额
		this.calculateHeadAmt();
		// After the reset, each row's uninvoiced amount equals its tax-inclusive total, so these
		// header values match the sums calculateHeadAmt just wrote.
		this.getModel().setValue("uninvoicedamt", this.getModel().getValue("recamount"));
		this.getModel().setValue("uninvoicedlocamt",this.getModel().getValue("reclocalamt"));
	}

	/**
	 * 缓存当前是否是期初界面
	 */
	protected void cacheIsPeriod() {
		// The cache is first reset to false, so a show parameter without isPeriod cannot leave an
		// earlier true value in place. The page cache holds strings, so the Boolean is stored as
		// text.
		this.getPageCache().put("isPeriod", "false");
		BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
		if (parameter.getCustomParam("isPeriod") != null) {
			String value = Boolean.toString((Boolean) parameter.getCustomParam("isPeriod"));
			this.getPageCache().put("isPeriod", value);
		}
	}

	protected boolean isPeriod() {
		// Any cached value other than the exact string true, including a missing entry, counts as
		// not a period bill.
		return "true".equals(this.getPageCache().get("isPeriod"));
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// Lower-casing with Locale.ENGLISH keeps the key match independent of the default locale.
		// The write-off operation is invoked with a type=edit option variable.
		switch (key.toLowerCase(Locale.ENGLISH)) {
		case "bar_woff":
			OperateOption option = OperateOption.create();
			option.setVariableValue("type", "edit");
			this.getView().invokeOperation("woff", option);
			break;
		}
	}

}
