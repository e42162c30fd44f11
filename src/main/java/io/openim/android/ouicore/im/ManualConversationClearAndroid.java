/*
 * Android implementation of the clear runtime. session() builds a login fingerprint from the
 * certificate and the history-clear account generation, and allowed() rejects retired
 * conversations. capability() asks the chat server whether user-initiated clearing is enabled and
 * reports any failure or unclear reply as an error. clear() calls either the OpenIM client
 * managers or the SDK's by-user functions depending on that flag, and posts every result back to
 * the main thread.
 */
package io.openim.android.ouicore.im;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.api.OneselfService;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.identity.IdentityRetirementManager;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.NetObserver;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.utils.L;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import open_im_sdk.Open_im_sdk;

import open_im_sdk_callback.Base;

final class ManualConversationClearAndroid implements ManualConversationClear.Runtime {
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    public String session() {
        // An empty string means there is no usable session: the certificate is missing, its user
        // differs from the SDK's logged-in user, or either token is empty.
        LoginCertificate certificate = certificate();
        String loginUserID = OpenIMClient.getInstance().getLoginUserID();
        if (certificate == null || certificate.userID == null || certificate.userID.isEmpty()
            || !certificate.userID.equals(loginUserID)
            || Objects.toString(certificate.chatToken, "").isEmpty()
            || Objects.toString(certificate.imToken, "").isEmpty()) return "";
        // The account generation is added so that a session captured before a history reset no
        // longer matches after it, even for the same user.
        return certificate.userID + ":" + HistoryClearManager.getInstance().captureAccountGeneration();
    }

    @Override
    public boolean allowed(String conversationID) {
        return !IdentityRetirementManager.getInstance().isRetiredConversation(conversationID);
    }

    @Override
    public void capability(ManualConversationClear.Callback<Boolean> callback) {
        LoginCertificate certificate = certificate();
        // With no certificate the request is still sent, with an empty chat token.
        String chatToken = certificate == null ? "" : Objects.toString(certificate.chatToken, "");
        N.API(OneselfService.class).getCustomerServiceCapabilities(chatToken, new Parameter().buildJsonBody())
            .map(body -> body.string())
            .compose(N.IOMain())
            .subscribe(new NetObserver<String>("ManualConversationCapabilities") {
                @Override
                protected void onFailure(Throwable e) {
                    callback.onError(-1, "网络暂不可用，未执行清空，请稍后再试");
                }

                @Override
                public void onSuccess(String response) {
                    boolean enabled;
                    try {
                        JSONObject value = JSON.parseObject(response);
                        // A missing errCode counts as failure just like a non-zero one, so an
                        // unexpected reply never enables clearing.
                        if (value == null || !value.containsKey("errCode")
                            || value.getIntValue("errCode") != 0) {
                            callback.onError(-1, "暂时无法确认清空能力，未执行操作");
                            return;
                        }
                        JSONObject data = value.getJSONObject("data");
                        // Only a real boolean true enables clearing; a missing data object or a
                        // string "true" gives false.
                        enabled = data != null
                            && Boolean.TRUE.equals(data.get("userInitiatedConversationClear"));
                    } catch (Exception e) {
                        callback.onError(-1, "暂时无法确认清空能力，未执行操作");
                        return;
                    }
                    callback.onSuccess(enabled);
                }
            });
    }

    @Override
    public void clear(ManualConversationClear.Action action, String conversationID, boolean byUser,
            ManualConversationClear.Callback<String> callback) {
        // The random operation id ties the start, success and failure log lines together and is
        // passed to the by-user SDK calls.
        String operationID = "manual-clear-" + UUID.randomUUID();
        L.d("ManualConversationClear", "start " + operationID + " action=" + action
            + " byUser=" + byUser);
        OnBase<String> daemonCallback = new OnBase<String>() {
            @Override
            public void onSuccess(String data) {
                // Results are posted to the main looper because the SDK may call back on a
                // background thread.
                main.post(() -> {
                    L.d("ManualConversationClear", "success " + operationID);
                    callback.onSuccess(data);
                });
            }

            @Override
            public void onError(int code, String error) {
                main.post(() -> {
                    L.w("ManualConversationClear", "failed " + operationID + " code=" + code);
                    String message = Objects.toString(error, "").toLowerCase(Locale.ROOT);
                    // Timeout, network, connection or EOF errors mean the clear may already have
                    // run, so the caller gets a message saying the outcome is unconfirmed instead
                    // of the raw error.
                    boolean unknown = message.contains("timeout") || message.contains("timed out")
                        || message.contains("network") || message.contains("connection")
                        || message.contains("eof");
                    callback.onError(code, unknown
                        ? "操作结果暂未确认，请先查看会话状态，避免重复清空"
                        : error);
                });
            }
        };
        // Without a confirmed capability, the client managers are used, and the operation id only
        // appears in the logs.
        if (!byUser) {
            if (action == ManualConversationClear.Action.DELETE_CONVERSATION) {
                OpenIMClient.getInstance().conversationManager.deleteConversationAndDeleteAllMsg(
                    daemonCallback, conversationID);
            } else {
                OpenIMClient.getInstance().messageManager.clearConversationAndDeleteAllMsg(
                    conversationID, daemonCallback);
            }
            return;
        }

        // Adapts the SDK's callback type so the by-user path shares the main-thread posting and
        // error mapping above.
        Base userCallback = new Base() {
            @Override
            public void onError(int code, String error) {
                daemonCallback.onError(code, error);
            }

            @Override
            public void onSuccess(String data) {
                daemonCallback.onSuccess(data);
            }
        };
        if (action == ManualConversationClear.Action.DELETE_CONVERSATION) {
            Open_im_sdk.deleteConversationAndDeleteAllMsgByUser(
                userCallback, operationID, conversationID);
        } else {
            Open_im_sdk.clearConversationAndDeleteAllMsgByUser(
                userCallback, operationID, conversationID);
        }
    }

    private LoginCertificate certificate() {
        // Returns null when the application instance is not available yet.
        return BaseApp.inst() == null ? null : BaseApp.inst().loginCertificate;
    }
}
