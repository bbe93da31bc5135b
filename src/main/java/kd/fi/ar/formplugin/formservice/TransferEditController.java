/*
 * Builds a transfer-of-credit form from the finance receivable bills whose ids arrive in the
 * view's "billIds" custom parameter. fillModel first loads the extension-field map, because
 * getSourceBillSelectors and every fill method read its "head", "entry" and "planentity" sets. It
 * then loads the bills with those selectors, fills the head once from all of them, and adds one
 * detail row per entry line and one plan row per plan line that still has an unlocked amount.
 * fillHead sets the head exchange rate and quotation that fillEntry reads for local amounts, so
 * the head must be filled before any row.
 */
package kd.fi.ar.formplugin.formservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.DateEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.ArApTransferHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 转应收/立账单工具类。
 */
@KSObject
public class TransferEditController {

    /**
     * 转入目标存在扩展字段的参数。
     */
    private Map<String, Set<String>> extendFieldMap = new HashMap<>(2);

    /**
     * 填充数据模型。
     *
     * @param model 当前数据模型
     * @param view 当前视图
     */
    public void fillModel(IDataModel model, IFormView view) {
        String sourceBillEntity = "ar_finarbill";
        List<Long> billIds = (List<Long>) view.getFormShowParameter().getCustomParam("billIds");
        // This must come before the selectors are built, because getSourceBillSelectors adds the
        // map's three sets and would fail on the initial empty map.
        extendFieldMap = ArApTransferHelper.getTransferExtendFields("ar_transferofcredit");
        String sourceBillSelectors = String.join(",", getSourceBillSelectors());
        QFilter[] sourceBillFilters = new QFilter[] {
            new QFilter("id", "in", billIds)
        };
        // fillHead reads finBills[0], so at least one bill must be found for the given ids.
        DynamicObject[] finBills = BusinessDataServiceHelper.load(sourceBillEntity, sourceBillSelectors, sourceBillFilters);
        fillHead(model, view, finBills);
        for (DynamicObject finBill : finBills) {
            DynamicObjectCollection srcDetailEntry = finBill.getDynamicObjectCollection("entry");
            for (DynamicObject srcDetailRow : srcDetailEntry) {
                // Entry lines whose unlocked amount is zero are skipped; signum treats 0 and 0.00
                // alike.
                if (srcDetailRow.getBigDecimal("e_unlockamt").signum() == 0) {
                    continue;
                }
                // createNewEntryRow returns the new row's index, and fillEntry writes every value
                // to that row.
                int entryIndex = model.createNewEntryRow("entryentity");
                fillEntry(srcDetailRow, model, entryIndex);
            }
            DynamicObjectCollection srcPlanEntity = finBill.getDynamicObjectCollection("planentity");
            for (DynamicObject srcPlanRow : srcPlanEntity) {
                // Plan lines are likewise skipped when their unlocked plan amount is zero.
                if (srcPlanRow.getBigDecimal("unplanlockamt").signum() == 0) {
                    continue;
                }
                int entryIndex = model.createNewEntryRow("planentity");
                fillPlanEntry(srcPlanRow, model, entryIndex);
            }
        }
    }

