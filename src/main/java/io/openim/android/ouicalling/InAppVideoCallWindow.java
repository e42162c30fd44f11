package io.openim.android.ouicalling;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

import io.livekit.android.renderer.TextureViewRenderer;

/**
 * The floating video window shown over the app's other screens during a video call: a primary
 * renderer filling it and a small preview in its corner. It is dragged by touch, a tap opens the
 * call, a tap on the preview swaps the two videos, and the corner button switches the camera.
 * {@link InAppVideoCallWindowManager} places it and binds the renderers.
 */
public class InAppVideoCallWindow extends FrameLayout {
    public interface Listener {
        void onOpenCall();

        void onSwapVideo();

        void onSwitchCamera();

        void onGeometryChanged(int widthPx, float leftPx, float topPx);
    }

    private final TextureViewRenderer primaryRenderer;
    private final TextureViewRenderer previewRenderer;
    private final FrameLayout previewFrame;
    private final ImageView switchCamera;
    private final View audioLevelBar;
    private Listener listener;
    private boolean localPrimary;
    private boolean localVideo;
    private boolean remoteVideo;
    private float downRawX;
    private float downRawY;
    private float downLeft;
    private float downTop;
    private boolean dragging;

    public InAppVideoCallWindow(Activity activity) {
        super(activity);
        int radius = dp(12);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.BLACK);
        background.setCornerRadius(radius);
        setBackground(background);
        setClipToOutline(true);
        setElevation(dp(8));

        primaryRenderer = new TextureViewRenderer(activity);
        addView(primaryRenderer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        previewFrame = new FrameLayout(activity);
        previewRenderer = new TextureViewRenderer(activity);
        previewFrame.addView(previewRenderer,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LayoutParams previewParams = new LayoutParams(dp(36), dp(64), Gravity.TOP | Gravity.END);
        previewParams.setMargins(dp(6), dp(6), dp(6), dp(6));
        addView(previewFrame, previewParams);
        previewFrame.setOnClickListener(v -> {
            if (listener != null) listener.onSwapVideo();
        });

        switchCamera = new ImageView(activity);
        switchCamera.setImageResource(android.R.drawable.ic_menu_camera);
        switchCamera.setContentDescription(activity.getString(R.string.call_action_switch_camera));
        LayoutParams switchParams = new LayoutParams(dp(28), dp(28), Gravity.BOTTOM | Gravity.END);
        switchParams.setMargins(dp(6), dp(6), dp(6), dp(6));
        addView(switchCamera, switchParams);
        switchCamera.setOnClickListener(v -> {
            if (listener != null) listener.onSwitchCamera();
        });

        audioLevelBar = new View(activity);
        audioLevelBar.setBackgroundColor(Color.parseColor("#4CD964"));
        addView(audioLevelBar, new LayoutParams(LayoutParams.MATCH_PARENT, dp(3), Gravity.BOTTOM));
        audioLevelBar.setScaleX(0f);
        audioLevelBar.setPivotX(0f);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Applies a saved width and a position given as fractions of the draggable range, once the
     * parent has its size. A width of 0 or less keeps the current size.
     */
    public void restoreGeometry(int widthPx, float horizontalFraction, float verticalFraction) {
        post(() -> {
            if (!(getParent() instanceof View)) return;
            View parent = (View) getParent();
            if (widthPx > 0 && getLayoutParams() != null) {
                getLayoutParams().width = widthPx;
                getLayoutParams().height = Math.round(widthPx * 185f / 104f);
                setLayoutParams(getLayoutParams());
            }
            int margin = dp(12);
            int width = widthPx > 0 ? widthPx : getWidth();
            int height = widthPx > 0 ? Math.round(widthPx * 185f / 104f) : getHeight();
            float maxLeft = Math.max(1, parent.getWidth() - width - margin * 2);
            float maxTop = Math.max(1, parent.getHeight() - height - margin * 2);
            setX(margin + clamp(horizontalFraction) * maxLeft);
            setY(margin + clamp(verticalFraction) * maxTop);
        });
    }

    /**
     * Decides which video fills the window. Returns true when the arrangement changed, so the
     * caller rebinds the renderers.
     */
    public boolean updateVideoState(boolean localVideo, boolean remoteVideo, boolean localPrimaryPreference) {
        boolean nextLocalPrimary = localVideo && (!remoteVideo || localPrimaryPreference);
        boolean changed = nextLocalPrimary != localPrimary
                || localVideo != this.localVideo || remoteVideo != this.remoteVideo;
        this.localPrimary = nextLocalPrimary;
        this.localVideo = localVideo;
        this.remoteVideo = remoteVideo;
        previewFrame.setVisibility(localVideo && remoteVideo ? VISIBLE : GONE);
        switchCamera.setVisibility(localVideo ? VISIBLE : GONE);
        return changed;
    }

    public void setAudioLevel(float level) {
        audioLevelBar.setScaleX(Math.max(0f, Math.min(1f, level)));
    }

    public boolean isLocalPrimary() {
        return localPrimary;
    }

    public TextureViewRenderer getPrimaryRenderer() {
        return primaryRenderer;
    }

    public TextureViewRenderer getPreviewRenderer() {
        return previewRenderer;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startGesture(event);
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            return movedBeyondSlop(event);
        }
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging || movedBeyondSlop(event)) {
                    dragging = true;
                    moveTo(downLeft + event.getRawX() - downRawX, downTop + event.getRawY() - downRawY);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    if (listener != null) listener.onGeometryChanged(getWidth(), getX(), getY());
                } else if (listener != null) {
                    listener.onOpenCall();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void startGesture(MotionEvent event) {
        downRawX = event.getRawX();
        downRawY = event.getRawY();
        downLeft = getX();
        downTop = getY();
        dragging = false;
    }

    private boolean movedBeyondSlop(MotionEvent event) {
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        return Math.abs(event.getRawX() - downRawX) > slop || Math.abs(event.getRawY() - downRawY) > slop;
    }

    /** Keeps the window inside its parent, a margin from each edge. */
    private void moveTo(float left, float top) {
        if (!(getParent() instanceof View)) return;
        View parent = (View) getParent();
        int margin = dp(12);
        float maxLeft = Math.max(margin, parent.getWidth() - getWidth() - margin);
        float maxTop = Math.max(margin, parent.getHeight() - getHeight() - margin);
        setX(Math.max(margin, Math.min(maxLeft, left)));
        setY(Math.max(margin, Math.min(maxTop, top)));
    }

    private static float clamp(float fraction) {
        return Math.max(0f, Math.min(1f, fraction));
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
