/*
 * OkHttp interceptor that picks a scope from the request path and passes unscoped calls straight
 * through. For account login, register, SMS send and RTC token calls, it times the request and
 * collects the HTTP status, the body's errCode and the network stage reached. Token calls are
 * reported to the RtcRequestEvidence attached as the request tag; the other scopes go to
 * ClientDiagnostics.record. Stage and address details come from the DiagnosticNetworkTrace for the
 * same call, which is released in the finally block whether the request returns or throws.
 */
package io.openim.android.ouicore.diagnostics;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;

import okhttp3.Interceptor;
import okhttp3.Response;

public final class DiagnosticHttpObserver implements Interceptor {
    /**
     * Returns null for every other path, which makes both this interceptor and
     * DiagnosticNetworkTrace.create pass the call through; a path that
     * RtcRequestEvidence.tokenPath accepts takes precedence over the account checks.
     */
    static String scope(String p) {
        if (RtcRequestEvidence.tokenPath(p)) return "rtc_token";
        String s = null;
        for (String t : new String[]{"sms", "oneclick", "apple"})
            if (p.endsWith("/account/login/" + t)) s = t;
        if (p.endsWith("/account/login")) s = "password";
        if (p.endsWith("/account/register")) s = "register";
        if (p.endsWith("/account/code/send")) s = "sms_send";
        if (p.endsWith("/account/sms/send")) s = "sms_send";
        return s;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        String scope = scope(chain.request().url().encodedPath());
        if (scope == null) return chain.proceed(chain.request());
        boolean rtc = "rtc_token".equals(scope);
        RtcRequestEvidence evidence = chain.request().tag(RtcRequestEvidence.class);
        String failureStage = "unknown", reason = "unknown";
        Integer status = null, business = null;
        String requestID = null;
        long started = System.nanoTime();
        Map<String, Object> markers = new HashMap<>();
        markers.put("target", rtc ? "rtc_api" : "chat_api");
        markers.put("stage", "api");
        try {
            Response response = chain.proceed(chain.request());
            requestID = response.header("X-Request-ID");
            try {
                // peekBody reads at most 8192 bytes without consuming the response; invalid or
                // truncated JSON leaves business null.
                JsonObject body = JsonParser.parseString(response.peekBody(8192).string()).getAsJsonObject();
                if (body.has("errCode")) business = (int) DiagnosticQueue.number(body, "errCode");
            } catch (Exception ignored) {
            }
            // Success needs a 2xx status and errCode 0. For example, status 200 with errCode 1001
            // gives reason business_error and errorCode 1001.
            boolean success = response.isSuccessful() && business != null && business == 0;
            status = response.code();
            markers.put("httpStatus", status);
            if (business != null) markers.put("errorCode", business);
            markers.putAll(DiagnosticNetworkTrace.snapshot(chain.call()));
            // Set again after the trace snapshot, whose own stage would otherwise replace it;
            // receiving a response means the api stage was reached.
            markers.put("stage", "api");
            markers.put("elapsedMs", (System.nanoTime() - started) / 1_000_000);
            markers.put("reason", success ? "unknown" : response.isSuccessful() ? "business_error" : "http_error");
            if (rtc) {
                if (evidence != null) evidence.observe(response.request().url().host(), requestID, markers);
                return response;
            }
            ClientDiagnostics.record("login_failed", success, scope, null, requestID, markers, true);
            return response;
        } catch (IOException error) {
            // A cancelled non-token call is rethrown without being recorded.
            if (!rtc && chain.call().isCanceled()) throw error;
            if (error instanceof UnknownHostException) {
                reason = "dns_no_address";
                failureStage = "dns";
            } else if (error instanceof SSLException) {
                reason = "tls_failed";
                failureStage = "tls";
            } else if (error instanceof SocketTimeoutException) reason = "deadline";
            markers.put("stage", failureStage);
            markers.put("reason", reason);
            markers.putAll(DiagnosticNetworkTrace.snapshot(chain.call()));
            // The trace snapshot may have replaced the stage, so DNS and TLS errors restore
            // theirs. For other errors the trace's last stage stays, for example tcp when a
            // timeout hits during connect.
            if (error instanceof UnknownHostException) markers.put("stage", "dns");
            if (error instanceof SSLException) markers.put("stage", "tls");
            markers.put("elapsedMs", (System.nanoTime() - started) / 1_000_000);
            if (rtc) {
                if (evidence != null) evidence.observe(chain.request().url().host(), null, markers);
            } else {
                ClientDiagnostics.record("login_failed", false, scope, null, null, markers, true, error.getClass().getName());
            }
            throw error;
        } finally {
            DiagnosticNetworkTrace.release(chain.call());
        }
    }
}
