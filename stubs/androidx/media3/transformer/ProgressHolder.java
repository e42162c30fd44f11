// Stand-in for androidx.media3.transformer.ProgressHolder (media3-transformer, not served here).
package androidx.media3.transformer;

public final class ProgressHolder {
    /** Export progress in percent, 0 to 100. */
    public int progress;
}
