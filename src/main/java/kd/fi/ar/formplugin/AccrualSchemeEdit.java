/*
 * Drives the accrual scheme edit form by building its entry grid at runtime from the accrual
 * factors the user picks. Each chosen factor becomes a multi-base-data column, followed by fixed
 * columns for source type, range, day bands and accrual rate. The factor list is kept in two
 * places: as rows of fieldmapentry in the record, and as JSON in the page cache under DSFields.
 * getEntityType reads the list back to patch entity metadata before data is bound, and
 * registerListener reads the cache to add customer filters. Changing accrual method, frequency or
 * spread clears and regenerates entry rows, and edits to isabove, days or enddays rebuild that
 * row's range text.
 */
package kd.fi.ar.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.property.report.DSField;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ar.enums.FrequencyEnum;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.ViewUtils;

/**
 * 计提方案编辑
 */
public class AccrualSchemeEdit extends AbstractBasePlugIn {

	/**
	 * Page-cache key where reBuildModelAndGrid stores the factor field list as JSON;
	 * registerListener deserializes the same entry to find the factor columns.
	 */
	private static final String DS_FIELDS = "DSFields";

	/**
	 * Serves three roles: key of the factor text field, key of the clickable control matched in
	 * click, and action id of the close callback matched in closedCallBack.
	 */
	private static final String FactorF7 = "accrualfactor";

	private static final String AccrualFrequencyCmbo = "accrualfrequency";

	private static final String IsSpreadChkBox = "isspread";

	private static final String Entry = "entryentity";

	private static final String AccrualMethodCmbo = "accrualmethod";

	private static final String RangeCmbo = "rangecbo";
	
	/**
	 * Range code for every period; written for the single non-spread row, the single yearly spread
	 * row, and new rows added in afterDoOperation.
	 */
	public final static String RANGE_ALL = "whole";
	

	// 区间根据计提频率而不同
	// 所有区间
	private static Map<String, String> wholeMap = new HashMap<String, String>();
	// 按月
	private static Map<String, String> monthMap = new LinkedHashMap<String, String>();
	// 按季
	private static Map<String, String> seasonMap = new LinkedHashMap<String, String>();

	static {
		// Map keys are the range codes stored on rows. buildEntry builds the same codes as
		// "m"+(i+1) and "q"+(i+1), so these keys and that loop must stay in step. The linked maps
		// keep insertion order so the combo lists months and quarters in sequence.
		wholeMap.put("whole", ResManager.loadKDString("所有区间", "AccrualSchemeEdit_0", "fi-ar-formplugin", new Object[0]));

		monthMap.put("m1", ResManager.loadKDString("1 月", "AccrualSchemeEdit_1", "fi-ar-formplugin", new Object[0]));
		monthMap.put("m2", ResManager.loadKDString("2 月", "AccrualSchemeEdit_2", "fi-ar-formplugin", new Object[0]));
		monthMap.put("m3", ResManager.loadKDString("3 月", "AccrualSchemeEdit_3", "fi-ar-formplugin", new Object[0]));
		monthMap.put("m4", ResManager.loadKDString("4 月", "AccrualSchemeEdit_4", "fi-ar-formplugin", new Object[0]));
		monthMap.put("m5", ResManager.loadKDString("5 月", "AccrualSchemeEdit_5", "fi-ar-formplugin", new Object[0]));
		monthMap.put("m6", ResManager.loadKDString("6 月", "AccrualSchemeEdit_6", "fi-ar-formplugin", new Object[0]));
		monthMap.put("m7", ResManager.loadKDString("7 月", "AccrualSchemeEdit_7", "fi-ar-formplugin", new Object[0]));
		monthMap.put("m8", ResManager.loadKDString("8 月", "AccrualSchemeEdit_8", "fi-ar-formplugin", new Object[0]));
		monthMap.put("m9", ResManager.loadKDString("9 月", "AccrualSchemeEdit_9", "fi-ar-formplugin", new Object[0]));
		monthMap.put("m10", ResManager.loadKDString("10 月", "AccrualSchemeEdit_10", "fi-ar-formplugin", new Object[0]));
		monthMap.put("m11", ResManager.loadKDString("11 月", "AccrualSchemeEdit_11", "fi-ar-formplugin", new Object[0]));
		monthMap.put("m12", ResManager.loadKDString("12 月", "AccrualSchemeEdit_12", "fi-ar-formplugin", new Object[0]));

		seasonMap.put("q1", ResManager.loadKDString("1 季度", "AccrualSchemeEdit_13", "fi-ar-formplugin", new Object[0]));
		seasonMap.put("q2", ResManager.loadKDString("2 季度", "AccrualSchemeEdit_14", "fi-ar-formplugin", new Object[0]));
		seasonMap.put("q3", ResManager.loadKDString("3 季度", "AccrualSchemeEdit_15", "fi-ar-formplugin", new Object[0]));
		seasonMap.put("q4", ResManager.loadKDString("4 季度", "AccrualSchemeEdit_16", "fi-ar-formplugin", new Object[0]));
	}

