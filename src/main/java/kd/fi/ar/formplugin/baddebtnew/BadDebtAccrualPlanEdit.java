/*
 * Drives an edit form where each card of the ruleentry card entry holds one accrual rule, while a
 * shared set of detail fields, a filter grid, an aging-rate grid and an offset grid edit whichever
 * card is current. putRuleRowData copies the detail side into the card's c_ columns, serializing
 * the filter, the offset rows and the rate rows to JSON tag fields, and setRightLapInfoFromCard
 * loads a card back into the detail side. The page cache key currentCardRow names the card being
 * edited, and propertyChanged mirrors each detail edit into that card. The page cache key
 * isF7Select separates a user's aging-group pick from a card switch. Save checks every card's
 * required fields, unique numbers, non-zero rates, offset match fields and same-entry field use
 * before it proceeds.
 */
package kd.fi.ar.formplugin.baddebtnew;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.DateProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.formula.excel.FormulaException;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ar.helper.BadDebtAccrualHelper;
import kd.fi.ar.vo.AccrualOffsetVo;
import kd.fi.ar.vo.AccrualRateRow;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.EntityMetadataUtils;

/**
 * 坏账计提规则编辑界面
 */
public class BadDebtAccrualPlanEdit extends AbstractBillPlugIn implements RowClickEventListener {

    /**
     * 数据加载
     */
    @Override
    public void afterLoadData(EventObject e) {
        // Runs after stored data loads, so the title shown on each card is rebuilt from that
        // card's saved multilingual name; c_titlename is a display value and is not taken from
        // storage here.
        super.afterLoadData(e);
        int ruleentry = this.getModel().getEntryRowCount("ruleentry");
        for (int i = 0; i < ruleentry; i++) {
            // The name is cast straight to OrmLocaleValue and read in the current locale, so each
            // loaded card is expected to carry a stored name.
            OrmLocaleValue cardName = (OrmLocaleValue) this.getModel().getValue("c_cardname", i);
            this.getModel().setValue("c_titlename", cardName.getLocaleValue(), i);
        }
    }

