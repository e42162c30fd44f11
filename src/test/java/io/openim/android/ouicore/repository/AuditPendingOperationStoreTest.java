package io.openim.android.ouicore.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson2.JSONObject;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/** A started audit operation is recorded once, reused until completed, and never duplicated. */
public class AuditPendingOperationStoreTest {
    private final Map<String, String> saved = new HashMap<>();
    private boolean writable = true;
    private final AuditPendingOperationStore store = new AuditPendingOperationStore(
            new AuditPendingOperationStore.Storage() {
                @Override public String read(String key) { return saved.get(key); }
                @Override public boolean write(String key, String value) {
                    if (writable) saved.put(key, value);
                    return writable;
                }
                @Override public boolean remove(String key) {
                    if (writable) saved.remove(key);
                    return writable;
                }
            });

    private static JSONObject request(String id) {
        JSONObject value = new JSONObject();
        value.put("clientRequestID", id);
        return value;
    }

    @Test
    public void keysFromDifferentPartsNeverCollide() {
        assertNotEquals(AuditPendingOperationStore.key("r", "k", "a,b", "c"),
                AuditPendingOperationStore.key("r", "k", "a", "b,c"));
        assertNotEquals(AuditPendingOperationStore.key("r", "k\",\"a", "b", "c"),
                AuditPendingOperationStore.key("r", "k", "a\",\"b", "c"));
    }

    @Test
    public void prepareReusesTheStoredOperationUntilItsRequestCompletes() {
        JSONObject first = store.prepare("k", AuditPendingOperationStoreTest::request);
        String id = first.getString("clientRequestID");
        assertTrue(id.startsWith("audit_"));
        assertEquals(id, store.prepare("k", ignored -> {
            throw new AssertionError("rebuilt");
        })
                .getString("clientRequestID"));
        store.completed("k", "audit_other");
        assertEquals(id, store.pending("k").getString("clientRequestID"));
        store.completed("k", id);
        assertNull(store.pending("k"));
    }

    @Test
    public void unreadableRecordsAndFailedWritesStopTheOperation() {
        saved.put("k", "{\"clientRequestID\":");
        assertRefused(() -> store.pending("k"));
        saved.put("k", "{\"other\":1}");
        assertRefused(() -> store.prepare("k", AuditPendingOperationStoreTest::request));
        saved.clear();
        writable = false;
        assertRefused(() -> store.prepare("k", AuditPendingOperationStoreTest::request));
        writable = true;
        String id = store.prepare("k", AuditPendingOperationStoreTest::request)
                .getString("clientRequestID");
        writable = false;
        assertRefused(() -> store.completed("k", id));
        assertEquals(id, store.pending("k").getString("clientRequestID"));
    }

    private static void assertRefused(Runnable action) {
        try {
            action.run();
            fail("expected a refusal");
        } catch (RuntimeException expected) {
            // refused
        }
    }
}
