/*
 * Stand-in for the host platform's query service: entity e is table T_<E>, property p is column
 * F<P>, and each row exposes the selected properties by the names asked for.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

/**
 * Builds one SELECT per call; a top below zero, as both shorter overloads pass, adds no LIMIT, and
 * filter values are bound as parameters.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        StringBuilder sql = new StringBuilder("SELECT ");
        for (String field : selectFields.split(",")) {
            sql.append('F').append(field.trim().toUpperCase()).append(',');
        }
        sql.setLength(sql.length() - 1);
        sql.append(" FROM T_").append(entityName.toUpperCase());
        List<Object> params = new ArrayList<>();
        for (int i = 0; filters != null && i < filters.length; i++) {
            sql.append(i == 0 ? " WHERE " : " AND ");
            filters[i].appendTo(sql, params);
        }
        if (orderBy != null) {
            sql.append(" ORDER BY F").append(orderBy.trim().toUpperCase());
        }
        if (top >= 0) {
            sql.append(" LIMIT ?");
            params.add(top);
        }
        return DB.query(entityName, sql.toString(), params);
    }
}
