/*
 * Handles two write-back events from different source bills. For sales outbound rows,
 * afterCommitAmount sets the accumulated price quantity fields to zero when realVal is zero and
 * the value before the commit is smaller than the commit. For estimated receivable bills,
 * afterExcessCheck reads each organisation's tolerance switch and amount once and caches them on
 * the instance. It then flags the push as excess when the bill's uninvoiced amount goes past the
 * tolerance, in the direction set by the sign of the receivable amount. isBillNo keeps the excess
 * message from being set again for the same bill on consecutive rows.
 */
package kd.fi.ar.formplugin.writeback;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 暂估应收单下推财务应收单时，判断暂估应收单的未开票金额是否超容差
 **/
public class SaleOutWriteBackByFinArPlugin extends AbstractWriteBackPlugIn {
    /**
     * Per-organisation caches filled from the app parameters ar_035 and ar_036; they last as long
     * as this plugin instance.
     */
    private Map<Long, Boolean> arBusBillToleranceControl = new HashMap<>(8);
    private Map<Long, BigDecimal> arBusBillToleranceAmt = new HashMap<>(8);
    /**
     * Holds the bill number flagged as excess most recently. finArSaveAboveAmountValidator
     * compares against it so the message is not repeated.
     */
    private String isBillNo = "";

