/*
 * Reissues an invoice notice through BOTP conversion and finds the invoicing-staff setup for an
 * organization. reissue takes one of two paths. A notice with no source bill type is pushed onto
 * itself with the reissue rule and saved. A notice with a source is pushed again from its source,
 * gets header and entry values copied over from the original, is saved, marks the original as
 * reopened and records the bill relation. Both paths throw KDBizException when the conversion
 * returns a report, and both return parameters that open the new bill in a new main tab.
 */
package kd.fi.ar.formplugin.formservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BillRelationBuilder;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 开票通知单的业务逻辑Service
 */
public class InvoiceBizService {

    /**
     * Shared by every instance and used to log conversion reports and save messages before errors
     * are raised.
     */
    private static Log logger = LogFactory.getLog(InvoiceBizService.class);

    /**
     * 重开转换规则
     */
    public final String reissueRuleId = "792628804810976256";

    /**
     * 全额红冲
     */
    public final String writeOffRuleId = "762872803660698624";

    /**
     * 重开开票通知单
     *
     * @param invoice
     * @return 重开后单据的显示参数
     */
    public BillShowParameter reissue(DynamicObject invoice) {

        // Both branches assign this before the show parameter reads its primary key at the end.
        DynamicObject trgBill = null;

        // 如果开票通知单不是根据上游业务单据生成的
        if (EmptyUtils.isEmpty(invoice.getString("sourcebilltype"))) {

            // This is the path with no source bill: the notice itself is the only source,
            // converted to a new ar_invoice under reissueRuleId.
            List<Long> srcBillIDs = new ArrayList<>();
            srcBillIDs.add(invoice.getLong("id"));
            Map<String, Object> map = BOTPHelper.push4Result(
                    "ar_invoice",
                    "ar_invoice",
                    reissueRuleId,
                    srcBillIDs
            );

            List<DynamicObject> trgBills = null;
            // A non-null convertResult entry counts as a failed conversion; its report is logged
            // and thrown as a botp error.
            Object target = map.get("convertResult");
            if (target != null) {
                ConvertOperationResult convertResult = (ConvertOperationResult) target;
                String convertReport = BOTPHelper.getConvertReport(convertResult);
                logger.info("------botp.ConvertReport------" + convertReport);
                ErrorCode ec = new ErrorCode("botp", convertReport);
                throw new KDBizException(ec);
            }

            // 得到转换后的数据包
            trgBills = (List<DynamicObject>) map.get("trgBills");
            // Only the first target bill is used, even if the conversion produced more than one.
            trgBill = trgBills.get(0);

            OperationResult saveResult = OperationServiceHelper.executeOperate(
                    "save",
                    "ar_invoice",
                    new DynamicObject[]{trgBill},
                    null
            );

            // On failure the message is logged first, then OperationHelper.assertResult handles
            // the result.
            if (!saveResult.isSuccess()) {
                logger.info("------operationResult.Message------" + saveResult.getMessage());
                OperationHelper.assertResult(saveResult);
            }

        } else {

            // 获取来源单据ID
            Set<Long> srcBillIdSet = BOTPHelper.findSouBillIds(
                    "ar_invoice",
                    (Long) invoice.getPkValue(),
                    invoice.getString("sourcebilltype")
            );
            // The direct sourcebillid is added on top of the ids that BOTP found, and the set
            // removes any duplicate.
            srcBillIdSet.add(invoice.getLong("sourcebillid"));
            List<Long> srcBillIdList = new ArrayList<>(srcBillIdSet.size());

            // This stays null when the source is not ar_invoice, and null is passed to the push as
            // it is.
            String ruleId = null;

            // 如果源单据是开票通知单，则按红蓝票选择转换规则
            if ("ar_invoice".equals(invoice.getString("sourcebilltype"))) {

                // 如果开票通知单是红票
                if (invoice.getBoolean("redinvoice")) {

                    // 对应蓝票已完全红冲时不允许再次重开红票
                    DynamicObject blueInvoice = BusinessDataServiceHelper.loadSingle(
                            invoice.getLong("sourcebillid"),
                            "ar_invoice",
                            "invoicestatus"
                    );
                    // The red notice is refused when its blue source has invoicestatus "8".
                    if ("8".equals(blueInvoice.get("invoicestatus"))) {
                        throw new KDBizException(ResManager.loadKDString ("对应蓝票已完全红冲，不允许再次重开红票。", "InvoiceBizService_0", "fi-ar-formplugin", new Object[0]));
                    }

                    // 全额红冲规则
                    ruleId = writeOffRuleId;

                } else {

                    // 重开规则
                    ruleId = reissueRuleId;
                }

                // For an ar_invoice source only the direct source id is pushed, even if
                // srcBillIdSet holds more ids.
                srcBillIdList.add(invoice.getLong("sourcebillid"));

            } else {

                // For any other source type, every id in the set is pushed.
                for (Long srcBillId : srcBillIdSet) {
                    srcBillIdList.add(srcBillId);
                }
            }

            // botp推式生成
            Map<String, Object> map = BOTPHelper.push4Result(
                    invoice.getString("sourcebilltype"),
                    "ar_invoice",
                    ruleId,
                    srcBillIdList
            );

            List<DynamicObject> trgBills = null;
            Object target = map.get("convertResult");
            if (target != null) {
                ConvertOperationResult convertResult = (ConvertOperationResult) target;
                String convertReport = BOTPHelper.getConvertReport(convertResult);
                logger.info("------botp.ConvertReport------" + convertReport);
                ErrorCode ec = new ErrorCode("botp", convertReport);
                throw new KDBizException(ec);
            }

            // 得到转换后的数据包
            trgBills = (List<DynamicObject>) map.get("trgBills");
            trgBill = trgBills.get(0);

            // The new bill records the original's bill number as its source number.
            trgBill.set("srcbillno", invoice.get("billno"));

            // 纳税人常规信息
            trgBill.set("invoicetype", invoice.get("invoicetype"));

            // Buyer details are copied from the original, overriding whatever the conversion
            // produced.
            trgBill.set("buyer", invoice.get("buyer"));
            trgBill.set("buyeracct", invoice.get("buyeracct"));
            trgBill.set("buyeraddr", invoice.get("buyeraddr"));
            trgBill.set("buyerbank", invoice.get("buyerbank"));
            trgBill.set("buyertel", invoice.get("buyertel"));
            trgBill.set("buyertin", invoice.get("buyertin"));

            // Seller details are copied in the same way.
            trgBill.set("seller", invoice.get("seller"));
            trgBill.set("selleracct", invoice.get("selleracct"));
            trgBill.set("selleraddr", invoice.get("selleraddr"));
            trgBill.set("sellerbank", invoice.get("sellerbank"));
            trgBill.set("sellername", invoice.get("sellername"));
            trgBill.set("sellertel", invoice.get("sellertel"));
            trgBill.set("sellertin", invoice.get("sellertin"));

            // Staff and recipient fields are copied from the original notice.
            trgBill.set("checker", invoice.get("checker"));
            trgBill.set("drawer", invoice.get("drawer"));
            trgBill.set("payer", invoice.get("payer"));
            // 邮箱
            trgBill.set("email", invoice.get("email"));

            trgBill.set("remark", invoice.get("remark"));

            // Maps each original entry by its source-entry id. If two entries share an id, the
            // later one wins, so only that one's values are copied.
            Map<String, DynamicObject> srcIdMap = new HashMap<>();
            for (DynamicObject oldItem : invoice.getDynamicObjectCollection("entry")) {
                srcIdMap.put(oldItem.getString("e_sourcebillentryid"), oldItem);
            }

            // 本单据体 更新字段
            Iterator<DynamicObject> iterator = trgBill.getDynamicObjectCollection("entry").iterator();
            // The loop uses the explicit iterator so entries can be removed while iterating
            // without a ConcurrentModificationException.
            while (iterator.hasNext()) {
                DynamicObject newItem = iterator.next();
                // New entries are paired with old ones through e_sourcebillentryid, which both
                // bills carry from the same source rows.
                DynamicObject oldItem = srcIdMap.get(newItem.getString("e_sourcebillentryid"));
                // 剔除不关联来源单据行ID的新单据分录
                if (oldItem == null) {
                    // New entries with no matching original entry are dropped from the bill before
                    // it is saved.
                    iterator.remove();
                    continue;
                }
                // Invoice display, tax, discount and amount fields are copied from the matched
                // original entry onto the converted one.
                newItem.set("e_invspectype", oldItem.get("e_invspectype"));
                newItem.set("e_invoiceunit", oldItem.get("e_invoiceunit"));
                newItem.set("e_itemname", oldItem.get("e_itemname"));
                newItem.set("e_taxclass", oldItem.getDynamicObject("e_taxclass"));
                // 数量
                newItem.set("e_quantity", oldItem.get("e_quantity"));
                // 单价
                newItem.set("e_unitprice", oldItem.get("e_unitprice"));
                // 发票金额
                newItem.set("e_amount", oldItem.get("e_amount"));
                // 本位币
                newItem.set("e_localamt", oldItem.get("e_localamt"));
                // 税额
                newItem.set("e_tax", oldItem.get("e_tax"));
                // 税率
                newItem.set("e_taxrate", oldItem.get("e_taxrate"));
                // 税率字段
                newItem.set("taxrateid", oldItem.get("taxrateid"));

                newItem.set("e_discountmode", oldItem.get("e_discountmode"));
                newItem.set("e_discountrate", oldItem.get("e_discountrate"));
                // 折扣金额
                newItem.set("e_discountamount", oldItem.get("e_discountamount"));
                // 折扣金额本位币
                newItem.set("e_discountlocalamt", oldItem.get("e_discountlocalamt"));

                // 我方承认金额
                newItem.set("e_recamount", oldItem.get("e_recamount"));
                // 我方承认金额本位币
                newItem.set("e_reclocalamt", oldItem.getBigDecimal("e_reclocalamt"));
                // 未关联核销金额
                newItem.set("e_unverifiedwriteoffamt", oldItem.get("e_unverifiedwriteoffamt"));
                // 未核销数量（基本）
                newItem.set("e_unverifiedwriteoffqty", oldItem.get("e_unverifiedwriteoffqty"));
            }

            // 表头更新字段
            trgBill.set("tax", invoice.get("tax"));
            // Header totals are taken from the original so they match the copied entry amounts
            // instead of the converted ones.
            trgBill.set("amount", invoice.get("amount"));
            trgBill.set("recamount", invoice.get("recamount"));
            trgBill.set("reclocalamt", invoice.get("reclocalamt"));
            trgBill.set("localamt", invoice.get("localamt"));

            // 是否重开
            trgBill.set("isabandonreissue", true);
            // 重开开票通知单为重开状态
            invoice.set("reopen", 1);

            // Only the new bill is saved here; the original notice is saved only in the success
            // branch below.
            OperationResult saveResult = OperationServiceHelper.executeOperate(
                    "save", "ar_invoice", new DynamicObject[]{trgBill},
                    null
            );

            // 重开失败不调整
            if (!saveResult.isSuccess()) {
                logger.info("------operationResult.Message------" + saveResult.getMessage());
                // The flag change on the original is not saved when the new bill fails to save.
                OperationHelper.assertResult(saveResult);

            } else {

                // 更新源单据开票通知单
                SaveServiceHelper.save(new DynamicObject[]{invoice});
            }

            // 建立单据关系
            BillRelationBuilder billRelationBuilder = new BillRelationBuilder(
                    "ar_invoice",
                    "ar_invoice"
            );
            // Links the original notice to the new bill as its source–target pair of ar_invoice
            // bills.
            billRelationBuilder.saveRelation(invoice, trgBill);
        }

        // The new bill's saved primary key is used to open it in a new main tab with the
        // permission check already granted.
        BillShowParameter sp = new BillShowParameter();
        sp.setFormId("ar_invoice");
        sp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        sp.setHasRight(true);
        sp.setPkId(trgBill.getPkValue());
        return sp;
    }


