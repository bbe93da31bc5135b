/*
 * Drives the receivables opening-balance form. While the organisation's initialization is
 * unfinished, it fills the entry grid with per-counterparty, per-currency totals merged from four
 * sources, and it clears those rows before submit so they are not saved. Clicking an amount in the
 * grid opens a filtered list of the matching opening bills. Toolbar items either open an
 * opening-bill list after a view-permission check, or start finish or reverse-finish
 * initialization. Both initialization actions first check data volume and may pass through a
 * confirm dialog; confirmCallBack uses the callback id to choose the foreground or background run.
 */
package kd.fi.ar.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.business.baddebt.BaddebtHelper;
import kd.fi.ar.business.baddebt.impl.InitAsstactAdvancesAmtDetail;
import kd.fi.ar.business.baddebt.impl.InitAsstactBaddebtAmtDetail;
import kd.fi.ar.business.baddebt.impl.InitAsstactRecAmtDetail;
import kd.fi.ar.business.baddebt.info.InitAmtPair;
import kd.fi.ar.formplugin.info.FilterColumnInfo;
import kd.fi.ar.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.init.IInitAsstactDetail;
import kd.fi.arapcommon.init.InitServiceHelper;
import kd.fi.arapcommon.init.info.InitEntryInfo;
import kd.fi.arapcommon.init.info.MergeKey;
import kd.fi.arapcommon.service.AdjExchService;

import org.apache.commons.lang.StringUtils;

/**
 * Form plugin that also registers itself as the hyperlink listener of its own entry grid, so the
 * same instance both fills the grid and handles clicks on it.
 */
public class InitEdit extends AbstractBillPlugIn implements HyperLinkClickListener {

	private static final Log logger = LogFactory.getLog(InitEdit.class);

