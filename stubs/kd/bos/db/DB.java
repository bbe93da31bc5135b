// Stand-in for the platform's kd.bos.db.DB: runs SQL for real with the H2 engine over the store's tables. Each
// entity whose metadata file names a "table" becomes that table, with a column for each field that names a "column"
// (a base-data field's column holds the referred object's id).
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Metadata;
import kd.bos.host.Store;

public class DB {
    /**
     * Here algoKey and route are ignored: each call builds a fresh in-memory H2 database from the
     * store's current objects and runs the SQL there, whereas the platform runs it on the database
     * the route names.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:")) {
            Map<String, String> labels = new LinkedHashMap<>();
            for (String entity : Store.entities()) {
                JSONObject metadata = Metadata.of(entity);
                if (metadata.containsKey("table")) {
                    for (String column : copyTable(conn, entity, metadata)) {
                        labels.put(column.toUpperCase(), column);
                    }
                }
            }
            List<Row> rows = new ArrayList<>();
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql.trim().replaceAll(";$", ""))) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        values.put(labels.getOrDefault(md.getColumnLabel(i), md.getColumnLabel(i)), rs.getObject(i));
                    }
                    rows.add(new Row(values));
                }
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }

    /** Creates the entity's table and fills it; returns its columns. */
    private static java.util.Collection<String> copyTable(Connection conn, String entity, JSONObject metadata) throws SQLException {
        Map<String, String> columns = new LinkedHashMap<>();
        JSONObject fields = metadata.getJSONObject("fields");
        for (String field : fields.keySet()) {
            String column = fields.getJSONObject(field).getString("column");
            if (column != null) {
                columns.put(field, column);
            }
        }
        List<Object[]> rows = new ArrayList<>();
        String[] types = new String[columns.size()];
        for (DynamicObject obj : Store.table(entity).values()) {
            Object[] row = new Object[columns.size()];
            int i = 0;
            for (String field : columns.keySet()) {
                Object value = "id".equals(field) ? obj.getPkValue() : obj.get(field);
                value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
                value = value instanceof java.util.Date ? new java.sql.Timestamp(((java.util.Date) value).getTime()) : value;
                // A column's type here comes from its first non-null value, and a column with no
                // values at all becomes varchar; the platform's tables have fixed declared types.
                if (value != null && types[i] == null) {
                    types[i] = value instanceof Long || value instanceof Integer ? "bigint" : value instanceof Number ? "decimal(23,10)"
                        : value instanceof Boolean ? "boolean" : value instanceof java.sql.Timestamp ? "timestamp" : "varchar";
                }
                row[i++] = value;
            }
            rows.add(row);
        }
        List<String> defs = new ArrayList<>();
        int i = 0;
        for (String column : columns.values()) {
            defs.add(column + " " + (types[i] == null ? "varchar" : types[i]));
            i++;
        }
        String table = metadata.getString("table");
        try (Statement st = conn.createStatement()) {
            st.execute("create table " + table + " (" + String.join(", ", defs) + ")");
        }
        String marks = String.join(",", java.util.Collections.nCopies(columns.size(), "?"));
        try (PreparedStatement ps = conn.prepareStatement("insert into " + table + " values (" + marks + ")")) {
            for (Object[] row : rows) {
                for (int c = 0; c < row.length; c++) {
                    ps.setObject(c + 1, row[c]);
                }
                ps.executeUpdate();
            }
        }
        return columns.values();
    }
}
