/*
 * Declares the app's HTTP endpoints as a Retrofit interface, plus two static helpers for building
 * requests and decoding responses. Each endpoint emits the raw ResponseBody through an RxJava
 * Observable. A caller builds a RequestBody, often starting from buildPagination, invokes an
 * endpoint, and maps the result through turn to get a typed value or an error. Every endpoint
 * except the final download is a POST. Some endpoints also take an explicit token header, an
 * operationID header, an AuditReadTrace request tag or a caller-supplied URL.
 */
package io.openim.android.ouicore.api;

import io.openim.android.ouicore.diagnostics.AuditReadTrace;
import io.openim.android.ouicore.net.RXRetrofit.Exception.RXRetrofitException;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.net.RXRetrofit.annotations.IdentityEncoding;
import io.openim.android.ouicore.net.bage.Base;
import io.openim.android.ouicore.net.bage.GsonHel;
import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Tag;
import retrofit2.http.Url;

public interface OneselfService {
    /**
     * Builds an RxJava mapping function that decodes a response envelope into its data field. The
     * body is read once with string(), which consumes and closes it, so the function cannot be
     * applied twice to the same ResponseBody. Function.apply may throw checked exceptions, so
     * read, parse and reflection failures arrive in the stream as onError instead of escaping.
     */
    static <T> Function<ResponseBody, T> turn(Class<T> tClass) {
        return responseBody -> {
            Base<T> base =
                GsonHel.dataObject(responseBody.string(), tClass);
            // An errCode of 0 means success. When data is absent, an empty instance is built by
            // reflection so the map step never emits null, which RxJava 2 rejects. This needs an
            // accessible no-argument constructor on tClass, or newInstance throws into onError.
            // For example, {errCode:0} decoded with a class having such a constructor yields a
            // fresh default object.
            if (base.errCode == 0) {
                return base.data != null ? base.data : tClass.newInstance();
            }
            // Any non-zero errCode, such as 1001, becomes an RXRetrofitException carrying that
            // code and errDlt. The subscriber receives it through onError and never gets data,
            // even if the envelope included some.
            throw new RXRetrofitException(base.errCode, base.errDlt);
        };
    }

    /**
     * Nests the two paging values under the single key pagination in a fresh Parameter. Callers
     * can chain further add calls on the result. pageNumber 1 and showNumber 20 give pagination
     * mapped to {pageNumber=1, showNumber=20}. The values are stored as given, with no check for
     * zero or negative numbers.
     */
    static Parameter buildPagination(int pageNumber, int showNumber) {
        Map<String, Integer> map = new HashMap<>();
        map.put("pageNumber", pageNumber);
        map.put("showNumber", showNumber);
        return new Parameter().add("pagination", map);
    }

    /**
     * Relative paths like this resolve against the base URL of the Retrofit instance that creates
     * the service. The response stays raw, so callers decode it themselves, usually with turn.
     */
    @POST("user/update")
    Observable<ResponseBody> updateUserInfo(@Body RequestBody body);

    @POST("friend/search")
    Observable<ResponseBody> searchFriends(@Body RequestBody body);

    @POST("message/search/single")
    Observable<ResponseBody> searchSingleMessages(@Body RequestBody body);

    @POST("group/message/search")
    Observable<ResponseBody> searchGroupMessages(@Body RequestBody body);

    @POST
    Observable<ResponseBody> privateMessageAction(@Url String url,
                                                  @Body RequestBody body);

    @POST("message/mutations/sync")
    Observable<ResponseBody> syncMessageMutations(@Body RequestBody body);

    @POST("message/delegated_reads/sync")
    Observable<ResponseBody> syncDelegatedReads(@Body RequestBody body);

    @POST("message/retention/policy/list")
    Observable<ResponseBody> listRetentionPolicies(@Body RequestBody body);

    @POST("message/retention/policy/set")
    Observable<ResponseBody> setRetentionPolicy(@Body RequestBody body);

    @POST("group/message/edit")
    Observable<ResponseBody> editChannelMessage(
            @Body RequestBody body
    );

    @POST("user/rtc/get_token")
    Observable<ResponseBody> getTokenForRTC(
            @Body RequestBody body
    );

