package io.openim.android.ouicalling.livekit

/** Data-channel topics the two call parties exchange. */
object ControlMessage {
    const val HEARTBEAT_TOPIC = "aiyu.call.heartbeat.v1"
    const val SYSTEM_PHONE_TOPIC = "aiyu.call.system-phone.v1"
}