    /**
     * 获取组织对应的开票人员配置
     *
     * @param org （营业组织）
     */
    public DynamicObject getStaffCfg(DynamicObject org) {

        // An empty or null organization returns null without any query.
        if (ObjectUtils.isEmpty(org)) {

            return null;
        }

        // The first lookup asks the cache for a config created by this organization with status C
        // and enabled set.
        DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache(
                "ar_invoicestaffcfg",
                "org,payer,checker,drawer,enable,status",
                new QFilter[]{
                        new QFilter("createorg", "=", org.getPkValue()),
                        new QFilter("status", "=", "C"),
                        new QFilter("enable", "=", true)
                }
        );

        // If that finds nothing, a second query uses the base-data filter for the organization,
        // and the first row returned is used.
        if (ObjectUtils.isEmpty(config)) {

            DynamicObjectCollection query = QueryServiceHelper.query(
                    "ar_invoicestaffcfg",
                    "org,payer,checker,drawer,enable,status",
                    new QFilter[]{
                            BaseDataServiceHelper.getBaseDataFilter("ar_invoicestaffcfg", org.getLong("id")),
                            new QFilter("enable", "=", true),
                            new QFilter("status", "=", "C")
                    }
            );

            if (!ObjectUtils.isEmpty(query)) {
                config = query.get(0);
            }
        }

        // The result may be null when neither lookup finds a row, and callers must handle that.
        return config;
    }

}