    /**
     * 填充单据头。
     * @param model 当前数据模型
     * @param view 当前视图
     * @param finBills 源单数据
     */
    protected void fillHead(IDataModel model, IFormView view, DynamicObject[] finBills) {
        // Head values that are not compared across bills, such as org, currency and bill type,
        // come from the first bill.
        DynamicObject finBill = finBills[0];
        DynamicObject org = finBill.getDynamicObject("org");
        // Equal objects collapse in these sets. The sales org is copied only when one distinct
        // value remains, and salesman and group only when the salesman is also shared. A value
        // that is null on every bill still counts as one.
        Set<DynamicObject> salesorgs = Arrays.stream(finBills).map(e -> e.getDynamicObject("salesorg")).collect(Collectors.toSet());
        Set<DynamicObject> salesmans = Arrays.stream(finBills).map(e -> e.getDynamicObject("salesman")).collect(Collectors.toSet());
        if (salesorgs.size() == 1) {
            model.setValue("salesorg", finBill.getDynamicObject("salesorg"));
            if (salesmans.size() == 1) {
                model.setValue("salesman", finBill.getDynamicObject("salesman"));
                model.setValue("salesgroup", finBill.getDynamicObject("salesgroup"));
            }
        }
        // The org's ar_init settings supply the fallback exchange rate table and the current and
        // start dates used below.
        InitHelper init = new InitHelper(org.getLong("id"), "ar_init");
        // 表头汇率日期
        Set<Date> dates = new HashSet<>(2);
        // The loop stops as soon as two distinct dates are seen. For example, dates 1st, 1st, 5th
        // stop at the third bill with size 2, so today's date is used.
        for (DynamicObject fin : finBills) {
            dates.add(fin.getDate("exratedate"));
            if (dates.size() > 1) {
                break;
            }
        }
        if (dates.size() == 1) {
            model.setValue("exratedate", finBill.getDate("exratedate"));
        } else {
            model.setValue("exratedate", new Date());
        }
        // 表头汇率表
        Set<Long> exratetableIds = new HashSet<>(2);
        for (DynamicObject fin : finBills) {
            DynamicObject exratetable = fin.getDynamicObject("exratetable");
            // Tables are compared by id, so every bill must have an exchange rate table.
            exratetableIds.add(exratetable.getLong("id"));
            if (exratetableIds.size() > 1) {
                break;
            }
        }
        if (exratetableIds.size() == 1) {
            model.setValue("exratetable", finBill.get("exratetable"));
        } else {
            model.setValue("exratetable", init.getExrateTable());
        }
        // 币别、本币
        DynamicObject currency = finBill.getDynamicObject("currency");
        DynamicObject basecurrency = finBill.getDynamicObject("basecurrency");
        Long currencyId = currency.getLong("id");
        Long basecurrencyId = basecurrency.getLong("id");
        model.setValue("currency", currencyId);
        model.setValue("basecurrency", basecurrencyId);
        // 隐藏本位币汇率字段
        if (finBill.getLong("currency.id") == finBill.getLong("basecurrency.id")) {
            view.setVisible(Boolean.FALSE, "head_exchangerate");
            view.setVisible(Boolean.FALSE, "e_localamount");
            model.setValue("head_exchangerate", 1);
            model.setValue("quotation", "0");
        } else {
            view.setVisible(Boolean.TRUE, "head_exchangerate");
            view.setEnable(Boolean.TRUE, "head_exchangerate");
            view.setVisible(Boolean.TRUE, "e_localamount");
            // getExchangeRate reads currency, base currency, rate table and rate date back from
            // the model, so the setValue calls above must run first.
            getExchangeRate(model, view);
        }
        ArApHelper.setValue(model, "billtype", finBills[0].getDynamicObject("billtype"));
        ArApHelper.setValue(model, "asstacttype", finBills[0].getString("asstacttype"));
        ArApHelper.setValue(model, "org", org);
        ArApHelper.setValue(model, "recorg", finBills[0].getDynamicObject("recorg"));
        // Currency is set a second time, here as the full object from the first bill.
        ArApHelper.setValue(model, "currency", finBills[0].getDynamicObject("currency"));
        // 获取当前日期
        Date currentDate = init.getCurrentDate();
        // If the init has no current period date, the business start date is used.
        if (currentDate == null) {
            // 业务开始日期
            currentDate = init.getStartDate();
        }
        // 取系统日期, 如果开始业务日期比系统日期大，则单据日期以开始业务日期为准
        Date bizDate = new Date();
        // Business and due dates are overwritten only when the period date is later than today.
        // For example, a start date next month puts both on that date.
        if (currentDate.after(bizDate)) {
            model.setValue("bizdate", currentDate);
            model.setValue("duedate", currentDate);
        }
        // 限制用户输入的交易日期 >= 当前业务日期
        DateEdit transDate = view.getControl("bizdate");
        // The minimum date applies in both cases, so users cannot pick a business date before the
        // current period date.
        transDate.setMinDate(currentDate);

        Set<String> headExtendFields = extendFieldMap.get("head");
        // Each head extension field is copied only when every bill holds the same value for it;
        // null counts as a value.
        for (String headExtendField : headExtendFields) {
            Set<Object> sameValues = new HashSet<>(64);
            for (DynamicObject fin : finBills) {
                sameValues.add(fin.get(headExtendField));
            }
            if (sameValues.size() == 1) {
                model.setValue(headExtendField, finBills[0].get(headExtendField));
            }
        }
    }