    /**
     * 关闭事件
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Marks the closing check to skip fields the framework treats as having no field binding,
        // before the unsaved-change test below runs.
        e.setSkipNoField(true);
        // Only a plan whose enable value is "1" has its changed flag cleared; any other plan still
        // gets the normal prompt to save when it has edits.
        if ("1".equals(this.getModel().getValue("enable"))) {
            // 强制将数据改为未修改，避免弹出是否保存对话框
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * 注册监听器
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // click below acts on addimg and deleterule; the other two keys are registered but have no
        // branch in click.
        this.addClickListeners("addimg", "deleterule", "modify", "copyrule");
        CardEntry grid = (CardEntry) this.getView().getControl("ruleentry");
        // Clicks on a card are routed to entryRowClick, which saves the card being left and loads
        // the card clicked.
        grid.addRowClickListener(this);

        // 计提对象F7过滤
        BasedataEdit accrualObjF7 = (BasedataEdit) this.getControl("accrualobject");
        // The filter is built each time the picker opens, so it follows the accrualcontext value
        // at that moment rather than at registration.
        accrualObjF7.addBeforeF7SelectListener((BeforeF7SelectEvent beforeF7SelectEvent) -> {
            // 动态sql过滤条件
            String type = (String) this.getModel().getValue("accrualcontext");
            // With no context chosen, no filter is set and the picker lists objects without the
            // enable or entity restriction.
            if (EmptyUtils.isNotEmpty(type)) {
                QFilter enableFilter1 = new QFilter("enable", "=", "1");
                QFilter entityFilter = null;
                if ("0".equals(type)) {
                    // Context "0" allows two entities, "1" allows one and "2" allows two;
                    // propertyChanged keeps an already chosen object only when it falls in the
                    // same set for the context.
                    entityFilter = new QFilter("entityobject", "in", new String[]{"ar_finarbill", "ar_busbill"});
                }
                if ("1".equals(type)) {
                    entityFilter = new QFilter("entityobject", "in", "ar_revcfmbill");
                }
                if ("2".equals(type)) {
                    entityFilter = new QFilter("entityobject", "in", new String[]{"cas_paybill", "ap_paidbill"});
                }
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                // The enable condition and the entity condition are combined with and, so the
                // picker shows only enabled objects for the chosen context's entities.
                listFilterParameter.setFilter(enableFilter1.and(entityFilter));
            }
        });

        // 计提账龄F7过滤
        // 启用的组别
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // The grouptype ftlike "0" condition restricts the aging groups to one group type; the
        // same condition picks the default group in afterCreateNewData.
        QFilter groupTypeFilter = new QFilter("grouptype", "ftlike", "0");
        DynamicObject useOrg = (DynamicObject) this.getModel().getValue("useorg");
        // Without a use org, no aging-group filter is registered and the picker opens with its
        // default list.
        if (useOrg == null) {
            return;
        }
        // The allowed aging-group ids are queried once, when listeners register, for the use org
        // held then; a later change of useorg does not refresh this set.
        DynamicObjectCollection accrualagings = BaseDataServiceHelper.queryBaseData("ar_accrualaging", useOrg.getLong("id"), enableFilter.and(groupTypeFilter), "id");
        Set<Long> agingIds = new HashSet<>(8);
        for (DynamicObject aging : accrualagings) {
            agingIds.add(aging.getLong("id"));
        }
        final BasedataEdit agingGroupF7 = (BasedataEdit) this.getControl("aginggroup");
        // The listener closes over agingIds, so every opening of the picker filters to the same
        // captured id set.
        agingGroupF7.addBeforeF7SelectListener((BeforeF7SelectEvent beforeF7SelectEvent) -> {
            // 当点击F7时，给一个标志
            this.getPageCache().put("isF7Select", "1");
            // 动态sql过滤条件
            QFilter idFilter = new QFilter("id", "in", agingIds);
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            listFilterParameter.setFilter(idFilter);
        });
    }

    /**
     * 新建事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();
        // Defaults apply only to a form opened for a new plan, not to edit or view.
        if (OperationStatus.ADDNEW.equals(opStatus)) {
            // Without a use org no default aging group is applied, but the offset field lists
            // below are still filled.
            DynamicObject useOrg = (DynamicObject) this.getModel().getValue("useorg");
            if (useOrg != null) {
                // 默认计提账龄过滤：启用、是默认组别
                QFilter filter = new QFilter("enable", "=", "1");
                QFilter defaultFilter = new QFilter("isdefault", "=", "1");
                QFilter groupFilter = new QFilter("grouptype", "ftlike", "0");
                // Asks for enabled default groups of the use org; when several match, only the
                // first returned is used.
                DynamicObjectCollection accrualagings = BaseDataServiceHelper.queryBaseData("ar_accrualaging",
                        useOrg.getLong("id"), filter.and(defaultFilter).and(groupFilter), "id");
                if (accrualagings != null && !accrualagings.isEmpty()) {
                    DynamicObject agingIdDO = accrualagings.get(0);
                    // The query above returns ids only, so the full group with its entry rows is
                    // loaded from cache before the rate rows are built from it.
                    DynamicObject aging = BusinessDataServiceHelper.loadSingleFromCache(
                            agingIdDO.getLong("id"), "ar_accrualaging");
                    // isF7Select is not "1" at this point, so the aginggroup change does not
                    // rebuild the rate rows in propertyChanged; setAccrualAging on the next line
                    // does that directly.
                    this.getModel().setValue("aginggroup", aging.getLong("id"));
                    this.setAccrualAging(aging);
                }
            }
            // Fills the dropdowns of two offset-grid columns with the fields of the two receipt
            // entities, so new offset rows have choices before any card is loaded.
            this.setFieldList("ar_receivedbill", "o_receivedfield");
            this.setFieldList("cas_recbill", "o_recbillfield");
        }
        // The title field gets a prompt text that stays until a name is typed into rulename.
        this.getModel().setValue("c_titlename", ResManager.loadKDString("请输入计提信息中的名称", "BadDebtAccrualPlanEdit_0", "fi-ar-formplugin"));
    }

    /**
     * 加载数据
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        int entryRowCount = this.getModel().getEntryRowCount("ruleentry");
        // Selecting the first card on bind gives the card entry a focused row; it does not set
        // currentCardRow or load the card into the detail side.
        if (entryRowCount > 0) {
            EntryGrid grid = this.getControl("ruleentry");
            grid.selectRows(0);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("addimg".equals(key)) {
            // The index is read before a card is added, so it points at the card whose detail
            // edits must be kept.
            int cardIndex = this.getModel().getEntryCurrentRowIndex("ruleentry");
            String enable = (String) this.getModel().getValue("enable");
            String status = (String) this.getModel().getValue("status");
            // Adding is refused only when enable is "1" and status is "C" together; any other pair
            // allows it.
            if ("1".equals(enable) && "C".equals(status)) {
                throw new KDBizException(ResManager.loadKDString("启用状态下不能新增计提规则。", "BadDebtAccrualPlanEdit_10", "fi-ar-formplugin"));
            }
            // 点击新增卡片下标，赋值为当前卡片行，新增分录
            this.putRuleRowData(cardIndex);
            // The new card is appended, so it becomes the last row of ruleentry.
            this.getModel().createNewEntryRow("ruleentry");
            int entryRowCount = this.getModel().getEntryRowCount("ruleentry");
            if (entryRowCount > 0) {
                EntryGrid grid = this.getControl("ruleentry");
                // Example: with three cards, the count after adding is 4 and the new card's index
                // is 3.
                int nextRowIndex = entryRowCount - 1;
                // currentCardRow is moved to the new card before clearing, so the resets done by
                // clearRightInfo are mirrored by propertyChanged into the new card and not the old
                // one.
                this.getPageCache().put("currentCardRow", String.valueOf(nextRowIndex));
                grid.selectRows(nextRowIndex);
            }
            this.clearRightInfo();
        } else if ("deleterule".equals(key)) {
            String message = ResManager.loadKDString("是否删除当前数据？", "BadDebtAccrualPlanEdit_13", "fi-ar-formplugin");
            // The answer is handled in confirmCallBack, which is matched by the callback id equal
            // to the key deleterule.
            this.getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(key, this));
        }
    }

    /**
     * Each setValue here fires propertyChanged, so the cleared values are also copied into the
     * card named by currentCardRow; the aging group and its rate rows are not touched and carry
     * over to the new card.
     */
    private void clearRightInfo() {
        this.getModel().setValue("rulenumber", null);
        this.getModel().setValue("rulename", null);
        this.getModel().setValue("accrualobject", null);
        this.getModel().setValue("accrualcontext", null);
        this.getModel().setValue("agingstartdatefield", null);
        this.getModel().setValue("remark", null);
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtergrid");
        // The filter grid is reset through the control with an empty condition, since it is not a
        // model field.
        filterGrid.SetValue(new FilterCondition());

        this.getModel().deleteEntryData("offsetentry");
        this.getModel().setValue("offset", null);
        this.getModel().setValue("offsetobj", null);
        this.getModel().setValue("offsetedobj", null);
        this.getModel().setValue("offsetremark", null);
        // Restoring includeperiod to true shows the received-bill columns again through the
        // includeperiod branch of propertyChanged.
        this.getModel().setValue("includeperiod", true);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, so a batch change is handled as its
        // first row.
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        changeData[0].getOldValue();
        // The event's own row index is the fallback; a cached currentCardRow wins whenever
        // present, because the detail fields are header fields whose row index does not name a
        // card.
        int currentCardRow = changeData[0].getRowIndex();
        String currentCardRowString = this.getPageCache().get("currentCardRow");
        if (currentCardRowString != null && !"".equals(currentCardRowString)) {
            currentCardRow = Integer.parseInt(currentCardRowString);
        }
        // 计提上下文
        if ("accrualcontext".equals(key)) {
            // For each context the enabled accrual object of the context's main entity is found as
            // the default, but a chosen object that already belongs to the context's allowed
            // entities is kept.
            String type = (String) newValue;
            DynamicObject accrualobject = (DynamicObject) this.getModel().getValue("accrualobject");
            // An empty context clears the accrual object, which in turn clears the offset settings
            // and the date-field list in the accrualobject branch.
            if (EmptyUtils.isEmpty(type)) {
                this.getModel().setValue("accrualobject", null);
            } else {
                QFilter enableFilter = new QFilter("enable", "=", "1");
                if ("0".equals(type)) {
                    // 根据类型过滤计提对象
                    QFilter entityFilter = new QFilter("entityobject", "=", "ar_finarbill");
                    // loadSingleFromCache returns one object for the filter; when none is enabled
                    // for the entity the field is set to null below.
                    DynamicObject accrualObj = BusinessDataServiceHelper.loadSingleFromCache("ar_accrualentityobj", new QFilter[]{enableFilter, entityFilter});
                    // 当前已选的计提对象不为空
                    if (accrualobject != null) {
                        String entityName = accrualobject.getString("entityobject");
                        if (entityName.equals("ar_finarbill") || entityName.equals("ar_busbill")) {
                            // Example: context "0" with an ar_busbill object already chosen
                            // returns here and keeps it; the return ends the whole method, which
                            // is safe because no other branch matches this key.
                            return;
                        }
                    }
                    if (accrualObj != null) {
                        // Assigning a new object fires propertyChanged again for accrualobject,
                        // which resets the filter grid, the date-field list and the offset
                        // settings.
                        this.getModel().setValue("accrualobject", accrualObj.getLong("id"));
                    } else {
                        this.getModel().setValue("accrualobject", null);
                    }
                }
                if ("1".equals(type)) {
                    // 根据类型过滤计提对象
                    QFilter entityFilter = new QFilter("entityobject", "=", "ar_revcfmbill");
                    DynamicObject accrualObj = BusinessDataServiceHelper.loadSingleFromCache("ar_accrualentityobj", new QFilter[]{enableFilter, entityFilter});
                    // 当前已选的计提对象不为空
                    if (accrualobject != null) {
                        String entityName = accrualobject.getString("entityobject");
                        if (entityName.equals("ar_revcfmbill")) {
                            return;
                        }
                    }
                    if (accrualObj != null) {
                        this.getModel().setValue("accrualobject", accrualObj.getLong("id"));
                    } else {
                        this.getModel().setValue("accrualobject", null);
                    }
                }
                if ("2".equals(type)) {
                    // 根据类型过滤计提对象
                    QFilter entityFilter = new QFilter("entityobject", "=", "cas_paybill");
                    DynamicObject accrualObj = BusinessDataServiceHelper.loadSingleFromCache("ar_accrualentityobj", new QFilter[]{enableFilter, entityFilter});
                    // 当前已选的计提对象不为空
                    if (accrualobject != null) {
                        String entityName = accrualobject.getString("entityobject");
                        if (entityName.equals("cas_paybill") || entityName.equals("ap_paidbill")) {
                            return;
                        }
                    }
                    if (accrualObj != null) {
                        this.getModel().setValue("accrualobject", accrualObj.getLong("id"));
                    } else {
                        this.getModel().setValue("accrualobject", null);
                    }
                }
            }
        }

        // 计提账龄
        if ("aginggroup".equals(key)) {
            String isF7Select = this.getPageCache().get("isF7Select");
            if (newValue == null) {
                // Clearing the aging group removes all rate rows.
                this.getModel().deleteEntryData("entryentity");
            } else if ("1".equals(isF7Select)) {
                // 从基础资料中的id转换
                DynamicObject agingIdDO = (DynamicObject) newValue;
                // 账龄对象
                DynamicObject aging = BusinessDataServiceHelper.loadSingleFromCache(
                        agingIdDO.getLong("id"), "ar_accrualaging");
                this.setAccrualAging(aging);
            }
        }

        // 计提对象
        if ("accrualobject".equals(key)) {
            // The chosen object is written into the current card at once, as the other detail
            // fields are.
            this.getModel().setValue("c_accrualentityobj", newValue, currentCardRow);
            FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtergrid");
            // Any filter rows are cleared because they name fields of the previous entity.
            filterGrid.SetValue(new FilterCondition());
            if (newValue != null) {
                DynamicObject accrualObject = (DynamicObject) newValue;
                String entityName = accrualObject.getString("entityobject");
                setFilterGridBasic(entityName);
                this.getView().updateView("filtergrid");
                // The date field is blanked before its options change; the empty value is ignored
                // by the agingstartdatefield branch below, so the card keeps its stored date field
                // until putRuleRowData or a new choice overwrites it.
                this.getModel().setValue("agingstartdatefield", "");
                // Offers only date fields of the chosen entity, keyed by full field name, from all
                // of its entities.
                setContrastFieldValues(entityName, true, "agingstartdatefield", false);
                boolean isArBus = "ar_busbill".equals(entityName);
                boolean isArRevcfm = "ar_revcfmbill".equals(entityName);
                // Each offset setValue fires the offset branch below, which loads the matching
                // dropdown for the offset-bill field column.
                if (isArBus) {
                    // Example: ar_busbill sets offset "1", which loads the fields of ar_busbill
                    // into o_offsetbillfield; ar_revcfmbill sets offset "0" and loads the fields
                    // of ar_revcfmbill.
                    this.getModel().setValue("offset", "1");
                    this.getModel().setValue("offsetobj", "ar_receivedbill,cas_recbill");
                    this.getModel().setValue("offsetedobj", "ar_busbill");
                    this.getModel().deleteEntryData("offsetentry");
                }
                if (isArRevcfm) {
                    this.getModel().setValue("offset", "0");
                    this.getModel().setValue("offsetobj", "ar_receivedbill,cas_recbill");
                    this.getModel().setValue("offsetedobj", "ar_revcfmbill");
                    this.getModel().deleteEntryData("offsetentry");
                }
                // Entities other than these two get no offset, and any offset rows are removed.
                if (!isArBus && !isArRevcfm) {
                    this.getModel().setValue("offset", null);
                    this.getModel().setValue("offsetobj", null);
                    this.getModel().setValue("offsetedobj", null);
                    this.getModel().setValue("offsetremark", null);
                    this.getModel().deleteEntryData("offsetentry");
                }
            } else {
                this.getModel().setValue("offset", null);
                this.getModel().setValue("offsetobj", null);
                this.getModel().setValue("offsetedobj", null);
                this.getModel().setValue("offsetremark", null);
                this.getModel().deleteEntryData("offsetentry");
                // With no accrual object, the date-field dropdown is emptied.
                ComboEdit fieldCombo = (ComboEdit) this.getControl("agingstartdatefield");
                fieldCombo.setComboItems(new ArrayList<>(8));
            }
            // Each change of object, including to null, resets includeperiod to true, which shows
            // the received-bill columns again.
            this.getModel().setValue("includeperiod", true);
        }

        // A null value is skipped because it cannot be unboxed to a boolean.
        if (newValue != null && "includeperiod".equals(key)) {
            boolean includePeriod = (Boolean) newValue;
            String offset = (String) this.getModel().getValue("offset");
            // An empty or null offset means no offset mode, and then offsetobj is left unchanged.
            boolean isOffset = offset != null && !"".equals(offset);
            if (includePeriod) {
                this.getView().setVisible(true, "o_receivedbill");
                this.getView().setVisible(true, "o_receivedfield");
                if (isOffset) {
                    // With the period included, the offsetting objects are both receipt entities;
                    // without it only cas_recbill remains, and the received-bill columns are
                    // hidden.
                    this.getModel().setValue("offsetobj", "ar_receivedbill,cas_recbill");
                }
            } else {
                this.getView().setVisible(false, "o_receivedbill");
                this.getView().setVisible(false, "o_receivedfield");
                if (isOffset) {
                    this.getModel().setValue("offsetobj", "cas_recbill");
                }
            }
        }

        // 编号
        if ("rulenumber".equals(key)) {
            // The number is mirrored into the card at the cached row as it is typed.
            this.getModel().setValue("c_number", newValue, currentCardRow);
        }

        // 名称
        if ("rulename".equals(key)) {
            // The full multilingual value is read from the model instead of newValue, so the card
            // gets all language texts and not only the changed one.
            OrmLocaleValue rulename = (OrmLocaleValue) this.getModel().getValue("rulename");
            if (rulename != null) {
                String localeValue = rulename.getLocaleValue();
                // An empty text in the current locale shows the prompt as the title and leaves
                // c_cardname as it was.
                if (localeValue == null || "".equals(localeValue)) {
                    this.getModel()
                            .setValue("c_titlename", ResManager.loadKDString("请输入计提信息中的名称。", "BadDebtAccrualPlanEdit_5", "fi-ar-formplugin"), currentCardRow);
                } else {
                    this.getModel().setValue("c_cardname", rulename, currentCardRow);
                    this.getModel().setValue("c_titlename", localeValue, currentCardRow);
                }
            }
        }

        // 备注
        if ("remark".equals(key)) {
            this.getModel().setValue("c_remark", newValue, currentCardRow);
        }

        // 计提起算日字段
        if ("agingstartdatefield".equals(key) && !ObjectUtils.isEmpty(newValue)) {
            // Empty values are skipped, which keeps the card's date field when the accrualobject
            // branch blanks this field before rebuilding its options.
            this.getModel().setValue("c_agingstartdate", newValue, currentCardRow);
        }

        // 抵消方式：设置被抵消单据字段下拉列表
        if ("offset".equals(key)) {
            String offset = (String) newValue;
            if (offset != null && !"".equals(offset)) {
                // Offset "0" lists fields of ar_revcfmbill and "1" lists fields of ar_busbill; any
                // other value leaves the dropdown as it was.
                if ("0".equals(offset)) {
                    this.setFieldList("ar_revcfmbill", "o_offsetbillfield");
                } else if ("1".equals(offset)) {
                    this.setFieldList("ar_busbill", "o_offsetbillfield");
                }
            }
        }
    }

