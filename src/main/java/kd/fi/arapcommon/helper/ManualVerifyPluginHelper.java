/*
 * Builds table value setters for the two sides of manual verification by putting a prefix on one
 * shared field list, so both entries take their row values in the same column order.
 */
package kd.fi.arapcommon.helper;

import kd.bos.entity.datamodel.TableValueSetter;

/**
 * 手工核销界面：主方、辅方分录的字段（与查询结果逐行赋值的顺序一致）
 */
public class ManualVerifyPluginHelper {

    /**
     * Row values must be given in this order; "billid" becomes "main_billid" or "asst_billid".
     */
    private static final String[] FIELDS = {"billid", "entryid", "billno", "corebillno", "bizdate", "currency", "quotation",
        "exchangerate", "basecurrency", "material", "materialversion", "modelnum", "assistantattr", "configuredcode",
        "tracknumber", "measureunit", "convertrate", "baseunit", "unitprice", "unverifyqty", "curverifyqty",
        "curverifybaseqty", "unverifyamt", "curverifyamt"};

    public static TableValueSetter getMainBillSetter() {
        return setter("main_");
    }

    public static TableValueSetter getAsstBillSetter() {
        return setter("asst_");
    }

    /**
     * A new array is built on each call, so FIELDS itself is never changed.
     */
    private static TableValueSetter setter(String prefix) {
        String[] fields = new String[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            fields[i] = prefix + FIELDS[i];
        }
        return new TableValueSetter(fields);
    }
}
