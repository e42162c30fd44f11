/*
 * Shows a dismissible banner inside the resumed Activity's content view when an IM message or a
 * service alert arrives while the app is in the foreground. The banner can play a prompt sound,
 * open a route on tap, dismiss on an upward swipe, and offer a quick reply dialog for one-to-one
 * chats. Public entry points post their work to the main handler, so the banner, host, route,
 * dialog and pending fields are read and written from main-thread callbacks. prepareBanner reuses
 * or inflates the view, a bind method fills it, and the shared autoDismiss timer is rescheduled.
 * removeImmediately resets the banner and route state together, and a message that arrives while
 * the reply dialog is open is held and shown when the dialog closes.
 */
package io.openim.android.ouicore.im;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vanniktech.emoji.EmojiTextView;

import io.openim.android.ouicore.R;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.utils.ActivityManager;
import io.openim.android.ouicore.utils.L;
import io.openim.android.ouicore.utils.MessageNoticeSettings;
import io.openim.android.ouicore.widget.AvatarImage;
import io.openim.android.sdk.models.ConversationInfo;
import io.openim.android.sdk.models.Message;

import java.lang.ref.WeakReference;

/**
 * Presents a local banner when a message arrives while the user
 * is already using the app. The banner is always attached to the foreground
 * Activity and never draws outside the app process.
 */
public final class InAppMessageBannerManager {
    /**
     * Base visible time in milliseconds; on Android 10 and later displayDuration may lengthen it
     * through the accessibility timeout API.
     */
    private static final long DISPLAY_DURATION_MS = 6000L;
    private static final InAppMessageBannerManager INSTANCE =
        new InAppMessageBannerManager();

    /**
     * Every public entry point posts here, so banner state changes run on the UI thread in the
     * same order as view callbacks.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared runnable, so each removeCallbacks call cancels the pending timeout before a
     * reschedule; it dismisses with the slide-out animation.
     */
    private final Runnable autoDismiss = () -> dismissInternal(true);

    /**
     * Held weakly so the host Activity can still be collected; prepareBanner and pauseActivity
     * compare it by identity to find the banner's host.
     */
    private WeakReference<Activity> hostRef = new WeakReference<>(null);
    /**
     * The single live banner view, or null; animation end actions compare against it to ignore
     * views that were already replaced.
     */
    private View banner;
    /**
     * Route target for the header tap and the reply button, set by showInternal, nulled for
     * service alerts and reset by removeImmediately.
     */
    private String routeUserId;
    private String routeGroupId;
    private Message routeMessage;
    /**
     * Non-null only for a service alert that was given a route; when set it takes precedence over
     * the message route in openConversation.
     */
    private Intent customRouteIntent;
    /**
     * While this dialog is showing, prepareBanner refuses to show a banner and showInternal stores
     * arrivals in the pending fields instead.
     */
    private InAppReplyDialog replyDialog;
    /**
     * Latest message that arrived while the reply dialog was open; each newer arrival overwrites
     * it, so at most one message is replayed.
     */
    private Message pendingMessage;
    private ConversationInfo pendingConversation;
    /**
     * Touch slop is read when the banner is inflated; the start coordinates are raw screen
     * positions taken at ACTION_DOWN.
     */
    private int touchSlop;
    private float touchStartX;
    private float touchStartY;

    private InAppMessageBannerManager() {
    }

    public static InAppMessageBannerManager getInstance() {
        return INSTANCE;
    }

    /**
     * Captures the account id on the caller's thread, then drops the message on the main thread if
     * the user logged out or switched accounts before the post ran. Passes true so deduplication
     * and the sound apply.
     */
    public void show(Message message, ConversationInfo conversation) {
        if (message == null) return;
        String accountId = BaseApp.inst().loginCertificate == null ? null
            : BaseApp.inst().loginCertificate.userID;
        mainHandler.post(() -> {
            if (BaseApp.inst().loginCertificate == null
                || !TextUtils.equals(accountId, BaseApp.inst().loginCertificate.userID)) {
                return;
            }
            showInternal(message, conversation, true);
        });
    }

