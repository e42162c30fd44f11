package io.openim.android.ouicalling.livekit

import android.content.Context
import android.media.AudioManager
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import io.openim.android.ouicore.base.BaseApp
import io.openim.android.ouicore.diagnostics.ClientDiagnostics
import io.openim.android.ouicore.diagnostics.TemporaryCallDiagnostics
import java.util.concurrent.Future
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class LiveKitVoiceController(
    private val appContext: Context,
    private var scope: CoroutineScope,
    private val attempts: CallAttemptGate,
    private var callEvidence: TemporaryCallDiagnostics.Capture?,
) {
  var room: Room? = null
    private set

  private var closing = false

  private var evidenceSampleJob: Job? = null
  private var recoveryAttempts = 0

  private var currentRoom: String? = null
  private var currentIdentity: String? = null
  private var callAuth: String? = null
  private var callChatAuth: String? = null

  /**
   * Null means there is no room to inspect; false means the room exists but has no microphone
   * track yet.
   */
  private fun localPublicationEvidence(): Boolean? {
    val activeRoom = room ?: return null
    val publication = activeRoom.localParticipant.getTrackPublication(
      Track.Source.MICROPHONE
    )
    return publication?.track != null
  }

  private fun remoteSubscriptionEvidence(): Boolean? {
    val activeRoom = room ?: return null
    val remotes = activeRoom.remoteParticipants?.values ?: return null
    val publications = remotes
      .filter { isExpectedPeer(it) }
      .flatMap { it.trackPublications.values }
      .filter { it.source == Track.Source.MICROPHONE }
    // Null also covers the case where the expected peer has not published a microphone yet, so
    // that case is not reported as a failed subscription.
    if (publications.isEmpty()) return null
    return publications.any { publication ->
      publication.subscribed && publication.track != null
    }
  }

  private fun diagnostic(
      stage: String,
      attempt: CallAttemptGate.Attempt,
      elapsed: Long = -1,
  ): Future<*>? {
    // The local trace runs even when client diagnostics are off. In that case nothing else is
    // recorded and the method returns null.
    localTrace(stage, attempt, room)
    if (!ClientDiagnostics.enabled()) return null
    val evidence = callEvidence
    if (stage in setOf("initial_deadline", "recovery_deadline")) {
      evidence?.event(
          "disconnect_call",
          "app",
          "app_deadline",
          null,
      )
    }
    // This SID is read before the asynchronous record call. Audio stats are applied only if the
    // participant SID is unchanged when they arrive.
    val initialParticipantSid = evidence?.evidence?.participantSID()
    val candidateFuture = if (stage in setOf(
            "audio_ready", "sdk_audio_ready", "heartbeat_send_start",
            "heartbeat_send_failed",
            "initial_deadline", "recovery_deadline", "sdk_reconnecting",
            "sdk_transport_restored", "quality_poor", "quality_lost",
            "heartbeat_missing", "call_evidence_sample",
        )
    ) {
      // The room is captured here, and the current check compares it by identity. Results gathered
      // for a room that has since been replaced are then treated as stale.
      val capturedRoom = room
      RtcCandidateDiagnostics.record(
          activeRoom = capturedRoom,
          stage = stage,
          participantName = attempt.id,
          elapsed = elapsed,
          observeAudio = { _, stats ->
            val route = when (currentAudioRoute) {
              AudioRoute.SPEAKER -> "speaker"
              AudioRoute.EARPIECE -> "earpiece"
              AudioRoute.BLUETOOTH -> "bluetooth"
              AudioRoute.WIRED_HEADSET -> "wired"
              AudioRoute.UNKNOWN -> "unknown"
            }
            val fields = mutableMapOf<String, Any?>("route" to route)
            runCatching {
              val audio = appContext.getSystemService(Context.AUDIO_SERVICE)
                as AudioManager
              val max = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
              // The check on max avoids dividing by zero. For example, volume 3 with max 6 gives
              // an outputLevel of 0.5.
              if (max > 0) {
                fields["outputLevel"] = audio.getStreamVolume(
                    AudioManager.STREAM_VOICE_CALL
                ).toDouble() / max.toDouble()
              }
            }
            capturedRoom?.remoteParticipants?.values
              ?.filter { isExpectedPeer(it) }
              ?.flatMap { it.trackPublications.values }
              ?.filter { it.source == Track.Source.MICROPHONE }
              ?.singleOrNull()
              ?.let { fields["remoteMuted"] = it.muted }
            evidence?.evidence?.let { callRecord ->
              synchronized(callRecord) {
                val participantSid = callRecord.participantSID()
                if (participantSid == initialParticipantSid) {
                  RtcCandidateDiagnostics.observeAudio(
                      callRecord,
                      stats,
                      fields,
                  )
                }
              }
            }
          },
          current = {
            val authData = BaseApp.inst().loginCertificate
            !closing && attempts.current(attempt) && room === capturedRoom &&
              callAuth == (authData?.imToken ?: "") &&
              callChatAuth == (authData?.chatToken ?: "") &&
              currentIdentity == (authData?.userID ?: "")
          },
      )
    } else {
      null
    }
    // Periodic samples feed only the candidate diagnostics. They never produce a recovery event.
    if (stage == "call_evidence_sample") return candidateFuture
    CallRecoveryDiagnostics.event(
        context = appContext,
        roomName = currentRoom,
        participantName = attempt.id,
        stage = stage,
        elapsedMs = elapsed,
        localPublication = localPublicationEvidence(),
        remoteSubscription = remoteSubscriptionEvidence(),
        microphoneDenied = !microphoneExpected(),
        route = currentAudioRoute.name,
        networkType = networkType(),
        current = {
          val authData = BaseApp.inst().loginCertificate
          !closing && attempts.current(attempt) &&
            callAuth == (authData?.imToken ?: "") &&
            callChatAuth == (authData?.chatToken ?: "") &&
            currentIdentity == (authData?.userID ?: "")
        },
    )
    return candidateFuture
  }

  /**
   * When no stage is given, it is derived from the cause, and unlisted causes count as "rtc_join".
   */
  private fun reportAnomaly(
      cause: String,
      detail: String,
      stage: String = when (cause) {
        "local_audio_publish_failed" -> "microphone"
        "remote_audio_subscribe_failed" -> "subscription"
        "reconnect_failed" -> "reconnect"
        else -> "rtc_join"
      },
      clientReason: String = "unknown",
      elapsed: Long = -1,
      throwable: Throwable? = null,
  ) {
    CallRecoveryDiagnostics.report(
        roomName = currentRoom,
        cause = cause,
        detail = detail,
        recoveryAttempts = recoveryAttempts,
        localPublication = localPublicationEvidence(),
        remoteSubscription = remoteSubscriptionEvidence(),
        microphoneDenied = !microphoneExpected(),
        route = currentAudioRoute.name,
        stage = stage,
        clientReason = clientReason,
        elapsedMs = elapsed,
        networkType = networkType(),
        throwable = throwable,
    )
  }

  private fun startEvidenceSamples(
      attempt: CallAttemptGate.Attempt,
      activeRoom: Room,
  ) {
    // The previous sampler is cancelled first, even when no new one starts because evidence is
    // absent or no longer current.
    evidenceSampleJob?.cancel()
    val evidence = callEvidence ?: return
    if (!evidence.current()) return
    fun observing(): Boolean =
      evidence.current() && !closing && attempts.current(attempt) &&
        room === activeRoom
    // Records a sample after each interval while this attempt and room stay active.
    evidenceSampleJob = scope.launch {
      while (observing()) {
        delay(CALL_EVIDENCE_SAMPLE_MS)
        // State is checked again after the delay, because the attempt, the room or closing may
        // change during the wait.
        if (!observing()) return@launch
        diagnostic("call_evidence_sample", attempt)
      }
    }
  }

  enum class AudioRoute { SPEAKER, BLUETOOTH, WIRED_HEADSET, EARPIECE, UNKNOWN }

  companion object {
    private const val CALL_EVIDENCE_SAMPLE_MS = 5_000L
  }
}
