/*
 * Collects crash, recovery, push-registration and process-exit breadcrumbs for manual feedback,
 * tied to the signed-in user. install wraps the default uncaught exception handler so saveCrash
 * stores one sanitized crash record in private preferences before the previous handler runs.
 * account records when the current user, kept as a SHA-256 digest, was first seen. capture builds
 * a versioned JSON object of recent events from the stored crash, the RecoveryTrace and
 * PushRegistrationTrace snapshots and, on Android R and later, historical process exits, and
 * manualLogCrashes narrows that result to crash and exit events.
 */
package io.openim.android.demo.feedback;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.demo.services.PushRegistrationTrace;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.diagnostics.RecoveryTrace;
import io.openim.android.ouicore.entity.LoginCertificate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Collects local runtime breadcrumbs for manual feedback. */
public final class FeedbackEvidence {
    /**
     * Preferences file shared by saveCrash, account and capture.
     */
    private static final String PREFS = "manual_feedback_evidence_v1";
    /**
     * One day in milliseconds; capture ignores anything older than now minus this.
     */
    private static final long DAY = 86_400_000L;
    /**
     * Guarded by the synchronized install, so the handler is wrapped at most once per process.
     */
    private static boolean installed;

    /**
     * Only identifier-like symbols such as stack frames are retained; anything
     * containing spaces, slashes or other characters is rejected.
     */
    private static String safe(String value) {
        // The first character must be a letter, underscore or dollar, followed by up to 199
        // allowed characters, so results are at most 200 long; "android.os.Looper.loop:288" passes
        // unchanged, while "a b" or null yields "".
        return value == null || !value.matches("[A-Za-z_$][A-Za-z0-9_.$:#<>+\\-]{0,199}") ? "" : value;
    }

    private static String owner() {
        // BaseApp.inst() can be null, and no certificate means no signed-in user; both give "",
        // which callers treat as no owner.
        LoginCertificate certificate = BaseApp.inst() == null ? null : BaseApp.inst().loginCertificate;
        return certificate == null || certificate.userID == null ? "" : certificate.userID;
    }

    private static String digest(String value) {
        try {
            // Each byte is masked with 255 to make it unsigned and printed as two lowercase hex
            // digits, giving 64 characters; any failure yields "".
            byte[] input = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            for (byte current : input) result.append(String.format(Locale.ROOT, "%02x", current & 255));
            return result.toString();
        } catch (Exception e) { return ""; }
    }

