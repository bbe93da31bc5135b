/*
 * Computes bad-debt reserves for one org and period and replaces whatever reserves are stored for
 * that org and period. badDebtAccrual first loads last period's reserves, keyed by "entity
 * key#bill id". It then walks each scheme's bills from queryBills, and only the first scheme that
 * reaches a given key accrues it. When the scheme asks for it, offset reduces the base by matching
 * receipt rows, and accrue builds the reserve record. Any previous key left unaccrued gets a
 * reversing record from reverse. usedReceipts is shared by every bill and scheme in the run, so
 * one receipt row's amount is taken only once. The delete runs just before the save, so a rerun
 * replaces the period's reserves rather than adding to them.
 */
package kd.fi.ar.business.service.baddebtnew;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.vo.baddebtnew.AccrualResult;
import kd.fi.ar.vo.baddebtnew.AccrualScheme;
import kd.fi.arapcommon.helper.PrecisionHelper;

/**
 * 坏账计提：按组织、期间计提坏账准备
 * <p>
 * 依次按各方案（个别认定、分组认定、预期损失）取组织已审核且有未结算金额的单据，一张单据只按第一个取到它的方案计提；
 * 个别认定按本行比率计提，其余按账龄起算日到计提日的天数落入的账龄区间比率计提。计提日为期间的结束日期（期初计提时为汇率日期）。
 * 坏账准备余额 = 未结算金额 × 比率 / 100，按币别精度四舍五入；本位币余额按汇率表在汇率日期的汇率折算；
 * 本期计提 = 余额 − 上期同一单据的余额（上期计提而本期不再计提的单据余额为 0，冲回上期余额）。计提结果写入坏账准备（ar_baddebtreserve），重算时先删除本组织本期间的结果。
 * 启用抵消规则的方案，先以匹配字段相同的收款（已审核的应收收款单须包含期间，已收款的出纳收款单）分录的未结算金额冲减单据的未结算金额，
 * 一笔收款只冲减一次，冲减后的金额作为计提基数。
 */
public class BadDebtAccrualService {

    /**
     * The same entity is read for last period's balances, cleared for this period and written with
     * the new records.
     */
    private static final String RESERVE = "ar_baddebtreserve";
    /** 冲回上期坏账准备时沿用的字段 */
    private static final String PRE_FIELDS = "org,policytype,accrualtype,accrualobj,accrualscheme,individualreason,asstact,currency,basecurrency,"
        + "sourcebilltype,sourcebillid,sourcebillno,agingdate";

    /**
     * orgId scopes every bill, receipt and reserve query and the delete; periodId is the period
     * written onto each new record.
     */
    private final Long orgId;
    private final Long periodId;

    public BadDebtAccrualService(Long orgId, Long periodId) {
        this.orgId = orgId;
        this.periodId = periodId;
    }

