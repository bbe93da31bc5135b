/*
 * Sets and checks the booking date of receivable and payable bills against the org's start date
 * from InitHelper, with isAr choosing ar_init or ap_init. setBookDateAndRange copies the business
 * date and then calls setBookDateRange, which reads the start date and limits the date control.
 * checkBookDate applies the same rule to imported data, caching start dates per org.
 * getSrcLatestDate finds the latest booking date among the source bills.
 */
package kd.fi.arapcommon.helper;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.DateEdit;

/**
 * 记账日期：默认取单据日期，不得早于组织的应收（应付）启用日期
 */
public class BookDateHelper {

    /** 记账日期取单据日期，并设置可选范围 */
    public static void setBookDateAndRange(IFormView view, boolean isAr) {
        IDataModel model = view.getModel();
        model.setValue("bookdate", model.getValue("bizdate"));
        setBookDateRange(view, isAr);
    }

    /** 记账日期的最小值为组织的启用日期；期初单据的记账日期止于启用日期的前一天 */
    public static void setBookDateRange(IFormView view, boolean isAr) {
        Date startDate = getStartDate(view.getModel(), isAr);
        // Without an org or a start date the control keeps whatever range it already has.
        if (startDate != null) {
            DateEdit bookdate = view.getControl("bookdate");
            if (Boolean.TRUE.equals(view.getModel().getValue("isperiod"))) {
                bookdate.setMinDate(null); // 无启用日期的下限（新增时可能在标记期初之前已设）
                bookdate.setMaxDate(kd.fi.arapcommon.util.DateUtils.getLastDay(startDate, 1));
            } else {
                bookdate.setMinDate(startDate);
            }
        }
    }

    /** 引入：记账日期为空时取单据日期；非期初单据早于组织启用日期时不允许引入 */
    public static void checkBookDate(IDataModel model, boolean isAr, Map<Long, Date> cacheDateMap, InitHelper init) {
        if (model.getValue("bookdate") == null) {
            model.setValue("bookdate", model.getValue("bizdate"));
        }
        DynamicObject org = (DynamicObject) model.getValue("org");
        // The start date from init is stored once per org id and reused for later rows with the
        // same org during the import.
        Date startDate = cacheDateMap.computeIfAbsent(org.getLong("id"), k -> init.getStartDate());
        Date bookDate = (Date) model.getValue("bookdate");
        // 期初单据的记账日期在启用日期之前（界面的可选范围止于启用日期前一天）
        if (startDate != null && bookDate != null && bookDate.before(startDate) && !Boolean.TRUE.equals(model.getValue("isperiod"))) {
            throw new KDBizException(ResManager.loadKDString("记账日期不能早于结算组织的启用日期。", "BookDateHelper_0", "fi-arapcommon"));
        }
    }

    private static Date getStartDate(IDataModel model, boolean isAr) {
        DynamicObject org = (DynamicObject) model.getValue("org");
        // A new InitHelper is built on every call, so the init record is loaded each time.
        return org == null ? null : new InitHelper(org.getLong("id"), isAr ? "ar_init" : "ap_init").getStartDate();
    }

    /** 来源单据中最晚的记账日期（分录行 e_srcbillid 所指 sourcebilltype 单据的 bookdate），没有来源单据时为 null */
    public static Date getSrcLatestDate(IDataModel model) {
        String sourceBillType = (String) model.getValue("sourcebilltype");
        // Without a source bill type there is nothing to load, so the result is null.
        if (sourceBillType == null || sourceBillType.isEmpty()) {
            return null;
        }
        Date latest = null;
        for (DynamicObject row : model.getEntryEntity("entry")) {
            Object srcId = row.get("e_srcbillid");
            // Each row loads its source bill separately; rows with no source id or no loaded bill
            // are skipped.
            DynamicObject src = srcId == null ? null : kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(srcId, sourceBillType);
            Date date = src == null ? null : src.getDate("bookdate");
            if (date != null && (latest == null || date.after(latest))) {
                latest = date;
            }
        }
        return latest;
    }
}
