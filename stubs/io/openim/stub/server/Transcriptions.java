// Part of the stand-in for the app's business HTTP server (not available here): voice transcription
// (message/voice/capabilities, transcribe, transcription/status). No speech-to-text engine can run
// here, so this stands in for one: a job runs once submitted and finishes at the next status check,
// and its "transcript" only names what the engine was given (the voice's length), not words heard.
// An empty recording comes back as "no speech".
package io.openim.stub.server;

import io.openim.stub.server.im.ImData;

import java.util.HashMap;
import java.util.Map;

final class Transcriptions {
    static final long MAX_SECONDS = 60;
    static final long MAX_BYTES = 2L * 1024 * 1024;

    /** serverMsgID → job {status, text, noSpeech}. */
    private final Map<String, Map<String, Object>> jobs = new HashMap<>();

    void install(Map<String, StubServer.Route> routes) {
        routes.put("message/voice/capabilities", r -> {
            r.user();
            return Maps.of("enabled", true, "version", 1, "auditSupported", false,
                    "maxDurationSeconds", MAX_SECONDS, "maxBytes", MAX_BYTES);
        });
        routes.put("message/voice/transcribe", r -> answer(r, true));
        routes.put("message/voice/transcription/status", r -> answer(r, false));
    }

    private synchronized Object answer(Req r, boolean submit) {
        String conversationID = r.need("conversationID");
        String serverMsgID = r.need("serverMsgID");
        Map<String, Object> msg = ImRoutes.storedMessage(serverMsgID);
        if (msg == null || Maps.num(msg, "contentType", 0) != 103
                || !conversationID.equals(conversationOf(msg)) || !ImRoutes.takesPart(r.user(), conversationID)) {
            throw new ApiError(ApiError.NOT_FOUND, "语音消息不存在");
        }
        Map<String, Object> job = jobs.get(serverMsgID);
        if (submit && (job == null || r.bool("retry", false) && "failed".equals(job.get("status")))) {
            Map<String, Object> sound = Maps.map(msg, "soundElem");
            boolean tooLong = Maps.num(sound, "duration", 0) > MAX_SECONDS
                    || Maps.num(sound, "dataSize", 0) > MAX_BYTES;
            job = Maps.of("status", tooLong ? "failed" : "running", "retryAfterMs", 1000L);
            jobs.put(serverMsgID, job);
        } else if (!submit && job != null && "running".equals(job.get("status"))) {
            Map<String, Object> sound = Maps.map(msg, "soundElem");
            long seconds = Maps.num(sound, "duration", 0);
            job.put("status", "completed");
            job.put("noSpeech", Maps.num(sound, "dataSize", 0) <= 0);
            job.put("text", "[" + seconds + " 秒语音]");
        }
        return Maps.of("conversationID", conversationID, "serverMsgID", serverMsgID,
                "transcription", job == null ? Maps.of("status", "not_started") : Maps.copy(job));
    }

    private static String conversationOf(Map<String, Object> msg) {
        return Maps.num(msg, "sessionType", 0) == ImData.SINGLE
                ? ImData.singleConversationID(Maps.str(msg, "sendID"), Maps.str(msg, "recvID"))
                : ImData.groupConversationID(Maps.str(msg, "groupID"));
    }
}
