/*
 * Fills currency settings on bills produced by a conversion, using each organization's initial
 * settings. The constructor does all the work: for each organization group it builds one settings
 * helper and passes every bill of that group through fill. fill sets the base currency and
 * exchange rate table where they are empty, then looks up the rate and quote type.
 * getConvertExchangeRate is a separate lookup for a single currency pair.
 */
package kd.fi.arapcommon.convert;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.InitHelper;

/**
 * 转换初始化辅助：按组织的初始化设置（ar_init/ap_init）补齐下推生成单据的本位币、汇率表、汇率及其标价方式
 */
public class InitConvertHelper {
    /**
     * @param initEntity 初始化设置实体
     * @param rule 转换规则（单据类型的对应已由转换规则映射）
     * @param billByOrgId 按主组织分组的目标单
     */
    public InitConvertHelper(String initEntity, ConvertRuleElement rule, Map<Long, List<DynamicObject>> billByOrgId) {
        boolean rateMapped = rule.mapsField("exchangerate");
        for (Map.Entry<Long, List<DynamicObject>> entry : billByOrgId.entrySet()) {
            InitHelper init = new InitHelper(entry.getKey(), initEntity);
            for (DynamicObject bill : entry.getValue()) {
                fill(bill, init, rateMapped);
            }
        }
    }

    /** 规则未映射汇率的（新单默认 1），或映射的汇率为 0 的，取汇率表在汇率日期的汇率及标价方式 */
    private static void fill(DynamicObject bill, InitHelper init, boolean rateMapped) {
        // Only empty fields are filled, so values the rule already mapped stay as they are.
        if (bill.getDynamicObject("basecurrency") == null && init.getStandardCurrency() != null) {
            bill.set("basecurrency", init.getStandardCurrency());
        }
        if (bill.getDynamicObject("exratetable") == null && init.getExrateTable() != null) {
            bill.set("exratetable", init.getExrateTable());
        }
        DynamicObject currency = bill.getDynamicObject("currency");
        DynamicObject baseCurrency = bill.getDynamicObject("basecurrency");
        DynamicObject table = bill.getDynamicObject("exratetable");
        // Both currencies and the rate table must be present once the steps above have run;
        // otherwise the exchange rate stays as the rule set it.
        if ((!rateMapped || bill.getBigDecimal("exchangerate").signum() == 0) && currency != null && baseCurrency != null && table != null) {
            // The date used is the rate date, then the business date, then the current time when
            // both are empty.
            Date date = bill.getDate("exratedate") != null ? bill.getDate("exratedate") : bill.getDate("bizdate");
            Map<String, Object> rateMap = BaseDataHelper.getExchangeRateMap(table.getLong("id"), currency.getLong("id"),
                    baseCurrency.getLong("id"), date == null ? new Date() : date);
            BigDecimal rate = (BigDecimal) rateMap.get("exchangeRate");
            // If the table has no rate, both quotation and exchange rate stay unchanged.
            if (rate != null) {
                bill.set("quotation", (boolean) rateMap.get("quoteType") ? "1" : "0");
                bill.set("exchangerate", rate);
            }
        }
    }

    /** 汇率表中原币到目标币在汇率日期生效的汇率，没有时为 null */
    public static BigDecimal getConvertExchangeRate(Long exratetableId, Long srcCurrencyId, Long destCurrencyId, Date exrateDate) {
        return BaseDataHelper.getExchangeRate(exratetableId, srcCurrencyId, destCurrencyId, exrateDate);
    }
}
