/*
 * Keeps the transfer amounts on a credit-transfer form's detail entries (entryentity) consistent
 * with each other and with the payment-plan entries (planentity). When amount or tax changes, it
 * derives the tax-inclusive and local-currency amounts, and it rejects bad numeric edits before
 * they post back. Each time a plan row's transfer amount changes or plan rows are deleted, it
 * re-spreads that bill's plan amounts over the linked detail rows. The fields srcBillId and
 * deletedPlanBillIds carry state between events: srcBillId must be set right before each
 * allocateAmtToDetail call, and deletedPlanBillIds is filled before a delete and read after it. F7
 * list filters are attached once in registerListener, and the confirm button returns TRUE to the
 * parent view.
 */
package kd.fi.ar.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.formplugin.formservice.TransferEditController;
import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.ArApSettleTypeHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.service.settle.SettleVersionServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 债权转移表单插件.
 */
public class TransferOfCreditFormPlugin extends AbstractFormPlugin {

	/**
	 * Id of the source bill whose rows getPlan2DetailMap and allocateAmtToDetail work on; both
	 * read it implicitly, so every caller assigns it immediately before calling
	 * allocateAmtToDetail.
	 */
	private long srcBillId;
	/**
	 * Bill ids of plan rows about to be deleted, captured in beforeDeleteRow because the rows are
	 * gone by afterDeleteRow; as a set, several deleted rows of one bill cause a single
	 * reallocation.
	 */
	private final Set<Long> deletedPlanBillIds = new HashSet<>();
	/**
	 * When the org uses plan settlement, quantity, tax-inclusive amount and local amount stop
	 * being mandatory and advconap is disabled; otherwise advconap1 is disabled and hidden. The
	 * org value is dereferenced directly, so it must be filled before binding.
	 */
	@Override
	public void afterBindData(final EventObject e) {
		DynamicObject org = (DynamicObject)this.getModel().getValue("org");
		boolean orgForPlanSettle = SystemParameterHelper.isPlanSettle(org.getLong("id"), true);
		if(orgForPlanSettle){
			final List<String> controlNames = Arrays.asList("e_quantity", "e_transrecamount", "e_localamount");
			for (final String controlName : controlNames) {
				final FieldEdit control = (FieldEdit) this.getControl(controlName);
				control.setMustInput(false);
			}
			getView().setEnable(false, "advconap");
		}else{
			getView().setEnable(false, "advconap1");
			getView().setVisible(false, "advconap1");
		}
	}

	@Override
	public void afterCreateNewData(final EventObject e) {
		super.afterCreateNewData(e);
		// Initial field values come from the controller bean after the base class has run.
		getFormController().fillModel(getModel(), getView());
	}

	/**
	 * Looks the controller up through BeanFactory on every call rather than caching it.
	 */
	protected TransferEditController getFormController() {
		return (TransferEditController) BeanFactory.getBean(TransferEditController.class);
	}

