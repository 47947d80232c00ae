/*
 * Stand-in for the host platform's business data service: loads the row of T_<E> with the given
 * FID, and each entry collection x from table T_<E>_<X> by the same FID, ordered by FENTRYID.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;

public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entityName) {
        String table = "T_" + entityName.toUpperCase();
        List<Object> params = Arrays.asList(pk);
        DynamicObjectCollection rows = DB.query(entityName, "SELECT * FROM " + table + " WHERE FID = ?", params);
        if (rows.isEmpty()) {
            return null;
        }
        DynamicObject object = rows.get(0);
        DynamicObjectCollection entryTables = DB.query(entityName, "SELECT TABLE_NAME AS FNAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME LIKE ?",
                Arrays.asList(table.replace("_", "\\_") + "\\_%"));
        for (DynamicObject entryTable : entryTables) {
            String tableName = entryTable.getString("name");
            object.set(tableName.substring(table.length() + 1).toLowerCase(),
                    DB.query(entityName, "SELECT * FROM " + tableName + " WHERE FID = ? ORDER BY FENTRYID", params));
        }
        return object;
    }
}
