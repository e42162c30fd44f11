// Stand-in for the IM SDK's conversation listener: list changes, unread total and sync state.
package io.openim.android.sdk.listener;

import java.util.List;

import io.openim.android.sdk.models.ConversationInfo;

public interface OnConversationListener {
    default void onSyncServerStart() {
    }

    default void onSyncServerFinish() {
    }

    default void onSyncServerFailed() {
    }

    default void onNewConversation(List<ConversationInfo> list) {
    }

    default void onConversationChanged(List<ConversationInfo> list) {
    }

    default void onTotalUnreadMessageCountChanged(int count) {
    }
}
