package io.openim.android.ouicore.services;

import android.app.Activity;

import com.alibaba.android.arouter.facade.template.IProvider;

import io.openim.android.sdk.models.ConversationInfo;
import io.openim.android.sdk.models.Message;

import java.util.List;

/**
 * Business actions on chat messages that the app module supplies (favourites and reports), looked
 * up through ARouter by the message menus.
 */
public interface BusinessActionService extends IProvider {

    boolean canFavorite(Message message);

    /** The menu label: add or remove, by whether the message is already a favourite. */
    String getFavoriteActionLabel(Message message);

    void toggleFavorite(Message message);

    void favoriteMessages(List<Message> messages);

    boolean canReport(Message message);

    String getReportActionLabel();

    void reportMessage(Activity activity, Message message, ConversationInfo conversationInfo);
}
