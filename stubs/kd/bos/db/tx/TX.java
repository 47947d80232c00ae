/*
 * Stand-in for the host platform's transactions: requiresNew opens a transaction on a connection of
 * its own.
 */
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }
}
