package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;

/**
 * 汇率与报价方式：直接报价（quotation 为 "0"）取汇率表中结算币到本位币的汇率
 */
public class QuotationHelper {

    /** 引入时按汇率表、汇率日期带出结算币到本位币的汇率 */
    public void getExchangeRate4Import(IDataModel model) {
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObject baseCurrency = (DynamicObject) model.getValue("basecurrency");
        DynamicObject table = (DynamicObject) model.getValue("exratetable");
        if (currency == null || baseCurrency == null || table == null) {
            return;
        }
        Object date = model.getValue("exratedate");
        BigDecimal rate = BaseDataHelper.getExchangeRate(table.getLong("id"), currency.getLong("id"), baseCurrency.getLong("id"),
            date instanceof Date ? (Date) date : new Date());
        if (rate == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("汇率表中没有“%1$s”到“%2$s”的汇率。", "QuotationHelper_0", "fi-arapcommon"),
                currency.getString("name"), baseCurrency.getString("name")));
        }
        model.setValue("quotation", "0");
        model.setValue("exchangerate", rate);
    }
}
