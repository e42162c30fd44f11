/*
 * Supplies milliseconds since boot, including deep sleep, as a function value.
 */
package io.openim.android.ouicalling.livekit

import android.os.SystemClock

internal val elapsedRealtimeClock: () -> Long = SystemClock::elapsedRealtime
