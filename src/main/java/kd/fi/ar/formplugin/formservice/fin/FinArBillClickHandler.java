/*
 * Handles control clicks and toolbar item clicks on the financial receivable bill edit form, on
 * behalf of the bill plug-in passed to the base handler. click dispatches on the lowercased
 * control key to the core bill F7 and the settlement and duplicate-bill notice panels. itemClick
 * compares the toolbar key against each branch in turn, and most branches read the current model
 * (org, billstatus, entry amounts, flags) to run checks. A failed check shows a notification and
 * returns; otherwise the branch opens a form with custom parameters or invokes a bill operation.
 * showSettleView and the handsettle branch build the same settlement form parameters, and the
 * choice of settlement form depends on the isHiddenManualSettle config.
 */
package kd.fi.ar.formplugin.formservice.fin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.ar.helper.FinarPremHelper;
import kd.fi.ar.helper.SystemParameterHelper;
import kd.fi.ar.helper.ViewsettleHelper;
import kd.fi.ar.helper.ViewverHelper;
import kd.fi.ar.helper.WriteoffVerify;
import kd.fi.ar.vo.CheckResult;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.form.AbstractBillEditHandler;
import kd.fi.arapcommon.helper.ArApCorebillHelper;
import kd.fi.arapcommon.helper.ArApLicenseServiceHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.DiscountAmtHelper;
import kd.fi.arapcommon.helper.OperationConfirmHelper;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.service.EditInBulkService;
import kd.fi.arapcommon.service.writeoff.WriteOffHelper;
import kd.fi.arapcommon.util.StdConfig;

/**
 * 界面单据服务_单击事件监听
 */
public class FinArBillClickHandler extends AbstractBillEditHandler {

    /**
     * The plug-in is kept by the base handler, which supplies getView, getModel and getBillPlugIn
     * to every branch below.
     */
    public FinArBillClickHandler(AbstractBillPlugIn billPlugIn) {
        super(billPlugIn);
    }