    /**
     * When prePeriodId is null or 0 there are no previous balances, so each accrualamt equals its
     * balance and nothing is reversed. The first rate error returns a failed result before
     * anything is deleted or saved, so the stored reserves stay as they were.
     */
    public AccrualResult badDebtAccrual(Long prePeriodId, List<AccrualScheme> schemes, boolean isPeriod, Long exrateTableId, Date exrateDate) {
        // Without a period id, or without an end date on the period, the accrual date falls back
        // to exrateDate; that is the opening-balance case.
        DynamicObject period = periodId == null || periodId == 0L ? null : BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
        Date accrualDate = period != null && period.getDate("enddate") != null ? period.getDate("enddate") : exrateDate;
        // Insertion order follows the load order, and accrued bills are removed from this map in
        // the loop below. What is left at the end are the bills reserved last period but not this
        // one, and they are reversed in that order.
        Map<Object, DynamicObject> preReserves = new LinkedHashMap<>();
        Map<Object, BigDecimal> preBalances = getPreBalances(prePeriodId, preReserves);
        // The key is "receipt entity#receipt id#row index" and the value is the amount already
        // taken from that row by earlier bills.
        Map<String, BigDecimal> usedReceipts = new HashMap<>();
        Set<String> accrued = new HashSet<>();
        List<DynamicObject> reserves = new ArrayList<>();
        for (AccrualScheme scheme : schemes) {
            for (DynamicObject bill : queryBills(scheme, accrualDate)) {
                // Set.add returns false for a key seen before. The key carries the entity key, not
                // the scheme, so a later scheme on the same entity skips a bill an earlier scheme
                // already took. The bill is marked even if accrue then returns null.
                if (!accrued.add(scheme.getEntityKey() + "#" + bill.getPkValue())) {
                    continue;
                }
                // Schemes without offset accrue on the bill's full unsettled amount.
                BigDecimal offset = scheme.isOffset() ? offset(scheme, bill, usedReceipts) : BigDecimal.ZERO;
                DynamicObject reserve = accrue(scheme, bill, offset, accrualDate, exrateTableId, exrateDate, preBalances);
                // null means the aging days fell in no section. The bill stays in preReserves, so
                // any previous balance it had is reversed below.
                if (reserve == null) {
                    continue;
                }
                // A missing rate aborts the whole run with the message built in accrue.
                if (reserve.get("error") != null) {
                    return new AccrualResult(orgId, false, reserve.getString("error"));
                }
                reserves.add(reserve);
                // Once removed, this bill gets no reversal; its accrualamt already nets off the
                // previous balance.
                preReserves.remove(scheme.getEntityKey() + "#" + bill.getPkValue());
            }
        }
        // 上期计提、本期不再计提（已结算等）的单据：余额为 0，本期计提 = −上期余额
        preReserves.forEach((key, pre) -> {
            // Both maps are filled in the same loop of getPreBalances, so get never returns null
            // here. Zero balances are skipped; a previous balance of 300 yields a record with
            // accrualamt −300.
            if (preBalances.get(key).signum() != 0) {
                reserves.add(reverse(pre, preBalances.get(key)));
            }
        });
        // Only this org and period are cleared. The previous period, read above, stays untouched.
        DeleteServiceHelper.delete(RESERVE, new QFilter[] {new QFilter("org", "=", orgId), new QFilter("period", "=", periodId)});
        SaveServiceHelper.save(reserves.toArray(new DynamicObject[0]));
        return new AccrualResult(orgId, true, null);
    }

