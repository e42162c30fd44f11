/*
 * Keeps one process-wide snapshot of call state and pushes it into every capsule view it has
 * bound. That state covers the peer, status, microphone and speaker, visual state, audio level,
 * network warnings and action callbacks. Activities report lifecycle events: attach and refresh
 * scan the window for tagged capsules and bind them, or insert one when none is found. Pause
 * suspends those capsules, and destroy unbinds them and removes the ones the manager inserted.
 * Each public mutator goes through runOnMain, changes fields and then re-renders, so the state is
 * written only on the main thread.
 */
package io.openim.android.ouicore.widget;

import android.app.Activity;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import io.openim.android.ouicore.R;
import io.openim.android.ouicore.utils.Common;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 在主线程保存全局通话状态，并统一同步到当前或未来的通话页面胶囊。
 */
public final class OngoingCallCapsuleManager {

    /**
     * Marks a capsule as managed. collectTaggedCapsules picks up only capsule views whose tag's
     * string form equals this value. Capsules inserted by createEmbeddedCapsule also get it, so a
     * later rescan finds them.
     */
    public static final String VIEW_TAG = "rallevik_ongoing_call_capsule";

    private static final OngoingCallCapsuleManager INSTANCE =
            new OngoingCallCapsuleManager();

    /**
     * Capsules that currently receive renders and clicks. The set compares by identity, and a view
     * leaves it on suspend or unbind.
     */
    private final Set<OngoingCallCapsuleView> boundViews =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Capsules the manager itself inserted into a layout. destroyActivity detaches only these from
     * their parent; capsules declared in an activity's own layout stay in place.
     */
    private final Set<OngoingCallCapsuleView> dynamicViews =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Capsules found or created for each activity, keyed by identity. Entries are removed only in
     * destroyActivity.
     */
    private final Map<Activity, List<OngoingCallCapsuleView>> activityViews =
            new IdentityHashMap<>();
    /**
     * One listener is shared by every bound capsule. Each callback reads its action field at tap
     * time, so a later show call changes behaviour without rebinding views, and a null action
     * turns the tap into a no-op through run.
     */
    private final OngoingCallCapsuleView.ActionListener actionListener =
            new OngoingCallCapsuleView.ActionListener() {
                @Override
                public void onToggleMicrophone() {
                    run(toggleMicrophoneAction);
                }

                @Override
                public void onToggleSpeaker() {
                    run(toggleSpeakerAction);
                }

                @Override
                public void onReturnToCall() {
                    run(restoreCallAction);
                }

                @Override
                public void onOpenConversation() {
                    run(openConversationAction);
                }

                @Override
                public void onHangup() {
                    run(hangUpAction);
                }

                @Override
                public void onAcceptIncoming() {
                    run(acceptIncomingAction);
                }

                @Override
                public void onRejectIncoming() {
                    run(rejectIncomingAction);
                }
            };

    /**
     * The capsule is visible only when showing is true and videoMode is false, as computed in
     * render.
     */
    private volatile boolean showing;
    private volatile boolean videoMode;
    private String peerName = "";
    private String peerAvatarUrl = "";
    private CharSequence statusText = "";
    private boolean microphoneEnabled = true;
    private boolean speakerEnabled = true;
    private OngoingCallCapsuleView.VisualState visualState =
            OngoingCallCapsuleView.VisualState.CALLING;
    private boolean controlsVisible = true;
    private boolean incomingMode;
    private Runnable toggleMicrophoneAction;
    private Runnable toggleSpeakerAction;
    private Runnable restoreCallAction;
    private Runnable openConversationAction;
    private Runnable hangUpAction;
    private Runnable acceptIncomingAction;
    private Runnable rejectIncomingAction;
    private float audioLevel;
    private boolean remoteNetworkWarning;
    private boolean localNetworkWarning;
    /**
     * Holds the last capsule suspended by pauseActivity, weakly, so it does not keep the view
     * alive. renderAll keeps rendering it while it is still attached to a window. The reference is
     * cleared when that view is bound again or unbound.
     */
    private WeakReference<OngoingCallCapsuleView> transitionTargetRef =
            new WeakReference<>(null);

    private OngoingCallCapsuleManager() {
    }

    public static OngoingCallCapsuleManager getInstance() {
        return INSTANCE;
    }

    public boolean isMicrophoneEnabled() {
        return microphoneEnabled;
    }

    public boolean isShowing() {
        return showing;
    }

