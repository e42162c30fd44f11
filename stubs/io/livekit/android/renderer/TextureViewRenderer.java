// Stand-in for io.livekit.android.renderer.TextureViewRenderer of the LiveKit Android SDK
// (io.livekit:livekit-android), which no registry here serves. A plain TextureView that remembers
// its scaling and mirroring; no video frames are ever drawn into it.
package io.livekit.android.renderer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

import livekit.org.webrtc.EglRenderer;
import livekit.org.webrtc.RendererCommon;
import livekit.org.webrtc.VideoSink;

public class TextureViewRenderer extends TextureView implements VideoSink {
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private boolean mirror;
    private boolean initialized;

    public TextureViewRenderer(Context context) {
        super(context);
    }

    public TextureViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(Object sharedContext, Object rendererEvents) {
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** Called once on the next drawn frame; as no frame is drawn here, never called. */
    public void addFrameListener(EglRenderer.FrameListener listener, float scale) {
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public RendererCommon.ScalingType getScalingType() {
        return scalingType;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public boolean getMirror() {
        return mirror;
    }

    public void setEnableHardwareScaler(boolean enabled) {
    }

    public void clearImage() {
    }

    public void release() {
        initialized = false;
    }
}
