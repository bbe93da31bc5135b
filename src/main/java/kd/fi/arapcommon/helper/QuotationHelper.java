/*
 * Fills the quotation type and exchange rate of an imported document from its exchange rate table,
 * settlement currency and base currency. The date falls back from the rate date to the business
 * date and then to today. Rates come from BaseDataHelper as a map with exchangeRate and quoteType
 * entries.
 */
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;

/**
 * 汇率与标价方式：按单据的汇率表、结算币、本位币和汇率日期（没有时取业务日期，都没有时取今天）取汇率及其标价方式（汇率表间接报价时为间接标价）
 */
public class QuotationHelper {

    public void getExchangeRate4Import(IDataModel model) {
        DynamicObject table = (DynamicObject) model.getValue("exratetable");
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObject baseCurrency = (DynamicObject) model.getValue("basecurrency");
        // Without a table or either currency there is nothing to look up, so the fields are left
        // as they are.
        if (table == null || currency == null || baseCurrency == null) {
            return;
        }
        Date date = (Date) model.getValue("exratedate");
        if (date == null) {
            date = (Date) model.getValue("bizdate");
        }
        if (date == null) {
            date = new Date(); // 引入时日期尚未带出默认值（今天）：取今天生效的汇率
        }
        Map<String, Object> rateMap = BaseDataHelper.getExchangeRateMap(table.getLong("id"), currency.getLong("id"), baseCurrency.getLong("id"), date);
        BigDecimal rate = (BigDecimal) rateMap.get("exchangeRate");
        if (rate == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("没有%1$s到%2$s的汇率，请在汇率表中维护。",
                "QuotationHelper_0", "fi-arapcommon"), currency.getString("name"), baseCurrency.getString("name")));
        }
        // A quoteType of true is stored as quotation "1", and false as "0".
        model.setValue("quotation", (boolean) rateMap.get("quoteType") ? "1" : "0");
        model.setValue("exchangerate", rate);
    }
}
