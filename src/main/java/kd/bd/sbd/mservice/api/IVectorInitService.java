/*
 * Two-step job contract: partitionParams turns one job map into sub-task maps, and each map is
 * later passed whole to executeSubTask.
 */
package kd.bd.sbd.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * 向量化初始化微服务接口，由平台任务调度调用：先 partitionParams 拆分子任务，再逐个 executeSubTask
 */
public interface IVectorInitService {

    List<Map<String, Object>> partitionParams(Map<String, Object> parameter) throws Exception;

    void executeSubTask(Map<String, Object> parameter) throws Exception;
}