	/**
	 * Reverse-finish confirmation id used when the data volume is under the threshold;
	 * confirmCallBack pairs it with the literal "adjExchCallBackOver" for the over-threshold case.
	 */
	private static final String adjExchCallBack = "adjExchCallBack";// 弹框是否反结束期初监听事件

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Hyperlink cells in entryentity are routed to hyperLinkClick on this instance.
		EntryGrid entryGrid = this.getControl("entryentity");
		entryGrid.addHyperClickListener(this);
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		// The grid is computed only for an organisation that has not finished initialization; once
		// finished, the grid stays empty.
		boolean isInit = (boolean) getModel().getValue("isfinishinit");
		if (!isInit) {
			IDataModel model = this.getModel();
			// The organisation must be set on the model; its primary key scopes every detail
			// source below.
			long orgPk = (long) ((DynamicObject) model.getValue("org")).getPkValue();
			// Two InitAsstactRecAmtDetail instances serve the financial receivable and the
			// estimated receivable entities; each source yields counterparty detail keyed for
			// merging.
			IInitAsstactDetail recAmtDetail = new InitAsstactRecAmtDetail("ar_finarbill", orgPk);// 财务应收单
			InitAsstactRecAmtDetail bizAmtDetail = new InitAsstactRecAmtDetail("ar_busbill", orgPk);// 暂估应收单
			IInitAsstactDetail advancesAmtDetail = new InitAsstactAdvancesAmtDetail(orgPk);// 预收单
			IInitAsstactDetail baddebtAmtDetail = new InitAsstactBaddebtAmtDetail(orgPk);// 坏账
			// 获取数据
			List<InitEntryInfo> entries = BaddebtHelper.merge(recAmtDetail.getAsstDetail(),
					advancesAmtDetail.getAsstDetail(), baddebtAmtDetail.getAsstDetail(), bizAmtDetail.getAsstDetail());
			// Each merged entry has a unique counterparty type, counterparty and currency key and
			// becomes exactly one grid row.
			if (!entries.isEmpty()) {
				for (InitEntryInfo info : entries) {
					int iRow = model.createNewEntryRow("entryentity");
					MergeKey mergeKey = info.getMergeKey();
					// 往来类型，往来户，币别
					model.setValue("e_asstacttype", mergeKey.getAsstActType(), iRow);
					model.setValue("e_asstact", mergeKey.getAsst(), iRow);
					model.setValue("e_currency", mergeKey.getCurrency(), iRow);
					// 金额
					InitAmtPair pair = (InitAmtPair) info.getAmtPair();
					// e_finrecamt receives the receivable amount and e_recamt receives the
					// advances amount, so the two field names differ from their contents.
					model.setValue("e_finrecamt", pair.getRecAmt(), iRow);
					model.setValue("e_recamt", pair.getAdvancesAmt(), iRow);
					model.setValue("businessamount", pair.getBizAmt(), iRow);
					// 余额 加减計算
					BigDecimal recAmt = ObjectUtils.isEmpty(pair.getRecAmt()) ? BigDecimal.ZERO : pair.getRecAmt();
					BigDecimal bizAmt = ObjectUtils.isEmpty(pair.getBizAmt()) ? BigDecimal.ZERO : pair.getBizAmt();
					BigDecimal advancesAmt = ObjectUtils.isEmpty(pair.getAdvancesAmt()) ? BigDecimal.ZERO
							: pair.getAdvancesAmt();
					model.setValue("e_balanceamt", recAmt.add(bizAmt).subtract(advancesAmt), iRow);
					// 坏账
					model.setValue("e_baddebtamt", pair.getBaddebtAmt(), iRow);
				}
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		String operateKey = op.getOperateKey();
		// Submit removes the computed rows so they are not persisted; afterDoOperation then
		// refreshes, and afterLoadData rebuilds them if initialization is still unfinished.
		if ("submit".equals(operateKey)) {
			IDataModel m = getModel();
			// 删除表体数据不保存
			m.deleteEntryData("entryentity");
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		OperationResult opResult = args.getOperationResult();
		// The key is lower-cased here, while beforeDoOperation compares it unchanged.
		String operateKey = op.getOperateKey().toLowerCase(Locale.ENGLISH);
		if ("submit".equals(operateKey)) {
			getView().invokeOperation("refresh");
		}

		// Reconciliation results are shown only when the operation itself succeeded.
		if ("reconciliation".equals(operateKey) && opResult.isSuccess()) {
			// 期初对账并提示结果
			InitServiceHelper.reconciliation(true, getView(), null);
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Filling the grid in afterLoadData changes the model, so the changed flag is reset to
		// stop those computed rows from counting as unsaved edits on close.
		this.getModel().setDataChanged(false);
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		int iRow = evt.getRowIndex();
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		DynamicObject policytype = (DynamicObject) getModel().getValue("policytype");
		// The row's counterparty primary key is later matched against masterid, so one grid row
		// can stand for several counterparty records.
		Object asstactPk = ((DynamicObject) getModel().getValue("e_asstact", iRow)).getPkValue();// 往来户
		DynamicObject currency = (DynamicObject) getModel().getValue("e_currency", iRow);// 单据币别
		String asstacttype = (String) getModel().getValue("e_asstacttype", iRow);// 往来类型
		String fieldName = evt.getFieldName();
		String entityKey = null;
		// The clicked amount field picks the bill entity to list; any other field leaves entityKey
		// null.
		if ("e_finrecamt".equals(fieldName)) {
			entityKey = "ar_finarbill";
		} else if ("e_recamt".equals(fieldName)) {
			entityKey = "ar_receivedbill";
		} else if ("e_baddebtamt".equals(fieldName)) {
			entityKey = "ar_baddebtlossbill";
		} else if ("businessamount".equals(fieldName)) {
			entityKey = "ar_busbill";
		}
		ListShowParameter lsp = new ListShowParameter();
		lsp.setBillFormId(entityKey);
		lsp.setHasRight(true);// 列表已授权
		lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);// 在主页标签打开

		// 区分是哪个业务单据
		if (StringUtils.isNotEmpty(entityKey)) {
			// The caption and isPeriod flag are set only for the bad-debt, financial and estimated
			// bills; the advance receipt list gets neither.
			if ("ar_baddebtlossbill".contains(entityKey)) {
				lsp.setCaption(ResManager.loadKDString("期初坏账", "InitEdit_0", "fi-ar-formplugin"));
				lsp.setCustomParam("isPeriod", "true");
			} else if ("ar_finarbill".contains(entityKey)) {
				lsp.setCaption(ResManager.loadKDString("期初财务应收单", "InitEdit_1", "fi-ar-formplugin"));
				lsp.setCustomParam("isPeriod", "true");
			} else if ("ar_busbill".contains(entityKey)) {
				lsp.setCaption(ResManager.loadKDString("期初暂估应收单", "InitEdit_7", "fi-ar-formplugin"));
				lsp.setCustomParam("isPeriod", "true");
			}
		}
		// 打开明细传递的参数
		lsp.setCustomParam("isOpenByHyperLink", Boolean.TRUE);
		// The commonList is built from the same org, currency and counterparty values as the
		// filters below, so the list can show what it was filtered by.
		lsp.setCustomParam("commonList", getCommonList(entityKey, org, policytype, currency, asstacttype, asstactPk));
		ListFilterParameter lfp = new ListFilterParameter();
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("org.id", "=", org.getPkValue()));// 组织
		// Advance receipts are not restricted to opening bills; the other three entities are.
		if (!"ar_receivedbill".equals(entityKey)) {
			filters.add(new QFilter("isperiod", "=", Boolean.TRUE));// 期初
		}
		filters.add(new QFilter("asstacttype", "=", asstacttype));// 往来类型
		QFilter qf = new QFilter("masterid", "=", asstactPk);
		// The counterparty type doubles as the entity name, and every record whose masterid equals
		// the row's counterparty primary key is collected.
		DynamicObjectCollection customers = QueryServiceHelper.query(asstacttype, "id", new QFilter[] { qf });
		// With matches, the list filters on all their ids; with none, it falls back to the raw
		// primary key.
		if (!ObjectUtils.isEmpty(customers)) {
			logger.info("InitEdit.customers:" + ArApHelper.getPks(customers));// 往来户
			filters.add(new QFilter("asstact", "in", ArApHelper.getPks(customers)));
		} else {
			logger.info("InitEdit.customers is empty");
			filters.add(new QFilter("asstact", "=", asstactPk));
		}
		filters.add(new QFilter("currency", "=", currency.getPkValue()));
		lfp.setQFilters(filters);

		lsp.setListFilterParameter(lfp);
		this.getView().showForm(lsp);
	}

	/**
	 * Builds the label/value pairs describing the list's preset filters: the organisation, an
	 * optional policy type, the currency, the counterparty type and the counterparty.
	 */
	private List<FilterColumnInfo> getCommonList(String entityKey, DynamicObject org, DynamicObject policytype,
			DynamicObject currency, String asstacttype, Object asstactPk) {
		List<FilterColumnInfo> commonList = new ArrayList<>();
		commonList.add(new FilterColumnInfo("org", org.getPkValue(), org.getLocaleString("name").getLocaleValue(),
				ResManager.loadKDString("结算组织", "InitEdit_2", "fi-ar-formplugin")));
		// The policy type is added only for the bad-debt reserve entity, so policytype may be null
		// for other keys.
		if ("ar_baddebtreservebill".equals(entityKey)) {
			commonList.add(new FilterColumnInfo("policytype", policytype.getPkValue(),
					policytype.getLocaleString("name").getLocaleValue(),
					ResManager.loadKDString("政策类型", "InitEdit_3", "fi-ar-formplugin")));
		}
		commonList.add(new FilterColumnInfo("currency", currency.getPkValue(),
				currency.getLocaleString("name").getLocaleValue(),
				ResManager.loadKDString("结算币", "InitEdit_4", "fi-ar-formplugin")));
		// 国际化 往来类型
		String asstactTypeName = asstacttype;
		if ("bd_supplier".equals(asstacttype)) {
			asstactTypeName = ResManager.loadKDString("供应商", "InitEdit_21", "fi-ar-formplugin");
		} else if ("bd_customer".equals(asstacttype)) {
			asstactTypeName = ResManager.loadKDString("客户", "InitEdit_22", "fi-ar-formplugin");
		} else if ("bos_user".equals(asstacttype)) {
			asstactTypeName = ResManager.loadKDString("人员", "InitEdit_23", "fi-ar-formplugin");
		}
		commonList.add(new FilterColumnInfo("asstacttype", asstacttype, asstactTypeName,
				ResManager.loadKDString("往来类型", "InitEdit_5", "fi-ar-formplugin")));
		QFilter qf = new QFilter("masterid", "=", asstactPk);
		// All records sharing the master id are loaded; the display name comes from the first one,
		// so at least one match is required.
		DynamicObject[] objs = BusinessDataServiceHelper.load(asstacttype, "id, name", new QFilter[] { qf });
		commonList.add(new FilterColumnInfo("asstact.id", ArApHelper.getPks(objs),
				objs[0].getLocaleString("name").getLocaleValue(),
				ResManager.loadKDString("往来户", "InitEdit_6", "fi-ar-formplugin")));
		return commonList;
	}

	// 工具栏按钮：打开期初单据列表，或结束/反结束初始化
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String bill = "";
		String title = "";
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		// Each bill button checks view permission on that bill for the current organisation. When
		// it is missing, the button shows an error naming the organisation and the bill, then
		// returns before any list opens.
		if (StringUtils.equals("bar_ar_finarbill", evt.getItemKey())) {
			// 检查当前用户是否有查看权限
			if (!BaseDataHelper.checkCurrentUserPermission(org.getLong("id"), "ar_finarbill",
					"47150e89000000ac")) {
				String entityName = MetadataServiceHelper.getDataEntityType("ar_finarbill").getDisplayName()
						.getLocaleValue();
				String message = String.format(ResManager.loadKDString("您没有%1$s%2$s的查看权限。",
						"InitEdit_8", "fi-ar-formplugin"),
						org.getLocaleString("name").getLocaleValue(), entityName);

				this.getView().showErrorNotification(message);
				return;
			}

			bill = "ar_finarbill";
			title = ResManager.loadKDString("期初财务应收单", "InitEdit_1", "fi-ar-formplugin");
		} else if (StringUtils.equals("bar_ar_busbill", evt.getItemKey())) {
			if (!BaseDataHelper.checkCurrentUserPermission(org.getLong("id"), "ar_busbill",
					"47150e89000000ac")) {
				String entityName = MetadataServiceHelper.getDataEntityType("ar_busbill").getDisplayName()
						.getLocaleValue();
				String message = String.format(ResManager.loadKDString("您没有%1$s%2$s的查看权限。",
						"InitEdit_8", "fi-ar-formplugin"),
						org.getLocaleString("name").getLocaleValue(), entityName);

				this.getView().showErrorNotification(message);
				return;
			}

			bill = "ar_busbill";
			title = ResManager.loadKDString("期初暂估应收单", "InitEdit_7", "fi-ar-formplugin");

		} else if (StringUtils.equals("bar_ar_receivedbill", evt.getItemKey())) {
			if (!BaseDataHelper.checkCurrentUserPermission(org.getLong("id"), "ar_receivedbill",
					"47150e89000000ac")) {
				String entityName = MetadataServiceHelper.getDataEntityType("ar_receivedbill").getDisplayName()
						.getLocaleValue();
				String message = String.format(ResManager.loadKDString("您没有%1$s%2$s的查看权限。",
						"InitEdit_8", "fi-ar-formplugin"),
						org.getLocaleString("name").getLocaleValue(), entityName);

				this.getView().showErrorNotification(message);
				return;
			}

			bill = "ar_receivedbill";
			title = ResManager.loadKDString("期初预收单", "InitEdit_10", "fi-ar-formplugin");

		} else if (StringUtils.equals("bar_ar_baddebtreservebill", evt.getItemKey())) {
			if (!BaseDataHelper.checkCurrentUserPermission(org.getLong("id"), "ar_baddebtreservebill",
					"47150e89000000ac")) {
				String entityName = MetadataServiceHelper.getDataEntityType("ar_baddebtreservebill").getDisplayName()
						.getLocaleValue();
				String message = String.format(ResManager.loadKDString("您没有%1$s%2$s的查看权限。",
						"InitEdit_8", "fi-ar-formplugin"),
						org.getLocaleString("name").getLocaleValue(), entityName);

				this.getView().showErrorNotification(message);
				return;
			}

			bill = "ar_baddebtreservebill";
			title = ResManager.loadKDString("期初坏账准备", "InitEdit_9", "fi-ar-formplugin");

		} else if (StringUtils.equals("bar_ar_adjustexch", evt.getItemKey())) {
			// The exchange-adjustment item opens the ap_adjustexch entity and has no permission
			// check here.
			bill = "ap_adjustexch";
			title = ResManager.loadKDString("期初调汇", "InitEdit_11", "fi-ar-formplugin");

		} else if(StringUtils.equals("antiinit_btn", evt.getItemKey())) {
			if(org != null) {
				List<Long> orgIds = new ArrayList<>(8);
				orgIds.add(org.getLong("id"));
				// The result map carries the isOver flag and, when over, a count for each of the
				// three bill entities, which are parsed from their string form.
				Map<String, Object> result = InitHelper.checkDataVolume(true, false, orgIds);
				boolean isOver = (boolean)result.get("isOver");
				String message = "";
				String confirmTitle = ResManager.loadKDString("期初数据量较大，预计执行时间较长。本次操作将后台执行，执行结果会给操作用户发送消息通知。", "InitEdit_15", "fi-ar-formplugin");
				if (isOver) {
					long finBillCount = Long.parseLong(result.get("ar_finarbill").toString());
					long busBillCount = Long.parseLong(result.get("ar_busbill").toString());
					long recBillCount = Long.parseLong(result.get("ar_receivedbill").toString());
					String periodMsg = ResManager.loadKDString("期初单据数量：", "InitEdit_20", "fi-ar-formplugin");
					String messageFin = ResManager.loadKDString("财务应收单：%s张；", "InitEdit_16", "fi-ar-formplugin", finBillCount);
					String messageBus = ResManager.loadKDString("暂估应收单：%s张；", "InitEdit_17", "fi-ar-formplugin", busBillCount);
					String messageRec = ResManager.loadKDString("期初预收单：%s张；", "InitEdit_18", "fi-ar-formplugin", recBillCount);
					message = periodMsg + messageFin + messageBus + messageRec;
				}
				// A null from the adjust-exchange setting is treated like false and selects the
				// bad-debt-only warning.
				Boolean isAdj = participateInAdjExch(org.getLong("id"));
				if (isAdj != null && isAdj == true) {
					String adjMessage = ResManager.loadKDString("反结束初始化会自动删除期初调汇单和期初坏账准备单，是否继续？", "InitEdit_12", "fi-ar-formplugin");
					message = message + "\n" + adjMessage;
				} else {
					String badMessage = ResManager.loadKDString("反结束初始化会自动删除期初坏账准备单，是否继续？", "InitEdit_19", "fi-ar-formplugin");
					message = message + "\n" + badMessage;
				}
				// The callback id records whether the volume was over the threshold, so
				// confirmCallBack can pick the background run.
				String callBackListenerName = isOver ? "adjExchCallBackOver" : adjExchCallBack;
				this.getView().showConfirm(confirmTitle, message, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
						new ConfirmCallBackListener(callBackListenerName));
			}
			// Reverse-finish only ever proceeds through the confirm dialog; the return skips the
			// list-opening code below.
			return;
		} else if(StringUtils.equals("finishinit_btn", evt.getItemKey())) {
			List<Long> orgIds = new ArrayList<>(8);
			if(org != null) {
				orgIds.add(org.getLong("id"));
				Map<String, Object> result = InitHelper.checkDataVolume(true, true, orgIds);
				boolean isOver = (boolean)result.get("isOver");
				// Over the threshold, finishing needs confirmation and runs via submitCallBack;
				// otherwise it submits at once with the last flag false.
				if (isOver) {
					long finBillCount = Long.parseLong(result.get("ar_finarbill").toString());
					long busBillCount = Long.parseLong(result.get("ar_busbill").toString());
					long recBillCount = Long.parseLong(result.get("ar_receivedbill").toString());
					String confirmTitle = ResManager.loadKDString("期初数据量较大，预计执行时间较长。本次操作将后台执行，执行结果会给操作用户发送消息通知。", "InitEdit_15", "fi-ar-formplugin");
					String periodMsg = ResManager.loadKDString("期初单据数量：", "InitEdit_20", "fi-ar-formplugin");
					String messageFin = ResManager.loadKDString("财务应收单：%s张；", "InitEdit_16", "fi-ar-formplugin", finBillCount);
					String messageBus = ResManager.loadKDString("暂估应收单：%s张；", "InitEdit_17", "fi-ar-formplugin", busBillCount);
					String messageRec = ResManager.loadKDString("期初预收单：%s张；", "InitEdit_18", "fi-ar-formplugin", recBillCount);
					String message = periodMsg + messageFin + messageBus + messageRec;
					this.getView().showConfirm(confirmTitle, message, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
							new ConfirmCallBackListener("submitCallBack"));
				} else {
					InitHelper.invokeInitializeOp(getDataPk(), "ar_init", "initinitialize",
							"submit", true, this.getView(), false);
				}
			}
			return;
		} else {
			// Unhandled toolbar items return here, so only the five bill buttons reach the
			// list-opening code.
			return;
		}
		// Shared path for the bill buttons: opens the chosen entity's list in a new main tab,
		// limited to opening bills of the AR system and, when set, to the form's organisation.
		ListShowParameter lsp = new ListShowParameter();
		Map<String, Object> customParams = new HashMap<>();
		lsp.setBillFormId(bill);
		lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);// 在主页标签打开
		lsp.setCaption(title);
		customParams.put("isPeriod", "true");
		customParams.put("dateFilter", true);
		customParams.put("bizSystem", "AR");
		if (!ObjectUtils.isEmpty(org)) {
			customParams.put("initOrg", org.getPkValue());
		}

