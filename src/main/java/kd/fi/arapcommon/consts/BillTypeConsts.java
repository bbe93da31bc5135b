package kd.fi.arapcommon.consts;

/**
 * 预置单据类型（bos_billtype）的主键
 */
public class BillTypeConsts {
    /** 财务应收单：其他应收（往来户为人员） */
    public static final long ARFIN_OTR = 710L;
    /** 财务应收单：借款应收（arfin_borrowar_BT_S） */
    public static final long ARFIN_BORROW = 711L;
}