    /**
     * Combines a caller-supplied URL with an explicit token header, so both the target and the
     * credential are chosen per call.
     */
    @POST
    Observable<ResponseBody> getUsersOnlineStatus(@Url String url, 
            @Header("token") String token, 
            @Body RequestBody body
    );

    @POST("presence/query")
    Observable<ResponseBody> queryPresence(
            @Body RequestBody body
    );


    @POST("user/find/full")
    Observable<ResponseBody> getUsersFullInfo(
            @Body RequestBody body
    );

    @POST("user/personal_qr/get")
    Observable<ResponseBody> getPersonalQr(@Body RequestBody body);

    @POST("user/personal_qr/resolve")
    Observable<ResponseBody> resolvePersonalQr(@Body RequestBody body);

    @POST("user/search/public")
    Observable<ResponseBody> searchUser(
            @Body RequestBody body
    );

    @POST("user/friend_search/exact")
    Observable<ResponseBody> findUserForFriendSearch(
            @Body RequestBody body
    );

    @POST("user/discovery_privacy/get")
    Observable<ResponseBody> getDiscoveryPrivacy(@Body RequestBody body);

    @POST("user/discovery_privacy/set")
    Observable<ResponseBody> setDiscoveryPrivacy(@Body RequestBody body);

    @POST("group/media/list")
    Observable<ResponseBody> listGroupMedia(@Body RequestBody body);

    /**
     * Shares its path with the next overload. The two differ only in whether a token header is
     * sent from an argument.
     */
    @POST("customer_service/capabilities")
    Observable<ResponseBody> getCustomerServiceCapabilities(@Body RequestBody body);

    @POST("customer_service/capabilities")
    Observable<ResponseBody> getCustomerServiceCapabilities(
            @Header("token") String token,
            @Body RequestBody body
    );

    @POST("customer_service/auto_reply/get")
    Observable<ResponseBody> getCustomerAutoReply(@Body RequestBody body);

    @POST("customer_service/auto_reply/set")
    Observable<ResponseBody> setCustomerAutoReply(@Body RequestBody body);

    @POST("customer_service/friendship_notice/get")
    Observable<ResponseBody> friendshipNotice(@Body RequestBody body);

    @POST("customer_service/friend/block")
    Observable<ResponseBody> blockCustomerFriend(@Body RequestBody body);

    @POST("customer_service/friend/delete")
    Observable<ResponseBody> deleteCustomerFriend(@Body RequestBody body);

    @POST("customer_service/friend/devices")
    Observable<ResponseBody> getCustomerFriendDevices(@Body RequestBody body);

    @POST("customer_service/conversation/clear")
    Observable<ResponseBody> clearCustomerHistory(
            @Header("token") String token,
            @Body RequestBody body
    );

    /**
     * Several methods below map to identical paths, namely intercept get and upsert, marks upsert,
     * marks, conversations, messages and marks pin. Calls through either name of a pair reach the
     * same endpoint with the same body.
     */
    @POST("customer_service/message_audit/intercept/get")
    Observable<ResponseBody> getCustomerAuditInterception(@Body RequestBody body);

    @POST("customer_service/message_audit/intercept/upsert")
    Observable<ResponseBody> setCustomerAuditInterception(@Body RequestBody body);

    @POST("customer_service/message_audit/marks/upsert")
    Observable<ResponseBody> setCustomerAuditMark(@Body RequestBody body);

    @POST("customer_service/message_audit/marks/upsert")
    Observable<ResponseBody> upsertMessageAuditMark(@Body RequestBody body);

    @POST("customer_service/message_audit/marks")
    Observable<ResponseBody> getMessageAuditMarks(@Body RequestBody body);

    @POST("customer_service/message_audit/intercept/upsert")
    Observable<ResponseBody> upsertMessageAuditInterception(@Body RequestBody body);

    @POST("customer_service/message_audit/intercept/get")
    Observable<ResponseBody> getMessageAuditInterception(@Body RequestBody body);

    @POST("customer_service/message_audit/proxy_send")
    Observable<ResponseBody> sendMessageAuditProxyMessage(@Body RequestBody body);

    /**
     * The handling endpoints below each take only a body. Which handling session a call refers to
     * is carried in that body, not in headers.
     */
    @POST("customer_service/message_audit/handling/acquire")
    Observable<ResponseBody> acquireMessageAuditHandling(@Body RequestBody body);

