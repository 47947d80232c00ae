/*
 * Drives the service end to end on a fresh in-memory H2 database per test, as the scheduler would:
 * partition once, then run each returned map. Assertions read the sync logs, entry flags and flow
 * table back through small SQL helpers that render rows as strings, so expected values are plain
 * lists. The last two tests check that a group's final range updates its log and its entry flag
 * together, including when two groups finish at the same moment.
 */
package kd.bd.sbd.mservice.vdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.sbd.vector.helper.config.VectorEntityConfig;
import kd.bd.sbd.vector.helper.config.databuilder.EntityDataBuilder;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;

/**
 * Runs the service as the example joins it, on stubs/sample.sql: ids 1, 2, 3, 5 and 8, batch size 2,
 * groups basic (number,name) and spec (name,model); row 3 has only empty text fields.
 */
class VectorInitServiceImplTest {

    /**
     * Expected texts as flowRecords(false) renders them, group first and then numeric id; id 3 is
     * in neither group because its text fields are empty.
     */
    private static final List<String> SAMPLE_TEXTS = List.of("basic 1 M001 Steel plate", "basic 2 M002 Copper wire",
            "basic 5 M005 Hex bolt", "basic 8 M008 Gear oil", "spec 1 Steel plate 2mm", "spec 2 Copper wire 1.5mm",
            "spec 5 Hex bolt M8x40", "spec 8 Gear oil");

    /**
     * DB_CLOSE_DELAY=-1 keeps an in-memory database alive after its connections close, so each
     * test takes a new numbered name to start empty.
     */
    private static int databases;

    private final VectorInitServiceImpl service = new VectorInitServiceImpl();

    @BeforeEach
    void loadSample() {
        System.setProperty("db.url", "jdbc:h2:mem:test" + ++databases + ";DB_CLOSE_DELAY=-1");
        // Both scripts run after db.url is set, since DB.open reads it for every connection.
        execute("RUNSCRIPT FROM ?", "classpath:/bd_vec.sql");
        execute("RUNSCRIPT FROM ?", "stubs/sample.sql");
    }

    @Test
    void partitionParamsMakesRangesPerGroupAndRunningSynclogs() throws Exception {
        List<Map<String, Object>> params = partition("bd_material", null);
        List<String> ranges = new ArrayList<>();
        for (Map<String, Object> param : params) {
            ranges.add(param.get("groupKey") + " " + param.get("fields") + " " + param.get("fromId") + "-" + param.get("toId"));
        }
        // With ids 1, 2, 3, 5, 8 and batch size 2, batches {1,2}, {3,5} and {8} give 0-2, 2-5 and
        // 5-8: each fromId is the previous toId, starting at 0, and each toId is the last id in
        // its batch; every range appears once per group.
        assertEquals(List.of("basic number,name 0-2", "spec name,model 0-2", "basic number,name 2-5", "spec name,model 2-5",
                "basic number,name 5-8", "spec name,model 5-8"), ranges);
        // One RUNNING log per group, with a total of 5 that counts row 3 despite its empty texts,
        // and no successes yet.
        assertEquals(List.of("basic RUNNING 5 0", "spec RUNNING 5 0"), synclogs());
        List<DynamicObject> synclogIds = query("SELECT FID FROM T_BD_VEC_SYNCLOG ORDER BY FGROUPKEY");
        // Ordering logs by group key puts basic first, matching the first two maps, so each map
        // carries its own group's log id.
        assertEquals(synclogIds.get(0).get("id"), params.get(0).get("synclogId"));
        assertEquals(synclogIds.get(1).get("id"), params.get(1).get("synclogId"));
    }

