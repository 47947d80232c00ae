/*
 * Builds rows by loading each business id as a full entity record, one load per id, in the order
 * given.
 */
package kd.bd.sbd.vector.helper.config.databuilder;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 按主键逐个加载实体完整数据的 DataBuilder
 */
public class EntityDataBuilder implements DataBuilder {

    private final String entityName;

    public EntityDataBuilder(String entityName) {
        this.entityName = entityName;
    }

    @Override
    public DynamicObjectCollection buildByIds(List<String> bizIds) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (String bizId : bizIds) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle(bizId, entityName);
            // Ids with no record are skipped without error, so the result can be shorter than
            // bizIds and positions need not line up.
            if (row != null) {
                rows.add(row);
            }
        }
        return rows;
    }
}
