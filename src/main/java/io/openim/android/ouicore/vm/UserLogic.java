package io.openim.android.ouicore.vm;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.IView;
import io.openim.android.ouicore.base.vm.State;
import io.openim.android.ouicore.base.vm.injection.BaseVM;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.im.IMEvent;
import io.openim.android.ouicore.im.IMLoginCoordinator;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.utils.L;
import io.openim.android.ouicore.utils.Obs;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.listener.OnConnListener;
import io.openim.android.sdk.listener.OnConversationListener;
import io.openim.android.sdk.listener.OnUserListener;
import io.openim.android.sdk.models.ConversationInfo;
import io.openim.android.sdk.models.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's IM session for the whole app (shared through Easy): signing the cached
 * account in to the IM server, the state of the link and of the message sync, and the user's own
 * profile.
 */
public class UserLogic extends BaseVM<IView> {
    private static final String TAG = "UserLogic";
    private static final long BUSY_RETRY_MS = 800L;
    private static final int BUSY_RETRIES = 25;

    public enum LoginStatus {
        /** No sign-in was tried yet. */
        DEFAULT,
        LOGGING,
        SUCCESS,
        FAIL
    }

    public enum ConnectStatus {
        /** Connected and in sync (or nothing to show). */
        DEFAULT,
        CONNECTING,
        /** Connected; the messages are being synced. */
        SYNCING,
        SYNC_ERR,
        CONNECT_ERR
    }

    /** Told once when a sign-in ends: the user's ID, or null when it failed. */
    public interface LoginCallback {
        void onLogin(String userID);
    }

    public final State<LoginStatus> loginStatus = new State<>(LoginStatus.DEFAULT);
    public final State<ConnectStatus> connectStatus = new State<>(ConnectStatus.DEFAULT);
    /** The signed-in user's own profile; null until read. */
    public final State<UserInfo> info = new State<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<LoginCallback> waiting = new ArrayList<>();
    private boolean loginRunning;
    /** Whose sign-in is running; a sign-out drops it without an answer, so a new account starts its own. */
    private String loginUserID;
    /** Raised by every sync check, so only the latest one decides the state. */
    private int syncGeneration;

    private final OnConnListener connListener = new OnConnListener() {
        @Override
        public void onConnecting() {
            connectStatus.setValue(ConnectStatus.CONNECTING);
        }

        @Override
        public void onConnectSuccess() {
            checkSync();
        }

        @Override
        public void onConnectFailed(int code, String error) {
            connectStatus.setValue(ConnectStatus.CONNECT_ERR);
        }

        @Override
        public void onKickedOffline() {
            sessionEnded();
        }

        @Override
        public void onUserTokenExpired() {
            sessionEnded();
        }

        @Override
        public void onUserTokenInvalid(String errMsg) {
            sessionEnded();
        }
    };

    /** The SDK's own sync rounds after a sign-in. */
    private final OnConversationListener syncListener = new OnConversationListener() {
        @Override
        public void onSyncServerStart() {
            syncGeneration++;
            connectStatus.setValue(ConnectStatus.SYNCING);
        }

        @Override
        public void onSyncServerFinish() {
            syncGeneration++;
            connectStatus.setValue(ConnectStatus.DEFAULT);
        }

        @Override
        public void onSyncServerFailed() {
            syncGeneration++;
            connectStatus.setValue(ConnectStatus.SYNC_ERR);
        }
    };

    private final OnUserListener userListener = new OnUserListener() {
        @Override
        public void onSelfInfoUpdated(UserInfo userInfo) {
            if (userInfo == null) return;
            info.setValue(userInfo);
            Obs.newMessage(10004, userInfo);
        }
    };

    public UserLogic() {
        IMEvent.getInstance().addConnListener(connListener);
        IMEvent.getInstance().addUserListener(userListener);
        IMEvent.getInstance().addConversationListener(syncListener);
    }

    @Override
    protected void releaseRes() {
        IMEvent.getInstance().removeConnListener(connListener);
        IMEvent.getInstance().removeUserListener(userListener);
        IMEvent.getInstance().removeConversationListener(syncListener);
        handler.removeCallbacksAndMessages(null);
    }

    /** Whether an account is remembered on this device (signed in now, or cached from before). */
    public boolean isCacheUser() {
        BaseApp app = BaseApp.inst();
        if (app == null) return false;
        if (usable(app.loginCertificate)) return true;
        return usable(LoginCertificate.getCache(app));
    }

