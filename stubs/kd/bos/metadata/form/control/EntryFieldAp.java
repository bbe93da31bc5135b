// Stand-in for the platform's kd.bos.metadata.form.control.EntryFieldAp: the look of an entry field; createColumns
// gives its grid column as the client takes it.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.metadata.entity.commonfield.Field;

/**
 * Most of the setters store their value for createColumns, but setFieldTextAlign, setTextAlign,
 * setAlignSelf and setQuickAddNew ignore their argument in this stub, whereas the platform's
 * control keeps these settings.
 */
public class EntryFieldAp {
    private String key;
    private LocaleString name;
    private LocaleString width;
    private String lock;
    private Tips ctlTips;
    private Field field;

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setFieldTextAlign(String align) {
    }

    public void setTextAlign(String align) {
    }

    public void setAlignSelf(String align) {
    }

    public void setQuickAddNew(boolean quickAddNew) {
    }

    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public List<Map<String, Object>> createColumns() {
        Map<String, Object> col = new LinkedHashMap<>();
        col.put("dataIndex", key);
        col.put("header", name == null ? null : name.getLocaleValue());
        col.put("width", width == null ? null : width.getLocaleValue());
        if (lock != null && !lock.isEmpty()) {
            col.put("lock", lock);
        }
        if (ctlTips != null && ctlTips.getContent() != null) {
            col.put("tips", ctlTips.getContent().getLocaleValue());
        }
        if (field != null) {
            col.putAll(field.columnSettings());
        }
        List<Map<String, Object>> cols = new ArrayList<>();
        cols.add(col);
        return cols;
    }
}
