/*
 * Shows a floating video window over the app's current activity while a call has video and its
 * full call screen is hidden, and turns the local camera off and back on as the app leaves and
 * returns to the foreground. A single instance is registered for activity lifecycle callbacks and
 * observes the app's background and user-leave live data. Each state change ends in `render`,
 * which attaches, updates or removes the window. Camera transitions run through delayed runnables
 * on UIHandler: settle, disable timeout, retry and user-leave fallback. Generation counters make
 * callbacks from superseded requests do nothing. Window size and position are saved per logged-in
 * user through UiMemoryStore as a dp width and two fractions.
 */
package io.openim.android.ouicalling;

import static io.openim.android.ouicore.utils.Common.UIHandler;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

import io.openim.android.ouicalling.livekit.LiveKitVoiceController;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.utils.ActivityManager;
import io.openim.android.ouicore.utils.CallCameraPreference;
import io.openim.android.ouicore.utils.L;
import io.openim.android.ouicore.utils.UiMemoryStore;
import io.openim.android.ouicore.widget.OngoingCallCapsuleManager;

import java.lang.ref.WeakReference;

final class InAppVideoCallWindowManager implements Application.ActivityLifecycleCallbacks {
    /**
     * Eager singleton; the private constructor leaves getInstance as the only way to reach it.
     */
    private static final InAppVideoCallWindowManager INSTANCE = new InAppVideoCallWindowManager();
    private static final String TAG = "InAppVideoCallWindow";
    private static final String UI_MEMORY_SCOPE = "video_call_window";
    /**
     * How long a foreground restore waits for the background camera-off callback before
     * `onCameraDisableTimeout` forces the restore anyway.
     */
    private static final long CAMERA_BACKGROUND_DISABLE_TIMEOUT_MS = 650L;
    /**
     * Delay after returning to the foreground, or after the disable callback lands, before the
     * camera is enabled again.
     */
    private static final long CAMERA_FOREGROUND_SETTLE_MS = 90L;
    /**
     * Delay before retrying a failed restore; with MAX_CAMERA_RESTORE_ATTEMPTS at 2, the restore
     * is tried once more before it gives up.
     */
    private static final long CAMERA_RESTORE_RETRY_MS = 450L;
    /**
     * If a user-leave hint is not followed by a background change within this time,
     * `onUserLeaveFallback` brings the camera back.
     */
    private static final long USER_LEAVE_HINT_FALLBACK_MS = 1200L;
    private static final int MAX_CAMERA_RESTORE_ATTEMPTS = 2;

    private final Observer<Boolean> backgroundObserver = this::onBackgroundChanged;
    private final Observer<Long> userLeaveObserver = this::onUserLeaveHint;
    /**
     * Weak so the manager does not keep a left or finished activity alive; it starts empty until a
     * usable activity is seen.
     */
    private WeakReference<Activity> hostRef = new WeakReference<>(null);

    private CallingServiceImp service;
    private InAppVideoCallWindow window;
    private boolean initialized;
    private boolean appBackground;
    private boolean localPrimaryPreference;
    /**
     * Latest camera intent reported through onUserCameraIntentChanged, and refreshed after a
     * successful restore.
     */
    private boolean cameraRequestedByUser;
    /**
     * Set when the background or user-leave path turns the camera off, so a later foreground
     * restore knows to enable it again.
     */
    private boolean restoreCameraOnForeground;
    private boolean cameraRestoreInFlight;
    private boolean cameraBackgroundDisableInFlight;
    private boolean userLeaveCameraStopPending;
    /**
     * Identifies the newest background disable request; bumping it makes any callback from an
     * older request return early in onBackgroundCameraDisabled.
     */
    private int cameraBackgroundDisableGeneration;
    /**
     * Bumped on every background change, user-leave hint, end and policy disable; restore
     * callbacks compare their snapshot against it to detect that they are stale.
     */
    private int cameraTransitionGeneration;
    private int cameraRestoreAttempts;
    private float audioLevel;
    private int savedWidthPx;
    /**
     * Position is stored as fractions of the free space inside the margins; the defaults 1 and
     * 0.12 put the window at the right edge, 12% of the way down.
     */
    private float savedHorizontalFraction = 1f;
    private float savedVerticalFraction = 0.12f;
    /**
     * Logged-in user whose geometry is currently loaded; ensureGeometryLoaded reloads from
     * UiMemoryStore when the current user id differs.
     */
    private String geometryUserID = "";
    /**
     * Bitmap taken from the window when the user taps it, handed once to the call screen through
     * consumeExpansionFrame.
     */
    private android.graphics.Bitmap pendingExpansionFrame;
    private long pendingExpansionFrameAtMs;
    private final Runnable cameraRestoreRunnable = this::restoreCameraAfterForegroundSettles;
    private final Runnable cameraDisableTimeoutRunnable = this::onCameraDisableTimeout;
    private final Runnable userLeaveFallbackRunnable = this::onUserLeaveFallback;

