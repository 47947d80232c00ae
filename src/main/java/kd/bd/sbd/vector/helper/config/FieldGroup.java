/*
 * Holds a group key and its field names as read from one config entry row; the list is kept as
 * passed, not copied.
 */
package kd.bd.sbd.vector.helper.config;

import java.util.List;

/**
 * 字段组：bd_vec_config 的一行 fgentry
 */
public class FieldGroup {

    private final String groupKey;

    private final List<String> fields;

    public FieldGroup(String groupKey, List<String> fields) {
        this.groupKey = groupKey;
        this.fields = fields;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public List<String> getFields() {
        return fields;
    }
}
