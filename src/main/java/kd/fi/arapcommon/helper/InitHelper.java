/*
 * Wraps one org's receivable or payable init record, and runs the end and the reverse of
 * initialization for a set of such records. The constructor loads the record once by org. Each
 * getter then reads that loaded object and returns null or false when the org has none, while
 * checkInit turns a missing record or start date into an error. The static checkDataVolume counts
 * opening bills to decide whether the operation should run in the background. invokeInitializeOp
 * flips isfinishinit on each record, deleting opening bills first when reversing.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.service.AdjExchService;

/**
 * 组织的应收/应付初始化设置（ar_init / ap_init）：启用日期、当前期间日期、本位币、汇率表、是否结束初始化
 */
public class InitHelper {

    private final long orgId;
    private final DynamicObject init;

    public InitHelper(long orgId, String entity) {
        this.orgId = orgId;
        // The field list limits what the getters can read; a getter for any other field needs that
        // field added here.
        this.init = BusinessDataServiceHelper.loadSingle(entity, "id,org,startdate,currentdate,standardcurrency,exratetable,isfinishinit",
                new QFilter[] {new QFilter("org", "=", orgId)});
    }

    public DynamicObject getInit() {
        return init;
    }

    public Object getInitId() {
        return init == null ? null : init.getPkValue();
    }

    public Date getStartDate() {
        return init == null ? null : init.getDate("startdate");
    }

    public Date getCurrentDate() {
        return init == null ? null : init.getDate("currentdate");
    }

    public DynamicObject getStandardCurrency() {
        return init == null ? null : init.getDynamicObject("standardcurrency");
    }

    public DynamicObject getExrateTable() {
        return init == null ? null : init.getDynamicObject("exratetable");
    }

    public boolean isFinishInit() {
        return init != null && init.getBoolean("isfinishinit");
    }

    /** 账期校验：组织须有初始化设置且已设启用日期 */
    public void checkInit() {
        if (init == null || getStartDate() == null) {
            // When there is no record the message names the org by its id, since no org object was
            // loaded.
            throw new KDBizException(String.format(ResManager.loadKDString("组织%s未设置应收启用日期。", "InitHelper_0", "fi-arapcommon"),
                init == null ? orgId : init.getDynamicObject("org").getString("name")));
        }
    }

    /** 期初单据量超过该设置（默认 10000 张）时，结束/反结束初始化转后台执行 */
    public static final String DATA_VOLUME_LIMIT = "init.datavolume.limit";

    /**
     * 组织的期初单据数量：财务应收（付）单、暂估应收（付）单、期初收（付）款单，以及总数是否超过后台执行的界限（isOver）
     */
    public static Map<String, Object> checkDataVolume(boolean isAr, boolean isFinish, List<Long> orgIds) {
        String[] entities = isAr ? new String[] {"ar_finarbill", "ar_busbill", "ar_receivedbill"}
            : new String[] {"ap_finapbill", "ap_busbill", "ap_paidbill"};
        Map<String, Object> result = new LinkedHashMap<>();
        long total = 0;
        for (String entity : entities) {
            QFilter filter = new QFilter("org", "in", orgIds);
            // Index 2 is the receipt or payment bill in both arrays, so this check depends on that
            // array order.
            if (!entity.equals(entities[2])) { // 收（付）款单都是期初单据，没有“期初”字段
                filter.and(new QFilter("isperiod", "=", Boolean.TRUE));
            }
            // Counts by loading every matching id row, so the cost grows with the number of
            // opening bills.
            long count = QueryServiceHelper.query(entity, "id", filter.toArray()).size();
            result.put(entity, count);
            total += count;
        }
        // The limit comes from a JVM system property, and a non-numeric value makes parseLong
        // throw. For counts of 6000, 3000 and 2000 the total of 11000 exceeds the default 10000,
        // so isOver is true.
        result.put("isOver", total > Long.parseLong(System.getProperty(DATA_VOLUME_LIMIT, "10000")));
        return result;
    }

    /**
     * 结束初始化（isFinish）或反结束初始化：逐个初始化设置检查并更新“已结束初始化”，反结束时删除组织的期初坏账准备单，
     * 参与调汇的还删除期初调汇单；提示结果并刷新界面。数据量大时（isBackground）先提示转后台执行。
     */
    public static void invokeInitializeOp(Set<Long> initIds, String entity, String opService, String operateKey, boolean isFinish,
        IFormView view, boolean isBackground) {
        // The app prefix is the text before the first underscore, for example ar from ar_init, and
        // it names the bad-debt entity and the bizsystem value.
        String app = entity.substring(0, entity.indexOf('_'));
        List<String> errors = new ArrayList<>();
        int done = 0;
        for (Long initId : initIds) {
            DynamicObject init = BusinessDataServiceHelper.loadSingle(initId, entity);
            DynamicObject org = init.getDynamicObject("org");
            // A record already in the requested state is reported and left unchanged, so repeating
            // the operation changes nothing.
            if (init.getBoolean("isfinishinit") == isFinish) {
                errors.add(String.format(isFinish ? ResManager.loadKDString("组织“%s”已结束初始化。", "InitHelper_1", "fi-arapcommon")
                    : ResManager.loadKDString("组织“%s”未结束初始化。", "InitHelper_2", "fi-arapcommon"), org.getString("name")));
                continue;
            }
            if (isFinish && init.getDate("startdate") == null) {
                errors.add(String.format(ResManager.loadKDString("组织“%s”未设置启用日期，不能结束初始化。", "InitHelper_3", "fi-arapcommon"),
                    org.getString("name")));
                continue;
            }
            if (!isFinish) {
                // Opening bills of the org are removed before the flag is cleared; the adjustment
                // entity is ap_adjustexch for both apps, told apart by bizsystem AR or AP.
                QFilter opening = new QFilter("org", "=", org.getPkValue()).and(new QFilter("isperiod", "=", Boolean.TRUE));
                DeleteServiceHelper.delete(app + "_baddebtreservebill", opening.toArray());
                if (new AdjExchService(app).getIsParticipateInAdjExch((Long) org.getPkValue())) {
                    DeleteServiceHelper.delete("ap_adjustexch", opening.and(new QFilter("bizsystem", "=", app.toUpperCase())).toArray());
                }
            }
            init.set("isfinishinit", isFinish);
            SaveServiceHelper.save(new DynamicObject[] {init});
            // done counts only saved records and drives the success message.
            done++;
        }
        if (isBackground) {
            view.showMessage(ResManager.loadKDString("期初数据量较大，已转后台执行，执行结果会给操作用户发送消息通知。", "InitHelper_4", "fi-arapcommon"));
        }
        if (done > 0) {
            view.showSuccessNotification(String.format(isFinish ? ResManager.loadKDString("%s个组织结束初始化成功。", "InitHelper_5", "fi-arapcommon")
                : ResManager.loadKDString("%s个组织反结束初始化成功。", "InitHelper_6", "fi-arapcommon"), done));
        }
        if (!errors.isEmpty()) {
            view.showErrorNotification(String.join("\n", errors));
        }
        // The refresh runs in every case, including when every record failed.
        view.invokeOperation("refresh");
    }
}
