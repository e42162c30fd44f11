package io.openim.android.demo.services;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Decides which login session and push token may be registered. One upload attempt runs at a time;
 * an attempt stays current only while the identity it was started for is unchanged and its session
 * is not suspended (logout). Sessions and bindings are short digests, so they are safe in work names
 * and never reveal the token.
 */
final class PushRegistrationGate {
    private String session = "";
    private String binding = "";
    private String suspendedSession = "";
    private String confirmedBinding = "";
    private Attempt active;
    private long generation;

    static final class Attempt {
        final String binding;
        final long generation;

        private Attempt(String binding, long generation) {
            this.binding = binding;
            this.generation = generation;
        }
    }

    /** Digest of user and IM token; empty when either is missing. */
    static String session(String userId, String imToken) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(imToken)) return "";
        return digest("session\n" + userId + '\n' + imToken);
    }

    /** Digest of session and push token; empty when either is missing. */
    static String binding(String session, String pushToken) {
        if (TextUtils.isEmpty(session) || TextUtils.isEmpty(pushToken)) return "";
        return digest("binding\n" + session + '\n' + pushToken);
    }

    /**
     * Sets the current identity. Returns false when there is no session or the session is suspended.
     * A changed identity makes any running attempt stale and drops the confirmation.
     */
    synchronized boolean update(String newSession, String newBinding) {
        String safeSession = newSession == null ? "" : newSession;
        String safeBinding = newBinding == null ? "" : newBinding;
        if (TextUtils.isEmpty(safeSession)) {
            change("", "");
            return false;
        }
        if (safeSession.equals(suspendedSession)) return false;
        // A new login ends the suspension of an older one.
        if (!TextUtils.isEmpty(suspendedSession)) suspendedSession = "";
        change(safeSession, safeBinding);
        return true;
    }

    /** Stops registration for the session until resume or a different login. */
    synchronized void suspend(String suspended) {
        suspendedSession = suspended == null ? "" : suspended;
        confirmedBinding = "";
        generation++;
    }

    synchronized void resume(String resumed) {
        if (TextUtils.equals(suspendedSession, resumed)) suspendedSession = "";
        generation++;
    }

    /** A new attempt for the current binding, or null when one is running or none may start. */
    synchronized Attempt start() {
        if (active != null || TextUtils.isEmpty(binding) || suspended()) return null;
        active = new Attempt(binding, generation);
        return active;
    }

    synchronized boolean current(Attempt attempt) {
        return attempt != null && attempt == active && attempt.generation == generation
                && TextUtils.equals(attempt.binding, binding) && !suspended();
    }

    /** Marks the attempt's binding as registered if the attempt is still current. */
    synchronized boolean confirm(Attempt attempt) {
        if (!current(attempt)) return false;
        confirmedBinding = attempt.binding;
        return true;
    }

    synchronized boolean confirmed(String candidate) {
        return !TextUtils.isEmpty(candidate) && candidate.equals(confirmedBinding)
                && candidate.equals(binding) && !suspended();
    }

    synchronized void finish(Attempt attempt) {
        if (attempt != null && attempt == active) active = null;
    }

    private void change(String newSession, String newBinding) {
        if (TextUtils.equals(session, newSession) && TextUtils.equals(binding, newBinding)) return;
        session = newSession;
        binding = newBinding;
        if (!TextUtils.equals(confirmedBinding, newBinding)) confirmedBinding = "";
        generation++;
    }

    private boolean suspended() {
        return !TextUtils.isEmpty(suspendedSession) && suspendedSession.equals(session);
    }

    private static String digest(String value) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(32);
            for (int i = 0; i < 16; i++) {
                out.append(String.format(Locale.ROOT, "%02x", hash[i] & 0xff));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }
}
