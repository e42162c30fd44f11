// Stand-in for androidx.media3.transformer.ExportResult (media3-transformer, not served here):
// duration and size of the exported file.
package androidx.media3.transformer;

public final class ExportResult {
    public long durationMs;
    public long fileSizeBytes;
    public ExportException exportException;
}