    /**
     * Reads the account id here for the same recheck as show. The prompt sound plays whenever
     * in-app sound is enabled, even when preview is false or the banner setting is off; only after
     * that is a banner shown.
     */
    public void showServiceAlert(String title, String detail, String faceUrl,
                                 Intent route, boolean preview) {
        String accountId = BaseApp.inst().loginCertificate == null ? null
            : BaseApp.inst().loginCertificate.userID;
        mainHandler.post(() -> {
            if (BaseApp.inst().loginCertificate == null
                || !TextUtils.equals(accountId, BaseApp.inst().loginCertificate.userID)) {
                return;
            }
            Activity activity = ActivityManager.currentResumedActivity();
            if (!isUsable(activity)
                || !BaseApp.inst().messagePresentation.isForeground()) return;
            if (MessageNoticeSettings.isInAppSoundEnabled(activity)) {
                IMUtil.playPrompt();
            }
            if (!preview || !MessageNoticeSettings.isInAppBannerEnabled(activity)) return;
            if (!prepareBanner(activity)) return;
            // Clears the message route so the header tap uses only the copied alert intent and the
            // reply button cannot reach an earlier chat.
            routeUserId = null;
            routeGroupId = null;
            routeMessage = null;
            customRouteIntent = route == null ? null : new Intent(route);
            bindServiceContent(title, detail, faceUrl);
            // Removing and then posting restarts the full timeout, so a reused banner stays up for
            // the whole duration again.
            mainHandler.removeCallbacks(autoDismiss);
            mainHandler.postDelayed(autoDismiss, displayDuration(activity));
        });
    }

    /**
     * Closes a reply dialog owned by this Activity after detaching its listener, so the pending
     * message is dropped rather than replayed. It also removes the banner if this Activity hosts
     * it, after any show work already queued.
     */
    public void pauseActivity(Activity activity) {
        mainHandler.post(() -> {
            if (replyDialog != null && replyDialog.getOwnerActivity() == activity) {
                replyDialog.setOnDismissListener(null);
                replyDialog.dismiss();
                replyDialog = null;
                pendingMessage = null;
                pendingConversation = null;
            }
            if (hostRef.get() == activity) removeImmediately();
        });
    }

    public void destroyActivity(Activity activity) {
        // Destruction gets the same cleanup as pausing.
        pauseActivity(activity);
    }

    /**
     * Returns early with no sound or banner when there is no usable foreground Activity or no
     * login. It also returns early when the global receive option is 2, when a given
     * conversation's option is non-zero, or for signaling and local call-history messages. A null
     * conversation passes the per-conversation check.
     */
    private void showInternal(Message message, ConversationInfo conversation,
                              boolean playNotification) {
        Activity activity = ActivityManager.currentResumedActivity();
        if (!isUsable(activity) || !BaseApp.inst().messagePresentation.isForeground()
            || BaseApp.inst().loginCertificate == null
            || BaseApp.inst().loginCertificate.globalRecvMsgOpt == 2
            || (conversation != null
                && conversation.getRecvMsgOpt() != 0)
            || IMUtil.isSignalingMsg(message)
            || IMUtil.isLocalCallHistoryCustomMessage(message)) {
            return;
        }

        String groupId = resolveGroupId(message);
        String peerUserId = resolvePeerUserId(message);

        // Only fresh arrivals go through deduplication and the sound; a replayed pending message
        // passed both when it first arrived.
        if (playNotification) {
            if (!MessageNoticeDeduplicator.shouldDeliver(message)) return;
            if (MessageNoticeSettings.isInAppSoundEnabled(activity)) {
                IMUtil.playPrompt();
            }
        }
        // With the banner setting off, any banner already shown is also removed, after the sound
        // has played.
        if (!MessageNoticeSettings.isInAppBannerEnabled(activity)) {
            removeImmediately();
            return;
        }
        // No banner while the user is already in that chat, and an older banner is removed as
        // well.
        if (isCurrentConversation(activity, peerUserId, groupId)) {
            removeImmediately();
            return;
        }

        // While the reply dialog is open, keep only the latest message for later
        if (replyDialog != null && replyDialog.isShowing()) {
            pendingMessage = message;
            pendingConversation = conversation;
            return;
        }
        // Fails when the content view is missing, a reply dialog is showing, or inflation throws.
        if (!prepareBanner(activity)) return;

        routeUserId = peerUserId;
        routeGroupId = groupId;
        routeMessage = message;
        customRouteIntent = null;
        bindContent(message, conversation);
        mainHandler.removeCallbacks(autoDismiss);
        mainHandler.postDelayed(autoDismiss, displayDuration(activity));
    }

