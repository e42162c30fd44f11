package io.openim.android.ouicore.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.exceptions.RealmPrimaryKeyConstraintException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/** The call log on the in-memory Realm stand-in: the queries and writes the app makes. */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryRealmTest {
    private Realm realm;

    @Before
    public void open() {
        Realm.init(RuntimeEnvironment.getApplication());
        // A file of its own per test, since stores live for the whole process.
        realm = Realm.getInstance(new RealmConfiguration.Builder()
                .name("test_" + UUID.randomUUID() + ".realm").build());
    }

    private static CallHistory call(String id, String peer, long date, boolean incoming, boolean success,
                                    int failedState) {
        return new CallHistory(id, peer, "nick-" + peer, "", "audio", success, failedState, incoming,
                date, 0);
    }

    @Test
    public void insertStoresACopyAndQueriesFindItByField() {
        CallHistory unmanaged = call("c1", "u2", 1_000L, true, false, 0);
        realm.executeTransaction(r -> r.insert(unmanaged));
        CallHistory stored = realm.where(CallHistory.class).equalTo("id", "c1").findFirst();
        assertNotNull(stored);
        assertTrue(stored.isManaged());
        assertFalse(unmanaged.isManaged());
        assertEquals("u2", stored.getUserID());
        assertEquals(2, stored.getPlatform());
        assertNull(realm.where(CallHistory.class).equalTo("id", "other").findFirst());
    }

    @Test
    public void managedChangesPersistAndInsertOrUpdateReplacesByPrimaryKey() {
        realm.executeTransaction(r -> r.insert(call("c1", "u2", 1_000L, false, false, 0)));
        realm.executeTransaction(r -> {
            CallHistory row = r.where(CallHistory.class).equalTo("id", "c1").findFirst();
            row.setSuccess(true);
            row.setDuration(42);
        });
        CallHistory row = realm.where(CallHistory.class).equalTo("id", "c1").findFirst();
        assertTrue(row.isSuccess());
        assertEquals(42, row.getDuration());

        realm.executeTransaction(r -> r.insertOrUpdate(call("c1", "u3", 2_000L, true, false, 5)));
        assertEquals(1, realm.where(CallHistory.class).findAll().size());
        assertSame(row, realm.where(CallHistory.class).equalTo("id", "c1").findFirst());
        assertEquals(5, row.getFailedState());
        try {
            realm.executeTransaction(r -> r.insert(call("c1", "u4", 3_000L, true, false, 0)));
            fail("a second row with the same primary key");
        } catch (RealmPrimaryKeyConstraintException expected) {
            assertEquals("u3", row.getUserID());
        }
    }

    @Test
    public void writesOutsideATransactionFail() {
        try {
            realm.insert(call("c1", "u2", 1_000L, true, false, 0));
            fail("insert outside a transaction");
        } catch (IllegalStateException expected) {
            assertEquals(0, realm.where(CallHistory.class).findAll().size());
        }
    }

    @Test
    public void aFailingTransactionLeavesNothingBehind() {
        realm.executeTransaction(r -> r.insert(call("keep", "u2", 1_000L, true, true, 0)));
        CallHistory kept = realm.where(CallHistory.class).equalTo("id", "keep").findFirst();
        try {
            realm.executeTransaction(r -> {
                r.insert(call("new", "u3", 2_000L, true, false, 0));
                kept.setNickname("changed");
                kept.deleteFromRealm();
                throw new IllegalStateException("boom");
            });
            fail("the error is rethrown");
        } catch (IllegalStateException expected) {
            assertEquals("boom", expected.getMessage());
        }
        List<CallHistory> rows = realm.where(CallHistory.class).findAll();
        assertEquals(1, rows.size());
        assertSame(kept, rows.get(0));
        assertTrue(kept.isValid());
        assertEquals("nick-u2", kept.getNickname());
    }

    @Test
    public void sortRangeAndInQueriesAndDeletes() {
        realm.executeTransaction(r -> {
            r.insert(call("a", "u1", 3_000L, true, false, 0));
            r.insert(call("b", "u2", 1_000L, true, false, 3));
            r.insert(call("c", "u3", 2_000L, false, true, 0));
            r.insert(call("d", "u4", 0L, false, true, 0));
        });
        RealmResults<CallHistory> newestFirst = realm.where(CallHistory.class)
                .sort("date", Sort.DESCENDING).findAll();
        assertEquals("a", newestFirst.get(0).getId());
        assertEquals("d", newestFirst.get(3).getId());
        RealmResults<CallHistory> range = realm.where(CallHistory.class)
                .greaterThan("date", 0L).lessThanOrEqualTo("date", 2_000L).sort("date").findAll();
        assertEquals(2, range.size());
        assertEquals("b", range.get(0).getId());

        List<CallHistory> copies = realm.copyFromRealm(newestFirst);
        realm.executeTransaction(r -> {
            r.where(CallHistory.class).in("id", new String[]{"a", "b"}).findAll().deleteAllFromRealm();
            r.where(CallHistory.class).equalTo("id", "c").findFirst().deleteFromRealm();
        });
        assertEquals(1, realm.where(CallHistory.class).findAll().size());
        assertFalse(newestFirst.get(0).isValid());
        // Unmanaged copies stay readable after their rows are gone.
        assertEquals("a", copies.get(0).getId());
        assertFalse(copies.get(0).isManaged());
    }

    @Test
    public void asyncTransactionsCallBackOnTheCallingLooper() throws Exception {
        AtomicReference<Thread> ranOn = new AtomicReference<>();
        AtomicReference<String> outcome = new AtomicReference<>();
        realm.executeTransactionAsync(r -> {
            ranOn.set(Thread.currentThread());
            r.insert(call("async", "u9", 5_000L, true, false, 4));
        }, () -> outcome.set("ok:" + Thread.currentThread().getName()), error -> outcome.set("error"));
        realm.executeTransactionAsync(r -> {
            throw new IllegalArgumentException("bad");
        }, () -> outcome.set("unexpected"), error -> outcome.set(outcome.get() + "|" + error.getMessage()));
        long deadline = System.currentTimeMillis() + 5_000L;
        while ((outcome.get() == null || !outcome.get().contains("|")) && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("ok:" + Looper.getMainLooper().getThread().getName() + "|bad", outcome.get());
        assertFalse(ranOn.get() == Looper.getMainLooper().getThread());
        assertEquals(4, realm.where(CallHistory.class).equalTo("id", "async").findFirst().getFailedState());
    }

    @Test
    public void realmsOfTheSameFileShareRowsAndAClosedOneRefusesWork() {
        realm.executeTransaction(r -> r.insert(call("c1", "u2", 1_000L, true, false, 0)));
        Realm again = Realm.getInstance(realm.getConfiguration());
        assertEquals(1, again.where(CallHistory.class).findAll().size());
        again.close();
        assertTrue(again.isClosed());
        try {
            again.where(CallHistory.class);
            fail("a closed Realm");
        } catch (IllegalStateException expected) {
            assertFalse(realm.isClosed());
        }
    }
}
