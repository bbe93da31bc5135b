/*
 * Import handling for received bills, built on AbstractBillImport. beforeImportData works on the
 * raw source map: it requires a currency and an e_amount on every entry row, strips computed
 * amount fields, and defaults the counterparty type. afterImportData works on the built model: it
 * requires the org to be initialized and not yet finished, fills base currency, rate table,
 * quotation and rate, fills empty product lines from the material, and then recomputes entry local
 * amounts and header totals. Both steps return early when the client URL contains
 * "appendentryrows". model, view, pageCache, init and initMap are inherited fields, and InitHelper
 * instances are cached per org primary key.
 */
package kd.fi.ar.formplugin.formservice.received;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.QuotationHelper;
import kd.fi.arapcommon.impt.AbstractBillImport;

/**
 * 收款单导入服务类
 */
public class ReceivedBillImportHelper extends AbstractBillImport {
    /**
     * These lists are built once per instance and are used by beforeImportData to drop fields that
     * setCalculatorAmt recomputes.
     */
    private final List<String> headFields = headRemoveFields();//头无需导入的字段
    private final List<String> entryFields = entryRemoveFields();//分录无需导入的字段

    /**
     * Created lazily on first use by getQuotationHelper.
     */
    private QuotationHelper quotationHelper;

    public ReceivedBillImportHelper(IDataModel model, IPageCache pageCache) {
        this.model = model;
        this.pageCache = pageCache;
    }

    public ReceivedBillImportHelper(IFormView view, IPageCache pageCache) {
        this.view = view;
        this.model = view.getModel();
        this.pageCache = pageCache;
    }

    private QuotationHelper getQuotationHelper() {
        if (quotationHelper == null) {
            quotationHelper = new QuotationHelper();
        }
        return quotationHelper;
    }

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        // Requests that only append entry rows skip all validation and field stripping.
        String url = RequestContext.get().getClientUrl();
        if (!ObjectUtils.isEmpty(url) && url.contains("appendentryrows")) {
            return;
        }
        Map<String, Object> sourceData = e.getSourceData();
        Object currency = sourceData.get("currency");
        if (ObjectUtils.isEmpty(currency)) {
            throw new KDBizException(ResManager.loadKDString("结算币不能为空。",
                    "ReceivedBillImportHelper_0", "fi-ar-formplugin", new Object[0]));
        }

        // Imported recamount and localamount are discarded, so the header totals come only from
        // setCalculatorAmt.
        removeNoAssignField(sourceData, headFields);
        Object asstacttype = sourceData.get("asstacttype");
        // Only a missing or null value is defaulted to "bd_customer". Any other supplied value is
        // kept.
        if (asstacttype == null) {
            sourceData.put("asstacttype", "bd_customer");
        }

        List<Object> entryList = null;