    /**
     * Returns true only when a banner is attached to this Activity's content view and ready to be
     * bound.
     */
    private boolean prepareBanner(Activity activity) {
        FrameLayout host = activity.findViewById(android.R.id.content);
        if (host == null || (replyDialog != null && replyDialog.isShowing())) {
            return false;
        }
        // A banner already attached to this Activity's content view is reused with a short pulse
        // instead of being inflated again, brought fully into place if it was sliding in or out.
        // The caller then rebinds its content and restarts the timer.
        if (hostRef.get() == activity && banner != null
            && banner.getParent() == host) {
            banner.animate().cancel();
            View current = banner;
            // Shrinks to 0.985 over 70 ms and back to full size over 130 ms; the end action skips
            // the second step if the banner was replaced meanwhile.
            current.animate().alpha(1f).translationY(0f).scaleX(0.985f).scaleY(0.985f)
                .setDuration(70)
                .withEndAction(() -> {
                    if (banner == current) {
                        current.animate().scaleX(1f).scaleY(1f)
                            .setDuration(130)
                            .start();
                    }
                })
                .start();
            return true;
        }

        // A different host or a detached view clears the old banner and route first, so the new
        // view starts with fresh state.
        removeImmediately();
        try {
            banner = LayoutInflater.from(activity)
                .inflate(R.layout.view_in_app_message_banner, host, false);
        } catch (RuntimeException exception) {
            L.e("InAppMessageBanner",
                "Unable to inflate in-app message banner: " + exception.getMessage());
            banner = null;
            hostRef.clear();
            return false;
        }
        // The host is recorded only after inflation succeeds.
        hostRef = new WeakReference<>(activity);
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        configureBannerInteraction(banner);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = dp(activity, 12);
        params.rightMargin = dp(activity, 12);
        // Keeps the banner below the status bar. For example, a 24 px status bar and a content
        // view at screen y 0 give visibleTop 24 plus 8 dp. A content view already at y 80 gives
        // max(0, 24 - 80) = 0, so only 8 dp.
        int[] hostLocation = new int[2];
        host.getLocationOnScreen(hostLocation);
        int statusBarHeight = statusBarInset(activity);
        int visibleTop = Math.max(0, statusBarHeight - hostLocation[1]);
        params.topMargin = visibleTop + dp(activity, 8);
        host.addView(banner, params);
        animateIn(banner);
        return true;
    }

    /**
     * A message counts as group when it has a group id or session type 2. Group titles join sender
     * and group names; one-to-one titles prefer the conversation name, then the sender, then the
     * app name.
     */
    private void bindContent(Message message, ConversationInfo conversation) {
        if (banner == null) return;
        boolean group = !TextUtils.isEmpty(resolveGroupId(message))
            || message.getSessionType() == 2;
        String senderName = firstNonEmpty(message.getSenderNickname(), message.getSendID());
        String conversationName = conversation == null ? null : conversation.getShowName();
        String title = group ? joinTitle(senderName, conversationName)
            : firstNonEmpty(conversationName, senderName,
            BaseApp.inst().getString(R.string.app_name));
        String preview = null;
        // Content types 1509 and 1510 get a fixed string. Other types are parsed, with parser
        // exceptions swallowed, and an empty result falls back to a generic received-message
        // string.
        if (message.getContentType() == 1509
            || message.getContentType() == 1510) {
            preview = BaseApp.inst().getString(R.string.channel_joined_notification);
        } else {
            try {
                CharSequence parsed = IMUtil.getMsgParse(message, false);
                if (parsed != null) preview = parsed.toString();
            } catch (RuntimeException ignored) {
            }
        }
        if (TextUtils.isEmpty(preview)) {
            preview = BaseApp.inst().getString(R.string.a_message_is_received);
        }
        // The sender's face URL wins over the conversation's.
        String avatarUrl = firstNonEmpty(
            message.getSenderFaceUrl(),
            conversation == null ? null : conversation.getFaceURL());
        AvatarImage avatar = banner.findViewById(R.id.inAppMessageAvatar);
        avatar.load(avatarUrl, group, senderName);
        ((TextView) banner.findViewById(R.id.inAppMessageTitle)).setText(title);
        bindPreview(preview);
        ((TextView) banner.findViewById(R.id.inAppMessageTime))
            .setText(R.string.in_app_message_now);
        View replyButton = banner.findViewById(R.id.inAppMessageReply);
        // Reply appears only for non-group messages with session type exactly 1; openReply checks
        // the route fields again.
        replyButton.setVisibility(group || message.getSessionType()
            != 1 ? View.GONE : View.VISIBLE);
        replyButton.setOnClickListener(v -> openReply());
        // The header's spoken description combines the title, an accessible form of the preview
        // and the reply hint.
        banner.findViewById(R.id.inAppMessageHeader).setContentDescription(title
            + ", " + BundledEmojiText.accessibilityDescription(preview) + ", "
            + BaseApp.inst().getString(R.string.in_app_reply_open));
    }

