// Stand-in for the IM SDK's entry point (the maker's package may not be used): works against the
// stand-in IM server (stubs/io/openim/stub/server/ImRoutes) over plain HTTP.
package io.openim.android.sdk;

import android.app.Application;

import java.io.File;
import java.util.List;

import io.openim.android.sdk.internal.ImCore;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.listener.OnConnListener;
import io.openim.android.sdk.listener.OnFileUploadProgressListener;
import io.openim.android.sdk.listener.OnUploadLogsListener;
import io.openim.android.sdk.manager.ConversationManager;
import io.openim.android.sdk.manager.FriendshipManager;
import io.openim.android.sdk.manager.GroupManager;
import io.openim.android.sdk.manager.MessageManager;
import io.openim.android.sdk.manager.UserInfoManager;
import io.openim.android.sdk.models.InitConfig;
import io.openim.android.sdk.models.PutArgs;

/**
 * Login status: 1 logged out, 2 logging in, 3 logged in. Callbacks arrive on the main thread.
 */
public class OpenIMClient {
    private static final OpenIMClient INSTANCE = new OpenIMClient();

    public final MessageManager messageManager = new MessageManager();
    public final ConversationManager conversationManager = new ConversationManager();
    public final FriendshipManager friendshipManager = new FriendshipManager();
    public final GroupManager groupManager = new GroupManager();
    public final UserInfoManager userInfoManager = new UserInfoManager();

    private final ImCore core = ImCore.get();

    private OpenIMClient() {
    }

    public static OpenIMClient getInstance() {
        return INSTANCE;
    }

    /** Takes the IM server address from config (apiAddr, else wsAddr's origin) and the listener. */
    public boolean initSDK(Application application, InitConfig config, OnConnListener listener) {
        return core.init(application, config, listener);
    }

    public void login(OnBase<String> callback, String userID, String token) {
        core.login(callback, userID, token);
    }

    public void logout(OnBase<String> callback) {
        core.logout(callback);
    }

    public int getLoginStatus() {
        return core.status();
    }

    public String getLoginUserID() {
        return core.userID();
    }

    /** Asks the server again at once (after a network or endpoint change). */
    public void networkChanged() {
        core.networkChanged();
    }

    /** Uploads args.filepath; success data is {"url": …} as JSON text. */
    public void uploadFile(OnFileUploadProgressListener listener, String cause, PutArgs args) {
        core.call(listener, () -> {
            core.requireLogin();
            File file = new File(args == null || args.filepath == null ? "" : args.filepath);
            return core.upload(file, args == null ? null : args.name,
                    percent -> core.onMain(() -> {
                        if (listener != null) listener.onProgress(percent);
                    }));
        });
    }

    /** Uploads the last lines of the SDK log with ex (free text) attached. */
    public void uploadLogs(OnBase<String> callback, List<String> files, int lines, String ex,
                           OnUploadLogsListener progress) {
        core.call(callback, () -> {
            core.requireLogin();
            List<String> tail = core.logTail(lines);
            core.post("third/logs/upload", ImCore.map("lines", tail, "ex", ex == null ? "" : ex));
            core.onMain(() -> {
                if (progress != null) progress.onProgress(tail.size(), tail.size());
            });
            return "";
        });
    }

    /** Writes an app log line (with key/value pairs) into the SDK log. */
    public void logs(int logLevel, String file, int line, String msg, String err, String... keysAndValues) {
        StringBuilder text = new StringBuilder();
        text.append('[').append(file).append(':').append(line).append("] ").append(msg);
        if (err != null && !err.isEmpty()) text.append(" err=").append(err);
        if (keysAndValues != null) {
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                text.append(' ').append(keysAndValues[i]).append('=').append(keysAndValues[i + 1]);
            }
        }
        core.log(logLevel, text.toString());
    }
}
