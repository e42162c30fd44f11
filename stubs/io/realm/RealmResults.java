// Stand-in for Realm Java's io.realm.RealmResults (io.realm:realm-android-library). The real
// results are live views of the native table; these hold the rows that matched when the query ran.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmResults<E extends RealmModel> extends AbstractList<E> {
    private final Realm realm;
    private final List<E> rows;

    RealmResults(Realm realm, List<E> rows) {
        this.realm = realm;
        this.rows = new ArrayList<>(rows);
    }

    @Override
    public E get(int location) {
        dropDeleted();
        return rows.get(location);
    }

    @Override
    public int size() {
        dropDeleted();
        return rows.size();
    }

    /** A deleted row leaves the results at once, as it does from Realm's live results. */
    private void dropDeleted() {
        rows.removeIf(row -> row instanceof RealmObject && !((RealmObject) row).isValid());
    }

    /** Deletes every row of these results; must run in a write transaction. */
    public boolean deleteAllFromRealm() {
        realm.checkIfValid();
        if (rows.isEmpty()) return false;
        realm.store().checkInTransaction();
        for (E row : rows) {
            if (row instanceof RealmObject && !((RealmObject) row).isManaged()) continue;
            realm.store().delete(row);
        }
        rows.clear();
        return true;
    }
}