    /**
     * Fills the banner for a service alert. An empty title falls back to the app name and an empty
     * detail to the generic string, the avatar loads as non-group, and the reply button stays
     * hidden.
     */
    private void bindServiceContent(String title, String detail, String faceUrl) {
        if (banner == null) return;
        String safeTitle = firstNonEmpty(title, BaseApp.inst().getString(R.string.app_name));
        String safeDetail = firstNonEmpty(detail,
            BaseApp.inst().getString(R.string.a_message_is_received));
        ((AvatarImage) banner.findViewById(R.id.inAppMessageAvatar))
            .load(faceUrl, false, safeTitle);
        ((TextView) banner.findViewById(R.id.inAppMessageTitle)).setText(safeTitle);
        bindPreview(safeDetail);
        ((TextView) banner.findViewById(R.id.inAppMessageTime))
            .setText(R.string.in_app_message_now);
        banner.findViewById(R.id.inAppMessageReply).setVisibility(View.GONE);
        banner.findViewById(R.id.inAppMessageHeader).setContentDescription(
            safeTitle + ", " + BundledEmojiText.accessibilityDescription(safeDetail));
    }

    private void bindPreview(CharSequence preview) {
        if (banner == null) return;
        EmojiTextView previewView = banner.findViewById(R.id.inAppMessagePreview);
        // Emoji are drawn at 1.2 times the text size, rounded, and at least 1 px; for example, 40
        // px text gives 48 px emoji.
        previewView.setEmojiSize(
            Math.max(1, Math.round(previewView.getTextSize() * 1.2f)), false);
        previewView.setText(BundledEmojiText.normalizeForDisplay(preview));
    }

