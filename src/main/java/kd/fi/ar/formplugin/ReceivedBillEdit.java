/*
 * Drives the edit form of a receivable received bill that has header organization, currency and
 * exchange-rate fields and an "entry" grid of amount rows. Form events restrict picker lists, fill
 * defaults from the organization's initialization settings, recalculate local and unsettled
 * amounts, and hide save and submit when initialization is finished. The cached init field is
 * shared by copy, bind and organization handling, and is built once and then reused. Operations
 * pass an operation check unless the user confirmed a re-run, which is signalled through the page
 * cache, and import events go to one lazily built helper.
 */
package kd.fi.ar.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.SubmitAndNew;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.ar.errorcode.SystemErrorCode;
import kd.fi.ar.formplugin.formservice.received.ReceivedBillImportHelper;
import kd.fi.ar.helper.BaseDataHelper;
import kd.fi.ar.util.DateUtils;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.helper.ArApCorebillHelper;
import kd.fi.arapcommon.helper.ArApOperateCheckHelper;
import kd.fi.arapcommon.helper.ArApSettleTypeHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.OrgHelper;
import kd.fi.arapcommon.service.log.LogUtil;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 收款单编辑界面插件。
 */
public class ReceivedBillEdit extends ArBaseEdit {
    /**
     * Cached initialization settings, built on first need by afterCopyData, afterBindData or
     * orgChanged and then reused. It supplies the start date, the finished-init flag, the standard
     * currency and the exchange-rate table.
     */
    private InitHelper init;
    // 导入标志
    private boolean isImport = false;
    /**
     * Built lazily by getImportHelper so that all import events share one instance over this model
     * and page cache.
     */
    private ReceivedBillImportHelper importHelper;