    private InAppVideoCallWindowManager() {
    }

    static InAppVideoCallWindowManager getInstance() {
        return INSTANCE;
    }

    /**
     * The service reference is replaced on every call, but the observers and listeners are
     * registered only on the first call.
     */
    void initialize(CallingServiceImp service) {
        this.service = service;
        if (initialized) {
            return;
        }
        initialized = true;
        BaseApp.inst().registerActivityLifecycleCallbacks(this);
        BaseApp.inst().isAppBackground.observeForever(backgroundObserver);
        BaseApp.inst().userLeaveHint.observeForever(userLeaveObserver);
        // The preference listener posts its work to UIHandler so the camera fields are only
        // changed there.
        CallCameraPreference.addListener(() -> UIHandler.post(this::onCameraPreferenceChanged));
        Activity activity = ActivityManager.currentActivity();
        // Seeds the host with the current activity so a window can appear before the next resume
        // callback.
        if (isUsableHost(activity)) {
            hostRef = new WeakReference<>(activity);
        }
    }

    /**
     * Posts render so it runs on UIHandler no matter which thread reports the change.
     */
    void onVideoStateChanged() {
        UIHandler.post(this::render);
    }

    void setLocalPrimaryPreference(boolean localPrimaryPreference) {
        this.localPrimaryPreference = localPrimaryPreference;
        UIHandler.post(this::render);
    }

    boolean isLocalPrimaryPreference() {
        return localPrimaryPreference;
    }

    /**
     * Enabling bumps the disable generation, so a pending background disable callback is ignored
     * and does not schedule a restore. Disabling cancels any queued restore and resets the attempt
     * count.
     */
    void onUserCameraIntentChanged(boolean enabled) {
        UIHandler.post(() -> {
            cameraRequestedByUser = enabled;
            if (enabled) {
                cameraBackgroundDisableInFlight = false;
                cameraBackgroundDisableGeneration++;
            }
            if (!enabled) {
                restoreCameraOnForeground = false;
                cameraRestoreAttempts = 0;
                UIHandler.removeCallbacks(cameraRestoreRunnable);
            }
        });
    }

    /**
     * Clamps to the range 0 to 1; for example 1.4 becomes 1 and -0.2 becomes 0. The posted task
     * checks the window is still the same one, so a replaced or removed window is not updated.
     */
    void updateAudioLevel(float level) {
        audioLevel = Math.max(0f, Math.min(1f, level));
        InAppVideoCallWindow window = this.window;
        if (window != null) {
            UIHandler.post(() -> {
                if (this.window == window) {
                    window.setAudioLevel(audioLevel);
                }
            });
        }
    }

