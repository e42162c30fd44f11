// Stand-in for Realm Java's io.realm.exceptions.RealmPrimaryKeyConstraintException
// (io.realm:realm-android-library), which needs a native core that does not run here.
package io.realm.exceptions;

/** Thrown by insert when a row with the same primary key value already exists. */
public class RealmPrimaryKeyConstraintException extends RuntimeException {
    public RealmPrimaryKeyConstraintException(String message) {
        super(message);
    }
}
