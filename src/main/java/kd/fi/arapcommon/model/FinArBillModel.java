/*
 * Field key constants for the AR finance bill's local-currency amounts and header flags, bound to
 * the entry named "entry".
 */
package kd.fi.arapcommon.model;

/**
 * 财务应收单模型：本位币金额相关字段名
 */
public class FinArBillModel extends BillModel {

    public final String E_TAXLOCALAMT = "e_taxlocalamt";
    public final String E_LOCALAMT = "e_localamt";
    /**
     * The constant name and the key differ: E_PRICETAXTOTALLOC maps to "e_reclocalamt", the field
     * that EditInBulkService recomputes for the last row of each group.
     */
    public final String E_PRICETAXTOTALLOC = "e_reclocalamt";
    public final String E_ADJUSTLOCALAMT = "e_adjustlocalamt";
    public final String E_UNSETTLELOCALAMT = "e_unsettlelocalamt";
    public final String E_SETTLEDLOCALAMT = "e_settledlocalamt";
    public final String E_UNINVOICEDLOCAMT = "e_uninvoicedlocalamt";
    public final String E_INVOICEDLOCAMT = "e_invoicedlocalamt";
    public final String HEAD_ISFX = "isfx";
    public final String HEAD_ISFXLOCAL = "isfxlocal";
    public final String HEAD_ISFXPRICETAXTOTAL = "isfxpricetaxtotal";
    public final String HEAD_TAXLOCAMT = "taxlocamt";
    public final String HEAD_LOCALAMT = "localamt";
    public final String HEAD_PRICETAXTOTALLOC = "reclocalamt";
    public final String HEAD_UNSETTLELOCALAMT = "unsettlelocalamt";
    public final String HEAD_UNINVOICEDLOCALAMT = "uninvoicedlocalamt";

    /**
     * Passes "entry" so that getEntry returns the entry these keys belong to.
     */
    public FinArBillModel() {
        super("entry");
    }
}
