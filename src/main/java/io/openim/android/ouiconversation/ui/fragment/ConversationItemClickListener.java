/*
 * Holds the values captured when a conversation item's popup menu is shown. On click, it passes
 * them with the clicked view to a static handler on ConversationListFragment, so one listener
 * object carries everything that handler needs.
 */
package io.openim.android.ouiconversation.ui.fragment;

import android.view.View;
import android.widget.LinearLayout;

import io.openim.android.ouicore.entity.MsgConversation;

public final class ConversationItemClickListener implements View.OnClickListener {
    public final ConversationListFragment fragment;
    public final LinearLayout layout;
    public final View view;
    public final View secondView;
    public final MsgConversation conversation;

    public ConversationItemClickListener(ConversationListFragment fragment,
                                  LinearLayout layout, View view, View secondView, MsgConversation conversation) {
        this.fragment = fragment;
        this.layout = layout;
        this.view = view;
        this.secondView = secondView;
        this.conversation = conversation;
    }

    @Override
    public final void onClick(View it) {
        // The clicked view goes last, after the five captured values.
        ConversationListFragment.lambda$showChatItemPopMenu$12(fragment, layout, view, secondView, conversation, it);
    }
}