    @SuppressLint("ClickableViewAccessibility")
    private void configureBannerInteraction(View content) {
        View header = content.findViewById(R.id.inAppMessageHeader);
        header.setFocusable(true);
        header.setOnTouchListener((touchedView, event) -> {
            switch (event.getActionMasked()) {
                // Stops the timeout and any running animation so the finger drives the view;
                // returning true keeps the rest of the gesture coming here.
                case MotionEvent.ACTION_DOWN:
                    touchStartY = event.getRawY();
                    touchStartX = event.getRawX();
                    mainHandler.removeCallbacks(autoDismiss);
                    content.animate().cancel();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Only upward movement is followed and downward clamps to 0. For example, a 60
                    // px drag on a 120 px banner gives progress 0.5 and alpha 0.5, and alpha never
                    // drops below 0.35.
                    float upwardDrag = Math.min(0f,
                        event.getRawY() - touchStartY);
                    content.setTranslationY(upwardDrag);
                    float progress = Math.abs(upwardDrag)
                        / Math.max(content.getHeight(), 1);
                    content.setAlpha(Math.max(0.35f, 1f - progress));
                    return true;
                case MotionEvent.ACTION_UP:
                    float dragY = event.getRawY() - touchStartY;
                    float dragX = event.getRawX() - touchStartX;
                    // More than 28 dp upward dismisses. A smaller drag past the slop in either
                    // axis springs back and restarts the timer, and anything within the slop
                    // counts as a tap that opens the conversation.
                    if (dragY < -dp(touchedView.getContext(), 28)) {
                        dismissInternal(true);
                    } else if (Math.abs(dragY) > touchSlop || Math.abs(dragX) > touchSlop) {
                        restoreBanner(content);
                    } else {
                        touchedView.performClick();
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture springs back and restarts the timer that ACTION_DOWN
                    // stopped.
                    restoreBanner(content);
                    return true;
                default:
                    return false;
            }
        });
        header.setOnClickListener(v -> openConversation());
    }

    /**
     * Works only for a one-to-one banner with a peer id, no group id and a message. Title and
     * preview are read from the banner before it is removed, and the dialog is recorded before it
     * is shown.
     */
    private void openReply() {
        Activity source = hostRef.get();
        if (!isUsable(source) || banner == null || TextUtils.isEmpty(routeUserId)
            || !TextUtils.isEmpty(routeGroupId) || routeMessage == null) {
            return;
        }
        Log.i("PushHealth", "opening foreground reply");
        String title = ((TextView) banner.findViewById(R.id.inAppMessageTitle))
            .getText().toString();
        String preview = ((TextView) banner.findViewById(R.id.inAppMessagePreview))
            .getText().toString();
        InAppReplyDialog dialog = new InAppReplyDialog(source, routeUserId, title,
            preview, routeMessage.getSenderFaceUrl());
        removeImmediately();
        replyDialog = dialog;
        // A listener from an older dialog does nothing. The pending message is replayed without
        // sound only if the same Activity is still resumed, otherwise it is discarded.
        dialog.setOnDismissListener(closedDialog -> {
            if (replyDialog != dialog) return;
            replyDialog = null;
            Message deferred = pendingMessage;
            ConversationInfo deferredConversation = pendingConversation;
            pendingMessage = null;
            pendingConversation = null;
            if (deferred != null && ActivityManager.currentResumedActivity() == source) {
                showInternal(deferred, deferredConversation, false);
            }
        });
        dialog.show();
    }

    /**
     * Springs back over 160 ms and restarts the full timeout for the current host.
     */
    private void restoreBanner(View content) {
        content.animate().translationY(0f).alpha(1f)
            .setDuration(160).start();
        mainHandler.removeCallbacks(autoDismiss);
        mainHandler.postDelayed(autoDismiss, displayDuration(hostRef.get()));
    }

    /**
     * On API 29 and later, asks the accessibility service for a timeout suited to content with
     * icons, text and controls. With a null Activity, an older release or no manager, it returns
     * 6000 ms.
     */
    private static long displayDuration(Activity activity) {
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            AccessibilityManager manager = activity.getSystemService(
                AccessibilityManager.class);
            if (manager != null) {
                return manager.getRecommendedTimeoutMillis(
                    (int) DISPLAY_DURATION_MS,
                    AccessibilityManager.FLAG_CONTENT_ICONS
                        | AccessibilityManager.FLAG_CONTENT_TEXT
                        | AccessibilityManager.FLAG_CONTENT_CONTROLS);
            }
        }
        return DISPLAY_DURATION_MS;
    }

    /**
     * An unusable host only clears the banner. A custom route is copied again for each tap; the
     * default route is built from the message fields and marked with an extra.
     */
    private void openConversation() {
        Activity source = hostRef.get();
        if (!isUsable(source)) {
            removeImmediately();
            return;
        }
        Intent intent = customRouteIntent != null
            ? new Intent(customRouteIntent)
            : IMUtil.buildPushRouteIntent(routeUserId, routeGroupId, routeMessage);
        if (customRouteIntent == null) {
            intent.putExtra("from_in_app_banner", true);
        }
        // State is cleared before starting the Activity, so the route fields must already be
        // copied into the intent.
        removeImmediately();
        source.startActivity(intent);
    }

