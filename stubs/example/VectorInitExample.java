/*
 * Stands in for the host platform's task scheduler: runs the schema and a data script, then calls
 * partitionParams once and executeSubTask for each map it returns.
 * Args: data script, entity name, optional init filter JSON.
 */
package example;

import java.util.HashMap;
import java.util.Map;

import kd.bd.sbd.mservice.vdb.VectorInitServiceImpl;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class VectorInitExample {

    public static void main(String[] args) throws Exception {
        DB.execute(DBRoute.of("sys"), "RUNSCRIPT FROM ?", new Object[]{"classpath:/bd_vec.sql"});
        DB.execute(DBRoute.of("sys"), "RUNSCRIPT FROM ?", new Object[]{args[0]});
        Map<String, Object> parameter = new HashMap<>();
        parameter.put("entityName", args[1]);
        parameter.put("initFilterJson", args.length > 2 ? args[2] : null);
        VectorInitServiceImpl service = new VectorInitServiceImpl();
        for (Map<String, Object> subTask : service.partitionParams(parameter)) {
            service.executeSubTask(subTask);
        }
    }
}
