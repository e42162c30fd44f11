/*
 * Draws an audited account's status in two ways: a dot view that is red when the account is known
 * to be blocked and blue when the user is online, and a name label tinted with the accent color.
 * Both methods first fetch a KnownBlock kept in the view's tag. It remembers the last seen blocked
 * flag for one user ID under one audit session and chat endpoint. Both then decide visibility from
 * the repository's current capabilities.
 */
package io.openim.android.demo.ui.audit;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import io.openim.android.ouicore.R;
import io.openim.android.ouicore.entity.AuditPresenceSnapshot;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.openim.android.ouicore.utils.Constants;

import java.util.Objects;

final class AuditAccountStatusDot {
    private static KnownBlock knownBlock(View target, CustomerServiceRepository.AuditProfile profile) {
        String id = profile == null ? "" : profile.userID;
        KnownBlock value = target.getTag() instanceof KnownBlock ? (KnownBlock) target.getTag() : null;
        // The cached entry is replaced when the tag holds none, its session is no longer current,
        // or the user ID or endpoint differs, so a flag never carries over to another user or
        // login.
        if (value == null || !value.session.isCurrent() || !Objects.equals(value.id, id)
                || !Objects.equals(value.endpoint, Constants.getChatTokenUrl())) {
            value = new KnownBlock(id);
            target.setTag(value);
        }
        Object exact = profile == null || profile.accountBlock == null
                ? null : profile.accountBlock.get("blocked");
        // Only an explicit Boolean updates the flag; a profile without block data keeps the last
        // known value, so a missing field does not make a blocked dot turn blue.
        if (exact instanceof Boolean) value.blocked = (Boolean) exact;
        return value;
    }

    /** Colors the name with the accent while the unblocked user is online and presence may be read. */
    static void renderName(TextView label, CustomerServiceRepository.AuditProfile profile,
                           AuditPresenceSnapshot presence) {
        KnownBlock known = knownBlock(label, profile);
        CustomerServiceRepository.Capabilities value =
                CustomerServiceRepository.getInstance().capabilities.val();
        boolean visible = !known.blocked && presence != null && presence.online
                && known.session.isCurrent() && value != null && value.canReadAuditRealPresence();
        label.setTextColor(ContextCompat.getColor(label.getContext(), visible
                ? R.color.conversation_action_accent
                : io.openim.android.demo.R.color.brand_primary_text));
        label.setContentDescription(label.getText() + (visible ? "，在线" : ""));
    }

    static void render(View target, CustomerServiceRepository.AuditProfile profile,
                       AuditPresenceSnapshot presence) {
        KnownBlock known = knownBlock(target, profile);
        boolean blocked = known.blocked;
        // A blocked account shows the dot even without presence data, because the dot then marks
        // the block rather than being online.
        boolean online = blocked || (presence != null && presence.online);
        CustomerServiceRepository.Capabilities value =
                CustomerServiceRepository.getInstance().capabilities.val();
        // The dot is hidden unless the session is current and the capabilities allow auditing
        // messages.
        target.setVisibility(online && known.session.isCurrent() && value != null
                && value.canAuditMessages() ? View.VISIBLE : View.GONE);
        target.setContentDescription(blocked ? "账号已封禁" : "在线");

        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(blocked ? 0xFFEF5350 : 0xFF398DFF);
        // Stroke is 2 dp and at least one pixel; at density 2.75 this is 5.5, which rounds to 6
        // px.
        int stroke = Math.max(1, Math.round(target.getResources().getDisplayMetrics().density * 2));
        dot.setStroke(stroke, ContextCompat.getColor(target.getContext(),
                io.openim.android.demo.R.color.brand_surface));

        if (target instanceof TextView) {
            TextView label = (TextView) target;
            // A 10 dp square, for example 30 px at density 3; bounds must be set because
            // setCompoundDrawablesRelative uses the drawable's own bounds.
            int size = Math.round(target.getResources().getDisplayMetrics().density * 10);
            dot.setBounds(0, 0, size, size);
            label.setBackground(null);
            // A blocked label shows only the dot, with no text and no padding.
            label.setText(blocked ? "" : "在线");
            label.setTextColor(0xFF398DFF);
            label.setCompoundDrawablePadding(
                    blocked ? 0 : Math.round(target.getResources().getDisplayMetrics().density * 3));
            label.setCompoundDrawablesRelative(dot, null, null, null);
        } else {
            // For other views the dot becomes the background, so the view's own size sets the
            // dot's size.
            target.setBackground(dot);
        }
    }

    private static final class KnownBlock {
        final String id;
        /**
         * Session and endpoint are captured when the entry is created, so later comparisons detect
         * a login or server change.
         */
        final CustomerServiceRepository.AuditSession session =
                CustomerServiceRepository.getInstance().captureAuditSession();
        final String endpoint = Constants.getChatTokenUrl();
        boolean blocked;

        KnownBlock(String id) {
            this.id = id;
        }
    }
}