    @Test
    void partitionParamsFiltersAndHandlesNoConfigBadFilterAndNoRows() throws Exception {
        assertThrows(KDBizException.class, () -> partition("bd_nothing", null));
        // Status C keeps three rows, so two ranges per group give four maps and logs with a total
        // of 3; the rejected bd_nothing call left no log.
        assertEquals(4, partition("bd_material", "{\"filterRow\":[{\"fieldName\":\"status\",\"compareType\":\"=\",\"value\":\"C\"}]}").size());
        assertEquals(List.of("basic RUNNING 3 0", "spec RUNNING 3 0"), synclogs());
        // Unparseable filter JSON raises no error; the call acts as if unfiltered and gives the
        // same six maps.
        assertEquals(6, partition("bd_material", "{not json").size());
        execute("DELETE FROM T_BD_MATERIAL");
        // With no rows there are no maps and no new logs, so the count stays at the four from the
        // two earlier calls.
        assertTrue(partition("bd_material", null).isEmpty());
        assertEquals(4, synclogs().size());
    }

    @Test
    void executeSubTaskByQuerySkipsEmptyRowsYetCountsThem() throws Exception {
        runAll(partition("bd_material", null));
        assertEquals(SAMPLE_TEXTS, flowRecords(false));
        // Row 3 yields no text, yet each log reaches SUCCESS with 5 of 5, so skipped empty rows
        // still count as done.
        assertEquals(List.of("basic SUCCESS 5 5", "spec SUCCESS 5 5"), synclogs());
    }

    @Test
    void executeSubTaskThroughDataBuilder() throws Exception {
        // With the flag on, build returns an EntityDataBuilder, and the matching texts and logs
        // show that both row sources agree.
        execute("UPDATE T_BD_VEC_CONFIG SET FUSEDATABUILDER = TRUE");
        assertInstanceOf(EntityDataBuilder.class, VectorEntityConfig.build("bd_material").getDataBuilder());
        runAll(partition("bd_material", null));
        assertEquals(SAMPLE_TEXTS, flowRecords(false));
        assertEquals(List.of("basic SUCCESS 5 5", "spec SUCCESS 5 5"), synclogs());
    }

    @Test
    void executeSubTaskWritesVectorsWhenModelEnabled() throws Exception {
        // Cleared in finally so later tests in this JVM do not embed; the vector ids are checked
        // only for count, uniqueness and being non-blank.
        System.setProperty("vdb.embedding.enabled", "true");
        try {
            runAll(partition("bd_material", null));
        } finally {
            System.clearProperty("vdb.embedding.enabled");
        }
        List<String> records = flowRecords(true);
        assertEquals(SAMPLE_TEXTS.size(), records.size());
        assertEquals(records.size(), new HashSet<>(records).size());
        assertTrue(records.stream().noneMatch(String::isBlank));
    }

    @Test
    void lastRangeFinishesGroupInOneTransaction() throws Exception {
        List<Map<String, Object>> params = partition("bd_material", null);
        // Index 4 is basic 5-8, the last basic range, in the order asserted by the first test.
        Map<String, Object> lastBasic = params.remove(4);
        runAll(params);
        // Basic has counted 2 rows from 0-2 and 2 from 2-5, including empty row 3, which gives 4
        // of 5; spec has finished, and the flags come in entry order, basic first.
        assertEquals(List.of("basic RUNNING 5 4", "spec SUCCESS 5 5"), synclogs());
        assertEquals(List.of(false, true), inited());

        // A failure while marking the entry rolls the increment back too
        execute("ALTER TABLE T_BD_VEC_CONFIG_FGENTRY ADD CONSTRAINT FGENTRY_NOT_INITED CHECK (FINITED = FALSE OR FGROUP_KEY <> 'basic')");
        // The constraint rejects FINITED true for basic, so the final sub-task fails when it marks
        // the entry.
        assertThrows(RuntimeException.class, () -> service.executeSubTask(lastBasic));
        assertEquals(List.of("basic RUNNING 5 4", "spec SUCCESS 5 5"), synclogs());

        execute("ALTER TABLE T_BD_VEC_CONFIG_FGENTRY DROP CONSTRAINT FGENTRY_NOT_INITED");
        // The same map can be run again after a failed attempt, and it then finishes the group.
        service.executeSubTask(lastBasic);
        assertEquals(List.of("basic SUCCESS 5 5", "spec SUCCESS 5 5"), synclogs());
        assertEquals(List.of(true, true), inited());
    }