    @POST("customer_service/message_audit/handling/heartbeat")
    Observable<ResponseBody> heartbeatMessageAuditHandling(@Body RequestBody body);

    @POST("customer_service/message_audit/handling/release")
    Observable<ResponseBody> releaseMessageAuditHandling(@Body RequestBody body);

    @POST("customer_service/message_audit/handling/get")
    Observable<ResponseBody> getMessageAuditHandling(@Body RequestBody body);

    @POST("customer_service/message_audit/handling/select")
    Observable<ResponseBody> selectMessageAuditHandlingIdentity(@Body RequestBody body);

    @POST("customer_service/message_audit/call/monitor/acquire")
    Observable<ResponseBody> acquireMessageAuditCallMonitor(@Body RequestBody body);

    @POST("customer_service/message_audit/call/monitor/heartbeat")
    Observable<ResponseBody> heartbeatMessageAuditCallMonitor(@Body RequestBody body);

    @POST("customer_service/message_audit/call/monitor/release")
    Observable<ResponseBody> releaseMessageAuditCallMonitor(@Body RequestBody body);

    @POST("customer_service/message_audit/call/recording/policy/upsert")
    Observable<ResponseBody> upsertMessageAuditRecordingPolicy(@Body RequestBody body);

    @POST("customer_service/message_audit/call/recording/policy/get")
    Observable<ResponseBody> getMessageAuditRecordingPolicy(@Body RequestBody body);

    @POST("customer_service/message_audit/call/recording/start")
    Observable<ResponseBody> startMessageAuditCallRecording(@Body RequestBody body);

    @POST("customer_service/message_audit/call/recording/stop")
    Observable<ResponseBody> stopMessageAuditCallRecording(@Body RequestBody body);

    @POST("customer_service/message_audit/call/recordings")
    Observable<ResponseBody> getMessageAuditCallRecordings(@Body RequestBody body);

    @POST("customer_service/message_audit/call/recording/download/authorize")
    Observable<ResponseBody> authorizeMessageAuditRecordingDownload(@Body RequestBody body);

    /**
     * The audit voice endpoints require the token as an explicit argument rather than relying on
     * the body alone.
     */
    @POST("customer_service/message_audit/voice/transcribe")
    Observable<ResponseBody> auditVoiceTranscribe(
            @Header("token") String token,
            @Body RequestBody body
    );

    @POST("customer_service/message_audit/voice/transcription/status")
    Observable<ResponseBody> auditVoiceStatus(
            @Header("token") String token,
            @Body RequestBody body
    );

    @POST("customer_service/message_audit/voice/capabilities")
    Observable<ResponseBody> auditVoiceCapabilities(
            @Header("token") String token,
            @Body RequestBody body
    );

    /**
     * The non-audit voice endpoints below use separate message/voice paths and take the same token
     * argument as the audit voice set.
     */
    @POST("message/voice/transcribe")
    Observable<ResponseBody> voiceTranscribe(
            @Header("token") String token,
            @Body RequestBody body
    );

    @POST("message/voice/capabilities")
    Observable<ResponseBody> voiceTranscriptionCapabilities(
            @Header("token") String token,
            @Body RequestBody body
    );

    @POST("message/voice/transcription/status")
    Observable<ResponseBody> voiceTranscriptionStatus(
            @Header("token") String token,
            @Body RequestBody body
    );

    @POST("customer_service/message_audit/conversations")
    Observable<ResponseBody> getMessageAuditConversations(@Body RequestBody body);

    @POST("customer_service/message_audit/messages")
    Observable<ResponseBody> getMessageAuditMessages(@Body RequestBody body);

    @POST("customer_service/message_audit/conversations")
    Observable<ResponseBody> listCustomerAuditConversations(
            @Body RequestBody body,
            @Header("operationID") String operationID,
            @Tag AuditReadTrace tag
    );

    @POST("customer_service/message_audit/conversation_marks/list")
    Observable<ResponseBody> listPersonalAuditConversations(
            @Body RequestBody body,
            @Header("operationID") String operationID,
            @Tag AuditReadTrace tag
    );