    /**
     * Hides the view at once and waits one post so its height is measured. It then starts one
     * height plus 12 dp above and slides down over 260 ms, unless a newer banner replaced it.
     */
    private void animateIn(View view) {
        view.setAlpha(0f);
        view.post(() -> {
            if (banner != view) return;
            view.setTranslationY(-view.getHeight() - dp(view.getContext(), 12));
            view.animate().alpha(1f).translationY(0f)
                .setDuration(260)
                .setInterpolator(new DecelerateInterpolator(1.7f))
                .start();
        });
    }

    /**
     * Removes at once when not animated or when the view has no height yet. Otherwise it fades and
     * slides up over 180 ms and removes the view only if it is still the current banner.
     */
    private void dismissInternal(boolean animated) {
        mainHandler.removeCallbacks(autoDismiss);
        View view = banner;
        if (view == null) return;
        if (!animated || view.getHeight() == 0) {
            removeImmediately();
            return;
        }
        view.animate().cancel();
        view.animate().alpha(0f)
            .translationY(-view.getHeight() - dp(view.getContext(), 12))
            .setDuration(180)
            .withEndAction(() -> {
                if (banner == view) removeImmediately();
            })
            .start();
    }

    /**
     * Resets the banner, route and host together; the reply dialog and pending message are left
     * untouched.
     */
    private void removeImmediately() {
        mainHandler.removeCallbacks(autoDismiss);
        if (banner != null) {
            banner.animate().cancel();
            if (banner.getParent() instanceof ViewGroup) {
                ((ViewGroup) banner.getParent()).removeView(banner);
            }
        }
        banner = null;
        routeUserId = null;
        routeGroupId = null;
        routeMessage = null;
        customRouteIntent = null;
        hostRef.clear();
    }

    /**
     * Matches a resumed chat screen by class name suffix, then compares the intent's group_id or
     * Id extra; an empty id never matches.
     */
    private static boolean isCurrentConversation(Activity activity, String userId,
                                                 String groupId) {
        if (activity == null
            || !activity.getClass().getName().endsWith(".ChatActivity")) {
            return false;
        }
        Intent intent = activity.getIntent();
        return intent != null
            && ((!TextUtils.isEmpty(groupId)
            && TextUtils.equals(groupId, intent.getStringExtra("group_id")))
            || (!TextUtils.isEmpty(userId)
            && TextUtils.equals(userId, intent.getStringExtra("Id"))));
    }

    /**
     * Returns the sender if it is not the local user, else a receiver that is not the local user.
     * Else it returns the first non-empty of the two, so a message to oneself yields the user's
     * own id.
     */
    private static String resolvePeerUserId(Message message) {
        String localUserId = BaseApp.inst().loginCertificate == null
            ? null : BaseApp.inst().loginCertificate.userID;
        if (!TextUtils.isEmpty(message.getSendID())
            && !TextUtils.equals(message.getSendID(), localUserId)) {
            return message.getSendID();
        }
        if (!TextUtils.isEmpty(message.getRecvID())
            && !TextUtils.equals(message.getRecvID(), localUserId)) {
            return message.getRecvID();
        }
        return firstNonEmpty(message.getRecvID(), message.getSendID());
    }

    private static String resolveGroupId(Message message) {
        return message == null ? null : message.getGroupID();
    }

    /**
     * For example, sender S in group G gives "S  ·  G". A matching name or an empty group gives
     * just S, and an empty sender falls back to the group, then the app name.
     */
    private static String joinTitle(String senderName, String groupName) {
        if (TextUtils.isEmpty(senderName)) {
            return firstNonEmpty(groupName, BaseApp.inst().getString(R.string.app_name));
        }
        return TextUtils.isEmpty(groupName) || TextUtils.equals(senderName, groupName)
            ? senderName : senderName + "  ·  " + groupName;
    }

    /**
     * Never returns null; with no non-empty value it yields an empty string.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) return "";
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) return value;
        }
        return "";
    }

    private static boolean isUsable(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Uses the root window's top inset when the decor view is attached, else the platform status
     * bar dimension, else 0.
     */
    private static int statusBarInset(Activity activity) {
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        if (insets != null) return insets.getSystemWindowInsetTop();
        int id = activity.getResources().getIdentifier(
            "status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Rounds to whole pixels; for example, 12 dp at density 2.75 gives 33 px.
     */
    private static int dp(Context context, int value) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }
}
