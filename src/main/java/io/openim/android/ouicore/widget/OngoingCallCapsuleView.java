/*
 * Shows an ongoing call as a pill-shaped bar: it inflates a layout holding an avatar, a name and
 * status column, an audio pulse and two round buttons, and paints its surface with the nested
 * animated gradient drawable. Host code pushes state in through the setters and gets user actions
 * back through ActionListener. The left button is also a slide-to-hang-up handle: dragging it
 * right swaps the text for a hang-up prompt, tints the surface and calls onHangup once the drag
 * passes a threshold. The drawable and pulse animate only while the call is visible, the host is
 * not paused and the view is attached. onMeasure shrinks the text to fit the available width and
 * the capsule height.
 */
package io.openim.android.ouicore.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import io.openim.android.ouicore.R;

/**
 * Starts GONE and only appears through setCallVisible(true); all state setters skip work when the
 * value is unchanged.
 */
public class OngoingCallCapsuleView extends FrameLayout {
    /**
     * Which callback a control fires depends on incomingMode: the left button rejects or toggles
     * the microphone, the right button accepts or toggles the speaker, and the name returns to the
     * call or opens the conversation. onHangup comes only from a completed drag of the left
     * button.
     */
    public interface ActionListener {
        void onReturnToCall();

        void onOpenConversation();

        void onToggleMicrophone();

        void onToggleSpeaker();

        void onHangup();

        void onAcceptIncoming();

        void onRejectIncoming();
    }

    /**
     * Selects the drawable's gradient palette and scroll speed and is also forwarded to the pulse;
     * while incoming mode is on, the drawable ignores it and uses its incoming palette.
     */
    public enum VisualState {
        CALLING,
        CONNECTED,
        WARNING
    }

    private static final int COLOR_INCOMING_ACCEPT = 0xFF20B26B;

    private static final int COLOR_MUTED = 0xFFE5484D;

    private static final int COLOR_INCOMING_REJECT = 0xFFE5484D;

    private static final int COLOR_CONTROL_ICON = 0xFF171719;

    /**
     * Fraction of the distance between the two button centers that a drag must reach. For example,
     * with 200 px between the centers, releasing at 164 px or more hangs up.
     */
    private static final float HANGUP_TRIGGER_PROGRESS = 0.82f;

    private final FrameLayout surface;
    private final FrameLayout microphoneButton;
    private final ImageView microphoneIcon;
    private final LinearLayout details;
    private final AvatarImage peerAvatar;
    private final TextView peerName;
    private final TextView status;
    private final View statusContainer;
    private final View textColumn;
    /**
     * Pixel sizes read right after inflation; each sizing pass starts again from these, so
     * repeated shrinking never compounds.
     */
    private final float originalNameSize;
    private final float originalStatusSize;
    private final CallAudioPulseView pulse;
    private final FrameLayout speakerButton;
    private final ImageView speakerIcon;
    private final AuroraCallDrawable auroraDrawable;
    private final int touchSlop;

    private ActionListener actionListener;
    private boolean hostPaused;
    private boolean callVisible;
    private boolean controlsVisible = true;
    private boolean compactPresentation;
    private boolean incomingMode;
    /**
     * Boxed so that the first setter call always renders, because null never equals a boolean;
     * renderControlButtons treats null as on.
     */
    private Boolean microphoneEnabledState;
    private Boolean speakerEnabledState;
    private boolean microphoneDragging;
    private float microphoneDragStartX;
    /**
     * Drag position as a 0..1 fraction of resolveHangupDragDistance().
     */
    private float hangupDragProgress;
    private boolean hangupThresholdHapticSent;
    private ValueAnimator hangupResetAnimator;
    /**
     * While true, the name view shows the hang-up string and the text setters only store the new
     * text for later.
     */
    private boolean hangupPromptVisible;
    private CharSequence normalPeerName = "";
    private CharSequence normalStatus = "";
    private String loadedAvatarUrl = "";
    private String loadedAvatarName = "";
    /**
     * onMeasure redoes text fitting only when this flag is set or the computed text width has
     * changed since the last pass.
     */
    private boolean textSizingDirty = true;
    private int lastTextWidth = -1;
    private VisualState visualState = VisualState.CALLING;

    public OngoingCallCapsuleView(Context context) {
        this(context, null);
    }