		lsp.setCustomParams(customParams);
		this.getView().showForm(lsp);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String callBackID = e.getCallBackId();
		// Only a Yes result acts; any other result or callback id leaves the data untouched.
		boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
		if (isOK && Objects.equals(callBackID, adjExchCallBack)) {
			// The last argument is false for the under-threshold path and true for both
			// over-threshold paths, matching the background-execution notice shown in the dialog.
			InitHelper.invokeInitializeOp(getDataPk(), "ar_init", "initinitialize",
					"anticloseinit", false, this.getView(), false);
		} else if(isOK && Objects.equals(callBackID, "adjExchCallBackOver")) {
			InitHelper.invokeInitializeOp(getDataPk(), "ar_init", "initinitialize",
					"anticloseinit", false, this.getView(), true);
		} else if(isOK && Objects.equals(callBackID, "submitCallBack")) {
			InitHelper.invokeInitializeOp(getDataPk(), "ar_init", "initinitialize",
					"submit", true, this.getView(), true);
		}
	}

	/**
	 * Reads the AR setting for whether the organisation takes part in exchange adjustment; the
	 * result may be null, and itemClick handles that.
	 */
	private Boolean participateInAdjExch(Long orgId) {
		AdjExchService adjExchService = new AdjExchService("ar");
		Boolean param = adjExchService.getIsParticipateInAdjExch(orgId);
		return param;
	}
	
	/**
	 * Wraps the current form's id in a set, the shape the initialization operation expects.
	 */
	private Set<Long> getDataPk() {
		Set<Long> ids = new HashSet<>(8);
		Long id = (Long)getModel().getValue("id");
		ids.add(id);
		return ids;
	}
}
