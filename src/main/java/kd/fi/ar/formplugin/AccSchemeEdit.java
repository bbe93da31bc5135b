/*
 * Drives the edit form of an accrual scheme whose entry grid is built at run time from the chosen
 * accrual factors. Choosing factors in the pop-up list (click, then showFactorF7, then
 * closedCallBack) writes their names to accrualfactor and stores them as fieldmapentry rows.
 * reBuildModelAndGrid then retypes the entry's multi-basedata properties and sends new grid
 * columns to the client, and getEntityType replays that rebuild from stored or current
 * fieldmapentry rows. The page cache holds the factor list as JSON under DSFields, which
 * registerListener reads back, plus an inited flag that tells the first entity-type request from
 * later ones. Changes to accrual method, frequency and the spread flag regenerate the entry rows
 * and switch between a range combo and an aging-day layout.
 */
package kd.fi.ar.formplugin;

import java.util.ArrayList;
import java.util.Date;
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

public class AccSchemeEdit extends AbstractBasePlugIn {
    /**
     * 计提因素字段字符串
     */
    private static final String DS_FIELDS = "DSFields";
    
    /**
     * 关联实体
     */
    private static final String FactorF7 = "accrualfactor";
    
    /**
     * 计提周期
     */
    private static final String AccrualFrequencyCmbo = "accrualfrequency";
    
    /**
     * 计提方式
     */
    private static final String AccrualMethodCmbo = "accrualmethod";

    /**
     * 区间
     */
    private static final String RangeCmbo = "rangecbo";

    /**
     * 所有区间
     */
    public static final String RANGE_ALL = "whole";

    /**
     * Holds the single all-periods choice that fillRangeCombo always puts first in the range
     * combo, whatever the frequency; labels are loaded once, when the class is initialised.
     */
    private static Map<String, String> wholeMap = new HashMap<String, String>();
    /**
     * LinkedHashMap keeps insertion order, so the combo lists m1 to m12 in calendar order;
     * buildEntry writes the same keys by building "m" plus the month number.
     */
    private static Map<String, String> monthMap = new LinkedHashMap<String, String>();
    /**
     * Quarter keys q1 to q4, kept in order for the same reason; buildEntry builds them as "q" plus
     * the quarter number.
     */
    private static Map<String, String> seasonMap = new LinkedHashMap<String, String>();

    static {
        wholeMap.put(RANGE_ALL, ResManager.loadKDString("所有区间", "AccSchemeEdit_0", "fi-ar-formplugin",
                new Object[0]));

        monthMap.put("m1", ResManager.loadKDString("1 月", "AccSchemeEdit_1", "fi-ar-formplugin", new Object[0]));
        monthMap.put("m2", ResManager.loadKDString("2 月","AccSchemeEdit_2", "fi-ar-formplugin", new Object[0]));
        monthMap.put("m3", ResManager.loadKDString("3 月","AccSchemeEdit_3", "fi-ar-formplugin", new Object[0]));
        monthMap.put("m4", ResManager.loadKDString("4 月","AccSchemeEdit_4", "fi-ar-formplugin", new Object[0]));
        monthMap.put("m5", ResManager.loadKDString("5 月","AccSchemeEdit_5", "fi-ar-formplugin", new Object[0]));
        monthMap.put("m6", ResManager.loadKDString("6 月","AccSchemeEdit_6", "fi-ar-formplugin", new Object[0]));
        monthMap.put("m7", ResManager.loadKDString("7 月","AccSchemeEdit_7", "fi-ar-formplugin", new Object[0]));
        monthMap.put("m8", ResManager.loadKDString("8 月","AccSchemeEdit_8", "fi-ar-formplugin", new Object[0]));
        monthMap.put("m9", ResManager.loadKDString("9 月","AccSchemeEdit_9", "fi-ar-formplugin", new Object[0]));
        monthMap.put("m10", ResManager.loadKDString("10 月","AccSchemeEdit_10", "fi-ar-formplugin", new Object[0]));
        monthMap.put("m11", ResManager.loadKDString("11 月","AccSchemeEdit_11", "fi-ar-formplugin", new Object[0]));
        monthMap.put("m12", ResManager.loadKDString("12 月","AccSchemeEdit_12", "fi-ar-formplugin", new Object[0]));

        seasonMap.put("q1", ResManager.loadKDString("1 季度","AccSchemeEdit_13", "fi-ar-formplugin", new Object[0]));
        seasonMap.put("q2", ResManager.loadKDString("2 季度","AccSchemeEdit_14", "fi-ar-formplugin", new Object[0]));
        seasonMap.put("q3", ResManager.loadKDString("3 季度","AccSchemeEdit_15", "fi-ar-formplugin", new Object[0]));
        seasonMap.put("q4", ResManager.loadKDString("4 季度","AccSchemeEdit_16", "fi-ar-formplugin", new Object[0]));
    }
    
    /**
     * 是否摊销
     */
    private static final String IsSpreadChkBox = "isspread";
    
    /**
     * Key of the entry grid whose columns and item type this plugin rebuilds from the accrual
     * factors.
     */
    private static final String Entry = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        OperationStatus status = getView().getFormShowParameter().getStatus();
        