    public OngoingCallCapsuleView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("ClickableViewAccessibility")
    public OngoingCallCapsuleView(Context context, @Nullable AttributeSet attrs,
                                  int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attaches the layout to this FrameLayout; each lookup below expects that id in the
        // inflated layout.
        LayoutInflater.from(context).inflate(R.layout.view_ongoing_call_capsule, this, true);
        surface = findViewById(R.id.callCapsuleSurface);
        microphoneButton = findViewById(R.id.callCapsuleMicrophone);
        microphoneIcon = findViewById(R.id.callCapsuleMicrophoneIcon);
        details = findViewById(R.id.callCapsuleDetails);
        peerAvatar = findViewById(R.id.callCapsuleAvatar);
        peerName = findViewById(R.id.callCapsulePeerName);
        status = findViewById(R.id.callCapsuleStatus);
        // The status parent is hidden during the hang-up prompt, and the name parent is the column
        // that onMeasure measures against the height limit.
        statusContainer = (View) status.getParent();
        textColumn = (View) peerName.getParent();
        originalNameSize = peerName.getTextSize();
        originalStatusSize = status.getTextSize();
        pulse = findViewById(R.id.callCapsulePulse);
        pulse.setCenterGapDp(0f);
        speakerButton = findViewById(R.id.callCapsuleSpeaker);
        speakerIcon = findViewById(R.id.callCapsuleSpeakerIcon);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        auroraDrawable = new AuroraCallDrawable(context);

        setBackgroundColor(Color.TRANSPARENT);
        setElevation(0f);
        setClipChildren(false);
        setClipToPadding(false);
        surface.setBackground(auroraDrawable);
        // Clips children to the drawable's pill outline from getOutline.
        surface.setClipToOutline(true);
        surface.setElevation(0f);
        // Because the touch listener consumes the events whenever it handles them, this runs
        // either through its performClick call or through normal click handling when the listener
        // returns false (incoming mode, hidden controls or no action listener).
        microphoneButton.setOnClickListener(v -> {
            if (actionListener == null) return;
            if (incomingMode) actionListener.onRejectIncoming();
            else actionListener.onToggleMicrophone();
        });
        microphoneButton.setOnTouchListener(this::handleMicrophoneTouch);
        speakerButton.setOnClickListener(v -> {
            if (actionListener == null) return;
            if (incomingMode) actionListener.onAcceptIncoming();
            else actionListener.onToggleSpeaker();
        });
        details.setOnClickListener(v -> {
            if (actionListener != null) actionListener.onReturnToCall();
        });
        details.setContentDescription(context.getString(R.string.call_capsule_return));
        peerName.setOnClickListener(v -> {
            if (actionListener == null) return;
            if (incomingMode) actionListener.onReturnToCall();
            else actionListener.onOpenConversation();
        });
        peerName.setContentDescription(
            context.getString(R.string.call_capsule_open_conversation)
        );
        // Both states are still null here, so these calls store true and render the non-incoming
        // buttons.
        setMicrophoneEnabled(true);
        setSpeakerEnabled(true);

        setVisibility(View.GONE);
    }

