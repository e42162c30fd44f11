/*
 * Shows a bar in a single chat for one live location share. start stores the view model and click
 * callback, then runs a tick on the main looper once a second that calls refresh until stop or
 * detach. refresh builds a presentation for each distinct session found in the chat's
 * live-location messages and picks one. It then sends a read receipt for the first unread incoming
 * message of that session, rebuilds up to two avatars when their data changes, and renders text.
 * renderText derives the title, subtitle, action chip and accessibility text from the chosen
 * presentation, the invited flag and compact mode.
 */
package io.openim.android.ouiconversation.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import io.openim.android.ouiconversation.vm.ChatVM;
import io.openim.android.ouicore.R;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LiveLocationPayload;
import io.openim.android.ouicore.entity.LiveLocationPresentation;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.utils.Common;
import io.openim.android.sdk.models.Message;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Bar for the most relevant active or invited live-location share of a single chat. */
public final class LiveLocationBarView extends LinearLayout {
    /**
     * join receives the invited flag as it was when the bar was clicked.
     */
    public interface OpenSession { void open(String sessionId, boolean join); }

    /**
     * Tied to the main looper, so the tick and the view updates run on the UI thread.
     */
    private final Handler clock = new Handler(Looper.getMainLooper());
    private final LinearLayout avatars;
    private final TextView title;
    private final TextView subtitle;
    private final TextView action;
    private ChatVM vm; private OpenSession open;
    private String sessionId; private boolean invited; private boolean running;
    private boolean compact;
    /**
     * Avatars are rebuilt only when this changes, so the one-second tick does not recreate views
     * that are already correct.
     */
    private String avatarSignature = "";
    private LiveLocationPresentation presentation;
    /**
     * Clicks within 900ms of the last accepted one are ignored. For example, an open at 10000
     * blocks a click at 10500 but allows one at 10900.
     */
    private long lastOpenAt;
    private final Runnable tick = new Runnable() { public void run() {
        // Reschedules itself only after refresh and only while running is true.
        if (!running) return; refresh(); clock.postDelayed(this, 1000);
    }};

