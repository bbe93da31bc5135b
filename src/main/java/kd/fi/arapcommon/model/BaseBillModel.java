package kd.fi.arapcommon.model;

/**
 * 单据模型：单据的实体编码及金额、数量相关字段名
 */
public class BaseBillModel {

    public final String ENTITY;
    public final String ENTRY = "entry";
    public final String E_QUANTITY = "e_quantity";
    public final String E_UNITPRICE = "e_unitprice";
    public final String E_TAXUNITPRICE = "e_taxunitprice";
    public final String E_DISCOUNTMODE = "e_discountmode";
    public final String E_DISCOUNTRATE = "e_discountrate";
    public final String E_DISCOUNTAMOUNT = "e_discountamount";
    public final String E_ISPRESENT = "e_ispresent";
    public final String HEAD_ISINCLUDETAX = "isincludetax";

    public BaseBillModel(String entity) {
        this.ENTITY = entity;
    }
}