    /**
     * 获取汇率及汇率报价方式。
     *
     * @param model 当前数据模型
     * @param view 当前视图
     */
    private void getExchangeRate(IDataModel model, IFormView view) {
        DynamicObject srcCurrency = (DynamicObject) model.getValue("currency");
        DynamicObject destCurrency = (DynamicObject) model.getValue("basecurrency");
        DynamicObject exrateTable = (DynamicObject) model.getValue("exratetable");
        long srcCurrencyId = srcCurrency.getLong("id");
        long destCurrencyId = destCurrency.getLong("id");
        long exrateTableId = exrateTable.getLong("id");
        Date exrateDate = (Date) model.getValue("exratedate");
        // 通过汇率表ID、原币ID、本币ID、汇率日期获取报价方式和汇率值
        Map<String, Object> exrateMap = BaseDataHelper.getExchangeRateMap(exrateTableId, srcCurrencyId, destCurrencyId, exrateDate);
        // A null result leaves the quotation and head rate at their current values.
        if (exrateMap != null) {
            boolean quoteType = (boolean) exrateMap.get("quoteType");
            // quoteType true maps to "1", which fillEntry treats as indirect (divide); "0" means
            // direct (multiply).
            String quotation = quoteType ? "1" : "0";
            model.setValue("quotation", quotation);
            Object exchangeRate = exrateMap.get("exchangeRate");
            // A missing rate shows an error and leaves the head rate unset, and fillEntry then
            // skips the local amount.
            if (EmptyUtils.isEmpty(exchangeRate)) {
                view.showErrorNotification(ResManager.loadKDString("请补充该结算币的“汇率”。", "TransferEditController_0", "fi-ar-formplugin", new Object[0]));
                return;
            }
            model.setValue("head_exchangerate", (BigDecimal) exchangeRate);
        }
    }

