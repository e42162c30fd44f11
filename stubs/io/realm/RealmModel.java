// Stand-in for Realm Java's io.realm.RealmModel (io.realm:realm-android-library), which needs its
// Gradle bytecode plugin and a native core that do not run here.
package io.realm;

/** Marks a class whose instances can be stored in a Realm. */
public interface RealmModel {
}
