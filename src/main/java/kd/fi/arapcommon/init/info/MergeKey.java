/*
 * Grouping key for opening detail lines. Two keys are equal when their asst types match and the
 * primary keys of their partners and currencies match, so separately loaded objects for the same
 * records group together.
 */
package kd.fi.arapcommon.init.info;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 期初明细的汇总维度：往来类型、往来户、币别（往来户与币别按主键比较）
 */
public class MergeKey {

    private final String asstActType;
    private final DynamicObject asst;
    private final DynamicObject currency;

    public MergeKey(String asstActType, DynamicObject asst, DynamicObject currency) {
        this.asstActType = asstActType;
        this.asst = asst;
        this.currency = currency;
    }

    public String getAsstActType() {
        return asstActType;
    }

    public DynamicObject getAsst() {
        return asst;
    }

    public DynamicObject getCurrency() {
        return currency;
    }

    private static Object pk(DynamicObject obj) {
        // Null objects map to a null key, so two keys that both lack a partner or a currency are
        // equal on that part.
        return obj == null ? null : obj.getPkValue();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof MergeKey)) {
            return false;
        }
        MergeKey key = (MergeKey) other;
        return Objects.equals(asstActType, key.asstActType) && Objects.equals(pk(asst), pk(key.asst))
            && Objects.equals(pk(currency), pk(key.currency));
    }

    @Override
    public int hashCode() {
        // Hashes the same three values that equals compares, so the key works in hash maps.
        return Objects.hash(asstActType, pk(asst), pk(currency));
    }
}
