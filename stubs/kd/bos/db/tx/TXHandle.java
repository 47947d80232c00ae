/*
 * Stand-in for the host platform's transaction handle. While it is open, every database stand-in on
 * this thread works on its connection; close() commits, or rolls back once marked.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {

    private final Connection outer = DB.TX_CONNECTION.get();

    private final Connection connection;

    private boolean rollback;

    TXHandle() {
        try {
            connection = DB.open();
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        DB.TX_CONNECTION.set(connection);
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        try (Connection c = connection) {
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            DB.TX_CONNECTION.set(outer);
        }
    }
}