	/**
	 * Factor picking is wired up only outside view status, so a scheme opened for viewing offers
	 * no factor picker and no extra customer filtering.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		// 非查看态绑定计提因素字段的F7过滤事件
		if (!OperationStatus.VIEW.equals(status)) {
			this.addClickListeners(new String[] { FactorF7 });
			
			// 客户因素的F7只显示主数据（id与masterid相同）
			String factor = (String) this.getModel().getValue(FactorF7);
			// Only runs when factors are already set; the field list comes from the page cache
			// that reBuildModelAndGrid fills, not from the record.
			if (!ObjectUtils.isEmpty(factor)) {
				List<DSField> list = SerializationUtils.fromJsonStringToList(this.getPageCache().get(DS_FIELDS), DSField.class);
				for (DSField dsField : list) {
					// Of the two entities the factor picker offers, only bd_customer passes this
					// containment check; bd_customergroup is longer than the literal and is never
					// contained in it.
					if ("bd_customer".contains(dsField.getEntityId())) {
						MulBasedataEdit mulF7 = (MulBasedataEdit) this.getControl(dsField.getFieldKey());
						// The filter is added to the list's existing QFilters rather than
						// replacing them, so any filters the list already carries still apply.
						mulF7.addBeforeF7SelectListener(evt -> {
							QFilter filter = new QFilter("id", "=", "masterid", true);
							ListFilterParameter parameter = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
							parameter.getQFilters().add(filter);
						});
						
					}
				}
			}
		}
	}

	@Override
	public void afterLoadData(EventObject e) {
		String accrualMethod = (String) this.getModel().getValue(AccrualMethodCmbo);
		if ("acctAgeAnalysis".equals(accrualMethod)) {
			// 隐藏区间下拉框
			ViewUtils.setVisible(this, false, RangeCmbo);
			ViewUtils.setVisible(this, true, "isabove");
			
			// The enable value may arrive as a String or a Boolean. The string "0" counts as
			// disabled and any other string as enabled; a value of any other type leaves enable
			// false.
			boolean enable = false;
			
			Object v = this.getModel().getValue("enable");
			if (v instanceof String) {
				enable = !"0".equals(v);
			}
			else if (v instanceof Boolean) {
				enable = (Boolean)v;
			}
			
			// An enabled scheme shows only the range text column; a disabled one also shows days
			// and enddays, so the day bands stay visible.
			if (enable) {
				ViewUtils.setVisible(this, true, "range");
			}
			else {
				ViewUtils.setVisible(this, true, "range", "days", "enddays");
			}
			// Spread and the range text are locked for aging analysis, because range is derived
			// from isabove, days and enddays.
			ViewUtils.setEnable(this, false, IsSpreadChkBox, "range");
		}
		
		this.handleRangeValue();
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		this.handleRangeValue();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		String key = e.getProperty().getName();

		ChangeData[] changeData = e.getChangeSet();
		Object newValue = changeData[0].getNewValue();
		Object oldValue = changeData[0].getOldValue();

		// Compares references, so for example two nulls, or the same cached instance, return early
		// without any side effect.
		if (newValue == oldValue) {
			return;
		}

		int iRow = changeData[0].getRowIndex();

		switch (key) {
		case AccrualMethodCmbo:
			this.accrualMethodChanged((String) newValue);
			break;
		// Combo items are replaced first, then rows are regenerated with codes that belong to the
		// new item set.
		case AccrualFrequencyCmbo: {
			String frequency = (String) newValue;
			this.fillRangeCombo(frequency);
			this.frequencyChanged(frequency);
		}
			break;
		case IsSpreadChkBox:
			isSpreadChanged((boolean) newValue);
			break;
		// All three day fields go to one handler, which branches on the key to decide what to
		// derive and what to validate.
		case "isabove":
			entries_daysChanged(key, oldValue, iRow);
			break;
		case "days":
			entries_daysChanged(key, oldValue, iRow);
			break;
		case "enddays":
			entries_daysChanged(key, oldValue, iRow);
			break;
		case "rangecbo": {
			String accrualMethod = (String) this.getModel().getValue(AccrualMethodCmbo);
			// 按账龄分析法不需要更新range字段的值，因为该字段的值由isabove、days、enddays三个字段的值组成
			if (!"acctAgeAnalysis".equals(accrualMethod)) {
				// For non-aging methods the range text holds the combo code itself, for example
				// "m3"; handleRangeValue relies on this to restore the combo when a saved scheme
				// is opened.
				this.getModel().setValue("range", (String) newValue, iRow);
			}
		}
			break;
		default:
			break;
		}

		// 有多个计提因素时，两个因素字段互斥：修改其中一个则清空另一个
		if ("mulbdfactor0".equals(key) || "mulbdfactor1".equals(key)) {
			String factor = (String) this.getModel().getValue(FactorF7);
			String[] factors = StringUtils.split(factor, ",");
			
			// Splits the factor text on commas; for example "A,B" gives two factors and turns the
			// exclusion on, while a single factor leaves both columns independent.
			if (!ObjectUtils.isEmpty(factors) && factors.length > 1) {
				// The other column is cleared inside beginInit/endInit and then pushed with
				// updateView. entries_daysChanged uses the same pattern for silent model writes.
				getModel().beginInit();
				if ("mulbdfactor0".equals(key)) {
					getModel().setValue("mulbdfactor1", null, iRow);
				}
				else {
					getModel().setValue("mulbdfactor0", null, iRow);
				}
				getModel().endInit();
				if ("mulbdfactor0".equals(key)) {
					getView().updateView("mulbdfactor1", iRow);
				}
				else {
					getView().updateView("mulbdfactor0", iRow);
				}
			}
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		
	}

	/**
	 * Item order is always "whole" first, then 12 month codes for a monthly frequency or 4 quarter
	 * codes for a seasonal one. Any other frequency, including null, leaves only "whole"; a
	 * monthly frequency therefore gives 13 items.
	 */
	private void fillRangeCombo(String frequency) {
		ComboEdit rangeCbo = (ComboEdit) this.getView().getControl(RangeCmbo);

		List<ComboItem> comboItem = new ArrayList<ComboItem>(64);

		for (Map.Entry<String, String> entry : wholeMap.entrySet()) {
			comboItem.add(new ComboItem(new LocaleString(entry.getValue()), entry.getKey()));
		}

		if (FrequencyEnum.MONTH.getValue().equals(frequency)) {
			for (Map.Entry<String, String> entry : monthMap.entrySet()) {
				comboItem.add(new ComboItem(new LocaleString(entry.getValue()), entry.getKey()));
			}
		}
		else if (FrequencyEnum.SEASON.getValue().equals(frequency)) {
			for (Map.Entry<String, String> entry : seasonMap.entrySet()) {
				comboItem.add(new ComboItem(new LocaleString(entry.getValue()), entry.getKey()));
			}
		}

		rangeCbo.setComboItems(comboItem);
	}

