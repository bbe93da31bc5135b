/*
 * Carries out manual verification between a main and an asst side. Each main row is paired, in
 * order, with asst rows sharing its material key, and each pair takes matching parts of both rows'
 * quantities and amounts. The parts are written back onto loaded bill entries and one
 * ar_verifyrecord is built per pair. Bills are cached by entity and id, so several rows of one
 * bill edit a single object. All bills are saved before the records, whose keys are then handed
 * back through the parameter.
 */
package kd.fi.ar.mservice.verify;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.util.DateUtils;
import kd.fi.arapcommon.helper.PrecisionHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.service.IManualVerifyService;
import kd.fi.arapcommon.vo.ManualVerifyParam;

/**
 * 手工核销服务：主方各行按物料（物料、版本、辅助属性、配置号、跟踪号相同）依次与辅方行配对核销，
 * 每一对生成一条核销记录（ar_verifyrecord），并回写双方单据分录的未核销/已核销数量与金额；完全核销时双方所选行全部核销。
 */
public class ManualVerifyService implements IManualVerifyService {

    /** 单据实体及其分录、未核销数量、已核销数量、未核销金额、已核销金额字段（收入确认单还有未核销基本数量、换算率） */
    static final String[] SALOUT = {"im_saloutbill", "billentry", "unverifyqty", "verifiedqty", null, "verifiedamt"};
    /**
     * REVCFM carries two entries beyond SALOUT's six, which writeBack detects by length to
     * recompute the unverified base quantity; SALOUT's null unverified-amount slot makes writeBack
     * skip amount reduction.
     */
    static final String[] REVCFM = {"ar_revcfmbill", "entry", "e_unverifyqty", "e_verifiedqty", "e_unverifyamt", "e_verifiedamt",
        "e_unverifybaseqty", "e_unitcoefficient"};

    private final String verifyRelation;
    private final String[] main;
    private final String[] asst;

    public ManualVerifyService(String verifyRelation, String[] main, String[] asst) {
        this.verifyRelation = verifyRelation;
        this.main = main;
        this.asst = asst;
    }

    @Override
    public void manualVerify(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualVerifyParam param) {
        Map<Object, DynamicObject> bills = new LinkedHashMap<>();
        // Asst sides are built once, so their remaining quantities carry over from one main row to
        // the next.
        Side[] asstSides = new Side[asstRows.length];
        for (int j = 0; j < asstRows.length; j++) {
            asstSides[j] = new Side(asstRows[j], "asst_");
        }
        List<DynamicObject> records = new ArrayList<>();
        for (DynamicObject mainRow : mainRows) {
            Side m = new Side(mainRow, "main_");
            for (Side a : asstSides) {
                // Once the main row is used up, later asst rows are not visited.
                if (m.baseQty.signum() == 0) {
                    break;
                }
                if (a.baseQty.signum() == 0 || !m.materialKey.equals(a.materialKey)) {
                    continue;
                }
                // A pair takes the smaller absolute base quantity, e.g. main 10 against asst rows
                // 6 then 8 gives pairs of 6 and 4, leaving the second asst row 4 for later main
                // rows.
                BigDecimal pair = m.baseQty.abs().min(a.baseQty.abs());
                // With full verification each side takes all it has left instead, e.g. main 10
                // against asst 6 yields one record of 10 and 6, and neither row pairs again.
                BigDecimal[] mainPart = m.take(param.isAllVerify() ? m.baseQty.abs() : pair);
                BigDecimal[] asstPart = a.take(param.isAllVerify() ? a.baseQty.abs() : pair);
                writeBack(bills, main, m, mainPart);
                writeBack(bills, asst, a, asstPart);
                records.add(record(param, m, mainPart, a, asstPart));
            }
        }
        // Record keys are read only after the records' own save.
        SaveServiceHelper.save(bills.values().toArray(new DynamicObject[0]));
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        for (DynamicObject record : records) {
            param.getRecordPks().add(record.getPkValue());
        }
    }

