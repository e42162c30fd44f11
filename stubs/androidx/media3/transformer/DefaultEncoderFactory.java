// Stand-in for androidx.media3.transformer.DefaultEncoderFactory (media3-transformer, not served
// here): keeps the requested encoder settings; the Transformer stand-in does not re-encode.
package androidx.media3.transformer;

import android.content.Context;

public final class DefaultEncoderFactory {
    public final boolean enableFallback;
    public final VideoEncoderSettings requestedVideoEncoderSettings;

    private DefaultEncoderFactory(boolean enableFallback, VideoEncoderSettings settings) {
        this.enableFallback = enableFallback;
        this.requestedVideoEncoderSettings = settings;
    }

    public static final class Builder {
        private boolean enableFallback = true;
        private VideoEncoderSettings settings = new VideoEncoderSettings.Builder().build();

        public Builder(Context context) {
        }

        public Builder setEnableFallback(boolean enableFallback) {
            this.enableFallback = enableFallback;
            return this;
        }

        public Builder setRequestedVideoEncoderSettings(VideoEncoderSettings settings) {
            this.settings = settings;
            return this;
        }

        public DefaultEncoderFactory build() {
            return new DefaultEncoderFactory(enableFallback, settings);
        }
    }
}
