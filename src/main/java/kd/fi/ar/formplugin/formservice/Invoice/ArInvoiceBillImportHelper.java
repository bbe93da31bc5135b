/*
 * Checks and completes accounts-receivable invoice rows during a bill import, first on the raw
 * source map and then on the filled data model. beforeImportData rejects rows with a bad invoice
 * status, no invoice type or no currency. It also strips head and entry keys that this class
 * derives, and checks each entry's price and discount inputs. afterImportData loads the org's init
 * settings, fills currency, exchange-rate, date, party, material, tax and gift defaults, and then
 * recomputes every entry's amounts and the head totals. Lookups for conversion rates, tax classes
 * and per-org init are cached on the instance, so later rows reuse earlier results.
 */
package kd.fi.ar.formplugin.formservice.Invoice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ar.enums.DiscountModeEnum;
import kd.fi.arapcommon.business.price.AbstractPriceCalculator;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTaxTotalCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.enums.InvoiceType;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.InvoiceTypeHelper;
import kd.fi.arapcommon.helper.QuotationHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.impt.AbstractBillImport;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.InstantUtils;

public class ArInvoiceBillImportHelper extends AbstractBillImport {
	/**
	 * Caches unit conversion rates for getConvertRate under the key
	 * materialId_srcUnitId_destUnitId; the capacity of 8 only sizes the map at the start.
	 */
	private Map<String, BigDecimal> convertRateMap = new HashMap<>(8);
	private QuotationHelper quotationHelper;

	/**
	 * Builds the helper on first use, so imports where the currency always equals the base
	 * currency never create one.
	 */
	private QuotationHelper getQuotationHelper() {
		if (quotationHelper == null) {
			quotationHelper = new QuotationHelper();
		}
		return quotationHelper;
	}

	/**
	 * Head and entry key lists are built once per instance and passed to removeNoAssignField for
	 * each source row; afterImportData derives most of these values again, for example the
	 * amounts, the tax and the quotation.
	 */
	private final List<String> headFields = headRemoveFields();
	private final List<String> entryFields = entryRemoveFields();
	/**
	 * Entry fields pushed to the view with updateView for a row after its amounts are recomputed;
	 * HEAD lists the head fields refreshed after the totals are summed.
	 */
	private static final String[] ENTRY = { "e_unitprice", "e_amount", "e_localamt", "e_taxunitprice", "e_tax", "e_discountamount", "e_discountlocalamt", "e_recamount", "e_reclocalamt", "e_unverifiedwriteoffamt" };
	private static final String[] HEAD = { "recamount", "reclocalamt", "amount", "localamt", "tax", "redinvoice" };

	/**
	 * Tax-class lookups for setMaterialandExpenseAbout; material ids and expense item ids share
	 * this one map as keys.
	 */
	Map<Long, DynamicObject> taxsupertypenumMap = new HashMap<Long, DynamicObject>();

	/**
	 * For callers that have only a data model; the view field is not set by this constructor.
	 */
	public ArInvoiceBillImportHelper(IDataModel model, IPageCache pageCache) {
		this.model = model;
		this.pageCache = pageCache;
	}

	/**
	 * Takes the model from the view, so reads and writes in this class and the view use the same
	 * data.
	 */
	public ArInvoiceBillImportHelper(IFormView view, IPageCache pageCache) {
		this.view = view;
		this.model = view.getModel();
		this.pageCache = pageCache;
	}

	@Override
	public void initImportData(InitImportDataEventArgs e) {
		super.initImportData(e);
	}

	/**
	 * Runs on each raw source row before it reaches the model and reports any failure by throwing
	 * KDBizException; every check here reads or edits the source map, not the model.
	 */
	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		super.beforeImportData(e);
		Map<String, Object> sourceData = e.getSourceData();
		// A missing isincludetax counts as false, so the entries are then checked for a unit price
		// instead of a price-tax total.
		boolean isIncludeTax = sourceData.get("isincludetax") == null ? false : (Boolean) sourceData.get("isincludetax");
		checkInvoiceStatus(sourceData);

		validateInvoiceType(sourceData);