        if (sourceData.get("entry") != null) {
            entryList = (List<Object>) sourceData.get("entry");
        }
        if (entryList != null) {
            for (int i = 0; i < entryList.size(); i++) {
                Map<String, Object> entry = (Map<String, Object>) entryList.get(i);
                removeNoAssignField(entry, entryFields);
                Object actPayAmt = entry.get("e_amount");
                // Error row numbers are 1-based: entry index 0 is reported as row 1.
                if (ObjectUtils.isEmpty(actPayAmt)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("“单据体”第%1$s行，收款金额不能为空。",
                            "ReceivedBillImportHelper_1", "fi-ar-formplugin", new Object[0]), i + 1));
                }
            }
        }
    }


    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        String url = RequestContext.get().getClientUrl();
        if (!ObjectUtils.isEmpty(url) && url.contains("appendentryrows")) {
            return;
        }

        Map<String, Object> sourceData = e.getSourceData();
        boolean isNew = false;
        String importType = (String) e.getOption().get("importtype");
        if ("overridenew".equals(importType) || importType == null) {// 默认为覆盖新增
            isNew = ObjectUtils.isEmpty(sourceData.get("_pkid_"));
        } else if ("new".equals(importType)) {
            isNew = true;
        }

        // Without an org the remaining defaults and recalculation are skipped, and no error is
        // raised.
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (ObjectUtils.isEmpty(org)) {
            return;
        }

        Long orgPk = (Long) org.getPkValue();
        // 避免反复查询启用表数据/结束初始化数据
        init = (InitHelper) initMap.get(orgPk);
        // The first import row for an org builds an InitHelper for "ar_init". Later rows for the
        // same org reuse it from initMap.
        if (ObjectUtils.isEmpty(init)) {
            init = new InitHelper(orgPk, "ar_init");
            initMap.put(orgPk, init);
        }

        if (ObjectUtils.isEmpty(init.getInit())) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织:%s没有进行初始化设置，请维护。",
                    "ReceivedBillImportHelper_2", "fi-ar-formplugin", new Object[0]), org.getString("name")));
        }

        // Runs after the empty-init check, and before the finished-init check that blocks
        // importing opening bills.
        init.checkInit();

        if (init.isFinishInit()) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织:%s已结束初始化，无法导入期初单据。",
                    "ReceivedBillImportHelper_3", "fi-ar-formplugin", new Object[0]), org.getString("name")));
        }

        DynamicObject currency = (DynamicObject) model.getValue("currency");
        if (ObjectUtils.isEmpty(currency)) {
            throw new KDBizException(
                    ResManager.loadKDString("结算币不能为空。", "ReceivedBillImportHelper_0", "fi-ar-formplugin", new Object[0]));
        }

        // The order matters: createByInit sets base currency, quotation and rate before
        // setCalculatorAmt reads them.
        createByInit();

        createDefaultField();

        setCalculatorAmt();
    }


    private void createByInit() {
        DynamicObject baseCurrency = init.getStandardCurrency();
        model.setValue("basecurrency", baseCurrency);
        if (ObjectUtils.isEmpty(model.getValue("exratetable"))) {
            model.setValue("exratetable", init.getExrateTable().getPkValue());
        }

        DynamicObject currency = (DynamicObject) model.getValue("currency");
        // If the currency equals the base currency, the rate is forced to 1 with direct quotation,
        // even if a different rate was imported. Otherwise a rate is looked up only when the
        // imported rate is zero, so a supplied non-zero rate is kept.
        if (!ObjectUtils.isEmpty(currency) && !ObjectUtils.isEmpty(baseCurrency) && // 属性为空时不进行判断
                currency.getPkValue().equals(baseCurrency.getPkValue())) {
            // 单据上币别等于系统本位币，默认值
            model.setValue("quotation", "0");// 默认直接标价
            model.setValue("exchangerate", BigDecimal.ONE);// 默认汇率为1
            
        } else if (((BigDecimal) model.getValue("exchangerate")).compareTo(BigDecimal.ZERO) == 0) {
            // 对方币别不等于系统本位币，并且汇率未填写，进行取值
            getQuotationHelper().getExchangeRate4Import(model);
        }
    }

    private void createDefaultField() {
        DynamicObjectCollection entry = model.getEntryEntity("entry");
        for (int i = 0; i < entry.size(); i++) {
            DynamicObject material = (DynamicObject) model.getValue("e_material", i);
            if (!ObjectUtils.isEmpty(material)) {
                // 分录产品线为空时取物料上的产品线
                DynamicObject productLine = (DynamicObject) material.getDynamicObject("productline");
                // A product line is filled only when the row has none and the material has one.
                if (productLine != null && ObjectUtils
                        .isEmpty(model.getValue("e_productline", i))) {
                    model.setValue("e_productline", productLine.getPkValue(), i);
                }
            }
        }
    }


    /**
     * Converts each entry amount to local currency, sets the unsettled amount to the full entry
     * amount, and writes the sums to the header. With a direct rate of 6.5 at precision 2, 100.00
     * becomes 650.00; with an indirect rate, it becomes 100.00 / 6.5 = 15.38. The header
     * localamount is the sum of the rounded row values.
     */
    private void setCalculatorAmt() {
        DynamicObject baseCurrency = (DynamicObject) model.getValue("basecurrency");
        int precision = 2;
        if (baseCurrency != null) {
            precision = baseCurrency.getInt("amtprecision");
        }

        BigDecimal exchangeRate = (BigDecimal) model.getValue("exchangerate");
        String quotation = (String) model.getValue("quotation");
        // A zero rate switches an indirect quotation to direct so nothing is divided by zero.
        // Local amounts then come out as 0.
        if ("1".equals(quotation) && exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
            quotation = "0";
        }
        BigDecimal recAmount = BigDecimal.ZERO;
        BigDecimal localAmount = BigDecimal.ZERO;

        DynamicObjectCollection entry = model.getEntryEntity("entry");
        for (int i = 0; i < entry.size(); i++) {
            BigDecimal e_amount = (BigDecimal) model.getValue("e_amount", i);

            BigDecimal e_localAmount;
            if ("1".equals(quotation)) {
                // 间接汇率
                e_localAmount = e_amount.divide(exchangeRate, precision, RoundingMode.HALF_UP);
            } else {
                e_localAmount = e_amount.multiply(exchangeRate).setScale(precision, RoundingMode.HALF_UP);
            }

            model.setValue("e_localamount", e_localAmount, i);
            model.setValue("e_unsettledamt", e_amount, i);
            recAmount = recAmount.add(e_amount);
            localAmount = localAmount.add(e_localAmount);
        }
        model.setValue("recamount", recAmount);
        model.setValue("localamount", localAmount);
    }

    /**
     * 头上需要移除的字段
     */
    private final List<String> headRemoveFields() {
        // recamount and localamount are stripped from the imported header and recomputed after
        // import.
        List<String> headFields = new ArrayList<>(2);
        headFields.add("recamount");
        headFields.add("localamount");
        return headFields;
    }

    private final List<String> entryRemoveFields() {
        // The local, settled and unsettled amounts are stripped from each imported entry row. The
        // local and unsettled amounts are then recomputed by setCalculatorAmt.
        List<String> entryFields = new ArrayList<>(5);
        entryFields.add("e_localamount");
        entryFields.add("e_settledamt");
        entryFields.add("e_unsettledamt");
        return entryFields;
    }

}
