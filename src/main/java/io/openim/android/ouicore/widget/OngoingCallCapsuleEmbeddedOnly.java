package io.openim.android.ouicore.widget;

/**
 * Marks an activity that shows the ongoing-call capsule only where its own layout declares an
 * OngoingCallCapsuleView. OngoingCallCapsuleManager then creates no capsule of its own for that
 * activity and only binds the declared ones.
 */
public interface OngoingCallCapsuleEmbeddedOnly {
}
