/*
 * Stand-in for the host platform's query filter: property p is column F<P>, and the value is bound
 * as a parameter.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

public class QFilter {

    private final StringBuilder sql = new StringBuilder();

    private final List<Object> params = new ArrayList<>();

    public QFilter(String property, String compare, Object value) {
        sql.append('F').append(property.trim().toUpperCase()).append(' ').append(compare).append(" ?");
        params.add(value);
    }

    public QFilter and(QFilter filter) {
        sql.append(" AND ").append(filter.sql);
        params.addAll(filter.params);
        return this;
    }

    /**
     * Appends this filter's SQL to the statement and its values to the parameters.
     */
    public void appendTo(StringBuilder statement, List<Object> statementParams) {
        statement.append('(').append(sql).append(')');
        statementParams.addAll(params);
    }
}
