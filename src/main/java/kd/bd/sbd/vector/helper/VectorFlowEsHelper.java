/*
 * Writes one T_BD_VEC_FLOW row per record, each with a freshly generated FID, and gives every row
 * of the batch the same creation time.
 */
package kd.bd.sbd.vector.helper;

import java.util.Date;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

/**
 * 全文表 T_BD_VEC_FLOW 流水记录写入
 */
public class VectorFlowEsHelper {

    /**
     * 批量保存流水记录
     *
     * @param records 每条 {bizId, groupKey, text}
     * @param vectorIds 同下标的向量ID，不足时写空字符串（向量模型未配置）
     */
    public static void batchSaveFlowRecords(String entityName, List<String[]> records, List<String> vectorIds) {
        String sql = "INSERT INTO T_BD_VEC_FLOW (FID, FENTITYNAME, FBIZID, FGROUPKEY, FTEXT, FVECTORID, FCREATETIME) VALUES (?, ?, ?, ?, ?, ?, ?)";
        Date now = new Date();
        for (int i = 0; i < records.size(); i++) {
            String[] record = records.get(i);
            // When vectorIds is shorter than records, as an empty list is when nothing was
            // embedded, the remaining rows get an empty vector id.
            String vectorId = i < vectorIds.size() ? vectorIds.get(i) : "";
            // record[0], [1] and [2] fill FBIZID, FGROUPKEY and FTEXT; each record runs as its own
            // insert.
            DB.execute(DBRoute.of("sys"), sql, new Object[]{ID.genLongId(), entityName, record[0], record[1], record[2], vectorId, now});
        }
    }
}