    /**
     * 消息提示回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // 获取回调标识
        String callBackID = e.getCallBackId();
        // Only a Yes result acts, and only for the deleterule callback id.
        boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
        if (isOK && "deleterule".equals(callBackID)) {
            CardEntry operEntry = (CardEntry) this.getControl("ruleentry");
            int focusRow = operEntry.getEntryState().getFocusRow();
            int cardCount = this.getModel().getEntryRowCount("ruleentry");
            // At least two cards must exist, so the last remaining card can never be deleted.
            if (cardCount - 1 > 0) {
                this.getModel().deleteEntryRow("ruleentry", focusRow);
                // After deleting the last card the previous one is selected; otherwise the row at
                // the same index, which is now the next card, is selected. Example: three cards
                // with focus on 2 selects 1; focus on 0 selects the former card 1, now at 0.
                if (focusRow == cardCount - 1) {
                    operEntry.selectRows(focusRow - 1);
                } else {
                    operEntry.selectRows(focusRow);
                }
                int nextRow = focusRow == cardCount - 1 ? focusRow - 1 : focusRow;
                // The deleted card's detail edits are not saved, and the detail side is reloaded
                // from the newly selected card with the cache pointing at it first.
                this.getPageCache().put("currentCardRow", String.valueOf(nextRow));
                setRightLapInfoFromCard(nextRow);
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("最后一行，不可删除。", "BadDebtAccrualPlanEdit_4", "fi-ar-formplugin"));
            }
        }
    }

    /**
     * 操作事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        if ("save".equals(key)) {
            // The detail side is flushed into the current card first, so checks on the card
            // columns see the latest edits.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("ruleentry");
            this.putRuleRowData(rowIndex);
            DynamicObjectCollection ruleEntries = this.getModel().getEntryEntity("ruleentry");
            // 校验必填字段是否正确
            StringBuilder errMsg = new StringBuilder();
            boolean isFault = false;
            // Numbers are compared exactly, and a blank number is left to the required-field check
            // instead.
            Set<String> numberSet = new HashSet<>(8);
            for (int i = 0; i < ruleEntries.size(); i++) {
                DynamicObject ruleEntry = ruleEntries.get(i);
                // 编号
                String c_number = ruleEntry.getString("c_number");
                // 名称
                String c_cardname = ruleEntry.getString("c_cardname");
                // 计提上下文
                String c_accrualcontext = ruleEntry.getString("c_accrualcontext");
                // 计提对象
                DynamicObject c_accrualentityobj = ruleEntry.getDynamicObject("c_accrualentityobj");
                // 计提账龄字段
                String c_agingstartdate = ruleEntry.getString("c_agingstartdate");
                // 计提账龄组
                DynamicObject c_aginggroup = ruleEntry.getDynamicObject("c_aginggroup");
                if (EmptyUtils.isNotEmpty(c_number)) {
                    if (numberSet.contains(c_number)) {
                        // The first repeated number stops the save at once with that number in the
                        // message.
                        throw new KDBizException(
                                ResManager.loadKDString("计提信息“编码” 值 “%s” 重复，请重新输入。", "BadDebtAccrualPlanEdit_11", "fi-ar-formplugin", c_number));
                    } else {
                        numberSet.add(c_number);
                    }
                }
                // All six card values are required; missing ones are collected as 1-based card
                // numbers rather than stopping at the first card.
                if (EmptyUtils.isEmpty(c_number)
                        || EmptyUtils.isEmpty(c_cardname)
                        || EmptyUtils.isEmpty(c_accrualcontext)
                        || EmptyUtils.isEmpty(c_agingstartdate)
                        || c_accrualentityobj == null
                        || c_aginggroup == null) {
                    isFault = true;
                    // A separator is placed only between numbers, so cards 1 and 3 give "1、3".
                    if (errMsg.length() > 0) {
                        if (!"".equals(errMsg.toString())) {
                            errMsg.append('、');
                        }
                    }
                    errMsg.append(i + 1);
                }
            }
            if (isFault) {
                // The check throws, so later checks can rely on every card having an accrual
                // object and an aging group.
                throw new KDBizException(ResManager.loadKDString("第%s张卡片存在必录字段为空，请检查。", "BadDebtAccrualPlanEdit_6", "fi-ar-formplugin", errMsg.toString()));
            }
            // 校验计提比率
            errMsg = new StringBuilder();
            for (int i = 0; i < ruleEntries.size(); i++) {
                // Each card's rate rows are read from the JSON written by putRuleRowData, not from
                // the rate grid, which holds only the current card's rows.
                String jsonAccrualrate = (String) this.getModel().getValue("c_accrualrate_tag", i);
                List<AccrualRateRow> accrualRates = SerializationUtils.fromJsonStringToList(jsonAccrualrate, AccrualRateRow.class);
                ToEnd:
                for (AccrualRateRow row : accrualRates) {
                    BigDecimal accrualrate = row.getAccrualrate();
                    // A null or zero rate on any row fails the card; the labelled break records
                    // each card at most once.
                    if (accrualrate == null || BigDecimal.ZERO.compareTo(accrualrate) == 0) {
                        isFault = true;
                        if (errMsg.length() > 0) {
                            if (!"".equals(errMsg.toString())) {
                                errMsg.append('、');
                            }
                        }
                        errMsg.append(i + 1);
                        break ToEnd;
                    }
                }
            }
            String saveFaultTitle = ResManager.loadKDString("保存失败", "BadDebtAccrualPlanEdit_8", "fi-ar-formplugin");
            // This failure shows a dialog and cancels the save instead of throwing.
            if (isFault) {
                this.getView().showConfirm(saveFaultTitle, ResManager.loadKDString("第%s张卡片:“预期损失率”存在“计提比率”为空，请检查后重试。", "BadDebtAccrualPlanEdit_9", "fi-ar-formplugin", errMsg.toString()),
                        MessageBoxOptions.OK, ConfirmTypes.Delete, new ConfirmCallBackListener());
                args.setCancel(true);
                return;
            }
            // 校验抵消设置
            for (int i = 0; i < ruleEntries.size(); i++) {
                String jsonOffset = (String) this.getModel().getValue("c_offset_tag", i);
                // The include-period flag decides whether a received-bill field is required in
                // each offset row of this card.
                boolean includePeriod = (Boolean) this.getModel().getValue("c_includeperiod", i);
                // Cards with no offset JSON are skipped; putRuleRowData writes "[]" when the card
                // has no offset rows.
                if (jsonOffset == null || "".equals(jsonOffset)) {
                    continue;
                }
                List<AccrualOffsetVo> accrualOffsetVos = SerializationUtils.fromJsonStringToList(jsonOffset, AccrualOffsetVo.class);
                for (AccrualOffsetVo accrualOffsetVo : accrualOffsetVos) {
                    String receivedfield = accrualOffsetVo.getReceivedfield();
                    String recbillfield = accrualOffsetVo.getRecbillfield();
                    String matchrelation = accrualOffsetVo.getMatchrelation();
                    String offsetbillfield = accrualOffsetVo.getOffsetbillfield();
                    String offsetedobj = accrualOffsetVo.getOffsetedObj();
                    // Every offset row needs the receipt, match, offset-bill and offsetted-object
                    // values; the received-bill field is required only when the period is
                    // included.
                    if (EmptyUtils.isEmpty(recbillfield)
                            || EmptyUtils.isEmpty(matchrelation)
                            || EmptyUtils.isEmpty(offsetbillfield)
                            || EmptyUtils.isEmpty(offsetedobj)
                            || (includePeriod && EmptyUtils.isEmpty(receivedfield))) {
                        throw new KDBizException(ResManager.loadKDString("第%s张卡片抵消设置存在匹配字段为空，请检查。", "BadDebtAccrualPlanEdit_7", "fi-ar-formplugin", (i + 1)));
                    }
                }
            }

            // 计提对象为财务应收单时，校验字段是否在同一分录上
            MainEntityType entityType = null;
            List<String> errMsgList = new ArrayList<>(8);
            for (int i = 0; i < ruleEntries.size(); i++) {
                DynamicObject ruleEntry = ruleEntries.get(i);
                DynamicObject c_accrualEntityObj = ruleEntry.getDynamicObject("c_accrualentityobj");
                // The accrual object is non-null here, because cards without one were rejected
                // above.
                String entityName = c_accrualEntityObj.getString("entityobject");
                if ("ar_finarbill".equals(entityName)) {
                    // Metadata for the entity is fetched once and reused for all ar_finarbill
                    // cards.
                    if (entityType == null) {
                        entityType = EntityMetadataCache.getDataEntityType(entityName);
                    }
                    // The helper decides whether the card's date field and filter fields lie on
                    // one entry of the entity; failing cards are gathered by 1-based number.
                    boolean isSame = BadDebtAccrualHelper.validateFinArBillPlanIsSameEntry(entityType, ruleEntry);
                    if (!isSame) {
                        isFault = true;
                        errMsgList.add(String.valueOf(i + 1));
                    }
                }
            }

            // All failing cards are listed in one message and the save is cancelled.
            if (isFault && !errMsgList.isEmpty()) {
                args.setCancel(true);
                String title = ResManager.loadKDString("第%s张卡片，计提对象为财务应收单时，账龄起算日和计提条件中配置的字段仅支持在财务应收单的同一分录上（明细或收款计划），请检查后重试。", "BadDebtAccrualPlanEdit_12", "fi-ar-formplugin", String.join("、", errMsgList));
                this.getView().showConfirm(title, MessageBoxOptions.OK, ConfirmTypes.Delete, new ConfirmCallBackListener());
            }
        }
    }

    /**
     * 操作后刷新
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        OperationResult operationResult = e.getOperationResult();
        // After a row is added to the offset grid, its offsetted-object column is stamped from the
        // detail offsetedobj value; with no value set nothing is stamped.
        if ("newentryforoffset".equals(operateKey) && this.getModel().getValue("offsetedobj") != null) {
            int offsetEntrySize = this.getModel().getEntryRowCount("offsetentry");
            String offsetedObj = (String) this.getModel().getValue("offsetedobj");
            // Any value containing ar_busbill maps to ar_busbill; every other value maps to
            // ar_revcfmbill.
            if (offsetedObj.contains("ar_busbill")) {
                offsetedObj = "ar_busbill";
            } else {
                offsetedObj = "ar_revcfmbill";
            }
            // The new row is taken to be the last one, at index count minus one.
            this.getModel().setValue("o_offsetedobj", offsetedObj, offsetEntrySize - 1);
        }
        // A successful disable or save is followed by a refresh, which reloads the data and then
        // passes through the refresh branch below.
        if (operationResult != null && operationResult.isSuccess()) {
            if ("disable".equals(operateKey)) {
                this.getView().invokeOperation("refresh");
            }
        }
        if (operationResult != null && operationResult.isSuccess()) {
            if ("save".equals(operateKey)) {
                this.getView().invokeOperation("refresh");
            }
        }
        if ("refresh".equals(operateKey)) {
            // After a refresh, the card current in the entry becomes the cached card and is loaded
            // into the detail side, since the reload replaces the detail values.
            int ruleEntry = this.getModel().getEntryCurrentRowIndex("ruleentry");
            this.getPageCache().put("currentCardRow", String.valueOf(ruleEntry));
            setRightLapInfoFromCard(ruleEntry);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Leaving a card saves its detail edits back into it, and the clicked card is then loaded
        // into the detail side.
        int rowIndex = evt.getRow();
        OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();
        String currentCardRow = this.getPageCache().get("currentCardRow");
        boolean isCacheRowNotNull = (currentCardRow != null && !"".equals(currentCardRow));
        // In view mode nothing is written back; with no cached card there is nothing to save.
        if (!OperationStatus.VIEW.equals(opStatus) && isCacheRowNotNull) {
            int currentRow = Integer.parseInt(currentCardRow);
            int ruleentry = this.getModel().getEntryRowCount("ruleentry");
            // The cached index must still exist, which guards a cache left past the end of the
            // entry; clicking the same card writes nothing.
            if (currentRow != rowIndex && currentRow < ruleentry) {
                // 填充 右边的数据
                putRuleRowData(currentRow);
            }
        }
        if (isCacheRowNotNull) {
            int currentRow = Integer.parseInt(currentCardRow);
            // A click on the card already being edited does nothing more, so the detail side is
            // not reloaded over unsaved edits.
            if (currentRow == rowIndex) {
                return;
            }
        }
        // The cache is moved before loading, because the setValue calls in setRightLapInfoFromCard
        // mirror back into the card named by the cache.
        this.getPageCache().put("currentCardRow", String.valueOf(rowIndex));
        setRightLapInfoFromCard(rowIndex);
    }

    /**
     * Copies every detail value into the card at cardIndex, including the filter grid, the offset
     * grid and the rate grid as JSON tag fields; it is the only place those tags are written.
     */
    private void putRuleRowData(int cardIndex) {
        // 编号
        String number = (String) this.getModel().getValue("rulenumber");
        this.getModel().setValue("c_number", number, cardIndex);

        // 卡片名称
        OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("rulename");
        this.getModel().setValue("c_cardname", name, cardIndex);

        // 计提上下文
        String accrualcontext = (String) this.getModel().getValue("accrualcontext");
        this.getModel().setValue("c_accrualcontext", accrualcontext, cardIndex);

        // 计提起算日字段
        String agingstartdatefield = (String) this.getModel().getValue("agingstartdatefield");
        this.getModel().setValue("c_agingstartdate", agingstartdatefield, cardIndex);
        // c_accrualentityobj 计提对象
        DynamicObject entityObject = (DynamicObject) this.getModel().getValue("accrualobject");
        this.getModel().setValue("c_accrualentityobj", entityObject, cardIndex);
        // 备注
        String remark = (String) this.getModel().getValue("remark");
        this.getModel().setValue("c_remark", remark, cardIndex);
        // 计提账龄
        DynamicObject aginggroup = (DynamicObject) this.getModel().getValue("aginggroup");
        this.getModel().setValue("c_aginggroup", aginggroup, cardIndex);

        // 抵消设置
        String offset = (String) this.getModel().getValue("offset");
        this.getModel().setValue("c_offset", offset, cardIndex);
        // includeperiod is unboxed, so it must hold a value; clearRightInfo and the accrualobject
        // branch always set it to true.
        boolean includeperiod = (Boolean) this.getModel().getValue("includeperiod");
        this.getModel().setValue("c_includeperiod", includeperiod, cardIndex);

        // 抵消说明
        String offsetremark = (String) this.getModel().getValue("offsetremark");
        this.getModel().setValue("c_offsetremark", offsetremark, cardIndex);

        // Without an accrual object the filter cannot be bound to an entity, so c_condition_tag
        // keeps the value it had.
        if (entityObject != null) {
            String entityName = entityObject.getString("entityobject");
            // 转换成表达式
            CRCondition conditionObj = new CRCondition();
            FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtergrid");
            FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
            conditionObj.setFilterCondition(filterGridState.getFilterCondition());
            try {
                // The filter is turned into readable text and stored with the condition, so the
                // card carries both the rows and their description.
                String tranExpr = tranFormula(conditionObj, entityName);
                conditionObj.setExprTran(tranExpr);

            } catch (FormulaException exp) {
                // A formula error reports its cause's message when one exists, else its own; any
                // other exception is wrapped with its message, so every failure here surfaces as a
                // business error.
                throw new KDBizException(String.format(
                        ResManager.loadKDString("表达式有语法错误：%s", "BadDebtAccrualPlanEdit_2", "fi-ar-formplugin"),
                        exp.getCause() != null ? exp.getCause().getMessage() : exp.getMessage()));
            } catch (Exception exp) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("表达式有语法错误：%s", "BadDebtAccrualPlanEdit_2", "fi-ar-formplugin"), exp.getMessage()));
            }

            // The whole condition, rows plus readable text, is serialized, and setFilterGridValue
            // reads it back.
            String exprission = SerializationUtils.toJsonString(conditionObj);
            this.getModel().setValue("c_condition_tag", exprission, cardIndex);
        }
        // 抵消设置
        List<AccrualOffsetVo> accrualOffsetVos = new ArrayList<>(8);
        DynamicObjectCollection offsetEntrys = this.getModel().getEntryEntity("offsetentry");
        for (DynamicObject offsetEntry : offsetEntrys) {
            String receivedField = offsetEntry.getString("o_receivedfield");
            String recBillField = offsetEntry.getString("o_recbillfield");
            String matchRelation = offsetEntry.getString("o_matchrelation");
            String offsetBillField = offsetEntry.getString("o_offsetbillfield");
            boolean isNullMatch = offsetEntry.getBoolean("o_isnullmatch");
            // Each offset row keeps its raw field keys and, below, the entry prefix of each key;
            // example: "planentity.amount" gives the site "planentity", a main-entity field gives
            // "".
            AccrualOffsetVo accrualOffsetVo = new AccrualOffsetVo(receivedField, recBillField, matchRelation, offsetBillField, isNullMatch);
            // 获取匹配字段所属分录
            accrualOffsetVo.setReceivedsite(getFieldSite(receivedField));
            accrualOffsetVo.setRecbillsite(getFieldSite(recBillField));
            accrualOffsetVo.setOffsetbillsite(getFieldSite(offsetBillField));

            // 被抵消单据标识
            accrualOffsetVo.setOffsetedObj(offsetEntry.getString("o_offsetedobj"));
            accrualOffsetVos.add(accrualOffsetVo);
        }
        // An empty offset grid gives the JSON "[]", which save then reads as a card with no offset
        // rows.
        String jsonOffset = SerializationUtils.toJsonString(accrualOffsetVos);
        this.getModel().setValue("c_offset_tag", jsonOffset, cardIndex);

        List<AccrualRateRow> accrualRates = new ArrayList<>(8);
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject entry : entrys) {
            String section = entry.getString("e_section");
            boolean isDayMore = entry.getBoolean("e_isdaymore");
            int startDay = entry.getInt("e_startday");
            int endDay = entry.getInt("e_endday");
            // The row's seq is stored with the rate row and is used as the row index when
            // setRightLapInfoFromCard rebuilds the grid.
            int entrySeq = entry.getInt("seq");
            int endYear = entry.getInt("e_endyear");
            BigDecimal accrualRate = entry.getBigDecimal("e_accrualrate");
            AccrualRateRow accrualRateRow = new AccrualRateRow(entrySeq, section, isDayMore, startDay, endDay, accrualRate, endYear);
            accrualRates.add(accrualRateRow);
        }
        String jsonRate = SerializationUtils.toJsonString(accrualRates);
        this.getModel().setValue("c_accrualrate_tag", jsonRate, cardIndex);
    }

    /**
     * Returns the text before the first dot of a field key, which setFieldList builds as
     * "entry.field" for fields on a child entry; a null key or one without a dot gives "".
     * Example: "entry.amount" gives "entry".
     */
    private String getFieldSite(String field) {
        String temp;
        if (field != null && field.contains(".")) {
            temp = field.split("\\.")[0];
        } else {
            temp = "";
        }
        return temp;
    }

    /**
     * Builds the readable text of a filter condition for the named entity; a blank entity or a
     * condition without rows gives "".
     */
    public String tranFormula(CRCondition formulaObj, String entityNumber) {
        String tranExpr = "";
        if (StringUtils.isBlank(entityNumber)) {
            return tranExpr;
        }
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);

        FilterCondition filterCondition = formulaObj.getFilterCondition();
        // 有表达式
        if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
            FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
            // buildFilterScript returns an array whose second element is the readable description
            // used here.
            String[] scripts = filterBuilder.buildFilterScript();
            List<String> descs = new ArrayList<>(2);
            if (StringUtils.isNotBlank(scripts[1])) {
                descs.add(scripts[1]);
            }
            // tranExpr is still empty at this point, so the joined text is the description alone,
            // or empty when the description is blank.
            if (StringUtils.isNotBlank(tranExpr)) {
                descs.add(tranExpr);
            }
            tranExpr = StringUtils.join(descs.toArray(), ResManager.loadKDString("且", "BadDebtAccrualPlanEdit_3", "fi-ar-formplugin"));
        }
        return tranExpr;
    }

    /**
     * Loads card cardIndex into the detail side; the cache must already name that card, because
     * each setValue here mirrors back into the cached card through propertyChanged.
     */
    private void setRightLapInfoFromCard(int cardIndex) {
        // 编号
        String rulenumber = (String) this.getModel().getValue("c_number", cardIndex);
        this.getModel().setValue("rulenumber", rulenumber);
        // 规则名称
        OrmLocaleValue rulename = (OrmLocaleValue) this.getModel().getValue("c_cardname", cardIndex);
        this.getModel().setValue("rulename", rulename);
        // The name is read without a null check, so each card is expected to hold a name; an empty
        // current-locale text leaves the card title as it is.
        String localeValue = rulename.getLocaleValue();
        if (localeValue != null && !"".equals(localeValue)) {
            this.getModel().setValue("c_titlename", localeValue, cardIndex);
        }
        // 计提对象
        DynamicObject accualobj = (DynamicObject) this.getModel().getValue("c_accrualentityobj", cardIndex);
        // 计提对象不为空
        boolean isAccrualObjNull = accualobj != null;
        if (isAccrualObjNull) {
            String entityName = accualobj.getString("entityobject");
            // 计提对象
            this.getModel().setValue("accrualobject", accualobj);
            // 计提起算日字段
            String agingstartdatefield = (String) this.getModel().getValue("c_agingstartdate", cardIndex);
            // The date options are rebuilt explicitly before the stored date field is applied, so
            // the value has a matching option.
            setContrastFieldValues(entityName, true, "agingstartdatefield", false);
            this.getModel().setValue("agingstartdatefield", agingstartdatefield);
        } else {
            this.getModel().setValue("agingstartdatefield", null);
            ComboEdit fieldCombo = (ComboEdit) this.getControl("agingstartdatefield");
            fieldCombo.setComboItems(null);
        }
        // 计提上下文
        String accrualcontext = (String) this.getModel().getValue("c_accrualcontext", cardIndex);
        // The context is set after the object, so the context handler finds an object already
        // within its allowed set and keeps it instead of replacing it with the default.
        this.getModel().setValue("accrualcontext", accrualcontext);
        // 备注
        String remark = (String) this.getModel().getValue("c_remark", cardIndex);
        this.getModel().setValue("remark", remark);

        String conditionJson = (String) this.getModel().getValue("c_condition_tag", cardIndex);
        // 计提条件
        if (isAccrualObjNull && conditionJson != null && !"".equals(conditionJson)) {
            // 过滤控件设置
            String entityName = accualobj.getString("entityobject");
            setFilterGrid(entityName, conditionJson);
        } else {
            FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtergrid");
            filterGrid.SetValue(new FilterCondition());
        }
        // 计提账龄组
        DynamicObject aginggroup = (DynamicObject) this.getModel().getValue("c_aginggroup", cardIndex);
        if (aginggroup != null) {
            // 切换卡片所以也要标识下
            this.getPageCache().put("isF7Select", "0");

            this.getModel().setValue("aginggroup", aginggroup);
            String jsonRate = (String) this.getModel().getValue("c_accrualrate_tag", cardIndex);
            List<AccrualRateRow> accrualRates = SerializationUtils.fromJsonStringToList(jsonRate, AccrualRateRow.class);
            int entryentity = this.getModel().getEntryRowCount("entryentity");
            // Old rate rows are removed before the card's rows are added.
            if (entryentity > 0) {
                this.getModel().deleteEntryData("entryentity");
            }
            // 按年：显示账龄组结束（年）
            if ("1".equals(aginggroup.getString("groupbasis"))) {
                this.getView().setVisible(true, "e_endyear");
            } else {
                this.getView().setVisible(false, "e_endyear");
            }
            for (AccrualRateRow accrualRateRow : accrualRates) {
                this.getModel().createNewEntryRow("entryentity");
                // Each value is written at the row index given by the stored seq, not at the index
                // returned by createNewEntryRow.
                this.getModel().setValue("e_section", accrualRateRow.getSection(), accrualRateRow.getSeq());
                this.getModel().setValue("e_isdaymore", accrualRateRow.isDaymore(), accrualRateRow.getSeq());
                this.getModel().setValue("e_startday", accrualRateRow.getStartdays(), accrualRateRow.getSeq());
                this.getModel().setValue("e_endday", accrualRateRow.getEnddays(), accrualRateRow.getSeq());
                this.getModel().setValue("e_endyear", accrualRateRow.getEndyear(), accrualRateRow.getSeq());
                this.getModel().setValue("e_accrualrate", accrualRateRow.getAccrualrate(), accrualRateRow.getSeq());
            }
        }
        // Offset settings are restored last, overwriting the offset reset done by the accrual
        // object change above.
        setAccrualOffset(cardIndex);
    }

    private void setFilterGridBasic(String entityName) {
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtergrid");
        // The old rows are cleared before the entity changes, since they name fields of the
        // previous entity.
        filterGrid.getFilterGridState().getFilterCondition().getFilterRow().clear();
        filterGrid.setEntityNumber(entityName);
    }


    private void setFilterGridValue(String conditionJson) {
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtergrid");
        // Reads back the JSON written by putRuleRowData and applies only its filter rows; the
        // stored readable text is not shown.
        CRCondition conditionObj = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
        FilterCondition filterCondition = conditionObj.getFilterCondition();
        filterGrid.SetValue(filterCondition);
    }

    private void setFilterGrid(String entityName, String conditionJson) {
        // The entity is set and the view refreshed before the rows are applied, so the rows
        // resolve against the right entity's fields.
        setFilterGridBasic(entityName);
        this.getView().updateView("filtergrid");
        setFilterGridValue(conditionJson);
    }

    /**
     * 填充combobox内容
     *
     * @param entityName              实体编码
     * @param inFieldProp             true：仅取日期字段（字段全名）；false：取全部字段
     * @param field                   前台的combobox id
     * @param isOnlyMainEntityField   true：只从主实体属性获取；false：从单据所有属性获取
     */
    private void setContrastFieldValues(String entityName, boolean inFieldProp, String field, boolean isOnlyMainEntityField) {
        // Builds the option list from scratch each time, so earlier options are replaced, not
        // merged.
        List<ComboItem> items = new ArrayList<>(10);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        List<FilterField> filterFields = EntityTypeUtil.getInstance().getFilterFields(entityType, isOnlyMainEntityField);
        if (inFieldProp) {
            for (FilterField filterField : filterFields) {
                // 实体字段
                IDataEntityProperty fieldProp = filterField.getFieldProp();
                if (fieldProp instanceof DateProp) {
                    // For ar_busbill, date fields on the planentity entry are left out of the
                    // list.
                    if ("ar_busbill".equals(entityName)) {
                        String parentName = fieldProp.getParent().getName();
                        if ("planentity".equals(parentName)) {
                            continue;
                        }
                    }
                    LocaleString caption = filterField.getCaption();
                    // Date options are keyed by full field name, while the all-fields mode below
                    // keys by short field name.
                    ComboItem item = new ComboItem(caption, filterField.getFullFieldName());
                    items.add(item);
                }
            }
        } else {
            for (FilterField filterField : filterFields) {
                LocaleString caption = filterField.getCaption();
                ComboItem item = new ComboItem(caption, filterField.getFieldName());
                items.add(item);
            }
        }
        ComboEdit fieldCombo = (ComboEdit) this.getControl(field);
        fieldCombo.setComboItems(items);
    }

    /**
     * Rebuilds the rate grid from an aging group's entry rows; a null group leaves the grid
     * unchanged.
     */
    private void setAccrualAging(DynamicObject aging) {
        if (aging == null) {
            return;
        }
        int entryentity = this.getModel().getEntryRowCount("entryentity");
        if (entryentity > 0) {
            this.getModel().deleteEntryData("entryentity");
        }
        // 按年：显示账龄组结束（年）
        if ("1".equals(aging.getString("groupbasis"))) {
            this.getView().setVisible(true, "e_endyear");
        } else {
            this.getView().setVisible(false, "e_endyear");
        }
        // Only the section bounds are copied; e_accrualrate is left empty for the user, and save
        // rejects a card while any rate is empty or zero.
        DynamicObjectCollection lagings = aging.getDynamicObjectCollection("entry");
        for (DynamicObject laging : lagings) {
            int newrow = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("e_section", laging.getString("e_section"), newrow);
            this.getModel().setValue("e_isdaymore", laging.getString("e_isdaymore"), newrow);
            this.getModel().setValue("e_startday", laging.getString("e_startday"), newrow);
            this.getModel().setValue("e_endday", laging.getString("e_endday"), newrow);
            this.getModel().setValue("e_endyear", laging.getString("e_endyear"), newrow);
        }
    }

    private void setAccrualOffset(int cardIndex) {
        // The offset grid is emptied first, so a card without offset JSON ends with no offset
        // rows.
        this.getModel().deleteEntryData("offsetentry");
        String offset = (String) this.getModel().getValue("c_offset", cardIndex);
        String offsetremark = (String) this.getModel().getValue("c_offsetremark", cardIndex);
        // c_includeperiod is unboxed, so the card must hold a value; putRuleRowData always writes
        // one.
        boolean includePeriod = (Boolean) this.getModel().getValue("c_includeperiod", cardIndex);
        // Dropdowns are filled before any rows are created, so restored rows find their values
        // among the options.
        this.setFieldList("ar_receivedbill", "o_receivedfield");
        this.setFieldList("cas_recbill", "o_recbillfield");
        if ("0".equals(offset)) {
            this.setFieldList("ar_revcfmbill", "o_offsetbillfield");
        } else if ("1".equals(offset)) {
            this.setFieldList("ar_busbill", "o_offsetbillfield");
        }
        // Setting offset fires the offset branch, which loads the offset-bill field options again;
        // setting includeperiod updates column visibility and offsetobj.
        this.getModel().setValue("offset", offset);
        this.getModel().setValue("offsetremark", offsetremark);
        this.getModel().setValue("includeperiod", includePeriod);
        String jsonOffset = (String) this.getModel().getValue("c_offset_tag", cardIndex);

        if (jsonOffset == null || "".equals(jsonOffset)) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        List<AccrualOffsetVo> accrualOffsetVos = SerializationUtils.fromJsonStringToList(jsonOffset, AccrualOffsetVo.class);
        // The column order of the setter must match the order of values in each addRow call below.
        TableValueSetter vs = new TableValueSetter(new String[]{"o_receivedfield", "o_recbillfield", "o_matchrelation", "o_offsetbillfield", "o_isnullmatch", "o_offsetedobj"});
        for (AccrualOffsetVo accrualOffsetVo : accrualOffsetVos) {
            String receivedfield = accrualOffsetVo.getReceivedfield();
            String recbillfield = accrualOffsetVo.getRecbillfield();
            String matchrelation = accrualOffsetVo.getMatchrelation();
            String offsetbillfield = accrualOffsetVo.getOffsetbillfield();
            boolean isnullmatch = accrualOffsetVo.isNullmatch();
            String offsetedobj = accrualOffsetVo.getOffsetedObj();

            vs.addRow(new Object[]{receivedfield, recbillfield, matchrelation, offsetbillfield, isnullmatch, offsetedobj});
        }
        // All stored offset rows are created in one batch.
        model.batchCreateNewEntryRow("offsetentry", vs);
    }

    /**
     * Returns the numbers of all cards; for "modify" the current card's number is removed once, by
     * value and not by index.
     */
    private List<String> getRuleNumber(String operation) {
        DynamicObjectCollection ruleentry = this.getModel().getEntryEntity("ruleentry");
        List<String> ruleNumbers = new ArrayList<>(ruleentry.size());
        for (DynamicObject row : ruleentry) {
            ruleNumbers.add(row.getString("c_number"));
        }
        if ("modify".equals(operation)) {
            int selectRowIndex = this.getModel().getEntryCurrentRowIndex("ruleentry");
            ruleNumbers.remove(this.getModel().getValue("c_number", selectRowIndex));
        }

        return ruleNumbers;
    }

    /**
     * @param entityKey      实体
     * @param field          前台的combobox id
     */
    private void setFieldList(String entityKey, String field) {
        // Builds the options for a dropdown from an entity's properties, keeping those with a
        // display name, a parent and a non-empty alias.
        List<IDataEntityProperty> properties = EntityMetadataUtils.getProperties(entityKey);
        List<ComboItem> items = new ArrayList<>(properties.size());
        for (IDataEntityProperty prop : properties) {
            LocaleString displayName = prop.getDisplayName();
            if (displayName != null && !EmptyUtils.isEmpty(prop.getParent())) {
                String alias = prop.getAlias();
                if (EmptyUtils.isEmpty(alias)) {
                    continue;
                }
                String parentName = prop.getParent().getName();
                String fieldName = prop.getName();
                // Fields on a child entry are keyed "entry.field", which getFieldSite later
                // splits, and main-entity fields keep their bare name; the label shows the name
                // with the key in brackets, such as "Amount(entry.amount)".
                if (!entityKey.equals(parentName)) {
                    StringBuilder temp = new StringBuilder();
                    temp.append(parentName);
                    temp.append('.');
                    temp.append(fieldName);
                    LocaleString dis = new LocaleString(displayName.getLocaleValue() + "(" + temp + ")");
                    items.add(new ComboItem(dis, temp.toString()));
                } else {
                    LocaleString dis = new LocaleString(displayName.getLocaleValue() + "(" + fieldName + ")");
                    items.add(new ComboItem(dis, prop.getName()));
                }
            }
        }
        ComboEdit edit = (ComboEdit) this.getControl(field);
        // distinct() drops items that ComboItem's equals treats as the same before the list is
        // set.
        edit.setComboItems(items.stream().distinct().collect(Collectors.toList()));
    }

}
