/*
 * Fills in and guards a receivable bill opened as an opening-balance (period) bill.
 * afterCreateNewData picks a default org, stops if no org is authorized or if that org's ar_init
 * setup is missing or finished, and otherwise sets head fields and then plan entries.
 * afterBindData caps the business date and adjusts the toolbar, and afterCopyData rechecks the
 * init state and resets dates. The InitHelper in initInfo is shared so later steps reuse what
 * earlier ones loaded, and isValidatePass carries a failed init check from creation into
 * afterBindData.
 */
package kd.fi.ar.formplugin;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.fi.ar.formplugin.formservice.fin.FinArBillPlanEntryHelper;
import kd.fi.ar.util.DateUtils;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.helper.ArApSettleTypeHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.OrgHelper;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 财务应收单编辑界面插件
 *
 */
@Deprecated
public class FinArPeriodBillEdit extends AbstractBillPlugIn {

    /**
     * Init settings of the bill's org for ar_init. loadInitInfo or afterBindData build it lazily,
     * and afterCopyData always rebuilds it so a copied bill is checked against its own org.
     */
    private InitHelper initInfo;
    /**
     * Starts true and is cleared only by checkOrgIsInitAndNotFinish, so a bill with no authorized
     * org still counts as passed here.
     */
    private boolean isValidatePass = true;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        
        IBillModel model = (IBillModel) this.getModel();
        BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
        // The isPeriod flag decides whether any of the defaulting below runs.
        boolean isPeriod = (Boolean) parameter.getCustomParam("isPeriod");
        if (!isPeriod) {
            return;
        }
        // Imported bills keep their imported values rather than receiving defaults.
        if (model.isFromImport()) {
            return;
        }
        setDefaultOrg();
        // Must follow setDefaultOrg, because the check reads the same org field that setDefaultOrg
        // may fill.
        boolean isHasAuthOrg = checkHasAuthOrg();
        if (!isHasAuthOrg) {
            return;
        }
        // Also loads initInfo, which setHeadDefaultValue needs for the currency, exchange-rate
        // table and start date, so it must run first.
        boolean isOrgInit = checkOrgIsInitAndNotFinish();
        if (!isOrgInit) {
            return;
        }
        setHeadDefaultValue();
        // Plan entries are calculated only after the head fields are filled.
        setPlanEntryDefaultValue();
    }

    private void setPlanEntryDefaultValue(){
        calculatePlanEntryAndSetHeadDueDate();
    }

    private void calculatePlanEntryAndSetHeadDueDate(){
        FinArBillPlanEntryHelper.calculatePlanEntryAndSetHeadDueDate(this.getView());
    }

    private void setDefaultOrg() {
        // 如果未设置业务组织，带入第一个有权限的应收业务的结算组织
        IBillModel model = (IBillModel) this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (ObjectUtils.isEmpty(org)) {
            //有权限的组织
            org = OrgHelper.getAuthorizedBankOrg("ar", "ar_finarbill", "47156aff000000ac");
            // Only the id is written. If no authorized org exists, the field stays empty and
            // checkHasAuthOrg reports it.
            if (!ObjectUtils.isEmpty(org)) {
                this.getModel().setValue("org", org.getLong("id"));
            }
        }
    }

    /**
     * Returns false and shows a notification when the org is still empty after setDefaultOrg.
     * Unlike the init check, it leaves isValidatePass unchanged.
     */
    private boolean checkHasAuthOrg() {
        boolean checkResult = true;
        IBillModel model = (IBillModel) this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (ObjectUtils.isEmpty(org)) {
            checkResult = false;
            this.getView().showErrorNotification(ResManager.loadKDString("没有有权限的结算组织。",  "FinArPeriodBillEdit_5", "fi-ar-formplugin"));
        }
        return checkResult;
    }

    /**
     * Passes only when the org has an init record that is not yet finished. Either failure shows a
     * message naming the org and clears isValidatePass, so afterBindData hides the toolbar.
     */
    private boolean checkOrgIsInitAndNotFinish() {
        boolean checkResult = true;
        loadInitInfo();
        IBillModel model = (IBillModel) this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (ObjectUtils.isEmpty(initInfo.getInitId())) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请维护%s组织的初始化设置。", "FinArPeriodBillEdit_2", "fi-ar-formplugin", org.getLocaleString("name").getLocaleValue()));
            isValidatePass = false;
            checkResult = false;
        } else {
            boolean isFinishInit = initInfo.isFinishInit();
            if (isFinishInit) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("组织“%s”初始化已完成，无法新增期初单据。", "FinArPeriodBillEdit_1", "fi-ar-formplugin", org.getLocaleString("name").getLocaleValue()));
                isValidatePass = false;
                checkResult = false;
            }
        }
        return checkResult;
    }

    /**
     * Caches the InitHelper; a second call reuses it even if the org field has changed since.
     */
    private void loadInitInfo() {
        if (initInfo == null) {
            IBillModel model = (IBillModel) this.getModel();
            DynamicObject org = (DynamicObject) model.getValue("org");
            // Reads the org's primary key, so checkHasAuthOrg must already have confirmed the org
            // is set.
            long orgId = (Long) org.getPkValue();
            initInfo = new InitHelper(orgId, "ar_init");
        }
    }

    private void setHeadDefaultValue() {
        IBillModel model = (IBillModel) this.getModel();
        BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
        // Copies the flag into the isperiod field, which afterBindData and afterCopyData later
        // read from the model.
        if(parameter.getCustomParam("isPeriod") != null){
            model.setValue("isperiod", parameter.getCustomParam("isPeriod"));
        }
        // Transaction and base currency are both the init's standard currency, hence the fixed
        // exchange rate of 1.
        DynamicObject cur = (DynamicObject) initInfo.getStandardCurrency();
        this.getModel().setValue("currency", cur.getPkValue());
        this.getModel().setValue("basecurrency", cur.getPkValue());
        this.getModel().setValue("exchangerate", 1);
        this.getModel().setValue("exratetable", initInfo.getExrateTable().getPkValue());

        // 业务日期、账龄日期、汇率日期、开票日期默认结算型启用前一个期间的最后一天
        Date startDate = initInfo.getStartDate();
        // The same date fills all four date fields and is also the upper bound that afterBindData
        // puts on bizdate.
        Date lastDay = DateUtils.getLastDay(startDate, 1);
        this.getModel().setValue("bizdate", lastDay);
        this.getModel().setValue("acctagecalcdate", lastDay);
        this.getModel().setValue("invoicedate", lastDay);
        this.getModel().setValue("exratedate", lastDay);

        // A returned 0 means no default settlement type, and the field is left unchanged.
        long settleTypeId = ArApSettleTypeHelper.getDefaultSettleType();
        if (settleTypeId != 0) {
            this.getModel().setValue("settlementtype", settleTypeId);
        }
        DynamicObject org = (DynamicObject) model.getValue("org");
        // Receiving and sales orgs default to the settlement org only when they are empty and only
        // if that org carries the matching role flag.
        if (ObjectUtils.isEmpty(model.getValue("recorg")) && org.getBoolean("fisbankroll")) {
            model.setValue("recorg", org.getPkValue());
        }
        if (ObjectUtils.isEmpty(model.getValue("salesorg")) && org.getBoolean("fissale")) {
            model.setValue("salesorg", org.getPkValue());
        }
        model.setValue("billsrctype", BillSrcTypeEnum.MANUAL.getValue());

        // 默认分单方案
        DynamicObject finBill = (DynamicObject) this.getModel().getDataEntity(true);
        DynamicObject splitScheme  = PlanSplitSchemeServiceHelper.matchSingleScheme(finBill);
        model.setValue("splitscheme", splitScheme);

    }

    /**
     * Runs for new, opened and copied bills alike, so it rebuilds initInfo from the org when this
     * instance has not loaded it.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A failed init check during creation hides the editing toolbar buttons and skips the date
        // limit.
        if (!isValidatePass) {
            fillToolBar();
            return;
        }
        if ((Boolean) this.getModel().getValue("isperiod")) {
            if (initInfo == null) {
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                if (ObjectUtils.isEmpty(org)) {
                    return;
                }
                initInfo = new InitHelper(org.getLong("id"), "ar_init");
            }
            // When the init is finished or absent, no date limit or toolbar change is applied.
            if (ObjectUtils.isEmpty(initInfo) || initInfo.isFinishInit()) {
                return;
            }

            Date startDate = initInfo.getStartDate();
            if (startDate == null) {
                return;
            }
            // 控制业务日期只能选择初始化结束期间
            Date lastDay = DateUtils.getLastDay(startDate, 1);
            DateEdit bizdate = (DateEdit) this.getControl("bizdate");
            // Limiting the picker keeps users from choosing a business date later than the
            // init-derived last day.
            bizdate.setMaxDate(lastDay);
            
            ((FieldEdit) this.getView().getControl("baddebtamt")).setMustInput((Boolean) this.getModel().getValue("isbaddebt"));
            
            fillToolBar();
        }
    }
    
    /**
     * When isValidatePass is false, 11 buttons are hidden. Otherwise it only shows or enables
     * buttons according to billstatus and never hides any.
     */
    private void fillToolBar() {
        if (!isValidatePass) {
            this.getView().setVisible(Boolean.FALSE, "bar_new", "bar_save", "bar_submit", "bar_unsubmit",
                    "bar_submitandnew", "bar_del", "bar_print", "bar_audit", "bar_unaudit",
                    "bar_track", "bar_generatevoucher");
            return;
        }
        String billStatus = (String) this.getModel().getDataEntity().getString("billstatus");

        // A submitted bill shows submit and unsubmit, and a saved bill enables submit; any other
        // status leaves the toolbar as configured.
        if (billStatus.equals(BillStatusEnum.SUBMIT.getValue())) {
            this.getView().setVisible(Boolean.TRUE, "bar_submit", "bar_unsubmit");
        }
        if (billStatus.equals(BillStatusEnum.SAVE.getValue())) {
            this.getView().setEnable(Boolean.TRUE, "bar_submit");
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);

        IBillModel model = (IBillModel) this.getModel();
        boolean isperiod = (boolean) model.getValue("isperiod");

        if(isperiod){
            DynamicObject org = (DynamicObject) model.getValue("org");
            long orgId = org.getLong("id");
            // A fresh InitHelper is built for the copied bill's org, replacing any cached one.
            initInfo = new InitHelper(orgId, "ar_init");

            // Copying into an org whose init is finished hides the same 11 buttons as fillToolBar
            // and returns before any dates are reset.
            if (initInfo.isFinishInit()) {
                this.getView().setVisible(Boolean.FALSE, "bar_new", "bar_save", "bar_submit",
                        "bar_unsubmit", "bar_submitandnew", "bar_del", "bar_print", "bar_audit",
                        "bar_unaudit", "bar_track", "bar_generatevoucher");
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("组织“%s”初始化已完成，无法复制期初单据。", "FinArPeriodBillEdit_3", "fi-ar-formplugin", org.getLocaleString("name").getLocaleValue()));
                return;
            }

            setDate();
        }
    }

    /**
     * Unlike afterBindData, this also overwrites bizdate and exratedate with the last day. It
     * fills duedate only when empty, so a copied due date is kept.
     */
    private void setDate(){
        Date startDate = initInfo.getStartDate();
        if (startDate == null) {
            return;
        }
        // 控制业务日期只能选择初始化结束期间
        Date lastDay = DateUtils.getLastDay(startDate, 1);
        DateEdit bizdate = (DateEdit) this.getControl("bizdate");
        bizdate.setMaxDate(lastDay);
        this.getModel().setValue("bizdate", lastDay);
        this.getModel().setValue("exratedate", lastDay);
        if (EmptyUtils.isEmpty(this.getModel().getValue("duedate"))) {
            this.getModel().setValue("duedate", lastDay);
        }
    }
}
