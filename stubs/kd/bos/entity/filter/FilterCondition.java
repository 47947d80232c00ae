/*
 * Stand-in for the host platform's filter condition: rows of fieldName, compareType and value.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterCondition {

    private List<Map<String, String>> filterRow = new ArrayList<>();

    public List<Map<String, String>> getFilterRow() {
        return filterRow;
    }
}