    public static synchronized void install(Context context) {
        // With no existing handler nothing is wrapped and installed stays false, so a later call
        // can try again.
        if (installed) return;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (previous == null) return;
        // The application context is captured because the lambda lives for the rest of the
        // process.
        Context appContext = context.getApplicationContext();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                // The owner is read when the crash happens, not at install time, so the record
                // belongs to whoever is signed in then.
                saveCrash(appContext, owner(), error, System.currentTimeMillis());
            } catch (Throwable ignored) {
                // Crash capture must never interfere with Android's crash handler.
            }
            // Always delegated, even after a failed save, so the platform's normal crash handling
            // still runs.
            previous.uncaughtException(thread, error);
        });
        installed = true;
    }


    /**
     * Keeps a single slot: each call overwrites the previous crash, and nothing is stored without
     * an owner.
     */
    static void saveCrash(Context context, String owner, Throwable error, long at) {
        if (owner.isEmpty() || error == null) return;
        JSONObject crash = new JSONObject();
        crash.put("at", at);
        crash.put("kind", "uncaught_exception");
        java.util.List<Throwable> causes = new java.util.ArrayList<>();
        // Follows at most 4 links of the cause chain and stops on a cycle; after reversing, the
        // root cause comes first, so a RuntimeException caused by an IOException gives the symbol
        // java.io.IOException.
        for (Throwable current = error; current != null && causes.size() < 4
                && !causes.contains(current); current = current.getCause()) causes.add(current);
        java.util.Collections.reverse(causes);
        String symbol = safe(causes.get(0).getClass().getName());
        crash.put("symbol", symbol);
        JSONArray frames = new JSONArray();
        for (Throwable current : causes)
            for (StackTraceElement frame : current.getStackTrace()) {
                // Builds Class.method:line, clamping the negative line numbers used for unknown or
                // native frames to 0; frames that fail safe are skipped.
                String value = safe(frame.getClassName() + "." + frame.getMethodName()
                        + ":" + Math.max(0, frame.getLineNumber()));
                if (!value.isEmpty() && frames.size() < 24) frames.add(value);
                // This break leaves only the inner loop, but the size check keeps the total at 24
                // frames, root-cause frames first.
                if (frames.size() == 24) break;
            }
        crash.put("frames", frames);
        // commit writes synchronously because the process is about to end. The owner is stored as
        // a digest, and the build stamp 3116 must match later for capture to accept the record.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("crashOwner", digest(owner)).putInt("crashBuild", 3116)
                .putString("crash", crash.toJSONString()).commit();
    }

    /**
     * Resets since whenever the owner digest changes, including a sign-out to "", so capture can
     * exclude trace events from before the current user arrived; runtime failures are ignored.
     */
    public static synchronized void account(Context context) {
        try {
            String owner = owner();
            SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String digest = owner.isEmpty() ? "" : digest(owner);
            if (!digest.equals(preferences.getString("owner", "")))
                preferences.edit().putString("owner", digest)
                        .putLong("since", System.currentTimeMillis()).apply();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Returns the skeleton with empty events when the owner does not match, and whatever was
     * gathered so far if a RuntimeException occurs.
     */
    public static JSONObject capture(Context context, String owner) {
        long now = System.currentTimeMillis(); JSONObject evidence = new JSONObject();
        evidence.put("version", 1); evidence.put("capturedAt", now); evidence.put("events", new JSONArray());
        evidence.put("logState", "unavailable");
        try {
            // Only the currently signed-in, non-empty owner can read evidence.
            if (!owner.equals(owner()) || owner.isEmpty()) return evidence;
            // account runs first so since reflects the current owner.
            account(context); SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // since is the later of one day ago and the owner's start. A user who signed in 2
            // hours ago gets a 2-hour window, and one who signed in 3 days ago gets 24 hours.
            long floor = now - DAY, since = Math.max(floor, p.getLong("since", now));
            JSONArray events = evidence.getJSONArray("events");
            String crashText = p.getString("crash", ""); JSONObject crash; String lexicalSymbol;
            // The crash needs a matching owner digest, the 3116 stamp, under 16,000 characters of
            // parseable text, and a time within the last day; it is bounded by floor rather than
            // since.
            if (digest(owner).equals(p.getString("crashOwner", "")) && p.getInt("crashBuild", 0)
                    == 3116 && crashText.length() < 16_000
                    && (crash = JSON.parseObject(crashText)) != null && crash.getLongValue("at") >= floor
                    && crash.getLongValue("at") <= now) {
                JSONObject event = new JSONObject(); event.put("at", crash.getLongValue("at"));
                event.put("kind", "uncaught_exception");
                // Symbols and frames read back from preferences are sanitized again before
                // reporting.
                lexicalSymbol = safe(crash.getString("symbol"));
                if (!lexicalSymbol.isEmpty()) event.put("symbol", lexicalSymbol);
                JSONArray frames = new JSONArray(), source = crash.getJSONArray("frames");
                if (source != null) for (int i = 0; i < Math.min(24, source.size()); i++) {
                    String frame = safe(source.getString(i));
                    if (!frame.isEmpty()) frames.add(frame);
                }
                event.put("frames", frames);
                events.add(event);
            }
            // Events are appended as crash, recovery, push, then exits; trimming to 96 removes
            // from the end, so later kinds are dropped first.
            appendTrace(events, RecoveryTrace.snapshot(context), "recovery", since, now);
            appendTrace(events, PushRegistrationTrace.snapshot(context), "push", since, now);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // Considers at most the 4 most recent exits, keeping those inside the window whose
                // process name equals the package name.
                if (activityManager != null) for (ApplicationExitInfo exit :
                        activityManager.getHistoricalProcessExitReasons(context.getPackageName(), 0, 4))
                    if (exit.getTimestamp() >= since && exit.getTimestamp() <= now
                            && context.getPackageName().equals(exit.getProcessName())) {
                        JSONObject event = new JSONObject(); event.put("at", exit.getTimestamp());
                        event.put("kind", "process_exit"); event.put("code", exit.getReason());
                        // Only ANR exits carry a trace; unreadable traces still leave the event
                        // without frames.
                        if (exit.getReason() == ApplicationExitInfo.REASON_ANR)
                            try (InputStream trace = exit.getTraceInputStream()) {
                                if (trace != null) event.put("frames", anrFrames(trace));
                            } catch (IOException ignored) {
                            }
                        events.add(event);
                    }
            }
            while (events.size() > 96) events.remove(events.size() - 1);
        } catch (RuntimeException ignored) {
        }
        return evidence;
    }

    /** Returns only the crash and process-exit events from the captured evidence. */
    public static JSONObject manualLogCrashes(Context context, String owner) {
        // Keeps at most 5 crash or exit events in capture order, then drops from the end until the
        // serialized result fits in 16,000 characters.
        JSONObject captured = capture(context, owner), result = new JSONObject();
        result.put("version", 1); result.put("capturedAt", captured.getLongValue("capturedAt"));
        JSONArray events = new JSONArray();
        for (Object raw : captured.getJSONArray("events")) {
            if (!(raw instanceof JSONObject)) continue;
            JSONObject event = (JSONObject) raw; String kind = event.getString("kind");
            if ("uncaught_exception".equals(kind) || "process_exit".equals(kind)) events.add(event);
            if (events.size() == 5) break;
        }
        result.put("events", events);
        while (result.toJSONString().length() > 16_000 && !events.isEmpty())
            events.remove(events.size() - 1);
        return result;
    }

    /**
     * Extracts the frames of the ANR's main thread without retaining unrelated
     * threads or the whole trace file.
     */
    static JSONArray anrFrames(InputStream source) throws IOException {
        // Reads at most 256 KiB, and each read is bounded by what remains, so the cap is never
        // exceeded.
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int total = 0;
        while (total < 256 * 1024) {
            int read = source.read(buffer, 0, Math.min(buffer.length, 256 * 1024 - total));
            if (read <= 0) break;
            captured.write(buffer, 0, read);
            total += read;
        }
        JSONArray result = new JSONArray();
        Pattern frame = Pattern.compile("^\\s*at ([A-Za-z_$][A-Za-z0-9_.$<>]+)\\((?:[A-Za-z0-9_$]+\\.java:(\\d+)|Native method|Unknown Source)\\).*$");
        boolean mainThread = false;
        for (String line : new String(captured.toByteArray(), StandardCharsets.UTF_8).split("\\n")) {
            // The main thread's header starts with "main" in quotes, and the next quoted header
            // ends its section.
            if (line.startsWith("\"main\"")) {
                mainThread = true;
                continue;
            }
            if (mainThread && line.startsWith("\"")) break;
            if (!mainThread) continue;
            Matcher matcher = frame.matcher(line);
            if (matcher.matches()) {
                String symbol = safe(matcher.group(1) + ":" + (matcher.group(2) == null
                        ? "0" : matcher.group(2)));
                if (!symbol.isEmpty()) result.add(symbol);
            }
            // Stops after 24 frames, the same cap used for stored crashes.
            if (result.size() == 24) break;
        }
        return result;
    }

    /**
     * Skips null or oversized text and looks only at the last 40 entries, keeping those inside the
     * window.
     */
    static void appendTrace(JSONArray out, String text, String kind, long since, long now) {
        if (text == null || text.length() > 16_000) return;
        JSONArray source = JSON.parseArray(text);
        for (int i = Math.max(0, source.size() - 40); i < source.size(); i++) {
            JSONObject in = source.getJSONObject(i); long at = in.getLongValue("at");
            if (at < since || at > now) continue;
            JSONObject event = new JSONObject(); event.put("at", at); event.put("kind", kind);
            // Push symbols are provider.stage.failure and other symbols are event or event.detail;
            // a missing push field concatenates as "null".
            String symbol = "push".equals(kind) ? in.getString("provider") + "." + in.getString("stage")
                    + "." + in.getString("failure") : in.getString("event")
                    + (in.getString("detail") == null ? "" : "." + in.getString("detail"));
            symbol = safe(symbol);
            if (!symbol.isEmpty()) event.put("symbol", symbol);
            // Numeric values are copied only when they are numbers, and the timings only when
            // non-negative.
            if (in.get("code") instanceof Number) event.put("code", in.getLongValue("code"));
            for (String name : new String[]{"elapsedMs", "uptimeMs"})
                if (in.get(name) instanceof Number && in.getLongValue(name) >= 0)
                    event.put(name, in.getLongValue(name));
            out.add(event);
        }
    }

    /**
     * Static members only, so the class is never instantiated.
     */
    private FeedbackEvidence() {}
}
