/*
 * Builds the ordered list of call video modes a camera can use. available turns the inspected mode
 * maps into triples, and select matches the fixed presets against them.
 */
package io.openim.android.ouicalling.livekit

import android.content.Context
import io.rallevik.media.VideoCaptureCapabilities
import io.livekit.android.room.track.CameraPosition

internal object CallVideoQuality {
    val modes = listOf(
        CallVideoMode(1920, 1080, 60, 4_500_000),
        CallVideoMode(1280, 720, 60, 3_000_000),
        CallVideoMode(1920, 1080, 30, 3_000_000),
        CallVideoMode(1280, 720, 30, 1_700_000)
    )
    val fallback = modes.last()

    /**
     * A preset qualifies when a supported triple has its exact size and at least its fps, and hot
     * drops 60 fps presets. For example, (1280,720,60) alone gives 720p60 then 720p30, and
     * distinct removes a repeated fallback.
     */
    fun select(supported: List<Triple<Int, Int, Int>>, hot: Boolean = false) =
        (modes.filter { !hot || it.fps <= 30 }.filter { mode -> supported.any { it.first == mode.width && it.second == mode.height && it.third >= mode.fps } } + fallback).distinct()
    fun available(context: Context, position: CameraPosition): CallVideoCapabilities {
        val inspected = VideoCaptureCapabilities.inspect(context, position == CameraPosition.FRONT)
        // Missing or non-numeric values become 0, so such entries match no preset.
        val supported = (inspected["modes"] as? List<*>)?.mapNotNull {
            (it as? Map<*, *>)?.let { mode ->
                Triple(
                    (mode["width"] as? Number)?.toInt() ?: 0,
                    (mode["height"] as? Number)?.toInt() ?: 0,
                    (mode["fps"] as? Number)?.toInt() ?: 0,
                )
            }
        } ?: emptyList()
        return CallVideoCapabilities(select(supported, inspected["hot"] == true), inspected["deviceId"] as? String)
    }
}
