// Stand-in for androidx.media3.effect.Presentation (media3-effect, not served here): carries the
// requested output height for the Transformer stand-in, which passes the video through unscaled.
package androidx.media3.effect;

import androidx.media3.common.Effect;

public final class Presentation implements Effect {
    private final int height;

    private Presentation(int height) {
        this.height = height;
    }

    public static Presentation createForHeight(int height) {
        return new Presentation(height);
    }

    public int getHeight() {
        return height;
    }
}