		Map<String, Object> option = e.getOption();
		String importtype = (String) option.get("importtype");
		// Blue invoice code and number are kept only on red invoices; a normal invoice row loses
		// any imported values for them.
		boolean isRedInvoice = sourceData.get("redinvoice") == null ? false : (Boolean) sourceData.get("redinvoice");
		if (!isRedInvoice) {
			sourceData.remove("blueinvoicecode");
			sourceData.remove("blueinvoiceno");
		}
		checkNull("currency", ResManager.loadKDString("结算币", "ArInvoiceBillImportHelper_6", "fi-ar-formplugin"), sourceData);
		removeNoAssignField(sourceData, headFields);
		List<Object> entryList = null;
		// With no entry list only the head checks run; each entry that is present is cleaned first
		// and then validated.
		if (sourceData.get("entry") != null) {
			entryList = (List<Object>) sourceData.get("entry");
		}
		if (entryList != null) {
			for (int i = 0; i < entryList.size(); i++) {
				Map<String, Object> entry = (Map<String, Object>) entryList.get(i);
				removeNoAssignField(entry, entryFields);
				checkIncludeTax(entry, isIncludeTax);
				// Passes the zero-based index so the discount error can report a one-based row
				// number, for example index 0 becomes row 1.
				checkDiscountMode(entry, i);

			}
		}
	}

	/**
	 * Either the plain invoice type or the F7 reference is enough; setDefaultSourceValue later
	 * derives invoicetype from invoicetypef7 when that is set.
	 */
	private void validateInvoiceType(Map<String, Object> data) {
		Object invoicetypef7 = data.get("invoicetypef7");
		Object invoicetype = data.get("invoicetype");
		if (ObjectUtils.isEmpty(invoicetype) && ObjectUtils.isEmpty(invoicetypef7)) {
			throw new KDBizException(InvoiceTypeHelper.getValidateInfo());
		}
	}

	/**
	 * Completes the row after it has been loaded into the model; with no org it returns silently
	 * and leaves the row as imported.
	 */
	@Override
	public void afterImportData(ImportDataEventArgs e) {
		super.afterImportData(e);
		Map<String, Object> sourceData = e.getSourceData();

		DynamicObject org = (DynamicObject) model.getValue("org");
		if (ObjectUtils.isEmpty(org)) {
			return;
		}

		Long orgPk = (Long) org.getPkValue();
		// init and initMap come from the superclass; caching by org primary key means each org's
		// init settings are loaded once per import.
		init = (InitHelper) initMap.get(orgPk);
		if (ObjectUtils.isEmpty(init)) {
			init = new InitHelper(orgPk, "ar_init");
			initMap.put(orgPk, init);
		}

		// An empty init means the org has no AR initialization record, and the error message names
		// the org.
		if (ObjectUtils.isEmpty(init.getInit())) {
			throw new KDBizException(String.format(ResManager.loadKDString("请维护%s组织的初始化设置。", "ArInvoiceBillImportHelper_0", "fi-ar-formplugin"), org.getString("name")));
		}
		init.checkInit();

		// 校验结算币不能为空
		DynamicObject currency = (DynamicObject) model.getValue("currency");
		// Checked again on the model, because beforeImportData only checked the raw source key.
		if (ObjectUtils.isEmpty(currency)) {
			throw new KDBizException(ResManager.loadKDString("结算币不能为空。", "ArInvoiceBillImportHelper_8", "fi-ar-formplugin"));
		}

		// Order matters: createByInit sets the base currency, exchange rate and quotation, and
		// setTaxRate and setIsPresent set the rate and discount fields; calculatePrice reads all
		// of them, so it stays last.
		createByInit(sourceData);

		setDefaultSourceValue(sourceData);

		setBuyer();

		setSeller();

		setMaterialandExpenseAbout();

		setTaxRate();

		setIsPresent();

		calculatePrice(sourceData);

	}

	/**
	 * Gift rows skip the check. Rows that include tax need e_recamount, and other rows need
	 * e_unitprice; for example, a row that includes tax with only a unit price is rejected.
	 */
	private void checkIncludeTax(Map entry, Boolean isIncludeTax) {

		boolean isPresent = entry.get("e_ispresent") != null ? (Boolean) entry.get("e_ispresent") : false;
		if (isPresent) {
			return;
		}
		if (isIncludeTax) {
			Object recAmount = entry.get("e_recamount");
			if (!ObjectUtils.isEmpty(recAmount)) {
				return;
			}
			throw new KDBizException(ResManager.loadKDString("已选择录入价税合计，录入价税合计不能为空。", "ArInvoiceBillImportHelper_1", "fi-ar-formplugin"));
		}
		Object recAmount = entry.get("e_unitprice");
		if (!ObjectUtils.isEmpty(recAmount)) {
			return;
		}
		throw new KDBizException(ResManager.loadKDString("未选择录入价税合计,单价不能为空", "ArInvoiceBillImportHelper_2", "fi-ar-formplugin"));
	}

	/**
	 * In PERCENT mode an empty rate passes and a rate above 100 fails, so 120 is rejected and 100
	 * is accepted; NULL and TOTAL modes drop any imported rate; other modes are left untouched.
	 */
	private void checkDiscountMode(Map entry, int index) {

		String discountMode = (String) entry.get("e_discountmode");
		if (DiscountModeEnum.PERCENT.getValue().equals(discountMode)) {
			Object rate = entry.get("e_discountrate");
			if (EmptyUtils.isEmpty(rate)) {
				return;
			}
			// The rate is parsed through toString, so it may arrive as a number or as numeric
			// text.
			BigDecimal discountRate = new BigDecimal(rate.toString());
			if (discountRate.compareTo(new BigDecimal(100)) > 0) {
				throw new KDBizException(
						ResManager.loadKDString("分录第%s行，折扣率下单位折扣率值不能大于100", "ArInvoiceBillImportHelper_3", "fi-ar-formplugin"
								, index + 1));
			}

		} else if (DiscountModeEnum.NULL.getValue().equals(discountMode) || DiscountModeEnum.TOTAL.getValue().equals(discountMode)) {
			entry.remove("e_discountrate");
		}

	}

	private void checkInvoiceStatus(Map data) {
		Object isOffline = data.get("isoffline");
		// A row counts as offline only when isoffline equals Boolean.TRUE; for any other row,
		// status "1" is rejected.
		boolean offline = EmptyUtils.isEmpty(isOffline) ? false : isOffline.equals(Boolean.TRUE);

		String invoicestatus = (String) data.get("invoicestatus");
		if (!offline && "1".equals(invoicestatus)) {
			throw new KDBizException(ResManager.loadKDString("非线下开票数据，开票状态不能为已开票。", "ArInvoiceBillImportHelper_4", "fi-ar-formplugin"));
		}

	}

	// 带出初始化载入的默认值
	private void createByInit(Map sourceData) {
		// Defaults the sales org and the receiving org to the head org when the head org carries
		// the fissale or fisbankroll flag and the source row left them empty.
		DynamicObject headOrg = model.getDataEntity().getDynamicObject("org");
		boolean isPurOrg = headOrg.getBoolean("fissale");
		if (isPurOrg && EmptyUtils.isEmpty(sourceData.get("salesorg"))) {
			model.setValue("salesorg", (Long) headOrg.getLong("id"));
		}
		boolean isBankOrg = headOrg.getBoolean("fisbankroll");
		if (isBankOrg && EmptyUtils.isEmpty(sourceData.get("recorg"))) {
			model.setValue("recorg", (Long) headOrg.getLong("id"));
		}

		//basecurrency 本位币
		DynamicObject cur = init.getStandardCurrency();
		// The base currency always comes from the init's standard currency and replaces any
		// imported value.
		model.setValue("basecurrency", cur.getPkValue());
		// A missing or zero rate is set to 1 here so the field is never zero before the lookup
		// below.
		if (ObjectUtils.isEmpty(model.getValue("exchangerate")) || BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("exchangerate")) == 0) {
			model.setValue("exchangerate", 1);
		}

		//exratetable 汇率表
		if (ObjectUtils.isEmpty(model.getValue("exratetable"))) {
			model.setValue("exratetable", init.getExrateTable().getPkValue());
		}
		// Runs before setMaterialandExpenseAbout fills empty measure units from the material's
		// base unit.
		FormServiceHelper.checkMeasureUnitRange(model, "entry", "e_material", "e_measureunit");


		DynamicObject srcCurrency = (DynamicObject) model.getValue("currency");
		DynamicObject destCurrency = (DynamicObject) model.getValue("basecurrency");
		// When the currency matches the base currency, the rate is 1 and quotation is "0";
		// otherwise QuotationHelper looks up the rate from the model's current values.
		if (!ObjectUtils.isEmpty(srcCurrency) && !ObjectUtils.isEmpty(destCurrency) && srcCurrency.getPkValue().equals(destCurrency.getPkValue())) {
			model.setValue("exchangerate", BigDecimal.ONE);
			model.setValue("quotation", "0");
		} else {
			getQuotationHelper().getExchangeRate4Import(model);
		}
	}

	/**
	 * 为未填写的字段设置导入默认值
	 */
	private void setDefaultSourceValue(Map<String, Object> sourceData) {
		// Fills a default only when the model value is empty; the three dates use the current
		// instant formatted as yyyy-MM-dd.
		if (EmptyUtils.isEmpty(model.getValue("paymode"))) {
			model.setValue("paymode", "CREDIT");
		}
		if (EmptyUtils.isEmpty(model.getValue("asstacttype"))) {
			model.setValue("asstacttype", "bd_customer");
		}
		if (EmptyUtils.isEmpty(model.getValue("applydate"))) {
			model.setValue("applydate", InstantUtils.getInstantString(Instant.now(), "yyyy-MM-dd"));
		}
		if (EmptyUtils.isEmpty(model.getValue("bizdate"))) {
			model.setValue("bizdate", InstantUtils.getInstantString(Instant.now(), "yyyy-MM-dd"));
		}
		if (EmptyUtils.isEmpty(model.getValue("exratedate"))) {
			model.setValue("exratedate", InstantUtils.getInstantString(Instant.now(), "yyyy-MM-dd"));
		}
		if (EmptyUtils.isEmpty(model.getValue("redinvoice"))) {
			model.setValue("redinvoice", Boolean.FALSE);
		}
		if (EmptyUtils.isEmpty(model.getValue("redflushblue"))) {
			model.setValue("redflushblue", Boolean.FALSE);
		}
		if (EmptyUtils.isEmpty(model.getValue("invoicestatus"))) {
			model.setValue("invoicestatus", "0");
		}
		if (EmptyUtils.isEmpty(model.getValue("redflushblue"))) {
			model.setValue("redflushblue", Boolean.FALSE);
		}
		if (EmptyUtils.isEmpty(model.getValue("isoffline"))) {
			model.setValue("isoffline", Boolean.FALSE);
		}
		// Maps the F7 number through InvoiceType; a number without a mapping is stored as it is.
		DynamicObject invoicetype = (DynamicObject) model.getValue("invoicetypef7");
		if (invoicetype != null) {
			String number = invoicetype.getString("number");
			String value = InvoiceType.getValue(number);
			if (value == null) {
				value = number;
			}
			model.setValue("invoicetype", value);
		}
		// The unverified write-off quantity starts equal to the quantity; any imported value was
		// already stripped through entryFields.
		DynamicObjectCollection entries = model.getEntryEntity("entry");
		for (DynamicObject entry : entries) {
			entry.set("e_unverifiedwriteoffqty", entry.get("e_quantity"));
		}

	}

	// 带出买方基础资料的默认值
	protected void setBuyer() {
		// Copies only the buyer's name, and only when buyername is empty.
		DynamicObject buyer = (DynamicObject) model.getDataEntity().getDynamicObject("buyer");
		if (Objects.isNull(buyer)) {
			return;
		}
		if (EmptyUtils.isEmpty(model.getValue("buyername"))) {
			model.setValue("buyername", buyer.getString("name"));
		}
	}

	// 带出卖方基础资料的默认值
	protected void setSeller() {
		// Copies each seller detail only into a field that is still empty, so imported text always
		// wins.
		DynamicObject seller = (DynamicObject) model.getDataEntity().getDynamicObject("seller");
		if (Objects.isNull(seller)) {
			return;
		}
		if (EmptyUtils.isEmpty(model.getValue("sellername"))) {
			model.setValue("sellername", seller.getString("name"));
		}
		if (EmptyUtils.isEmpty(model.getValue("sellertin"))) {
			model.setValue("sellertin", seller.getString("ftaxregnum"));
		}
		if (EmptyUtils.isEmpty(model.getValue("selleraddr"))) {
			model.setValue("selleraddr", seller.getString("faddress"));
		}
		if (EmptyUtils.isEmpty(model.getValue("sellertel"))) {
			model.setValue("sellertel", seller.getString("phone"));
		}
		if (EmptyUtils.isEmpty(model.getValue("sellerbank"))) {
			model.setValue("sellerbank", seller.getString("depositbank"));
		}
		if (EmptyUtils.isEmpty(model.getValue("selleracct"))) {
			model.setValue("selleracct", seller.getString("bankaccount"));
		}
	}

	/**
	 * 带出物料或费用项目相关默认值
	 */
	private void setMaterialandExpenseAbout() {
		// SAL rows with a material get their material defaults, and EXP rows with an expense item
		// get their expense defaults; biztype is read from the head for every row.
		DynamicObjectCollection entries = model.getEntryEntity("entry");
		for (int i = 0; i < entries.size(); i++) {
			DynamicObject entry = entries.get(i);
			DynamicObject material = entry.getDynamicObject("e_material");
			String billtype = (String) model.getValue("biztype");
			if (!EmptyUtils.isEmpty(material) && "SAL".equals(billtype)) {
				if (EmptyUtils.isEmpty(entry.getString("e_itemname"))) {
					model.setValue("e_itemname", material.getString("name"), i);
				}
				// The base unit is always overwritten from the material, while the item name, spec
				// and measure unit are filled only when empty.
				model.setValue("e_baseunit", material.getDynamicObject("baseunit"), i);
				if (EmptyUtils.isEmpty(entry.getString("e_spectype"))) {
					model.setValue("e_spectype", material.get("modelnum"), i);
				}
				if (EmptyUtils.isEmpty(entry.get("e_measureunit"))) {
					model.setValue("e_measureunit", material.get("baseunit"), i);
				}
				DynamicObject productline = material.getDynamicObject("productline");
				if (!(productline == null) && ObjectUtils.isEmpty(model.getValue("e_productline", i))) {
					model.setValue("e_productline", productline.getPkValue(), i);
				}
				// Read after the default fill, so an empty imported unit resolves to the
				// material's base unit and the conversion rate below becomes 1.
				DynamicObject measureUnit = (DynamicObject) model.getValue("e_measureunit", i);

				long materialID = (Long) material.getPkValue();
				long measureUnitID = (Long) measureUnit.getPkValue();

				DynamicObject baseunit = material.getDynamicObject("baseunit");
				// The material must have a base unit, because the coefficient and the base
				// quantity depend on it.
				if (ObjectUtils.isEmpty(baseunit)) {
					throw new KDBizException(String.format(ResManager.loadKDString("请维护%s物料的基本单位。", "ArInvoiceBillImportHelper_7", "fi-ar-formplugin"), material.getString("name")));
				}
				long baseUnitID = (Long) baseunit.getPkValue();
				// Equal units skip the lookup with a rate of 1; different units go through the
				// cached getConvertRate.
				BigDecimal convertRate = BigDecimal.ONE;
				if (measureUnitID != baseUnitID) {
					convertRate = this.getConvertRate(materialID, measureUnitID, baseUnitID);
				}

				model.setValue("e_unitcoefficient", convertRate, i);
				BigDecimal quantity = (BigDecimal) model.getValue("e_quantity", i);
				// UnitConvertHelper derives the base quantity from the quantity, the coefficient
				// and the base unit; for example, 10 units at a coefficient of 12 give 120 base
				// units before any rounding it applies.
				model.setValue("e_baseunitqty", UnitConvertHelper.getBaseunitqty(quantity, convertRate, baseunit), i);
				Object taxclass = model.getValue("e_taxclass", i);
				// The tax class is filled only when empty, from the enabled ar_goodslinktaxtype
				// link for this material, using the shared cache.
				if (ObjectUtils.isEmpty(taxclass)) {
					Long materialId = (Long) material.getPkValue();
					DynamicObject taxsupertypenum = taxsupertypenumMap.get(materialId);
					if (ObjectUtils.isEmpty(taxsupertypenum)) {
						taxsupertypenum = BusinessDataServiceHelper.loadSingle("ar_goodslinktaxtype", "taxsupertypenum.id", new QFilter[]{new QFilter("enable", "=", "1"), new QFilter("materiel", "=", material.getPkValue())});
						taxsupertypenumMap.put(materialId, taxsupertypenum);
					}

					if (!ObjectUtils.isEmpty(taxsupertypenum)) {
						model.setValue("e_taxclass", taxsupertypenum.getLong("taxsupertypenum.id"), i);
					}
				}
			}
			DynamicObject expense = entry.getDynamicObject("e_expenseitem");
			if (!EmptyUtils.isEmpty(expense) && "EXP".equals(billtype)) {
				// For expense rows, the tax-class default is looked up only when the item name was
				// empty and is filled here, because the lookup sits inside that branch.
				if (EmptyUtils.isEmpty(entry.getString("e_itemname")) && !EmptyUtils.isEmpty(expense.getString("name"))) {
					model.setValue("e_itemname", expense.getString("name"), i);
					Object taxclass = model.getValue("e_taxclass", i);
					if (ObjectUtils.isEmpty(taxclass)) {
						Long expenseitemId = (Long) expense.getPkValue();
						DynamicObject taxsupertypenum = taxsupertypenumMap.get(expenseitemId);
						if (ObjectUtils.isEmpty(taxsupertypenum)) {
							taxsupertypenum = BusinessDataServiceHelper.loadSingle("ar_goodslinktaxtype", "taxsupertypenum.id", new QFilter[]{new QFilter("enable", "=", "1"), new QFilter("expenseitem", "=", expense.getPkValue())});
							taxsupertypenumMap.put(expenseitemId, taxsupertypenum);
						}

						if (!ObjectUtils.isEmpty(taxsupertypenum)) {
							model.setValue("e_taxclass", taxsupertypenum.getLong("taxsupertypenum.id"), i);
						}
					}
				}
			}

		}
	}

	/**
	 * Returns a cached rate when one exists, otherwise asks UnitConvertHelper and caches the
	 * result; for example, material 1001 from unit 5 to unit 7 uses the key 1001_5_7.
	 */
	private BigDecimal getConvertRate(Long materialId, Long srcUnitId, Long desUnitId) {
		StringBuilder sb = new StringBuilder();
		sb.append(materialId).append("_").append(srcUnitId).append("_").append(desUnitId);
		String key = sb.toString();
		BigDecimal value = convertRateMap.get(key);
		if (value != null) {
			return value;
		}
		BigDecimal unitRateConv = UnitConvertHelper.getUnitRateConv(materialId, srcUnitId, desUnitId);
		convertRateMap.put(key, unitRateConv);
		return unitRateConv;
	}

	/**
	 * 根据折扣率计算系列值
	 */
	private void calculatePrice(Map sourceData) {
		// Reads isfx once from the source row and recalculates each entry in turn, which also
		// refreshes the head totals after every row.
		DynamicObjectCollection entries = model.getEntryEntity("entry");
		int count = entries.size();
		boolean isFx = sourceData.get("isfx") != null ? (Boolean) sourceData.get("isfx") : false;

		for (int i = 0; i < count; i++) {
			calculateAmt(model, i, isFx);
		}
	}

	/**
	 * 计算金额
	 */
	private void calculateAmt(IDataModel dataModel, int index, boolean isFx) {
		// Model writes happen between beginInit and endInit, and the changed fields are then
		// refreshed in the view one by one.
		dataModel.beginInit();
		// An index of -1 recalculates all rows; calculatePrice always passes a real index.
		if (index != -1) {
			calculatorEntryAmt(dataModel, index, isFx);
		} else {
			for (int i = 0; i < dataModel.getEntryRowCount("entry"); i++) {
				calculatorEntryAmt(dataModel, i, isFx);
			}
		}
		calculateHeadAmt();
		dataModel.endInit();
		IFormView formView = this.view;
		if (index != -1) {
			for (String fieldName : ENTRY) {
				formView.updateView(fieldName, index);
			}
		} else {
			for (int i = 0; i < dataModel.getEntryRowCount("entry"); i++) {
				for (String fieldName : ENTRY) {
					formView.updateView(fieldName, i);
				}
			}
		}
		for (String headField : HEAD) {
			formView.updateView(headField);
		}
	}

	/**
	 * Sums the five amount columns over all entry rows into the head; with no rows, every total is
	 * zero.
	 */
	private void calculateHeadAmt() {
		IDataModel dataModel = this.model;
		int count = dataModel.getEntryRowCount("entry");
		BigDecimal amount = BigDecimal.ZERO;
		BigDecimal tax = BigDecimal.ZERO;
		BigDecimal recamount = BigDecimal.ZERO;
		BigDecimal reclocalamt = BigDecimal.ZERO;
		BigDecimal localamt = BigDecimal.ZERO;
		for (int i = 0; i < count; i++) {
			amount = amount.add((BigDecimal) dataModel.getValue("e_amount", i));
			tax = tax.add((BigDecimal) dataModel.getValue("e_tax", i));
			recamount = recamount.add((BigDecimal) dataModel.getValue("e_recamount", i));
			reclocalamt = reclocalamt.add((BigDecimal) dataModel.getValue("e_reclocalamt", i));
			localamt = localamt.add((BigDecimal) dataModel.getValue("e_localamt", i));
		}
		dataModel.setValue("amount", amount);
		dataModel.setValue("tax", tax);
		dataModel.setValue("recamount", recamount);
		dataModel.setValue("reclocalamt", reclocalamt);
		dataModel.setValue("localamt", localamt);

	}

	/**
	 * Recomputes one row: it picks a calculator by the tax mode, optionally keeps the imported
	 * tax, converts to local amounts with the exchange rate and writes everything back through
	 * resetEntryProp.
	 */
	private void calculatorEntryAmt(IDataModel dataModel, int index, boolean isFx) {
		//是否赠品
		boolean isPresent = (Boolean) dataModel.getValue("e_ispresent", index);
			//是否含税。
			boolean includeTax = (Boolean) dataModel.getValue("isincludetax");
			//结算币
			DynamicObject currency = (DynamicObject) dataModel.getValue("currency");
			// Precision falls back to 2 decimals when the currency or base currency is missing.
			int precision = ObjectUtils.isEmpty(currency) ? 2 : currency.getInt("amtprecision");
			//汇率
			BigDecimal rate = (BigDecimal) dataModel.getValue("exchangerate");
			//汇率类型
			String quotation = (String) dataModel.getValue("quotation");
			// Quotation "1" with a zero rate is switched to "0", so resetEntryPropForPresent
			// multiplies by the rate instead of dividing by zero.
			if("1".equals(quotation) && rate.compareTo(BigDecimal.ZERO)==0){
				quotation = "0";
			}
			//本位币
			DynamicObject basecurrency = (DynamicObject) dataModel.getValue("basecurrency");
			int localprecision = ObjectUtils.isEmpty(basecurrency) ? 2 : basecurrency.getInt("amtprecision");
			//数量
			BigDecimal qty = (BigDecimal) dataModel.getValue("e_quantity", index);
			//税率
			BigDecimal taxRate = (BigDecimal) dataModel.getValue("e_taxrate", index);
			//明细折扣方式
			String discountMode = (String) dataModel.getValue("e_discountmode", index);
			//明细折扣率
			BigDecimal discountRate = (BigDecimal) dataModel.getValue("e_discountrate", index);
			//折扣额
			BigDecimal discountAmt = (BigDecimal) dataModel.getValue("e_discountamount", index);
			//含税单价
			BigDecimal taxUnitPrice = (BigDecimal) dataModel.getValue("e_taxunitprice", index);
			//未税单价
			BigDecimal unitPrice = (BigDecimal) dataModel.getValue("e_unitprice", index);
			// A gift row that includes tax is zeroed directly; a gift row without tax goes through
			// the calculator with the PERCENT 100 discount set by setIsPresent.
			if (includeTax && isPresent) {//如果是赠品，并且是含税的，金额、税额都为0，价格不变
				resetEntryPropForPresent(dataModel, rate, precision, localprecision, index, quotation);
				return;
			}
			//确定用哪个单价计算
			IPriceCalculate calculator;
			// Rows that include tax start from the price-tax total; other rows start from the unit
			// price before tax.
			if (includeTax) {//含税用价税合计计算
				BigDecimal pricetaxtotal = (BigDecimal) dataModel.getValue("e_recamount", index);
				calculator = new PriceTaxTotalCalculator(false, unitPrice, taxUnitPrice, qty,
						pricetaxtotal, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, discountAmt);
			} else {//不含税用不含税单价计算
				calculator = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate,
						precision, BigDecimal.ZERO, discountAmt);
			}
			boolean isCalculate = true;
			// When amount equals recamount minus tax, for example 100 = 113 - 13, the calculator
			// runs once and is then given the imported tax, total and amount, and
			// isCalculate=false is passed on; otherwise all values are recomputed.
			if(isFx){//金额与价税合计减税额一致时，沿用导入的税额和价税合计，不再重新计算
				BigDecimal tax = (BigDecimal) dataModel.getValue("e_tax", index);
				BigDecimal amount = (BigDecimal) dataModel.getValue("e_amount", index);
				BigDecimal recamount = (BigDecimal) dataModel.getValue("e_recamount", index);
				BigDecimal calAmount = recamount.subtract(tax);
				if(amount.compareTo(calAmount) == 0){
					isCalculate = false;
					((AbstractPriceCalculator)calculator).calculate();
					((AbstractPriceCalculator)calculator).setTax(tax);
					((AbstractPriceCalculator)calculator).setPricetaxtotal(recamount);
					((AbstractPriceCalculator)calculator).setAmount(calAmount);
				}
			}
			// Converts the calculator's results to local currency with the exchange rate and
			// quotation, at the base currency's precision.
			PriceLocalCalculator localCalculator = new PriceLocalCalculator(calculator, rate, localprecision
					, isCalculate, quotation);
			localCalculator.calculate();
			resetEntryProp(dataModel, localCalculator, index);
	}

	/**
	 * Copies the unit price into every price field and zeroes all amounts; the whole line value
	 * becomes the discount. For example, 5.555 × 3 = 16.665 rounds to 16.67, which gives 116.69 in
	 * local currency at quotation "0" with a rate of 7.
	 */
	private void resetEntryPropForPresent(IDataModel dataModel, BigDecimal rate, int precision, int localprecision, int index, String quotation) {
		BigDecimal price = (BigDecimal) dataModel.getValue("e_unitprice", index);
		dataModel.setValue("e_taxunitprice", price, index);
		dataModel.setValue("e_actunitprice", price, index);
		dataModel.setValue("e_acttaxunitprice", price, index);
		dataModel.setValue("e_tax", BigDecimal.ZERO, index);
		dataModel.setValue("e_amount", BigDecimal.ZERO, index);
		dataModel.setValue("e_localamt", BigDecimal.ZERO, index);
		dataModel.setValue("e_recamount", BigDecimal.ZERO, index);
		dataModel.setValue("e_reclocalamt", BigDecimal.ZERO, index);
		dataModel.setValue("e_unverifiedwriteoffamt", BigDecimal.ZERO, index);
		BigDecimal quantity = (BigDecimal) dataModel.getValue("e_quantity", index);
		BigDecimal discountAmout = price.multiply(quantity).setScale(precision, RoundingMode.HALF_UP);
		BigDecimal discountLocalAmt = "0".equals(quotation) ?
				discountAmout.multiply(rate).setScale(localprecision, RoundingMode.HALF_UP) : discountAmout.divide(rate, localprecision, RoundingMode.HALF_UP);
		dataModel.setValue("e_discountamount", discountAmout, index);
		dataModel.setValue("e_discountlocalamt", discountLocalAmt, index);
		return;
	}

	/**
	 * Writes the calculator's results back to the row; the unverified write-off amount starts
	 * equal to the price-tax total.
	 */
	private void resetEntryProp(IDataModel dataModel, PriceLocalCalculator localCalculator, int index) {
		dataModel.setValue("e_unitprice", localCalculator.getUnitprice(), index);
		dataModel.setValue("e_taxunitprice", localCalculator.getTaxunitprice(), index);
		dataModel.setValue("e_actunitprice", localCalculator.getActunitprice(), index);
		dataModel.setValue("e_acttaxunitprice", localCalculator.getActtaxunitprice(), index);
		dataModel.setValue("e_tax", localCalculator.getTax(), index);
		dataModel.setValue("e_discountamount", localCalculator.getDiscountamount(), index);
		dataModel.setValue("e_amount", localCalculator.getAmount(), index);
		dataModel.setValue("e_localamt", localCalculator.getAmountlocal(), index);
		dataModel.setValue("e_recamount", localCalculator.getPricetaxtotal(), index);
		dataModel.setValue("e_reclocalamt", localCalculator.getPricetaxtotallocal(), index);
		dataModel.setValue("e_unverifiedwriteoffamt", localCalculator.getPricetaxtotal(), index);
		dataModel.setValue("e_discountlocalamt", localCalculator.getDiscountamountlocal(), index);
	}


	/**
	 * 带出税率及其默认的实际税率
	 */
	private void setTaxRate() {
		// An empty tax-rate record is written as null; otherwise a non-empty taxrate on the record
		// is copied into e_taxrate for calculatorEntryAmt.
		DynamicObjectCollection entries = model.getEntryEntity("entry");
		for (int i = 0; i < entries.size(); i++) {
			DynamicObject entry = entries.get(i);
			DynamicObject taxRateId = entry.getDynamicObject("taxrateid");
			if (EmptyUtils.isEmpty(taxRateId)) {
				model.setValue("taxrateid", null, i);
			} else if (taxRateId.get("taxrate") != entry.get("e_taxrate") && !EmptyUtils.isEmpty(taxRateId.get("taxrate"))) {
				model.setValue("e_taxrate", taxRateId.get("taxrate"), i);
			}
		}
	}

	/**
	 * 赠品行按单价设置折扣方式和折扣率
	 */
	private void setIsPresent() {
		// A gift row with both prices at zero gets mode NULL and a rate of 0; any other gift row
		// gets PERCENT with 100, so its full value is discounted.
		DynamicObjectCollection entries = model.getEntryEntity("entry");
		for (int i = 0; i < entries.size(); i++) {
			Boolean isPresent = (Boolean) model.getValue("e_ispresent", i);
			if (!(isPresent == null) && isPresent) {
				BigDecimal price = (BigDecimal) model.getValue("e_unitprice", i);
				BigDecimal priceTax = (BigDecimal) model.getValue("e_taxunitprice", i);
				if (BigDecimal.ZERO.compareTo(price) == 0 && BigDecimal.ZERO.compareTo(priceTax) == 0) {
					model.setValue("e_discountmode", "NULL", i);
					model.setValue("e_discountrate", BigDecimal.ZERO, i);
				} else {
					model.setValue("e_discountmode", "PERCENT", i);
					model.setValue("e_discountrate", new BigDecimal(100), i);
				}
			}
		}
	}

	/**
	 * Fails when e_taxclass is empty, or when it is a map that has neither a number nor a name.
	 */
	private void checkTaxClassNull(Map entry) {
		if(EmptyUtils.isEmpty(entry.get("e_taxclass"))){
			throw new KDBizException(ResManager.loadKDString("请补充税收分类。", "ArInvoiceBillImportHelper_5", "fi-ar-formplugin"));
		}
		Map taxClass = (Map) entry.get("e_taxclass");
		if(taxClass.get("number") == null && taxClass.get("name") == null){
			throw new KDBizException(ResManager.loadKDString("请补充税收分类。", "ArInvoiceBillImportHelper_5", "fi-ar-formplugin"));
		}
	}

	/**
	 * @Description: 移除表头不需要导入的字段
	 **/
	private final List<String> headRemoveFields() {
		// Head totals and quotation are derived in afterImportData, and associatedamt is also
		// dropped from the source row.
		List<String> headFields = new ArrayList<>(7);
		headFields.add("recamount");
		headFields.add("amount");
		headFields.add("tax");
		headFields.add("reclocalamt");
		headFields.add("localamt");
		headFields.add("associatedamt");
		headFields.add("quotation");
		return headFields;
	}

	/**
	 * @Description: 移除分录行不需要导入的字段
	 **/
	private final List<String> entryRemoveFields() {
		// Write-off balances, actual prices and associated amounts are dropped from each entry;
		// afterImportData resets the unverified write-off values and actual prices itself.
		List<String> entryFields = new ArrayList<>(6);
		entryFields.add("e_verifiedwriteoffamt");
		entryFields.add("e_unverifiedwriteoffamt");
		entryFields.add("e_verifiedwriteoffqty");
		entryFields.add("e_unverifiedwriteoffqty");
		entryFields.add("e_actunitprice");
		entryFields.add("e_acttaxunitprice");
		entryFields.add("e_associatedamt");
		return entryFields;
	}
}