    public void setActionListener(@Nullable ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Null or empty input falls back to the voice_calls string. The value is always stored; it is
     * shown only when no prompt is up and it differs from the current text, and a change marks
     * text sizing dirty.
     */
    public void setPeerName(CharSequence peerName) {
        normalPeerName = TextUtils.isEmpty(peerName)
            ? getContext().getString(R.string.voice_calls)
            : peerName;
        if (hangupPromptVisible || TextUtils.equals(this.peerName.getText(), normalPeerName)) {
            return;
        }
        textSizingDirty = true;
        this.peerName.setText(normalPeerName);
    }

    public void setPeerAvatar(@Nullable String avatarUrl, @Nullable CharSequence peerName) {
        // Null becomes "" and both values are trimmed, so whitespace-only changes do not trigger a
        // reload.
        String normalizedAvatarUrl = avatarUrl == null ? "" : avatarUrl.trim();
        String normalizedPeerName = peerName == null ? "" : peerName.toString().trim();
        // The avatar is loaded only when the URL or the name differs from the last loaded pair.
        if (TextUtils.equals(loadedAvatarUrl, normalizedAvatarUrl)
            && TextUtils.equals(loadedAvatarName, normalizedPeerName)) {
            return;
        }
        loadedAvatarUrl = normalizedAvatarUrl;
        loadedAvatarName = normalizedPeerName;
        peerAvatar.load(normalizedAvatarUrl, false, normalizedPeerName);
    }

    /**
     * Same pattern as setPeerName, with call_capsule_active as the fallback for null or empty
     * status.
     */
    public void setStatus(CharSequence status) {
        normalStatus = TextUtils.isEmpty(status)
            ? getContext().getString(R.string.call_capsule_active)
            : status;
        if (hangupPromptVisible || TextUtils.equals(this.status.getText(), normalStatus)) {
            return;
        }
        textSizingDirty = true;
        this.status.setText(normalStatus);
    }

    public void setMicrophoneEnabled(boolean enabled) {
        if (microphoneEnabledState != null && microphoneEnabledState == enabled) return;
        microphoneEnabledState = enabled;
        // In incoming mode the state is only stored; setIncomingMode(false) renders it later
        // through renderControlButtons.
        if (!incomingMode) renderControlButtons();
    }

    public void setSpeakerEnabled(boolean enabled) {
        if (speakerEnabledState != null && speakerEnabledState == enabled) return;
        speakerEnabledState = enabled;
        if (!incomingMode) renderControlButtons();
    }

    public boolean isIncomingMode() {
        return incomingMode;
    }

    /**
     * Cancels any drag in progress, switches the drawable palette, asks for a fresh layout and
     * re-renders both buttons for the new mode.
     */
    public void setIncomingMode(boolean incomingMode) {
        if (this.incomingMode == incomingMode) return;
        this.incomingMode = incomingMode;
        resetHangupDragImmediately();
        auroraDrawable.setIncomingMode(incomingMode);
        requestParentLayout();
        renderControlButtons();
    }

    public void setConnected(boolean connected) {
        // false maps to CALLING, so this never selects WARNING.
        setVisualState(connected ? VisualState.CONNECTED : VisualState.CALLING);
    }

    public void setVisualState(@Nullable VisualState state) {
        // Null is treated as CALLING; the resolved state goes to both the drawable and the pulse.
        VisualState resolvedState = state == null ? VisualState.CALLING : state;
        if (visualState == resolvedState) return;
        visualState = resolvedState;
        auroraDrawable.setVisualState(resolvedState);
        pulse.setVisualState(resolvedState);
    }

    public void setAudioLevel(float audioLevel) {
        pulse.setAudioLevel(audioLevel);
    }

    public void setNetworkWarnings(boolean peerWarning, boolean selfWarning) {
        auroraDrawable.setNetworkWarnings(peerWarning, selfWarning);
    }

    /**
     * Hiding the controls cancels a drag so the microphone button is not left shifted sideways.
     */
    public void setControlsVisible(boolean visible) {
        if (controlsVisible == visible) return;
        controlsVisible = visible;
        if (!visible) {
            resetHangupDragImmediately();
        }
        updateControlVisibility();
    }

    /**
     * Compact mode hides the buttons and narrows the side margins of the details and pulse from
     * 44dp to 4dp. Text sizing is marked dirty because the available width changes.
     */
    public void setCompactPresentation(boolean compact) {
        if (compactPresentation == compact) return;
        compactPresentation = compact;
        resetHangupDragImmediately();
        updateControlVisibility();
        LayoutParams detailsLayoutParams = (LayoutParams) details.getLayoutParams();
        detailsLayoutParams.setMarginStart(dp(compact ? 4f : 44f));
        detailsLayoutParams.setMarginEnd(dp(compact ? 4f : 44f));
        details.setLayoutParams(detailsLayoutParams);
        LayoutParams pulseLayoutParams = (LayoutParams) pulse.getLayoutParams();
        pulseLayoutParams.setMarginStart(dp(compact ? 4f : 44f));
        pulseLayoutParams.setMarginEnd(dp(compact ? 4f : 44f));
        pulse.setLayoutParams(pulseLayoutParams);
        textSizingDirty = true;
    }

    private void updateControlVisibility() {
        boolean visible = controlsVisible && !compactPresentation;
        // INVISIBLE keeps the buttons' layout space, and clearing clickable also blocks their
        // click handling.
        int visibility = visible ? VISIBLE : INVISIBLE;
        microphoneButton.setVisibility(visibility);
        speakerButton.setVisibility(visibility);
        microphoneButton.setClickable(visible);
        speakerButton.setClickable(visible);
    }

    public void setHostPaused(boolean hostPaused) {
        if (this.hostPaused == hostPaused) return;
        this.hostPaused = hostPaused;
        // Pausing always stops the visuals; resuming restarts them only when the call is visible
        // and the view is attached.
        if (hostPaused) {
            stopVisuals();
        } else if (callVisible && isAttachedToWindow()) {
            startVisuals();
        }
    }

    public void setCallVisible(boolean callVisible) {
        // Returns early only when both the flag and the actual visibility already match, so a
        // visibility changed from outside is corrected on the next call.
        if (this.callVisible == callVisible && getVisibility() == (callVisible ? VISIBLE : GONE)) {
            return;
        }
        this.callVisible = callVisible;
        animate().cancel();
        // Hiding resets any drag, collapses the view, relayouts the parent and stops the
        // animations.
        if (!callVisible) {
            resetHangupDragImmediately();
            setVisibility(View.GONE);
            requestParentLayout();
            stopVisuals();
            return;
        }

        setVisibility(View.VISIBLE);
        requestParentLayout();
        if (!hostPaused && isAttachedToWindow()) startVisuals();
        // While the host is paused, the view snaps to its final appearance without the entrance
        // animation.
        if (hostPaused) {
            setAlpha(1f);
            setTranslationY(0f);
            setScaleX(1f);
            setScaleY(1f);
            return;
        }

        // Entrance: starts transparent, 5dp higher and slightly scaled down, then animates to rest
        // over 240 ms.
        setAlpha(0f);
        setTranslationY(-dp(5f));
        setScaleX(0.985f);
        setScaleY(0.9f);
        animate()
            .alpha(1f)
            .translationY(0f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(240L)
            .setInterpolator(new DecelerateInterpolator())
            .start();
    }

    /**
     * The parent is also asked to relayout because switching between GONE and VISIBLE changes how
     * much space this view takes.
     */
    private void requestParentLayout() {
        requestLayout();
        if (getParent() instanceof View) ((View) getParent()).requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Works out the text width available inside details. Example at density 2 with no
        // paddings: a 360 px width minus 88 px of margin on each side gives detailsWidth 184; with
        // a 64 px avatar slot, textWidth = min(340, 184 - 64 - 24) = 96.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        LayoutParams detailsParams = (LayoutParams) details.getLayoutParams();
        int detailsWidth = Math.max(0, width
            - getPaddingLeft() - getPaddingRight()
            - surface.getPaddingLeft() - surface.getPaddingRight()
            - detailsParams.getMarginStart() - detailsParams.getMarginEnd());
        LinearLayout.LayoutParams avatarParams =
            (LinearLayout.LayoutParams) peerAvatar.getLayoutParams();
        // A hidden avatar (during the hang-up prompt) gives its width back to the text.
        int avatarWidth = peerAvatar.getVisibility() == View.GONE ? 0
            : avatarParams.width + avatarParams.getMarginStart() + avatarParams.getMarginEnd();
        // Clamped to at least 1 px so the scaling below never divides by zero, and to at most
        // 170dp.
        int textWidth = Math.max(1, Math.min(dp(170f), detailsWidth - avatarWidth - dp(12f)));
        if (textSizingDirty || lastTextWidth != textWidth) {
            textSizingDirty = false;
            lastTextWidth = textWidth;
            if (peerName.getMaxWidth() != textWidth) peerName.setMaxWidth(textWidth);
            if (status.getMaxWidth() != textWidth) status.setMaxWidth(textWidth);
            // Each pass starts again from the original sizes, so text can grow back when the width
            // grows.
            setTextSizeIfChanged(peerName, originalNameSize);
            setTextSizeIfChanged(status, originalStatusSize);
            // Only the status is scaled to the width. Example: a status 120 px wide at 24 px in a
            // 96 px slot becomes 24 * 96 / 120 = 19.2 px.
            float statusWidth = status.getPaint().measureText(status.getText().toString());
            if (statusWidth > textWidth) {
                setTextSizeIfChanged(status, originalStatusSize * textWidth / statusWidth);
            }

            // Despite the name, this is an AT_MOST spec, so the column may measure narrower than
            // textWidth.
            int exactTextWidthSpec = MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST);
            int unspecifiedHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            textColumn.measure(exactTextWidthSpec, unspecifiedHeightSpec);
            int maxTextHeight = getResources().getDimensionPixelSize(
                R.dimen.ongoing_call_capsule_height) - dp(8f);
            // Shrink both lines at most twice until the column fits the capsule height.
            for (int pass = 0; pass < 2 && textColumn.getMeasuredHeight() > maxTextHeight; pass++) {
                // Scales both lines by the overflow ratio, minus 1 px so the result lands below
                // the limit. Example: a limit of 100 and a measured height of 125 give 99 / 125 =
                // 0.792. After two passes the loop stops even if the column still overflows.
                float scale = (maxTextHeight - 1f) / textColumn.getMeasuredHeight();
                setTextSizeIfChanged(peerName, peerName.getTextSize() * scale);
                setTextSizeIfChanged(status, status.getTextSize() * scale);
                textColumn.measure(exactTextWidthSpec, unspecifiedHeightSpec);
            }
        }
        // Children are measured afterwards with the sizes set above.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void setTextSizeIfChanged(TextView view, float textSizePx) {
        // The 0.01 px tolerance skips setTextSize, and the relayout it triggers, when the size is
        // effectively unchanged.
        if (Math.abs(view.getTextSize() - textSizePx) > 0.01f) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Visuals resume on attach only under the same conditions setHostPaused and setCallVisible
        // check.
        if (callVisible && !hostPaused) startVisuals();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the infinite animator so it does not keep running while the view is detached.
        stopVisuals();
        super.onDetachedFromWindow();
    }

    /**
     * Starts or resumes the drawable's scroll animation and unpauses the pulse; stopVisuals is its
     * exact counterpart.
     */
    private void startVisuals() {
        auroraDrawable.start();
        pulse.setHostPaused(false);
    }

    private void stopVisuals() {
        auroraDrawable.stop();
        pulse.setHostPaused(true);
    }

    @SuppressLint("ClickableViewAccessibility")
    private boolean handleMicrophoneTouch(View v, MotionEvent event) {
        // Returning false hands the touch to normal click handling, which is how incoming mode
        // reaches the reject callback.
        if (incomingMode || !controlsVisible || actionListener == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new press cancels any reset animation still running and snaps the button back
                // before tracking starts.
                if (hangupResetAnimator != null || hangupDragProgress > 0f) {
                    resetHangupDragImmediately();
                }
                microphoneDragStartX = event.getRawX();
                microphoneDragging = false;
                hangupThresholdHapticSent = false;
                // Raises the button above its siblings while pressed and keeps the parent from
                // stealing the horizontal drag.
                v.setTranslationZ(dp(4f));
                if (v.getParent() != null) v.getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Only rightward movement counts; moving left of the start point clamps to zero.
                float distance = Math.max(0f, event.getRawX() - microphoneDragStartX);
                // Dragging starts only after the touch slop is exceeded, and that is when the
                // hang-up prompt replaces the name and status.
                if (!microphoneDragging && distance > touchSlop) {
                    microphoneDragging = true;
                    setHangupPromptVisible(true);
                }
                if (microphoneDragging) {
                    applyHangupDragProgress(distance / resolveHangupDragDistance());
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (v.getParent() != null) v.getParent().requestDisallowInterceptTouchEvent(false);
                v.setTranslationZ(0f);
                if (!microphoneDragging) {
                    resetHangupDragImmediately();
                    // The consumed DOWN stops the view's own click detection, so a tap has to be
                    // delivered here by hand.
                    v.performClick();
                    return true;
                }
                // A release at or past the threshold hangs up; otherwise the button animates back
                // and the prompt is hidden when that animation ends.
                if (hangupDragProgress >= HANGUP_TRIGGER_PROGRESS) {
                    v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    actionListener.onHangup();
                    resetHangupDragImmediately();
                } else {
                    microphoneDragging = false;
                    animateHangupDragReset();
                }
                return true;
            // A cancelled gesture never hangs up, even past the threshold.
            case MotionEvent.ACTION_CANCEL:
                if (v.getParent() != null) v.getParent().requestDisallowInterceptTouchEvent(false);
                v.setTranslationZ(0f);
                microphoneDragging = false;
                animateHangupDragReset();
                return true;
            default:
                return false;
        }
    }

    /** Horizontal distance between the microphone and speaker button centers. */
    private float resolveHangupDragDistance() {
        // The microphone uses getLeft, which ignores its own translation, so the distance stays
        // fixed while the button moves; the floor of 1dp keeps the division in ACTION_MOVE finite.
        float microphoneCenter = microphoneButton.getLeft() + microphoneButton.getWidth() * 0.5f;
        float speakerCenter = speakerButton.getX() + speakerButton.getWidth() * 0.5f;
        return Math.max(dp(1f), speakerCenter - microphoneCenter);
    }

    private void applyHangupDragProgress(float progress) {
        // Example: with 200 px between centers, a 100 px drag gives progress 0.5 and moves the
        // button 100 px right.
        hangupDragProgress = Math.max(0f, Math.min(progress, 1f));
        float distance = resolveHangupDragDistance();
        microphoneButton.setTranslationX(distance * hangupDragProgress);
        // While dragging, the surface shows the full hang-up tint at once; the actual progress is
        // used only outside a drag.
        auroraDrawable.setHangupProgress(microphoneDragging ? 1f : hangupDragProgress);
        // The tick fires once when the threshold is crossed and is re-armed when the drag falls
        // back below it.
        if (hangupDragProgress >= HANGUP_TRIGGER_PROGRESS && !hangupThresholdHapticSent) {
            hangupThresholdHapticSent = true;
            microphoneButton.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
        } else if (hangupDragProgress < HANGUP_TRIGGER_PROGRESS) {
            hangupThresholdHapticSent = false;
        }
    }

    /**
     * Animates a fraction from 1 to 0 over 180 ms. The button slides back from its captured start
     * progress, and the tint fades from full, matching the full tint shown during the drag.
     */
    private void animateHangupDragReset() {
        if (hangupResetAnimator != null) hangupResetAnimator.cancel();
        float startProgress = hangupDragProgress;
        hangupResetAnimator = ValueAnimator.ofFloat(1f, 0f);
        hangupResetAnimator.setDuration(180L);
        hangupResetAnimator.setInterpolator(new DecelerateInterpolator());
        hangupResetAnimator.addUpdateListener(animation -> {
            float fraction = (float) animation.getAnimatedValue();
            // startProgress is captured once, so this is a proportional return. Example: from 0.6,
            // the fraction 0.5 puts progress at 0.3.
            hangupDragProgress = startProgress * fraction;
            microphoneButton.setTranslationX(resolveHangupDragDistance() * hangupDragProgress);
            auroraDrawable.setHangupProgress(fraction);
        });
        hangupResetAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only a natural end hides the prompt; when cancelled, the caller that cancelled
                // it (a new press or resetHangupDragImmediately) is left to handle the prompt.
                if (!cancelled) setHangupPromptVisible(false);
            }
        });
        hangupResetAnimator.start();
    }

    /**
     * Drops all drag state and visuals at once without animating; used on mode changes, hiding and
     * a new press.
     */
    private void resetHangupDragImmediately() {
        if (hangupResetAnimator != null) {
            hangupResetAnimator.cancel();
            hangupResetAnimator = null;
        }
        microphoneDragging = false;
        hangupThresholdHapticSent = false;
        hangupDragProgress = 0f;
        microphoneButton.setTranslationX(0f);
        microphoneButton.setTranslationZ(0f);
        auroraDrawable.setHangupProgress(0f);
        setHangupPromptVisible(false);
    }

    private void setHangupPromptVisible(boolean visible) {
        if (hangupPromptVisible == visible) return;
        hangupPromptVisible = visible;
        // Marks sizing dirty because the avatar, the status line and the name text all change.
        textSizingDirty = true;
        if (visible) {
            peerAvatar.setVisibility(GONE);
            peerName.setText(R.string.call_capsule_hangup);
            statusContainer.setVisibility(GONE);
            details.setContentDescription(getContext().getString(R.string.call_capsule_hangup));
        } else {
            peerAvatar.setVisibility(VISIBLE);
            // Restores the texts the setters kept storing while the prompt was up, so updates made
            // during a drag are not lost.
            peerName.setText(normalPeerName);
            status.setText(normalStatus);
            statusContainer.setVisibility(VISIBLE);
            details.setContentDescription(getContext().getString(R.string.call_capsule_return));
        }
    }

    /**
     * Builds a round filled button with a thin stroke and a matching ripple mask, inset so the
     * circle sits within the button area.
     */
    private Drawable buildCircleRipple(int color) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        circle.setStroke(dp(1f), 0x38FFFFFF);

        GradientDrawable rippleMask = new GradientDrawable();
        rippleMask.setShape(GradientDrawable.OVAL);
        rippleMask.setColor(Color.WHITE);
        // Vertical inset comes from the capsule height minus 28dp, split so the two sides sum
        // exactly to buttonSize even when it is odd. Example: 65 px gives 32 above and 33 below.
        int buttonSize = getResources().getDimensionPixelSize(R.dimen.ongoing_call_capsule_height)
            - dp(28f);
        RippleDrawable ripple = new RippleDrawable(
            ColorStateList.valueOf(0x52FFFFFF),
            circle,
            rippleMask
        );
        return new InsetDrawable(ripple, dp(8f), buttonSize / 2, dp(8f), buttonSize - buttonSize / 2);
    }

    /**
     * New background drawables are built on every call. In incoming mode the buttons become reject
     * and answer with fixed colors; otherwise they reflect the stored microphone and speaker
     * states.
     */
    private void renderControlButtons() {
        if (incomingMode) {
            microphoneIcon.setImageResource(R.drawable.ic_call_capsule_reject);
            microphoneButton.setBackground(buildCircleRipple(COLOR_INCOMING_REJECT));
            microphoneIcon.setColorFilter(Color.WHITE);
            microphoneButton.setContentDescription(getContext().getString(R.string.hang_up));

            speakerIcon.setImageResource(R.drawable.ic_call_capsule_answer);
            speakerButton.setBackground(buildCircleRipple(COLOR_INCOMING_ACCEPT));
            speakerIcon.setColorFilter(Color.WHITE);
            speakerButton.setContentDescription(getContext().getString(R.string.answer));
            return;
        }

        // Null counts as on, matching the defaults set in the constructor.
        boolean microphoneOn = microphoneEnabledState == null || microphoneEnabledState;
        microphoneIcon.setImageResource(microphoneOn
            ? R.drawable.ic_call_capsule_mic
            : R.drawable.ic_call_capsule_mic_off);
        // The on and off microphone styles swap background and icon colors, and the speaker uses
        // the opposite pairing, so each button's off look is the other's on look.
        microphoneButton.setBackground(buildCircleRipple(microphoneOn
            ? 0x2EFFFFFF
            : Color.WHITE));
        microphoneIcon.setColorFilter(microphoneOn
            ? Color.WHITE
            : COLOR_MUTED);
        microphoneButton.setContentDescription(getContext().getString(microphoneOn
            ? R.string.call_capsule_mute
            : R.string.call_capsule_unmute));

        boolean speakerOn = speakerEnabledState == null || speakerEnabledState;
        speakerIcon.setImageResource(speakerOn
            ? R.drawable.ic_call_capsule_speaker
            : R.drawable.ic_call_capsule_speaker_off);
        speakerButton.setBackground(buildCircleRipple(speakerOn
            ? Color.WHITE
            : 0x2EFFFFFF));
        speakerIcon.setColorFilter(speakerOn
            ? COLOR_CONTROL_ICON
            : Color.WHITE);
        speakerButton.setContentDescription(getContext().getString(speakerOn
            ? R.string.call_capsule_speaker_off
            : R.string.call_capsule_speaker_on));
    }

    /**
     * Rounds to the nearest pixel. Example: 44dp at density 2.75 is 121 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Pill background built from a horizontally repeating gradient that scrolls one tile per
     * animator cycle. Over it come a dark overlay, an incoming flash, edge warning glows, a
     * hang-up tint and a hairline border. Its own alpha is stored and multiplied into every layer.
     */
    private static final class AuroraCallDrawable extends Drawable {
        /**
         * The first and last stops match, so REPEAT tiling has no visible seam.
         */
        private static final int[] CONNECTED_COLORS = new int[]{
            0xFF338FD8,
            0xFF5477DB,
            0xFF7A58DB,
            0xFF5477DB,
            0xFF338FD8
        };
        private static final int[] WARNING_COLORS = new int[]{
            0xFFD97706,
            0xFFEA580C,
            0xFFDC3E32,
            0xFFF07B18,
            0xFFD97706
        };
        private static final int[] INCOMING_COLORS = new int[]{
            0xFF176FC1,
            0xFF2399D4,
            0xFF38BFA9,
            0xFF3E7ED2,
            0xFF176FC1
        };
        /**
         * Stop positions shared by all three palettes, each of which has five colors.
         */
        private static final float[] POSITIONS = new float[]{
            0f,
            0.24f,
            0.50f,
            0.74f,
            1f
        };

        private final Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint incomingPulsePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint hangupPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint remoteWarningPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint localWarningPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        /**
         * Reused on every frame so draw allocates nothing.
         */
        private final Matrix shaderMatrix = new Matrix();

        private LinearGradient shader;
        private LinearGradient hangupShader;
        private LinearGradient remoteWarningShader;
        private LinearGradient localWarningShader;
        private ValueAnimator animator;
        private VisualState visualState = VisualState.CALLING;
        private float phase;
        /**
         * Width of one gradient tile, 1.8 times the bounds width, which is also how far the
         * gradient scrolls per cycle.
         */
        private float period;
        private float hangupProgress;
        private boolean remoteNetworkWarning;
        private boolean localNetworkWarning;
        private boolean incomingMode;
        /**
         * Kept separately because draw applies it to each paint by multiplication.
         */
        private int alpha = 255;

        AuroraCallDrawable(Context context) {
            overlayPaint.setColor(0x10000000);
            incomingPulsePaint.setColor(Color.WHITE);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
            strokePaint.setColor(0x4AFFFFFF);
        }

        void setVisualState(VisualState state) {
            if (visualState == state) return;
            visualState = state;
            // Rebuilds the palette and retimes a running animator so the new speed takes effect at
            // once.
            rebuildShader();
            if (animator != null) animator.setDuration(resolveDuration());
            invalidateSelf();
        }

        void setHangupProgress(float progress) {
            float resolved = Math.max(0f, Math.min(progress, 1f));
            // Changes smaller than 0.002 are dropped to avoid redundant redraws during the drag.
            if (Math.abs(hangupProgress - resolved) < 0.002f) return;
            hangupProgress = resolved;
            invalidateSelf();
        }

        void setNetworkWarnings(boolean peerWarning, boolean selfWarning) {
            if (remoteNetworkWarning == peerWarning && localNetworkWarning == selfWarning) return;
            remoteNetworkWarning = peerWarning;
            localNetworkWarning = selfWarning;
            invalidateSelf();
        }

        void setIncomingMode(boolean incomingMode) {
            if (this.incomingMode == incomingMode) return;
            this.incomingMode = incomingMode;
            rebuildShader();
            if (animator != null) animator.setDuration(resolveDuration());
            invalidateSelf();
        }

        void start() {
            // Created once and reused: an infinite linear 0 to 1 animator whose value becomes
            // phase and triggers a redraw.
            if (animator == null) {
                animator = ValueAnimator.ofFloat(0f, 1f);
                animator.setRepeatCount(ValueAnimator.INFINITE);
                animator.setInterpolator(new LinearInterpolator());
                animator.addUpdateListener(value -> {
                    phase = (float) value.getAnimatedValue();
                    invalidateSelf();
                });
            }
            animator.setDuration(resolveDuration());
            // The isStarted check keeps a running animation from restarting when start is called
            // twice.
            if (!animator.isStarted()) animator.start();
        }

        void stop() {
            // The animator is kept for reuse, and phase keeps its last value, so a restart resumes
            // from the start of a cycle.
            if (animator != null) animator.cancel();
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            // Every gradient here depends on the bounds, so all are rebuilt when the size changes.
            rect.set(bounds);
            period = Math.max(1f, bounds.width() * 1.8f);
            rebuildShader();
            hangupShader = new LinearGradient(
                bounds.left, 0f,
                bounds.right, 0f,
                new int[]{
                    0xFFD31E3B,
                    0xFFFF575F,
                    0xFFB90F2D
                },
                null,
                Shader.TileMode.CLAMP
            );
            hangupPaint.setShader(hangupShader);
            // The remote warning glows from the left edge and is fully transparent past 52 percent
            // of the width; the local warning mirrors it from the right edge, starting at 48
            // percent.
            remoteWarningShader = new LinearGradient(
                bounds.left, 0f, bounds.right, 0f,
                new int[]{
                    0xFFDC3E32,
                    0xEAEA580C,
                    0x00EA580C,
                    0x00EA580C
                },
                new float[]{0f, 0.24f, 0.52f, 1f},
                Shader.TileMode.CLAMP
            );
            remoteWarningPaint.setShader(remoteWarningShader);
            localWarningShader = new LinearGradient(
                bounds.left, 0f, bounds.right, 0f,
                new int[]{
                    0x00EA580C,
                    0x00EA580C,
                    0xEAEA580C,
                    0xFFDC3E32
                },
                new float[]{0f, 0.48f, 0.76f, 1f},
                Shader.TileMode.CLAMP
            );
            localWarningPaint.setShader(localWarningShader);
        }

        private void rebuildShader() {
            // Before the first bounds are set the rect is empty, so no shader exists and draw
            // returns early.
            if (rect.isEmpty()) return;
            int[] colors;
            if (incomingMode) {
                colors = INCOMING_COLORS;
            } else {
                switch (visualState) {
                    case WARNING:
                        colors = WARNING_COLORS;
                        break;
                    case CONNECTED:
                        colors = CONNECTED_COLORS;
                        break;
                    case CALLING:
                    default:
                        // CALLING shares the incoming palette; only CONNECTED and WARNING have
                        // their own colors.
                        colors = INCOMING_COLORS;
                        break;
                }
            }
            shader = new LinearGradient(
                0f, 0f, period, 0f,
                colors,
                POSITIONS,
                Shader.TileMode.REPEAT
            );
            gradientPaint.setShader(shader);
        }

        /**
         * Milliseconds per scroll cycle: incoming is fastest and connected is slowest.
         */
        private long resolveDuration() {
            if (incomingMode) return 2400L;
            switch (visualState) {
                case WARNING:
                    return 3200L;
                case CONNECTED:
                    return 6500L;
                case CALLING:
                default:
                    return 5000L;
            }
        }

        @Override
        public void draw(Canvas canvas) {
            if (shader == null || rect.isEmpty()) return;
            shaderMatrix.reset();
            // Shifts the gradient left by phase times one tile. Example: phase 0.5 with a 540 px
            // period moves it 270 px, and REPEAT fills the gap.
            shaderMatrix.setTranslate(-phase * period, 0f);
            shader.setLocalMatrix(shaderMatrix);
            float radius = rect.height() * 0.5f;
            gradientPaint.setAlpha(alpha);
            canvas.drawRoundRect(rect, radius, radius, gradientPaint);
            overlayPaint.setAlpha(Math.round(22f * alpha / 255f));
            canvas.drawRoundRect(rect, radius, radius, overlayPaint);
            if (incomingMode) {
                // Two full flashes per cycle, starting dark at phase 0, so the white overlay alpha
                // runs from 8 to 32 before scaling.
                float incomingFlash = 0.5f + 0.5f * (float) Math.sin(
                    phase * Math.PI * 4.0 - Math.PI / 2.0
                );
                incomingPulsePaint.setAlpha(Math.round((8f + incomingFlash * 24f) * alpha / 255f));
                canvas.drawRoundRect(rect, radius, radius, incomingPulsePaint);
            }
            // One pulse per cycle, with the warning alpha between 205 and 240 before scaling by
            // the drawable alpha.
            float warningPulse = 0.5f + 0.5f * (float) Math.sin(phase * Math.PI * 2.0);
            int warningAlpha = Math.round((205f + warningPulse * 35f) * alpha / 255f);
            if (remoteNetworkWarning && remoteWarningShader != null) {
                remoteWarningPaint.setAlpha(warningAlpha);
                canvas.drawRoundRect(rect, radius, radius, remoteWarningPaint);
            }
            if (localNetworkWarning && localWarningShader != null) {
                localWarningPaint.setAlpha(warningAlpha);
                canvas.drawRoundRect(rect, radius, radius, localWarningPaint);
            }
            if (hangupProgress > 0f && hangupShader != null) {
                // Smoothstep easing: progress 0.25 gives 0.156, 0.5 gives 0.5 and 1 gives 1.
                float eased = hangupProgress * hangupProgress * (3f - 2f * hangupProgress);
                hangupPaint.setAlpha(Math.round(255f * eased * alpha / 255f));
                canvas.drawRoundRect(rect, radius, radius, hangupPaint);
            }
            // Insets by half the stroke width so the line falls inside the bounds; the shared rect
            // is restored afterwards because later frames reuse it.
            float half = strokePaint.getStrokeWidth() * 0.5f;
            rect.inset(half, half);
            strokePaint.setAlpha(Math.round(74f * alpha / 255f));
            canvas.drawRoundRect(rect, radius - half, radius - half, strokePaint);
            rect.inset(-half, -half);
        }

        @Override
        public void getOutline(Outline outline) {
            Rect bounds = getBounds();
            outline.setRoundRect(bounds, bounds.height() * 0.5f);
        }

        @Override
        public void setAlpha(int alpha) {
            this.alpha = alpha;
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            gradientPaint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
