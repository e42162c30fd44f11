package io.openim.android.ouicalling.audit;

/**
 * Pinch-zoom and pan state of one video tile: a scale between 1 and 4 and a translation kept
 * inside the area the scaled video overhangs the tile.
 */
final class AuditVideoZoom {
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;
    private float scale = MIN_SCALE;
    private float x;
    private float y;

    public float getScale() {
        return scale;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void reset() {
        scale = MIN_SCALE;
        x = 0f;
        y = 0f;
    }

    public void scaleBy(float factor) {
        if (Float.isNaN(factor) || factor <= 0f) return;
        float next = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
        // The translation shrinks with the scale so the video keeps covering the tile.
        if (scale > MIN_SCALE) {
            float ratio = (next - MIN_SCALE) / (scale - MIN_SCALE);
            x *= ratio;
            y *= ratio;
        }
        scale = next;
        if (scale == MIN_SCALE) {
            x = 0f;
            y = 0f;
        }
    }

    /**
     * Moves by the finger's delta; a view scaled about its centre may move at most half of its
     * overhang, (scale - 1) * size / 2, each way.
     */
    public void panBy(float dx, float dy, int width, int height) {
        float limitX = (scale - 1f) * width / 2f;
        float limitY = (scale - 1f) * height / 2f;
        x = Math.max(-limitX, Math.min(limitX, x + dx));
        y = Math.max(-limitY, Math.min(limitY, y + dy));
    }
}