    public boolean isSpeakerEnabled() {
        return speakerEnabled;
    }

    /**
     * Only null and excluded activities are filtered here, on the caller's thread. The finishing
     * and destroyed check runs later, on the main thread.
     */
    public void attachActivity(Activity activity) {
        if (isExcludedActivity(activity)) {
            return;
        }
        runOnMain(() -> attachActivityNow(activity));
    }

    /**
     * Follows the same path as attachActivity. Each call rescans the window, so capsules added or
     * removed since the last scan are bound or dropped.
     */
    public void refreshActivity(Activity activity) {
        if (isExcludedActivity(activity)) {
            return;
        }
        runOnMain(() -> attachActivityNow(activity));
    }

    /**
     * Suspends rather than unbinds. The views stay in activityViews so a later attach rebinds
     * them, and the last one suspended becomes the transition target.
     */
    public void pauseActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        runOnMain(() -> {
            List<OngoingCallCapsuleView> views = activityViews.get(activity);
            if (views == null) {
                return;
            }
            for (OngoingCallCapsuleView view : views) {
                suspendNow(view);
            }
        });
    }

    public void destroyActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        runOnMain(() -> {
            // If the activity was never attached, for example because it was excluded or
            // finishing, its window is scanned instead. Tagged capsules there are still unbound.
            List<OngoingCallCapsuleView> views = activityViews.remove(activity);
            if (views == null) {
                views = new ArrayList<>();
                collectTaggedCapsules(activity.getWindow().getDecorView(), views);
            }
            for (OngoingCallCapsuleView view : views) {
                unbindNow(view);
                // dynamicViews.remove returns false for capsules from the activity's own layout,
                // so only manager-inserted ones are detached.
                if (dynamicViews.remove(view)
                        && view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            }
        });
    }

    public void bind(OngoingCallCapsuleView view) {
        if (view == null) {
            return;
        }
        runOnMain(() -> bindNow(view));
    }

    public void unbind(OngoingCallCapsuleView view) {
        if (view == null) {
            return;
        }
        runOnMain(() -> unbindNow(view));
    }

    /**
     * Shows controls and sets no conversation or hang-up action.
     */
    public void show(Runnable restoreCallAction,
                     Runnable toggleMicrophoneAction,
                     Runnable toggleSpeakerAction) {
        show(restoreCallAction, toggleMicrophoneAction, toggleSpeakerAction,
                true);
    }

    public void show(Runnable restoreCallAction,
                     Runnable toggleMicrophoneAction,
                     Runnable toggleSpeakerAction,
                     boolean controlsVisible) {
        show(restoreCallAction, null, toggleMicrophoneAction, toggleSpeakerAction,
                null, controlsVisible);
    }

    /**
     * Replaces all seven actions and clears accept and reject. Peer, status, audio and warning
     * state are left as they were.
     */
    public void show(Runnable restoreCallAction,
                     Runnable openConversationAction,
                     Runnable toggleMicrophoneAction,
                     Runnable toggleSpeakerAction,
                     Runnable hangUpAction,
                     boolean controlsVisible) {
        runOnMain(() -> {
            this.restoreCallAction = restoreCallAction;
            this.openConversationAction = openConversationAction;
            this.toggleMicrophoneAction = toggleMicrophoneAction;
            this.toggleSpeakerAction = toggleSpeakerAction;
            this.hangUpAction = hangUpAction;
            this.acceptIncomingAction = null;
            this.rejectIncomingAction = null;
            this.incomingMode = false;
            this.controlsVisible = controlsVisible;
            this.showing = true;
            renderAll();
        });
    }

    /**
     * Only restore, accept and reject are kept. Microphone, speaker, conversation and hang-up taps
     * do nothing until a later show call.
     */
    public void showIncoming(Runnable restoreCallAction,
                             Runnable acceptCallAction,
                             Runnable rejectCallAction) {
        runOnMain(() -> {
            this.restoreCallAction = restoreCallAction;
            this.openConversationAction = null;
            this.toggleMicrophoneAction = null;
            this.toggleSpeakerAction = null;
            this.hangUpAction = null;
            this.acceptIncomingAction = acceptCallAction;
            this.rejectIncomingAction = rejectCallAction;
            this.controlsVisible = true;
            this.incomingMode = true;
            this.showing = true;
            renderAll();
        });
    }

    /**
     * Keeps all state and actions so show can reveal the capsule again; end resets everything
     * instead.
     */
    public void hide() {
        runOnMain(() -> {
            showing = false;
            renderAll();
        });
    }

    /**
     * Resets every field to its initial value and renders once, leaving bound capsules hidden with
     * default content. The bindings themselves are kept.
     */
    public void end() {
        runOnMain(() -> {
            showing = false;
            videoMode = false;
            restoreCallAction = null;
            toggleMicrophoneAction = null;
            toggleSpeakerAction = null;
            openConversationAction = null;
            hangUpAction = null;
            acceptIncomingAction = null;
            rejectIncomingAction = null;
            peerName = "";
            peerAvatarUrl = "";
            statusText = "";
            microphoneEnabled = true;
            speakerEnabled = true;
            audioLevel = 0F;
            remoteNetworkWarning = false;
            localNetworkWarning = false;
            visualState = OngoingCallCapsuleView.VisualState.CALLING;
            controlsVisible = true;
            incomingMode = false;
            transitionTargetRef.clear();
            renderAll();
        });
    }

    public void updatePeer(CharSequence peer, String avatarUrl) {
        runOnMain(() -> {
            // Null becomes an empty string and the text is trimmed, so "  Ann " is stored as
            // "Ann".
            peerName = peer == null ? "" : peer.toString().trim();
            peerAvatarUrl = avatarUrl == null ? "" : avatarUrl.trim();
            renderAll();
        });
    }

    public void updateStatus(CharSequence status) {
        runOnMain(() -> {
            // The status is stored untrimmed; render passes an empty status to the view as null.
            statusText = status == null ? "" : status;
            renderAll();
        });
    }

    public void updateMicrophoneEnabled(boolean enabled) {
        runOnMain(() -> {
            microphoneEnabled = enabled;
            renderAll();
        });
    }

    public void updateSpeakerEnabled(boolean enabled) {
        runOnMain(() -> {
            speakerEnabled = enabled;
            renderAll();
        });
    }

    public void updateConnected(boolean connected) {
        updateVisualState(connected
                ? OngoingCallCapsuleView.VisualState.CONNECTED
                : OngoingCallCapsuleView.VisualState.CALLING);
    }

    public void updateVisualState(OngoingCallCapsuleView.VisualState state) {
        runOnMain(() -> {
            visualState = state == null
                    ? OngoingCallCapsuleView.VisualState.CALLING
                    : state;
            // Only CONNECTED carries a live level. Leaving that state zeroes the level, so a
            // reconnect starts from silence.
            if (visualState != OngoingCallCapsuleView.VisualState.CONNECTED) {
                audioLevel = 0F;
            }
            renderAll();
        });
    }

    /**
     * Clamps the level to the range 0 to 1, so 1.4 becomes 1 and -0.2 becomes 0. Changes smaller
     * than 0.002 are skipped. Only the level is pushed to bound views, without a full render and
     * without the CONNECTED check that render applies.
     */
    public void updateAudioLevel(float level) {
        runOnMain(() -> {
            float boundedLevel = Math.max(0F, Math.min(level, 1F));
            if (Math.abs(audioLevel - boundedLevel) < 0.002F) {
                return;
            }
            audioLevel = boundedLevel;
            for (OngoingCallCapsuleView view : boundViews) {
                if (view != null) {
                    view.setAudioLevel(audioLevel);
                }
            }
        });
    }

    public void updateNetworkWarnings(boolean remoteWarning,
                                      boolean localWarning) {
        runOnMain(() -> {
            // Skips the render when nothing changed, since renderAll rewrites every field of every
            // capsule.
            if (remoteNetworkWarning == remoteWarning
                    && localNetworkWarning == localWarning) {
                return;
            }
            remoteNetworkWarning = remoteWarning;
            localNetworkWarning = localWarning;
            renderAll();
        });
    }

    public void updateVideoMode(boolean videoMode) {
        runOnMain(() -> {
            // In video mode the capsule is hidden while showing stays true.
            if (this.videoMode == videoMode) {
                return;
            }
            this.videoMode = videoMode;
            renderAll();
        });
    }

    /**
     * Reconciles the activity's list with what its window currently holds. Views gone from the
     * hierarchy are unbound and forgotten, and every tagged view is bound again, which also clears
     * its paused flag. Finishing or destroyed activities are skipped, so nothing is inserted into
     * a dying window.
     */
    private void attachActivityNow(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        List<OngoingCallCapsuleView> taggedViews = new ArrayList<>();
        collectTaggedCapsules(activity.getWindow().getDecorView(), taggedViews);
        List<OngoingCallCapsuleView> attachedViews = activityViews.get(activity);
        if (attachedViews == null) {
            attachedViews = new ArrayList<>();
            activityViews.put(activity, attachedViews);
        }
        // Iterates over a copy because attachedViews is modified inside the loop.
        for (OngoingCallCapsuleView stale : new ArrayList<>(attachedViews)) {
            if (!taggedViews.contains(stale)) {
                unbindNow(stale);
                dynamicViews.remove(stale);
                attachedViews.remove(stale);
            }
        }
        for (OngoingCallCapsuleView view : taggedViews) {
            if (!attachedViews.contains(view)) {
                attachedViews.add(view);
            }
            bindNow(view);
        }
        // A capsule is inserted only when the window has none. OngoingCallCapsuleEmbeddedOnly
        // activities get one only if their own layout declares it.
        if (attachedViews.isEmpty()
                && !(activity instanceof OngoingCallCapsuleEmbeddedOnly)) {
            OngoingCallCapsuleView embeddedView =
                    createEmbeddedCapsule(activity);
            if (embeddedView != null) {
                attachedViews.add(embeddedView);
                bindNow(embeddedView);
            }
        }
    }

    /**
     * The capsule goes into the first full-width vertical LinearLayout on the first-child chain
     * under the content view. Failing that, the content's single root is wrapped in a new vertical
     * LinearLayout with the capsule on top. Returns null when content is missing or has zero or
     * several children, leaving the layout unchanged.
     */
    private OngoingCallCapsuleView createEmbeddedCapsule(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return null;
        }
        OngoingCallCapsuleView view = new OngoingCallCapsuleView(activity);
        view.setTag(VIEW_TAG);
        LinearLayout verticalHost = findVerticalHost(content);
        if (verticalHost != null) {
            LinearLayout.LayoutParams params = createCapsuleLayoutParams(activity);
            // Index 1 places the capsule right after the host's first child. findVerticalHost only
            // returns hosts with at least one child, so the min yields 1.
            int index = Math.min(1, verticalHost.getChildCount());
            verticalHost.addView(view, index, params);
            dynamicViews.add(view);
            return view;
        }
        if (content.getChildCount() != 1) {
            return null;
        }
        View root = content.getChildAt(0);
        // The root must be detached before it is re-added under the wrapper, because a view can
        // have only one parent.
        content.removeView(root);
        LinearLayout wrapper = new LinearLayout(activity);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        content.addView(wrapper, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout.LayoutParams params = createCapsuleLayoutParams(activity);
        // The wrapper starts at the top of the content area, so the status bar height is added to
        // push the capsule below it.
        params.topMargin += resolveStatusBarHeight(activity);
        wrapper.addView(view, params);
        // A height of 0 with weight 1 gives the original root all the space left after the
        // capsule.
        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1F);
        wrapper.addView(root, rootParams);
        dynamicViews.add(view);
        return view;
    }

    /**
     * Full width, height from the capsule dimension resource, and margins of 12, 12, 4 and 8 dp
     * for left, right, top and bottom.
     */
    private LinearLayout.LayoutParams createCapsuleLayoutParams(Activity activity) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                activity.getResources().getDimensionPixelSize(
                        R.dimen.ongoing_call_capsule_height));
        params.leftMargin = dp(activity, 12F);
        params.rightMargin = dp(activity, 12F);
        params.topMargin = dp(activity, 4F);
        params.bottomMargin = dp(activity, 8F);
        return params;
    }

    /**
     * Follows only the first child at each level. Returns the first vertical LinearLayout that has
     * children and whose width is MATCH_PARENT or unset, otherwise null.
     */
    private LinearLayout findVerticalHost(View view) {
        if (view instanceof LinearLayout) {
            LinearLayout linearLayout = (LinearLayout) view;
            ViewGroup.LayoutParams params = linearLayout.getLayoutParams();
            boolean matchParentWidth = params == null
                    || params.width == ViewGroup.LayoutParams.MATCH_PARENT;
            if (linearLayout.getOrientation() == LinearLayout.VERTICAL
                    && linearLayout.getChildCount() > 0
                    && matchParentWidth) {
                return linearLayout;
            }
        }
        if (!(view instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) view;
        if (group.getChildCount() == 0) {
            return null;
        }
        return findVerticalHost(group.getChildAt(0));
    }

    private void collectTaggedCapsules(View view,
                                       List<OngoingCallCapsuleView> views) {
        // String.valueOf turns a null tag into "null", so untagged capsules never match. A match
        // stops the descent, so capsules nested inside a matched one are not collected.
        if (view instanceof OngoingCallCapsuleView
                && TextUtils.equals(VIEW_TAG, String.valueOf(view.getTag()))) {
            views.add((OngoingCallCapsuleView) view);
            return;
        }
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            collectTaggedCapsules(group.getChildAt(i), views);
        }
    }

    /**
     * Clears the transition target when it is this view, so renderAll does not render it twice.
     * The view is then unpaused and rendered with the current state at once.
     */
    private void bindNow(OngoingCallCapsuleView view) {
        if (transitionTargetRef.get() == view) {
            transitionTargetRef.clear();
        }
        boundViews.add(view);
        view.setActionListener(actionListener);
        view.setHostPaused(false);
        render(view);
    }

    /**
     * The view keeps its current content but stops getting updates and clicks. It becomes the
     * transition target, replacing any earlier one.
     */
    private void suspendNow(OngoingCallCapsuleView view) {
        boundViews.remove(view);
        transitionTargetRef = new WeakReference<>(view);
        view.setActionListener(null);
        view.setHostPaused(true);
    }

    /**
     * Clears the paused flag and hides the call, leaving the view in a neutral state.
     */
    private void unbindNow(OngoingCallCapsuleView view) {
        if (transitionTargetRef.get() == view) {
            transitionTargetRef.clear();
        }
        boundViews.remove(view);
        view.setActionListener(null);
        view.setHostPaused(false);
        view.setCallVisible(false);
    }

    private void renderAll() {
        // Iterates over a copy so the loop is not affected if the set changes while views render.
        for (OngoingCallCapsuleView view : new ArrayList<>(boundViews)) {
            if (view != null) {
                render(view);
            }
        }
        // A suspended capsule is still rendered while attached to a window, so a paused but
        // visible screen reflects changes such as hide or end.
        OngoingCallCapsuleView targetView = transitionTargetRef.get();
        if (targetView != null && targetView.isAttachedToWindow()
                && !boundViews.contains(targetView)) {
            render(targetView);
        }
    }

    /**
     * Null activities, those implementing OngoingCallCapsuleExcluded and those whose class name
     * starts with a fixed prefix never get capsules.
     */
    private boolean isExcludedActivity(Activity activity) {
        if (activity == null || activity instanceof OngoingCallCapsuleExcluded) {
            return true;
        }
        String className = activity.getClass().getName();
        return className.startsWith("com.luck.picture.lib.basic.PictureSelector");
    }

    private void render(OngoingCallCapsuleView view) {
        view.setPeerName(peerName);
        view.setPeerAvatar(peerAvatarUrl, peerName);
        view.setStatus(TextUtils.isEmpty(statusText) ? null : statusText);
        view.setMicrophoneEnabled(microphoneEnabled);
        view.setSpeakerEnabled(speakerEnabled);
        view.setVisualState(visualState);
        view.setNetworkWarnings(remoteNetworkWarning, localNetworkWarning);
        view.setAudioLevel(visualState
                == OngoingCallCapsuleView.VisualState.CONNECTED
                ? audioLevel : 0F);
        view.setControlsVisible(controlsVisible);
        view.setIncomingMode(incomingMode);
        // For example, showing true with videoMode true leaves the capsule hidden.
        view.setCallVisible(showing && !videoMode);
    }

    /**
     * Prefers the live window insets. Before the decor view is attached they are null, so it falls
     * back to the platform status_bar_height dimension, or 0 if that is missing.
     */
    private int resolveStatusBarHeight(Activity activity) {
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        if (insets != null) {
            return insets.getSystemWindowInsetTop();
        }
        int resourceId = activity.getResources().getIdentifier(
                "status_bar_height", "dimen", "android");
        return resourceId > 0
                ? activity.getResources().getDimensionPixelSize(resourceId)
                : 0;
    }

    private int dp(Activity activity, float value) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // For example, 12 dp at density 2.75 is 33 px.
        return Math.round(value * metrics.density);
    }

    /**
     * On the main thread the action runs inline and takes effect before the call returns. From
     * other threads it is posted and runs later, in posting order.
     */
    private void runOnMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            Common.UIHandler.post(action);
        }
    }

    private void run(Runnable action) {
        if (action != null) {
            action.run();
        }
    }
}
