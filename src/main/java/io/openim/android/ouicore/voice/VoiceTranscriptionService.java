/*
 * Sends voice transcription capability, transcribe and status requests through OneselfService,
 * picking audit or regular endpoints by the flag fixed at construction. Each request first calls
 * current(), which matches the captured user, token and account generation against the live login
 * and checks that the service is not disposed; a stale instance fails the callback without
 * touching the network. send() tracks every in-flight subscription in one shared
 * CompositeDisposable so dispose() cancels them together, and rechecks current() when a body
 * arrives. Replies become success with the data object, denied for errCode 1002 or HTTP 401/403,
 * or failure otherwise.
 */
package io.openim.android.ouicore.voice;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.api.OneselfService;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.net.AppEndpoints;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.SerialDisposable;

import java.util.Objects;

import okhttp3.ResponseBody;

import retrofit2.HttpException;

/** Voice transcription requests bound to the account and token captured at construction. */
public final class VoiceTranscriptionService implements VoiceTranscriptionQueue.Api {
    /**
     * Snapshot taken at construction; a later account switch changes the live value, so current()
     * turns false even if user and token happen to match.
     */
    private final long accountGeneration = AppEndpoints.accountGeneration();

    private final CompositeDisposable requests = new CompositeDisposable();
    private final String user;
    private final String token;
    private final boolean audit;

    public VoiceTranscriptionService() {
        this(false);
    }

    public VoiceTranscriptionService(boolean audit) {
        this.audit = audit;
        LoginCertificate certificate = BaseApp.inst().loginCertificate;
        // With no certificate, user and token are empty strings, which keeps current() false for
        // this instance's whole life.
        this.user = certificate == null ? "" : certificate.userID;
        this.token = certificate == null ? "" : certificate.chatToken;
    }

    public boolean current() {
        LoginCertificate certificate = BaseApp.inst().loginCertificate;
        return certificate != null && user != null && !user.isEmpty() && token != null && !token.isEmpty()
            && Objects.equals(user, certificate.userID) && Objects.equals(token, certificate.chatToken)
            && accountGeneration == AppEndpoints.accountGeneration()
            && !requests.isDisposed();
    }

    /**
     * Builds memory from the captured user and audit flag, not from whatever login is live now.
     */
    public VoiceTranscriptionQueue.Memory memory(String agentID) {
        return new VoiceTranscriptionMemory(BaseApp.inst(), user, audit, agentID);
    }

    @Override
    public void capabilities(VoiceTranscriptionQueue.Callback callback) {
        if (!current()) {
            callback.failure();
            return;
        }
        OneselfService service = N.APIWithoutReplay(OneselfService.class);
        Observable<ResponseBody> request;
        if (audit)
            request = service.auditVoiceCapabilities(token, new Parameter().buildJsonBody());
        else
            request = service.voiceTranscriptionCapabilities(token, new Parameter().buildJsonBody());
        send(request, callback);
    }

    @Override
    public void request(String agentID, String messageID, boolean status, boolean consent,
                        VoiceTranscriptionQueue.Callback callback) {
        if (!current()) {
            callback.failure();
            return;
        }
        Parameter parameter = new Parameter()
            .add("conversationID", agentID)
            .add(audit ? "messageID" : "serverMsgID", messageID);
        // Only a transcribe call (status false) with consent carries retry; a status poll never
        // does.
        if (consent && !status)
            parameter.add("retry", true);
        OneselfService service = N.APIWithoutReplay(OneselfService.class);
        Observable<ResponseBody> request;
        if (audit)
            request = status ? service.auditVoiceStatus(token, parameter.buildJsonBody())
                : service.auditVoiceTranscribe(token, parameter.buildJsonBody());
        else
            request = status ? service.voiceTranscriptionStatus(token, parameter.buildJsonBody())
                : service.voiceTranscribe(token, parameter.buildJsonBody());
        send(request, callback);
    }

    private void send(Observable<ResponseBody> request, VoiceTranscriptionQueue.Callback callback) {
        // Each request gets its own holder, added to requests before subscribing so dispose()
        // during the call cancels it.
        SerialDisposable disposable = new SerialDisposable();
        requests.add(disposable);
        disposable.set(request
            .map(ResponseBody::string)
            .compose(N.IOMain())
            .doFinally(() -> {
                requests.delete(disposable);
                disposable.dispose();
            })
            .subscribe(body -> {
                // The account may change while the call is in flight; the reply is then dropped as
                // a failure.
                if (!current()) {
                    callback.failure();
                    return;
                }
                try {
                    JSONObject object = JSON.parseObject(body);
                    // For example {"errCode":1002} gives denied, {"errCode":0,"data":{}} gives
                    // success, and {"errCode":0} without an object data gives failure.
                    if (Integer.valueOf(1002).equals(object.get("errCode"))) {
                        callback.denied();
                        return;
                    }
                    if (!Integer.valueOf(0).equals(object.get("errCode")) ||
                            !(object.get("data") instanceof JSONObject)) {
                        callback.failure();
                        return;
                    }
                    callback.success(object.getJSONObject("data"));
                } catch (Exception e) {
                    callback.failure();
                }
            }, caught -> {
                // Only HTTP 401 and 403 count as denied; other HTTP codes and network errors fall
                // through to failure.
                if (caught instanceof HttpException) {
                    HttpException exception = (HttpException) caught;
                    if (exception.code() == 401 || exception.code() == 403) {
                        callback.denied();
                        return;
                    }
                }
                callback.failure();
            }));
    }

    /**
     * Afterwards current() is false, so later calls fail at once, and RxJava disposes anything
     * still added to the composite.
     */
    public void dispose() {
        requests.dispose();
    }
}