    /**
     * 填充单据分录。
     * @param row 源单分录行数据
     * @param model 当前数据模型
     * @param index 行索引
     */
    protected void fillEntry(DynamicObject row, IDataModel model, int index) {
        // An entry row's parent is its bill, which supplies the header-level values copied into
        // each row.
        DynamicObject info = (DynamicObject) row.getParent();
        BigDecimal unLockAmt = row.getBigDecimal("e_unlockamt");
        ArApHelper.setValue(model, "e_srcfinbillid", info.getLong("id"), index);
        ArApHelper.setValue(model, "e_asstacttype", info.getString("asstacttype"), index);
        ArApHelper.setValue(model, "e_asstact", info.getDynamicObject("asstact"), index);
        ArApHelper.setValue(model, "e_billno", info.getString("billno"), index);
        ArApHelper.setValue(model, "e_bizdate", info.getDate("bizdate"), index);
        ArApHelper.setValue(model, "e_currency", info.getDynamicObject("currency"), index);
        ArApHelper.setValue(model, "e_trate", info.getBigDecimal("exchangerate"), index);
        ArApHelper.setValue(model, "e_srcentryid", row.getLong("id"), index);
        ArApHelper.setValue(model, "e_material", row.getDynamicObject("e_material"), index);
        ArApHelper.setValue(model, "e_spectype", row.getString("e_spectype"), index);
        ArApHelper.setValue(model, "e_assistantattr", row.get("e_assistantattr"), index);
        ArApHelper.setValue(model, "e_expenseitem", row.getDynamicObject("e_expenseitem"), index);
        // The transferred amount is the unlocked amount, while the price-tax total keeps the
        // source line's full receivable amount.
        ArApHelper.setValue(model, "e_recamount", unLockAmt, index);
        ArApHelper.setValue(model, "e_pricetaxtotal", row.getBigDecimal("e_recamount"), index);
        ArApHelper.setValue(model, "e_measureunit", row.getDynamicObject("e_measureunit"), index);
        BigDecimal quantity = row.getBigDecimal("e_quantity");
        ArApHelper.setValue(model, "e_maxquantity", quantity, index);
        ArApHelper.setValue(model, "e_quantity", quantity, index);
        // Percent rates are turned into fractions. Dividing by 100 always ends, so no scale is
        // needed.
        BigDecimal taxrate = row.getBigDecimal("e_taxrate").divide(BigDecimal.valueOf(100));
        ArApHelper.setValue(model, "e_taxrate", taxrate, index);
        // 根据币别精度重新获取值。
        int precision = info.getInt("currency.amtprecision");
        // 计算税额、不含税金额。
        BigDecimal taxRate = row.getBigDecimal("taxrateid.taxrate").divide(BigDecimal.valueOf(100));
        // Tax is taken out of a tax-inclusive amount: amt × r ÷ (1 + r). For example, 113 at 13%
        // gives 113 × 0.13 ÷ 1.13 = 13.00 at precision 2, so the net amount is 100.00.
        BigDecimal tax = unLockAmt.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), precision, RoundingMode.HALF_UP);
        ArApHelper.setValue(model, "e_transtax", tax, index);
        ArApHelper.setValue(model, "e_transamount", unLockAmt.subtract(tax), index);
        // 转应收原币金额、金额相同
        ArApHelper.setValue(model, "e_transrecamount", unLockAmt, index);
        // 换算本位币金额
        BigDecimal exchangeRate = (BigDecimal) model.getValue("head_exchangerate");
        String quotation = (String) model.getValue("quotation");
        DynamicObject currency = (DynamicObject) model.getValue("basecurrency");
        int localprecision = currency.getInt("amtprecision");
        if (!EmptyUtils.isEmpty(exchangeRate)) {
            // For example, 100 at rate 7.2 direct gives 720.00; indirect at 0.14 gives 100 ÷ 0.14
            // = 714.29 at precision 2.
            if ("0".equals(quotation)) {
                // 直接标价法，原币金额*汇率=本币金额
                ArApHelper.setValue(model, "e_localamount", unLockAmt.multiply(exchangeRate).setScale(localprecision, RoundingMode.HALF_UP), index);
            } else {
                // 间接标价法，原币金额/汇率=本币金额
                ArApHelper.setValue(model, "e_localamount", unLockAmt.divide(exchangeRate, localprecision, RoundingMode.HALF_UP), index);
            }
        }
        ArApHelper.setValue(model, "taxrateid", row.getDynamicObject("taxrateid"), index);
        ArApHelper.setValue(model, "e_splitdimensionid", row.get("e_splitdimensionid"), index);
        // Entry extension fields are copied row by row under the same field names; the key must
        // exist in the map.
        Set<String> materialExtendFields = extendFieldMap.get("entry");
        for (String materialExtendField : materialExtendFields) {
            ArApHelper.setValue(model, materialExtendField, row.get(materialExtendField), index);
        }
    }

    /**
     * 填充单据计划行分录。
     *
     * @param srcPlanRow 源单计划行分录
     * @param model 当前数据模型
     * @param index 行索引
     */
    private void fillPlanEntry(DynamicObject srcPlanRow, IDataModel model, int index) {
        DynamicObject finBill = (DynamicObject) srcPlanRow.getParent();
        // Plan rows link back to the source bill and plan line by number and ids so the transfer
        // can be traced.
        model.setValue("p_billno", finBill.get("billno"), index);
        model.setValue("p_billid", finBill.get("id"), index);
        model.setValue("p_entryid", srcPlanRow.get("id"), index);
        model.setValue("unplanlockamt", srcPlanRow.get("unplanlockamt"), index);
        // The unlocked plan amount fills both the lock amount and the transferred price-tax total.
        model.setValue("p_transpricetaxtotal", srcPlanRow.get("unplanlockamt"), index);
        model.setValue("p_splitdimensionid", srcPlanRow.get("p_splitdimensionid"), index);
        model.setValue("p_recrate", srcPlanRow.get("p_recrate"), index);
        // 扩展字段
        Set<String> planEntryFieldNames = extendFieldMap.get("planentity");
        // Plan extension fields are copied under the same names; the "planentity" key must exist
        // in the map.
        for (String fieldName : planEntryFieldNames) {
            model.setValue(fieldName, srcPlanRow.get(fieldName), index);
        }
    }

    /**
     * 创建转应收时, 加载的数据实体字段
     *
     * @return 应收单的数据实体字段
     */
    protected List<String> getSourceBillSelectors() {
        // 单据头基本字段
        ArrayList<String> selectors = new ArrayList<>();
        // Every field that fillHead, fillEntry or fillPlanEntry reads from the source bills must
        // be listed here, or it is not loaded.
        selectors.add("org");
        selectors.add("recorg");
        selectors.add("billtype");
        selectors.add("salesorg");
        selectors.add("salesman");
        selectors.add("salesgroup");
        selectors.add("currency");
        selectors.add("basecurrency");
        selectors.add("exchangerate");
        selectors.add("billno");
        // 汇率日期
        selectors.add("exratedate");
        // 业务日期
        selectors.add("bizdate");
        // 到期日期
        selectors.add("duedate");
        // 往来单位类型
        selectors.add("asstacttype");
        // 往来单位
        selectors.add("asstact");
        // 汇率表
        selectors.add("exratetable");
        // 单据体字段
        selectors.add("e_material");
        selectors.add("e_assistantattr");
        selectors.add("e_spectype");
        selectors.add("e_expenseitem");
        selectors.add("e_measureunit");
        selectors.add("e_quantity");
        selectors.add("e_taxrate");
        selectors.add("taxrateid");
        selectors.add("e_recamount");
        selectors.add("e_unlockamt");
        // 单据体拆分维度
        selectors.add("e_splitdimensionid");
        // 单据计划行拆分维度
        selectors.add("p_splitdimensionid");
        // 计划行收款比例
        selectors.add("p_recrate");
        // 计划行未锁定金额
        selectors.add("unplanlockamt");
        // 单据头扩展字段
        selectors.addAll(extendFieldMap.get("head"));
        // 单据体扩展字段
        selectors.addAll(extendFieldMap.get("entry"));
        // 计划行扩展字段
        selectors.addAll(extendFieldMap.get("planentity"));
        // Extension field names are appended after the fixed fields, so every field that the fill
        // methods copy is loaded.
        return selectors;
    }
}
