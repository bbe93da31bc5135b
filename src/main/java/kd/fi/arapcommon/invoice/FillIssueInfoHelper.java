/*
 * Fills invoice issue fields. Seller details come from the settlement organisation, and buyer
 * details come from the partner record named by asstact and asstacttype, including a default bank
 * account. Each field goes through set, which overwrites a value only when cover is true or the
 * current value is blank.
 */
package kd.fi.arapcommon.invoice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 开票信息填充：销方取结算组织的开票信息，购方取往来户（客户/供应商）的税号、地址电话和银行账户
 */
public class FillIssueInfoHelper {

    /**
     * @param cover 是否覆盖单据上已有的开票信息
     */
    public static void fillInfo(boolean cover, ExtendedDataEntity[] entities) {
        for (ExtendedDataEntity entity : entities) {
            fillInfo(cover, entity.getDataEntity());
        }
    }

    /** 只补空的开票信息 */
    public static void fillInfo(DynamicObject invoice) {
        fillInfo(false, invoice);
    }

    private static void fillInfo(boolean cover, DynamicObject invoice) {
        DynamicObject org = invoice.getDynamicObject("org");
        if (org != null) {
            set(cover, invoice, "seller", org);
            set(cover, invoice, "sellertin", org.get("ftaxregnum"));
            set(cover, invoice, "selleraddr", org.get("faddress"));
            set(cover, invoice, "sellertel", org.get("phone"));
            set(cover, invoice, "sellerbank", org.get("depositbank"));
            set(cover, invoice, "selleracct", org.get("bankaccount"));
        }
        DynamicObject asstact = invoice.getDynamicObject("asstact");
        String asstactType = invoice.getString("asstacttype");
        // The buyer fields are left as they are when there is no partner, no partner type, or when
        // the partner is a user. asstacttype serves as the entity name to load from.
        if (asstact == null || asstactType.isEmpty() || "bos_user".equals(asstactType)) {
            return;
        }
        DynamicObject partner = BusinessDataServiceHelper.loadSingleFromCache(asstact.getPkValue(), asstactType);
        if (partner == null) {
            return;
        }
        set(cover, invoice, "buyer", partner);
        set(cover, invoice, "buyertin", partner.get("tx_register_no"));
        set(cover, invoice, "buyeraddr", partner.get("bizpartner_address"));
        set(cover, invoice, "buyertel", partner.get("bizpartner_phone"));
        DynamicObjectCollection banks = partner.getDynamicObjectCollection("entry_bank");
        DynamicObject bank = banks.isEmpty() ? null : banks.get(0);
        // Starts with the first bank row and moves to each row flagged as default, so the last
        // flagged row wins; with no rows, no bank fields are set.
        for (DynamicObject row : banks) {
            if (row.getBoolean("isdefault_bank")) {
                bank = row;
            }
        }
        if (bank != null) {
            set(cover, invoice, "buyerbank", bank.get("bank.name"));
            set(cover, invoice, "buyeracct", bank.get("bankaccount"));
        }
    }

    private static void set(boolean cover, DynamicObject invoice, String field, Object value) {
        // Whitespace-only values count as blank, so "  " is replaced even when cover is false.
        if (cover || invoice.getString(field).trim().isEmpty()) {
            invoice.set(field, value);
        }
    }
}
