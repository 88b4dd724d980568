/*
 * Stand-in for the platform: its SQL database, an H2 database in memory. It holds the platform's tables that the
 * project's SQL names; the given SQL runs on it unchanged.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DB {

    private static final String URL = "jdbc:h2:mem:platform;DB_CLOSE_DELAY=-1";

    // 平台表: 管理员组的管理员
    private static final String[] TABLES = {"T_PERM_USERADMINGROUP (FUSERID BIGINT, FADMINGROUPID BIGINT)"};

    private static boolean ready;

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        if (!ready) {
            reset(null);
        }
        // The route only appears in the error message: this stub runs every query on the one
        // in-memory H2 database, unlike the platform, which sends the statement to the database
        // that the route names.
        try (Connection conn = DriverManager.getConnection(URL); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(route + ": " + sql, e);
        }
    }

    /**
     * Creates the tables afresh and fills them: table name → rows (column → value); null fills none.
     */
    public static synchronized void reset(Map<String, List<Map<String, Object>>> rows) {
        try (Connection conn = DriverManager.getConnection(URL); Statement st = conn.createStatement()) {
            for (String table : TABLES) {
                st.execute("DROP TABLE IF EXISTS " + table.substring(0, table.indexOf(' ')));
                st.execute("CREATE TABLE " + table);
            }
            for (Map.Entry<String, List<Map<String, Object>>> entry : rows == null ? new HashMap<String, List<Map<String, Object>>>().entrySet() : rows.entrySet()) {
                for (Map<String, Object> row : entry.getValue()) {
                    List<String> columns = new ArrayList<>(row.keySet());
                    String sql = "INSERT INTO " + entry.getKey() + " (" + String.join(",", columns) + ") VALUES ("
                            + columns.stream().map(it -> "?").collect(Collectors.joining(",")) + ")";
                    try (PreparedStatement ps = conn.prepareStatement(sql)) {
                        for (int i = 0; i < columns.size(); i++) {
                            ps.setObject(i + 1, row.get(columns.get(i)));
                        }
                        ps.executeUpdate();
                    }
                }
            }
            ready = true;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
