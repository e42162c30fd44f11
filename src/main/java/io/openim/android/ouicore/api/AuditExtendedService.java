/*
 * Retrofit endpoints for the user lookup, contact policy, proxy sending and history clearing calls
 * of a message audit service. Each method posts a caller-built RequestBody with the token header
 * and hands back the raw ResponseBody in an RxJava Observable, leaving parsing to the caller; the
 * request goes out when the Observable is subscribed.
 */
package io.openim.android.ouicore.api;

import io.reactivex.Observable;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface AuditExtendedService {

    @POST("user/find/exact")
    Observable<ResponseBody> findCardUser(
            @Header("token") String authHeader,
            @Body RequestBody body
    );

    @POST("customer_service/message_audit/user/contact_policy/get")
    Observable<ResponseBody> getContactPolicy(
            @Header("token") String authHeader,
            @Body RequestBody body
    );

    /**
     * sendCard, sendVideo and sendVoice post to this same path, so only the body the caller builds
     * tells the kinds apart.
     */
    @POST("customer_service/message_audit/proxy_send")
    Observable<ResponseBody> sendCard(
            @Header("token") String authHeader,
            @Body RequestBody body
    );

    @POST("customer_service/message_audit/proxy_send")
    Observable<ResponseBody> sendVideo(
            @Header("token") String authHeader,
            @Body RequestBody body
    );

    @POST("customer_service/message_audit/proxy_send")
    Observable<ResponseBody> sendVoice(
            @Header("token") String authHeader,
            @Body RequestBody body
    );

    @POST("customer_service/message_audit/user/contact_policy/set")
    Observable<ResponseBody> setContactPolicy(
            @Header("token") String authHeader,
            @Body RequestBody body
    );

    @POST("customer_service/message_audit/conversation/history/clear")
    Observable<ResponseBody> clearOwner(
            @Header("token") String authHeader,
            @Body RequestBody body
    );
}
