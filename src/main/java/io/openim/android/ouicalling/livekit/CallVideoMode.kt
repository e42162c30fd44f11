/*
 * One capture preset: frame size, frame rate and target bitrate.
 */
package io.openim.android.ouicalling.livekit

data class CallVideoMode(val width: Int, val height: Int, val fps: Int, val bitrate: Int)