    /**
     * Signs the remembered account in to the IM server (the one already set on BaseApp, else the
     * cached one). A sign-in already running is joined. callback, if any, is told the user's ID,
     * or null on failure.
     */
    public void loginCacheUser(LoginCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(() -> loginCacheUser(callback));
            return;
        }
        if (callback != null) waiting.add(callback);
        if (loginRunning && sameAccount(loginUserID)) return;
        BaseApp app = BaseApp.inst();
        LoginCertificate certificate = app == null ? null : app.loginCertificate;
        if (!usable(certificate) && app != null) {
            LoginCertificate cached = LoginCertificate.getCache(app);
            if (usable(cached)) {
                app.setLoginCertificate(cached);
                certificate = cached;
            }
        }
        if (!usable(certificate)) {
            loginStatus.setValue(LoginStatus.FAIL);
            finishLogin(null);
            return;
        }
        loginRunning = true;
        loginUserID = certificate.userID;
        loginStatus.setValue(LoginStatus.LOGGING);
        if (!IMUtil.isLogged()) connectStatus.setValue(ConnectStatus.CONNECTING);
        login(certificate.userID, certificate.imToken, 0);
    }

    private void login(String userID, String imToken, int attempt) {
        IMLoginCoordinator.login(userID, imToken, new OnBase<String>() {
            @Override
            public void onSuccess(String data) {
                if (!TextUtils.equals(loginUserID, userID)) return;
                if (!sameAccount(userID)) {
                    loginRunning = false;
                    finishLogin(null);
                    return;
                }
                loginRunning = false;
                loginStatus.setValue(LoginStatus.SUCCESS);
                loadSelfInfo();
                checkSync();
                finishLogin(userID);
            }

            @Override
            public void onError(int code, String error) {
                // Another sign-in (the login screen's) holds the SDK: wait for it and look again.
                if ("im_login_in_progress".equals(error) && attempt < BUSY_RETRIES) {
                    handler.postDelayed(() -> {
                        if (IMUtil.isLogged() && userID.equals(OpenIMClient.getInstance().getLoginUserID())) {
                            onSuccess("");
                        } else {
                            login(userID, imToken, attempt + 1);
                        }
                    }, BUSY_RETRY_MS);
                    return;
                }
                L.w(TAG, "IM sign-in failed: " + code + " " + error);
                if (!TextUtils.equals(loginUserID, userID)) return;
                loginRunning = false;
                loginStatus.setValue(LoginStatus.FAIL);
                connectStatus.setValue(ConnectStatus.CONNECT_ERR);
                finishLogin(null);
            }
        });
    }

    private void finishLogin(String userID) {
        List<LoginCallback> callbacks = new ArrayList<>(waiting);
        waiting.clear();
        for (LoginCallback callback : callbacks) {
            try {
                callback.onLogin(userID);
            } catch (RuntimeException e) {
                L.e(TAG, "login callback failed: " + e);
            }
        }
    }

    /**
     * The retry of the connection banner: signs in again when the IM session is gone, otherwise
     * checks the message sync again.
     */
    public void retryMessageSync() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(this::retryMessageSync);
            return;
        }
        if (!IMUtil.isLogged()) {
            loginCacheUser(null);
            return;
        }
        checkSync();
    }

    /** Reads the conversation list from the server; its outcome is the sync state. */
    private void checkSync() {
        int generation = ++syncGeneration;
        connectStatus.setValue(ConnectStatus.SYNCING);
        OpenIMClient.getInstance().conversationManager.getAllConversationList(
                new OnBase<List<ConversationInfo>>() {
                    @Override
                    public void onSuccess(List<ConversationInfo> data) {
                        if (generation == syncGeneration) connectStatus.setValue(ConnectStatus.DEFAULT);
                    }

                    @Override
                    public void onError(int code, String error) {
                        if (generation != syncGeneration) return;
                        L.w(TAG, "message sync failed: " + code + " " + error);
                        connectStatus.setValue(IMUtil.isLogged() ? ConnectStatus.SYNC_ERR : ConnectStatus.CONNECT_ERR);
                    }
                });
    }

    private void loadSelfInfo() {
        OpenIMClient.getInstance().userInfoManager.getSelfUserInfo(new OnBase<UserInfo>() {
            @Override
            public void onSuccess(UserInfo data) {
                if (data != null) info.setValue(data);
            }

            @Override
            public void onError(int code, String error) {
                L.w(TAG, "own profile not read: " + code + " " + error);
            }
        });
    }

    /** The IM session ended by the server (signed in elsewhere, token ended). */
    private void sessionEnded() {
        syncGeneration++;
        loginStatus.setValue(LoginStatus.FAIL);
        connectStatus.setValue(ConnectStatus.CONNECT_ERR);
    }

    private static boolean sameAccount(String userID) {
        BaseApp app = BaseApp.inst();
        return app != null && app.loginCertificate != null
                && TextUtils.equals(app.loginCertificate.userID, userID);
    }

    private static boolean usable(LoginCertificate certificate) {
        return certificate != null && !TextUtils.isEmpty(certificate.userID)
                && !TextUtils.isEmpty(certificate.imToken);
    }
}