    /**
     * The camera state is reset at once on the calling thread. Bumping both generations makes any
     * in-flight enable or disable callback stale. Removing the window and turning off the capsule
     * video mode are posted to UIHandler.
     */
    void end() {
        cameraTransitionGeneration++;
        UIHandler.removeCallbacks(cameraRestoreRunnable);
        UIHandler.removeCallbacks(cameraDisableTimeoutRunnable);
        UIHandler.removeCallbacks(userLeaveFallbackRunnable);
        cameraRequestedByUser = false;
        restoreCameraOnForeground = false;
        cameraRestoreInFlight = false;
        cameraBackgroundDisableInFlight = false;
        userLeaveCameraStopPending = false;
        cameraBackgroundDisableGeneration++;
        cameraRestoreAttempts = 0;
        localPrimaryPreference = false;
        audioLevel = 0f;
        UIHandler.post(() -> {
            OngoingCallCapsuleManager.getInstance().updateVideoMode(false);
            detachWindow();
        });
    }

    /**
     * Video counts as available only after the call has started and either camera flag is true.
     * The capsule video mode is updated even when the window stays hidden.
     */
    private void render() {
        CallDialog controller = activeController();
        boolean localVideo = controller != null && controller.getCallingVm().isStartCall
            && Boolean.TRUE.equals(controller.getCallingVm().rtcLocalCameraEnabled.getValue());
        boolean remoteVideo = controller != null && controller.getCallingVm().isStartCall
            && Boolean.TRUE.equals(controller.getCallingVm().rtcRemoteCameraEnabled.getValue());
        boolean videoAvailable = localVideo || remoteVideo;
        OngoingCallCapsuleManager.getInstance().updateVideoMode(videoAvailable);

        Activity activity = hostRef.get();
        // The window shows only in the foreground, with a controller and service, while the call
        // screen is not visible and the host can still take views; otherwise any existing window
        // is removed.
        boolean shouldShow = videoAvailable && !appBackground && controller != null
            && service != null && !service.isCallScreenVisible() && isUsableHost(activity);
        if (!shouldShow) {
            detachWindow();
            return;
        }
        attachWindow(activity, controller, localVideo, remoteVideo);
    }

    /**
     * The window is built against one activity's context, so a change of host removes the old
     * window and creates a new one. If the content root is missing, nothing is attached.
     */
    private void attachWindow(Activity activity, CallDialog controller, boolean localVideo, boolean remoteVideo) {
        ensureGeometryLoaded(activity);
        FrameLayout root = activity.findViewById(android.R.id.content);
        if (root == null) {
            return;
        }
        if (window == null || window.getContext() != activity) {
            detachWindow();
            InAppVideoCallWindow newWindow = new InAppVideoCallWindow(activity);
            newWindow.setListener(new InAppVideoCallWindow.Listener() {
                @Override
                public void onOpenCall() {
                    if (service != null) {
                        // The frame is captured before the call screen opens so the screen can
                        // show the last picture during its transition.
                        captureExpansionFrame(newWindow);
                        service.openActiveCallScreen();
                    }
                }

                @Override
                public void onSwapVideo() {
                    // Flips the preference; the render that follows updates the window's layout
                    // and binds the renderers again in the new roles.
                    localPrimaryPreference = !localPrimaryPreference;
                    render();
                }

                @Override
                public void onSwitchCamera() {
                    CallDialog dialog = activeController();
                    // Switching is only attempted when the camera is on; a successful switch
                    // re-renders, and a failure is only logged.
                    if (dialog != null && dialog.isCameraEnabled()) {
                        dialog.switchCamera(new LiveKitVoiceController.CameraActionCallback() {
                            @Override
                            public void onSuccess(boolean enabled, boolean front) {
                                onVideoStateChanged();
                            }

                            @Override
                            public void onError(String error) {
                                L.e(TAG, "floating camera switch failed: " + error);
                            }
                        });
                    }
                }

                @Override
                public void onGeometryChanged(int widthPx, float leftPx, float topPx) {
                    savedWidthPx = widthPx;
                    View parent = newWindow.getParent() instanceof View ? (View) newWindow.getParent() : null;
                    if (parent == null) {
                        return;
                    }
                    int margin = dp(activity, 12);
                    float maxLeft = Math.max(1, parent.getWidth() - newWindow.getWidth() - margin * 2);
                    float maxTop = Math.max(1, parent.getHeight() - newWindow.getHeight() - margin * 2);
                    savedHorizontalFraction = Math.max(0f, Math.min(1f, (leftPx - margin) / maxLeft));
                    savedVerticalFraction = Math.max(0f, Math.min(1f, (topPx - margin) / maxTop));
                    persistGeometry(activity);
                }
            });
            // Initial size is 104 by 185 dp; restoreGeometry then applies the saved width and
            // fractional position.
            root.addView(newWindow, new FrameLayout.LayoutParams(dp(activity, 104), dp(activity, 185)));
            window = newWindow;
            window.restoreGeometry(savedWidthPx, savedHorizontalFraction, savedVerticalFraction);
        }
        InAppVideoCallWindow targetWindow = window;
        boolean changed = targetWindow.updateVideoState(localVideo, remoteVideo, localPrimaryPreference);
        targetWindow.setAudioLevel(audioLevel);
        // Renderers are rebound in both cases.
        if (changed || controller != activeController()) {
            bindRenderers(controller, targetWindow);
        } else {
            bindRenderers(controller, targetWindow);
        }
    }

