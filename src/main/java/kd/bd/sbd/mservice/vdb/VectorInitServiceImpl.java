/*
 * Sets up and runs a full vector initialisation for one entity, in two stages. partitionParams
 * walks the entity's ids upward in pages of the configured batch size, up to a fixed maximum id
 * taken at the start. Each page becomes one parameter map per field group, and one
 * T_BD_VEC_SYNCLOG row is created per group. executeSubTask takes one such map, loads the rows in
 * its id range (by a DataBuilder, or else a plain query) and joins the group's field values into
 * text. It writes that text to the vector store when a model is configured, and always to the flow
 * records. It then adds the range's row count to the group's synclog; once that count reaches the
 * total, the synclog and the config's field-group entry are marked done. The two stages share only
 * the parameter maps and the synclog rows.
 */
package kd.bd.sbd.mservice.vdb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.sbd.mservice.api.IVectorInitService;
import kd.bd.sbd.vector.helper.VDBVectorStoreHelper;
import kd.bd.sbd.vector.helper.VectorFlowEsHelper;
import kd.bd.sbd.vector.helper.config.FieldGroup;
import kd.bd.sbd.vector.helper.config.VectorEntityConfig;
import kd.bd.sbd.vector.helper.config.databuilder.DataBuilder;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 向量化初始化微服务实现类
 *
 * 主任务：区间游标分页遍历，每页生成子任务参数（fromId/toId/groupKey/...）
 * 子任务：根据参数查询该区间数据，按字段组拼接向量文本，写入向量库及全文表
 *
 * NOTE: 数据加载优先由各实体的 DataBuilder 处理，无 DataBuilder 时走 ORM 查询兜底
 */
public class VectorInitServiceImpl implements IVectorInitService {

    /**
     * 日志
     */
    private static final Log logger = LogFactory.getLog(VectorInitServiceImpl.class);

    /**
     * 向量化/全文表批量写入大小
     */
    private static final int INSERT_BATCH_SIZE = 100;