    @POST("customer_service/message_audit/conversations/ongoing_calls")
    Observable<ResponseBody> listOngoingAuditConversations(
            @Body RequestBody body,
            @Header("operationID") String operationID,
            @Tag AuditReadTrace tag
    );

    /**
     * Reuses the marks path of getMessageAuditMarks but adds the operationID header and the trace
     * tag. The tagged variants of conversations and messages follow the same pattern.
     */
    @POST("customer_service/message_audit/marks")
    Observable<ResponseBody> listCustomerAuditMarks(
            @Body RequestBody body,
            @Header("operationID") String operationID,
            @Tag AuditReadTrace tag
    );

    @POST("customer_service/message_audit/messages")
    Observable<ResponseBody> listCustomerAuditMessages(
            @Body RequestBody body,
            @Header("operationID") String operationID,
            @Tag AuditReadTrace tag
    );

    @POST("customer_service/message_audit/handling/read")
    Observable<ResponseBody> acknowledgeMessageAuditHandlingRead(@Body RequestBody body);

    /**
     * Each of these friendship, notification and presence calls sends both a token and an
     * operationID header. A null value for either leaves that header out of the request.
     */
    @POST("customer_service/message_audit/friendship/get")
    Observable<ResponseBody> getAuditFriendship(
            @Header("token") String token,
            @Header("operationID") String operationID,
            @Body RequestBody body
    );

    @POST("customer_service/message_audit/friendship/batch")
    Observable<ResponseBody> getAuditFriendshipBatch(
            @Header("token") String token,
            @Header("operationID") String operationID,
            @Body RequestBody body
    );

    @POST("customer_service/message_audit/notifications/set")
    Observable<ResponseBody> setAuditNotificationPreference(
            @Header("token") String token,
            @Header("operationID") String operationID,
            @Body RequestBody body
    );

    @POST("customer_service/message_audit/notifications/get")
    Observable<ResponseBody> getAuditNotificationPreference(
            @Header("token") String token,
            @Header("operationID") String operationID,
            @Body RequestBody body
    );

    @POST("customer_service/message_audit/presence/query")
    Observable<ResponseBody> getAuditRealPresence(
            @Header("token") String token,
            @Header("operationID") String operationID,
            @Body RequestBody body
    );

    /**
     * Block, unblock and block lookup share the user/block prefix, and each sends the token as an
     * explicit header.
     */
    @POST("customer_service/message_audit/user/block")
    Observable<ResponseBody> blockAuditAccount(
            @Header("token") String token,
            @Body RequestBody body
    );

    @POST("customer_service/message_audit/user/unblock")
    Observable<ResponseBody> unblockAuditAccount(
            @Header("token") String token,
            @Body RequestBody body
    );

    @POST("customer_service/message_audit/user/block/get")
    Observable<ResponseBody> getAuditAccountBlock(
            @Header("token") String token,
            @Body RequestBody body
    );

    @POST("customer_service/message/edit")
    Observable<ResponseBody> editCustomerMessage(@Body RequestBody body);

    @POST("customer_service/message/delete_for_all")
    Observable<ResponseBody> deleteCustomerMessageForAll(@Body RequestBody body);

    @POST("customer_service/message_audit/conversation_marks/upsert")
    Observable<ResponseBody> setCustomerAuditConversationMark(@Body RequestBody body);

    @POST("customer_service/message_audit/marks/pin")
    Observable<ResponseBody> pinMessageAuditConversation(@Body RequestBody body);

    @POST("customer_service/message_audit/marks/pin")
    Observable<ResponseBody> setCustomerAuditPin(@Body RequestBody body);

    /**
     * Editing and reading an audit edit both take the token as a header argument, unlike
     * editCustomerMessage, which sends only a body.
     */
    @POST("customer_service/message_audit/message/edit")
    Observable<ResponseBody> editAuditMessage(
            @Header("token") String token,
            @Body RequestBody body
    );

    @POST("customer_service/message_audit/message/edit/get")
    Observable<ResponseBody> getAuditMessageEdit(
            @Header("token") String token,
            @Body RequestBody body
    );

    @Streaming
    @IdentityEncoding
    @GET
    Observable<ResponseBody> downloadFileWithDynamicUrlSync(@Url String fileUrl);

}
