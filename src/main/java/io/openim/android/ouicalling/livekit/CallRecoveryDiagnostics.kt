package io.openim.android.ouicalling.livekit

import android.content.Context
import io.openim.android.ouicore.utils.L

/**
 * Call recovery log: lifecycle steps, credential renewals, per-stage events and anomalies of a
 * call, written to the app log under one tag so a call's recovery can be followed. Events whose
 * call is no longer current (per the caller's check) are dropped.
 */
object CallRecoveryDiagnostics {
    private const val TAG = "CallRecovery"

    @JvmStatic
    fun lifecycle(roomName: String?, event: String, detail: String?) {
        L.i(TAG, "room=${roomName.orEmpty()} event=$event detail=${detail.orEmpty()}")
    }

    @JvmStatic
    fun credentialRenewal(roomName: String?, success: Boolean, error: Throwable?) {
        L.i(TAG, "room=${roomName.orEmpty()} event=credential_renewal ok=$success" +
            (error?.let { " error=${it.javaClass.simpleName}" } ?: ""))
    }

    @JvmStatic
    fun event(
        context: Context,
        roomName: String?,
        participantName: Long,
        stage: String,
        elapsedMs: Long,
        localPublication: Boolean?,
        remoteSubscription: Boolean?,
        microphoneDenied: Boolean,
        route: String,
        networkType: String,
        current: () -> Boolean,
    ) {
        if (!current()) return
        L.i(TAG, "room=${roomName.orEmpty()} attempt=$participantName stage=$stage elapsedMs=$elapsedMs " +
            "localPublication=$localPublication remoteSubscription=$remoteSubscription " +
            "microphoneDenied=$microphoneDenied route=$route network=$networkType")
    }

    @JvmStatic
    fun report(
        roomName: String?,
        cause: String,
        detail: String,
        recoveryAttempts: Int,
        localPublication: Boolean?,
        remoteSubscription: Boolean?,
        microphoneDenied: Boolean,
        route: String,
        stage: String,
        clientReason: String,
        elapsedMs: Long,
        networkType: String,
        throwable: Throwable?,
    ) {
        L.w(TAG, "room=${roomName.orEmpty()} anomaly=$cause detail=$detail stage=$stage reason=$clientReason " +
            "attempts=$recoveryAttempts elapsedMs=$elapsedMs localPublication=$localPublication " +
            "remoteSubscription=$remoteSubscription microphoneDenied=$microphoneDenied route=$route " +
            "network=$networkType" + (throwable?.let { " error=${it.javaClass.simpleName}" } ?: ""))
    }

    @JvmStatic
    fun acceptedSetupTimeout(
        context: Context,
        roomName: String?,
        elapsedMs: Long,
        localJoined: Boolean,
        remoteJoined: Boolean,
        remoteMediaReady: Boolean,
    ) {
        L.w(TAG, "room=${roomName.orEmpty()} event=accepted_setup_timeout elapsedMs=$elapsedMs " +
            "localJoined=$localJoined remoteJoined=$remoteJoined remoteMediaReady=$remoteMediaReady")
    }
}