    /**
     * Returns an empty list when the filtered entity has no rows. Otherwise every map it returns
     * has synclogId set, which executeSubTask needs before it can run.
     */
    @Override
    public List<Map<String, Object>> partitionParams(Map<String, Object> parameter) throws Exception {
        String entityName = (String) parameter.get("entityName");
        String initFilterJson = (String) parameter.get("initFilterJson");

        // 获取实体向量化配置，无配置时抛出异常
        VectorEntityConfig config = VectorEntityConfig.build(entityName);
        if (config == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("未找到向量化配置，实体标识：%s", "VectorInitServiceImpl_0", "bd-sbd-mservice", new Object[0]), entityName));
        }
        String collectionName = config.getCollectionName();
        int batchSize = config.getBatchSize();
        long configId = config.getConfigId();
        List<FieldGroup> fieldGroups = config.getFieldGroups();

        // 解析初始化过滤条件
        QFilter[] initFilters = parseInitFilter(entityName, initFilterJson);

        // 查询当前实体最大ID，作为数据区间终点（固定终点，之后新增的数据不纳入本次范围）
        long endId = queryMaxId(entityName, initFilters);
        if (endId <= 0) {
            logger.info("实体数据为空，无需初始化, entityName={}", entityName);
            return new ArrayList<>();
        }
        logger.info("主任务开始拆分, entityName={}, endId={}, batchSize={}", entityName, endId, batchSize);

        // 区间游标分页遍历，生成子任务参数
        List<Map<String, Object>> subTaskParams = new ArrayList<>();
        int actualTotalCount = 0;
        // Starts at 0, so the first range is id > 0 up to the first page's last id.
        long cursorId = 0;

        while (true) {
            // 区间查询（ID游标+固定endId），每次覆盖batchSize条
            QFilter rangeFilter = new QFilter("id", ">", cursorId).and(new QFilter("id", "<=", endId));
            QFilter[] filters = mergeFilters(rangeFilter, initFilters);

            // Only the id column is read, in ascending order and capped at batchSize rows, so each
            // round trip stays small. The rows themselves are loaded later by each sub-task.
            DynamicObjectCollection rows = QueryServiceHelper.query(entityName, "id", filters, "id asc", batchSize);
            if (rows == null || rows.isEmpty()) {
                break;
            }
            // 区间上界取本批最大ID，区间覆盖连续、无遗漏
            long upperBound = rows.get(rows.size() - 1).getLong("id");
            // Counts each page's rows once, not once per field group. Every group's synclog total
            // is therefore the number of distinct rows.
            actualTotalCount += rows.size();

            // 为每个字段组生成子任务参数
            for (FieldGroup fieldGroup : fieldGroups) {
                String groupKey = fieldGroup.getGroupKey();
                // Joined with commas here and split on commas in executeSubTask. A field name that
                // contains a comma would be split apart.
                String fieldsStr = String.join(",", fieldGroup.getFields());

                Map<String, Object> param = new HashMap<>(8);
                param.put("fromId", cursorId);
                param.put("toId", upperBound);
                param.put("groupKey", groupKey);
                param.put("fields", fieldsStr);
                param.put("entityName", entityName);
                param.put("collectionName", collectionName);
                // synclogId暂时为null，后续createSynclog后填入
                param.put("synclogId", null);
                // configId 和 initFilterJson 也放入子任务参数，供 executeSubTask 使用
                param.put("configId", configId);
                param.put("initFilterJson", initFilterJson);

                subTaskParams.add(param);
            }

            // 推进游标；末页（已覆盖endId或不足batchSize）结束循环
            if (upperBound >= endId || rows.size() < batchSize) {
                break;
            }
            // The next page starts just above this page's highest id. That id was already sent out
            // as toId, so no row falls into two ranges.
            cursorId = upperBound;
        }
        logger.info("阶段1完成: 区间游标分页遍历结束, entityName={}, endId={}, actualTotalCount={}",
                entityName, endId, actualTotalCount);

        if (actualTotalCount == 0) {
            logger.info("实体数据为空，无需初始化, entityName={}", entityName);
            return new ArrayList<>();
        }

        // 为每字段组创建 synclog 记录，回填 synclogId 到子任务参数
        Map<String, Long> synclogIdMap = new HashMap<>(fieldGroups.size());
        for (FieldGroup fieldGroup : fieldGroups) {
            String groupKey = fieldGroup.getGroupKey();
            long synclogId = createSynclog(entityName, groupKey, actualTotalCount, configId);
            synclogIdMap.put(groupKey, synclogId);
        }

        // 回填synclogId到子任务参数
        for (Map<String, Object> param : subTaskParams) {
            String groupKey = (String) param.get("groupKey");
            param.put("synclogId", synclogIdMap.get(groupKey));
        }

        logger.info("主任务拆分完成, entityName={}, fieldGroups={}, subTaskCount={}",
                entityName, fieldGroups.size(), subTaskParams.size());
        return subTaskParams;
    }

    @Override
    public void executeSubTask(Map<String, Object> parameter) throws Exception {
        // Values are read through Number because they may come back as Integer or Long once the
        // map has been passed between tasks.
        long fromId = ((Number) parameter.get("fromId")).longValue();
        long toId = ((Number) parameter.get("toId")).longValue();
        String groupKey = (String) parameter.get("groupKey");
        String fieldsStr = (String) parameter.get("fields");
        String entityName = (String) parameter.get("entityName");
        String collectionName = (String) parameter.get("collectionName");
        // The cast and unboxing need a non-null number, which only the backfill step in
        // partitionParams provides.
        long synclogId = ((Number) parameter.get("synclogId")).longValue();
        long configId = ((Number) parameter.get("configId")).longValue();
        String initFilterJson = (String) parameter.get("initFilterJson");

        List<String> fields = Arrays.asList(fieldsStr.split(","));

        // 解析初始化过滤条件
        QFilter rangeFilter = new QFilter("id", ">", fromId).and(new QFilter("id", "<=", toId));
        QFilter[] initFilters = parseInitFilter(entityName, initFilterJson);
        QFilter[] filters = mergeFilters(rangeFilter, initFilters);

        // 优先通过DataBuilder批量构建数据
        DataBuilder dataBuilder = getDataBuilder(entityName);
        DynamicObjectCollection rows;
        int batchCount;
        // Builder path: the ids are read first, and the builder produces rows from them. The rows
        // it returns must expose "id" and the group's fields by those names, for the text and
        // metadata steps below.
        if (dataBuilder != null) {
            // 先按区间查询主键ID，再批量构建数据
            DynamicObjectCollection idRows = QueryServiceHelper.query(entityName, "id", filters, "id asc");
            // Progress here counts the ids in the range, not the rows the builder returns. The
            // synclog total can therefore still be reached if the builder drops some rows.
            batchCount = idRows == null ? 0 : idRows.size();
            if (idRows == null || idRows.isEmpty()) {
                logger.info("子任务区间无数据, entityName={}, fromId={}, toId={}", entityName, fromId, toId);
                // Progress is still recorded for an empty range, so the group's completion check
                // is not left short.
                updateSynclogProgress(synclogId, batchCount, configId, groupKey);
                return;
            }

            List<String> bizIds = new ArrayList<>(idRows.size());
            for (DynamicObject idRow : idRows) {
                bizIds.add(idRow.getString("id"));
            }
            rows = dataBuilder.buildByIds(bizIds);
        } else {
            // DataBuilder为空时，按传入字段列表动态构建SELECT，统一走QueryServiceHelper.query
            String selectFields = buildSelectFields(fields);
            // No limit or ordering is needed, because the id range already bounds the result to at
            // most one page.
            rows = QueryServiceHelper.query(entityName, selectFields, filters);
            batchCount = rows == null ? 0 : rows.size();
        }

        if (rows == null || rows.isEmpty()) {
            logger.info("子任务查询数据为空, entityName={}, fromId={}, toId={}", entityName, fromId, toId);
            updateSynclogProgress(synclogId, batchCount, configId, groupKey);
            return;
        }

        // 构建向量文本和元数据（共用过滤逻辑）
        List<String> texts = new ArrayList<>(batchCount);
        List<Map<String, Object>> metadataList = new ArrayList<>(batchCount);
        List<String[]> historyInfoList = new ArrayList<>(batchCount);

        // Rows whose fields are all empty are skipped. texts, metadataList and historyInfoList
        // always grow together, so the same index refers to the same row in all three.
        for (DynamicObject row : rows) {
            String text = buildVectorText(row, fields);
            if (text == null) {
                // 所有字段均为空时跳过
                continue;
            }
            // Taken from row.get("id") as a string, so the builder's rows and the query's rows
            // produce the same bizId form.
            String bizId = String.valueOf(row.get("id"));
            texts.add(text);
            metadataList.add(buildMetadata(bizId, groupKey, text));
            historyInfoList.add(new String[]{bizId, groupKey, text});
        }

        if (texts.isEmpty()) {
            logger.info("子任务向量文本全部为空, entityName={}, groupKey={}, fromId={}, toId={}",
                    entityName, groupKey, fromId, toId);
            // Every row was skipped, but the whole range still counts as processed, so the group
            // can still reach its total.
            updateSynclogProgress(synclogId, batchCount, configId, groupKey);
            return;
        }

        // 写入向量库 + 全文表
        // 向量模型未配置时跳过向量化，仅写全文表
        boolean modelEnabled = VDBVectorStoreHelper.isEmbeddingModelConfigured();
        logger.info("子任务写入{}, entityName={}, groupKey={}, 条数={}, fromId={}, toId={}",
                modelEnabled ? "向量+全文表" : "仅全文表(向量模型未配置)",
                entityName, groupKey, texts.size(), fromId, toId);
        // Writes in slices of at most 100. subList views of the three parallel lists share the
        // same indexes, so each slice stays aligned. Example: 250 texts give slices 0–100, 100–200
        // and 200–250.
        for (int i = 0; i < texts.size(); i += INSERT_BATCH_SIZE) {
            int end = Math.min(i + INSERT_BATCH_SIZE, texts.size());
            List<String> batchTexts = texts.subList(i, end);
            List<Map<String, Object>> batchMetadata = metadataList.subList(i, end);
            List<String[]> batchHistory = historyInfoList.subList(i, end);

            // Without a configured model, no vectors are written and an empty id list goes with
            // the history records.
            List<String> batchVectorIds = modelEnabled
                    ? VDBVectorStoreHelper.addAll(collectionName, batchTexts, batchMetadata)
                    : new ArrayList<>();
            // Flow records are saved for every slice whether or not vectors were written. A null
            // result from addAll is replaced by an empty list.
            VectorFlowEsHelper.batchSaveFlowRecords(entityName, batchHistory,
                    batchVectorIds != null ? batchVectorIds : new ArrayList<>());
        }

        // 更新 synclog 进度
        updateSynclogProgress(synclogId, batchCount, configId, groupKey);

        logger.info("子任务执行完成, entityName={}, groupKey={}, 向量化条数={}, fromId={}, toId={}",
                entityName, groupKey, texts.size(), fromId, toId);
    }

    /**
     * 获取实体的DataBuilder
     *
     * @param entityName 实体标识
     * @return DataBuilder实例，无配置时返回null（走通用查询）
     */
    private static DataBuilder getDataBuilder(String entityName) {
        // Builds the full entity config again on each call; only its DataBuilder is used.
        VectorEntityConfig config = VectorEntityConfig.build(entityName);
        return config == null ? null : config.getDataBuilder();
    }

    /**
     * 解析初始化过滤条件JSON为QFilter数组
     *
     * @param entityName 实体标识
     * @param initFilterJson 初始化过滤条件JSON（FilterCondition序列化JSON）
     * @return QFilter数组，initFilterJson为空或构造失败时返回空数组
     */
    private static QFilter[] parseInitFilter(String entityName, String initFilterJson) {
        // Blank input means no extra conditions, and callers pass the empty array on to
        // mergeFilters.
        if (StringUtils.isBlank(initFilterJson)) {
            return new QFilter[0];
        }
        try {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(initFilterJson, FilterCondition.class);
            // A condition with no filter rows is treated like no filter at all.
            if (filterCondition == null || filterCondition.getFilterRow().isEmpty()) {
                return new QFilter[0];
            }
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
            FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition);
            // buildFilter must run before getQFilters, which reads the filters it produced.
            filterBuilder.buildFilter();
            List<QFilter> qFilters = filterBuilder.getQFilters();
            if (qFilters == null || qFilters.isEmpty()) {
                return new QFilter[0];
            }
            return qFilters.toArray(new QFilter[0]);
        } catch (Exception e) {
            logger.warn("解析初始化过滤条件失败, entityName={}, initFilterJson={}", entityName, initFilterJson, e);
            return new QFilter[0];
        }
    }

    /**
     * 合并区间过滤与初始化过滤条件，作为查询与子任务共用的查询条件
     *
     * @param rangeFilter 区间过滤
     * @param initFilters 初始化过滤条件
     * @return 合并后的QFilter数组
     */
    private static QFilter[] mergeFilters(QFilter rangeFilter, QFilter[] initFilters) {
        // The range filter is always first; any init filters follow it unchanged.
        if (initFilters == null || initFilters.length == 0) {
            return new QFilter[]{rangeFilter};
        }
        QFilter[] all = new QFilter[1 + initFilters.length];
        all[0] = rangeFilter;
        System.arraycopy(initFilters, 0, all, 1, initFilters.length);
        return all;
    }

    /**
     * 查询当前实体中满足过滤条件的最大ID，作为数据区间初始化的终点
     *
     * @param entityName 实体标识
     * @param initFilters 初始化过滤条件
     * @return 最大ID，无数据返回0
     */
    private long queryMaxId(String entityName, QFilter[] initFilters) {
        // Sorting by id descending with a limit of 1 returns the highest matching id. Returning 0
        // for no rows lets partitionParams treat an empty entity as nothing to do.
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, "id", initFilters, "id desc", 1);
        if (rows == null || rows.isEmpty()) {
            return 0;
        }
        return rows.get(0).getLong("id");
    }

    /**
     * 创建 synclog 同步记录
     *
     * @param entityName 实体标识
     * @param groupKey 字段组标识
     * @param totalCount 总数据量（本次初始化拟同步总条数）
     * @param configId 所属 bd_vec_config 主记录ID
     * @return 新建的 synclogId
     */
    private long createSynclog(String entityName, String groupKey, int totalCount, long configId) {
        // The generated id becomes the synclog key that every sub-task for this group later uses.
        long synclogId = ID.genLongId();
        // 原生 SQL INSERT；初始化无上次同步ID，FLASTID 写空字符串
        String sql = "INSERT INTO T_BD_VEC_SYNCLOG (FID, FENTITYNAME, FSYNCTYPE, FSYNCSTATUS, FTOTALCOUNT, FSUCCESSCOUNT, FGROUPKEY, FMAINTASKID, FLASTSYNCTIME, FCREATETIME, FERRORMSG, FLASTID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        Date now = new Date();
        // The row starts in RUNNING state with a success count of 0. configId is stored in
        // FMAINTASKID, and the last-sync and create times get the same timestamp.
        DB.execute(DBRoute.of("sys"), sql, new Object[]{synclogId, entityName, "full_init", "RUNNING", totalCount, 0, groupKey, configId, now, now, "", ""});
        logger.info("创建 synclog 记录, synclogId={}, entityName={}, groupKey={}, totalcount={}", synclogId, entityName, groupKey, totalCount);
        return synclogId;
    }

    /**
     * 动态构建SELECT字段列表（统一包含id+配置中的字段名）
     *
     * @param fields 字段名列表
     * @return SELECT语句中的字段列表字符串
     */
    private String buildSelectFields(List<String> fields) {
        // Always starts with id and drops any id among the fields, so the select list holds id
        // exactly once.
        StringBuilder sb = new StringBuilder("id");
        for (String field : fields) {
            String trimmed = field.trim();
            if (!"id".equals(trimmed)) {
                sb.append(",").append(trimmed);
            }
        }
        return sb.toString();
    }

    /**
     * 按字段顺序拼接向量文本，各字段值间用单个空格连接，所有字段均为空时返回null（跳过入向量库）
     *
     * @param row 数据行
     * @param fields 字段名列表
     * @return 拼接后的向量文本，无任何有效字段值时返回null
     */
    private String buildVectorText(DynamicObject row, List<String> fields) {
        // Example: fields ["name"," code"] with values "Steel " and null give "Steel"; values "A"
        // and "B" give "A B". Values of null or of only whitespace are left out.
        StringBuilder sb = new StringBuilder();
        for (String field : fields) {
            String trimmed = field.trim();
            Object value = row.get(trimmed);
            if (value == null) {
                continue;
            }
            String strValue = value.toString().trim();
            if (StringUtils.isEmpty(strValue)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(strValue);
        }
        // Returning null rather than an empty string is the signal executeSubTask uses to skip the
        // row.
        return sb.length() > 0 ? sb.toString() : null;
    }

    /**
     * 构建元数据 Map
     *
     * @param bizId 业务主键ID
     * @param groupKey 字段组标识
     * @param text 完整向量文本
     * @return 元数据 Map
     */
    private Map<String, Object> buildMetadata(String bizId, String groupKey, String text) {
        // The map has three entries: the row id, the field group and the full text. It goes to
        // VDBVectorStoreHelper.addAll together with the text.
        Map<String, Object> metadata = new HashMap<>(4);
        metadata.put("bizId", bizId);
        metadata.put("groupKey", groupKey);
        metadata.put("text", text);
        return metadata;
    }

    /**
     * 更新 synclog 进度：原子累加 successCount，达到 totalcount 时标记 SUCCESS 并标记字段组初始化完成
     *
     * @param synclogId synclog 记录ID
     * @param batchCount 本批成功数量
     * @param configId 所属 bd_vec_config 主记录ID
     * @param groupKey 字段组标识
     */
    private void updateSynclogProgress(long synclogId, int batchCount, long configId, String groupKey) {
        // 累加 + 状态切换 + 标记字段组初始化在同一个 REQUIRES_NEW 事务中完成
        try (TXHandle tx = TX.requiresNew("VectorInitServiceImpl.updateSynclogProgress")) {
            try {
                // 原子累加成功数（原生 SQL UPDATE）
                String updateSql = "UPDATE T_BD_VEC_SYNCLOG SET FSUCCESSCOUNT = FSUCCESSCOUNT + ? WHERE FID = ?";
                // The database adds the amount in a single UPDATE instead of a read-then-write in
                // Java. Concurrent sub-tasks for one group therefore add to the same counter.
                DB.execute(DBRoute.of("sys"), updateSql, new Object[]{batchCount, synclogId});

                // 重新查询判断是否达到总量
                DynamicObjectCollection queryResult = QueryServiceHelper.query("bd_vec_synclog",
                        "successcount,totalcount", new QFilter[]{new QFilter("id", "=", synclogId)});
                if (queryResult == null || queryResult.isEmpty()) {
                    logger.error("synclog 记录不存在, synclogId={}", synclogId);
                    return;
                }
                DynamicObject synclogRow = queryResult.get(0);
                int newSuccess = synclogRow.getInt("successcount");
                int totalCount = synclogRow.getInt("totalcount");

                // Uses >= so that extra increments past the total still count as finished.
                // Example: total 6 with two ranges of 3 goes 3, then 6, and the second call marks
                // SUCCESS.
                if (newSuccess >= totalCount) {
                    // 达到总量：将状态置为 SUCCESS
                    String statusSql = "UPDATE T_BD_VEC_SYNCLOG SET FSYNCSTATUS = ? WHERE FID = ?";
                    DB.execute(DBRoute.of("sys"), statusSql, new Object[]{"SUCCESS", synclogId});
                    // 标记 bd_vec_config 的 fgentry.inited=true
                    markConfigInited(configId, groupKey);
                    logger.info("向量初始化完成, synclogId={}, groupKey={}, successcount={}", synclogId, groupKey, newSuccess);
                }
            } catch (Exception e) {
                // Any failure rolls back the increment and the status change together, then passes
                // the exception on to the caller.
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 标记 bd_vec_config 主记录的 fgentry 中对应字段组的 inited=true
     *
     * @param configId 所属 bd_vec_config 主记录ID
     * @param groupKey 字段组标识
     */
    private void markConfigInited(long configId, String groupKey) {
        // 锁定配置主记录至事务结束，并发完成的字段组依次加载与保存，互不覆盖 inited 标记
        DB.execute(DBRoute.of("sys"), "SELECT FID FROM T_BD_VEC_CONFIG WHERE FID = ? FOR UPDATE", new Object[]{configId});
        // 加载配置主记录，标记对应字段组后保存
        DynamicObject config = BusinessDataServiceHelper.loadSingle(configId, "bd_vec_config");
        if (config == null) {
            logger.error("bd_vec_config 记录不存在, configId={}", configId);
            return;
        }
        DynamicObjectCollection fgentryList = config.getDynamicObjectCollection("fgentry");
        if (fgentryList == null) {
            return;
        }
        // Only the first entry whose group_key matches is marked. If no entry matches, the record
        // is still saved without any change.
        for (DynamicObject entry : fgentryList) {
            if (groupKey.equals(entry.getString("group_key"))) {
                entry.set("inited", true);
                break;
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{config});
        logger.info("已标记 fgentry.inited=true, configId={}, groupKey={}", configId, groupKey);
    }

}
