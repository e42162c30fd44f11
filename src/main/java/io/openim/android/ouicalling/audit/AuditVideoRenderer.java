package io.openim.android.ouicalling.audit;

import android.content.Context;

import io.livekit.android.renderer.TextureViewRenderer;

/**
 * Video surface of one monitored party. A TextureView-based renderer, so the panel can scale and
 * translate it for pinch-zoom and clip it inside rounded tiles.
 */
public class AuditVideoRenderer extends TextureViewRenderer {
    public AuditVideoRenderer(Context context) {
        super(context);
        // The monitored parties are shown as they are sent, never mirrored.
        setMirror(false);
    }
}
