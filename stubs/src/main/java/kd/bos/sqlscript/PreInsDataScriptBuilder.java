// Stand-in for the host platform (kd.bos): builds the script that puts a table's selected rows into a
// database again: first a DELETE of each row (by the table's primary key, or by all its values when it
// has none), then an INSERT of each, one statement a line, values written as literals:
//   DELETE FROM T_X_U WHERE FID = 1;
//   INSERT INTO T_X_U (FID,FDATAID,FORGID) VALUES (1,100,'x');
package kd.bos.sqlscript;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

public class PreInsDataScriptBuilder {

    /**
     * The script of the rows of tableName that meet where (SQL text, "?" taking params; empty: all
     * rows), with the columns of selectFields ("a,b,c"), in orderBy order when one is given. The map
     * holds "sql" (the script, "" when no row matches) and "count" (the rows written).
     */
    public Map<String, Object> genInsertSQLScript(DBRoute route, String tableName, String selectFields, String where,
                                                  String orderBy, Object[] params) {
        String table = tableName.toUpperCase(Locale.ROOT);
        SqlBuilder select = new SqlBuilder().append("SELECT " + selectFields + " FROM " + table);
        if (where != null && !where.trim().isEmpty()) {
            select.append(" WHERE " + where, params);
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            select.append(" ORDER BY " + orderBy);
        }
        Set<String> keys = primaryKey(route, table);
        List<String> deletes = new ArrayList<>();
        List<String> inserts = new ArrayList<>();
        DB.query(route, select, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            List<String> columns = new ArrayList<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                columns.add(meta.getColumnName(i).toUpperCase(Locale.ROOT));
            }
            boolean byKey = !keys.isEmpty() && columns.containsAll(keys);
            while (rs.next()) {
                List<String> values = new ArrayList<>();
                List<String> conditions = new ArrayList<>();
                for (int i = 1; i <= columns.size(); i++) {
                    String literal = literal(rs.getObject(i));
                    values.add(literal);
                    if (!byKey || keys.contains(columns.get(i - 1))) {
                        conditions.add(columns.get(i - 1) + ("NULL".equals(literal) ? " IS NULL" : " = " + literal));
                    }
                }
                deletes.add("DELETE FROM " + table + " WHERE " + String.join(" AND ", conditions) + ";");
                inserts.add("INSERT INTO " + table + " (" + String.join(",", columns) + ") VALUES (" + String.join(",", values) + ");");
            }
            return null;
        });
        List<String> lines = new ArrayList<>(deletes);
        lines.addAll(inserts);
        Map<String, Object> result = new HashMap<>(4);
        result.put("sql", String.join("\r\n", lines));
        result.put("count", inserts.size());
        return result;
    }

    private static Set<String> primaryKey(DBRoute route, String table) {
        SqlBuilder sql = new SqlBuilder().append("SELECT K.COLUMN_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS C"
                + " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE K ON K.CONSTRAINT_NAME = C.CONSTRAINT_NAME"
                + " AND K.TABLE_NAME = C.TABLE_NAME AND K.TABLE_SCHEMA = C.TABLE_SCHEMA"
                + " WHERE C.CONSTRAINT_TYPE = 'PRIMARY KEY' AND UPPER(C.TABLE_NAME) = ?", table);
        return DB.query(route, sql, rs -> {
            Set<String> keys = new HashSet<>();
            while (rs.next()) {
                keys.add(rs.getString(1).toUpperCase(Locale.ROOT));
            }
            return keys;
        });
    }

    /** A value as an SQL literal. */
    public static String literal(Object v) {
        if (v == null) {
            return "NULL";
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Number) {
            return v.toString();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "TRUE" : "FALSE";
        }
        if (v instanceof java.sql.Time) {
            return "TIME '" + v + "'";
        }
        if (v instanceof java.sql.Date) {
            return "DATE '" + v + "'";
        }
        if (v instanceof Timestamp || v instanceof java.util.Date) {
            return "TIMESTAMP '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(v) + "'";
        }
        if (v instanceof java.time.temporal.TemporalAccessor) {
            return "TIMESTAMP '" + v.toString().replace('T', ' ') + "'";
        }
        if (v instanceof byte[]) {
            StringBuilder hex = new StringBuilder("X'");
            for (byte b : (byte[]) v) {
                hex.append(String.format("%02X", b));
            }
            return hex.append('\'').toString();
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }
}