    /**
     * Any earlier frame is recycled first. A window with zero width or height is skipped. A
     * runtime exception from getBitmap is logged and leaves the frame empty, so opening the call
     * screen still goes ahead.
     */
    private void captureExpansionFrame(InAppVideoCallWindow window) {
        clearPendingExpansionFrame();
        if (window == null || window.getWidth() <= 0 || window.getHeight() <= 0) {
            return;
        }
        try {
            pendingExpansionFrame = window.getPrimaryRenderer().getBitmap();
            pendingExpansionFrameAtMs = SystemClock.elapsedRealtime();
        } catch (RuntimeException e) {
            L.w(TAG, "capture expansion frame failed: " + e.getMessage());
        }
    }

    /**
     * Single use: the fields are cleared before the checks, so a second call returns null. A frame
     * older than 1500 ms is recycled and null is returned. A returned bitmap is no longer held by
     * the manager.
     */
    android.graphics.Bitmap consumeExpansionFrame() {
        android.graphics.Bitmap frame = pendingExpansionFrame;
        long ageMs = SystemClock.elapsedRealtime() - pendingExpansionFrameAtMs;
        pendingExpansionFrame = null;
        pendingExpansionFrameAtMs = 0L;
        if (frame == null || frame.isRecycled()) {
            return null;
        }
        if (ageMs > 1500L) {
            frame.recycle();
            return null;
        }
        return frame;
    }

    private void clearPendingExpansionFrame() {
        if (pendingExpansionFrame != null && !pendingExpansionFrame.isRecycled()) {
            pendingExpansionFrame.recycle();
        }
        pendingExpansionFrame = null;
        pendingExpansionFrameAtMs = 0L;
    }

    /**
     * The argument order follows the window's role. When local is primary, the primary renderer
     * goes first; otherwise the preview renderer goes first. The same slot therefore always gets
     * the renderer that shows the local side.
     */
    private void bindRenderers(CallDialog controller, InAppVideoCallWindow targetWindow) {
        if (targetWindow.isLocalPrimary()) {
            controller.attachVideoRenderers(targetWindow.getPrimaryRenderer(), targetWindow.getPreviewRenderer());
        } else {
            controller.attachVideoRenderers(targetWindow.getPreviewRenderer(), targetWindow.getPrimaryRenderer());
        }
    }

    /**
     * Renderers are detached in the same order bindRenderers used, and only while a controller
     * exists. The view is then removed and the field cleared, so the next render builds a fresh
     * window.
     */
    private void detachWindow() {
        InAppVideoCallWindow currentWindow = window;
        if (currentWindow == null) {
            return;
        }
        CallDialog controller = activeController();
        if (controller != null) {
            if (currentWindow.isLocalPrimary()) {
                controller.detachVideoRenderers(currentWindow.getPrimaryRenderer(), currentWindow.getPreviewRenderer());
            } else {
                controller.detachVideoRenderers(currentWindow.getPreviewRenderer(), currentWindow.getPrimaryRenderer());
            }
        }
        if (currentWindow.getParent() instanceof FrameLayout) {
            ((FrameLayout) currentWindow.getParent()).removeView(currentWindow);
        }
        window = null;
    }

