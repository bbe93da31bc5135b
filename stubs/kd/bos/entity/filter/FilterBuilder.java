// Stand-in for the platform's kd.bos.entity.filter.FilterBuilder: parses a filter grid's rows against the entity
// (each field must exist, each comparison be known) into a QFilter and a readable description; with ignoreEmpty a row
// that compares with no value is left out.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.formula.excel.FormulaException;
import kd.bos.host.Json;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private static final List<String> COMPARES = Arrays.asList("=", "<>", ">", ">=", "<", "<=", "in", "not in", "like", "is null", "is not null");
    private final MainEntityType type;
    private final FilterCondition condition;
    private boolean ignoreEmpty;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.type = type;
        this.condition = condition;
    }

    public FilterBuilder(MainEntityType type, FilterCondition condition, boolean ignoreEmpty) {
        this(type, condition);
        this.ignoreEmpty = ignoreEmpty;
    }

    /** [0] the filter as text, [1] its description by field captions. */
    public String[] buildFilterScript() {
        List<String> script = new ArrayList<>();
        List<String> desc = new ArrayList<>();
        String logic = "";
        for (SimpleFilterRow row : rows()) {
            IDataEntityProperty prop = check(row);
            String values = row.getValue().isEmpty() ? "" : " " + (row.getValue().size() == 1 ? row.getValue().get(0) : row.getValue()); // is null: none
            script.add(logic + row.getFieldName() + " " + row.getCompareType() + values);
            String caption = prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().getLocaleValue();
            desc.add(logic + caption + " " + row.getCompareType() + values);
            logic = "1".equals(row.getLogic()) ? " or " : " and ";
        }
        return new String[] {String.join("", script), String.join("", desc)};
    }

    public void buildFilter(boolean includeAll) {
        qFilter = null;
        QFilter group = null; // rows joined by and; a row's or ends its group (and binds first)
        for (SimpleFilterRow row : rows()) {
            IDataEntityProperty prop = check(row);
            String cp = row.getCompareType().trim().toLowerCase();
            List<Object> values = new ArrayList<>(); // the grid's values as the field holds them ("1000" of an amount, "2024-01-01" of a date)
            row.getValue().forEach(v -> values.add(prop instanceof MulBasedataProp ? v : Json.typed(Json.toValue(v, null), prop)));
            Object value = cp.endsWith("in") ? values : values.isEmpty() ? null : values.get(0);
            String first = row.getFieldName().split("\\.")[0]; // the grid names an entry's field bare (e_material): the query reads it on its entry's rows
            QFilter f = new QFilter(type.isEntry(first) || type.getProperty(first) != null ? row.getFieldName() : prop.getParent().getName() + "." + row.getFieldName(), cp, value);
            if (!ignoreEmpty || !values.isEmpty() || cp.startsWith("is ")) { // ignoreEmpty: a row that compares with no value is left out
                group = group == null ? f : group.and(f);
            }
            if ("1".equals(row.getLogic()) && group != null) {
                qFilter = qFilter == null ? group : qFilter.or(group);
                group = null;
            }
        }
        qFilter = qFilter == null ? group : qFilter.or(group);
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    private List<SimpleFilterRow> rows() {
        return condition == null ? new ArrayList<>() : condition.getFilterRow();
    }

    private IDataEntityProperty check(SimpleFilterRow row) {
        String field = row.getFieldName() == null ? "" : row.getFieldName();
        String[] path = field.split("\\.");
        IDataEntityProperty prop = path.length > 1 && type.isEntry(path[0]) ? type.getEntryType(path[0]).getProperty(path[1])
            : type.findProperty(path[0]); // an entry's field: that field of the entry's rows
        if (prop == null) {
            throw new FormulaException("字段“" + field + "”不存在于" + type.getName());
        }
        if (row.getCompareType() == null || !COMPARES.contains(row.getCompareType().trim().toLowerCase())) {
            throw new FormulaException("不支持的比较符：" + row.getCompareType());
        }
        return prop;
    }
}