    /** 组织已审核、未结算金额不为 0、业务日期不晚于计提日且满足方案条件的单据 */
    private DynamicObject[] queryBills(AccrualScheme scheme, Date accrualDate) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("billstatus", "=", "C"));
        // The condition is "not equal to zero", so bills with a negative unsettled amount are
        // taken too.
        filters.add(new QFilter(amountField(scheme.getEntityKey()), "<>", BigDecimal.ZERO));
        if (accrualDate != null) {
            // The bound is the accrual day at 23:59:59, so bills dated later on that same day
            // still count.
            filters.add(new QFilter("bizdate", "<=", kd.fi.arapcommon.util.DateUtils.getDataFormat(accrualDate, false))); // 计提日当天的单据
        }
        if (scheme.getCondition() != null) {
            filters.add(scheme.getCondition());
        }
        List<String> extra = new ArrayList<>();
        // The aging date field and every offset bill field are loaded so that getAgingDate and
        // matches can read them from the returned bills.
        extra.add(scheme.getAgingDateEntity());
        if (scheme.getOffsetVoList() != null) {
            for (kd.fi.ar.vo.AccrualOffsetVo vo : scheme.getOffsetVoList()) {
                extra.add(vo.getOffsetbillfield());
            }
        }
        String fields = selectFields("id,billno,org,currency,basecurrency,asstact,bizdate," + amountField(scheme.getEntityKey()), extra);
        // Ordering by bill number fixes which bills use up shared receipt rows first in offset.
        return BusinessDataServiceHelper.load(scheme.getEntityKey(), fields, filters.toArray(new QFilter[0]), "billno");
    }

    /**
     * Joins base and extra field names. A LinkedHashSet keeps the first position of each name and
     * drops repeats, and null or empty extras are skipped. For example, base "id,billno" with
     * extras billno, bizdate and null gives "id,billno,bizdate".
     */
    private static String selectFields(String base, List<String> extra) {
        Set<String> fields = new LinkedHashSet<>(Arrays.asList(base.split(",")));
        for (String field : extra) {
            if (field != null && !field.isEmpty()) {
                fields.add(field);
            }
        }
        return String.join(",", fields);
    }

    /** 一张单据的坏账准备；不落入任何账龄区间时为 null，取不到汇率时为带 error 的对象 */
    private DynamicObject accrue(AccrualScheme scheme, DynamicObject bill, BigDecimal offset, Date accrualDate, Long exrateTableId, Date exrateDate,
        Map<Object, BigDecimal> preBalances) {
        Date agingDate = getAgingDate(bill, scheme.getAgingDateEntity());
        // Days are 0 when either date is missing; otherwise they count whole days from aging to
        // accrual date, e.g. aging 45 days before accrual gives 45.
        long days = agingDate == null || accrualDate == null ? 0L
            : kd.fi.arapcommon.util.DateUtils.getDiffDays(agingDate, accrualDate);
        BigDecimal rate;
        String section = null;
        // An individual scheme uses one rate for every bill and records no section.
        if (scheme.isIndividual()) {
            rate = scheme.getAccrualPercentForIndividual();
        } else {
            Integer endDays = findSection(scheme.getAccrualPercentForScheme(), scheme.getAgingStartDay(), days);
            if (endDays == null) {
                return null;
            }
            rate = scheme.getAccrualPercentForScheme().get(endDays);
            // The section label comes from agingRange under the same end-day key, or stays null
            // when the scheme has no ranges.
            section = scheme.getAgingRange() == null ? null : scheme.getAgingRange().get(endDays);
        }
        // A missing rate still yields a record, with a zero balance.
        if (rate == null) {
            rate = BigDecimal.ZERO;
        }
        DynamicObject currency = bill.getDynamicObject("currency");
        DynamicObject baseCurrency = bill.getDynamicObject("basecurrency");
        Map<String, Object> exrateMap = getExrate(exrateTableId, currency, baseCurrency, exrateDate);
        BigDecimal exrate = (BigDecimal) exrateMap.get("exchangeRate");
        DynamicObject reserve = BusinessDataServiceHelper.newDynamicObject(RESERVE);
        if (exrate == null) {
            reserve.set("error", String.format(ResManager.loadKDString("汇率表中没有“%1$s”到“%2$s”在%3$tF前生效的汇率。", "BadDebtAccrualService_0", "fi-ar-business"),
                currency == null ? "" : currency.getString("number"), baseCurrency == null ? "" : baseCurrency.getString("number"), exrateDate));
            return reserve;
        }
        BigDecimal amount = bill.getBigDecimal(amountField(scheme.getEntityKey()));
        // Balance = (amount − offset) × rate / 100, rounded half-up to the currency's amount
        // precision. For example, amount 1000, offset 200 and rate 5 give 800 × 5 / 100 = 40.00.
        BigDecimal balance = amount.subtract(offset).multiply(rate).divide(BigDecimal.valueOf(100), PrecisionHelper.getAmtPrecision(currency), RoundingMode.HALF_UP);
        // quoteType true divides by the rate, otherwise the balance is multiplied; the result is
        // rounded to the base currency precision. For example, 40.00 at a rate of 7.1 multiplied
        // gives 284.00, and at 0.5 divided gives 80.00.
        BigDecimal localBalance = (Boolean) exrateMap.get("quoteType") ? balance.divide(exrate, PrecisionHelper.getAmtPrecision(baseCurrency), RoundingMode.HALF_UP)
            : balance.multiply(exrate).setScale(PrecisionHelper.getAmtPrecision(baseCurrency), RoundingMode.HALF_UP);
        // The key is built as in the accrued set and preBalances. A bill with no previous reserve
        // takes 0, so its accrual equals its balance.
        BigDecimal preBalance = preBalances.getOrDefault(scheme.getEntityKey() + "#" + bill.getPkValue(), BigDecimal.ZERO);
        reserve.set("org", bill.get("org"));
        reserve.set("period", BusinessDataServiceHelper.loadSingle(periodId, "bd_period"));
        reserve.set("policytype", getPolicyType(scheme.getAccrualType()));
        reserve.set("accrualtype", scheme.getAccrualType());
        reserve.set("accrualobj", BusinessDataServiceHelper.loadSingle(scheme.getAccrualObjId(), "ar_accrualentityobj"));
        reserve.set("accrualscheme", scheme.getAccrualSchemeId() == null ? null : BusinessDataServiceHelper.loadSingle(scheme.getAccrualSchemeId(), "ar_baddebtaccrualplan"));
        reserve.set("individualreason", scheme.getIndividualReason());
        reserve.set("asstact", bill.get("asstact"));
        reserve.set("currency", currency);
        reserve.set("basecurrency", baseCurrency);
        reserve.set("sourcebilltype", scheme.getEntityKey());
        reserve.set("sourcebillid", bill.getPkValue());
        reserve.set("sourcebillno", bill.getString("billno"));
        reserve.set("agingdate", agingDate);
        reserve.set("agingdays", days);
        reserve.set("section", section);
        reserve.set("accrualrate", rate);
        reserve.set("amount", amount);
        reserve.set("offsetamt", offset);
        reserve.set("balanceamt", balance);
        reserve.set("localbalanceamt", localBalance);
        // Accrual is the change since last period: a balance of 40 against a previous 25 gives 15,
        // and a drop gives a negative accrual.
        reserve.set("accrualamt", balance.subtract(preBalance));
        return reserve;
    }

    /** 天数落入的账龄区间（不小于首个区间的起始天数时，截止天数最小且不小于天数的区间，天以上区间为 Integer.MAX_VALUE）；没有时为 null */
    private static Integer findSection(Map<Integer, BigDecimal> percents, int startDay, long days) {
        // Days below the scheme's aging start day fall in no section, as does a null rate map.
        if (percents == null || days < startDay) {
            return null;
        }
        // TreeMap iterates end days ascending, so the first key not below the days is the tightest
        // section. With keys 30, 90 and Integer.MAX_VALUE, 45 days gives 90. With no MAX_VALUE
        // key, days past the last key give null.
        for (Integer endDays : new TreeMap<>(percents).keySet()) {
            if (days <= endDays) {
                return endDays;
            }
        }
        return null;
    }

    /** 账龄起算日：方案指定的日期字段（分录字段取第一行），未指定时为业务日期 */
    private static Date getAgingDate(DynamicObject bill, String field) {
        // An empty or null field means the bill's business date.
        String path = field == null || field.isEmpty() ? "bizdate" : field;
        // An entry path can resolve to one value per row; the loop returns the first one that is a
        // Date.
        List<Object> values = QFilter.resolve(bill, path, null);
        for (Object value : values) {
            if (value instanceof Date) {
                return (Date) value;
            }
        }
        // A path that yields no Date falls back to the business date.
        return bill.getDate("bizdate");
    }

    /** 汇率及报价方式：同币别为 1，否则取汇率表中汇率日期前最近生效的汇率（间接报价时本位币金额用除法）；没有时汇率为 null */
    private static Map<String, Object> getExrate(Long exrateTableId, DynamicObject currency, DynamicObject baseCurrency, Date exrateDate) {
        // The rate-1, direct-quote map is returned here only when one of the currencies is null.
        // Every complete pair goes to the rate table lookup, which accrue reads through the keys
        // exchangeRate and quoteType.
        if (currency == null || baseCurrency == null) {
            Map<String, Object> same = new HashMap<>(2);
            same.put("quoteType", false);
            same.put("exchangeRate", BigDecimal.ONE);
            return same;
        }
        return kd.fi.arapcommon.helper.BaseDataHelper.getExchangeRateMap(exrateTableId, currency.getLong("id"), baseCurrency.getLong("id"), exrateDate);
    }

    /** 上期坏账准备余额：单据 → 余额；preReserves 带回各单据的上期坏账准备 */
    private Map<Object, BigDecimal> getPreBalances(Long prePeriodId, Map<Object, DynamicObject> preReserves) {
        Map<Object, BigDecimal> balances = new HashMap<>();
        // With no previous period both maps stay empty.
        if (prePeriodId == null || prePeriodId == 0L) {
            return balances;
        }
        QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("period", "=", prePeriodId)};
        for (DynamicObject reserve : BusinessDataServiceHelper.load(RESERVE, PRE_FIELDS + ",balanceamt", filters)) {
            // merge sums the balances when several previous records belong to the same bill.
            balances.merge(reserve.getString("sourcebilltype") + "#" + reserve.get("sourcebillid"), reserve.getBigDecimal("balanceamt"), BigDecimal::add);
            // putIfAbsent keeps the first loaded record per bill as the template that reverse
            // copies.
            preReserves.putIfAbsent(reserve.getString("sourcebilltype") + "#" + reserve.get("sourcebillid"), reserve);
        }
        return balances;
    }

    /** 政策类型：编码为计提类型（1 个别认定，2 分组认定，3 预期损失） */
    private static DynamicObject getPolicyType(String accrualType) {
        // Returns null when no policy type has that number, and that null is then written onto the
        // record.
        return BusinessDataServiceHelper.loadSingle("ar_policytype", "id,name", new QFilter[] {new QFilter("number", "=", accrualType)});
    }

    /** 计提对象单据的未结算金额字段：暂估应收单为未冲回金额，收入确认单为未核销金额 */
    private static String amountField(String entityKey) {
        // Every other entity uses unsettleamount; queryBills, accrue and offset all read the base
        // through this method.
        return "ar_busbill".equals(entityKey) ? "unwoffamt" : "ar_revcfmbill".equals(entityKey) ? "unverifyamt" : "unsettleamount";
    }

    /** 冲回上期坏账准备：沿用上期的单据与计提信息，余额为 0，本期计提为上期余额的相反数 */
    private DynamicObject reverse(DynamicObject pre, BigDecimal preBalance) {
        DynamicObject reserve = BusinessDataServiceHelper.newDynamicObject(RESERVE);
        // Only PRE_FIELDS are copied, the same fields getPreBalances loaded along with balanceamt.
        for (String field : PRE_FIELDS.split(",")) {
            reserve.set(field, pre.get(field));
        }
        reserve.set("period", BusinessDataServiceHelper.loadSingle(periodId, "bd_period"));
        reserve.set("balanceamt", BigDecimal.ZERO);
        reserve.set("localbalanceamt", BigDecimal.ZERO);
        reserve.set("accrualamt", preBalance.negate());
        return reserve;
    }

    /**
     * 单据可被冲减的收款金额：出纳收款单（包含期间时还有应收收款单）中已审核、未结算、各匹配字段与单据相同的收款分录，
     * 依次冲减到单据的未结算金额为止；已冲减的部分记入 used，不再冲减其他单据
     */
    private BigDecimal offset(AccrualScheme scheme, DynamicObject bill, Map<String, BigDecimal> used) {
        // left starts at the bill's unsettled amount, so the offset never exceeds it; a bill at
        // zero or below takes nothing.
        BigDecimal left = bill.getBigDecimal(amountField(scheme.getEntityKey()));
        BigDecimal total = BigDecimal.ZERO;
        // With includePeriod, AR receipts are consumed before cashier receipts for each bill.
        String[] receiptEntities = scheme.isIncludePeriod() ? new String[] {"ar_receivedbill", "cas_recbill"} : new String[] {"cas_recbill"};
        for (String entity : receiptEntities) {
            // 出纳收款单已收款（D）、应收收款单已审核（C）；未结算金额为分录 e_unsettledamt 之和（出纳收款单只计结算组织为本组织的分录）
            boolean cas = "cas_recbill".equals(entity);
            // The header filter only needs some row with this settle org; the row loop below
            // re-checks each row's own settle org.
            QFilter[] filters = {new QFilter(cas ? "entry.e_settleorg" : "org", "=", orgId), new QFilter("billstatus", "=", cas ? "D" : "C"),
                new QFilter("entry.e_unsettledamt", ">", BigDecimal.ZERO)};
            List<String> extra = new ArrayList<>();
            if (scheme.getOffsetVoList() != null) {
                for (kd.fi.ar.vo.AccrualOffsetVo vo : scheme.getOffsetVoList()) {
                    // The receipt-side field comes from the rule column that belongs to the entity
                    // being read.
                    extra.add("ar_receivedbill".equals(entity) ? vo.getReceivedfield() : vo.getRecbillfield());
                }
            }
            String fields = selectFields("id,billno,entry.e_unsettledamt," + (cas ? "entry.e_settleorg" : "org"), extra);
            for (DynamicObject receipt : BusinessDataServiceHelper.load(entity, fields, filters, "billno")) {
                DynamicObjectCollection rows = receipt.getDynamicObjectCollection("entry");
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    // Rows are skipped once the bill is fully offset, when a cashier row belongs
                    // to another settle org, or when the rule fields do not match.
                    if (left.signum() <= 0 || cas && !orgId.equals(row.getLong("e_settleorg.id"))
                        || !matches(scheme, bill, receipt, row, "ar_receivedbill".equals(entity))) {
                        continue;
                    }
                    // The key uses the row index, so the same row must sit at the same index
                    // across the loads made for different bills.
                    String key = entity + "#" + receipt.getPkValue() + "#" + i;
                    // Take the row's unsettled amount less what earlier bills used, capped by what
                    // the bill still needs. A row of 500 with 200 used and a bill needing 250
                    // gives min(300, 250) = 250.
                    BigDecimal take = row.getBigDecimal("e_unsettledamt").subtract(used.getOrDefault(key, BigDecimal.ZERO)).min(left);
                    // take is zero or below once a row is used up, and nothing is then recorded.
                    if (take.signum() > 0) {
                        used.merge(key, take, BigDecimal::add);
                        total = total.add(take);
                        left = left.subtract(take);
                    }
                }
            }
        }
        return total;
    }

    /** 收款分录与单据的各匹配字段相同（收款的分录字段取该分录的值；两者都为空时，按规则的“空值匹配”） */
    private static boolean matches(AccrualScheme scheme, DynamicObject bill, DynamicObject receipt, DynamicObject row, boolean isReceivedBill) {
        // Without rules no row matches, so an offset scheme with no rules offsets 0.
        if (scheme.getOffsetVoList() == null || scheme.getOffsetVoList().isEmpty()) {
            return false;
        }
        for (kd.fi.ar.vo.AccrualOffsetVo vo : scheme.getOffsetVoList()) {
            Object billValue = firstValue(bill, vo.getOffsetbillfield(), null);
            // Mapping "entry" to the current row makes an entry path resolve to this row's value
            // rather than the first row's.
            Object receiptValue = firstValue(receipt, isReceivedBill ? vo.getReceivedfield() : vo.getRecbillfield(), java.util.Collections.singletonMap("entry", row));
            // A value whose string form is empty counts as empty, the same as null.
            boolean billEmpty = billValue == null || "".equals(billValue.toString());
            boolean receiptEmpty = receiptValue == null || "".equals(receiptValue.toString());
            if (billEmpty || receiptEmpty) {
                // When either side is empty, the rule matches only if both are empty and the rule
                // allows null matching.
                if (!(billEmpty && receiptEmpty && vo.isNullmatch())) {
                    return false;
                }
            } else if (QFilter.compare(billValue, receiptValue) != 0) {
                return false;
            }
        }
        return true;
    }

    private static Object firstValue(DynamicObject obj, String path, Map<String, DynamicObject> row) {
        // A rule with no field configured resolves to null, which matches counts as empty.
        if (path == null || path.isEmpty()) {
            return null;
        }
        List<Object> values = QFilter.resolve(obj, path, row);
        return values.isEmpty() ? null : values.get(0);
    }
}
