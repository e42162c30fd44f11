// Stand-in for androidx.media3.transformer.ExportException (media3-transformer, not served here).
package androidx.media3.transformer;

public final class ExportException extends Exception {
    public ExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