    /**
     * Listeners are registered once per form after the base ones, so the picker filters and the
     * core bill number click apply to every later selection.
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // 结算组织
        this.filterOrg();
        // 物料版本号
        this.filterMaterialVersion();
        //绑定事件
        this.addClickListeners("e_corebillno");
    }

    /**
     * 过滤所属物料版本号
     */
    private void filterMaterialVersion() {
        final BasedataEdit materialVersionF7 = this.getControl("e_materialversion");
        // The listener runs each time the version picker opens and reads the material of the row
        // focused at that moment, so the list follows the current row.
        materialVersionF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            final int currentRow = this.getModel().getEntryCurrentRowIndex("entry");
            final DynamicObject material = (DynamicObject) this.getModel().getValue("e_material",
                currentRow);
            // A row without a material sets no filter, leaving the version list unfiltered.
            if (!ObjectUtils.isEmpty(material)) {
                final long materialId = material.getLong("id");
                final QFilter filter = new QFilter("material", "=", materialId);
                final ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                final ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                // setFilter replaces any filter already set on the list for this opening.
                listFilterParameter.setFilter(filter);
            }
        });
    }

    /**
     * 过滤结算组织
     */
    private void filterOrg() {
        final BasedataEdit orgF7 = this.getControl("org");
        orgF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            final ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

            // Organizations offered are those returned as authorized for the receivable app, this
            // bill type and the given permission item.
            final List<Long> orgIds =
                OrgHelper.getAuthorizedBankOrgIds("ar", "ar_receivedbill", "47156aff000000ac");
            final QFilter qFilter = new QFilter("id", "in", orgIds);
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        final Control c = (Control) evt.getSource();
        final String key = c.getKey();
        if ("e_corebillno".equals(key)) {
            // The focused row's core bill type decides which list the helper opens. closedCallBack
            // handles the "coreBill" action id by writing the returned data into the entry.
            final int row = this.getModel().getEntryCurrentRowIndex("entry");
            final String coreBillType = (String) this.getModel().getValue("e_corebilltype", row);
            ArApCorebillHelper.showCoreBillF7(coreBillType, this.getView(), this.getPluginName());
        }
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        final BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
        // Defaults are filled only when the show parameter reports initialized. Otherwise the new
        // bill keeps blank header values.
        if (parameter.isInitialized()) {
            this.fillDefaultValue();
        }
    }

    /**
     * orgChanged runs before currency is copied because it fills basecurrency; reversing the order
     * would copy an empty or stale base currency.
     */
    private void fillDefaultValue() {
        final IDataModel model = this.getModel();
        final DynamicObject settlementType = BaseDataHelper.getDefaultSettlementType();
        model.setValue("settletype", settlementType == null ? null : settlementType.getPkValue());
        this.orgChanged();
        final Object baseCurrency = model.getValue("basecurrency");
        this.getModel().setValue("currency",
            baseCurrency == null ? null : ((DynamicObject) baseCurrency).getPkValue());
        model.setValue("billsrctype", BillSrcTypeEnum.MANUAL.getValue());
    }

    @Override
    public void afterCopyData(final EventObject e) {
        super.afterCopyData(e);
        final IBillModel model = (IBillModel) this.getModel();
        final DynamicObject org = (DynamicObject) model.getValue("org");
        if (org != null) {
            // Building init here for the copied bill's organization lets afterBindData reuse it
            // instead of creating its own.
            this.init = new InitHelper((long) org.getLong("id"), "ar_init");
            model.setValue("basecurrency", this.init.getStandardCurrency().getPkValue());
        }
        final int count = this.getModel().getEntryRowCount("entry");
        // Each copied row starts fully unsettled. For example, an amount of 500 gives an unsettled
        // amount of 500, whatever the source showed.
        for (int i = 0; i < count; i++) {
            final BigDecimal entryAmount = (BigDecimal) model.getValue("e_amount", i);
            model.setValue("e_unsettledamt", entryAmount, i);
        }

    }

    /**
     * Reapplies the material/expense lock to every row using the values held in the entry
     * collection. afterDoOperation calls it so the lock matches the data after each operation.
     */
    private void setEntryCellEnable() {
        //物料与费用项目互斥可编辑
        final DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");
        for (int i = 0; i < entry.size(); i++) {
            final DynamicObject row = (DynamicObject) entry.get(i);
            this.setCtrlEnable(row.get("e_material"), "e_material", i);
            this.setCtrlEnable(row.get("e_expenseitem"), "e_expenseitem", i);
        }
    }

    @Override
    public void afterBindData(final EventObject e) {
        // Stopping here also keeps getPk from returning null, which would throw when unboxed to
        // long below.
        if (ObjectUtils.isEmpty(this.getModel().getValue("org"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有有权限的结算组织。", "ReceivedBillEdit_2",
                "fi-ar-formplugin", new Object[0]));
            return;
        }
        final long orgId = (long) this.getPk("org");
        if (this.init == null) {
            this.init = new InitHelper(orgId, "ar_init");
        }

        // The grid is enabled first, so only the finished-init new-bill branch below leaves it
        // disabled.
        this.getView().setEnable(Boolean.TRUE, new String[] {"entry"});
        //按初始化启用日期限制业务日期
        final Date startDate = this.init.getStartDate();
        if (startDate != null) {
            // The latest allowed business date comes from the init start date through
            // DateUtils.getLastDay with offset 1. orgChanged uses the same derivation.
            final Date maxBizDate = DateUtils.getLastDay(startDate, 1);
            final DateEdit bizDateEdit = this.getControl("bizdate");
            bizDateEdit.setMaxDate(maxBizDate);
        }

        // Once initialization is finished, save and submit are hidden in every status. A new bill
        // also loses entry editing, and view or edit hides the new button.
        if (this.init.isFinishInit()) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"bar_save", "bar_submit", "bar_submitandnew"});
            final DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            final BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
            if (OperationStatus.ADDNEW.equals(parameter.getStatus())) {
                //单据新增时，如果组织已经初始化完成，不能录入期初单据。已有的单据可以查看和修改。
                final String errMessage =
                    String
                    .format(
                        ResManager.loadKDString("组织“%s”已经初始化完成，不能新增期初单据。",
                            "ReceivedBillEdit_0", "fi-ar-formplugin", new Object[0]),
                        org.getLocaleString("name").getLocaleValue());
                this.getView().setEnable(Boolean.FALSE, new String[] {"entry"});
                this.getView().showErrorNotification(errMessage);
            } else if (OperationStatus.VIEW.equals(parameter.getStatus())
                       || OperationStatus.EDIT.equals(parameter.getStatus())) {
                this.getView().setVisible(Boolean.FALSE, new String[] {"bar_new"});
            }
        }

    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent e) {
        super.closedCallBack(e);
        final String id = e.getActionId();
        final Object returnData = e.getReturnData();
        switch (id) {
        case "coreBill":
            ArApCorebillHelper.closeCoreBillF7(this.getModel(), "entry", returnData);
            break;
        default:
            break;
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String key = e.getProperty().getName();
        // Only the first change-set entry is read. rowIndex matters only for entry fields.
        final Object newValue = e.getChangeSet()[0].getNewValue();
        final Object oldValue = e.getChangeSet()[0].getOldValue();
        final int rowIndex = e.getChangeSet()[0].getRowIndex();
        final IDataModel m = this.getModel();
        switch (key) {
        case "org":
            this.orgChanged();
            break;
        case "currency":
            // A cleared currency is written back to its old value, so the header currency does not
            // stay empty through this path.
            if (newValue == null) {
                m.setValue("currency", oldValue);
                return;
            }
            // With no previous currency there is no precision to compare, so amounts are left as
            // they are.
            if (ObjectUtils.isEmpty(oldValue)) {
                return;
            }
            final int o = ((DynamicObject) oldValue).getInt("priceprecision");
            final int n = ((DynamicObject) newValue).getInt("priceprecision");
            // Amounts are truncated only when precision shrinks. For example, going from 4 to 2
            // digits turns 12.3456 into 12.34 with RoundingMode.DOWN, while a larger precision
            // changes nothing.
            if (o > n) {
                for (int i = 0; i < this.getModel().getEntryRowCount("entry"); i++) {
                    this.initPrice(this.getModel(), o, n, i);
                }
            }
            break;
        case "exchangerate":
            // An empty rate shows the notice and skips recalculation, so existing local amounts
            // remain.
            if (EmptyUtils.isEmpty(newValue)) {
                this.getView().showErrorNotification(ResManager.loadKDString("该结算币汇率为空。", "ReceivedBillEdit_4",
                    "fi-ar-formplugin", new Object[0]));
                return;
            }
            this.calculateAmount();
            break;
        case "e_amount":
            this.calculateAmount();
            break;
        case "e_material":
            // Version and product line belong to the previous material, so both are cleared first.
            // Product line is then refilled from the new material when it has one.
            m.setValue("e_materialversion", null, rowIndex);
            m.setValue("e_productline", null, rowIndex);
            if (!EmptyUtils.isEmpty(newValue)) {
                final DynamicObject material = (DynamicObject) newValue;
                final DynamicObject productline = material.getDynamicObject("productline");
                if (productline != null) {
                    this.getModel().setValue("e_productline", productline.getPkValue(), rowIndex);
                }
            }
            // A material value locks the expense item on this row, and clearing the material
            // unlocks it.
            this.setCtrlEnable(newValue, key, rowIndex);
            break;
        case "e_expenseitem":
            this.setCtrlEnable(newValue, key, rowIndex);
                break;
        case "asstact":
            final String asstactType = (String) m.getValue("asstacttype");
            final DynamicObject asstact = (DynamicObject) m.getValue("asstact");
            if (ObjectUtils.isEmpty(asstact)) {
                return;
            }
            final long asstactSettleTypeId =
                ArApSettleTypeHelper.getAsstactSettleType(asstactType, asstact.getLong("id"));
            // A zero id means the contact has no settle type, so the current settle type is kept.
            if (asstactSettleTypeId == 0) {
                return;
            }
            m.setValue("settletype", asstactSettleTypeId);
            break;
        //核心单据类型变化时清空核心单据号和行号
        case "e_corebilltype":
            m.setValue("e_corebillno", null, rowIndex);
            m.setValue("e_corebillentryseq", null, rowIndex);
            break;
        default:
            break;

        }

    }

    /**
     * Truncates the row amount to the new precision. The row must hold a non-null amount because
     * setScale is called on it directly.
     */
    private void initPrice(final IDataModel m, final int oldPriceprecision, final int newPriceprecision, final int currentRow) {
        final BigDecimal oldamount = (BigDecimal) m.getValue("e_amount", currentRow);
        m.setValue("e_amount",
            oldamount.setScale(newPriceprecision, RoundingMode.DOWN), currentRow);
    }

    /**
     * 物料和费用只能录一个，如果物料有值，另一个不可录入；如果物料没值，另一个可以录入；
     */
    private void setCtrlEnable(final Object value, final String fieldName, final int rowIndex) {
        // Only a null value enables the other field. For example, a material on row 2 disables
        // that row's expense item, and an expense item disables the material.
        boolean enable = false;
        if (value == null) {
            enable = true;
        }
        String ctrlName = "e_material";
        if ("e_material".equals(fieldName)) {
            ctrlName = "e_expenseitem";
        }
        this.getView().setEnable(enable, rowIndex,  new String[] {ctrlName});
    }

    /**
     * Checks run in order: new permission, finished initialization, then standard currency. Each
     * failure hides save and submit and returns before any currency, rate table or date is
     * written.
     */
    private void orgChanged() {
        final DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            return;
        }
        final boolean hasNewPermission =
            BaseDataHelper.hasNewPermission((Long) org.getPkValue(), "ar_receivedbill");
        if (!hasNewPermission) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"bar_save", "bar_submit", "bar_submitandnew"});
            return;
        }
        // For an organization flagged as bank roll, the receiving organization is set to that same
        // organization.
        if (org.getBoolean("fisbankroll")) {
            this.getModel().setValue("recorg", org.getPkValue());
        }

        // init is created only when absent, so an existing instance is reused here.
        if (this.init == null) {
            this.init = new InitHelper((long) org.getLong("id"), "ar_init");
        }
        if (this.init.isFinishInit()) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"bar_save", "bar_submit", "bar_submitandnew"});

            final String errMessage = String.format(ResManager.loadKDString("组织“%s”已经初始化完成，不能新增期初单据。",
                "ReceivedBillEdit_0", "fi-ar-formplugin", new Object[0]),
                org.getLocaleString("name").getLocaleValue());
            this.getView().showErrorNotification(errMessage);
            return;
        }

        final DynamicObject baseCurrency = this.init.getStandardCurrency();
        if (baseCurrency == null) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"bar_save", "bar_submit", "bar_submitandnew"});

            final String errMessage = String.format(SystemErrorCode.ORGNAME_NOT_FINISHSET().getMessage(),
                org.getLocaleString("name").getLocaleValue());
            this.getView().showErrorNotification(errMessage);
            return;
        }
        this.getModel().setValue("basecurrency", baseCurrency.getPkValue());
        this.getModel().setValue("exratetable", this.init.getExrateTable().getPkValue());
        // bizdate and exratedate both receive the latest allowed date, and the picker is capped at
        // it.
        final Date maxBizDate = DateUtils.getLastDay(this.init.getStartDate(), 1);
        this.getModel().setValue("bizdate", maxBizDate);
        final DateEdit bizDateEdit = this.getControl("bizdate");
        bizDateEdit.setMaxDate(maxBizDate);
        this.getModel().setValue("exratedate", maxBizDate);
        // The buttons are shown again only after every check passes, which undoes a hide from an
        // earlier organization.
        this.getView().setVisible(Boolean.TRUE, new String[] {"bar_save", "bar_submit", "bar_submitandnew"});
        this.getModel().putContextVariable("IGNORE_RELOADDATAMODEL", Boolean.TRUE);
    }

    /**
     * Computes each row's local and unsettled amounts, then sums amounts and local amounts into
     * the header recamount and localamount.
     */
    private void calculateAmount() {
        final IDataModel model = this.getModel();
        // 结算组织的本币币种为空时，默认2位小数
        int precision = 2;
        final DynamicObject currency = (DynamicObject) model.getValue("basecurrency");
        if (!ObjectUtils.isEmpty(currency)) {
            precision = currency.getInt("amtprecision");
        }
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal localamount = BigDecimal.ZERO;
        // The rate is used in compareTo and in the arithmetic, so it must be non-null here.
        final BigDecimal exchangerate = (BigDecimal) model.getValue("exchangerate");
        String quotation = (String) model.getValue("quotation");
        // 间接标价且汇率为0时，按直接标价计算，避免除以0
        if ("1".equals(quotation) && exchangerate.compareTo(BigDecimal.ZERO) == 0) {
            quotation = "0";
        }
        final DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");
        for (int i = 0; i < entry.size(); i++) {
            final DynamicObject row = (DynamicObject) entry.get(i);
            final BigDecimal e_amount = row.getBigDecimal("e_amount");
            final BigDecimal e_settledAmt = row.getBigDecimal("e_settledamt");
            BigDecimal e_localamount = BigDecimal.ZERO;
            // Quotation "1" divides by the rate, and any other value multiplies. For example, an
            // amount of 100 at rate 7 with precision 2 gives 14.29 when divided and 700.00 when
            // multiplied.
            if ("1".equals(quotation)) {
                e_localamount = e_amount.divide(exchangerate, precision, RoundingMode.HALF_UP);
            } else {
                e_localamount = e_amount.multiply(exchangerate).setScale(precision, RoundingMode.HALF_UP);
            }
            model.setValue("e_localamount", e_localamount, i);
            // The unsettled amount is the amount minus the settled amount, for example 100 − 30 =
            // 70. The settled amount must be non-null.
            model.setValue("e_unsettledamt", e_amount.subtract(e_settledAmt), i);
            totalAmount = totalAmount.add(e_amount);
            localamount = localamount.add(e_localamount);
        }

        // When the import flag is false, the header totals are always overwritten with the row
        // sums.
        if (this.isImport) {
            // 导入时只在表头金额为空时才自动赋值
            if (EmptyUtils.isEmpty(model.getValue("recamount"))) {
                model.setValue("recamount", totalAmount);
            }
            if (EmptyUtils.isEmpty(model.getValue("localamount"))) {
                model.setValue("localamount", localamount);
            }
        } else {
            model.setValue("recamount", totalAmount);
            model.setValue("localamount", localamount);
        }

    }

    @Override
    public void afterDeleteRow(final AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        final EntryProp entryProp = e.getEntryProp();
        // Deleting rows from other entries does not trigger recalculation.
        if (!"entry".equals(entryProp.getName())) {
            return;
        }
        this.calculateAmount();
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        final String callBackID = e.getCallBackId();
        // Only a Yes answer to the "opcheck" box re-runs the operation.
        final boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
        if (Objects.equals(callBackID, "opcheck") && isOK) {
            final String operateKey = e.getCustomVaule();
            // The flag is set before invokeOperation so that beforeDoOperation for this re-run
            // skips the check.
            this.getPageCache().put("ignoreCheck", "true");
            this.getView().invokeOperation(operateKey);
            // 添加日志点
            final Object billNo = this.getModel().getValue("billno");
            LogUtil.addOpLog("ar_receivedbill", billNo, operateKey,
                "billnos：" + billNo + "execute non-standard operations：" + operateKey, true);
        }
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final String ignoreCheck = this.getPageCache().get("ignoreCheck");
        // The flag is cleared on first use, so only that one re-run bypasses the check and later
        // operations are checked again.
        if (Objects.equals("true", ignoreCheck)) {
            this.getPageCache().put("ignoreCheck", null);
        } else {
            ArApOperateCheckHelper.operateCheck(this.getView(), args, "SZJK-PRE-0057");
        }
        //保存、提交时用往来单位名称填写付款人名称
        final Object source = args.getSource();
        // Only save, submit and submit-and-new copy the contact name. Other operations leave
        // payername untouched.
        if (source instanceof Save || source instanceof Submit || source instanceof SubmitAndNew) {
            final IBillModel model = (IBillModel) this.getModel();
            final DynamicObject payee = (DynamicObject) model.getValue("asstact");
            if (payee != null) {
                // An empty contact leaves payername as it was.
                model.setValue("payername", payee.getLocaleString("name"));
            }
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Runs after every operation, whatever its result, so row locks follow the data.
        this.setEntryCellEnable();
    }

    /**
    * 获取单据值
    *
    * @param key 字段标识
    * @return pk
    */
    private Long getPk(final String key) {
        // Returns null for an empty field. Callers that unbox to long must check first, as
        // afterBindData does.
        final DynamicObject basedata = (DynamicObject) this.getModel().getValue(key);
        return basedata == null ? null : (Long) basedata.getPkValue();
    }

    /**
    * 获取导入助手，首次使用时创建
    */
    private ReceivedBillImportHelper getImportHelper() {
        if (this.importHelper == null) {
            this.importHelper = new ReceivedBillImportHelper(this.getModel(), this.getPageCache());
        }
        return this.importHelper;
    }

    /**
     * The base handler runs first, then the shared helper, for each of the three import events.
     */
    @Override
    public void initImportData(final InitImportDataEventArgs e) {
        super.initImportData(e);
        this.getImportHelper().initImportData(e);
    }

    @Override
    public void beforeImportData(final BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        this.getImportHelper().beforeImportData(e);
    }

    @Override
    public void afterImportData(final ImportDataEventArgs e) {
        super.afterImportData(e);
        this.getImportHelper().afterImportData(e);
    }
}
