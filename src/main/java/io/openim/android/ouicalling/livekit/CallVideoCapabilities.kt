/*
 * Pairs the selectable video modes with the inspected camera's device id.
 */
package io.openim.android.ouicalling.livekit

data class CallVideoCapabilities(
    val modes: List<CallVideoMode>,
    val deviceId: String?,
)
