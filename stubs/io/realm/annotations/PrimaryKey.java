// Stand-in for Realm Java's io.realm.annotations.PrimaryKey (io.realm:realm-android-library). The
// real library needs its Gradle bytecode plugin and a native core, neither of which runs here.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks the field whose value identifies a row; insert refuses a second row with the same value. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