    /**
     * The value is read on the observer's thread and applied in a posted task. Every transition
     * bumps the transition generation and cancels queued restores and fallbacks.
     */
    private void onBackgroundChanged(Boolean background) {
        boolean nextBackground = Boolean.TRUE.equals(background);
        UIHandler.post(() -> {
            appBackground = nextBackground;
            int generation = ++cameraTransitionGeneration;
            UIHandler.removeCallbacks(cameraRestoreRunnable);
            UIHandler.removeCallbacks(userLeaveFallbackRunnable);
            CallDialog controller = activeController();
            // Going to the background counts the camera as active if the controller reports it on,
            // the live-data flag is true, or a restore was in flight. A disable request is sent
            // only when it was active. The window is always removed.
            if (appBackground) {
                userLeaveCameraStopPending = true;
                boolean localCameraEnabled = controller != null
                    && Boolean.TRUE.equals(controller.getCallingVm().rtcLocalCameraEnabled.getValue());
                boolean cameraWasActive = controller != null
                    && (controller.isCameraEnabled() || localCameraEnabled || cameraRestoreInFlight);
                if (controller != null && (cameraRequestedByUser || cameraWasActive)) {
                    restoreCameraOnForeground = cameraRequestedByUser || cameraWasActive;
                    cameraRestoreInFlight = false;
                    cameraRestoreAttempts = 0;
                    if (cameraWasActive) {
                        beginCameraBackgroundDisable(controller, generation);
                    }
                } else {
                    cameraBackgroundDisableInFlight = false;
                }
                detachWindow();
                return;
            }
            // Back in the foreground: render first, then schedule a restore. If the disable
            // callback has not arrived yet, wait up to 650 ms for the timeout; otherwise wait 90
            // ms to settle.
            userLeaveCameraStopPending = false;
            render();
            if (restoreCameraOnForeground && controller != null
                && CallCameraPreference.isCameraAllowedForCurrentUser()
                && controller.getCallingVm().isStartCall) {
                cameraRestoreAttempts = 0;
                L.i(TAG, "camera foreground restore scheduled generation=" + generation);
                if (cameraBackgroundDisableInFlight) {
                    UIHandler.postDelayed(cameraDisableTimeoutRunnable, CAMERA_BACKGROUND_DISABLE_TIMEOUT_MS);
                } else {
                    UIHandler.postDelayed(cameraRestoreRunnable, CAMERA_FOREGROUND_SETTLE_MS);
                }
            }
        });
    }

    /**
     * Turns the camera off early when the user leaves, before the background flag changes. The
     * hint is ignored when the app is already in the background, when no call has started, or when
     * the camera is neither on nor requested.
     */
    private void onUserLeaveHint(Long timestamp) {
        UIHandler.post(() -> {
            if (appBackground) {
                return;
            }
            CallDialog controller = activeController();
            if (controller == null || !controller.getCallingVm().isStartCall) {
                return;
            }
            boolean localCameraEnabled = Boolean.TRUE.equals(
                controller.getCallingVm().rtcLocalCameraEnabled.getValue()
            );
            if (!cameraRequestedByUser && !controller.isCameraEnabled() && !localCameraEnabled) {
                return;
            }

            restoreCameraOnForeground = cameraRequestedByUser
                || controller.isCameraEnabled()
                || localCameraEnabled;
            cameraRestoreInFlight = false;
            cameraRestoreAttempts = 0;
            userLeaveCameraStopPending = true;
            int generation = ++cameraTransitionGeneration;
            UIHandler.removeCallbacks(cameraRestoreRunnable);
            UIHandler.removeCallbacks(cameraDisableTimeoutRunnable);
            L.i(TAG, "camera early background disable generation=" + generation);
            beginCameraBackgroundDisable(controller, generation);
            UIHandler.removeCallbacks(userLeaveFallbackRunnable);
            // If the background change never comes, for example because the user stayed in the
            // app, the fallback brings the camera back after 1200 ms.
            UIHandler.postDelayed(userLeaveFallbackRunnable, USER_LEAVE_HINT_FALLBACK_MS);
        });
    }

