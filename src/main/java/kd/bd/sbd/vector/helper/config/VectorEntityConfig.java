/*
 * Loads the settings for one entity from bd_vec_config: collection name, batch size, field groups
 * and an optional data builder. build first queries only the id for the entity name, then loads
 * the full record with its fgentry rows and copies the values into a new instance. An entity
 * without a config row yields null rather than an error.
 */
package kd.bd.sbd.vector.helper.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bd.sbd.vector.helper.config.databuilder.DataBuilder;
import kd.bd.sbd.vector.helper.config.databuilder.EntityDataBuilder;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 实体向量化配置，读取自 bd_vec_config
 */
public class VectorEntityConfig {

    private long configId;

    private String collectionName;

    private int batchSize;

    private final List<FieldGroup> fieldGroups = new ArrayList<>();

    /**
     * Null unless the record's usedatabuilder flag is true.
     */
    private DataBuilder dataBuilder;

    /**
     * 按实体标识构建配置
     *
     * @param entityName 实体标识
     * @return 配置，无 bd_vec_config 记录时返回null
     */
    public static VectorEntityConfig build(String entityName) {
        // If several config rows match the entity name, only the first one returned is used.
        DynamicObjectCollection idRows = QueryServiceHelper.query("bd_vec_config", "id",
                new QFilter[]{new QFilter("entityname", "=", entityName)});
        if (idRows == null || idRows.isEmpty()) {
            return null;
        }
        // A second load is needed because the query returns only the id, while the entry
        // collection comes with the full record.
        DynamicObject record = BusinessDataServiceHelper.loadSingle(idRows.get(0).get("id"), "bd_vec_config");
        if (record == null) {
            return null;
        }
        VectorEntityConfig config = new VectorEntityConfig();
        config.configId = record.getLong("id");
        config.collectionName = record.getString("collectionname");
        config.batchSize = record.getInt("batchsize");
        // 每行 fgentry 为一个字段组，fields 以逗号分隔
        for (DynamicObject entry : record.getDynamicObjectCollection("fgentry")) {
            // Split on commas without trimming, so "number, name" keeps a leading space before
            // name; the list from Arrays.asList cannot grow.
            config.fieldGroups.add(new FieldGroup(entry.getString("group_key"), Arrays.asList(entry.getString("fields").split(","))));
        }
        // Only a Boolean true enables it; null or any other value leaves dataBuilder null.
        if (Boolean.TRUE.equals(record.get("usedatabuilder"))) {
            config.dataBuilder = new EntityDataBuilder(entityName);
        }
        return config;
    }

    public long getConfigId() {
        return configId;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public List<FieldGroup> getFieldGroups() {
        return fieldGroups;
    }

    public DataBuilder getDataBuilder() {
        return dataBuilder;
    }
}
