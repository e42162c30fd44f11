package io.openim.android.ouicore.widget;

/**
 * Marks an activity over which OngoingCallCapsuleManager shows no ongoing-call capsule at all,
 * neither floating nor embedded.
 */
public interface OngoingCallCapsuleExcluded {
}