	private void accrualMethodChanged(String newValue) {
		// Toggles between two range editors: the combo for ordinary methods, and the text plus
		// day-band fields for aging analysis.
		if ("acctAgeAnalysis".equals(newValue)) {
			// 隐藏区间下拉框
			ViewUtils.setVisible(this, false, RangeCmbo);
			
			// 显示区间相关文本框
			ViewUtils.setVisible(this, true, "range", "isabove", "days", "enddays");
			
			// 若是勾选分录时，按账龄分析法不允许勾选分录
			this.getModel().setValue(IsSpreadChkBox, "false");
			
			ViewUtils.setEnable(this, false, IsSpreadChkBox);
		}
		else {
			// 显示区间下拉框
			ViewUtils.setVisible(this, true, RangeCmbo);
			
			// 隐藏区间相关文本框
			ViewUtils.setVisible(this, false, "range", "isabove", "days", "enddays");
			
			ViewUtils.setEnable(this, true, IsSpreadChkBox);
		}

		// The row count is read before clearing. If the entry had rows, a single fresh row is
		// added through the newentry operation, which afterDoOperation defaults to "whole" when
		// spread is off. An empty entry stays empty.
		int count = this.getModel().getEntryRowCount(Entry);
		// 清空分录数据
		this.getModel().deleteEntryData(Entry);

		if (count > 0) {
			this.getView().invokeOperation("newentry");
		}
	}

	/**
	 * The spread flag comes from the model and the new frequency from the event, so buildEntry
	 * always receives the pair that results after this change.
	 */
	private void frequencyChanged(String newValue) {
		boolean isSpread = (boolean) this.getModel().getValue(IsSpreadChkBox);
		buildEntry(isSpread, newValue);
	}

	/**
	 * Mirror of frequencyChanged: the new spread value is paired with the frequency currently in
	 * the model.
	 */
	private void isSpreadChanged(boolean newValue) {
		String frequency = (String) this.getModel().getValue(AccrualFrequencyCmbo);
		buildEntry(newValue, frequency);
	}

