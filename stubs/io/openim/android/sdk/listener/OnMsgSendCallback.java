// Stand-in for the IM SDK's send callback: upload progress (percent), then the sent message.
package io.openim.android.sdk.listener;

import io.openim.android.sdk.models.Message;

public interface OnMsgSendCallback extends OnBase<Message> {
    default void onProgress(long progress) {
    }
}