    /**
     * Does nothing while a disable request is pending, so a user-leave hint followed by a
     * background change sends one request. Success and error both go to the same handler, tagged
     * with this request's generation.
     */
    private void beginCameraBackgroundDisable(CallDialog controller, int generation) {
        if (cameraBackgroundDisableInFlight) {
            return;
        }
        int requestGeneration = ++cameraBackgroundDisableGeneration;
        cameraBackgroundDisableInFlight = true;
        L.i(TAG, "camera background disable generation=" + generation);
        controller.setCameraEnabled(false, new LiveKitVoiceController.CameraActionCallback() {
            @Override
            public void onSuccess(boolean enabled, boolean frontCamera) {
                onBackgroundCameraDisabled(controller, requestGeneration, null);
            }

            @Override
            public void onError(String error) {
                onBackgroundCameraDisabled(controller, requestGeneration, error);
            }
        });
    }

    /**
     * Runs only when a hint was not followed by a background change. Clearing the pending flag
     * lets onBackgroundCameraDisabled schedule a restore. Otherwise this method waits on the
     * timeout or posts the restore itself.
     */
    private void onUserLeaveFallback() {
        if (!userLeaveCameraStopPending || appBackground) {
            return;
        }
        userLeaveCameraStopPending = false;
        if (cameraBackgroundDisableInFlight) {
            UIHandler.postDelayed(cameraDisableTimeoutRunnable, CAMERA_BACKGROUND_DISABLE_TIMEOUT_MS);
        } else if (restoreCameraOnForeground) {
            UIHandler.post(cameraRestoreRunnable);
        }
    }

    /**
     * Ignored if a newer request was made or the active call changed. Success and failure both end
     * the in-flight state and cancel the timeout. A restore is scheduled only in the foreground
     * with no user-leave stop pending, when the camera is allowed and the call has started.
     */
    private void onBackgroundCameraDisabled(CallDialog controller, int requestGeneration, String error) {
        UIHandler.post(() -> {
            if (requestGeneration != cameraBackgroundDisableGeneration
                || controller != activeController()) {
                return;
            }
            cameraBackgroundDisableInFlight = false;
            UIHandler.removeCallbacks(cameraDisableTimeoutRunnable);
            if (TextUtils.isEmpty(error)) {
                L.i(TAG, "camera background disabled request=" + requestGeneration);
            } else {
                L.e(TAG, "camera background disable failed request="
                    + requestGeneration + ", error=" + error);
            }
            if (!appBackground && !userLeaveCameraStopPending && restoreCameraOnForeground
                && CallCameraPreference.isCameraAllowedForCurrentUser()
                && controller.getCallingVm().isStartCall) {
                UIHandler.removeCallbacks(cameraRestoreRunnable);
                UIHandler.postDelayed(cameraRestoreRunnable, CAMERA_FOREGROUND_SETTLE_MS);
            }
        });
    }

    /**
     * Stops waiting for a disable callback that has not arrived. Bumping the generation makes that
     * late callback do nothing, so it cannot schedule a second restore.
     */
    private void onCameraDisableTimeout() {
        if (appBackground || !cameraBackgroundDisableInFlight || !restoreCameraOnForeground) {
            return;
        }
        cameraBackgroundDisableInFlight = false;
        cameraBackgroundDisableGeneration++;
        L.w(TAG, "camera background disable callback timeout; forcing foreground restore");
        UIHandler.post(cameraRestoreRunnable);
    }

