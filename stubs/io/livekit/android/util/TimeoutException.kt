// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android), which no registry here serves.
// No media engine runs: tracks are inert (no capture, no frames, no sound); rooms meet in the
// stand-in server (see room/Room.kt and room/RoomLink.kt).
package io.livekit.android.util

class TimeoutException(message: String? = null) : Exception(message)