	/**
	 * Regenerates rows for a spread and frequency pair, copying mulbdfactor0, mulbdfactor1 and
	 * mulbdfactor2 from the old first row into each new row. Monthly spread gives 12 rows m1..m12,
	 * seasonal spread gives 4 rows q1..q4, and yearly spread or no spread gives one row with
	 * "whole". Spread with any other frequency leaves the entry empty.
	 */
	private void buildEntry(boolean isSpread, String frequency) {
		// The first row is captured before deleteEntryData so its factor values survive the clear.
		DynamicObject row0 = this.getModel().getEntryRowEntity(Entry, 0);
		// 清空分录数据
		this.getModel().deleteEntryData(Entry);

		DynamicObject obj = null;

		if (row0 != null) {
			obj = row0;
		}
		else {
			// With no existing row, a blank object of the entry's item type supplies the factor
			// values instead, so the new rows get that blank object's values.
			EntryProp prop = (EntryProp) ((IDataModel) this.getModel()).getDataEntityType().findProperty(Entry);
			DynamicObjectType dt = prop.getDynamicCollectionItemPropertyType();

			obj = new DynamicObject(dt);
		}

		// 新建分录的行号
		int iRow = 0;

		if (isSpread) {
			if (FrequencyEnum.MONTH.getValue().equals(frequency)) {
				int period = 12;

				// Row i receives code "m"+(i+1): i=0 gives m1 and i=11 gives m12, matching the
				// monthMap keys.
				for (int i = 0; i < period; i++) {
					// Rows are inserted at index i in turn, and the returned index is the one
					// written to.
					iRow = this.getModel().createNewEntryRow(Entry, i, null);

					this.getModel().setValue("mulbdfactor0", obj.get("mulbdfactor0"), iRow);
					this.getModel().setValue("mulbdfactor1", obj.get("mulbdfactor1"), iRow);
					this.getModel().setValue("mulbdfactor2", obj.get("mulbdfactor2"), iRow);
					this.getModel().setValue(RangeCmbo, "m" + (i + 1), iRow);
				}
			}
			else if (FrequencyEnum.SEASON.getValue().equals(frequency)) {
				for (int i = 0; i < 4; i++) {
					iRow = this.getModel().createNewEntryRow(Entry, i, null);

					this.getModel().setValue("mulbdfactor0", obj.get("mulbdfactor0"), iRow);
					this.getModel().setValue("mulbdfactor1", obj.get("mulbdfactor1"), iRow);
					this.getModel().setValue("mulbdfactor2", obj.get("mulbdfactor2"), iRow);
					this.getModel().setValue(RangeCmbo, "q" + (i + 1), iRow);
				}
			}
			else if (FrequencyEnum.YEAR.getValue().equals(frequency)) {
				iRow = this.getModel().createNewEntryRow(Entry, 0, null);

				this.getModel().setValue("mulbdfactor0", obj.get("mulbdfactor0"), iRow);
				this.getModel().setValue("mulbdfactor1", obj.get("mulbdfactor1"), iRow);
				this.getModel().setValue("mulbdfactor2", obj.get("mulbdfactor2"), iRow);
				this.getModel().setValue(RangeCmbo, RANGE_ALL, iRow);
			}
		}
		else {
			iRow = this.getModel().createNewEntryRow(Entry, 0, null);

			this.getModel().setValue("mulbdfactor0", obj.get("mulbdfactor0"), iRow);
			this.getModel().setValue("mulbdfactor1", obj.get("mulbdfactor1"), iRow);
			this.getModel().setValue("mulbdfactor2", obj.get("mulbdfactor2"), iRow);
			this.getModel().setValue(RangeCmbo, RANGE_ALL, iRow);
		}
	}

