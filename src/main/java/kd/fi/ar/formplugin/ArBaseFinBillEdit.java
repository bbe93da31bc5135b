/*
 * Drives the edit form of an accounts-receivable financial bill: it answers lifecycle events (new,
 * load, bind, copy), field changes, clicks, toolbar items and operations on one bill model with an
 * "entry" detail grid and a "planentity" plan grid. Price, quantity, tax and discount edits go
 * through a tax-inclusive or tax-exclusive price calculator and a local-currency calculator, which
 * rewrite each row's amounts and open balances; calculatorHeadAmt then sums the rows into the
 * header. Opening-balance ("period") mode comes from the show parameter and is cached as a string
 * in the page cache, so cacheIsPeriod must run before any isPeriod check. Shared state: the
 * changed flag blocks recursive recalculation, isOnlyExit makes fillToolBar leave every managed
 * button hidden, and init is an initialisation helper built lazily for the bill's org. Write-off
 * requests are checked in beforeDoOperation and can be cancelled there.
 */
package kd.fi.ar.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.BillTypeEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.org.api.IOrgService;
import kd.bos.org.service.OrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.enums.DiscountModeEnum;
import kd.fi.ar.helper.SystemParameterHelper;
import kd.fi.ar.util.DateUtils;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.TaxUnitPriceCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.consts.BillTypeConsts;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.ArApCorebillHelper;
import kd.fi.arapcommon.helper.ArApSettleTypeHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.MaterialFilterHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.intertax.InterTaxGTEHelper;
import kd.fi.arapcommon.service.EditInBulkService;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.ViewUtils;

@Deprecated
public class ArBaseFinBillEdit extends ArBaseEdit
{
	/**
	 * Re-entry guard for entryAmount: it is false while a row is being recalculated, so the price,
	 * tax and discount writes made then don't start another recalculation; the finally block in
	 * entryAmount always restores it.
	 */
	private boolean changed = true;
	/**
	 * Set when no org is available, the org's initialisation is missing, or the period checks
	 * fail; fillToolBar then returns after hiding its buttons, leaving the bill with no save,
	 * submit or audit actions.
	 */
	private boolean isOnlyExit = false;
	/**
	 * Built only when null in most methods, so it keeps the org it was first built for;
	 * afterBindData replaces it for pushed bills, and afterPush uses its own local helper instead.
	 */
	private InitHelper init;

	/**
	 * A row counts as filled in isAllRowEmpty as soon as any one of these four entry fields has a
	 * value.
	 */
	private String[] checkFields = new String[] { "e_material", "e_measureunit", "e_expenseitem", "e_quantity" };
	/**
	 * Header amounts that clearEntry resets to zero after the detail grid is emptied.
	 */
	private static final String[] fields =
			{ "recamount", "amount", "tax", "unverifyamount", "unsettleamount" };
	/**
	 * Header fields redrawn after calculateRowAmt, because values written between beginInit and
	 * endInit are not pushed to the view by themselves.
	 */
	private static final String[] HEAD = { "recamount", "reclocalamt", "amount", "localamt", "unverifyamount", "tax",
			"unsettleamount", "unsettlelocalamt" };
	/**
	 * Entry fields redrawn for each recalculated row by calculateRowAmt and entryRecAmountChanged.
	 */
	private static final String[] ENTRY = { "e_unitprice", "taxrateid", "e_taxunitprice", "e_discountamount",
			"e_discountlocalamt", "e_actunitprice", "e_acttaxunitprice", "e_tax", "e_amount", "e_localamt",
			"e_recamount", "e_reclocalamt", "e_verifiedqty", "e_unverifyqty", "e_verifiedamt", "e_unverifyamt",
			"e_lockedamt", "e_unlockamt", "e_settledamt", "e_settledlocalamt", "e_unsettleamt",
			"e_unsettlelocalamt", "e_confirmedamt","e_unconfirmamt","e_invoicedamt","e_uninvoicedamt" };
	/**
	 * Plan-grid fields redrawn for every plan row after any recalculation, since header totals can
	 * change them.
	 */
	private static final String[] PLANENTITY = { "planpricetax", "planpricetaxloc", "planlockedamt", "unplanlockamt",
			"plansettledamt", "plansettledlocamt", "unplansettleamt", "unplansettlelocamt"};