    /**
     * Returns early while the app is in the background, while a restore or disable is pending, or
     * when no restore is wanted. A missing call, a call that has not started or a disallowed
     * camera cancel the restore altogether.
     */
    private void restoreCameraAfterForegroundSettles() {
        if (appBackground || !restoreCameraOnForeground || cameraRestoreInFlight
            || cameraBackgroundDisableInFlight) {
            return;
        }
        CallDialog controller = activeController();
        if (controller == null || !controller.getCallingVm().isStartCall
            || !CallCameraPreference.isCameraAllowedForCurrentUser()) {
            restoreCameraOnForeground = false;
            cameraRestoreAttempts = 0;
            return;
        }
        // If both camera flags already report on, only the renderers are rebound and no enable
        // request is sent.
        if (controller.isCameraEnabled()
            && Boolean.TRUE.equals(controller.getCallingVm().rtcLocalCameraEnabled.getValue())) {
            restoreCameraOnForeground = false;
            cameraRestoreAttempts = 0;
            forceRendererRebind();
            render();
            return;
        }

        // The snapshot of the transition generation lets the callbacks detect that a background
        // change, a hint, end or a policy change happened meanwhile.
        int generation = cameraTransitionGeneration;
        int attempt = ++cameraRestoreAttempts;
        cameraRestoreInFlight = true;
        L.i(TAG, "camera foreground restore start generation=" + generation + ", attempt=" + attempt);
        controller.setCameraEnabled(true, new LiveKitVoiceController.CameraActionCallback() {
            @Override
            public void onSuccess(boolean enabled, boolean frontCamera) {
                UIHandler.post(() -> {
                    cameraRestoreInFlight = false;
                    if (generation != cameraTransitionGeneration || appBackground
                        || controller != activeController()) {
                        // If the camera came on after the app went to the background, it is turned
                        // off again so it does not stay on unseen.
                        if (enabled && appBackground && controller == activeController()) {
                            controller.setCameraEnabled(false, null);
                        }
                        return;
                    }
                    restoreCameraOnForeground = false;
                    cameraRequestedByUser = enabled;
                    cameraRestoreAttempts = 0;
                    L.i(TAG, "camera foreground restored generation=" + generation);
                    forceRendererRebind();
                    render();
                });
            }

            @Override
            public void onError(String error) {
                UIHandler.post(() -> {
                    cameraRestoreInFlight = false;
                    if (generation != cameraTransitionGeneration || appBackground
                        || controller != activeController()) {
                        return;
                    }
                    L.e(TAG, "camera foreground restore failed generation="
                        + generation + ", attempt=" + attempt + ", error=" + error);
                    // Attempt 1 is less than 2, so the first failure retries after 450 ms; the
                    // second failure clears the restore and re-renders without video.
                    if (attempt < MAX_CAMERA_RESTORE_ATTEMPTS) {
                        UIHandler.postDelayed(cameraRestoreRunnable, CAMERA_RESTORE_RETRY_MS);
                    } else {
                        restoreCameraOnForeground = false;
                        cameraRestoreAttempts = 0;
                        render();
                    }
                });
            }
        });
    }

    /**
     * Detaches the renderers in their current roles and binds them again on the same window; it
     * does nothing when there is no window or controller.
     */
    private void forceRendererRebind() {
        InAppVideoCallWindow currentWindow = window;
        CallDialog controller = activeController();
        if (currentWindow == null || controller == null) {
            return;
        }
        if (currentWindow.isLocalPrimary()) {
            controller.detachVideoRenderers(currentWindow.getPrimaryRenderer(), currentWindow.getPreviewRenderer());
        } else {
            controller.detachVideoRenderers(currentWindow.getPreviewRenderer(), currentWindow.getPrimaryRenderer());
        }
        bindRenderers(controller, currentWindow);
    }

