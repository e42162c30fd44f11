// Part of the stand-in for Realm Java (io.realm:realm-android-library): the in-memory storage
// behind every Realm opened with the same file name. Not a class of the real library.
package io.realm;

import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmPrimaryKeyConstraintException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Rows per model class, kept for the life of the process. Write transactions are serialised by one
 * lock per store, and a transaction that throws is rolled back to the state it started from.
 */
final class RealmStore {
    private static final Map<String, RealmStore> STORES = new ConcurrentHashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    final String name;
    private final Map<Class<?>, List<RealmModel>> rows = new HashMap<>();
    private final ReentrantLock writeLock = new ReentrantLock();

    private RealmStore(String name) {
        this.name = name;
    }

    static RealmStore of(String name) {
        return STORES.computeIfAbsent(name, RealmStore::new);
    }

    // ---- transactions ---------------------------------------------------------------------

    boolean inTransaction() {
        return writeLock.isHeldByCurrentThread();
    }

    void checkInTransaction() {
        if (!inTransaction()) {
            throw new IllegalStateException(
                    "Cannot modify managed objects outside of a write transaction.");
        }
    }

    void runTransaction(Runnable body) {
        if (inTransaction()) {
            throw new IllegalStateException(
                    "The Realm is already in a write transaction in " + Thread.currentThread());
        }
        writeLock.lock();
        Snapshot snapshot = snapshot();
        try {
            body.run();
        } catch (RuntimeException | Error error) {
            restore(snapshot);
            throw error;
        } finally {
            writeLock.unlock();
        }
    }

    // ---- rows -----------------------------------------------------------------------------

    /** A copy of the current rows of one class, in insertion order. */
    <E extends RealmModel> List<E> rows(Class<E> type) {
        synchronized (rows) {
            List<RealmModel> list = rows.get(type);
            List<E> copy = new ArrayList<>();
            if (list != null) {
                for (RealmModel row : list) copy.add(type.cast(row));
            }
            return copy;
        }
    }

    void insert(RealmModel object, boolean update) {
        checkInTransaction();
        Class<?> type = object.getClass();
        Field key = primaryKey(type);
        synchronized (rows) {
            List<RealmModel> list = rows.computeIfAbsent(type, t -> new ArrayList<>());
            if (key != null) {
                Object value = read(key, object);
                for (RealmModel row : list) {
                    if (!Objects.equals(read(key, row), value)) continue;
                    if (!update) {
                        throw new RealmPrimaryKeyConstraintException(
                                "Primary key value already exists: " + value + " .");
                    }
                    copyFields(object, row);
                    return;
                }
            }
            RealmModel managed = newInstance(type);
            copyFields(object, managed);
            attach(managed);
            list.add(managed);
        }
    }

    void delete(RealmModel object) {
        checkInTransaction();
        synchronized (rows) {
            List<RealmModel> list = rows.get(object.getClass());
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i) == object) {
                        list.remove(i);
                        break;
                    }
                }
            }
        }
        if (object instanceof RealmObject) {
            ((RealmObject) object).realmStore = null;
            ((RealmObject) object).deleted = true;
        }
    }

    /** An unmanaged copy holding the same field values. */
    <E extends RealmModel> E copy(E object) {
        @SuppressWarnings("unchecked")
        E copy = (E) newInstance(object.getClass());
        copyFields(object, copy);
        return copy;
    }

    private void attach(RealmModel object) {
        if (object instanceof RealmObject) {
            ((RealmObject) object).realmStore = this;
            ((RealmObject) object).deleted = false;
        }
    }

    // ---- rollback -------------------------------------------------------------------------

    private static final class Snapshot {
        final Map<Class<?>, List<RealmModel>> lists = new HashMap<>();
        final Map<RealmModel, Object[]> values = new IdentityHashMap<>();
    }

    private Snapshot snapshot() {
        Snapshot snapshot = new Snapshot();
        synchronized (rows) {
            for (Map.Entry<Class<?>, List<RealmModel>> entry : rows.entrySet()) {
                snapshot.lists.put(entry.getKey(), new ArrayList<>(entry.getValue()));
                List<Field> fields = fields(entry.getKey());
                for (RealmModel row : entry.getValue()) {
                    Object[] values = new Object[fields.size()];
                    for (int i = 0; i < values.length; i++) values[i] = read(fields.get(i), row);
                    snapshot.values.put(row, values);
                }
            }
        }
        return snapshot;
    }

    private void restore(Snapshot snapshot) {
        synchronized (rows) {
            for (List<RealmModel> list : rows.values()) {
                for (RealmModel row : list) {
                    if (!snapshot.values.containsKey(row) && row instanceof RealmObject) {
                        ((RealmObject) row).realmStore = null;
                        ((RealmObject) row).deleted = true;
                    }
                }
            }
            rows.clear();
            for (Map.Entry<Class<?>, List<RealmModel>> entry : snapshot.lists.entrySet()) {
                rows.put(entry.getKey(), entry.getValue());
                List<Field> fields = fields(entry.getKey());
                for (RealmModel row : entry.getValue()) {
                    Object[] values = snapshot.values.get(row);
                    for (int i = 0; i < values.length; i++) write(fields.get(i), row, values[i]);
                    attach(row);
                }
            }
        }
    }

    // ---- reflection -----------------------------------------------------------------------

    /** The persisted fields: every non-static, non-transient field below RealmObject. */
    static List<Field> fields(Class<?> type) {
        return FIELDS.computeIfAbsent(type, t -> {
            List<Field> result = new ArrayList<>();
            for (Class<?> c = t; c != null && c != RealmObject.class && c != Object.class;
                 c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)) continue;
                    field.setAccessible(true);
                    result.add(field);
                }
            }
            return result;
        });
    }

    static Field field(Class<?> type, String name) {
        for (Field field : fields(type)) {
            if (field.getName().equals(name)) return field;
        }
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in '"
                + type.getSimpleName() + "'.");
    }

    private static Field primaryKey(Class<?> type) {
        for (Field field : fields(type)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) return field;
        }
        return null;
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void copyFields(Object from, Object to) {
        for (Field field : fields(from.getClass())) write(field, to, read(field, from));
    }

    private static RealmModel newInstance(Class<?> type) {
        try {
            java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (RealmModel) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(
                    type.getName() + " needs a constructor without arguments", e);
        }
    }
}
