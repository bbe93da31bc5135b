/*
 * Pairs each invoice kind's bill value and display name with its invoice type code. The static
 * lookups convert in both directions by a linear search over the constants.
 */
package kd.fi.arapcommon.enums;

/**
 * 开票类型：单据上的取值、名称与发票类型编码（bd_invoicetype.number）
 */
public enum InvoiceType {
    ELE("ELE", "增值税电子普通发票", "1"),
    SE("SE", "增值税电子专用发票", "2"),
    GE("GE", "增值税普通发票", "3"),
    SP("SP", "增值税专用发票", "4"),
    NOELETIC("NOELETIC", "数电普通发票", "26"),
    MAELETIC("MAELETIC", "数电专用发票", "27"),
    /**
     * OTHER uses the same string as both its value and its code.
     */
    OTHER("OTHER", "其他发票", "OTHER");

    private final String value;
    private final String name;
    private final String typeNo;

    InvoiceType(String value, String name, String typeNo) {
        this.value = value;
        this.name = name;
        this.typeNo = typeNo;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** 取值对应的发票类型编码，未知取值为 null */
    public static String getTypeNo(String value) {
        // Both lookups compare with equals on the constant's own string, so a null argument
        // matches nothing and returns null.
        for (InvoiceType type : values()) {
            if (type.value.equals(value)) {
                return type.typeNo;
            }
        }
        return null;
    }

    /** 发票类型编码对应的取值，未知编码为 null */
    public static String getValue(String typeNo) {
        for (InvoiceType type : values()) {
            if (type.typeNo.equals(typeNo)) {
                return type.value;
            }
        }
        return null;
    }
}