    public LiveLocationBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL); setGravity(Gravity.CENTER_VERTICAL);
        setPadding(Common.dp2px(8), Common.dp2px(6), Common.dp2px(10), Common.dp2px(6));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(ContextCompat.getColor(context, R.color.location_activity_surface));
        bg.setCornerRadius(Common.dp2px(12));
        bg.setStroke(Math.max(1, Common.dp2px(0.5f)),
            ContextCompat.getColor(context, R.color.location_activity_outline));
        setBackground(bg); setElevation(Common.dp2px(1));

        avatars = new LinearLayout(context);
        addView(avatars);
        LinearLayout text = new LinearLayout(context); text.setOrientation(VERTICAL);
        text.setGravity(Gravity.CENTER_VERTICAL);
        title = label(13, R.color.location_activity_text);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        subtitle = label(11, R.color.location_activity_secondary);
        for (TextView view : new TextView[]{title, subtitle}) {
            view.setSingleLine(true); view.setEllipsize(TextUtils.TruncateAt.END);
            view.setIncludeFontPadding(false); text.addView(view);
        }
        subtitle.setPadding(0, Common.dp2px(3), 0, 0);
        LayoutParams textParams = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        textParams.leftMargin = Common.dp2px(6); addView(text, textParams);
        action = label(12, R.color.location_activity_accent);
        action.setGravity(Gravity.CENTER); action.setIncludeFontPadding(false);
        action.setPadding(Common.dp2px(8), Common.dp2px(5), Common.dp2px(8), Common.dp2px(5));
        LayoutParams actionParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        actionParams.leftMargin = Common.dp2px(4); addView(action, actionParams);
        setOnClickListener(view -> {
            // Needs a callback and a chosen session; join is true only for an invitation.
            if (open != null && sessionId != null
                && SystemClock.elapsedRealtime() - lastOpenAt >= 900) {
                lastOpenAt = SystemClock.elapsedRealtime();
                open.open(sessionId, invited);
            }
        });
        // Stays hidden until refresh finds a session with active participants.
        setVisibility(GONE);
    }

    private TextView label(int sp, int color) {
        // The single-argument setTextSize takes scaled-pixel units.
        TextView view = new TextView(getContext()); view.setTextSize(sp);
        view.setTextColor(ContextCompat.getColor(getContext(), color)); return view;
    }

    public void start(ChatVM model, OpenSession callback) {
        // Calling stop first removes any pending tick, so calling start twice never runs two
        // loops. tick.run refreshes at once, then schedules the next tick.
        stop(); vm = model; open = callback; running = true; tick.run();
    }

    public void stop() { running = false; clock.removeCallbacksAndMessages(null); }

    public void refresh() {
        // Hidden when stopped, when there is no model, in group chats, or with no logged-in user.
        if (!running || vm == null || !vm.isSingleChat || BaseApp.inst().loginCertificate == null) {
            setVisibility(GONE); return;
        }
        String self = BaseApp.inst().loginCertificate.userID;
        LiveLocationPresentation presentation = null;
        // visitedSessions makes sure each session is evaluated once, from the first message that
        // mentions it.
        List<Message> messages = vm.messages.val(); Set<String> visitedSessions = new HashSet<>();
        if (messages != null) for (Message message : messages) {
            if (!IMUtil.isLiveLocationCustomMessage(message)) continue;
            LiveLocationPayload payload = IMUtil.getLiveLocationPayload(message);
            if (payload == null || payload.sessionId == null
                || !visitedSessions.add(payload.sessionId)) continue;
            LiveLocationPresentation candidate = new LiveLocationPresentation(
                vm.getLiveLocationParticipantsForSession(payload.sessionId), self,
                System.currentTimeMillis());
            if (candidate.active.isEmpty()) continue;
            // A session the user is active in beats one they are not in. When both match on that,
            // the later startedAt wins, and ties keep the earlier pick. Note that && binds tighter
            // than || here.
            boolean newer = presentation == null
                || candidate.selfActive && !presentation.selfActive
                || candidate.selfActive == presentation.selfActive
                && candidate.startedAt() > presentation.startedAt();
            if (newer) presentation = candidate;
        }
        if (presentation == null) { sessionId = null; setVisibility(GONE); return; }
        // Read from the first active entry before the sort below reorders the list.
        sessionId = presentation.active.get(0).sessionId; invited = presentation.invited();
        setVisibility(VISIBLE); this.presentation = presentation; renderText();
        // At most one receipt per refresh: for the first unread message of this session not sent
        // by the user, covering just that index.
        for (int index = 0; index < messages.size(); index++) {
            Message message = messages.get(index);
            LiveLocationPayload payload = IMUtil.isLiveLocationCustomMessage(message)
                ? IMUtil.getLiveLocationPayload(message) : null;
            if (payload != null && sessionId.equals(payload.sessionId)
                && !message.isRead() && !self.equals(message.getSendID())) {
                vm.sendMsgReadReceipt(index, index);
                break;
            }
        }
        // Negating the flag puts initiators first. A null initiator counts as a non-initiator. The
        // sort reorders presentation.active in place.
        presentation.active.sort((left, right) -> Boolean.compare(
            !Boolean.TRUE.equals(left.initiator), !Boolean.TRUE.equals(right.initiator)));
        StringBuilder signature = new StringBuilder();
        for (LiveLocationPayload payload : presentation.active) {
            signature.append(payload.ownerId).append(payload.ownerName)
                .append(payload.ownerFaceUrl).append(payload.paused);
        }
        if (!avatarSignature.equals(signature.toString())) {
            avatarSignature = signature.toString(); avatars.removeAllViews();
            // At most two avatars, the second overlapping the first by 12dp. A null name falls
            // back to ownerId, and the pulse animates unless paused is TRUE.
            for (LiveLocationPayload payload : presentation.active.subList(
                0, Math.min(2, presentation.active.size()))) {
                LocationPulseAvatar pulse = new LocationPulseAvatar(getContext(), 36, true);
                pulse.bind(payload.ownerFaceUrl, payload.ownerName == null
                    ? payload.ownerId : payload.ownerName, !Boolean.TRUE.equals(payload.paused));
                LayoutParams params = new LayoutParams(Common.dp2px(36), Common.dp2px(36));
                if (avatars.getChildCount() > 0) params.leftMargin = -Common.dp2px(12);
                avatars.addView(pulse, params);
            }
        }
    }

    public void setCompactPresentation(boolean compact) {
        // Skips unchanged calls. renderText does nothing until refresh has stored a presentation.
        if (this.compact == compact) return;
        this.compact = compact; renderText();
    }

    private void renderText() {
        if (presentation == null) return;
        // An English locale selects the English strings; any other language gets the Chinese ones.
        boolean en = getResources().getConfiguration().getLocales().get(0)
            .getLanguage().equals("en");
        // Precedence: paused, then invited, then two or more active sharers, otherwise one.
        String text = presentation.paused ? en ? "Location sharing paused" : "实时位置共享已暂停"
            : invited ? en ? "Live location invitation" : "对方邀请你共享实时位置"
            : presentation.active.size() >= 2 ? en ? "Sharing live locations" : "双方正在共享实时位置"
            : en ? "Sharing live location" : "正在共享实时位置";
        String elapsed = presentation.elapsed();
        // A five-character elapsed value is padded, so "03:15" becomes "00:03:15".
        if (elapsed.length() == 5) elapsed = "00:" + elapsed;
        String detail = presentation.paused ? en ? "Updates paused" : "位置更新已暂停"
            : invited ? en ? "Waiting to join" : "等待加入"
            : presentation.active.size() >= 2 ? (en ? "Shared " : "已共享 ") + elapsed
            : (en ? "Waiting for peer · " : "等待对方加入 · ") + elapsed;
        title.setTextSize(compact ? 12 : 13);
        // Compact mode uses a shorter title at 12sp.
        title.setText(compact ? presentation.paused ? en ? "Paused" : "共享已暂停"
            : invited ? en ? "Location invite" : "位置共享邀请"
            : presentation.active.size() >= 2 ? en ? "Sharing" : "双方共享中"
            : en ? "Waiting for peer" : "等待对方加入" : text);
        // In compact mode, a share that is neither invited nor paused shows only the elapsed time.
        subtitle.setText(compact && !invited && !presentation.paused ? elapsed : detail);
        action.setText(invited ? en ? "Join ›" : "加入 ›" : compact ? "›" : en ? "View ›" : "查看 ›");
        GradientDrawable chip = new GradientDrawable();
        chip.setCornerRadius(Common.dp2px(14)); chip.setColor(ContextCompat.getColor(
            getContext(), R.color.location_activity_action));
        // Only invitations get the chip background.
        action.setBackground(invited ? chip : null);
        // In compact mode the action is hidden unless there is an invitation.
        action.setVisibility(compact && !invited ? GONE : VISIBLE);
        // Always built from the full title and detail, even in compact mode.
        setContentDescription(text + ", " + detail + ", " + getContext().getString(
            invited ? R.string.location_live_join : R.string.location_live_view));
    }

    /**
     * Removes the pending tick so a detached bar stops refreshing. start must be called again
     * after reattaching.
     */
    @Override protected void onDetachedFromWindow() { stop(); super.onDetachedFromWindow(); }
}
