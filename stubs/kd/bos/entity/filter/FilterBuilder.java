/*
 * Stand-in for the host platform's filter builder: one QFilter per filter row.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Each filter row becomes one QFilter; the entity type goes unused.
 */
public class FilterBuilder {

    private final FilterCondition filterCondition;

    private final List<QFilter> qFilters = new ArrayList<>();

    public FilterBuilder(MainEntityType entityType, FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public void buildFilter() {
        for (Map<String, String> row : filterCondition.getFilterRow()) {
            qFilters.add(new QFilter(row.get("fieldName"), row.get("compareType"), row.get("value")));
        }
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
