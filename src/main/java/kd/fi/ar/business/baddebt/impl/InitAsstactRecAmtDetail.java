/*
 * Loads one organization's opening bills of one entity and sums one amount field per key of
 * counterparty type, counterparty and currency, returning one InitEntryInfo per key in first-seen
 * order. The constructor fixes the entity, the field and the InitAmtPair slot that receives the
 * amount, so subclasses change only those settings while getAsstDetail does the query, the master
 * lookup and the summing.
 */
package kd.fi.ar.business.baddebt.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ar.business.baddebt.info.InitAmtPair;
import kd.fi.arapcommon.init.IInitAsstactDetail;
import kd.fi.arapcommon.init.info.InitEntryInfo;
import kd.fi.arapcommon.init.info.MergeKey;

/**
 * 期初应收明细：组织的期初单据（isperiod）按往来类型、往来户（主档）、币别汇总应收金额（recamount）；
 * 财务应收单计入财务应收金额，暂估应收单计入暂估应收金额
 */
public class InitAsstactRecAmtDetail implements IInitAsstactDetail {

    private final String entity;
    private final long orgId;
    private final String amountField;
    private final BiConsumer<InitAmtPair, BigDecimal> amountSetter;

    public InitAsstactRecAmtDetail(String entity, long orgId) {
        // Only ar_busbill routes recamount into the bizAmt slot; every other entity passed here
        // fills recAmt.
        this(entity, orgId, "recamount", "ar_busbill".equals(entity) ? InitAmtPair::setBizAmt : InitAmtPair::setRecAmt);
    }

    protected InitAsstactRecAmtDetail(String entity, long orgId, String amountField, BiConsumer<InitAmtPair, BigDecimal> amountSetter) {
        this.entity = entity;
        this.orgId = orgId;
        this.amountField = amountField;
        this.amountSetter = amountSetter;
    }

    @Override
    public List<InitEntryInfo> getAsstDetail() {
        // 收款单都是期初单据，没有“期初”字段（InitEdit 打开其列表时也不按 isperiod 过滤）
        QFilter filter = new QFilter("org", "=", orgId);
        if (!"ar_receivedbill".equals(entity)) {
            filter.and(new QFilter("isperiod", "=", Boolean.TRUE));
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "asstacttype,asstact,currency," + amountField, filter.toArray());
        Map<MergeKey, InitAmtPair> amounts = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            // 往来户按主档（masterid）汇总：同一往来户的各版本合为一行
            DynamicObject asstact = bill.getDynamicObject("asstact");
            // A null counterparty gives masterId 0 and goes into the key as null; a reload happens
            // only when masterid is non-zero and differs from the record's own id.
            long masterId = asstact == null ? 0L : asstact.getLong("masterid");
            if (masterId != 0L && masterId != asstact.getLong("id")) {
                // The master is read from cache by id, with the bill's counterparty type string
                // used as the entity name.
                asstact = BusinessDataServiceHelper.loadSingleFromCache(masterId, bill.getString("asstacttype"));
            }
            MergeKey key = new MergeKey(bill.getString("asstacttype"), asstact, bill.getDynamicObject("currency"));
            // A fresh pair per bill lets the setter fill just one slot, and add ignores the other
            // null slots, so bills of 100 and -30 under one key total 70.
            InitAmtPair pair = new InitAmtPair();
            amountSetter.accept(pair, bill.getBigDecimal(amountField));
            amounts.computeIfAbsent(key, k -> new InitAmtPair()).add(pair);
        }
        List<InitEntryInfo> entries = new ArrayList<>(amounts.size());
        amounts.forEach((key, pair) -> entries.add(new InitEntryInfo(key, pair)));
        return entries;
    }
}