    /**
     * Dispatches on the clicked control's key, lowercased so the lowercase case labels match
     * whatever case the form metadata uses.
     */
    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        String key = c.getKey().toLowerCase();
        switch(key) {
            // Clicking the core bill number in an entry row opens a selector filtered by that
            // row's core bill type.
            case "e_corebillno":
                corebillShowF7();
                break;

            // Viewing settled info opens the settlement form for this bill and then hides both
            // notice panels, because the user has acted on them.
            case "settleinfo_view":// 查看已结算信息
                this.showSettleView(false);
                this.getView().setVisible(Boolean.FALSE, new String[]{"settleinfoflex"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"presettleinfoflex"});
                break;

            // Viewing pre-settled info opens the settlement form limited to pre-bill data, then
            // hides the pre-settle panel and reveals the ignore link of the settled-info panel.
            case "presettleinfo_view": // 查看预已结信息
                this.showSettleView(true);
                this.getView().setVisible(Boolean.FALSE, new String[]{"presettleinfoflex"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"settleinfo_ignore"});
                break;

            case "settleinfo_ignore": // 忽略
                this.getView().setVisible(Boolean.FALSE, new String[]{"settleinfoflex"});
                break;

            // Ignoring the pre-settle notice hides both panels.
            case "presettleinfo_ignore":
                this.getView().setVisible(Boolean.FALSE, new String[]{"settleinfoflex"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"presettleinfoflex"});
                break;

            case "sameinfo_view": { // 查看疑似重复单
                // The custom control service returns a map whose values are lists of bill numbers
                // of suspected duplicates; a null or empty result means nothing to show.
                Map<Long, List<String>> sameBillInfo = (Map<Long, List<String>>) ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0071", new HashMap<>(2), new Object[]{this.getModel().getDataEntity(true)});
                if (sameBillInfo != null && !sameBillInfo.isEmpty()) {
                    List<List<String>> sameBillNos = new ArrayList<>(sameBillInfo.values());
                    ListShowParameter parameter = new ListShowParameter();
                    parameter.setBillFormId("ar_finarbill");
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    // Only the first list of bill numbers becomes the list filter; if the map
                    // holds several keys, the other lists are not used.
                    QFilter qFilter = new QFilter("billno", "in", sameBillNos.get(0));
                    parameter.getListFilterParameter().setFilter(qFilter);
                    parameter.setCustomParam("checkKey", Boolean.TRUE);
                    this.getView().showForm(parameter);
                    this.getView().setVisible(Boolean.FALSE, new String[]{"sameinfoflex"});
                    // The break sits inside the if, so when no duplicates come back, control falls
                    // through to the sameinfo_ignore case and the panel is just hidden.
                    break;
                }
            }
            case "sameinfo_ignore":
                this.getView().setVisible(Boolean.FALSE, new String[]{"sameinfoflex"});
                break;
            default:
                break;
        }
    }

    /**
     * Opens the settlement form for this single bill in a new main tab; isPre adds a datascope of
     * prebill so the target form shows pre-settled data.
     */
    private void showSettleView(boolean isPre) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        boolean hiddenManualSettle = "true".equals(StdConfig.get("isHiddenManualSettle"));
        // When manual settlement is hidden by config, the settlement console form replaces the
        // manual settlement form, and the caption follows the same choice.
        String entityName = hiddenManualSettle?"ar_settleconsole":"ar_handsettle";
        List<String> selectPks = new ArrayList(100);
        selectPks.add(this.getModel().getValue("id").toString());
        FormShowParameter formShowParameter = new FormShowParameter();
        Map<String, Object> customParams = new HashMap();
        formShowParameter.setFormId(entityName);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCaption(hiddenManualSettle?ResManager.loadKDString("应收结算工作台", "FinArBillClickHandler_11", "fi-ar-formplugin", new Object[0]):ResManager.loadKDString("手工结算", "FinArBillClickHandler_1", "fi-ar-formplugin", new Object[0]));
        customParams.put("finarbills", selectPks);
        // Passes the org's ar_016 parameter as submitsettle, the same flag the handsettle branch
        // uses to also allow submitted bills.
        customParams.put("submitsettle", SystemParameterHelper.getParameterBoolean(org.getLong("id"), "ar_016"));
        customParams.put("billstatus", this.getModel().getValue("billstatus"));
        if (isPre){
            customParams.put("datascope", "prebill");
        }
        formShowParameter.setCustomParams(customParams);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Checks the item key against each branch in turn; the keys are distinct, so at most one
     * branch runs per click.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        DynamicObject finArBill = this.getModel().getDataEntity();
        Object finPk = finArBill.getPkValue();
        if ("tblloss".equals(key)) {
            // Bad-debt loss needs the summed unlocked amount of all entry rows to be positive; for
            // example rows of 100 and -100 sum to 0 and only show the tip.
            BigDecimal sumAmt = BigDecimal.ZERO;
            DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
            for (DynamicObject entry : entrys) {
                sumAmt = sumAmt.add(entry.getBigDecimal("e_unlockamt"));
            }
            if (sumAmt.compareTo(BigDecimal.ZERO) > 0) {
                FormShowParameter parameter = new FormShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setFormId("ar_baddebtconfirm");
                // The bad-debt confirm form expects a list of pks even though only this bill is
                // passed.
                List<Object> pkList = new ArrayList<>(8);
                pkList.add(this.getModel().getDataEntity().getPkValue());
                parameter.getCustomParams().put("pks", pkList);
                this.getView().showForm(parameter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("只有未锁定金额大于0，才允许坏账损失。", "FinArBillEdit_3", "fi-ar-formplugin"));
            }
        }

        if ("tblwriteoff".equals(key)) {
            String appId = this.getView().getFormShowParameter().getAppId();
            // The license check and the write-off permission check run only when the form was
            // opened under the dhc app; other apps go straight to WriteoffVerify.
            if ("dhc".equalsIgnoreCase(appId)) {
                String formId = this.getView().getFormShowParameter().getFormId();
                String entityName = FormMetadataCache.getFormConfig(formId).getEntityTypeId();
                String mainAppId = "/BBRH+122=39";
                LicenseCheckResult checkResult = ArApLicenseServiceHelper.check(mainAppId, entityName);
                if (!checkResult.getHasLicense()) {
                    this.getView().showErrorNotification(checkResult.getMsg());
                    return;
                }
                Long orgPk = (Long) this.getModel().getDataEntity().getDynamicObject("org").getPkValue();
                if (!BaseDataHelper.checkCurrentUserPermission(orgPk, "ar", "ar_finarbill", "/NCNJ/321ENR")) {
                    this.getView().showTipNotification(ResManager.loadKDString("很抱歉，您没有财务应收单的“冲销”权限，请联系管理员。", "WriteoffVerify_01", "fi-ar-formplugin"));
                    return;
                }
            }
            // WriteoffVerify runs for every app; when it fails, its message is shown and the
            // write-off stops.
            CheckResult result = WriteoffVerify.check(new Object[]{finPk}, true);
            if (!result.isIspass()) {
                this.getView().showErrorNotification(result.getMessage());
                return;
            }
            Map<String, Set<String>> settleBillNumberMap = WriteOffHelper.getSettleBillNumberMap(new Object[]{finPk});
            boolean isPushPrem = FinarPremHelper.isPushPremiumBill(new Object[]{finPk});
            // A confirmation dialog is needed when the bill has settlement records or has pushed a
            // premium bill; otherwise a transferred bill gets a plain OK/Cancel confirm, and any
            // other bill is written off at once.
            if (settleBillNumberMap.size() > 0 || isPushPrem) {
                StringBuilder title = new StringBuilder();
                String title1 = "";
                // i numbers the warning items: with both conditions true the premium warning is
                // item 1, the settlement warning is item 2, and i ends at 3.
                int i = 1;
                String warnTitle;
                if (isPushPrem) {
                    String warnPrem = ResManager.loadKDString("%s、因该单据已转出质保金，冲销后会同时冲销质保金。", "FinArBillClickHandler_7", "fi-ar-formplugin", new Object[]{i});
                    title.append(warnPrem);
                    ++i;
                }

                if (settleBillNumberMap.size() > 0) {
                    warnTitle = String.format(ResManager.loadKDString("%1$s、单据编号%2$s与以下单据进行过结算，冲销会释放双方的可结算额度，且重新入账系统不会对其自动结算", "FinArBillClickHandler_8", "fi-ar-formplugin"), i, finArBill.getString("billno"));
                    title1 = ResManager.loadKDString("请务必关注被释放的单据，并及时对重新入账的应收单进行结算，避免重复收款。", "FinArBillClickHandler_9", "fi-ar-formplugin");
                    title.append('\n').append(warnTitle);
                    ++i;
                }

                String warn = title.toString();
                // i equal to 2 means exactly one warning was added.
                if (i == 2) {
                    warn = warn.replace("1.", "");
                }

                // The settlement bill numbers are turned into detail lines for the confirm dialog,
                // which gets the joined warnings, the follow-up hint in title1 and the question
                // text as its title.
                List<String> msgs = WriteOffHelper.getOperationConfirmMessage(settleBillNumberMap, true);
                OperationConfirmHelper operationConfirmHelper = new OperationConfirmHelper(this.getView(), this.getBillPlugIn());
                warnTitle = ResManager.loadKDString("确认要冲销？", "FinArBillClickHandler_10", "fi-ar-formplugin");
                operationConfirmHelper.openOperationConfirm(warn, title1, warnTitle, msgs, false);
            } else if (finArBill.getBoolean("istransfer")) {
                // The confirm callback id writeoff lets the plug-in's confirm handler run the
                // write-off after the user clicks OK.
                this.getView().showConfirm(ResManager.loadKDString("债权转移业务的财务应收单，冲销操作不可逆，是否继续？", "FinArBillEdit_35", "fi-ar-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("writeoff"));
            } else {
                this.getView().invokeOperation("writeoff");
            }
        }

        // The version, settlement and workflow view buttons are delegated to their helpers, which
        // read the clicked item themselves; four keys share the same ViewverHelper call.
        if ("viewver".equals(key)) {
            ViewverHelper.itemClick(evt, this.getModel(), this.getView(), false);
        }
        if ("viewver_arrev".equals(key)) {
            ViewverHelper.itemClick(evt, this.getModel(), this.getView(), false);
        }
        if ("viewsettle".equals(key)) {
            ViewsettleHelper.itemClick(evt, this.getModel(), this.getView(), false);
        }
        if ("viewvr_oriwf".equals(key)) {
            ViewverHelper.itemClick(evt, this.getModel(), this.getView(), false);
        }
        if ("viewvr_saloutwf".equals(key)) {
            ViewverHelper.itemClick(evt, this.getModel(), this.getView(), false);
        }

        if ("editsettingsinbulk".equals(key)) {
            EditInBulkService editInBulkService = new EditInBulkService(this.getView(), this.getBillPlugIn().getPluginName());
            editInBulkService.showEditSettingsInBulk();
        }

        // Bulk editing opens only for tax-inclusive bills; for other bills the click does nothing.
        if ("editinbulk".equals(key)) {
            boolean includeTax = (Boolean) this.getModel().getValue("isincludetax");
            if (includeTax) {
                EditInBulkService editInBulkService = new EditInBulkService(this.getView(), this.getBillPlugIn().getPluginName());
                editInBulkService.showEditInBulk();
            }
        }

        if ("handsettle".equals(key)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            boolean submitSettle = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "ar_016");
            // 当前单据状态
            String billStatus = (String) this.getModel().getValue("billstatus");
            // With ar_016 on for the org, submitted (B) and audited (C) bills may be settled by
            // hand; with it off, only audited (C).
            if (submitSettle) {
                if (!"B".equals(billStatus) && !"C".equals(billStatus)) {
                    this.getView().showTipNotification(ResManager.loadKDString("只有已提交或已审核态的单据允许进行手工结算。", "FinArBillClickHandler_2", "fi-ar-formplugin"));
                    return;
                }
            } else if (!"C".equals(billStatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("只有已审核态的单据允许进行手工结算。", "FinArBillClickHandler_3", "fi-ar-formplugin"));
                return;
            }

            BigDecimal unlockamtTotal = BigDecimal.ZERO;
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entry");
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                unlockamtTotal = unlockamtTotal.add(dynamicObject.getBigDecimal("e_unlockamt"));
            }
            // A settled bill or one whose entry unlocked amounts sum to exactly zero is refused
            // with an 18-second tip; a negative sum still passes.
            if ("settled".equals(this.getModel().getValue("settlestatus")) || unlockamtTotal.compareTo(BigDecimal.ZERO) == 0) {
                if (submitSettle) {
                    this.getView().showTipNotification(ResManager.loadKDString("只有已提交或已审核态且未锁定金额不等于0的单据允许手工结算。", "FinArBillClickHandler_4", "fi-ar-formplugin"), 18000);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("只有已审核态且未锁定金额不等于0的单据允许手工结算。", "FinArBillClickHandler_5", "fi-ar-formplugin"), 18000);
                }
            } else {
                List<String> selectPks = new ArrayList(64);
                selectPks.add(this.getModel().getValue("id").toString());
                boolean hiddenManualSettle = "true".equals(StdConfig.get("isHiddenManualSettle"));
                String entityName = hiddenManualSettle?"ar_settleconsole":"ar_handsettle";
                // Permission is checked on whichever settlement form was chosen, and the error
                // names the org and that form's display name.
                if (!BaseDataHelper.checkCurrentUserPermission(org.getLong("id"), "ar", entityName, "47150e89000000ac")) {
                    String entityDisplayName = MetadataServiceHelper.getDataEntityType(entityName).getDisplayName().getLocaleValue();
                    String message = String.format(ResManager.loadKDString("您没有%1$s%2$s的查看权限。", "FinArBillClickHandler_6", "fi-ar-formplugin"), org.getLocaleString("name").getLocaleValue(), entityDisplayName);
                    this.getView().showErrorNotification(message);
                    return;
                }

                // Builds the same parameters as showSettleView without a datascope, reusing
                // submitSettle and billStatus already read above.
                FormShowParameter formShowParameter = new FormShowParameter();
                Map<String, Object> customParams = new HashMap<>();
                formShowParameter.setFormId(entityName);
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setCaption(hiddenManualSettle?ResManager.loadKDString("应收结算工作台", "FinArBillClickHandler_11", "fi-ar-formplugin"):ResManager.loadKDString("手工结算", "FinArBillClickHandler_1", "fi-ar-formplugin"));
                customParams.put("finarbills", selectPks);
                customParams.put("submitsettle", submitSettle);
                customParams.put("billstatus", billStatus);
                formShowParameter.setCustomParams(customParams);
                this.getView().showForm(formShowParameter);
            }
        }

        // The four header adjustment buttons share one permission check, and the key becomes the
        // adjust type of the adjustment form.
        if ("buckle".equals(key) || "rebate".equals(key) || "adjustinv".equals(key) || "overdue".equals(key)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (!BaseDataHelper.checkCurrentUserPermission(org.getLong("id"), "ar", "ar_finarbill", "0A3J+YT5CUD4")) {
                String message = ResManager.loadKDString("无“财务应收单”的“借贷项调整”权限，请联系管理员。", "FinArBillEdit_34", "fi-ar-formplugin");
                this.getView().showErrorNotification(message);
            } else {
                this.adiustShowForm(key);
            }
        }
        if ("buckleentry".equals(key) || "rebateentry".equals(key) || "adjustinventry".equals(key) || "overdueentry".equals(key)) {
            OperateOption option = OperateOption.create();
            // The entry-level buttons strip entry to get the same adjust type, for example
            // adjustinventry becomes adjustinv, and pass it to the billmodify operation.
            option.setVariableValue("adjusttype", key.replace("entry", ""));
            this.getView().invokeOperation("billmodify", option);
        }
        if ("totaldiscount".equals(key)) {
            DiscountAmtHelper totalService = new DiscountAmtHelper();
            totalService.discountShowForm(this.getView(), this.getBillPlugIn(), BillModelFactory.getModel("ar_finarbill"));
        }

        if ("splitplanrow".equals(key)) {
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("planentity");
            int[] selectRows = entryGrid.getSelectRows();
            // Splitting needs exactly one selected plan row; zero or several selected rows show an
            // error.
            if (selectRows.length != 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择一行数据。", "FinArBillClickHandler_0", "fi-ar-formplugin"));
            } else {
                IBillModel model = this.getModel();
                int rowIndex = model.getEntryCurrentRowIndex("planentity");
                // The new row is inserted right after the current plan row, and i receives its
                // index.
                int i = model.insertEntryRow("planentity", rowIndex + 1);

                MainEntityType entityType = model.getDataEntityType();
                EntityType type = (EntityType) entityType.getAllEntities().get("planentity");
                Set<String> planEntryFields = type.getFields().keySet();
                model.beginInit();

                // Every field of the plan entity type is copied from the source row to the new
                // row, so row 2 split gives a row 3 with identical values before the user edits
                // amounts.
                for (String field : planEntryFields) {
                    model.setValue(field, model.getValue(field, rowIndex), i);
                }
                // The grid is refreshed explicitly so the inserted row and its copied values
                // appear.
                this.getView().updateView("planentity");
            }
        }

    }

    /**
     * Reads the core bill type from the current entry row so the selector lists only bills of that
     * type.
     */
    private void corebillShowF7() {
        int currrow = this.getModel().getEntryCurrentRowIndex("entry");
        String coreBillType = (String) this.getModel().getValue("e_corebilltype", currrow);
        ArApCorebillHelper.showCoreBillF7(coreBillType, this.getView(), this.getBillPlugIn().getPluginName());
    }

    /**
     * Opens the adjustment form as a modal with this bill's currency, id and the clicked adjust
     * type, so the form's default reason matches the button used.
     */
    private void adiustShowForm(String key) {
        FormShowParameter formShowParameter = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(8);
        // 弹出调整单据页面
        formShowParameter.setFormId("ap_totaladjust");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        // 应收单币别
        DynamicObject currency = (DynamicObject) getModel().getValue("currency");

        // 当调整原因按钮切换时，调整单据的默认调整原因需要跟着变化
        customParams.put("currency", currency.getPkValue());
        customParams.put("adjusttype", key);
        customParams.put("pkValue", getModel().getValue("id"));
        formShowParameter.setCustomParams(customParams);
        // The close callback id ap_totaladjust lets the plug-in recognise the adjustment form when
        // it closes.
        formShowParameter.setCloseCallBack(new CloseCallBack(this.getBillPlugIn(), "ap_totaladjust"));
        this.getView().showForm(formShowParameter);
    }
}