	/**
	 * Adds the F7 selection filters for bill type and material, the material-version filter, and
	 * the click and toolbar listeners used by click and itemClick.
	 */
	@Override
	public void registerListener(EventObject e)
	{
		super.registerListener(e);
		BillTypeEdit billType = this.getControl("billtype");
		billType.addBeforeF7SelectListener(beforeF7SelectEvent ->
		{
			// In opening-balance mode the bill-type list leaves out the type with number
			// arfin_borrowar_BT_S.
			if (isPeriod())
			{
				ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				QFilter qFilter = new QFilter("number", "<>", "arfin_borrowar_BT_S");
				showParameter.getListFilterParameter().setFilter(qFilter);
			}
		});
		
		BasedataEdit materialF7 = this.getControl("e_material");
		materialF7.addBeforeF7SelectListener(evt ->
		{
			// The material filter depends on the selected bill type; with no bill type chosen the
			// list opens without an extra filter.
			DynamicObject billtype = (DynamicObject) this.getModel().getValue("billtype");
			if (ObjectUtils.isEmpty(billtype))
			{
				return;
			}
			QFilter filter;
			// Standard bill types allow the material types given by MaterialFilterHelper, the
			// arfin_sersal_BT_S type allows only type "9", and every other type allows only "7".
			if("arfin_standard_BT_S".equals(billtype.getString("number")))
			{
				filter = new QFilter("materialtype","in", MaterialFilterHelper.getMaterialTypes());
			}
			else if("arfin_sersal_BT_S".equals(billtype.getString("number"))){
				filter = new QFilter("materialtype","=","9");
			}
			else {
				filter = new QFilter("materialtype","=","7");
			}
			ListFilterParameter parameter =
					((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
			// The filter is added to the existing QFilters list rather than replacing it, so
			// filters set elsewhere stay in force.
			parameter.getQFilters().add(filter);
		});
		
		this.filterMaterialVersion();

		this.addClickListeners("e_corebillno");
		this.addItemClickListeners("advcontoolbarap");
	}

	private void filterMaterialVersion()
	{
		BasedataEdit materialVersionF7 = this.getControl("e_materialversion");
		BaseDataHelper.filterMaterialVersion(this.getModel(), materialVersionF7, "ar");
	}

	/**
	 * Only a click on the e_corebillno field is handled here; other keys fall through to the base
	 * class only.
	 */
	@Override
	public void click(EventObject evt)
	{
		super.click(evt);
		Control c = (Control) evt.getSource();
		String key = c.getKey().toLowerCase();
		switch (key)
		{
		case "e_corebillno":
			this.corebillShowF7();
			break;
		default:
			break;
		}
	}

	private void corebillShowF7()
	{
		// Uses the grid's current row, so the core-bill picker opens for whichever row has focus;
		// closedCallBack sends the "coreBill" result back to the grid.
		int currrow = this.getModel().getEntryCurrentRowIndex("entry");
		String corebilltype = (String) this.getModel().getValue("e_corebilltype", currrow);
		ArApCorebillHelper.showCoreBillF7(corebilltype, this.getView(), this.getPluginName());
	}

	/**
	 * Sends each dialog result by its action id: core-bill picks fill the grid, a closed transfer
	 * dialog refreshes the bill, and bulk-edit results are merged and recalculated.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e)
	{
		super.closedCallBack(e);
		String id = e.getActionId();
		Object returnData = e.getReturnData();
		if ("coreBill".equals(id))
		{
			ArApCorebillHelper.closeCoreBillF7(this.getModel(), "entry", returnData);
		}
		else if ("transfer".equals(id))
		{
			this.getView().invokeOperation("refresh");
		}
		else if ("editinbulk".equals(id))
		{
			// The bulk-edit dialog returns a map holding the edited rows under "entrys" and, under
			// "srcEntryRowMap", lists of row numbers keyed by strings; an empty or null map leaves
			// the bill unchanged.
			Map<String, Object> returnMap = (Map<String, Object>) returnData;
			if (ObjectUtils.isEmpty(returnMap))
			{
				return;
			}

			DynamicObjectCollection returnEntrys = (DynamicObjectCollection) returnMap.get("entrys");
			Map<String, List<Integer>> srcEntryRowMap = (Map<String, List<Integer>>) returnMap.get("srcEntryRowMap");
			EditInBulkService editInBulkService =
					new EditInBulkService(this.getView(), this.getPluginName());
			// 返回填充引用收入明细行数据
			editInBulkService.returnFillParent(returnEntrys, srcEntryRowMap);
			// 重新执行计算
			this.calculateRowAmt(this.getModel(), -1);
			// 引用明细的最后一行数据需要尾差计算
			DynamicObject basecurrency = (DynamicObject) this.getModel().getValue("basecurrency");
			// The last-row adjustment uses the base currency's amount precision and the header
			// exchange rate, after every row has been recalculated and before calculatorHeadAmt
			// sums the header from the adjusted rows.
			int localprecision = basecurrency.getInt("amtprecision");
			BigDecimal rate = (BigDecimal) this.getModel().getValue("exchangerate");
			editInBulkService.calculateLastRow(returnEntrys, srcEntryRowMap, rate, localprecision);
			this.calculatorHeadAmt();
			// The page-cache flag makes afterPush skip its full recalculation, which would
			// otherwise overwrite the bulk-edit results.
			this.getPageCache().put("iseditinbulk", "true");
			this.getView().updateView();
		}
	}

	/**
	 * A new bill gets defaults only once the show parameter is initialised; the period flag is
	 * cached first because createNewModel reads it through isPeriod.
	 */
	@Override
	public void afterCreateNewData(EventObject e)
	{
		super.afterCreateNewData(e);
		BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
		parameter.getCustomParam("SELECT_ORG_ID");
		if (!parameter.isInitialized())
		{
			return;
		}
		this.cacheIsPeriod();
		this.createNewModel();
	}

	/**
	 * On loading a saved bill, limits the business date by the org's initialisation dates; the org
	 * field must be filled, since its id is read without a null check.
	 */
	@Override
	public void afterLoadData(EventObject e)
	{
		super.afterLoadData(e);
		this.cacheIsPeriod();
		// 获取初始化日期
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		Long orgId = org.getLong("id");
		if (init == null)
		{
			init = new InitHelper(orgId, "ar_init");
		}

		if (!this.isPeriod())
		{
			// Outside period mode the earliest allowed business date is the current period date,
			// or the start date when no current date is set.
			Date currentDate = init.getCurrentDate();
			if (ObjectUtils.isEmpty(currentDate))
			{
				currentDate = init.getStartDate();
			}
			DateEdit bizdate = this.getControl("bizdate");
			bizdate.setMinDate(currentDate);
		}
		else
		{
			// In period mode the latest allowed date is DateUtils.getLastDay of the initialisation
			// start date with argument 1; dates are filled in only when empty, so stored values
			// are kept.
			Date lastDay = DateUtils.getLastDay(init.getStartDate(), 1);
			DateEdit bizdate = this.getControl("bizdate");
			bizdate.setMaxDate(lastDay);

			if (EmptyUtils.isEmpty(this.getModel().getValue("bizdate")))
			{// 兼容单据重复录入的情况
				this.getModel().setValue("bizdate", lastDay);
			}
			if (EmptyUtils.isEmpty(this.getModel().getValue("duedate")))
			{// 兼容单据重复录入的情况
				this.getModel().setValue("duedate", lastDay);
			}

			((FieldEdit) this.getView().getControl("baddebtamt")).setMustInput(
					(Boolean) this.getModel().getValue("isbaddebt"));
		}
	}

	/**
	 * Fills a new bill's defaults from its org: checks initialisation, applies period or normal
	 * date rules, sets orgs, currencies, rate table, settlement type and assistant-account type,
	 * then shows the toolbar; each failure sets isOnlyExit and stops early.
	 */
	protected void createNewModel()
	{
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");

		if (org == null)
		{
			this.getView().showErrorNotification(
					ResManager.loadKDString("没有有权限的结算组织。", "ArBaseFinBillEdit_5", "fi-ar-formplugin"));
			isOnlyExit = true;
			return;
		}

		// The org's primary key is cast straight to long, so it must be a Long value.
		long orgId = (long) org.getPkValue();
		if (init == null)
		{
			init = new InitHelper(orgId, "ar_init");
		}
		if (ObjectUtils.isEmpty(init.getInitId()))
		{
			this.getView().showErrorNotification(ResManager.loadKDString("请维护%s组织的初始化设置。", "ArBaseFinBillEdit_0", "fi-ar-formplugin",
					org.getLocaleString("name").getLocaleValue()));
			isOnlyExit = true;
			return;
		}
		boolean isFinishInit = init.isFinishInit();
		boolean issure = true;
		if (this.isPeriod())
		{
			this.getModel().setValue("isperiod", Boolean.TRUE);

			// verify4Period fails when the org has finished initialisation, since opening bills
			// are then no longer allowed; verify4NoPeriod always succeeds.
			issure = this.verify4Period(org, isFinishInit);

		}
		else
		{

			issure = this.verify4NoPeriod(org, isFinishInit);

		}
		isOnlyExit = !issure;
		// 按参数 ar_005 控制按钮可见性
		if (SystemParameterHelper.getParameterBoolean(orgId, "ar_005"))
		{
			this.getView().setVisible(Boolean.FALSE, "bar_cfmrec");
		}
		else
		{
			this.getView().setVisible(Boolean.TRUE, "bar_cfmrec");
		}

		// Reloads the org from the cache by its type so its fisbankroll and fissale flags can be
		// read; each flag that is set makes this org the receiving or sales org.
		org = (DynamicObject) BusinessDataServiceHelper.loadSingleFromCache(orgId, org.getDynamicObjectType());
		if (org.getBoolean("fisbankroll"))
		{
			this.getModel().setValue("recorg", orgId);
		}
		if (org.getBoolean("fissale"))
		{
			this.getModel().setValue("salesorg", orgId);
		}
		// Transaction and base currency both start as the org's standard currency, so a new bill
		// begins in local currency.
		DynamicObject cur = init.getStandardCurrency();
		this.setValue(this.getModel(), "currency", cur);
		this.setValue(this.getModel(), "basecurrency", cur);
		this.getModel().setValue("exratetable", init.getExrateTable().getPkValue());

		// A default settlement type of 0 means none is configured; otherwise it goes to the header
		// and to plan row 0, which must already exist.
		long settleTypeId = ArApSettleTypeHelper.getDefaultSettleType();
		if (settleTypeId != 0L)
		{
			this.getModel().setValue("settlementtype", settleTypeId);
			this.getModel().setValue("plansettletype", settleTypeId, 0);
		}
		// 根据业务类型设置辅助类型
		this.biztypeChanged();

		this.fillToolBar();
	}

	/**
	 * Only the first ChangeData of the event is read, so row index, old and new value come from
	 * the first changed row. Cases that return early also skip the tax-entry helper call at the
	 * end.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e)
	{
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		Object oldValue = changeData[0].getOldValue();
		Object newValue = changeData[0].getNewValue();
		int index = changeData[0].getRowIndex();

		IDataModel m = this.getModel();
		int entryRowCount = m.getEntryRowCount("entry");
		switch (key)
		{
		case "org":
			boolean issure = this.verifyInitData(this.isPeriod());
			isOnlyExit = !issure;
			break;
		case "exratedate":
			// An emptied rate date is reset to now and the handler returns; the new date then
			// triggers the rate update.
			if(Objects.isNull(newValue))
			{
				this.getModel().setValue("exratedate",new Date());
				return;
			}
			this.updateExchangeRate();
			break;
		case "exratetable":
			if(!ObjectUtils.isEmpty(newValue))
			{
				this.updateExchangeRate();
			}else{
				this.getModel().setValue("exratetable", oldValue);
			}
			break;
		case "currency":
			if(newValue == null){
				this.getModel().setValue("currency",oldValue);
				return ;
			}
			// When no currency was set before there is no old precision to compare, so prices and
			// rate stay as they are.
			if (ObjectUtils.isEmpty(oldValue))
			{
				return;
			}
			int o = ((DynamicObject) oldValue).getInt("priceprecision");
			int n = ((DynamicObject) newValue).getInt("priceprecision");
			// Prices are cut down (RoundingMode.DOWN) only when the new currency has fewer price
			// decimals: with 4 old and 2 new decimals, 12.3456 becomes 12.34.
			if (o > n)
			{
				for (int i = 0; i < entryRowCount; i++)
				{
					initPrice(m, o, n, i);
				}
			}
			this.updateExchangeRate();
			break;
		case "exchangerate":
			// A new exchange rate changes every row's local amounts, so all rows (index -1) are
			// recalculated.
			this.calculateRowAmt(m, -1);
			break;
		case "e_material":
			this.materialChanged((DynamicObject) newValue, changeData[0].getRowIndex());
			break;
		case "e_measureunit":
			this.calculateBaseQty(index);
			break;
		// After updating the base quantity this case falls through on purpose, so a quantity
		// change also recalculates the row amounts like the price and discount fields do.
		case "e_quantity":
			this.calculateBaseQty(index);
		case "e_discountmode":
		case "e_discountrate":
		case "e_unitprice":
		case "e_taxrate":
		case "e_taxunitprice":
			// Skipped while entryAmount is already recalculating, which stops its own field writes
			// from starting another recalculation.
			if (changed)
			{
				this.entryAmount(e, newValue, oldValue, index);
			}
			break;
		case "e_ispresent":
			if ((Boolean) newValue)
			{
				this.isPresentChanged(changeData[0].getRowIndex());
			}
			break;
		case "e_recamount":
			// Works on the grid's current row, not the row index from the change set.
			int row = this.getModel().getEntryCurrentRowIndex("entry");
			this.entryRecAmountChanged(row, m);
			this.calculatorHeadAmt();
			break;
		case "e_amount":
			// In foreign-exchange mode the typed amount is kept and the local amount is derived at
			// base-currency precision, HALF_UP: 10.05 at rate 0.5 gives 5.025, which rounds to
			// 5.03.
			if ((Boolean) m.getValue("isfx"))
			{
				DynamicObject baseCurrency = (DynamicObject) m.getValue("basecurrency");
				int precision = baseCurrency.getInt("amtprecision");
				BigDecimal rate = (BigDecimal) m.getValue("exchangerate");
				BigDecimal amt = (BigDecimal) newValue;
				BigDecimal localAmt = amt.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
				m.setValue("e_localamt", localAmt, index);
				m.setValue("e_unverifyamt", amt, index);
			}
			// With isfx set, calculateRowAmt skips the row recalculation for a single row, so the
			// typed amount survives and only header totals and the view are refreshed.
			this.calculateRowAmt(m, index);
			break;
		case "e_tax":
			this.calculateRowAmt(m, index);
			break;
		case "isbaddebt":
			// Clearing the bad-debt flag also empties the bad-debt amount; the amount field is
			// required and editable only while the flag is set.
			boolean isBaddebt = (Boolean) newValue;
			if (!isBaddebt)
			{
				this.getModel().setValue("baddebtamt", null);
			}
			((FieldEdit) this.getView().getControl("baddebtamt")).setMustInput(isBaddebt);
			ViewUtils.setEnable(this, isBaddebt, "baddebtamt");
			break;
		case "recamount":
			this.recAmountChanged();
			break;
		case "asstact":
		{
			String asstactType = (String) m.getValue("asstacttype");
			DynamicObject asstact = (DynamicObject) m.getValue("asstact");
			// An empty assistant account, or one whose settlement type resolves to 0, leaves the
			// header settlement type unchanged.
			if (ObjectUtils.isEmpty(asstact))
			{
				return;
			}

			// 按往来户获取结算方式赋值
			long asstactSettleTypeId = ArApSettleTypeHelper.getAsstactSettleType(asstactType, asstact.getLong("id"));
			if (asstactSettleTypeId == 0L)
			{
				return;
			}
			m.setValue("settlementtype", asstactSettleTypeId);
			break;
		}
		case "settlementtype":
		{
			DynamicObject headSettleType = (DynamicObject) m.getValue("settlementtype");
			if (ObjectUtils.isEmpty(headSettleType))
			{
				return;
			}
			// The header settlement type is copied to every plan row, overwriting any row-level
			// choice.
			int planCount = m.getEntryRowCount("planentity");
			for (int j = 0; j < planCount; j++)
			{
				m.setValue("plansettletype", headSettleType.getLong("id"), j);
			}
			break;
		}
		}

		// Runs after the switch for every property change except those cases that returned early.
		InterTaxGTEHelper interTaxGTEHelper = new InterTaxGTEHelper(this.getView(), e);
		interTaxGTEHelper.propertyChanged_taxentry();
	}

	/**
	 * Recalculates one row, or every row when index is -1, then sums the header and redraws the
	 * affected fields.
	 */
	private void calculateRowAmt(IDataModel m, int index)
	{
		// Writes made between beginInit and endInit do not raise field-change handling, so the
		// many row fields set here don't re-enter propertyChanged; the view is redrawn by hand
		// below for the same reason.
		m.beginInit();
		if (index != -1)
		{
			// A single-row call in foreign-exchange mode leaves the row as entered; the all-rows
			// call recalculates regardless of isfx.
			if (!(Boolean) this.getModel().getValue("isfx"))
			{
				calculatorEntryAmt(m, index);
			}
		}
		else
		{
			for (int i = 0; i < m.getEntryRowCount("entry"); i++)
			{
				this.calculatorEntryAmt(m, i);
			}
		}
		m.endInit();
		this.calculatorHeadAmt();

		IFormView v = this.getView();
		if (index != -1)
		{
			for (String e : ENTRY)
			{
				v.updateView(e, index);
			}
		}
		else
		{
			for (int i = 0; i < m.getEntryRowCount("entry"); i++)
			{
				for (String e : ENTRY)
				{
					v.updateView(e, i);
				}
			}
		}

		for (String h : HEAD)
		{
			v.updateView(h);
		}
		for (int i = 0; i < m.getEntryRowCount("planentity"); i++)
		{
			for (String p : PLANENTITY)
			{
				v.updateView(p, i);
			}
		}
	}

	/**
	 * Truncates only the price the user enters by: the tax-inclusive price when isincludetax is
	 * set, otherwise the net price. Writing it goes through propertyChanged, which recalculates
	 * the row from the shortened price.
	 */
	private void initPrice(IDataModel m, int oldPriceprecision, int newPriceprecision, int currentRow)
	{
		boolean includeTax = (boolean) m.getValue("isincludetax");
		if (includeTax)
		{
			BigDecimal oldtaxunitprice = (BigDecimal) m.getValue("e_taxunitprice", currentRow);
			m.setValue("e_taxunitprice", oldtaxunitprice.setScale(newPriceprecision, RoundingMode.DOWN),
					currentRow);
		}
		else
		{
			BigDecimal oldUnitprice = (BigDecimal) (m.getValue("e_unitprice", currentRow));
			m.setValue("e_unitprice", oldUnitprice.setScale(newPriceprecision, RoundingMode.DOWN),
					currentRow);
		}
	}

	// 表头应收金额变化时同步未开票金额
	private void recAmountChanged()
	{
		BigDecimal recAmount = (BigDecimal) this.getModel().getValue("recamount");
		this.getModel().setValue("uninvoicedamt", recAmount);
	}

	// 计算主数量
	private void calculateBaseQty(int rowIndex)
	{
		IDataModel model = this.getModel();
		DynamicObject measureUnit = (DynamicObject) model.getValue("e_measureunit", rowIndex);
		if (measureUnit == null)
		{
			return;
		}
		DynamicObject material = (DynamicObject) model.getValue("e_material", rowIndex);
		if (material == null)
		{
			return;
		}
		DynamicObject baseUnit = (DynamicObject) model.getValue("e_baseunit", rowIndex);
		if (baseUnit == null && (baseUnit = material.getDynamicObject("baseunit")) != null)
		{
			model.setValue("e_baseunit", baseUnit.getPkValue(), rowIndex);
		}
		if (baseUnit == null)
		{
			return;
		}
		long baseUnitID = (long) baseUnit.getPkValue();
		long measureUnitID = (long) measureUnit.getPkValue();
		long materialID = (long) material.getPkValue();
		// The rate converts the row's unit into the material's base unit: with rate 12 and
		// quantity 3, e_baseunitqty becomes 36. A null rate leaves coefficient and base quantity
		// as they were.
		BigDecimal convertRate = UnitConvertHelper.getUnitRateConv(materialID, measureUnitID, baseUnitID);
		BigDecimal quantity = (BigDecimal) model.getValue("e_quantity", rowIndex);
		if (convertRate != null)
		{
			model.setValue("e_unitcoefficient", convertRate, rowIndex);
			if (quantity != null)
			{
				model.setValue("e_baseunitqty", convertRate.multiply(quantity), rowIndex);
			}
		}
		// The unverified quantity follows the quantity whenever a unit, material and base unit are
		// present, even without a conversion rate.
		model.setValue("e_unverifyqty", quantity, rowIndex);
	}

	/**
	 * Validates discount input before the row is recalculated, with the changed flag cleared for
	 * the whole call.
	 */
	private void entryAmount(PropertyChangedArgs e, Object newValue, Object oldValue, int i)
	{
		IDataModel m = this.getModel();
		changed = false;
		try
		{
			if (e.getProperty().getName().equals("e_discountrate") || e.getProperty().getName().equals("e_discountmode"))
			{
				// A negative rate is refused and the previous value written back; in percent mode
				// a rate above 100 is reset to 0 and the row is left uncalculated. With the "null"
				// discount mode the rate is forced to 0 and calculation continues.
				BigDecimal discountrate = (BigDecimal) m.getValue("e_discountrate", i);
				if (discountrate.compareTo(BigDecimal.ZERO) < 0)
				{
					this.getView().showMessage(
							ResManager.loadKDString("请录入大于等于0的数字。", "ArBaseFinBillEdit_2", "fi-ar-formplugin"));
					m.setValue("e_discountrate", oldValue, i);
					return;
				}
				else
				{
					if (DiscountModeEnum.PERCENT.getValue().equals(this.getModel().getValue("e_discountmode"))
							&& discountrate.compareTo(new BigDecimal(100)) > 0)
					{
						this.getView().showMessage(
								ResManager.loadKDString("请输入不超过100的数字。", "ArBaseFinBillEdit_3", "fi-ar-formplugin"));
						m.setValue("e_discountrate", BigDecimal.ZERO, i);
						return;
					}
					else if (DiscountModeEnum.NULL.getValue().equals(this.getModel().getValue("e_discountmode")))
					{
						m.setValue("e_discountrate", BigDecimal.ZERO, i);
					}
				}
			}
			this.calculateRowAmt(m, i);
		}
		finally
		{
			// Restored in finally so early returns and exceptions still re-enable recalculation.
			changed = true;
		}
	}

	/**
	 * Builds a tax-inclusive or tax-exclusive price calculator from quantity, price, tax rate and
	 * discount at the transaction currency's amount precision, wraps it with the exchange rate and
	 * base-currency precision for local amounts, and writes the results back into the row.
	 * Currency and base currency must both be set.
	 */
	protected void calculatorEntryAmt(IDataModel m, int index)
	{
		PriceLocalCalculator localCalculator = null;
		boolean includeTax = (boolean) m.getValue("isincludetax");
		DynamicObject currency = (DynamicObject) m.getValue("currency");
		int precision = currency.getInt("amtprecision");
		DynamicObject basecurrency = (DynamicObject) m.getValue("basecurrency");
		int localprecision = basecurrency.getInt("amtprecision");
		BigDecimal rate = (BigDecimal) m.getValue("exchangerate");
		BigDecimal qty = (BigDecimal) m.getValue("e_quantity", index);
		BigDecimal taxRate = (BigDecimal) m.getValue("e_taxrate", index);
		String discountMode = (String) m.getValue("e_discountmode", index);
		BigDecimal discountRate = (BigDecimal) m.getValue("e_discountrate", index);
		IPriceCalculate calculator = null;
		if (includeTax)
		{
			BigDecimal taxUnitPrice = (BigDecimal) m.getValue("e_taxunitprice", index);
			calculator = new TaxUnitPriceCalculator(qty, taxUnitPrice, taxRate, discountMode, discountRate, precision);
		}
		else
		{
			BigDecimal unitPrice = (BigDecimal) m.getValue("e_unitprice", index);
			calculator = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate, precision);
		}
		localCalculator = new PriceLocalCalculator(calculator, rate, localprecision);
		localCalculator.calculate();
		resetEntryProp(m, localCalculator, index);
	}

	/**
	 * Besides prices, amounts and tax, resets the row's open balances to the full new totals:
	 * unverified and unconfirmed take the net amount, unlocked, unsettled and uninvoiced take the
	 * price-tax total, and the unverified quantity takes the quantity. Any earlier progress held
	 * in these fields is therefore overwritten.
	 */
	private void resetEntryProp(IDataModel m, PriceLocalCalculator localCalculator, int index)
	{
		m.setValue("e_taxunitprice", localCalculator.getTaxunitprice(), index);
		m.setValue("e_actunitprice", localCalculator.getActunitprice(), index);
		m.setValue("e_acttaxunitprice", localCalculator.getActtaxunitprice(), index);
		BigDecimal amount = localCalculator.getAmount();
		m.setValue("e_amount", amount, index);
		m.setValue("e_localamt", localCalculator.getAmountlocal(), index);
		m.setValue("e_tax", localCalculator.getTax(), index);
		m.setValue("e_discountamount", localCalculator.getDiscountamount(), index);
		BigDecimal recamount = localCalculator.getPricetaxtotal();
		m.setValue("e_recamount", recamount, index);
		BigDecimal reclocalamt = localCalculator.getPricetaxtotallocal();
		m.setValue("e_reclocalamt", reclocalamt, index);
		m.setValue("e_unverifyamt", amount, index);
		m.setValue("e_unlockamt", recamount, index);
		m.setValue("e_unsettleamt", recamount, index);
		m.setValue("e_unsettlelocalamt", reclocalamt, index);

		m.setValue("e_unitprice", localCalculator.getUnitprice(), index);
		m.setValue("e_unconfirmamt",amount,index);
		m.setValue("e_discountlocalamt",localCalculator.getDiscountamountlocal(),index);
		m.setValue("e_unverifyqty",m.getValue("e_quantity",index),index);
		m.setValue("e_uninvoicedamt",recamount,index);
	}

	/**
	 * Sums ten entry fields over all rows into the header; with no rows every total is zero. Each
	 * entry value must be non-null, since BigDecimal.add does not accept null. Rows with
	 * receivable amounts 113 and 226 give a header recamount of 339.
	 */
	protected void calculatorHeadAmt()
	{
		IDataModel model = this.getModel();
		int count = model.getEntryRowCount("entry");
		BigDecimal recamount = BigDecimal.ZERO;
		BigDecimal reclocalamt = BigDecimal.ZERO;
		BigDecimal amount = BigDecimal.ZERO;
		BigDecimal localamt = BigDecimal.ZERO;
		BigDecimal unverifyamount = BigDecimal.ZERO;
		BigDecimal tax = BigDecimal.ZERO;
		BigDecimal unsettleamount = BigDecimal.ZERO;
		BigDecimal unsettlelocalamt = BigDecimal.ZERO;
		BigDecimal invoicedamt = BigDecimal.ZERO;
		BigDecimal uninvoicedamt = BigDecimal.ZERO;
		for (int i = 0; i < count; i++)
		{
			recamount = recamount.add((BigDecimal) model.getValue("e_recamount", i));
			reclocalamt = reclocalamt.add((BigDecimal) model.getValue("e_reclocalamt", i));
			amount = amount.add((BigDecimal) model.getValue("e_amount", i));
			localamt = localamt.add((BigDecimal) model.getValue("e_localamt", i));
			unverifyamount = unverifyamount.add((BigDecimal) model.getValue("e_unverifyamt", i));
			tax = tax.add((BigDecimal) model.getValue("e_tax", i));
			unsettleamount = unsettleamount.add((BigDecimal) model.getValue("e_unsettleamt", i));
			unsettlelocalamt = unsettlelocalamt.add((BigDecimal) model.getValue("e_unsettlelocalamt", i));
			invoicedamt = invoicedamt.add((BigDecimal) model.getValue("e_invoicedamt", i));
			uninvoicedamt = uninvoicedamt.add((BigDecimal) model.getValue("e_uninvoicedamt", i));
		}
		model.setValue("unsettleamount", unsettleamount);
		model.setValue("unsettlelocalamt", unsettlelocalamt);
		model.setValue("recamount", recamount);
		model.setValue("reclocalamt", reclocalamt);
		model.setValue("amount", amount);
		model.setValue("localamt", localamt);
		model.setValue("unverifyamount", unverifyamount);
		model.setValue("tax", tax);
		model.setValue("invoicedamt",invoicedamt);
		model.setValue("uninvoicedamt",uninvoicedamt);
	}

	// 更新汇率
	protected void updateExchangeRate()
	{

		DynamicObject srcCurrency = (DynamicObject) this.getModel().getValue("currency");
		DynamicObject destCurrency = (DynamicObject) this.getModel().getValue("basecurrency");
		DynamicObject exratetable = (DynamicObject) this.getModel().getValue("exratetable");

		// Needs currency, base currency and rate table; if any is missing neither visibility nor
		// rate is touched.
		if (destCurrency == null || srcCurrency == null || exratetable == null)
		{
			return;
		}
		// Local-amount fields are shown or hidden before the rate lookup, so a currency change
		// updates the layout even when no rate is found.
		this.setLocalAmt();
		Date exratedate = (Date) this.getModel().getValue("exratedate");
		BigDecimal exchangeRate = BaseDataHelper.getExchangeRate((Long) exratetable.getLong("id"),
				(Long) srcCurrency.getLong("id"), (Long) destCurrency.getLong("id"), exratedate);
		// The looked-up rate is written even when it is null, and only then is the error shown.
		this.getModel().setValue("exchangerate", exchangeRate);

		if( exchangeRate == null )
		{
			// 汇率为空提示错误
			this.getView().showErrorNotification( ResManager.loadKDString( "请补充该结算币的“汇率”。",
					"ArBaseFinBillEdit_4", "fi-ar-formplugin", new Object[]{} ) );
			return;
		}
	}

	/**
	 * Local-currency amount fields are shown only when transaction and base currency have
	 * different ids; with one currency they would repeat the transaction amounts.
	 */
	private void setLocalAmt()
	{

		DynamicObject srcCurrency = (DynamicObject) this.getModel().getValue("currency");
		DynamicObject destCurrency = (DynamicObject) this.getModel().getValue("basecurrency");
		if (destCurrency == null || srcCurrency == null)
		{
			return;
		}
		this.getView().setVisible(!srcCurrency.get("id").equals(destCurrency.get("id")),
				new String[] { "localamt", "reclocalamt", "unsettlelocalamt", "e_discountlocalamt", "e_reclocalamt",
						"e_settledlocalamt", "e_unsettlelocalamt", "plansettledlocamt", "unplansettlelocamt","planpricetaxloc", "e_localamt"});

	}

	/**
	 * Returns true when the grid has no rows or no row has any of the checkFields filled.
	 */
	protected boolean isAllRowEmpty()
	{
		int entryCount = this.getModel().getEntryRowCount("entry");
		for (int i = 0; i < entryCount; i++)
		{
			for (String checkFieldKey : checkFields)
			{
				Object checkField = this.getModel().getValue(checkFieldKey, i);
				if (!this.isEmpty(checkField))
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * The bill type must be set; the other-receivable type uses users as the assistant-account
	 * type, and every other type uses customers.
	 */
	protected void biztypeChanged()
	{
		DynamicObject billTypeObj = (DynamicObject) this.getModel().getValue("billtype");
		if (BillTypeConsts.ARFIN_OTR == billTypeObj.getLong("id"))
		{
			this.getModel().setValue("asstacttype", "bos_user");
		}
		else
		{
			this.getModel().setValue("asstacttype", "bd_customer");
		}

	}

	/**
	 * A cleared material leaves the row's unit, spec and tax fields as they were.
	 */
	protected void materialChanged(DynamicObject newValue, int row)
	{
		if (newValue == null)
		{
			return;
		}
		this.getModel().setValue("e_spectype", newValue.getString("modelnum"), row);
		// When the material has a base unit, both row units become that unit with coefficient 1
		// and base quantity 1; setting e_measureunit also runs calculateBaseQty through
		// propertyChanged.
		if (newValue.getDynamicObject("baseunit") != null)
		{
			this.getModel().setValue("e_baseunit",
					newValue.getDynamicObject("baseunit").getPkValue(), row);
			this.getModel().setValue("e_measureunit",
					newValue.getDynamicObject("baseunit").getPkValue(), row);
			this.getModel().setValue("e_baseunitqty", Integer.valueOf(1), row);
			this.getModel().setValue("e_unitcoefficient", Integer.valueOf(1), row);
		}
		if (newValue.getDynamicObject("taxrate") != null)
		{
			Object taxrateId = newValue.getDynamicObject("taxrate").getPkValue();
			IDataModel model = this.getModel();
			model.setValue("taxrateid", taxrateId, row);
		}

	}

	/**
	 * A gift row gets a zero unit price; that write recalculates the row through propertyChanged,
	 * and the grid is then redrawn.
	 */
	protected void isPresentChanged(int row)
	{
		IDataModel m = this.getModel();
		BigDecimal ZERO = BigDecimal.ZERO;
		m.setValue("e_unitprice", ZERO, row);
		this.getView().updateView("entry");
	}

	protected void clearEntry()
	{
		// Leaves exactly one blank row at position 0 and zeroes the header amounts in fields.
		this.getModel().deleteEntryData("entry");
		this.getModel().insertEntryRow("entry", 0);
		for (String fieldKey : fields)
		{
			this.getModel().setValue(fieldKey, BigDecimal.ZERO);
		}
	}

	/**
	 * Runs after data is bound to the view for every open: refreshes the period flag, toolbar and
	 * local-amount visibility, rechecks initialisation for pushed bills, sets up write-off and
	 * invoice-sourced locking, and finishes pushed bills in afterPush.
	 */
	@Override
	public void afterBindData(EventObject e)
	{
		super.afterBindData(e);
		this.cacheIsPeriod();
		this.fillToolBar();
		this.setLocalAmt();
		boolean isBotpNew = this.isBotpNew();
		boolean isPeriod = this.isPeriod();
		if (isBotpNew)
		{
			// For a pushed bill the period flag comes from the org: a finished initialisation
			// forces normal mode, otherwise the bill's own isperiod value is kept, and the result
			// is written back before the init checks run.
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			init = new InitHelper(org.getLong("id"), "ar_init");
			if (init.isFinishInit())
			{
				isPeriod = false;
			}
			else
			{
				isPeriod = (boolean) this.getModel().getValue("isperiod");
			}

			this.getModel().setValue("isperiod", isPeriod);
			this.verifyInitData(isPeriod);
		}
		if (!isPeriod)
		{
			this.writeOff();

			String srcBillType = (String) getModel().getValue("sourcebilltype");
			// A bill sourced from an invoice becomes read-only except payproperty, settlementtype
			// and remark, with row-editing buttons disabled; isfx is enabled again afterwards.
			if(Objects.equals("invoice",srcBillType))
			{
				Set<String> fields = getModel().getDataEntityType().getAllFields().keySet();
				fields.remove("payproperty");
				fields.remove("settlementtype");
				fields.remove("remark");
				ViewUtils.setEnable(this,false,fields.toArray(new String[fields.size()]));
				ViewUtils.setEnable(this,false,"newentry","deleteentry","moveentryup",
						"moveentrydown","advconbaritemap","advconbaritemap1","moveentryup1","moveentrydown1");
				ViewUtils.setEnable(this,true,"isfx");
			}
		}
		String sourcebilltype = (String) this.getModel().getValue("sourcebilltype");
		// Pushed bills get the extra defaults unless their source is another bill of the same
		// entity.
		if (this.isBotpNew() && !"ar_finarbill".equals(sourcebilltype))
		{
			this.afterPush();
		}
	}

	/**
	 * Fills defaults for a pushed bill: due date from business date, base currency and receiving
	 * org from the org, then a full recalculation unless a bulk edit already filled the rows.
	 */
	private void afterPush()
	{
		IDataModel m = this.getModel();
		if (EmptyUtils.isEmpty(m.getValue("duedate")))
		{// 兼容单据重复录入的情况
			m.setValue("duedate", m.getValue("bizdate"));
		}

		DynamicObject org = (DynamicObject) m.getValue("org");
		Long orgId = org.getLong("id");
		InitHelper init = new InitHelper(orgId, "ar_init");
		// Without an initialisation record the bill cannot be kept, so save and submit are hidden
		// and nothing else is filled.
		if (ObjectUtils.isEmpty(init.getInitId()))
		{
			this.getView().showErrorNotification(ResManager.loadKDString("请维护结算组织的初始化设置。", "ArBaseFinBillEdit_10", "fi-ar-formplugin"));
			this.getView().setVisible(Boolean.FALSE, "bar_save", "bar_submit");
			return;
		}
		m.setValue("basecurrency", init.getStandardCurrency());
		IOrgService orgService = new OrgService();
		// The receiving org is looked up as a business org of type "08" for the bill's org and set
		// only when one is found.
		DynamicObject recorg = orgService.getBizOrg(orgId, "08");
		if (!ObjectUtils.isEmpty(recorg))
		{
			m.setValue("recorg", recorg.getPkValue());
		}
		String iseditinbulk = this.getPageCache().get("iseditinbulk");
		if(!"true".equals(iseditinbulk))
		{//走单据体编辑批量选择不需重新计算
			this.calculateRowAmt(m,-1);
		}
	}

	/**
	 * Hides every managed button, then shows back only those allowed by the bill status and period
	 * flag; when isOnlyExit is set they all stay hidden. billstatus must be non-null.
	 */
	private void fillToolBar()
	{
		this.getView().setVisible(Boolean.FALSE, new String[] { "bar_new", "bar_save", "bar_submit", "bar_unsubmit",
				"bar_submitandnew", "bar_del", "bar_audit", "bar_unaudit", "bar_generatevoucher", "bar_track" });
		if (this.isOnlyExit)
		{
			return;
		}
		this.getView().setVisible(Boolean.TRUE, "bar_track");
		String billStatus = this.getModel().getDataEntity().getString("billstatus");
		if (billStatus.equals(BillStatusEnum.SAVE.getValue()))
		{
			this.getView().setVisible(Boolean.TRUE,
					new String[] { "bar_save", "bar_submit", "bar_del" });

		}
		else if (billStatus.equals(BillStatusEnum.SUBMIT.getValue()))
		{
			// Opening-balance bills cannot be audited from this form, so bar_audit is shown only
			// for normal bills.
			if (!(boolean) this.getModel().getValue("isperiod"))
			{
				this.getView().setVisible(Boolean.TRUE,
						new String[] { "bar_submit", "bar_unsubmit", "bar_audit" });

			}
			else
			{
				this.getView().setVisible(Boolean.TRUE, new String[] { "bar_submit", "bar_unsubmit" });
			}
		}
		else if (billStatus.equals(BillStatusEnum.AUDIT.getValue()))
		{
			this.getView().setVisible(Boolean.TRUE, new String[] { "bar_generatevoucher" });
			if (!(boolean) this.getModel().getValue("isperiod"))
			{
				this.getView().setEnable(Boolean.TRUE, new String[] { "bar_unaudit" });
				this.getView().setVisible(Boolean.TRUE, new String[] { "bar_unaudit" });
			}
			// A bill created by write-off never shows unaudit, even when the normal rule above
			// shows it.
			if ((boolean) this.getModel().getValue("iswrittenoff"))
			{// 红冲过的数据，隐藏反审核按钮
				this.getView().setVisible(Boolean.FALSE, "bar_unaudit");
			}
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			// 按参数 ar_005 控制按钮可见性
			if (SystemParameterHelper.getParameterBoolean((long) org.getPkValue(), "ar_005"))
			{
				this.getView().setVisible(Boolean.FALSE, "crmrec");
			}
		}
	}

	/**
	 * Handles the bad-debt, settlement-record and bulk-edit toolbar items.
	 */
	@Override
	public void itemClick(ItemClickEvent evt)
	{
		super.itemClick(evt);
		String key = evt.getItemKey();
		if ("tblloss".equals(key))
		{
			// Bad-debt loss is offered only when the unlocked amounts summed over all rows exceed
			// zero; rows of 50 and -50 sum to 0 and give the tip instead.
			BigDecimal sumAmt = BigDecimal.ZERO;
			DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
			for (DynamicObject entry : entrys)
			{
				sumAmt = sumAmt.add(entry.getBigDecimal("e_unlockamt"));
			}
			if (sumAmt.compareTo(BigDecimal.ZERO) > 0)
			{
				FormShowParameter parameter = new FormShowParameter();
				parameter.getOpenStyle().setShowType(ShowType.Modal);
				parameter.setFormId("ar_baddebtconfirm");
				parameter.getCustomParams().put("pk", getModel().getDataEntity().getPkValue());
				this.getView().showForm(parameter);
			}
			else
			{
				this.getView().showTipNotification(ResManager.loadKDString("未锁定金额大于0时，允许坏账损失。",
						"ArBaseFinBillEdit_8", "fi-ar-formplugin"));
			}
		}
		if ("viewsettle".equals(key))
		{
			Object primaryKey = getModel().getDataEntity().getPkValue();
			QFilter notArTrans = new QFilter("settlerelation", "<>", SettleRelationEnum.ARTRANSFER.getValue());
			// Settlement records exist when this bill is the main bill, or appears in a record's
			// entries with a relation other than ARTRANSFER; the nested and() binds only to the
			// entry condition.
			boolean exists =
					QueryServiceHelper.exists("ar_settlerecord", new QFilter[] { new QFilter("mainbillid", "=", primaryKey)
							.or(new QFilter("entry.billid", "=", primaryKey).and(notArTrans)) });
			if (exists)
			{
				ListShowParameter parameter = new ListShowParameter();
				parameter.setBillFormId("ar_viewsettle");
				parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				parameter.setLookUp(true);
				parameter.setCustomParam("billId", primaryKey);
				parameter.setCustomParam("billEntity", "ar_finarbill");

				getView().showForm(parameter);

			}
			else
			{
				this.getView().showTipNotification(ResManager.loadKDString("暂无结算记录。", "ArBaseFinBillEdit_9", "fi-ar-formplugin"));
			}
		}

		if ("editsettingsinbulk".equals(key))// 编辑结算信息批量
		{
			EditInBulkService editInBulkService = new EditInBulkService(this.getView(), this.getPluginName());
			editInBulkService.showEditSettingsInBulk();
		}
		
		if ("editinbulk".equals(key))// 批量编辑
		{
			// Bulk edit is offered only for tax-inclusive bills; the dialog's result is handled
			// under action id "editinbulk" in closedCallBack.
			boolean includeTax = (boolean) this.getModel().getValue("isincludetax");
			if(includeTax)
			{
				EditInBulkService editInBulkService = new EditInBulkService(this.getView(),this.getPluginName());
				editInBulkService.showEditInBulk();
			}else{
				this.getView().showMessage(
						ResManager.loadKDString("不含税场景暂不支持，标准产品充分调研后再支持。", "ArBaseFinBillEdit_19", "fi-ar-formplugin"));
			}
		}
	}

	/**
	 * Updates totals, toolbar and related views after an operation has run.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args)
	{
		super.afterDoOperation(args);
		String key = args.getOperateKey();
		switch (key)
		{
		case "deleteentry":
			this.calculatorHeadAmt();
			break;
		case "save":
		case "submit":
		case "unsubmit":
		case "audit":
		case "unaudit":
			this.fillToolBar();
			break;
		case "transfer":
			// A successful transfer opens the credit-transfer dialog for the successful bill ids;
			// its close callback id "transfer" makes closedCallBack refresh this bill.
			if (args.getOperationResult().isSuccess())
			{
				FormShowParameter fsp = new FormShowParameter();
				fsp.setFormId("ar_transferofcredit");
				fsp.getOpenStyle().setShowType(ShowType.Modal);
				fsp.setCustomParam("billIds", args.getOperationResult().getSuccessPkIds());
				CloseCallBack closeCallBack = new CloseCallBack(this, "transfer");
				fsp.setCloseCallBack(closeCallBack);
				this.getView().showForm(fsp);
			}
			break;
		}
		if (Objects.equals(key, "unaudit"))
		{
			this.getView().invokeOperation("refresh");
		}
		boolean isWrittenOff = (boolean) this.getModel().getValue("iswrittenoff");
		// After saving a write-off bill, this form and its parent are refreshed, the dirty flag is
		// cleared and the special save button hidden; the form must have a parent view.
		if (Objects.equals(key, "save") && isWrittenOff)
		{
			this.getView().invokeOperation("refresh");
			this.getModel().setDataChanged(false);
			this.getView().setVisible(Boolean.FALSE, "bar_save4writeoff");
			IFormView parentView = this.getView().getParentView();
			parentView.invokeOperation("refresh");
			this.getView().sendFormAction(this.getView().getParentView());
		}
		
		InterTaxGTEHelper interTaxGTEHelper = new InterTaxGTEHelper(this.getView(), key);
		interTaxGTEHelper.afterDoOperation();
	}

	/**
	 * A copied bill starts unsettled and unverified: header and row open balances are reset to the
	 * full copied amounts without recalculating prices, then initialisation is checked again.
	 */
	@Override
	public void afterCopyData(EventObject e)
	{
		super.afterCopyData(e);
		this.cacheIsPeriod();
		IBillModel model = (IBillModel) this.getModel();
		BigDecimal recAmount = (BigDecimal) model.getValue("recamount");
		BigDecimal recLocalAmount = (BigDecimal) model.getValue("reclocalamt");
		model.setValue("settlestatus", "unsettle");
		model.setValue("verifystatus", "unverify");
		model.setValue("unsettleamount", recAmount);
		model.setValue("unsettlelocalamt", recLocalAmount);
		model.setValue("unverifyamount", model.getValue("amount"));
		int count = model.getEntryRowCount("entry");
		for (int i = 0; i < count; i++)
		{
			BigDecimal e_recAmount = (BigDecimal) model.getValue("e_recamount", i);
			BigDecimal e_recLocalAmount = (BigDecimal) model.getValue("e_reclocalamt", i);
			BigDecimal e_quantity = (BigDecimal) model.getValue("e_quantity", i);
			model.setValue("e_unverifyqty", e_quantity, i);
			model.setValue("e_unverifyamt", model.getValue("e_amount", i), i);
			model.setValue("e_unlockamt", e_recAmount, i);
			model.setValue("e_unconfirmamt",model.getValue("e_amount",i),i);
			model.setValue("e_uninvoicedamt", e_recAmount, i);
			model.setValue("e_unsettleamt", e_recAmount, i);
			model.setValue("e_unsettlelocalamt", e_recLocalAmount, i);
		}
		boolean issure = this.verifyInitData(this.isPeriod());
		isOnlyExit = !issure;
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e)
	{
		super.afterAddRow(e);
	}

	/**
	 * Only the write-off operation is checked here; verifyAccess cancels it when a rule fails.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args)
	{
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String key = operate.getOperateKey();
		if (Objects.equals("writeoff", key))
		{
			/*
			 * 业务定义：下游单据存在未做闭环的关系单据不能进行冲销
			 * 执行校验：1、下游单据的占用案例未做闭环；2、下游单据的占用单据未做闭环
			 */
			verifyAccess(args);
		}
	}

	/**
	 * Returns false and shows an error when the bill has no org; otherwise applies the period or
	 * normal date rules and returns their result.
	 */
	protected boolean verifyInitData(boolean isPeriod)
	{
		boolean flag = true;
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (org == null)
		{
			this.getView()
					.showErrorNotification(ResManager.loadKDString("没有有权限的结算组织。", "ArBaseFinBillEdit_5", "fi-ar-formplugin"));
			flag = false;
			return flag;
		}
		long orgId = (long) org.getPkValue();
		if (init == null)
		{
			init = new InitHelper(orgId, "ar_init");
		}
		boolean isFinishInit = init.isFinishInit();
		if (isPeriod)
		{
			this.getModel().setValue("isperiod", Boolean.TRUE);
			flag = this.verify4Period(org, isFinishInit);
		}
		else
		{
			flag = this.verify4NoPeriod(org, isFinishInit);
		}

		return flag;
	}

	/**
	 * Rejects the bill once the org has finished initialisation; otherwise fixes the business date
	 * to DateUtils.getLastDay of the start date with argument 1, caps the date picker there, and
	 * shows save, submit and submit-and-new.
	 */
	protected boolean verify4Period(DynamicObject org, boolean isFinishInit)
	{
		boolean flag = true;

		if (isFinishInit)
		{
			this.getView().showErrorNotification(ResManager.loadKDString("组织“%s”已经初始化完成，不能新增期初单据。",
					"ArBaseFinBillEdit_6", "fi-ar-formplugin", org.getLocaleString("name").getLocaleValue()));
			return false;
		}
		Date startDate = init.getStartDate();
		Date lastDay = DateUtils.getLastDay(startDate, 1);
		DateEdit bizdate = this.getControl("bizdate");
		bizdate.setMaxDate(lastDay);
		this.getModel().setValue("bizdate", lastDay);
		if (EmptyUtils.isEmpty(this.getModel().getValue("duedate")))
		{// 兼容单据重复录入的情况
			this.getModel().setValue("duedate", lastDay);
		}
		this.getView().setVisible(Boolean.TRUE, new String[] { "bar_save", "bar_submit", "bar_submitandnew" });

		return flag;
	}

	/**
	 * Always returns true. The business date becomes today when today is after the current period
	 * date, otherwise the current period date itself; the due date follows only when empty.
	 */
	protected boolean verify4NoPeriod(DynamicObject org, boolean isFinishInit)
	{
		boolean flag = true;
		Date currentDate = init.getCurrentDate();
		if (ObjectUtils.isEmpty(currentDate))
		{
			currentDate = init.getStartDate();
		}
		DateEdit bizdate = this.getControl("bizdate");
		bizdate.setMinDate(currentDate);
		if (new Date().after(currentDate))
		{
			this.getModel().setValue("bizdate", new Date());
			if (EmptyUtils.isEmpty(this.getModel().getValue("duedate")))
			{// 兼容单据重复录入的情况
				this.getModel().setValue("duedate", new Date());
			}
		}
		else
		{
			this.getModel().setValue("bizdate", currentDate);
			if (EmptyUtils.isEmpty(this.getModel().getValue("duedate")))
			{// 兼容单据重复录入的情况
				this.getModel().setValue("duedate", currentDate);
			}
		}

		this.getView().setVisible(Boolean.TRUE, new String[] { "bar_save", "bar_submit" });
		return flag;
	}

	//单据冲销
	private void writeOff()
	{
		// Only bills that are write-offs, or have been written off, get this layout; all others
		// return at once.
		boolean isWrittenOff = (boolean) this.getModel().getValue("iswrittenoff");
		boolean hadWrittenOff = (boolean) this.getModel().getValue("hadwrittenoff");
		if (!isWrittenOff && !hadWrittenOff)
		{
			return;
		}
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		int status = view.getFormShowParameter().getStatus().getValue();
		// A new write-off bill gets its own save button and today's business date, set inside init
		// so no change handling runs; opened existing bills hide that button.
		if (Objects.equals(OperationStatus.ADDNEW.getValue(), status))
		{
			view.setVisible(Boolean.TRUE, new String[] { "bar_save4writeoff" });
			model.beginInit();
			model.setValue("bizdate", new Date());
			if (EmptyUtils.isEmpty(this.getModel().getValue("duedate")))
			{// 兼容单据重复录入的情况
				model.setValue("duedate", new Date());
			}
			model.endInit();

		}
		else
		{
			view.setVisible(Boolean.FALSE, new String[] { "bar_save4writeoff" });
		}

		view.setVisible(Boolean.FALSE,
				new String[] { "bar_save", "bar_new", "bar_del", "bar_submit", "bar_submitandnew", "bar_audit" });
		view.setVisible(Boolean.TRUE, new String[] { "bar_close" });
		view.setEnable(Boolean.FALSE,
				new String[] { "newentry", "deleteentry", "moveentryup", "moveentrydown", "advconbaritemap","advconbaritemap1","moveentryup1","moveentrydown1" });

		DynamicObject billTypeObj = (DynamicObject) this.getModel().getValue("billtype");
		// Only the borrow bill type goes on; with Java assertions enabled, its first row must
		// carry exactly one of material or expense item.
		if (BillTypeConsts.ARFIN_BORROW != billTypeObj.getLong("id"))
		{
			return;
		}
		DynamicObject material = (DynamicObject) model.getValue("e_material", 0);
		DynamicObject expenseItem = (DynamicObject) model.getValue("e_expenseitem", 0);
		boolean isMaterial = Objects.nonNull(material);
		boolean isExpenseItem = Objects.nonNull(expenseItem);
		assert !(isMaterial && isExpenseItem);
		assert isMaterial || isExpenseItem;
	}

	/**
	 * Recomputes one row's open balances after its receivable amount is typed in directly, without
	 * rerunning the price calculators.
	 */
	private void entryRecAmountChanged(int row, IDataModel m)
	{
		m.beginInit();
		BigDecimal amount = (BigDecimal) m.getValue("e_amount", row);
		BigDecimal recamount = (BigDecimal) m.getValue("e_recamount", row);
		BigDecimal rate = (BigDecimal) m.getValue("exchangerate");
		// The local amount is recamount times rate with no rounding, so its scale is the sum of
		// both scales: 100.00 at rate 6.5 gives 650.000.
		BigDecimal localAmount = recamount.multiply(rate);

		m.setValue("e_unverifyamt", amount, row);
		m.setValue("e_unsettleamt", recamount, row);
		m.setValue("e_unlockamt", recamount, row);
		m.setValue("e_unconfirmamt",amount,row);
		m.setValue("e_uninvoicedamt",recamount,row);
		m.setValue("e_reclocalamt", localAmount, row);
		m.setValue("e_unsettlelocalamt", localAmount, row);

		m.endInit();

		IFormView v = this.getView();
		for (String e : ENTRY)
		{
			v.updateView(e, row);
		}
	}

	/**
	 * Stores "false" first so a bill opened without an isPeriod parameter still has a defined
	 * flag; a present parameter must be a Boolean.
	 */
	protected void cacheIsPeriod()
	{
		this.getPageCache().put("isPeriod", "false");
		BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
		if (parameter.getCustomParam("isPeriod") != null)
		{
			String value = Boolean.toString((boolean) parameter.getCustomParam("isPeriod"));
			this.getPageCache().put("isPeriod", value);
		}
	}

	/**
	 * Reads the cached string, so before cacheIsPeriod has run the cache is empty and this returns
	 * false.
	 */
	protected boolean isPeriod()
	{
		return "true".equals(this.getPageCache().get("isPeriod"));
	}

	// 单据冲销校验逻辑
	private void verifyAccess(BeforeDoOperationEventArgs args)
	{
		DynamicObject finArBill = this.getModel().getDataEntity();
		String billStatus;
		// Write-off requires bill status "C" and verify status "unverify"; each failed check shows
		// a tip, cancels the operation and returns, so only the first failure is reported.
		if ((billStatus = finArBill.getString("billstatus")) != null && Objects.equals(billStatus, "C"))
		{
			String verifyStatus;
			if ((verifyStatus = finArBill.getString("verifystatus")) != null && Objects.equals(verifyStatus, "unverify"))
			{
				if (finArBill.getBoolean("iswrittenoff"))
				{
					this.getView().showTipNotification(ResManager.loadKDString("冲销单据无法再次冲销。",
							"ArBaseFinBillEdit_13", "fi-ar-formplugin"));
					args.setCancel(true);
					return;
				}
				DynamicObjectCollection entries = finArBill.getDynamicObjectCollection("entry");
				// Any row whose locked amount differs from its settled amount blocks write-off,
				// because downstream documents still hold part of that row.
				for (DynamicObject entry : entries)
				{
					BigDecimal lockedAmt = entry.getBigDecimal("e_lockedamt");
					BigDecimal settledAmt = entry.getBigDecimal("e_settledamt");
					if (lockedAmt != null && settledAmt != null && lockedAmt.compareTo(settledAmt) != 0)
					{
						this.getView().showTipNotification(ResManager.loadKDString("下游单据处于在途状态，无法冲销。",
								"ArBaseFinBillEdit_14", "fi-ar-formplugin"));
						args.setCancel(true);
						return;
					}
				}
				// Downstream bills are grouped by entity; liquidation, bad-debt loss or
				// revenue-confirmation bills block write-off.
				Map<String, HashSet<Long>> targetBills = BOTPHelper.findTargetBills("ar_finarbill",
						finArBill.getLong("id"));
				Set<String> keySet = targetBills.keySet();
				if (keySet.contains("ar_liquidation"))
				{
					this.getView().showTipNotification(ResManager.loadKDString("单据已进行过清理，无法冲销。",
							"ArBaseFinBillEdit_15", "fi-ar-formplugin"));
					args.setCancel(true);
					return;
				}
				if (keySet.contains("ar_baddebtlossbill"))
				{
					this.getView().showTipNotification(ResManager.loadKDString("单据已进行过坏账损失，无法冲销。",
							"ArBaseFinBillEdit_16", "fi-ar-formplugin"));
					args.setCancel(true);
					return;
				}
				if (keySet.contains("ar_finarbill"))
				{
					HashSet<Long> apBillSet = targetBills.get("ar_finarbill");
					
					// Of the downstream bills of the same entity, only the one the set's iterator
					// returns first is loaded and checked for its transfer flag.
					Iterator<Long> iterator = apBillSet.iterator();
					DynamicObject tarBill = BusinessDataServiceHelper.loadSingle(iterator.next(), "ar_finarbill",
							"istransfer");
					if (tarBill.getBoolean("istransfer"))
					{
						this.getView().showTipNotification(ResManager.loadKDString("单据已进行过债权转移，无法冲销。",
								"ArBaseFinBillEdit_17", "fi-ar-formplugin"));
						args.setCancel(true);
						return;
					}
				}
				if (keySet.contains("ar_revcfmbill"))
				{
					this.getView().showTipNotification(ResManager.loadKDString("单据已生成收入确认单，无法冲销。",
							"ArBaseFinBillEdit_18", "fi-ar-formplugin"));
					args.setCancel(true);
					return;
				}
			}
			else
			{
				this.getView().showTipNotification(ResManager.loadKDString("冲销失败，请反核销后重试。",
						"ArBaseFinBillEdit_12", "fi-ar-formplugin"));
				args.setCancel(true);
				return;
			}
		}
		else
		{
			this.getView().showTipNotification(ResManager.loadKDString("冲销失败，请审核后重试。",
					"ArBaseFinBillEdit_11", "fi-ar-formplugin"));
			args.setCancel(true);
			return;
		}
	}

}
