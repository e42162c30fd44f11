// Stand-in for the IM SDK's gomobile core entry points the app calls directly.
package open_im_sdk;

import io.openim.android.sdk.internal.ImCore;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.manager.ConversationManager;
import open_im_sdk_callback.Base;

public final class Open_im_sdk {
    private Open_im_sdk() {
    }

    /** Points the SDK at another endpoint ("host" or "host:port"); false if it is not usable. */
    public static boolean selectAppEndpoint(String endpoint) {
        return ImCore.get().selectEndpoint(endpoint);
    }

    /** Deletes the conversation and all its messages for the signed-in user. */
    public static void deleteConversationAndDeleteAllMsgByUser(Base callback, String operationID,
                                                               String conversationID) {
        ImCore.get().call(adapt(callback), () -> ConversationManager.clear(conversationID, true));
    }

    /** Clears all messages of the conversation for the signed-in user. */
    public static void clearConversationAndDeleteAllMsgByUser(Base callback, String operationID,
                                                              String conversationID) {
        ImCore.get().call(adapt(callback), () -> ConversationManager.clear(conversationID, false));
    }

    private static OnBase<String> adapt(Base callback) {
        return new OnBase<String>() {
            @Override
            public void onError(int code, String error) {
                if (callback != null) callback.onError(code, error);
            }

            @Override
            public void onSuccess(String data) {
                if (callback != null) callback.onSuccess(data);
            }
        };
    }
}
