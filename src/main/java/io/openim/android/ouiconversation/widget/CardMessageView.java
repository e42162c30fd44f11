/*
 * Renders a contact card inside a chat message: an avatar, a display name, an optional ID line and
 * a metadata row beneath them. Every constructor calls init, which inflates the layout and looks
 * up the child views once. bind, the listener setters and the meta methods all depend on those
 * fields being set. Click and long-click listeners are copied onto the child views, so a press
 * anywhere on the card reaches the same handler.
 */
package io.openim.android.ouiconversation.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.openim.android.ouiconversation.R;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.widget.AvatarImage;

public class CardMessageView extends LinearLayout {
    private AvatarImage avatarView;
    private TextView displayNameView;
    private TextView userIdView;
    private MessageMetaView messageMetaView;

    public CardMessageView(Context context) {
        super(context);
        init();
    }

    public CardMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CardMessageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflating with this as the root adds the layout's views as children of this LinearLayout.
     * The findViewById lookups below must come after it, or they return null.
     */
    private void init() {
        inflate(getContext(), R.layout.view_card_message, this);
        setOrientation(VERTICAL);

        avatarView = findViewById(R.id.cardAvatar);
        displayNameView = findViewById(R.id.displayName);
        userIdView = findViewById(R.id.userId);
        messageMetaView = findViewById(R.id.cardMessageMeta);
    }

    /**
     * Setting the listener on each child makes those children clickable with the same handler. A
     * tap on the avatar, name or ID then reaches l just as a tap on the card background does.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        avatarView.setOnClickListener(l);
        displayNameView.setOnClickListener(l);
        userIdView.setOnClickListener(l);
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        super.setOnLongClickListener(l);
        avatarView.setOnLongClickListener(l);
        displayNameView.setOnLongClickListener(l);
        userIdView.setOnLongClickListener(l);
    }

    /**
     * Names fall back in order: trimmed display name, then trimmed user ID, then the generic card
     * string. For example, displayName "  " with userId " u1 " shows "u1". The chosen name also
     * feeds the avatar placeholder.
     */
    public void bind(String userId, String displayName, String avatarUrl) {
        String safeUserId = TextUtils.isEmpty(userId) ? "" : userId.trim();
        String safeDisplayName = TextUtils.isEmpty(displayName) ? "" : displayName.trim();
        if (TextUtils.isEmpty(safeDisplayName)) {
            safeDisplayName = TextUtils.isEmpty(safeUserId)
                    ? BaseApp.inst().getString(io.openim.android.ouicore.R.string.card)
                    : safeUserId;
        }
        avatarView.setCircle(true);
        avatarView.load(avatarUrl, safeDisplayName);
        displayNameView.setText(safeDisplayName);

        // The ID line is hidden when the trimmed user ID is empty and set visible again otherwise,
        // so a reused view never keeps an earlier GONE state.
        if (TextUtils.isEmpty(safeUserId)) {
            userIdView.setVisibility(GONE);
        } else {
            userIdView.setVisibility(VISIBLE);
            userIdView.setText(BaseApp.inst().getString(io.openim.android.ouicore.R.string.format_label_value,
                    BaseApp.inst().getString(io.openim.android.ouicore.R.string.id), safeUserId));
        }
    }

    /**
     * Forwards only the timestamp to the meta row, with the second argument fixed to false.
     */
    public void bindMessageMeta(long timeMillis, boolean isSelf, boolean unreadPlaceholderHidden, int asrState) {
        messageMetaView.bindTimeOutside(timeMillis, false);
    }

    public void clearMessageMeta() {
        messageMetaView.clear();
    }
}