        // Listeners are only wired when the form can be edited; in view status the factor picker
        // is never opened.
        if (!OperationStatus.VIEW.equals(status)) {
            this.addClickListeners(new String[] {FactorF7});
            
            // The F7 filter below is only needed when factors have already been chosen, because
            // only then do factor columns exist.
            String factor = (String)this.getModel().getValue(FactorF7); //关联实体 
            if (!ObjectUtils.isEmpty(factor)) {
                // DSFields is written by reBuildModelAndGrid, which getEntityType calls, so the
                // JSON list of factor columns is expected to be in the page cache by the time
                // listeners are registered.
                List<DSField> list = SerializationUtils.fromJsonStringToList(this.getPageCache().get(DS_FIELDS), DSField.class);
                
                // A factor column gets the extra filter when its entity id is a substring of
                // bd_customer, for example bd_customer itself; a column for bd_customergroup does
                // not match.
                for (DSField dsField : list) {
                    //客户关联的基础资料
                    if ("bd_customer".contains(dsField.getEntityId())) {
                        MulBasedataEdit mulF7 = this.getControl(dsField.getFieldKey());
                        
                        // Before the multi-select picker for that column opens, a QFilter
                        // comparing id with masterid is added to the list's own filters.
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

    
    /**
     * 按账龄分析时，不显示区间下拉列表，显示区间名称
     */
	@Override
	public void afterLoadData(EventObject e) {
		String accrualMethod = (String) this.getModel().getValue(AccrualMethodCmbo);// 计提方式
		// 按账龄分析
		if ("acctAgeAnalysis".equals(accrualMethod)) {
			// 不显示区间下拉列表
			ViewUtils.setVisible(this, false, RangeCmbo);
			// The enable value may come back as a String or a Boolean; for a String, anything
			// other than "0" counts as enabled, and any other type leaves it false.
			boolean enable = false;
			Object v = this.getModel().getValue("enable");
			if (v instanceof String) {
				enable = !"0".equals(v);
			} else if (v instanceof Boolean) {
				enable = (boolean) v;
			}
			// When enabled, only the read-only range text is shown. When not enabled, the day
			// columns are shown too, so the aging bands can be edited.
			if (enable) {
				// 显示区间名称
				ViewUtils.setVisible(this, true, "range");
			} else {
				// 显示区间名称,天以上,起始天数,截止天数
				ViewUtils.setVisible(this, true, "range", "isabove", "days", "enddays");
			}
			// 是否摊销和区间名称设为不可用
			ViewUtils.setEnable(this, false, IsSpreadChkBox, "range");
		}
	}

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        
        // Every branch below reads only the first change in the set, so its row index is the row
        // that gets updated.
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        // This is a reference comparison. It returns early when both values are the same object,
        // for example both null, so clearing an empty cell does nothing.
        if (newValue == oldValue) {
            return;
        }
        int iRow = changeData[0].getRowIndex();

        switch (key) 
        {
            case AccrualMethodCmbo: //计提方式
                this.accrualMethodChanged((String)newValue);
                break;
            case AccrualFrequencyCmbo: //计提周期
                String frequency = (String)newValue;
                // The combo items are refilled before the rows are rebuilt, so the rangecbo keys
                // buildEntry writes (m1, q1, whole and so on) are all on the list.
                this.fillRangeCombo(frequency);
                this.frequencyChanged(frequency);
                break;
            case IsSpreadChkBox: //是否摊销
                this.isSpreadChanged((boolean)newValue);
                break;
            case "isabove":
            case "days": //起始天数
            case "enddays": //截止天数
                // A change to any of the three day fields recomputes the row's range text. The old
                // value is passed so an invalid end day can be put back.
                this.entries_daysChanged(key, oldValue, iRow);
                break;
            case "rangecbo":
            	// 按账龄分析的情况下，区间栏位的值不来源于这个字段
            	String accrualMethod = (String) this.getModel().getValue(AccrualMethodCmbo);// 计提方式
        		// In aging mode the range text is built from the day fields by
        		// entries_daysChanged, so a combo change must not overwrite it.
        		if (!"acctAgeAnalysis".equals(accrualMethod)) {
        			
        			// In period mode the combo key itself, for example m3 or whole, is stored in
        			// range, which afterBindData later reads back into the combo.
        			this.getModel().setValue("range", (String)newValue, iRow);
        		}
        		break;
        }
        
        // The first two factor columns exclude each other within a row when more than one factor
        // is chosen. For example, with accrualfactor "A,B", setting mulbdfactor0 on row 2 clears
        // mulbdfactor1 on row 2.
        if ("mulbdfactor0".equals(key) || "mulbdfactor1".equals(key)) {
            String factor = (String)this.getModel().getValue("accrualfactor");
            // accrualfactor is the comma-joined list of names built by setFactorF7Value, so the
            // number of parts equals the number of chosen factors.
            String[] factors = StringUtils.split(factor, ",");
            
            if (!ObjectUtils.isEmpty(factors) && factors.length > 1) {
            	// The other column is cleared in init mode rather than as a normal edit, so the
            	// clear does not go back through this handler.
            	getModel().beginInit();
                if ("mulbdfactor0".equals(key)) {
                    this.getModel().setValue("mulbdfactor1", null, iRow);
                } else {
                    this.getModel().setValue("mulbdfactor0", null, iRow);
                }
                getModel().endInit();
                
                // The value was set in init mode, so the cleared cell is refreshed on the client
                // explicitly.
                if ("mulbdfactor0".equals(key)) {
                    this.getView().updateView("mulbdfactor1", iRow);
                } else {
                    this.getView().updateView("mulbdfactor0", iRow);
                }
			} 
		} 
    }
    
    /**
     * 填充区间下拉列表
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
    	// This runs on every bind, so the combo items always match the saved frequency; with a
    	// frequency other than month or season, only the all-periods item is offered.
    	super.afterBindData(e);
    	
	    String frequency = (String) this.getModel().getValue(AccrualFrequencyCmbo);
	    this.fillRangeCombo(frequency);
	     
	    BaseShowParameter parameter = (BaseShowParameter) this.getView().getFormShowParameter();
	    String accrualMethod = (String) this.getModel().getValue(AccrualMethodCmbo);
	    // Outside aging mode, each saved row's range text is copied into the combo cell so the
	    // grid shows the stored period. With a pk id of 5 and three rows, rows 0 to 2 each get
	    // their own range value.
	    if (!"acctAgeAnalysis".equals(accrualMethod)) {
	    	// 新增时,id为空。
	        if (!EmptyUtils.isEmpty(parameter.getPkId())) {
	            int count = getModel().getEntryRowCount(Entry);
	            for (int i = 0; i < count; i++) {
	                getModel().setValue(RangeCmbo, getModel().getValue("range", i), i);
	            }
	        }
	    }
	}


    /**
     * 根据计提周期填充区间
     * @param frequency
     */
    private void fillRangeCombo(String frequency) {
        // The list is rebuilt from scratch on each call: the whole entry, then 12 month items or 4
        // quarter items. A season frequency therefore gives 5 items and a yearly one gives 1.
        ComboEdit rangeCbo = (ComboEdit)this.getView().getControl(RangeCmbo);
        List<ComboItem> comboItem = new ArrayList<ComboItem>(64);
        for (Map.Entry<String, String> entry : wholeMap.entrySet()) {
            comboItem.add(new ComboItem(new LocaleString(entry.getValue()), entry.getKey()));
        }

        if (FrequencyEnum.MONTH.getValue().equals(frequency)) {
            for (Map.Entry<String, String> entry : monthMap.entrySet()) {
                comboItem.add(new ComboItem(new LocaleString(entry.getValue()), entry.getKey()));
            }
        } else if (FrequencyEnum.SEASON.getValue().equals(frequency)) {
            for (Map.Entry<String, String> entry : seasonMap.entrySet()) {
                comboItem.add(new ComboItem(new LocaleString(entry.getValue()), entry.getKey()));
            }
        }

        // This replaces the combo's items but leaves the values already in the rows unchanged.
        rangeCbo.setComboItems(comboItem);
    }
    
    /**
     * 计提方式变化后，切换区间相关栏位的显示状态并清空分录
     * @param newValue
     */
    private void accrualMethodChanged(String newValue) {
    	// 按账龄分析
        if ("acctAgeAnalysis".equals(newValue)) {
        	// 不显示区间下拉列表
            ViewUtils.setVisible(this, false, RangeCmbo);
            // 显示 区间名称,天以上,起始天数,截止天数
            ViewUtils.setVisible(this, true, "range", "isabove", "days", "enddays");
            
            // 不是摊销
            getModel().setValue(IsSpreadChkBox, "false");
            // 是否摊销设为不可用
            ViewUtils.setEnable(this, false, IsSpreadChkBox);
        } 
        else {
        	// 显示区间下拉列表
            ViewUtils.setVisible(this, true, RangeCmbo);
            // 隐藏 区间名称,天以上,起始天数,截止天数
            ViewUtils.setVisible(this, false, "range", "isabove", "days", "enddays");
            // 是否摊销可用
            ViewUtils.setEnable(this, true, IsSpreadChkBox);
        }
        
        // 计提方式变更时，清空entry
        int count = getModel().getEntryRowCount(Entry);
        // The row count is read before the rows are deleted, because it decides whether a blank
        // row is added back.
        getModel().deleteEntryData(Entry);
        // 原来有分录，重新新增一行
        if (count > 0) {
            // The newentry operation adds one blank row, and afterDoOperation sets its combo to
            // whole when spreading is off. In aging mode spreading has just been set to false, so
            // that always applies there.
            this.getView().invokeOperation("newentry");
        }
    }
    
    /**
     * 周期变化后，按当前是否摊销，重新生成分录
     * @param newValue - 周期
     */
    private void frequencyChanged(String newValue) {
        // The spread flag is read as a boolean, so the model must hold a checkbox value here.
        boolean isSpread = (boolean)this.getModel().getValue(IsSpreadChkBox);
        this.buildEntry(isSpread, newValue);
    }
    
    /**
     * 根据是否摊销，以及摊销周期，生成分录
     * @param newValue
     */
    private void isSpreadChanged(boolean newValue) {
        String frequency = (String)this.getModel().getValue(AccrualFrequencyCmbo);
        this.buildEntry(newValue, frequency);
    }
    
    /**
     * 根据周期和摊销状态，生成分录
     * @param isSpread
     * @param frequency
     */
    private void buildEntry(boolean isSpread, String frequency) {
        // The first row's factor selections are saved before all rows are deleted, so every
        // regenerated row inherits them.
        DynamicObject row0 = getModel().getEntryRowEntity(Entry, 0);
        getModel().deleteEntryData(Entry);
        
        DynamicObject obj = null;
        // With no existing rows, a fresh item of the entry's row type is used, so the factor cells
        // of the new rows come out empty.
        if (row0 != null) {
            obj = row0;
        } else {
            //构建第一行
            EntryProp prop = (EntryProp)getModel().getDataEntityType().findProperty(Entry);
            DynamicObjectType dt = (DynamicObjectType)prop.getDynamicCollectionItemPropertyType();
            obj = new DynamicObject(dt);
        }

        int row = 0;
        // Spreading by month gives 12 rows keyed m1 to m12, by quarter 4 rows keyed q1 to q4, and
        // by year one whole row. Spreading with any other frequency leaves the entry empty.
        if (isSpread) {
            if (FrequencyEnum.MONTH.getValue().equals(frequency)) {  //摊销到月
                int period = 12;
                for (int i = 0; i < period; i++) {
                    int iRow = getModel().createNewEntryRow(Entry, i, null);
                    getModel().setValue("mulbdfactor0", obj.get("mulbdfactor0"), iRow);
                    getModel().setValue("mulbdfactor1", obj.get("mulbdfactor1"), iRow);
                    getModel().setValue("mulbdfactor2", obj.get("mulbdfactor2"), iRow);
                    // The combo key written here is the key fillRangeCombo offers. When the write
                    // raises propertyChanged, the rangecbo case copies the key into range outside
                    // aging mode.
                    getModel().setValue(RangeCmbo, "m"+(i+1), iRow);
                }
            } else if (FrequencyEnum.SEASON.getValue().equals(frequency)) {  //摊销到季度
                for (int i = 0; i < 4; i++) {
                	row = getModel().createNewEntryRow(Entry, i, null);
                    getModel().setValue("mulbdfactor0", obj.get("mulbdfactor0"), row);
                    getModel().setValue("mulbdfactor1", obj.get("mulbdfactor1"), row);
                    getModel().setValue("mulbdfactor2", obj.get("mulbdfactor2"), row);
                    getModel().setValue(RangeCmbo, "q"+(i+1), row);
                }
            } else if (FrequencyEnum.YEAR.getValue().equals(frequency)) {  //摊销到年度
                row = getModel().createNewEntryRow(Entry, 0, null);
                getModel().setValue("mulbdfactor0", obj.get("mulbdfactor0"), row);
                getModel().setValue("mulbdfactor1", obj.get("mulbdfactor1"), row);
                getModel().setValue("mulbdfactor2", obj.get("mulbdfactor2"), row);
                getModel().setValue(RangeCmbo, RANGE_ALL, row);
            }
        } else {  //不摊销，只生成一行所有区间
            // Without spreading there is always exactly one row, covering all periods, whatever
            // the frequency.
            row = getModel().createNewEntryRow(Entry, 0, null);
            getModel().setValue("mulbdfactor0", obj.get("mulbdfactor0"), row);
            getModel().setValue("mulbdfactor1", obj.get("mulbdfactor1"), row);
            getModel().setValue("mulbdfactor2", obj.get("mulbdfactor2"), row);
            getModel().setValue(RangeCmbo, RANGE_ALL, row);
        }
    }

    /**
     * 根据日期获取期间
     * @param date
     * @param periodTypePk
     * @return
     */
    public static DynamicObject getPeriodByDate(Date date, Object periodTypePk)
    {
        // Finds the period-outline row of the given period type whose outline begin and end dates
        // enclose the date, inclusive at both ends.
        QFilter periodType = new QFilter("group", "=", periodTypePk);
        QFilter beginDate = new QFilter("outlinebegindate", "<=", date);
        QFilter endDate = new QFilter("outlineenddate", ">=", date);

        DynamicObject[] periods = BusinessDataServiceHelper.load("bd_periodoutline_tree", "periodyear, period, periodoutlinequarter", new QFilter[] { periodType, beginDate, endDate });
        // Returns the first match, or null when no period covers the date; only periodyear, period
        // and periodoutlinequarter are loaded.
        return periods.length > 0 ? periods[0] : null;
    }
    
    /**
     * 分录中设置"起始天数","截止天数","是否以上"
     * @param key
     * @param oldValue
     * @param iRow
     */
    private void entries_daysChanged(String key, Object oldValue, int iRow) {

        IDataModel model = this.getModel();
        // All three day fields are unboxed straight from the row, so each must hold a value.
        boolean isabove = (boolean)model.getValue("isabove", iRow);
        int days = (int)model.getValue("days", iRow);
        int enddays = (int)model.getValue("enddays", iRow);

        //描述
        String v = null;
        // When the start day or the above flag changes, the end day is derived rather than typed.
        // With days 30 and the flag off, enddays becomes 31 and the text "30-31天". With the flag
        // on, enddays becomes 0 and the text "30天以上".
        if ("days".equals(key) || "isabove".equals(key)) {
            model.beginInit();
            if (!isabove) {
                enddays = days + 1;
                model.setValue("enddays", enddays, iRow);
                v = String.format(ResManager.loadKDString(
                		"%1$d-%2$d天",
                		"AccSchemeEdit_17",
                		"fi-ar-formplugin", 
                		new Object[0]),
                		days, 
                		enddays);
            } else {
                // An open-ended band stores 0 as its end day.
                model.setValue("enddays", 0, iRow);
                v = String.format(ResManager.loadKDString(
                		"%s天以上",
                		"AccSchemeEdit_18",
                		"fi-ar-formplugin", 
                		new Object[0]),
                		days);
            }
            // The derived end day is written in init mode, so it does not re-enter this method
            // through the enddays case; the cell is then refreshed by hand.
            model.endInit();
            this.getView().updateView("enddays", iRow);
        } else if ("enddays".equals(key)) {
            // The end day must be strictly greater than the start day. With days 30, enddays 45
            // gives "30-45天", while enddays 30 is rejected.
            if (enddays > days) {
                v = String.format(ResManager.loadKDString("%1$d-%2$d天", "AccSchemeEdit_17", "fi-ar-formplugin", new Object[0]), days, enddays);
            } else {
            	// 截止天数不能小于等于起始天数。
                this.getView().showTipNotification(ResManager.loadKDString("起始天数不能大于截止天数。", "AccSchemeEdit_19", "fi-ar-formplugin", new Object[0]));
                model.beginInit();
                // The rejected end day is replaced by the value it had before this edit, in init
                // mode so no further change event follows, and the range text stays as it was.
                model.setValue("enddays", oldValue, iRow);
                model.endInit();
                this.getView().updateView("enddays", iRow);
            }
        }
        
        // The range text is only updated when a valid band was built; a rejected edit leaves it
        // unchanged.
        if (v != null) {
            model.setValue("range", v, iRow);
        }
    }
    
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        
        Control c = (Control)evt.getSource();
        // The key is lowercased before the switch, so a control registered as accrualfactor in any
        // case still opens the picker.
        String key = c.getKey().toLowerCase();
        switch (key) {
            case FactorF7:
                this.showFactorF7();
                break;
            default:
                break;
        }
    }
    
    /**
     * 弹出"计提因素"多选F7
     */
    private void showFactorF7() {
        // Opens a multi-select list of object types showing number, name and modeltype through the
        // DynamicList plugin.
        ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_objecttype", true, 2);
        List<String> showFields = new ArrayList<>();
        showFields.add("number");
        showFields.add("name");
        showFields.add("modeltype");
        lsp.setCustomParam("entity", "bos_objecttype");
        lsp.setCustomParam("showFields", showFields);
        lsp.addCustPlugin("kd.fi.ar.formplugin.DynamicList");
        lsp.setAppId("/BBRH+122=39");
        
        ListFilterParameter lfp = new ListFilterParameter();
        List<String> numberList = new ArrayList<>();
        numberList.add("bd_customer");
        numberList.add("bd_customergroup");
        // Only two entity types can be picked as factors, so at most two factor columns,
        // mulbdfactor0 and mulbdfactor1, can exist.
        lfp.setFilter(new QFilter("number", "in", numberList));
        lsp.setListFilterParameter(lfp);
        
        lsp.setCaption(ResManager.loadKDString("计提因素", "AccSchemeEdit_20", "fi-ar-formplugin", new Object[0]));

        // The action id accrualfactor is how closedCallBack recognises this picker's result.
        CloseCallBack closeCallBack = new CloseCallBack(this, FactorF7);
        lsp.setCloseCallBack(closeCallBack);
        
        this.getView().showForm(lsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        
        String actionId = e.getActionId();
        if (FactorF7.equals(actionId)) {
            Object returnData = e.getReturnData();
            // Cancelling the picker returns null, which leaves the factors and the grid untouched.
            if (returnData != null) {
                ListSelectedRowCollection rowList = (ListSelectedRowCollection)returnData;
                // The names are stored first, so the factor count derived from accrualfactor in
                // propertyChanged matches the grid that buildGrid draws.
                this.getModel().setValue(FactorF7, this.setFactorF7Value(rowList));
                this.buildGrid(rowList);
            }
        }
    }
    
    /**
     * 设置"关联实体"文本
     * @param rowList
     * @return
     */
    private String setFactorF7Value(ListSelectedRowCollection rowList) {
        StringBuilder sb = new StringBuilder();
        // The selected names are joined with commas, for example "A", "B" becomes "A,B". The else
        // branch calls next once more than the loop does, so at least one selected row is
        // expected.
        if (rowList.size() == 1) {
            sb.append(rowList.get(0).getName());
        } else {
            Iterator<ListSelectedRow> it = rowList.iterator();
            int n = rowList.size();
            for (int i = 0; i < n-1; i++) {
                ListSelectedRow row = it.next();
                sb.append(row.getName()).append(',');
            }
            
            ListSelectedRow row = it.next();
            sb.append(row.getName());
        }
        
        return sb.toString();
    }
    

	/**
	 * Turns the picked rows into factor column descriptions keyed mulbdfactor0, mulbdfactor1 and
	 * so on in selection order, with data type "0", the only type the metadata and column builders
	 * handle.
	 */
	private void buildGrid(ListSelectedRowCollection rowList) {
		List<DSField> fields = new ArrayList<>();

		int i = 0;

		for (ListSelectedRow row : rowList) {
			DSField field = new DSField();

			field.setDataType("0");
			field.setEntityId(row.getNumber());
			field.setFieldKey(new StringBuilder("mulbdfactor").append(i).toString());

			i++;
			field.setFieldName(new LocaleString(row.getName()));
			fields.add(field);
		}

		// 勾选的计提因素存入分录“fieldmapentry”
		saveFactorDataToModel(fields);
		// 重建分录模型及Grid列
		reBuildModelAndGrid(fields, (MainEntityType)this.getModel().getDataEntityType(), true);
		// 是否摊销  false
		this.getModel().setValue(IsSpreadChkBox, "false");
	}
    
    /**
     * 把计提因素存入分录
     * @param fields
     */
    private void saveFactorDataToModel(List<DSField> fields) {
        IDataModel model = this.getModel();
        // fieldmapentry is the stored list of factors that getEntityType reads back, so it must
        // always match the columns drawn.
        model.deleteEntryData("fieldmapentry");
        model.deleteEntryData("entryentity");
        
        for (DSField field : fields) {
            int rowIndex = model.createNewEntryRow("fieldmapentry");
            model.setValue("datatype", field.getDataType(), rowIndex);
            model.setValue("entityid", field.getEntityId(), rowIndex);
            model.setValue("fieldname", field.getFieldName(), rowIndex);
            model.setValue("fieldkey", field.getFieldKey(), rowIndex);
        }
    }
    
    /**
     * 重建分录模型及Grid
     * @param fields
     * @param mainEntityType
     * @param isRebuildGrid
     */
    private void reBuildModelAndGrid(List<DSField> fields, MainEntityType mainEntityType, boolean isRebuildGrid) {
        // The metadata is changed before the columns are sent, and the list is cached last so
        // registerListener sees the same factors.
        this.setFactorColumnMeta(fields, mainEntityType); //把计提因素数据作为分录模型
        this.drawGrid(fields, mainEntityType, isRebuildGrid); //把计提因素数据作为Grid列（包含固定列）
        this.getPageCache().put("DSFields", SerializationUtils.toJsonString(fields));
    }
    
    /**
     * 把计提因素数据作为分录模型
     * @param fields
     * @param mainEntityType
     */
    private void setFactorColumnMeta(List<DSField> fields, MainEntityType mainEntityType) {
        // The entity type is changed in place; getEntityType hands the same object back through
        // setNewEntityType.
        EntryProp entry = (EntryProp)mainEntityType.getProperty(Entry);
        
        for (DSField field : fields) {
            if ("0".equals(field.getDataType())) {
                // The cast means each factor key must already exist as a multi-basedata property
                // on the entry row type. Both that property and its inner fbasedataid basedata
                // property are pointed at the factor's entity, so the picker and the stored data
                // use it.
                MulBasedataProp prop = (MulBasedataProp)entry.getDynamicCollectionItemPropertyType().getProperty(field.getFieldKey());
                prop.setBaseEntityId(field.getEntityId());
                BasedataProp bd_prop = (BasedataProp)prop.getDynamicCollectionItemPropertyType().getProperty("fbasedataid");
                bd_prop.setBaseEntityId(field.getEntityId());
                bd_prop.setComplexType(EntityMetadataCache.getDataEntityType(field.getEntityId()));
            }
        }
    }
    
    /**
     * 把计提因素数据作为Grid列（包含固定列）
     * @param fields
     * @param mainEntityType
     * @param isRebuildGrid
     */
    private void drawGrid(List<DSField> fields, MainEntityType mainEntityType, boolean isRebuildGrid) {
        // Columns are ordered as the sequence column, one column per factor, then the fixed
        // columns.
        List<Map<String, Object>> cols = new ArrayList<>(64);
        cols.add(this.createSeqColumn());
        
        for (DSField field : fields) {
            Map<String, Object> col = this.createBaseDataColumn(field);
            cols.add(col);
        }
        
        // 固定栏位
        List<Map<String, Object>> fixedColumn = this.createFixedColumn(isRebuildGrid);
        cols.addAll(fixedColumn);
        
        // The column layout is only pushed to the client when asked. Later getEntityType calls
        // pass false and only refresh the metadata and cache.
        if (isRebuildGrid) {
            Map<String, Object> meta = new HashMap<>();
            meta.put("rk", "rk");
            meta.put("seq", "fseq");
            meta.put("columns", cols);
            
            IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
            // The call passes rk, fseq as the seq field, and the column list to the entry grid's
            // createGridColumns method.
            clientViewProxy.preInvokeControlMethod(Entry, "createGridColumns", new Object[]{meta});
        }
    } 
    
    /*创建entryentity序号列*/
    private Map<String, Object> createSeqColumn() {
        Map<String, Object> col = new HashMap<>();
        col.put("dataIndex", "seq");
        col.put("width", 60);
        // The sequence column stays fixed when the grid pages horizontally.
        col.put("header", new LocaleString(ResManager.loadKDString("序号", "AccSchemeEdit_21", "fi-ar-formplugin", new Object[0])));
        col.put("type", "numberfield");
        col.put("isColPageFixed", Boolean.TRUE);
        return col;
    }

    /*创建entryentity基础资料多选F7列*/
    @SuppressWarnings("unchecked")
    private Map<String, Object> createBaseDataColumn(DSField field) {
        EntryFieldAp f7Field = new EntryFieldAp();
        f7Field.setKey(field.getFieldKey());
        f7Field.setName(field.getFieldName());
        f7Field.setFieldTextAlign("center");
        f7Field.setTextAlign("center");
        f7Field.setAlignSelf("center");
        Tips tips = new Tips();
        tips.setTitle(new LocaleString(""));
        tips.setType("text");
        // The tooltip tells users that leaving the basedata cell empty means all.
        tips.setContent(new LocaleString(ResManager.loadKDString("基础资料为空表示全部", "AccSchemeEdit_22", "fi-ar-formplugin", new Object[0])));
        f7Field.setCtlTips(tips);
        f7Field.setWidth(new LocaleString("350"));
        f7Field.setLock("");
        
        if ("0".equals(field.getDataType())) {
            MulBasedataField basedata = new MulBasedataField();
            basedata.setBaseEntityId(field.getEntityId());
            basedata.setKey(field.getFieldKey());
            f7Field.setField(basedata);
        }
        
        // Only the first column produced by the field definition is used as the grid column.
        return (Map<String, Object>) f7Field.createColumns().get(0);
    }
    
    /**
     * 创建entryentity固定列：来源类型、区间、天以上、起始天数、截止天数、计提比率
     * @param isRebuildGrid
     * @return
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> createFixedColumn(boolean isRebuildGrid) {
        List<Map<String, Object>> fixedCols = new ArrayList<>();
        
        EntryFieldAp mulF7Field = new EntryFieldAp();
        // The source-type column is always present, uses key mulbdfactor2 bound to ar_sourcetype,
        // and is copied by buildEntry like the factor columns.
        mulF7Field.setKey("mulbdfactor2");
        mulF7Field.setName(new LocaleString(ResManager.loadKDString("来源类型", "AccSchemeEdit_23", "fi-ar-formplugin", new Object[0])));//来源类型
        mulF7Field.setFieldTextAlign("center");
        mulF7Field.setTextAlign("center");
        mulF7Field.setAlignSelf("center");
        Tips tips = new Tips();
        tips.setTitle(new LocaleString(""));
        tips.setType("text");
        tips.setContent(new LocaleString(ResManager.loadKDString("基础资料为空表示全部", "AccSchemeEdit_22", "fi-ar-formplugin", new Object[0])));
        mulF7Field.setCtlTips(tips);
        mulF7Field.setWidth(new LocaleString("350"));
        mulF7Field.setLock("");
        
        MulBasedataField basedata = new MulBasedataField();
        basedata.setBaseEntityId("ar_sourcetype");
        basedata.setKey("mulbdfactor2");
        mulF7Field.setField(basedata);
            
        fixedCols.add((Map<String, Object>) mulF7Field.createColumns().get(0));
        
        // 非账龄模式下的 区间
		EntryFieldAp cboField = new EntryFieldAp();
		cboField.setKey(RangeCmbo);
		// "区间"
		cboField.setName(
				new LocaleString(ResManager.loadKDString("区间", "AccSchemeEdit_24", "fi-ar-formplugin", new Object[0])));
		cboField.setFieldTextAlign("center");
		cboField.setTextAlign("center");
		cboField.setAlignSelf("center");
		cboField.setWidth(new LocaleString("150"));
		cboField.setLock("");

		ComboField combo = new ComboField();
		combo.setKey(RangeCmbo);
		cboField.setField(combo);

		fixedCols.add((Map<String, Object>) cboField.createColumns().get(0));
        
		
		/*
		 * 账龄模式下的
		 */
		// 区间名称
		EntryFieldAp txtField = new EntryFieldAp();
		txtField.setKey("range");
		txtField.setName(
				new LocaleString(ResManager.loadKDString("区间", "AccSchemeEdit_24", "fi-ar-formplugin", new Object[0])));
		txtField.setFieldTextAlign("center");
		txtField.setTextAlign("center");
		txtField.setAlignSelf("center");
		txtField.setWidth(new LocaleString("150"));
		// The range text column has lock set to "new,edit", unlike the other fixed columns, which
		// leave lock empty; in period mode its value is written from the combo.
		txtField.setLock("new,edit");

		TextField text = new TextField();
		text.setKey("range");
		txtField.setField(text);
		fixedCols.add((Map<String, Object>) txtField.createColumns().get(0));

		// 是否以上
		EntryFieldAp chkField = new EntryFieldAp();
		chkField.setKey("isabove");
		chkField.setName(new LocaleString(ResManager.loadKDString("天以上", "AccSchemeEdit_25", "fi-ar-formplugin", new Object[0])));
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
		numField.setName(new LocaleString(ResManager.loadKDString("起始天数", "AccSchemeEdit_26", "fi-ar-formplugin", new Object[0])));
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
		numField2.setName(new LocaleString(ResManager.loadKDString("截止天数", "AccSchemeEdit_27", "fi-ar-formplugin", new Object[0])));
		numField2.setFieldTextAlign("center");
		numField2.setTextAlign("center");
		numField2.setAlignSelf("center");
		numField2.setWidth(new LocaleString("90"));
		numField2.setLock("");

		IntegerField num2 = new IntegerField();
		num2.setKey("enddays");
		numField2.setField(num2);
		fixedCols.add((Map<String, Object>) numField2.createColumns().get(0));
        
        EntryFieldAp rateField = new EntryFieldAp();
        rateField.setKey("accrualrate");
        rateField.setName(new LocaleString(ResManager.loadKDString("计提比率(%)", "AccSchemeEdit_28", "fi-ar-formplugin", new Object[0]))); //计提比率(%)
        rateField.setFieldTextAlign("center");
        rateField.setTextAlign("center");
        rateField.setAlignSelf("center");
        rateField.setWidth(new LocaleString("150"));
        rateField.setLock("");
        
        DecimalField decimalField = new DecimalField();
        decimalField.setKey("accrualrate");
        decimalField.setScale(2);
        // The accrual rate has two decimal places and must be filled in.
        decimalField.setMustInput(true);
        rateField.setField(decimalField); 
        
        fixedCols.add((Map<String, Object>) rateField.createColumns().get(0));
        
        return fixedCols;
    }
    
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        
        // The first request after the form opens is told apart by the inited flag in the page
        // cache. For a saved record, the factor layout is rebuilt from the stored fieldmapentry
        // rows and the columns are sent to the client.
        if ((this.getPageCache().get("inited") == null)) {
            MainEntityType entitytype = (MainEntityType)e.getOriginalEntityType();
            BaseShowParameter baseparam = (BaseShowParameter)this.getView().getFormShowParameter();
            Object pk = baseparam.getPkId(); //编辑态有pkId
            // A new record has no pk id, so its entity type is left as the original until factors
            // are picked.
            if (pk != null) {
                //补齐基础资料的相关属性
                DynamicObject editdata = BusinessDataServiceHelper.loadSingle(pk, entitytype.getName());
                //类型，实体编码，字段标识，字段名称
                DynamicObjectCollection mapdatas = editdata.getDynamicObjectCollection("fieldmapentry");
                
                List<DSField> list = new ArrayList<>();
                for (DynamicObject map : mapdatas) {
                    DSField sd = new DSField();
                    sd.setDataType(map.getString("datatype"));
                    sd.setEntityId(map.getString("entityid"));
                    sd.setFieldKey(map.getString("fieldkey"));
                    sd.setFieldName(new LocaleString(map.getString("fieldname")));
                    list.add(sd);
                }
                this.reBuildModelAndGrid(list, entitytype, true);
                e.setNewEntityType(entitytype);
            }
            
            this.getPageCache().put("inited", "true"); //标记已初始化
        } else {
            // Later requests rebuild from the form's current fieldmapentry rows, dropping rows
            // with a blank entity id, and only refresh the metadata, not the grid.
            DynamicObjectCollection mapdatas = this.getModel().getEntryEntity("fieldmapentry");
            List<DSField> list = new ArrayList<>();
            for (DynamicObject map : mapdatas) {
                DSField sd = new DSField();
                sd.setDataType(map.getString("datatype"));
                sd.setEntityId(map.getString("entityid"));
                sd.setFieldKey(map.getString("fieldkey"));
                sd.setFieldName(new LocaleString(map.getString("fieldname")));
                
                if (StringUtils.isNotBlank(map.getString("entityid"))) { //取有效值
                    list.add(sd);
                }
            }
            
            MainEntityType entitytype = (MainEntityType)e.getOriginalEntityType();
            this.reBuildModelAndGrid(list, entitytype, false);
            e.setNewEntityType(entitytype);
        }
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs arg) {
        super.afterDoOperation(arg);
        
        AbstractOperate op = (AbstractOperate)arg.getSource();
        String key = op.getOperateKey();
        
        // 不摊销时，新增分录的区间栏位值设置为全部
        boolean isSpread = (boolean)this.getModel().getValue(IsSpreadChkBox);
        // After a new row is added without spreading, the last row, which is the new one, is given
        // the whole key; three rows mean row 2 is set.
        if (!isSpread && "newentry".equals(key)) {
            int count = getModel().getEntryRowCount(Entry);
            getModel().setValue(RangeCmbo, RANGE_ALL, count - 1);
        }
        else if ("disable".equals(key)) {
        	// 重新载入数据 
        	getView().invokeOperation("refresh");
        }
    }
    
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 查看状态下关闭时不提示数据已修改
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // A form opened for viewing is marked unchanged before closing, so no modified-data prompt
        // appears.
        if (OperationStatus.VIEW.equals(status)) {
            this.getModel().setDataChanged(false);
        }
    }

}
