// Stand-in for the platform's kd.bos.algo.JoinDataSet: two DataSets joined on pairs of equal fields.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.orm.query.QFilter;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    /** The fields kept of each side; a right field may be an expression of + - * / with an alias ("1.0*a/b rate"). */
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        List<Row> rows = new ArrayList<>();
        for (Row l : left) {
            Row match = null;
            for (Row r : right) {
                if (on.stream().allMatch(p -> QFilter.compare(l.get(p[0]), r.get(p[1])) == 0 && l.get(p[0]) != null)) {
                    match = r;
                    // Only the first matching right row is kept, so each left row yields at most
                    // one result row, unlike the platform's join, which yields a row for each
                    // matching pair.
                    break;
                }
            }
            if (match == null && type == JoinType.INNER) {
                continue;
            }
            Map<String, Object> values = new LinkedHashMap<>();
            for (String f : leftFields) {
                values.put(f, l.get(f));
            }
            for (String f : rightFields) {
                String[] exprAlias = f.trim().split("\\s+");
                String alias = exprAlias[exprAlias.length - 1];
                values.put(alias, match == null ? null : eval(exprAlias[0], match));
            }
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }

    /** Evaluates a + - * / expression of numbers and fields, * and / first; a null field or a zero divisor gives null. */
    static Object eval(String expr, Row row) {
        if (!expr.matches(".*[-+*/].*")) {
            return row.get(expr);
        }
        String[] terms = expr.split("(?=[-+])|(?<=[-+])");
        BigDecimal sum = null;
        char op = '+';
        for (String term : terms) {
            if ("+".equals(term) || "-".equals(term)) {
                op = term.charAt(0);
                continue;
            }
            BigDecimal value = product(term, row);
            if (value == null) {
                return null;
            }
            sum = sum == null ? value : op == '+' ? sum.add(value) : sum.subtract(value);
        }
        return sum;
    }

    private static BigDecimal product(String term, Row row) {
        String[] parts = term.split("(?=[*/])|(?<=[*/])");
        BigDecimal result = null;
        char op = '*';
        for (String part : parts) {
            if ("*".equals(part) || "/".equals(part)) {
                op = part.charAt(0);
                continue;
            }
            BigDecimal v = part.matches("[0-9.]+") ? new BigDecimal(part) : row.getBigDecimal(part);
            if (v == null || (op == '/' && v.signum() == 0)) {
                return null;
            }
            result = result == null ? v : op == '*' ? result.multiply(v) : result.divide(v, MathContext.DECIMAL64);
        }
        return Objects.requireNonNull(result);
    }
}