	@Override
	public void propertyChanged(final PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Only the first change-set entry is read; row is the entry row index and is used for
		// detail-row lookups below.
		final Object newValue = e.getChangeSet()[0].getNewValue();
		final Object oldValue = e.getChangeSet()[0].getOldValue();
		final int row = e.getChangeSet()[0].getRowIndex();
		final String proName = e.getProperty().getName();

		BigDecimal maxamount = (BigDecimal)this.getModel().getValue("e_recamount", row);
		// 转应收金额
		BigDecimal transamount = (BigDecimal)this.getModel().getValue("e_transamount", row);
		// 转应收税额
		BigDecimal transtax = (BigDecimal)this.getModel().getValue("e_transtax", row);
		// 转应收含税金额 = 金额 + 税额
		BigDecimal transrecamount = BigDecimal.ZERO;
		// The tax-inclusive amount is computed for every property before the switch but is only
		// used by the amount and tax cases; with amount 100 and tax 13 it is 113, and with an
		// empty amount it stays zero.
		if (!ObjectUtils.isEmpty(transamount)) {
			transrecamount = transamount.add(transtax);
		}

		switch (proName) {
			case "e_transamount":
			case "e_transtax":{ // 转应收金额、转应收税额
				// 转应收含税金额
				this.getModel().setValue("e_transrecamount", transrecamount, row);
				// Local amount follows the new tax-inclusive amount through setLocalAmt on the
				// same row.
				setLocalAmt(this.getModel(), "e_localamount", transrecamount, row);
				break;
			}
			case "exratetable":{
				// 若汇率表被清空，则需恢复原值
				if (newValue == null) {
					FormServiceHelper.recoverOldValue(getView(), proName, oldValue);
					return;
				}
				break;
			}
			// The rate date cannot be cleared either: a null value is reverted and handling stops.
			case "exratedate":{
				if (newValue == null) {
					FormServiceHelper.recoverOldValue(getView(), proName, oldValue);
					return;
				}
				break;
			}
			// An empty rate only shows a notification and returns, leaving existing local amounts
			// untouched; a real rate re-derives every detail row's local amount from its current
			// tax-inclusive amount.
			case "head_exchangerate":{
				if (EmptyUtils.isEmpty(newValue)) {
					this.getView().showErrorNotification(
							ResManager.loadKDString("请补充该结算币的“汇率”。",
									"TransferOfCreditFormPlugin_1", "fi-ap-formplugin", new Object[0]));
					return;
				}
				// 重新计算本位币金额
				int entryCount = this.getModel().getEntryRowCount("entryentity");
				for (int i = 0; i < entryCount; i++) {
					BigDecimal oldAmt = (BigDecimal)this.getModel().getValue("e_transrecamount", i);
					setLocalAmt(this.getModel(), "e_localamount", oldAmt, i);
				}
				break;
			}
			case "payproperty":{
				if (!ObjectUtils.isEmpty(newValue)) {
					DynamicObject payproperty = (DynamicObject)newValue;
					// Reloads the chosen property from cache with just isbasedonamt so the flag is
					// available whatever the F7 value carried.
					payproperty =
							BusinessDataServiceHelper.loadSingleFromCache(payproperty.getPkValue(),
									payproperty.getDynamicObjectType().getName(), "isbasedonamt");
					int entryRowCount = this.getModel().getEntryRowCount("entryentity");
					// 1.1 付款属性基于金额，数量按含税金额符号设为1或-1，禁止编辑
					if (payproperty.getBoolean("isbasedonamt")) {
						for (int i = 0; i < entryRowCount; i++) {
							BigDecimal ePriceTaxTotal = (BigDecimal)this.getModel().getValue("e_pricetaxtotal", i);
							// Amount-based properties fix quantity at 1 for rows with a positive
							// tax-inclusive total and -1 otherwise (a zero total also gets -1);
							// clearing the property changes nothing.
							this.getModel().setValue("e_quantity",
									ePriceTaxTotal.signum() > 0 ? BigDecimal.ONE : BigDecimal.ONE.negate(), i);
							this.getView().setEnable(Boolean.FALSE, i, "e_quantity");
						}
					} else {
						// 1.2 付款属性不基于金额，数量可以编辑
						for (int i = 0; i < entryRowCount; i++) {
							this.getView().setEnable(Boolean.TRUE, i, "e_quantity");
						}
					}
				}
				break;
			}
			case "asstact":{
				// Clearing the partner also clears payment condition and settlement type.
				if (newValue == null) {
					this.getModel().setValue("paycond", null);
					this.getModel().setValue("settlementtype", null);
				} else {
					DynamicObject asstact = (DynamicObject)newValue;
					String asstactType = (String)this.getModel().getValue("asstacttype");
					// 根据往来单位设置结算方式
					long asstactSettleTypeId =
							ArApSettleTypeHelper.getAsstactSettleType(asstactType, asstact.getLong("id"));
					this.getModel().setValue("settlementtype", asstactSettleTypeId);
					// 收款条件默认取客户上的，客户上没有取空
					DynamicObject customer =
							QueryServiceHelper.queryOne("bd_customer", "receivingcondid",
									new QFilter[]{new QFilter("id", "=", asstact.getPkValue())});
					if (customer == null) {
						this.getModel().setValue("paycond", null);
					} else {
						long paycondId = customer.getLong("receivingcondid");
						if (paycondId == 0) {
							this.getModel().setValue("paycond", null);
						} else {
							final DynamicObject paycondition = QueryServiceHelper.queryOne("bd_reccondition", "enable",
									new QFilter[]{new QFilter("id", "=", paycondId)});
							if (paycondition == null) {
								this.getModel().setValue("paycond", null);
							} else if (StringUtils.equals("1", (String)paycondition.get("enable"))) {
								this.getModel().setValue("paycond", paycondId);
							} else {
								this.getModel().setValue("paycond", null);
							}
						}
					}
				}
				break;
			}
			case "p_transpricetaxtotal":{
				// 收款计划转移含税金额变化，重新分摊到明细分录
				Object pBillId = this.getModel().getValue("p_billid", row);
				this.srcBillId = Long.parseLong(String.valueOf(pBillId));
				allocateAmtToDetail();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * 校验转移数量、转移金额、转移税额及收款计划转移金额，不合法时提示并取消回传.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void beforeFieldPostBack(final BeforeFieldPostBackEvent e) {
		Control source = (Control)e.getSource();
		String key = source.getKey();
		Object newValue = e.getValue();
		int index = e.getRowIndex();
		// Row index -1 means a header field, which none of the checks below apply to.
		if (index == -1) {
			return;
		}
		// A cleared numeric field is treated as zero so it reaches the zero checks instead of
		// failing on null.
		if (newValue == null
				&& Arrays.asList("e_quantity", "e_transamount", "e_transtax", "p_transpricetaxtotal").contains(key)) {
			newValue = BigDecimal.ZERO;
		}
		String errorMessage = null;
		// 应收余额
		BigDecimal unSettleAmt = (BigDecimal)this.getModel().getValue("e_recamount", index);
		// 含税总金额
		BigDecimal ePriceTaxTotal = (BigDecimal)this.getModel().getValue("e_pricetaxtotal", index);
		switch (key) {
			case "e_quantity":{
				BigDecimal maxQuantity = (BigDecimal)this.getModel().getValue("e_maxquantity", index);
				// 转移数量
				if (maxQuantity.abs().compareTo(ArApHelper.getBigDecimal(newValue).abs()) < 0) {
					showErrorMessage(e, key, index, ePriceTaxTotal.signum() > 0
							? ResManager.loadKDString("转移数量不能大于原单上物料的数量。",
									"TransferOfCreditFormPlugin_0", "fi-ar-formplugin", new Object[0])
							: ResManager.loadKDString("转移数量不能小于原单上物料的数量。",
									"TransferOfCreditFormPlugin_2", "fi-ar-formplugin", new Object[0]));
					break;
				} else if (ArApHelper.getBigDecimal(newValue).signum() == 0) {
					showErrorMessage(e, key, index,
							ResManager.loadKDString("转移数量不允许为0。", "TransferOfCreditFormPlugin_3", "fi-ar-formplugin", new Object[0]));
					break;
				}
				// Only after the range and zero checks pass is the sign compared with the row's
				// tax-inclusive total.
				errorMessage = validateTransFields(ArApHelper.getBigDecimal(newValue), ePriceTaxTotal);
				if (errorMessage != null) {
					showErrorMessage(e, key, index, errorMessage);
				}
				break;
			}
			// The new amount is checked for sign first, then added to the row's current tax and
			// compared by magnitude with the receivable balance: balance 113, tax 13, amount 101
			// gives 114 and is rejected; a zero sum is rejected too.
			case "e_transamount":{
				// 转移税额
				BigDecimal transTax = (BigDecimal)this.getModel().getValue("e_transtax", index);
				errorMessage = validateTransFields(ArApHelper.getBigDecimal(newValue), ePriceTaxTotal);
				if (errorMessage != null) {
					showErrorMessage(e, key, index, errorMessage);
					break;
				}
				// 转移应收金额 和 税额 之和大于 应收余额
				if (transTax.add(ArApHelper.getBigDecimal(newValue)).abs().compareTo(unSettleAmt.abs()) > 0) {
					showErrorMessage(e, key, index, ePriceTaxTotal.signum() > 0
							? ResManager.loadKDString("转移应收金额不能大于本行分录应收余额。",
									"TransferOfCreditFormPlugin_4", "fi-ar-formplugin", new Object[0])
							: ResManager.loadKDString("转移应收金额不能小于本行分录应收余额。",
									"TransferOfCreditFormPlugin_5", "fi-ar-formplugin", new Object[0]));
					break;
				} else if (transTax.add(ArApHelper.getBigDecimal(newValue)).compareTo(BigDecimal.ZERO) == 0) {
					showErrorMessage(e, key, index,
							ResManager.loadKDString("转移应收金额不可为0。", "TransferOfCreditFormPlugin_10", "fi-ar-formplugin", new Object[0]));
					break;
				}
				break;
			}
			// Mirror of the amount case with roles swapped: the new tax plus the row's current
			// amount must not exceed the receivable balance in magnitude or sum to zero.
			case "e_transtax":{
				// 转移应收金额
				BigDecimal transAmount = (BigDecimal)this.getModel().getValue("e_transamount", index);
				errorMessage = validateTransFields(ArApHelper.getBigDecimal(newValue), ePriceTaxTotal);
				if (errorMessage != null) {
					showErrorMessage(e, key, index, errorMessage);
					break;
				}
				// 转移应收金额 和 税额 之和大于 应收余额
				if (transAmount.add(ArApHelper.getBigDecimal(newValue)).abs().compareTo(unSettleAmt.abs()) > 0) {
					showErrorMessage(e, key, index, ePriceTaxTotal.signum() > 0
							? ResManager.loadKDString("转移应收金额不能大于本行分录应收余额。",
									"TransferOfCreditFormPlugin_4", "fi-ar-formplugin", new Object[0])
							: ResManager.loadKDString("转移应收金额不能小于本行分录应收余额。",
									"TransferOfCreditFormPlugin_5", "fi-ar-formplugin", new Object[0]));
					break;
				} else if (transAmount.add(ArApHelper.getBigDecimal(newValue)).compareTo(BigDecimal.ZERO) == 0) {
					showErrorMessage(e, key, index,
							ResManager.loadKDString("转移应收金额不可为0。", "TransferOfCreditFormPlugin_10", "fi-ar-formplugin", new Object[0]));
					break;
				}
				break;
			}
			// A plan row's transfer amount must be non-zero, share the sign of unplanlockamt and
			// not exceed it in magnitude: with 500 locked, -100 fails the sign check and 600 fails
			// the limit.
			case "p_transpricetaxtotal":{
				// 0 不允许
				if (ArApHelper.getBigDecimal(newValue).signum() == 0) {
					showErrorMessage(e, key, index,
							ResManager.loadKDString("转移应收金额不可为0。", "TransferOfCreditFormPlugin_10", "fi-ar-formplugin", new Object[0]));
					break;
				}
				// 未计划锁定金额
				BigDecimal pUnPlanLockAmt = (BigDecimal)this.getModel().getValue("unplanlockamt", index);
				// 正负号是否一致
				if (pUnPlanLockAmt.signum() != ArApHelper.getBigDecimal(newValue).signum()) {
					showErrorMessage(e, key, index,
							pUnPlanLockAmt.signum() > 0
									? ResManager.loadKDString("转移应收金额必须大于0。",
											"TransferOfCreditFormPlugin_13", "fi-ar-formplugin", new Object[0])
									: ResManager.loadKDString("转移应收金额必须小于0。",
											"TransferOfCreditFormPlugin_14", "fi-ar-formplugin", new Object[0]));
					break;
				} else if (pUnPlanLockAmt.abs().compareTo(ArApHelper.getBigDecimal(newValue).abs()) < 0) {
					showErrorMessage(e, key, index,
							pUnPlanLockAmt.signum() > 0
									? ResManager.loadKDString("转移应收金额不能大于本行分录应收余额。",
											"TransferOfCreditFormPlugin_11", "fi-ar-formplugin", new Object[0])
									: ResManager.loadKDString("转移应收金额不能小于本行分录应收余额。",
											"TransferOfCreditFormPlugin_12", "fi-ar-formplugin", new Object[0]));
					break;
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Cancelling the postback and refreshing that field's cell makes the client show the model's
	 * value again instead of the rejected input.
	 */
	private void showErrorMessage(final BeforeFieldPostBackEvent e, final String key, final int index,
			final String massage) {
		getView().showErrorNotification(massage);
		e.setCancel(true);
		getView().updateView(key, index);
	}

	/**
	 * Returns a message when a non-zero value's sign differs from the row total's, or null when
	 * valid; zero passes here because callers test zero separately. Total 100 with value -5 gives
	 * the "must be greater than 0" message, while a zero total with any non-zero value gives "must
	 * be less than 0".
	 */
	private String validateTransFields(final BigDecimal newValue, final BigDecimal ePriceTaxTotal) {
		if (newValue.signum() != 0 && ePriceTaxTotal.signum() != newValue.signum()) {
			return ePriceTaxTotal.signum() > 0
					? ResManager.loadKDString("转移数量、转移金额和转移税额必须大于0。",
							"TransferOfCreditFormPlugin_6", "fi-ar-formplugin", new Object[0])
					: ResManager.loadKDString("转移数量、转移金额和转移税额必须小于0。",
							"TransferOfCreditFormPlugin_9", "fi-ar-formplugin", new Object[0]);
		}
		return null;
	}

	/**
	 * Converts srcAmount into base currency and writes it to the given field on row: quotation "0"
	 * multiplies by the header rate, any other value divides, both rounded HALF_UP to the base
	 * currency's amtprecision. With rate 7.1 and precision 2, 113 becomes 802.30 or 15.92.
	 */
	public void setLocalAmt(final IDataModel model, final String srcAmountflag, final BigDecimal srcAmount,
			final int row) {
		final BigDecimal exchangeRate = (BigDecimal)model.getValue("head_exchangerate");
		final String quotation = (String)model.getValue("quotation");
		final DynamicObject basecurrency = (DynamicObject)model.getValue("basecurrency");
		final int localprecision = basecurrency.getInt("amtprecision");
		if ("0".equals(quotation)) {
			model.setValue(srcAmountflag, srcAmount.multiply(exchangeRate).setScale(localprecision, RoundingMode.HALF_UP),
					row);
		} else {
			model.setValue(srcAmountflag, srcAmount.divide(exchangeRate, localprecision, RoundingMode.HALF_UP), row);
		}
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		String deleteEntryName = e.getEntryProp().getName();
		// Only plan-row deletions matter; the set is cleared first so ids from an earlier deletion
		// are not reprocessed.
		if ("planentity".equals(deleteEntryName)) {
			this.deletedPlanBillIds.clear();
			for (int rowIndex : e.getRowIndexs()) {
				this.deletedPlanBillIds.add(Long.parseLong(String.valueOf(this.getModel().getValue("p_billid", rowIndex))));
			}
		}
	}

	/**
	 * Runs after removal, so the deleted plan amounts are no longer counted: each affected bill's
	 * detail rows are zeroed and re-spread from its remaining plan rows.
	 */
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		String deleteEntryName = e.getEntryProp().getName();
		if ("planentity".equals(deleteEntryName)) {
			for (Long billId : this.deletedPlanBillIds) {
				this.srcBillId = billId;
				allocateAmtToDetail();
			}
		}
	}

	@Override
	public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate)args.getSource();
		String key = op.getOperateKey();
		// Before the transfer operation, the distinct source bill ids of all detail rows are
		// passed to the execution-control service under the given code; other operations pass
		// through.
		if ("transfer".equals(key)) {
			DynamicObjectCollection transferFromInfos = getModel().getEntryEntity("entryentity");
			Set<Object> transferFromIds = transferFromInfos.stream().map(info -> info.getLong("e_srcfinbillid"))
					.collect(Collectors.toSet());
			ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0017", null, new Object[]{transferFromIds});
		}
	}

	@Override
	public void registerListener(final EventObject e) {
		super.registerListener(e);
		// Registers the confirm click and attaches the three F7 filters once when the form's
		// listeners are set up.
		this.addClickListeners("confirm");
		// 为税率字段设置过滤条件
		filterTaxRate();
		// 控制往来单位F7的客户过滤
		asstactFilter();
		filterPayproperty();
	}

	/**
	 * For customer partners, the F7 list is limited to records whose bizfunction contains "2";
	 * setFilter replaces the list filter, and other partner types get no filter. asstacttype must
	 * be non-null because toString is called on it.
	 */
	private void asstactFilter() {
		ItemClassEdit asstactF7 = (ItemClassEdit)this.getControl("asstact");
		asstactF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			final String asstactType = this.getModel().getValue("asstacttype").toString();
			if ("bd_customer".equals(asstactType)) {
				final QFilter filter = new QFilter("bizfunction", "ilike", "%2%");
				final ListShowParameter showParameter =
						(ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
				showParameter.getListFilterParameter().setFilter(filter);
			}
		});
	}

	/**
	 * Limits payment properties to those whose isbasedonamt matches the source bill of the first
	 * detail row; with no rows or no matching bill, the F7 opens unfiltered. The condition is
	 * appended to the existing QFilters rather than replacing them.
	 */
	private void filterPayproperty() {
		final BasedataEdit paypropertyF7 = (BasedataEdit)this.getControl("payproperty");
		paypropertyF7.addBeforeF7SelectListener(evt -> {
			final DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
			if (entryEntity == null || entryEntity.size() < 1) {
				return;
			}
			Long srcId = (Long)this.getModel().getValue("e_srcfinbillid", 0);
			QFilter idFilter = new QFilter("id", "=", srcId);
			DynamicObject bill =
					QueryServiceHelper.queryOne("ar_finarbill", "payproperty.isbasedonamt", idFilter.toArray());
			if (bill == null) {
				return;
			}
			ListFilterParameter lfp =
					((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
			lfp.getQFilters().add(new QFilter("isbasedonamt", "=", bill.getBoolean("payproperty.isbasedonamt")));
		});
	}

	/**
	 * Offers only tax rates active on or before the business date that expire on or after it or
	 * have no expiry date; the date is read when the listener is registered.
	 */
	private void filterTaxRate() {
		BasedataEdit taxRateF7 = (BasedataEdit)this.getControl("taxrateid");
		Date bizDate = (Date)this.getModel().getValue("bizdate");
		taxRateF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			QFilter filter = new QFilter("activedate", "<=", bizDate);
			filter.and(new QFilter("expdate", ">=", bizDate).or("expdate", "is null", null));
			ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
			ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
			listFilterParameter.setFilter(filter);
		});
	}

	@Override
	public void click(final EventObject evt) {
		super.click(evt);
		final Control source = (Control)evt.getSource();
		final String key = source.getKey();
		// Confirm closes the flow by handing TRUE back to the parent view.
		if ("confirm".equals(key)) {
			getView().returnDataToParent(Boolean.TRUE);
		}
	}

	/**
	 * 收款计划分录 -> 明细分录的关系.
	 * <p>
	 * 新版结算下，收款计划只关联拆分维度相同的明细分录；旧版结算下，关联同一单据的全部明细分录。
	 * 
	 * @return 收款计划分录标识 映射 明细来源分录标识集合
	 */
	private Map<Long, Set<Long>> getPlan2DetailMap() {
		// 查出原单，判断结算版本
		DynamicObject[] sourceBills = BusinessDataServiceHelper.load("ar_finarbill",
				"id,org,settleversion", new QFilter[]{new QFilter("id", "=", this.srcBillId)});
		// The settlement version of srcBillId's bill decides matching for every plan row,
		// including rows of other bills; the first loaded bill is used without a presence check.
		boolean isUseNew = !SettleVersionServiceHelper.isOldVersion(sourceBills[0]);

		Map<Long, Set<Long>> result = new HashMap<>(64);
		DynamicObjectCollection planEntity = this.getModel().getEntryEntity("planentity");
		DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
		// Each plan row, from any bill, maps its p_entryid to the e_srcentryid values of detail
		// rows from the same bill, narrowed to equal split dimension under the new version; a plan
		// row with no match maps to an empty set.
		for (DynamicObject planRow : planEntity) {
			// 收款计划只关联同一来源单据的明细分录
			long billId = planRow.getLong("p_billid");
			int pSplitDimensionId = planRow.getInt("p_splitdimensionid");
			Set<Long> detailRowIds = new HashSet<>(64);
			for (DynamicObject detailRow : entry) {
				if (billId != detailRow.getLong("e_srcfinbillid")) {
					continue;
				}
				// 新版结算：只关联拆分维度相同的分录；旧版结算：全部关联
				if (isUseNew) {
					if (pSplitDimensionId == detailRow.getInt("e_splitdimensionid")) {
						detailRowIds.add(detailRow.getLong("e_srcentryid"));
					}
				} else {
					detailRowIds.add(detailRow.getLong("e_srcentryid"));
				}

			}
			result.put(planRow.getLong("p_entryid"), detailRowIds);
		}
		return result;
	}

	/**
	 * 将收款计划的转移含税金额分摊到关联的明细分录，并重算本位币金额、税额和金额.
	 */
	private void allocateAmtToDetail() {
		// Only plan rows of srcBillId supply amounts, but their ids are looked up in a map built
		// from all plan rows.
		Map<Long, Set<Long>> plan2DetailMap = getPlan2DetailMap();
		Map<Long, BigDecimal> allocateAmtMap = new HashMap<>(32);
		// 映射 收款计划分录标识 to 转移含税金额
		DynamicObjectCollection planEntity = this.getModel().getEntryEntity("planentity");
		for (DynamicObject planRow : planEntity) {
			if (srcBillId == planRow.getLong("p_billid")) {
				allocateAmtMap.put(planRow.getLong("p_entryid"),
						planRow.getBigDecimal("p_transpricetaxtotal"));
			}
		}

		DynamicObjectCollection detailEntity = this.getModel().getEntryEntity("entryentity");
		for (DynamicObject detailRow : detailEntity) {
			// The bill's detail rows are zeroed first so the amounts below are rebuilt from
			// scratch; several plan rows pointing at one detail row then accumulate on it.
			if (srcBillId == detailRow.getLong("e_srcfinbillid")) {
				detailRow.set("e_transamount", BigDecimal.ZERO);
				detailRow.set("e_transtax", BigDecimal.ZERO);
				detailRow.set("e_transrecamount", BigDecimal.ZERO);
				detailRow.set("e_localamount", BigDecimal.ZERO);
			}
		}

		// With nothing to spread, the rows keep their zeroed values and the grid is refreshed.
		if (ObjectUtils.isEmpty(plan2DetailMap) || ObjectUtils.isEmpty(allocateAmtMap)) {
			getView().updateView("entryentity");
			return;
		}

		// 分摊非0的转移金额
		DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
		for (Map.Entry<Long, BigDecimal> entrySet : allocateAmtMap.entrySet()) {
			Long planRowId = entrySet.getKey();
			Set<Long> detailRowIds = plan2DetailMap.get(planRowId);
			BigDecimal allocateAmt = allocateAmtMap.get(planRowId);
			// Plan rows with no linked detail rows or a zero amount are skipped.
			if (ObjectUtils.isEmpty(detailRowIds) || BigDecimal.ZERO.compareTo(allocateAmt) == 0) {
				continue;
			}
			// 计算关联明细分录含税总金额
			BigDecimal totalDetailAmt = BigDecimal.ZERO;
			for (DynamicObject detailRow : entry) {
				long finEntryId = detailRow.getLong("e_srcentryid");
				if (detailRowIds.contains(finEntryId)) {
					totalDetailAmt = totalDetailAmt.add(detailRow.getBigDecimal("e_pricetaxtotal"));
				}
			}
			// 按分录含税金额占比分摊，最后一条分录取剩余金额
			int needAllocateRowSize = detailRowIds.size();
			BigDecimal remainAmt = allocateAmt;

			for (DynamicObject detailRow : entry) {
				long finEntryId = detailRow.getLong("e_srcentryid");
				if (!detailRowIds.contains(finEntryId)) {
					continue;
				}
				needAllocateRowSize--;
				int precision = detailRow.getInt("e_currency.amtprecision");
				// 若是最后一条，取当前剩余的金额，反之按比例分摊
				BigDecimal disposeAmt;
				if (needAllocateRowSize == 0) {
					disposeAmt = remainAmt;
				} else {
					BigDecimal entryAmt = detailRow.getBigDecimal("e_pricetaxtotal");
					BigDecimal proportion = (entryAmt).divide(totalDetailAmt, 10, RoundingMode.HALF_UP);
					disposeAmt = allocateAmt.multiply(proportion).setScale(precision, RoundingMode.HALF_UP);
				}
				// 与分录上已有的转移金额累加
				BigDecimal oldTransTotalAmt = detailRow.getBigDecimal("e_transrecamount");
				// 转移应收含税金额
				BigDecimal newTransTotalAmt = disposeAmt.add(oldTransTotalAmt);
				// 应收余额
				BigDecimal unSettleAmt = detailRow.getBigDecimal("e_recamount");
				// 若超过应收余额，则调整
				if (newTransTotalAmt.abs().compareTo(unSettleAmt.abs()) > 0) {
					disposeAmt = unSettleAmt.subtract(oldTransTotalAmt);
					newTransTotalAmt = unSettleAmt;
					detailRow.set("e_transrecamount", unSettleAmt);
				} else {
					detailRow.set("e_transrecamount", newTransTotalAmt);
				}
				// 重新计算本位币金额
				BigDecimal exchangeRate = (BigDecimal)this.getModel().getValue("head_exchangerate");
				String quotation = (String)this.getModel().getValue("quotation");
				final DynamicObject basecurrency = (DynamicObject)this.getModel().getValue("basecurrency");
				final int localprecision = basecurrency.getInt("amtprecision");
				// Same conversion as setLocalAmt, written straight to the row from the row's new
				// total.
				if ("0".equals(quotation)) {
					detailRow.set("e_localamount",
							newTransTotalAmt.multiply(exchangeRate).setScale(localprecision, RoundingMode.HALF_UP));
				} else {
					detailRow.set("e_localamount",
							newTransTotalAmt.divide(exchangeRate, localprecision, RoundingMode.HALF_UP));
				}
				// 更新剩余待分摊金额
				remainAmt = remainAmt.subtract(disposeAmt);
			}

		}

		// 按税率由转移含税金额反算转移税额和转移金额
		for (DynamicObject detailRow : entry) {
			// 精度
			int precision = detailRow.getInt("e_currency.amtprecision");
			// Runs over every detail row, including other bills, and back-calculates tax as total
			// × r / (1 + r): a total of 113 at rate 13 gives r 0.13, tax 13.00 and amount 100.00.
			BigDecimal newTransTotalAmt = detailRow.getBigDecimal("e_transrecamount");
			BigDecimal taxRate = detailRow.getBigDecimal("taxrateid.taxrate")
					.movePointLeft(2); // 转成小数
			BigDecimal tax = newTransTotalAmt.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), precision,
					RoundingMode.HALF_UP);
			detailRow.set("e_transtax", tax);
			detailRow.set("e_transamount", newTransTotalAmt.subtract(tax));
		}

		// Values were set on the row objects rather than through model.setValue, so the entry grid
		// is refreshed explicitly to show them.
		getView().updateView("entryentity");
	}
}
