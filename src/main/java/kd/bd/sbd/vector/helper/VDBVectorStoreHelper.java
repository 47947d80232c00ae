/*
 * Embeds texts with one lazily created local model and appends them, with their metadata, to an
 * in-memory store kept per collection name for the life of the JVM. isEmbeddingModelConfigured
 * only reads a system property, and addAll never checks it, so the decision to embed rests with
 * the caller.
 */
package kd.bd.sbd.vector.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import dev.langchain4j.data.document.Metadata;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.embedding.onnx.allminilml6v2.AllMiniLmL6V2EmbeddingModel;
import dev.langchain4j.store.embedding.inmemory.InMemoryEmbeddingStore;

/**
 * 向量库写入：进程内 all-MiniLM-L6-v2 模型 + 每集合一个 InMemoryEmbeddingStore（代替向量数据库）
 */
public class VDBVectorStoreHelper {

    /**
     * Keyed by collection name; a store is created on the first write to that name and never
     * removed, so vectors pile up across calls.
     */
    private static final Map<String, InMemoryEmbeddingStore<TextSegment>> STORES = new ConcurrentHashMap<>();

    /**
     * 向量模型，首次使用时加载
     */
    private static EmbeddingModel embeddingModel;

    /**
     * True only when the JVM system property vdb.embedding.enabled equals "true", ignoring case;
     * unset or any other value gives false.
     */
    public static boolean isEmbeddingModelConfigured() {
        return Boolean.getBoolean("vdb.embedding.enabled");
    }

    /**
     * 向量化文本并连同元数据写入集合
     *
     * @return 向量ID，与 texts 顺序一致
     */
    public static synchronized List<String> addAll(String collectionName, List<String> texts, List<Map<String, Object>> metadataList) {
        // Built on the first addAll; the method is synchronized, so one model is built at most and
        // concurrent writers take turns.
        if (embeddingModel == null) {
            embeddingModel = new AllMiniLmL6V2EmbeddingModel();
        }
        List<TextSegment> segments = new ArrayList<>(texts.size());
        // Texts and metadata are paired by index, so metadataList needs at least texts.size()
        // entries.
        for (int i = 0; i < texts.size(); i++) {
            segments.add(TextSegment.from(texts.get(i), Metadata.from(metadataList.get(i))));
        }
        // embedAll yields one embedding per segment in order, and the store's addAll returns new
        // ids in that same order, which is what lets callers match ids to texts by index.
        return STORES.computeIfAbsent(collectionName, k -> new InMemoryEmbeddingStore<>())
                .addAll(embeddingModel.embedAll(segments).content(), segments);
    }
}
