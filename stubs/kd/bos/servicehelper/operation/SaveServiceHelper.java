/*
 * Stand-in for the host platform's save service: writes each object's values back to T_<E> by FID,
 * and its entry rows to T_<E>_<X> by FENTRYID.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Writes each object through an H2 MERGE keyed on FID, and writes each entry row, recursively,
 * into its own table keyed on FENTRYID.
 */
public class SaveServiceHelper {

    public static void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            merge("T_" + object.getEntityName().toUpperCase(), "FID", object);
        }
    }

    private static void merge(String table, String key, DynamicObject row) {
        StringBuilder columns = new StringBuilder();
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, Object> property : row.entrySet()) {
            if (property.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject entry : (DynamicObjectCollection) property.getValue()) {
                    merge(table + "_" + property.getKey().toUpperCase(), "FENTRYID", entry);
                }
                continue;
            }
            columns.append(values.isEmpty() ? "F" : ", F").append(property.getKey().toUpperCase());
            values.add(property.getValue());
        }
        String sql = "MERGE INTO " + table + " (" + columns + ") KEY (" + key + ") VALUES (?" + ", ?".repeat(values.size() - 1) + ")";
        DB.execute(DBRoute.of("sys"), sql, values.toArray());
    }
}