	/**
	 * Keeps a row's range label consistent with its day fields. When days or isabove change,
	 * enddays is derived. When enddays changes, it is validated against days. range is written
	 * only when a label was produced.
	 */
	private void entries_daysChanged(String key, Object oldValue, int iRow) {
		IDataModel model = this.getModel();

		boolean isabove = (boolean) model.getValue("isabove", iRow);
		int days = (int) model.getValue("days", iRow);
		int enddays = (int) model.getValue("enddays", iRow);

		String v = null;
		
		if ("days".equals(key) || "isabove".equals(key)) {
			// enddays is written silently inside beginInit/endInit, so setting it does not
			// re-enter this handler through its own key, and updateView then refreshes it.
			model.beginInit();
			
			if (!isabove) {
				// Closed band: enddays becomes days+1, so days 30 gives enddays 31 and the label
				// "30-31天". With isabove set, enddays becomes 0 and the label is "30天以上".
				enddays = days + 1;
				model.setValue("enddays", enddays, iRow);
				
				v = String.format(ResManager.loadKDString("%1$d-%2$d天", "AccrualSchemeEdit_18", "fi-ar-formplugin", new Object[0]), days, enddays);
			} 
			else {
				model.setValue("enddays", 0, iRow);	
				
				v = String.format(ResManager.loadKDString("%s天以上", "AccrualSchemeEdit_19", "fi-ar-formplugin", new Object[0]), days);
			}
			
			model.endInit();
			
			this.getView().updateView("enddays", iRow);
		}
		else if ("enddays".equals(key)) {
			// 截止天数须大于起始天数，否则还原截止天数
			if (enddays > days) {
				v = String.format(ResManager.loadKDString("%1$d-%2$d天", "AccrualSchemeEdit_18", "fi-ar-formplugin", new Object[0]), days, enddays);
			}
			else {
				this.getView().showTipNotification(ResManager.loadKDString("起始天数不能大于截止天数。", "AccrualSchemeEdit_29", "fi-ar-formplugin", new Object[0]));
				
				model.beginInit();
				model.setValue("enddays", oldValue, iRow);
				model.endInit();
				
				this.getView().updateView("enddays", iRow);
			}
		}
		
		if (v != null) {
			model.setValue("range", v, iRow);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Control c = (Control) evt.getSource();

		// The control key is lowercased before matching, so it is compared with the lowercase
		// constant regardless of the control's key casing.
		String key = c.getKey().toLowerCase();

		switch (key) {
		case FactorF7:
			showFactorF7();
			break;
		default:
			break;
		}
	}

	/**
	 * Opens a bos_objecttype list filtered to the numbers bd_customer and bd_customergroup. It
	 * shows number, name and modeltype through the DynamicList plugin. Selected rows come back to
	 * closedCallBack under the accrualfactor action id.
	 */
	private void showFactorF7() {
		ListShowParameter lsp = (ListShowParameter) ShowFormHelper.createShowListForm("bos_objecttype", true, 2);

		List<String> showFields = new ArrayList<String>();
		showFields.add("number");
		showFields.add("name");
		showFields.add("modeltype");

		lsp.setCustomParam("entity", "bos_objecttype");
		lsp.setCustomParam("showFields", showFields);
		lsp.addCustPlugin("kd.fi.ar.formplugin.DynamicList");

		lsp.setAppId("/BBRH+122=39");

		ListFilterParameter lfp = new ListFilterParameter();

		List<String> numberList = new ArrayList<String>();
		numberList.add("bd_customer");
		numberList.add("bd_customergroup");

		// The "in" filter limits the choices to exactly these two object types; buildGrid later
		// uses each chosen row's number as the factor's entity id.
		lfp.setFilter(new QFilter("number", "in", numberList));
		lsp.setListFilterParameter(lfp);

		lsp.setCaption(ResManager.loadKDString("计提因素", "AccrualSchemeEdit_20", "fi-ar-formplugin", new Object[0]));

		CloseCallBack closeCallBack = new CloseCallBack(this, FactorF7);
		lsp.setCloseCallBack(closeCallBack);

		this.getView().showForm(lsp);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);

		String actionId = e.getActionId();

		// A null return, as when the list is closed without a selection, leaves the factor text
		// and the grid unchanged.
		if (FactorF7.equals(actionId)) {
			Object returnData = e.getReturnData();

			if (returnData != null) {
				ListSelectedRowCollection rowList = (ListSelectedRowCollection) returnData;

				// The joined names are stored before buildGrid rebuilds the grid; propertyChanged
				// later splits this text on commas to count the factors.
				this.getModel().setValue(FactorF7, setFactorF7Value(rowList));

				buildGrid(rowList);
			}
		}
	}

	/**
	 * 设置计提因素的值
	 * 
	 * @param rowList
	 *            如果是多选：数据以英文状态下的逗号分隔
	 */
	private String setFactorF7Value(ListSelectedRowCollection rowList) {
		// Joins the names in iteration order with commas, for example rows A, B, C give "A,B,C".
		// The loop appends the first n-1 names each followed by a comma, then the last name
		// without one.
		StringBuilder sb = new StringBuilder();

		if (rowList.size() == 1) {
			sb.append(rowList.get(0).getName());
		}
		else {
			Iterator<ListSelectedRow> it = rowList.iterator();

			int n = rowList.size();

			for (int i = 0; i < n - 1; i++) {
				ListSelectedRow row = it.next();

				sb.append(row.getName()).append(',');
			}
			
			ListSelectedRow row = it.next();

			sb.append(row.getName());
		}

		return sb.toString();
	}

	private void buildGrid(ListSelectedRowCollection rowList) {
		// Each selected row becomes field mulbdfactor0, mulbdfactor1 and so on in selection order,
		// with data type "0" and the row number as entity id. This index links a factor to the
		// column keys used by propertyChanged and buildEntry.
		List<DSField> fields = new ArrayList<DSField>();

		int i = 0;

		for (ListSelectedRow row : rowList) {
			DSField field = new DSField();

			field.setDataType("0");
			field.setEntityId(row.getNumber());
			field.setFieldKey("mulbdfactor" + i);
			i++;

			field.setFieldName(new LocaleString(row.getName()));

			fields.add(field);
		}

		// The mapping is saved first, then metadata and columns are rebuilt, then spread is reset,
		// so the new layout is in place before spread is cleared.
		saveFactorDataToModel(fields);

		reBuildModelAndGrid(fields, (MainEntityType) ((IDataModel) this.getModel()).getDataEntityType(), true);

		this.getModel().setValue(IsSpreadChkBox, "false");
	}

	private void saveFactorDataToModel(List<DSField> fields) {
		// Both entries are cleared so mappings or rows keyed to the previous factor set do not
		// survive. One fieldmapentry row is written per field, which getEntityType reads back when
		// the record is reopened.
		IDataModel model = this.getModel();

		// 清空字段映射分录数据
		model.deleteEntryData("fieldmapentry");
		// 清空分录数据
		model.deleteEntryData(Entry);

		for (DSField field : fields) {
			int rowIndex = model.createNewEntryRow("fieldmapentry");

			model.setValue("datatype", field.getDataType(), rowIndex);
			model.setValue("entityid", field.getEntityId(), rowIndex);
			model.setValue("fieldname", field.getFieldName(), rowIndex);
			model.setValue("fieldkey", field.getFieldKey(), rowIndex);
		}
	}

