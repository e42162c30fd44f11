// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android), which no registry here serves.
// No media engine or signalling runs: a room "connects" to the URL and token it is given without
// opening a connection, tracks are inert (no capture, no frames, no sound), and events are emitted
// into the room's flow by the stand-in itself.
package io.livekit.android.util

class TimeoutException(message: String? = null) : Exception(message)
