/*
 * Immutable, serializable holder for one preset list filter: the field, the value to match, its
 * display text and the field caption; it only carries data.
 */
package kd.fi.ar.formplugin.info;

import java.io.Serializable;

/**
 * 打开列表时预置的过滤条件：字段、值、显示文本、字段标题
 */
public class FilterColumnInfo implements Serializable {

    /**
     * A fixed version id keeps serialized copies readable while the class itself stays unchanged.
     */
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private final Object value;
    private final String text;
    private final String caption;

    public FilterColumnInfo(String fieldName, Object value, String text, String caption) {
        this.fieldName = fieldName;
        this.value = value;
        this.text = text;
        this.caption = caption;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object getValue() {
        return value;
    }

    public String getText() {
        return text;
    }

    public String getCaption() {
        return caption;
    }
}
