package io.openim.android.demo.ui.audit;

/** A video chosen for proxy sending, kept until the send is confirmed. */
public final class AuditProxyVideoDraft {
    public final String path;
    public final long durationMs;

    public AuditProxyVideoDraft(String path, long durationMs) {
        this.path = path;
        this.durationMs = durationMs;
    }
}