    /**
     * When the role is known and the camera is no longer allowed while it is on, every pending
     * transition is cancelled and the camera is turned off. The window re-renders on success or
     * failure. In every other case it just re-renders.
     */
    private void onCameraPreferenceChanged() {
        CallDialog controller = activeController();
        boolean cameraPolicyKnown = CallCameraPreference.isCurrentRoleKnown();
        if (cameraPolicyKnown && !CallCameraPreference.isCameraAllowedForCurrentUser()
            && controller != null && controller.isCameraEnabled()) {
            cameraTransitionGeneration++;
            cameraBackgroundDisableGeneration++;
            UIHandler.removeCallbacks(cameraRestoreRunnable);
            UIHandler.removeCallbacks(cameraDisableTimeoutRunnable);
            UIHandler.removeCallbacks(userLeaveFallbackRunnable);
            cameraRequestedByUser = false;
            restoreCameraOnForeground = false;
            cameraRestoreInFlight = false;
            cameraBackgroundDisableInFlight = false;
            userLeaveCameraStopPending = false;
            cameraRestoreAttempts = 0;
            controller.setCameraEnabled(false, new LiveKitVoiceController.CameraActionCallback() {
                @Override
                public void onSuccess(boolean enabled, boolean frontCamera) {
                    onVideoStateChanged();
                }

                @Override
                public void onError(String error) {
                    L.e(TAG, "camera policy disable failed: " + error);
                    onVideoStateChanged();
                }
            });
            return;
        }
        render();
    }

    private CallDialog activeController() {
        return service == null ? null : service.getActiveCallDialogController();
    }

    /**
     * An activity can host the window only if it is not a CallActivity and is neither finishing
     * nor destroyed.
     */
    private boolean isUsableHost(@Nullable Activity activity) {
        return activity != null
            && !(activity instanceof CallActivity)
            && !activity.isFinishing()
            && !activity.isDestroyed();
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        if (!isUsableHost(activity)) {
            return;
        }
        hostRef = new WeakReference<>(activity);
        UIHandler.post(this::render);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        // Pausing the host removes the window and forgets the host, so the window is never left on
        // a paused activity; the next resume re-attaches it.
        if (hostRef.get() != activity) {
            return;
        }
        detachWindow();
        hostRef.clear();
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Covers a host that is destroyed without this manager having seen its pause.
        if (hostRef.get() == activity) {
            detachWindow();
            hostRef.clear();
        }
    }

    /**
     * Rounds dp to pixels; for example 104 dp at density 2.75 is 286 px.
     */
    private int dp(Activity activity, float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Loads only when the logged-in user changes, so a new user's own saved geometry replaces the
     * previous user's. A null user id is stored as an empty string.
     */
    private void ensureGeometryLoaded(Activity activity) {
        String userID = BaseApp.inst().loginCertificate == null ? ""
            : BaseApp.inst().loginCertificate.userID;
        if (TextUtils.equals(geometryUserID, userID)) {
            return;
        }
        geometryUserID = userID == null ? "" : userID;
        int defaultWidthDp = 104;
        // The stored width is clamped to between 32 and 300 dp before it is converted; for example
        // a stored 500 becomes 300 dp.
        savedWidthPx = dp(activity, Math.max(32, Math.min(300,
            UiMemoryStore.getInt(UI_MEMORY_SCOPE, "width_dp", defaultWidthDp))));
        savedHorizontalFraction = UiMemoryStore.getFloat(UI_MEMORY_SCOPE, "horizontal_fraction", 1f);
        savedVerticalFraction = UiMemoryStore.getFloat(UI_MEMORY_SCOPE, "vertical_fraction", 0.12f);
    }

    /**
     * Width is saved in dp so it keeps its size across screen densities; Math.max(0.1f, density)
     * keeps the divisor from being zero. For example 286 px at density 2.75 is saved as 104.
     */
    private void persistGeometry(Activity activity) {
        float density = activity.getResources().getDisplayMetrics().density;
        UiMemoryStore.putInt(UI_MEMORY_SCOPE, "width_dp", Math.round(savedWidthPx / Math.max(0.1f, density)));
        UiMemoryStore.putFloat(UI_MEMORY_SCOPE, "horizontal_fraction", savedHorizontalFraction);
        UiMemoryStore.putFloat(UI_MEMORY_SCOPE, "vertical_fraction", savedVerticalFraction);
    }
}