	/**
	 * 根据数据源字段新建实体类型的属性
	 * 
	 * @param fields
	 *            数据源字段
	 * @param mainEntityType
	 *            实体对象
	 */
	private void reBuildModelAndGrid(List<DSField> fields, MainEntityType mainEntityType, boolean isRebuildGrid) {
		// Metadata is patched before columns are drawn, and the list is then cached under DSFields
		// for registerListener. With isRebuildGrid false, only the metadata and the cache are
		// refreshed and no columns reach the client.
		this.setFactorColumnMeta(fields, mainEntityType);

		this.drawGrid(fields, mainEntityType, isRebuildGrid);

		this.getPageCache().put(DS_FIELDS, SerializationUtils.toJsonString(fields));
	}

	/**
	 * 将对应字段设置为多基础资料类型
	 * 
	 * @param fields
	 *            字段集合
	 * @param mainEntityType
	 *            实体元数据对象
	 */
	private void setFactorColumnMeta(List<DSField> fields, MainEntityType mainEntityType) {
		// For each field of data type "0", retargets the same-named multi-base-data property in
		// the entry row type, and its inner fbasedataid property, to the field's entity, using
		// that entity's type from the metadata cache. Fields of other types are left unchanged.
		// The row type must already declare a property under each field key, or the cast fails.
		EntryProp entry = (EntryProp) mainEntityType.getProperty(Entry);

		Iterator<DSField> it = fields.iterator();

		while (it.hasNext()) {
			DSField field = it.next();

			if ("0".equals(field.getDataType())) {
				MulBasedataProp prop = (MulBasedataProp) entry.getDynamicCollectionItemPropertyType().getProperty(field.getFieldKey());
				prop.setBaseEntityId(field.getEntityId());

				// 同步设置多基础资料内部基础资料属性的实体类型
				BasedataProp bdProp = (BasedataProp) prop.getDynamicCollectionItemPropertyType().getProperty("fbasedataid");
				bdProp.setBaseEntityId(field.getEntityId());
				bdProp.setComplexType(EntityMetadataCache.getDataEntityType(field.getEntityId()));
			}
		}
	}

	/**
	 * 绘制表格
	 * 
	 * @param fields
	 *            数据源字段
	 * @param mainEntityType
	 *            实体元数据对象
	 */
	private void drawGrid(List<DSField> fields, MainEntityType mainEntityType, boolean isRebuildGrid) {
		// Column order is the sequence column, then one column per factor in list order, then the
		// fixed columns from createFixedColumn.
		List<Map<String, Object>> cols = new ArrayList<Map<String, Object>>(64);

		cols.add(createSeqColumn());

		Iterator<DSField> it = fields.iterator();

		while (it.hasNext()) {
			DSField field = it.next();
			Map<String, Object> col = createBaseDataColumn(field);

			cols.add(col);
		}

		cols.addAll(createFixedColumn(isRebuildGrid));

		if (isRebuildGrid) {
			// The meta map sets the row-key and sequence keys beside the column list, and is sent
			// as one call to the entry control's createGridColumns method on the client.
			Map<String, Object> meta = new HashMap<String, Object>();
			meta.put("rk", "rk");
			meta.put("seq", "fseq");
			meta.put("columns", cols);

			IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
			clientViewProxy.preInvokeControlMethod(Entry, "createGridColumns", new Object[] { meta });
		}
	}

