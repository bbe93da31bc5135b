package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;

/**
 * 汇率与报价方式：按汇率表取结算币到本位币在汇率日期的汇率，间接报价时 quotation 为 "1"
 */
public class QuotationHelper {

    /** 引入单据时取汇率；引入已给汇率时只补报价方式 */
    public void getExchangeRate4Import(IDataModel model) {
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObject baseCurrency = (DynamicObject) model.getValue("basecurrency");
        DynamicObject exrateTable = (DynamicObject) model.getValue("exratetable");
        Date date = (Date) model.getValue("exratedate");
        if (date == null) {
            date = (Date) model.getValue("bizdate");
        }
        Map<String, Object> rate = BaseDataHelper.getExchangeRateMap(exrateTable.getLong("id"), currency.getLong("id"),
            baseCurrency.getLong("id"), date);
        model.setValue("quotation", Boolean.TRUE.equals(rate.get("quoteType")) ? "1" : "0");
        BigDecimal given = (BigDecimal) model.getValue("exchangerate");
        if (given != null && given.signum() != 0 && given.compareTo(BigDecimal.ONE) != 0) {
            return;
        }
        if (rate.get("exchangeRate") == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("没有%1$s到%2$s的汇率。", "QuotationHelper_0", "fi-arapcommon"),
                currency.getString("name"), baseCurrency.getString("name")));
        }
        model.setValue("exchangerate", rate.get("exchangeRate"));
    }
}
