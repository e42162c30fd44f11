package io.openim.android.ouicalling.livekit

import android.content.Context
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalVideoTrack
import io.openim.android.ouicore.utils.L
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class LiveKitVoiceController(
    context: Context,
    credential: LiveKitCredential,
    private val listener: Listener?,
) {

    interface Listener {
        fun onParticipantsChanged(participants: List<CallParticipantUiState>)
        fun onConnectionStateChanged(state: LiveKitConnectionState, message: String)
        /**
         * Default no-op, so listeners that do not show video can ignore camera changes.
         */
        fun onLocalCameraStateChanged(enabled: Boolean, frontFacing: Boolean) {}
    }

    interface CameraActionCallback {
        fun onSuccess(enabled: Boolean, frontFacing: Boolean)
        fun onError(message: String)
    }

    var currentRoom: String? = null
    private var room: Room? = null
    private var localJoined = false
    private var closing = false
    private lateinit var scope: CoroutineScope

    private var cameraEnabled = false
    private var localVideoTrack: LocalVideoTrack? = null
    private var localVideoRenderer: TextureViewRenderer? = null
    private var cameraPosition: CameraPosition = CameraPosition.FRONT

    // Bumped on every camera request so that superseded operations can detect they are stale.
    private val cameraOperationGeneration = AtomicInteger()
    private val cameraOperationMutex = Mutex()
    /**
     * Requires a joined room that is not closing; otherwise the error is reported synchronously.
     * The work then runs in scope, one operation at a time, and the outcome arrives on the
     * callback.
     */
    fun setCameraEnabled(enabled: Boolean, callback: CameraActionCallback? = null) {
        val activeRoom = room
        if (activeRoom == null || !localJoined || closing) {
            callback?.onError(cameraUnavailableMessage())
            return
        }
        // The counter is bumped before launching, so any earlier request still waiting on the
        // mutex sees a mismatch and drops out without touching state or calling back.
        val operation = cameraOperationGeneration.incrementAndGet()
        scope.launch {
            cameraOperationMutex.withLock {
                try {
                    if (operation != cameraOperationGeneration.get() ||
                        activeRoom !== room ||
                        closing
                    ) {
                        return@withLock
                    }
                    val enabledSuccess = if (enabled) {
                        enableCamera(activeRoom, operation)
                    } else {
                        activeRoom.localParticipant.setCameraEnabled(false)
                        true
                    }
                    // Checked again after the suspending call. A newer request, a room change or
                    // closing during that call makes this result stale, so it is discarded
                    // silently.
                    if (operation != cameraOperationGeneration.get() ||
                        activeRoom !== room ||
                        closing
                    ) {
                        return@withLock
                    }
                    // A failed enable leaves the camera marked off with no local track, and the
                    // listener and callback are told so.
                    if (enabled && !enabledSuccess) {
                        cameraEnabled = false
                        updateLocalVideoTrack(null)
                        listener?.onLocalCameraStateChanged(
                            false,
                            cameraPosition == CameraPosition.FRONT
                        )
                        callback?.onError(cameraUnavailableMessage())
                        return@withLock
                    }
                    cameraEnabled = enabled
                    updateLocalVideoTrack(activeRoom)
                    listener?.onLocalCameraStateChanged(
                        cameraEnabled,
                        cameraPosition == CameraPosition.FRONT
                    )
                    callback?.onSuccess(cameraEnabled, cameraPosition == CameraPosition.FRONT)
                    L.i("LiveKitVoiceController", "camera enabled=$cameraEnabled, position=$cameraPosition, room=$currentRoom")
                } catch (error: Throwable) {
                    // Only the latest request resets camera state and reports the failure.
                    // Superseded requests fail without a callback.
                    if (operation == cameraOperationGeneration.get()) {
                        cameraEnabled = false
                        updateLocalVideoTrack(null)
                        listener?.onLocalCameraStateChanged(
                            false,
                            cameraPosition == CameraPosition.FRONT
                        )
                        // A null or blank exception message falls back to the generic unavailable
                        // message.
                        val errorMessage = error.message?.takeIf { it.isNotBlank() }
                            ?: cameraUnavailableMessage()
                        L.e(
                            "LiveKitVoiceController",
                            "set camera failed room=$currentRoom, error=$errorMessage"
                        )
                        callback?.onError(errorMessage)
                    }
                }
            }
        }
    }

    fun switchCamera(callback: CameraActionCallback? = null) {
        val previousTrack = localVideoTrack
        if (!cameraEnabled || previousTrack == null || closing) {
            callback?.onError(cameraUnavailableMessage())
            return
        }
        val targetPosition = if (cameraPosition == CameraPosition.FRONT) {
            CameraPosition.BACK
        } else {
            CameraPosition.FRONT
        }
        // A null room returns here without any callback.
        val activeRoom = room ?: return
        val operation = cameraOperationGeneration.incrementAndGet()
        scope.launch {
            cameraOperationMutex.withLock {
                if (
                    operation != cameraOperationGeneration.get() ||
                    activeRoom !== room ||
                    closing
                ) {
                    return@withLock
                }
                try {
                    activeRoom.localParticipant.unpublishTrack(previousTrack, true)
                    // The position is changed before enableCamera and is not reverted on failure,
                    // so later state reports carry the target position.
                    cameraPosition = targetPosition
                    val switched = enableCamera(activeRoom, operation)
                    if (
                        operation == cameraOperationGeneration.get() &&
                        activeRoom === room &&
                        !closing
                    ) {
                        cameraEnabled = switched
                        updateLocalVideoTrack(if (switched) activeRoom else null)
                        // Only the front camera preview is mirrored.
                        localVideoRenderer?.setMirror(cameraPosition == CameraPosition.FRONT)
                        listener?.onLocalCameraStateChanged(
                            switched,
                            cameraPosition == CameraPosition.FRONT
                        )
                        if (switched) {
                            callback?.onSuccess(true, cameraPosition == CameraPosition.FRONT)
                        } else {
                            callback?.onError(cameraUnavailableMessage())
                        }
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    if (activeRoom === room && !closing) {
                        cameraEnabled = false
                        updateLocalVideoTrack(null)
                        listener?.onLocalCameraStateChanged(
                            false,
                            cameraPosition == CameraPosition.FRONT
                        )
                        callback?.onError(cameraUnavailableMessage())
                    }
                }
            }
        }
    }

    fun disableCameraForBackground() {
        // Disabling goes ahead if either the local flag or the participant says the camera is on,
        // so a flag that is out of sync with the participant still gets the camera turned off.
        if (!cameraEnabled && room?.localParticipant?.isCameraEnabled() != true) return
        // The flag is cleared right away so that a switchCamera call made before the coroutine
        // runs is rejected.
        cameraEnabled = false
        setCameraEnabled(false)
    }
}
