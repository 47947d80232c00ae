/*
 * Only buildByIds is required; VectorEntityConfig supplies an EntityDataBuilder when the record's
 * usedatabuilder flag is set.
 */
package kd.bd.sbd.vector.helper.config.databuilder;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 实体数据构建器：按业务主键批量构建数据行，行需按名称提供 id 及字段组字段
 */
public interface DataBuilder {

    DynamicObjectCollection buildByIds(List<String> bizIds);
}
