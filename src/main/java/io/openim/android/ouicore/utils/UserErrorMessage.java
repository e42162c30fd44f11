/*
 * Turns failures from network calls and the IM backend into short messages fit to show a user, or
 * into an empty string when the failure is a cancellation that should stay silent. fromThrowable
 * checks for cancellation first, then HTTP status, then walks up to eight causes looking for
 * network failures, and finally hands a code and a trimmed message to normalize, which fromError
 * also uses. normalize tries specific codes, text markers and code ranges in a fixed order, so the
 * earliest match wins. forNotice applies the same text checks to an already formed message that
 * has no code. All localized strings come from the application instance held by BaseApp.
 */
package io.openim.android.ouicore.utils;

import android.content.Context;
import android.text.TextUtils;

import io.openim.android.ouicore.R;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.net.RXRetrofit.Exception.NetworkException;
import io.openim.android.ouicore.net.RXRetrofit.Exception.RXRetrofitException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.concurrent.CancellationException;

import javax.net.ssl.SSLException;

import retrofit2.HttpException;

public final class UserErrorMessage {
    private UserErrorMessage() {
    }

    public static String fromThrowable(Throwable throwable) {
        if (throwable == null) {
            return string(R.string.friendly_error_operation_failed);
        }
        // Cancellation is checked before the HTTP branch, so a cancelled call never produces a
        // message, even when it is wrapped in other exceptions.
        if (isCancellation(throwable)) return "";

        if (throwable instanceof HttpException) {
            HttpException e = (HttpException) throwable;
            // HTTP errors skip the cause walk and their status code drives normalize; for example,
            // status 503 with a plain English reason falls through to the 5xx server-unavailable
            // text.
            return fromError(e.code(), safeText(e.message()));
        }
        Throwable cause = throwable;
        // The walk is bounded to eight links. Any link with a socket, DNS, TLS or interrupted-I/O
        // type, or with network-like text, returns the network message before any later check
        // runs.
        for (int depth = 0; cause != null && depth < 8; depth++, cause = cause.getCause()) {
            if (cause instanceof NetworkException
                    || cause instanceof SocketException
                    || cause instanceof SocketTimeoutException
                    || cause instanceof InterruptedIOException
                    || cause instanceof UnknownHostException
                    || cause instanceof SSLException
                    || isNetworkText(safeText(cause.getMessage()))) {
                return string(R.string.friendly_error_network_unavailable);
            }
        }
        if (throwable instanceof RXRetrofitException) {
            // Its code keeps a known failure's own text in a language other than Chinese.
            return normalize(((RXRetrofitException) throwable).getCode(), safeText(throwable.getMessage()));
        }
        // Any other throwable is normalized with code 0, so only its message text can pick the
        // result, and a Chinese message without technical markers is returned unchanged.
        return normalize(0, safeText(throwable.getMessage()));
    }

    /**
     * A CancellationException in the first eight links counts, as does an I/O exception whose
     * trimmed message is exactly canceled or cancelled in any case; timeouts are excluded even
     * when they carry that text.
     */
    public static boolean isCancellation(Throwable throwable) {
        for (int depth = 0; throwable != null && depth < 8; depth++, throwable = throwable.getCause()) {
            if (throwable instanceof CancellationException) return true;
            if (throwable instanceof IOException
                    && !(throwable instanceof SocketTimeoutException)
                    && isCancellationText(safeText(throwable.getMessage()))) {
                return true;
            }
        }
        return false;
    }

    public static String forNotice(Context context, CharSequence raw) {
        String message = raw == null ? "" : raw.toString();
        // Cancellation text is compared after trimming, so surrounding spaces still silence the
        // notice, while the message returned at the end is not trimmed.
        if (isCancellationText(message.trim())) return "";
        if (isNetworkText(message)) {
            return context.getString(R.string.friendly_error_network_unavailable);
        }
        if (looksTechnical(message)) {
            return context.getString(R.string.friendly_error_operation_failed);
        }
        return message;
    }

    /**
     * Only an exact, case-insensitive match counts; a longer message that merely contains canceled
     * does not.
     */
    private static boolean isCancellationText(String message) {
        return "canceled".equalsIgnoreCase(message) || "cancelled".equalsIgnoreCase(message);
    }