    @Test
    void lastRangesOfTwoGroupsFinishingTogetherMarkBothInited() throws Exception {
        List<Map<String, Object>> params = partition("bd_material", null);
        // Maps 0 to 3 are the ranges 0-2 and 2-5 of both groups, which leaves each group one last
        // range.
        runAll(params.subList(0, 4));
        ExecutorService pool = Executors.newFixedThreadPool(2);
        List<Future<?>> lastRanges = new ArrayList<>();
        // Holds the entry rows until both last sub-tasks are waiting, so that they finish together
        try (Connection holder = DB.open()) {
            holder.setAutoCommit(false);
            // With auto-commit off, this uncommitted update locks every entry row, so each last
            // sub-task blocks when it comes to mark its entry.
            holder.createStatement().execute("UPDATE T_BD_VEC_CONFIG_FGENTRY SET FINITED = FALSE");
            for (Map<String, Object> param : params.subList(4, 6)) {
                lastRanges.add(pool.submit(() -> {
                    service.executeSubTask(param);
                    return null;
                }));
            }
            // H2 gives a session waiting on a lock a non-null BLOCKER_ID, so two such sessions
            // mean both sub-tasks are parked; this query opens its own connection and is not
            // blocked.
            while (query("SELECT SESSION_ID FROM INFORMATION_SCHEMA.SESSIONS WHERE BLOCKER_ID IS NOT NULL").size() < 2) {
                Thread.sleep(10);
            }
            holder.commit();
        }
        for (Future<?> lastRange : lastRanges) {
            // get rethrows any exception from a sub-task, which fails the test here.
            lastRange.get();
        }
        pool.shutdown();
        assertEquals(List.of("basic SUCCESS 5 5", "spec SUCCESS 5 5"), synclogs());
        assertEquals(List.of(true, true), inited());
    }

    private List<Map<String, Object>> partition(String entityName, String initFilterJson) throws Exception {
        Map<String, Object> parameter = new HashMap<>();
        parameter.put("entityName", entityName);
        parameter.put("initFilterJson", initFilterJson);
        return service.partitionParams(parameter);
    }

    private void runAll(List<Map<String, Object>> params) throws Exception {
        for (Map<String, Object> param : params) {
            service.executeSubTask(param);
        }
    }

    private static void execute(String sql, Object... params) {
        DB.execute(DBRoute.of("sys"), sql, params);
    }

    private static List<DynamicObject> query(String sql) {
        // Any non-null entity name makes DB.query return rows; "test" serves only as a label.
        return DB.query("test", sql, List.of());
    }

    private static List<String> synclogs() {
        List<String> synclogs = new ArrayList<>();
        // Each row is rendered as "group status total success", in FID order.
        for (DynamicObject row : query("SELECT FGROUPKEY, FSYNCSTATUS, FTOTALCOUNT, FSUCCESSCOUNT FROM T_BD_VEC_SYNCLOG ORDER BY FID")) {
            synclogs.add(row.get("groupkey") + " " + row.get("syncstatus") + " " + row.get("totalcount") + " " + row.get("successcount"));
        }
        return synclogs;
    }

    private static List<Object> inited() {
        List<Object> inited = new ArrayList<>();
        for (DynamicObject row : query("SELECT FINITED FROM T_BD_VEC_CONFIG_FGENTRY ORDER BY FENTRYID")) {
            inited.add(row.get("inited"));
        }
        return inited;
    }

    /**
     * Texts as "group bizId text" ordered by group and id, or else the vector ids in that order.
     */
    private static List<String> flowRecords(boolean vectorIds) {
        List<String> records = new ArrayList<>();
        // FBIZID is cast so that ids sort as numbers, putting 8 before 10.
        for (DynamicObject row : query("SELECT FGROUPKEY, FBIZID, FTEXT, FVECTORID FROM T_BD_VEC_FLOW ORDER BY FGROUPKEY, CAST(FBIZID AS INT)")) {
            records.add(vectorIds ? row.getString("vectorid") : row.get("groupkey") + " " + row.get("bizid") + " " + row.get("text"));
        }
        return records;
    }
}
