// Stand-in for Realm Java's io.realm.RealmObject (io.realm:realm-android-library). The real class
// is rewritten by the Realm bytecode plugin and backed by a native core; here a managed object is
// simply the instance the in-memory store (RealmStore) holds.
package io.realm;

/**
 * Base class of stored models. An object is managed while it belongs to a store: the instances that
 * queries return are managed, copies from insert's argument or copyFromRealm are not.
 */
public abstract class RealmObject implements RealmModel {
    /** The store holding this instance, or null for an unmanaged object. */
    transient RealmStore realmStore;

    /**
     * Removes this managed object from its Realm. Like the real library it must run inside a write
     * transaction and fails on an unmanaged or already deleted object.
     */
    public final void deleteFromRealm() {
        RealmStore store = realmStore;
        if (store == null) {
            throw new IllegalStateException(
                    "Object not managed by Realm, so it cannot be removed.");
        }
        store.checkInTransaction();
        store.delete(this);
    }

    /** Set when the object is removed from its store. */
    transient boolean deleted;

    /** False once the object was deleted; an unmanaged object counts as valid. */
    public final boolean isValid() {
        return !deleted;
    }

    public final boolean isManaged() {
        return realmStore != null;
    }
}
