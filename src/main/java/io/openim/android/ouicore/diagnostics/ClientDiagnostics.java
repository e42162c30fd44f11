/*
 * Keeps the diagnostics entry points callable while recording nothing. Every record, media,
 * evidence, initialize, enable and flush method has an empty body, and enabled always returns
 * false. The only state is the foreground flag, which foreground writes and isForeground reads.
 */
package io.openim.android.ouicore.diagnostics;

import android.content.Context;

import com.google.gson.JsonObject;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LoginCertificate;

import java.util.Map;

/** No-op diagnostics facade; only the foreground flag is tracked. */
public final class ClientDiagnostics {
    /**
     * Volatile so a write on one thread is seen by readers on others; it stays true until
     * foreground(false) is called.
     */
    private static volatile boolean foreground = true;

    /**
     * Returns the logged-in user's ID, or an empty string when the app instance, its login
     * certificate or the user ID is null.
     */
    static String owner() {
        LoginCertificate c = BaseApp.inst() == null ? null : BaseApp.inst().loginCertificate;
        return c == null || c.userID == null ? "" : c.userID;
    }

    private ClientDiagnostics() {}

    public static void initialize(Context ignored) {}

    public static void setEnabled(boolean ignored) {}

    public static boolean enabled() {
        return false;
    }

    public static void record(
            String operation,
            boolean ignoredSuccess,
            String ignoredCode,
            String ignoredStage,
            String ignoredError,
            Map<String, ?> ignoredMarkers,
            boolean ignoredPrivate) {}

    public static void record(
            String operation,
            boolean ignoredSuccess,
            String ignoredCode,
            String ignoredStage,
            String ignoredError,
            Map<String, ?> ignoredMarkers,
            boolean ignoredPrivate,
            String ignoredErrorType) {}

    static void recordMedia(
            String ignoredKind,
            long ignoredDuration,
            String ignoredCode,
            boolean ignoredSuccess,
            String ignoredFailure,
            Map<String, ?> ignoredMarkers) {}

    public static void recordEvidence(
            String ignoredPurpose,
            String ignoredAttemptID,
            String ignoredInstanceID,
            long ignoredDuration,
            JsonObject ignoredEvidence) {}

    public static void foreground(boolean current) {
        foreground = current;
    }

    public static boolean isForeground() {
        return foreground;
    }

    public static void flush(boolean ignored) {}
}