	/**
	 * Narrow sequence column, kept fixed while paging, that sits before every factor column.
	 */
	private Map<String, Object> createSeqColumn() {
		Map<String, Object> col = new HashMap<String, Object>();
		col.put("dataIndex", "seq");
		col.put("width", 60);
		col.put("header", new LocaleString(ResManager.loadKDString("序号", "AccrualSchemeEdit_21", "fi-ar-formplugin", new Object[0])));
		col.put("type", "numberfield");
		col.put("isColPageFixed", Boolean.TRUE);

		return col;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> createBaseDataColumn(DSField field) {
		EntryFieldAp f7Field = new EntryFieldAp();

		f7Field.setKey(field.getFieldKey());
		f7Field.setName(field.getFieldName());
		f7Field.setFieldTextAlign("center");
		f7Field.setTextAlign("center");
		f7Field.setAlignSelf("center");
		f7Field.setQuickAddNew(false);
		

		Tips tips = new Tips();
		tips.setTitle(new LocaleString(""));
		tips.setType("text");
		tips.setContent(new LocaleString(ResManager.loadKDString("基础资料为空表示全部", "AccrualSchemeEdit_22", "fi-ar-formplugin", new Object[0])));
		f7Field.setCtlTips(tips);
		

		f7Field.setWidth(new LocaleString("350"));

		f7Field.setLock("");

		if ("0".equals(field.getDataType())) {
			MulBasedataField basedata = new MulBasedataField();

			basedata.setBaseEntityId(field.getEntityId());
			basedata.setKey(field.getFieldKey());

			f7Field.setField(basedata);
		}

		return (Map<String, Object>) f7Field.createColumns().get(0);
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> createFixedColumn(boolean isRebuildGrid) {
		List<Map<String, Object>> fixedCols = new ArrayList<Map<String, Object>>();

		// 来源类型
		EntryFieldAp mulF7Field = new EntryFieldAp();

		mulF7Field.setKey("mulbdfactor2");
		mulF7Field.setName(new LocaleString(ResManager.loadKDString("来源类型", "AccrualSchemeEdit_23", "fi-ar-formplugin", new Object[0])));
		mulF7Field.setFieldTextAlign("center");
		mulF7Field.setTextAlign("center");
		mulF7Field.setAlignSelf("center");
		mulF7Field.setQuickAddNew(false);
		
		
		Tips tips = new Tips();
		tips.setTitle(new LocaleString(""));
		tips.setType("text");
		tips.setContent(new LocaleString(ResManager.loadKDString("基础资料为空表示全部", "AccrualSchemeEdit_22", "fi-ar-formplugin", new Object[0])));
		mulF7Field.setCtlTips(tips);
		
		mulF7Field.setWidth(new LocaleString("350"));
		
		mulF7Field.setLock("");

		MulBasedataField basedata = new MulBasedataField();

		basedata.setBaseEntityId("ar_sourcetype");
		basedata.setKey("mulbdfactor2");

		mulF7Field.setField(basedata);

		fixedCols.add((Map<String, Object>) mulF7Field.createColumns().get(0));

		// 区间
		EntryFieldAp cboField = new EntryFieldAp();

		cboField.setKey(RangeCmbo);
		cboField.setName(new LocaleString(ResManager.loadKDString("区间", "AccrualSchemeEdit_24", "fi-ar-formplugin", new Object[0])));
		cboField.setFieldTextAlign("center");
		cboField.setTextAlign("center");
		cboField.setAlignSelf("center");
		cboField.setWidth(new LocaleString("150"));
		cboField.setLock("");

		// The combo column is created without items; fillRangeCombo supplies them according to the
		// frequency.
		ComboField combo = new ComboField();
		combo.setKey(RangeCmbo);
		cboField.setField(combo);

		fixedCols.add((Map<String, Object>) cboField.createColumns().get(0));

		// 区间（文本）
		EntryFieldAp txtField = new EntryFieldAp();

		txtField.setKey("range");
		txtField.setName(new LocaleString(ResManager.loadKDString("区间", "AccrualSchemeEdit_24", "fi-ar-formplugin", new Object[0])));
		txtField.setFieldTextAlign("center");
		txtField.setTextAlign("center");
		txtField.setAlignSelf("center");
		txtField.setWidth(new LocaleString("150"));
		txtField.setLock("new,edit");

		TextField text = new TextField();
		text.setKey("range");
		txtField.setField(text);

		fixedCols.add((Map<String, Object>) txtField.createColumns().get(0));

		// 天以上
		EntryFieldAp chkField = new EntryFieldAp();

		chkField.setKey("isabove");
		chkField.setName(new LocaleString(ResManager.loadKDString("天以上", "AccrualSchemeEdit_27", "fi-ar-formplugin", new Object[0])));
		chkField.setFieldTextAlign("center");
		chkField.setTextAlign("center");
		chkField.setAlignSelf("center");
		chkField.setWidth(new LocaleString("80"));
		chkField.setLock("");

		CheckBoxField chk = new CheckBoxField();
		chk.setKey("isabove");
		chkField.setField(chk);

		fixedCols.add((Map<String, Object>) chkField.createColumns().get(0));

		// 起始天数
		EntryFieldAp numField = new EntryFieldAp();

		numField.setKey("days");
		numField.setName(new LocaleString(ResManager.loadKDString("起始天数", "AccrualSchemeEdit_25", "fi-ar-formplugin", new Object[0])));
		numField.setFieldTextAlign("center");
		numField.setTextAlign("center");
		numField.setAlignSelf("center");
		numField.setWidth(new LocaleString("90"));
		numField.setLock("");

		IntegerField num = new IntegerField();
		num.setKey("days");
		numField.setField(num);

		fixedCols.add((Map<String, Object>) numField.createColumns().get(0));

		// 截止天数
		EntryFieldAp numField2 = new EntryFieldAp();

		numField2.setKey("enddays");
		numField2.setName(new LocaleString(ResManager.loadKDString("截止天数", "AccrualSchemeEdit_28", "fi-ar-formplugin", new Object[0])));
		numField2.setFieldTextAlign("center");
		numField2.setTextAlign("center");
		numField2.setAlignSelf("center");
		numField2.setWidth(new LocaleString("90"));
		numField2.setLock("");

		IntegerField num2 = new IntegerField();
		num2.setKey("enddays");
		numField2.setField(num2);

		fixedCols.add((Map<String, Object>) numField2.createColumns().get(0));

		// 计提比率
		EntryFieldAp rateField = new EntryFieldAp();

		rateField.setKey("accrualrate");
		rateField.setName(new LocaleString(ResManager.loadKDString("计提比率(%)", "AccrualSchemeEdit_26", "fi-ar-formplugin", new Object[0])));
		rateField.setFieldTextAlign("center");
		rateField.setTextAlign("center");
		rateField.setAlignSelf("center");
		rateField.setWidth(new LocaleString("150"));
		rateField.setLock("");

		DecimalField decimalField = new DecimalField();
		decimalField.setKey("accrualrate");
		// The rate is kept to 2 decimal places and marked required.
		decimalField.setScale(2);
		decimalField.setMustInput(true);

		rateField.setField(decimalField);

		fixedCols.add((Map<String, Object>) rateField.createColumns().get(0));

		return fixedCols;
	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		super.getEntityType(e);

		if (this.getPageCache().get("inited") == null) {
			MainEntityType entitytype = e.getOriginalEntityType();
			BaseShowParameter baseparam = (BaseShowParameter) this.getView().getFormShowParameter();
			Object pk = baseparam.getPkId();
			if (pk != null) {
				DynamicObject editdata = BusinessDataServiceHelper.loadSingle(pk, entitytype.getName());
				DynamicObjectCollection mapdatas = editdata.getDynamicObjectCollection("fieldmapentry");
				List<DSField> list = new ArrayList<DSField>();
				for (DynamicObject map : mapdatas) {
					DSField sd = new DSField();
					sd.setDataType(map.getString("datatype"));
					sd.setEntityId(map.getString("entityid"));
					sd.setFieldKey(map.getString("fieldkey"));
					sd.setFieldName(new LocaleString(map.getString("fieldname")));

					list.add(sd);
				}

				reBuildModelAndGrid(list, entitytype, true);
				e.setNewEntityType(entitytype);
			}
			// The flag is set even when pk is null, so a new record takes the model-based branch
			// on every later call.
			this.getPageCache().put("inited", "true");
		}
		else {
			DynamicObjectCollection mapdatas = this.getModel().getEntryEntity("fieldmapentry");
			List<DSField> list = new ArrayList<DSField>();
			for (DynamicObject map : mapdatas) {
				DSField sd = new DSField();
				sd.setDataType(map.getString("datatype"));
				sd.setEntityId(map.getString("entityid"));
				sd.setFieldKey(map.getString("fieldkey"));
				sd.setFieldName(new LocaleString(map.getString("fieldname")));
				if (StringUtils.isNotBlank(map.getString("entityid")))
					list.add(sd);
			}
			MainEntityType entitytype = e.getOriginalEntityType();
			reBuildModelAndGrid(list, entitytype, false);
			e.setNewEntityType(entitytype);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs arg) {
		super.afterDoOperation(arg);

		AbstractOperate op = (AbstractOperate) arg.getSource();
		String key = op.getOperateKey();

		// Spread is read after every operation, including ones that do not use it.
		boolean isSpread = (boolean) this.getModel().getValue(IsSpreadChkBox);

		// 不勾选分录时新增分录后所有区间默认选中“所有区间”
		if (!isSpread && "newentry".equals(key)) {
			// The last row is treated as the one newentry just added: with 3 rows, index 2 is set
			// to "whole".
			int count = this.getModel().getEntryRowCount(Entry);
			this.getModel().setValue(RangeCmbo, RANGE_ALL, count - 1);
		}
		else if ("disable".equals(key)) {
			// 刷新界面
			this.getView().invokeOperation("refresh");
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);

		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		// 查看态关闭时不提示数据变更
		if (OperationStatus.VIEW.equals(status)) {
			this.getModel().setDataChanged(false);
		}
	}

	/**
	 * Shared by afterLoadData and afterCreateNewData. It refills the combo for the current
	 * frequency. For saved non-aging schemes, it then restores each row's combo from its range
	 * text and resets data-changed after each write, so the sync alone does not leave the form
	 * dirty.
	 */
	private void handleRangeValue() {
		// 根据计提频率填充下拉框中的项
		String frequency = (String) this.getModel().getValue(AccrualFrequencyCmbo);
		this.fillRangeCombo(frequency);
		
		BaseShowParameter parameter = (BaseShowParameter)this.getView().getFormShowParameter();
		String accrualMethod = (String) this.getModel().getValue(AccrualMethodCmbo);
		// 非账龄分析法的已有方案，将区间文本同步到区间下拉框
		if (!"acctAgeAnalysis".equals(accrualMethod) && !EmptyUtils.isEmpty(parameter.getPkId())) {
			int count = this.getModel().getEntryRowCount(Entry);

			for (int i = 0; i < count; i++) {
				// range holds the combo code for these methods, so for example "m3" selects the
				// item for month 3.
				this.getModel().setValue(RangeCmbo, this.getModel().getValue("range", i), i);
				this.getModel().setDataChanged(false);
			}
		}

	}
}