    @Override
    public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
        super.beforeReadSourceBill(e);
        // Source fields needed by the quantity reset and the tolerance check: the price quantity
        // columns, the header amounts, org for the parameter lookup and billno for the message.
        List<String> lst = e.getFieldKeys();
//显示明细
        lst.add("billentry.qty");//数量
        lst.add("billentry.baseqty");//基本数量
        lst.add("billentry.remainjoinpriceqty");//剩余可计价数量
        lst.add("billentry.remainjoinpricebaseqty");//剩余可计价基本数量
        lst.add("billentry.joinpriceqty");//累计计价数量
        lst.add("billentry.joinpricebaseqty");//累计计价基本数量
        //显示单头
        lst.add("id");
        //待开票金额
        lst.add("unrelateinvamt");
        //未开票金额
        lst.add("uninvoicedamt");
        //台账金额
        lst.add("recamount");
        lst.add("org");
        lst.add("billno");

    }

    @Override
    public void afterCommitAmount(AfterCommitAmountEventArgs args) {
        super.afterCommitAmount(args);
        BillEntityType srcSubMainType = args.getSrcSubMainType();
        String srcBillName = srcSubMainType.getName();
        if (!"im_saloutbill".equalsIgnoreCase(srcBillName)) {
            return;
        }
        DynamicObject srcActiveRow = args.getSrcActiveRow();
        DynamicObject targetActiveRow = args.getTargetActiveRow();
        // Without both rows there is nothing to compare, so the commit is left as it is.
        if ((srcActiveRow == null) || (targetActiveRow == null)) {
            return;
        }
        //源单字段
        String srcFieldKey = args.getSrcFieldKey();
       //用来判断是否已经审核了
        BigDecimal realVal = args.getRealVal();
        //当前回写的数值
        BigDecimal currVal = args.getCurrVal();

        //是否已审核
        boolean isAudit = true;
        //判断是否进行了审核,0是没有审核,不是0是审核了
        if (BigDecimal.ZERO.compareTo(realVal) == 0) {
            isAudit = false;
        }

        //未审核时处理累计计价数量字段
        if (!isAudit) {
            if ("joinpriceqty".equals(srcFieldKey)) {
                //新的累积数量
                BigDecimal newJoinPriceQty = srcActiveRow.getBigDecimal("joinpriceqty");
                //新的累积数量-当前回写的数值，计算前后变化
                BigDecimal joinPriceQty = newJoinPriceQty.subtract(currVal);
                // The value before the commit is the row value minus this commit. Example: a row
                // value of 10 after a commit of 8 leaves 2, which is smaller than 8, so the field
                // is set to zero. A row value of 10 after a commit of 4 leaves 6, so the field
                // stays.
                if (joinPriceQty.abs().compareTo(currVal.abs()) < 0) {
                    //累计计价数量清零
                    srcActiveRow.set(srcFieldKey, BigDecimal.ZERO);
                }
            } else if ("joinpricebaseqty".equals(srcFieldKey)) {
                //新的累积基本数量
                BigDecimal newJoinPriceBaseQty = srcActiveRow.getBigDecimal("joinpricebaseqty");
                //新的累积基本数量-当前回写的数值，计算前后变化
                BigDecimal joinPriceBaseQty = newJoinPriceBaseQty.subtract(currVal);
                // Applies the same comparison to the base-unit quantity.
                if (joinPriceBaseQty.abs().compareTo(currVal.abs()) < 0) {
                    //累计计价基本数量清零
                    srcActiveRow.set(srcFieldKey, BigDecimal.ZERO);
                }
            }
        }
    }

    @Override
    public void afterExcessCheck(AfterExcessCheckEventArgs args) {
        super.afterExcessCheck(args);
        finArSaveAboveAmountValidator(args);
    }

    /**
     * 暂估应收单下推财务应收单时，判断暂估应收单的未开票金额是否超容差
     * @param args
     */
    private void finArSaveAboveAmountValidator(AfterExcessCheckEventArgs args) {
        String srcBillType = args.getSrcSubMainType().getName();
        if (!"ar_busbill".equals(srcBillType)) {
            return;
        }

        DynamicObject srcActiveRow = args.getSrcActiveRow();
        // The header fields are on the parent bill, so org, the amounts and billno are read from
        // there.
        DynamicObject parent = (DynamicObject) srcActiveRow.getParent();

        Long orgId = parent.getLong("org.id");
        //容差校验设置
        Boolean toleranceControl = arBusBillToleranceControl.get(orgId);
        //容差设置金额
        BigDecimal toleranceAmt = arBusBillToleranceAmt.get(orgId);
        // Parameters are fetched only when neither cache holds the organisation. A missing ar_036
        // value is stored as zero.
        if ((toleranceControl == null) && (toleranceAmt == null)) {
            Map<String, Object> parameters = batchGetAppParameters(orgId, "ar_035", "ar_036");
            arBusBillToleranceControl.put(orgId, (Boolean) parameters.get("ar_035"));
            arBusBillToleranceAmt.put(orgId, parameters.get("ar_036") == null ? BigDecimal.ZERO : new BigDecimal(String.valueOf(parameters.get("ar_036"))));
        }

        // A null or false switch skips the check entirely, which is also what happens when the
        // parameter lookup returned nothing.
        if (arBusBillToleranceControl.get(orgId) != null && arBusBillToleranceControl.get(orgId)) {
            toleranceAmt = arBusBillToleranceAmt.get(orgId);

            //未开票金额
            BigDecimal uninvoicedamt = parent.getBigDecimal("uninvoicedamt");
            //台账金额
            BigDecimal recamount = parent.getBigDecimal("recamount");
            //台账金额为正数时，未开票金额负向超过容差即超额
            if (recamount.compareTo(BigDecimal.ZERO) > 0) {
                // Positive receivable amount: excess when the uninvoiced amount is more negative
                // than the tolerance allows. Example: with tolerance 5, an uninvoiced amount of -6
                // negates to 6, which is above 5, so the push is flagged.
                if (toleranceAmt.compareTo(uninvoicedamt.negate()) < 0) {
                    String billno = parent.getString("billno");
                    // A bill already flagged on the previous row is skipped, so its message is set
                    // once per run of its rows. If a different bill is flagged in between, this
                    // bill can be flagged again.
                    if (!isBillNo.equals(billno)) {
                        //同一单据只提示一次
                        args.setExcess(true);
                        isBillNo = billno;
                        args.setMessage(String.format(ResManager.loadKDString("暂估应收单：%s，下推财务应收单超过容差范围限制，请修改。", "SaleOutWriteBackByFinArPlugin_0", "fi-ar-formplugin", new Object[0]), billno));//填充超额数据提示
                    }
                }
                //台账金额为负数时，未开票金额正向超过容差即超额
            } else if (recamount.compareTo(BigDecimal.ZERO) < 0) {
                // Negative receivable amount: excess when the uninvoiced amount is above the
                // tolerance, for example 6 against a tolerance of 5.
                if (toleranceAmt.compareTo(uninvoicedamt) < 0) {
                    String billno = parent.getString("billno");
                    if (!isBillNo.equals(billno)) {
                        //同一单据只提示一次
                        args.setExcess(true);
                        isBillNo = billno;
                        args.setMessage(String.format(ResManager.loadKDString("暂估应收单：%s，下推财务应收单超过容差范围限制，请修改。", "SaleOutWriteBackByFinArPlugin_0", "fi-ar-formplugin", new Object[0]), billno));//填充超额数据提示
                    }
                }
                //台账金额为0
            } else {
                // Zero receivable amount: excess when the uninvoiced amount goes past the
                // tolerance in either direction.
                if (toleranceAmt.compareTo(uninvoicedamt.abs()) < 0) {
                    String billno = parent.getString("billno");
                    if (!isBillNo.equals(billno)) {
                        //同一单据只提示一次
                        args.setExcess(true);
                        isBillNo = billno;
                        args.setMessage(String.format(ResManager.loadKDString("暂估应收单：%s，下推财务应收单超过容差范围限制，请修改。", "SaleOutWriteBackByFinArPlugin_0", "fi-ar-formplugin", new Object[0]), billno));//填充超额数据提示
                    }
                }
            }
        }

    }

    /**
     * 按参数key批量查询组织下的应用参数
     * @param orgId
     * @param paramKey
     * @return
     */
    private Map<String, Object> batchGetAppParameters(Long orgId, String... paramKey) {
        // Builds a lookup for the organisation's accounting view under a fixed app ID and reads it
        // through the runtime parameter cache.
        AppParam appParam = new AppParam();
        appParam.setOrgId(orgId);
        appParam.setAppId("/BBRH+122=39");
        appParam.setViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
        //采用系统参数运行时缓存服务，根据AppParam批量获取参数值
        Map<String, Object> systemParams = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        Map<String, Object> params = new HashMap<>(paramKey.length);
        // If the cache returns nothing, the result map is empty and every requested key reads as
        // null for the caller. Otherwise each requested key is copied, as null when it is absent.
        if (!ObjectUtils.isEmpty(systemParams)) {
            for (String keyItem : paramKey) {
                params.put(keyItem, systemParams.get(keyItem));
            }
        }

        return params;
    }
}
