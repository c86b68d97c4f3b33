// Stand-in for the host platform (kd.bos): the database. Ids come from the id generator; SQL runs on one
// H2 in-memory database (jdbc:h2:mem:hrcc) whatever the route. A script db/schema.sql on the class path,
// if there is one, runs when the database is first opened.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.ID;

public class DB {

    static final String URL = "jdbc:h2:mem:hrcc;DB_CLOSE_DELAY=-1";
    private static boolean initialised;

    public static long[] genLongIds(String tableName, int count) {
        return ID.genLongIds(count);
    }

    /** A new connection to the database; the caller closes it. */
    static synchronized Connection connection() throws SQLException {
        Connection con = DriverManager.getConnection(URL);
        if (!initialised) {
            initialised = true;
            try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("db/schema.sql")) {
                if (in != null) {
                    try (java.sql.Statement st = con.createStatement()) {
                        st.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    }
                }
            } catch (IOException e) {
                throw new SQLException("db/schema.sql not readable", e);
            }
        }
        return con;
    }

    /** Runs a query and hands its rows to the handler. */
    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSql(), sql.getParams(), handler);
    }

    private static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection con = connection(); PreparedStatement st = prepare(con, sql, params); ResultSet rs = st.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw failed(route, sql, e);
        }
    }

    /** Runs SQL that changes data or tables; the text may hold several statements ending in ";". */
    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSql(), sql.getParams());
    }

    private static boolean execute(DBRoute route, String sql, Object[] params) {
        try (Connection con = connection(); PreparedStatement st = prepare(con, sql, params)) {
            return st.execute();
        } catch (SQLException e) {
            throw failed(route, sql, e);
        }
    }

    /** Whether the table exists; the name is compared without regard to case. */
    public static boolean exitsTable(DBRoute route, String tableName) {
        try (Connection con = connection()) {
            return storedName(con.getMetaData(), tableName) != null;
        } catch (SQLException e) {
            throw failed(route, tableName, e);
        }
    }

    /** The columns of the table, in their order, as the database names them. */
    public static List<String> getColumnNames(DBRoute route, String tableName) {
        try (Connection con = connection()) {
            return columnNames(con.getMetaData(), tableName);
        } catch (SQLException e) {
            throw failed(route, tableName, e);
        }
    }

    /** The table's name as stored, found without regard to case; null when there is no such table. */
    static String storedName(DatabaseMetaData meta, String tableName) throws SQLException {
        try (ResultSet rs = meta.getTables(null, null, null, null)) {
            while (rs.next()) {
                String name = rs.getString("TABLE_NAME");
                if (name.equalsIgnoreCase(tableName) && !"INFORMATION_SCHEMA".equalsIgnoreCase(rs.getString("TABLE_SCHEM"))) {
                    return name;
                }
            }
        }
        return null;
    }

    static List<String> columnNames(DatabaseMetaData meta, String tableName) throws SQLException {
        List<String> names = new ArrayList<>();
        String stored = storedName(meta, tableName);
        if (stored == null) {
            return names;
        }
        try (ResultSet rs = meta.getColumns(null, null, stored, null)) {
            while (rs.next()) {
                names.add(rs.getString("COLUMN_NAME"));
            }
        }
        return names;
    }

    private static PreparedStatement prepare(Connection con, String sql, Object[] params) throws SQLException {
        PreparedStatement st = con.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            st.setObject(i + 1, params[i]);
        }
        return st;
    }

    private static KDException failed(DBRoute route, String sql, Exception e) {
        return new KDException(e, new ErrorCode("DBError", "sql failed on route " + route + ": " + sql + ": " + e.getMessage()));
    }
}