    /**
     * Builds one record without saving it: the main row and main part go on the header, and the
     * asst row and asst part go on a single entry row; parts are ordered quantity, base quantity,
     * amount.
     */
    private DynamicObject record(ManualVerifyParam param, Side m, BigDecimal[] mainPart, Side a, BigDecimal[] asstPart) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("ar_verifyrecord");
        record.set("org", param.getOrgId());
        record.set("asstact", param.getSupplierId());
        record.set("verifyrelation", verifyRelation);
        record.set("verifydate", DateUtils.truncate(new Date()));
        record.set("billtype", main[0]);
        record.set("billid", m.row.get("main_billid"));
        record.set("billno", m.row.get("main_billno"));
        record.set("billentryid", m.row.get("main_entryid"));
        record.set("material", m.row.get("main_material"));
        record.set("verifyqty", mainPart[0]);
        record.set("verifybaseqty", mainPart[1]);
        record.set("verifyamount", mainPart[2]);
        DynamicObject entry = record.getDynamicObjectCollection("entry").addNew();
        entry.set("e_billtype", asst[0]);
        entry.set("e_billid", a.row.get("asst_billid"));
        entry.set("e_billno", a.row.get("asst_billno"));
        entry.set("e_billentryid", a.row.get("asst_entryid"));
        entry.set("e_verifyqty", asstPart[0]);
        entry.set("e_verifybaseqty", asstPart[1]);
        entry.set("e_verifyamount", asstPart[2]);
        return record;
    }

    /** 回写单据分录：未核销数量（金额）减少、已核销数量（金额）增加；收入确认单同时更新表头未核销金额与核销状态 */
    private void writeBack(Map<Object, DynamicObject> bills, String[] fields, Side side, BigDecimal[] part) {
        String entity = fields[0];
        Object billId = side.row.get(side.prefix + "billid");
        // The key joins entity and id, so main and asst rows from one bill, as with SALSELF, share
        // one loaded object and their write-backs accumulate.
        DynamicObject bill = bills.computeIfAbsent(entity + "#" + billId, k -> BusinessDataServiceHelper.loadSingle(billId, entity));
        DynamicObjectCollection entries = bill.getDynamicObjectCollection(fields[1]);
        Object entryId = side.row.get(side.prefix + "entryid");
        for (DynamicObject entry : entries) {
            if (String.valueOf(entry.getPkValue()).equals(String.valueOf(entryId))) {
                entry.set(fields[2], entry.getBigDecimal(fields[2]).subtract(part[0]));
                entry.set(fields[3], entry.getBigDecimal(fields[3]).add(part[0]));
                if (fields.length > 6) { // 未核销基本数量 = 换算率 × 未核销数量，如 RevCfmBillEdit
                    // e.g. coefficient 2 and unverified quantity 3 give base quantity 6.
                    entry.set(fields[6], entry.getBigDecimal(fields[7]).multiply(entry.getBigDecimal(fields[2])));
                }
                if (fields[4] != null) {
                    entry.set(fields[4], entry.getBigDecimal(fields[4]).subtract(part[2]));
                    bill.set("unverifyamt", bill.getBigDecimal("unverifyamt").subtract(part[2])); // 表头未核销金额随分录减少
                }
                entry.set(fields[5], entry.getBigDecimal(fields[5]).add(part[2]));
            }
        }
        // Status counts every entry: all unverified quantities zero gives verified, else any
        // nonzero verified quantity gives partverify, else unverify; a bill with no entries reads
        // as verified.
        if (bill.containsProperty("verifystatus")) {
            boolean anyVerified = false;
            boolean allVerified = true;
            for (DynamicObject entry : entries) {
                anyVerified |= entry.getBigDecimal(fields[3]).signum() != 0;
                allVerified &= entry.getBigDecimal(fields[2]).signum() == 0;
            }
            bill.set("verifystatus", allVerified ? "verified" : anyVerified ? "partverify" : "unverify");
        }
    }

    /** 一方的一行：本次核销的基本数量、数量与金额，逐对扣减 */
    private static final class Side {
        private final DynamicObject row;
        private final String prefix;
        /**
         * Five values joined by '|', each a referenced object's key, a plain value, or empty for
         * null, so rows pair only when all five agree.
         */
        private final String materialKey;
        private BigDecimal baseQty;
        private BigDecimal qty;
        private BigDecimal amt;

        Side(DynamicObject row, String prefix) {
            this.row = row;
            this.prefix = prefix;
            StringBuilder key = new StringBuilder();
            for (String f : new String[] {"material", "materialversion", "assistantattr", "configuredcode", "tracknumber"}) {
                Object v = row.get(prefix + f);
                key.append(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v == null ? "" : v).append('|');
            }
            this.materialKey = key.toString();
            // 基本数量按基本单位精度舍入，与界面核销结果明细的比较一致
            this.baseQty = UnitConvertHelper.getBaseunitqty(row.getBigDecimal(prefix + "curverifybaseqty"), BigDecimal.ONE, row.getDynamicObject(prefix + "baseunit"));
            this.qty = row.getBigDecimal(prefix + "curverifyqty");
            this.amt = row.getBigDecimal(prefix + "curverifyamt");
        }

        /** 取出一对核销的基本数量（不带符号）：返回带本方符号的数量、基本数量、金额；取完时带走余数 */
        BigDecimal[] take(BigDecimal pairBase) {
            // pairBase is unsigned, so it takes the sign of what is left, e.g. remaining -5 and
            // pairBase 5 give -5.
            BigDecimal base = baseQty.signum() < 0 ? pairBase.negate() : pairBase;
            BigDecimal[] part;
            // Taking all that is left hands over the whole remaining quantity and amount, so
            // rounding leftovers end up in the last part.
            if (base.compareTo(baseQty) == 0) {
                part = new BigDecimal[] {qty, baseQty, amt};
            } else {
                // A partial take scales quantity and amount by base over remaining, e.g. with
                // two-decimal amounts, 1 of 3 from 100.00 gives 33.33, 1 of 2 from 66.67 gives
                // 33.34, and the last take gets 33.33.
                BigDecimal ratio = base.divide(baseQty, 10, RoundingMode.HALF_UP);
                part = new BigDecimal[] {qty.multiply(ratio).setScale(UnitConvertHelper.getPrecision(row.getDynamicObject(prefix + "measureunit")), RoundingMode.HALF_UP), base,
                    amt.multiply(ratio).setScale(PrecisionHelper.getAmtPrecision(row.getDynamicObject(prefix + "currency")), RoundingMode.HALF_UP)};
            }
            qty = qty.subtract(part[0]);
            baseQty = baseQty.subtract(part[1]);
            amt = amt.subtract(part[2]);
            return part;
        }
    }
}
