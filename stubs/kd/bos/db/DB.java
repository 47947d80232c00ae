/*
 * Stand-in for the host platform's database access, over H2 through JDBC. Every route uses the one
 * database at the JDBC URL in the system property db.url. While a TX is open on this thread, all
 * work runs on its connection.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DB {

    /**
     * 当前线程事务连接
     */
    public static final ThreadLocal<Connection> TX_CONNECTION = new ThreadLocal<>();

    public static Connection open() throws SQLException {
        return DriverManager.getConnection(System.getProperty("db.url", "jdbc:h2:mem:sys;DB_CLOSE_DELAY=-1"));
    }

    public static void execute(DBRoute route, String sql, Object[] params) {
        run(sql, params, null);
    }

    /**
     * Runs a query and names each column of a row by its label less the leading F, in lower case.
     */
    public static DynamicObjectCollection query(String entityName, String sql, List<Object> params) {
        return run(sql, params.toArray(), entityName);
    }

    private static DynamicObjectCollection run(String sql, Object[] params, String entityName) {
        Connection tx = TX_CONNECTION.get();
        try (Connection own = tx == null ? open() : null) {
            try (PreparedStatement ps = (tx == null ? own : tx).prepareStatement(sql)) {
                for (int i = 0; i < params.length; i++) {
                    Object value = params[i];
                    ps.setObject(i + 1, value instanceof Date ? new Timestamp(((Date) value).getTime()) : value);
                }
                if (entityName == null) {
                    ps.execute();
                    return null;
                }
                DynamicObjectCollection rows = new DynamicObjectCollection();
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        DynamicObject row = new DynamicObject(entityName);
                        for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                            row.set(rs.getMetaData().getColumnLabel(c).substring(1).toLowerCase(), rs.getObject(c));
                        }
                        rows.add(row);
                    }
                }
                return rows;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }
}