    /**
     * These are substring markers matched case-insensitively through containsAny, so broad ones
     * such as timeout catch any message that mentions them.
     */
    private static boolean isNetworkText(String message) {
        return containsAny(message,
                "入口暂不可用", "入口选择失败", "域名暂时无法解析",
                "all endpoints unavailable", "endpoint backoff", "socketexception",
                "sslhandshakeexception", "sslexception", "handshakeexception",
                "tlsexception", "timeout", "timed out",
                "connection reset", "connection_reset", "econnreset",
                "connection refused", "econnrefused", "unable to resolve host",
                "failed host lookup", "failed to connect", "unknownhost",
                "dns_lookup_failed", "network is unreachable",
                "network error", "deadline_exceeded",
                "socket closed", "connection closed", "protocol error",
                "ssl handshake", "tls handshake");
    }

    public static String fromError(int code, String message) {
        return normalize(code, safeText(message));
    }

    /**
     * Checks run top to bottom and the first match returns. Network text is tested before the
     * Chinese pass-through, so a Chinese message that mentions a timeout still becomes the network
     * text. The pass-through comes before the code checks, so code 500 with a plain Chinese
     * message shows that message. Codes 20012 and 20015 are taken before the range check further
     * down.
     */
    private static String normalize(int code, String message) {
        if (code == 20012) {
            return string(R.string.restrict_login_registration);
        }
        if (code == 20015) {
            return string(R.string.account_deactivated_no_reregister);
        }
        // Only codes 0 and -1 allow silencing by text, so an HTTP error whose body says cancelled
        // still gets a message.
        if ((code == 0 || code == -1) && isCancellationText(message)) {
            return "";
        }
        if (isNetworkText(message)) {
            return string(R.string.friendly_error_network_unavailable);
        }
        if (hasReadableChinese(message) && !looksTechnical(message)) {
            return message;
        }
        if (code == 507 || containsAny(message, "insufficient storage")) {
            return string(R.string.friendly_error_storage_full);
        }
        if (code == 401 || code == 403 || code == 1002
                || containsAny(message, "nopermissionerror", "permission denied")) {
            return string(R.string.friendly_error_permission_denied);
        }
        if (code >= 500 && code < 600) {
            return string(R.string.friendly_error_server_unavailable);
        }
        // Codes 1101 and 20001 through 20015, apart from the two special cases above, take the
        // text that RXRetrofitException builds for that code and message.
        if (code == 1101 || (code >= 20001 && code <= 20015)) {
            return new RXRetrofitException(code, message).getMessage();
        }
        return string(R.string.friendly_error_operation_failed);
    }

    /**
     * Returns true as soon as one character falls in one of the three CJK ideograph blocks
     * checked; kana or Hangul alone do not count.
     */
    private static boolean hasReadableChinese(String value) {
        if (TextUtils.isEmpty(value)) return false;
        for (int index = 0; index < value.length(); index++) {
            Character.UnicodeBlock block = Character.UnicodeBlock.of(value.charAt(index));
            if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                    || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                    || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS) {
                return true;
            }
        }
        return false;
    }

    /**
     * The marker http keeps its trailing space, so a status line such as HTTP 404 matches, while
     * words that merely start with http need their own markers.
     */
    private static boolean looksTechnical(String value) {
        return containsAny(value,
                "http ", "http://", "https://", "ws://", "wss://",
                "retrofit", "exception", "unexpected response",
                "errors.withstack", "codeerror", "stacktrace");
    }

    /**
     * Both sides are lower-cased with Locale.ROOT, so matching does not depend on the device
     * locale. Empty markers are skipped, since an empty substring would match every message.
     */
    private static boolean containsAny(String value, String... markers) {
        if (TextUtils.isEmpty(value) || markers == null) return false;
        String normalized = value.toLowerCase(Locale.ROOT);
        for (String marker : markers) {
            if (!TextUtils.isEmpty(marker)
                    && normalized.contains(marker.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns null into an empty string and trims everything else, so callers can match text without
     * null checks.
     */
    private static String safeText(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Resolves through BaseApp.inst(), so it needs the application instance to exist.
     */
    private static String string(int res) {
        return BaseApp.inst().getString(res);
    }
}
