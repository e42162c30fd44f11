/*
 * Keeps one JSON record per key through a Storage, so an operation can be resent with the same
 * clientRequestID after an uncertain result. prepare returns the existing record or creates one
 * with a fresh ID, and completed removes it only when the IDs match. All three methods lock the
 * store, so the read-then-write in prepare cannot interleave with another call.
 */
package io.openim.android.ouicore.repository;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.util.UUID;
import java.util.function.Function;

/** Thread-safe pending-operation persistence contract used by audit extensions. */
public final class AuditPendingOperationStore {
    public interface Storage {
        String read(String key);
        boolean write(String key, String value);
        boolean remove(String key);
    }
    private final Storage storage;

    public AuditPendingOperationStore(Storage storage) { this.storage = storage; }

    /**
     * Encodes the four parts as a JSON array, for example ["a","b","c","d"], so separator
     * characters inside a part cannot make two keys equal.
     */
    public static String key(String reviewer, String kind, String root, String owner) {
        return JSON.toJSONString(new String[] { reviewer, kind, root, owner });
    }

    /**
     * Returns null when nothing is stored. A stored record that cannot be parsed, or that lacks
     * clientRequestID, throws instead, so callers do not start a duplicate.
     */
    public synchronized JSONObject pending(String key) {
        String raw = storage.read(key);
        if (raw == null || raw.isEmpty()) return null;
        JSONObject pending = JSON.parseObject(raw);
        if (pending == null || pending.getString("clientRequestID") == null) {
            throw new IllegalStateException("原操作记录无法读取，请勿重复发起");
        }
        return pending;
    }

    public synchronized JSONObject prepare(String key, Function<String, JSONObject> builder) {
        JSONObject existing = pending(key);
        if (existing != null) return existing;
        // The builder receives "audit_" plus a random UUID and must store it as clientRequestID,
        // otherwise the next read of this key throws.
        JSONObject created = builder.apply("audit_" + UUID.randomUUID().toString());
        if (!storage.write(key, created.toJSONString())) {
            throw new IllegalStateException("无法保存操作记录，请稍后重试");
        }
        return created;
    }

    /**
     * No-op when no record exists or the stored ID differs.
     */
    public synchronized void completed(String key, String requestId) {
        JSONObject existing = pending(key);
        // Only the record with the matching request ID is removed.
        if (existing == null || !requestId.equals(existing.getString("clientRequestID"))) return;
        if (!storage.remove(key)) {
            throw new IllegalStateException("结果已完成，原请求记录暂未清除");
        }
    }
}
