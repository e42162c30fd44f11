/*
 * Registers the device with the phone maker's push SDK chosen from Build.MANUFACTURER, keeps the
 * reported provider and token in private SharedPreferences, and uploads them as one
 * "provider:token" string to the OpenIM /third/fcm_update_token endpoint for the logged-in user.
 * The usual path is: refreshRegistration asks the SDK for a token on the main thread, the SDK
 * calls back into onVendorToken, and that schedules WorkManager jobs and an in-process recovery
 * run, all of which end in performScheduledSync. PushRegistrationGate holds the current session
 * and binding, and SYNC_LOCK keeps preference writes and identity updates together. Logout goes
 * through unbindCurrentUser or disable, which suspend the gate and clear sync state;
 * onLogoutFailed resumes it and registers again.
 */
package io.openim.android.demo.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.heytap.msp.push.HeytapPushManager;
import com.hihonor.push.sdk.HonorPushCallback;
import com.hihonor.push.sdk.HonorPushClient;
import com.huawei.hms.aaid.HmsInstanceId;
import com.meizu.cloud.pushsdk.PushManager;
import com.vivo.push.PushClient;
import com.vivo.push.PushConfig;
import com.vivo.push.listener.IPushQueryActionListener;
import com.xiaomi.mipush.sdk.MiPushClient;

import io.openim.android.demo.repository.OpenIMService;
import io.openim.android.ouicore.api.NiService;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.utils.Constants;
import io.openim.android.ouicore.utils.L;
import io.openim.android.ouicore.utils.NotificationUtil;
import io.openim.android.sdk.OpenIMClient;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Registers the official vendor push channels (Huawei/Honor/Xiaomi/OPPO/OnePlus/Realme/vivo/Meizu)
 * and synchronizes their tokens with OpenIM.
 */
public final class VendorPushHelper {
    private static final String TAG = "VendorPush";
    private static final String PREFS_NAME = "official_vendor_push";
    private static final String KEY_PROVIDER = "provider";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_LAST_SYNC_TOKEN = "last_sync_token";
    private static final String KEY_LAST_SYNC_USER_ID = "last_sync_user_id";
    private static final String KEY_LAST_SYNC_AT_MS = "last_sync_at_ms";
    /**
     * Holds the session-plus-token binding that the server last accepted; performScheduledSync's
     * fast path and syncedToken both compare against it.
     */
    private static final String KEY_LAST_SYNC_BINDING = "last_sync_binding_v2";
    private static final String TOKEN_SYNC_WORK = "official_vendor_push_token_sync";
    private static final String TOKEN_RENEW_WORK = "official_vendor_push_token_renew";
    private static final String TOKEN_WORK_TAG = "official_vendor_push_registration";
    /**
     * Data key under which enqueueImmediateSync passes the session string to the one-time sync
     * worker.
     */
    static final String WORK_SESSION = "registration_session";
    /**
     * Sent as platformID in both the token upload and the unbind request.
     */
    private static final int OPENIM_PLATFORM_ANDROID = 2;
    // Expiry sent with the token upload; the renewal worker refreshes well before it.
    private static final long TOKEN_EXPIRE_SECONDS = TimeUnit.DAYS.toSeconds(90);
    /**
     * A confirmed binding older than this is uploaded again. For example, a sync at 08:00 is
     * skipped at 20:00 (12h) but repeated at 05:00 the next day (21h).
     */
    private static final long TOKEN_REFRESH_AFTER_MS = TimeUnit.HOURS.toMillis(20);

    /**
     * Guards the token write plus identity update in onVendorToken, the post-upload bookkeeping in
     * performScheduledSync, and the SDK-request throttle fields.
     */
    private static final Object SYNC_LOCK = new Object();
    /**
     * Shared gate through which every path checks and changes registration state, via update,
     * start, current, confirm, confirmed, suspend, resume and finish.
     */
    private static final PushRegistrationGate REGISTRATION = new PushRegistrationGate();
    /**
     * Runs recovery syncs on one daemon thread, so runs happen one at a time and never keep the
     * process alive.
     */
    private static final PushRegistrationRecovery RECOVERY = new PushRegistrationRecovery(
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "vendor-push-registration");
                thread.setDaemon(true);
                return thread;
            }));
    /**
     * Session and elapsed-realtime time of the last SDK token request, used by requestVendorToken
     * to drop repeats for the same session within 30 seconds.
     */
    private static String lastSdkRequestSession = "";
    private static long lastSdkRequestAt;

    private VendorPushHelper() {
    }

    /**
     * Entry point for (re)registering push after login or other app events; reason is only passed
     * on to logging and to the sync paths.
     */
    public static void refreshRegistration(Context context, String reason) {
        if (context == null) return;
        Context appContext = context.getApplicationContext();
        // A false result means the gate refused the current identity, for example while suspended
        // after logout, so nothing is requested or scheduled.
        if (!updateIdentity(appContext)) return;
        NotificationUtil.ensureChannelsCreated();
        // Vendor devices ask the SDK for a token and schedule uploads. Other devices record
        // UNSUPPORTED only when no call brand is known, and the FCM refresh below runs in every
        // case.
        if (hasVendorProvider()) {
            requestVendorToken(appContext);
            schedulePeriodicRenewal(appContext);
            enqueueImmediateSync(appContext, reason);
            // Recovery tries an in-process sync at once, so the upload does not depend on when
            // WorkManager runs the job.
            requestRecovery(appContext, reason);
        } else if (TextUtils.isEmpty(AndroidFcmRegistration.deviceBrand())) {
            PushRegistrationTrace.record(
                    appContext,
                    PushRegistrationTrace.Provider.NONE,
                    PushRegistrationTrace.Stage.UNSUPPORTED,
                    null);
        }
        AndroidFcmRegistration.refresh(appContext, reason);
    }

    /**
     * Receives tokens from every SDK path, including callbacks and the Huawei worker thread, so it
     * may run off the main thread.
     */
    public static void onVendorToken(Context context, String provider, String token, String source) {
        if (context == null || TextUtils.isEmpty(provider)) return;
        // Blank or whitespace-only tokens are traced and ignored, and the previously stored token
        // stays in place.
        if (TextUtils.isEmpty(token) || token.trim().isEmpty()) {
            PushRegistrationTrace.record(
                    context,
                    PushRegistrationTrace.provider(provider),
                    PushRegistrationTrace.Stage.TOKEN_EMPTY,
                    null);
            return;
        }
        // Provider is lowercased with Locale.ROOT so " Huawei " is stored as "huawei" whatever the
        // device locale.
        String safeProvider = provider.trim().toLowerCase(Locale.ROOT);
        String safeToken = token.trim();
        PushRegistrationTrace.record(
                context,
                PushRegistrationTrace.provider(safeProvider),
                PushRegistrationTrace.Stage.TOKEN_READY,
                null);
        // Logs only the token length, never the token.
        Log.i("PushHealth", "vendor token received provider=" + safeProvider
                + " source=" + source + " length=" + safeToken.length());
        Context appContext = context.getApplicationContext();
        SharedPreferences.Editor editor = prefs(appContext).edit()
                .putString(KEY_PROVIDER, safeProvider)
                .putString(KEY_TOKEN, safeToken);
        // SharedPreferences.apply updates the in-memory map immediately, so updateIdentity inside
        // the same lock already reads the new token when it computes the binding.
        synchronized (SYNC_LOCK) {
            // Store the token and update the registration identity under one lock.
            editor.apply();
            if (!updateIdentity(appContext)) return;
        }
        // Scheduling runs outside the lock because it calls into WorkManager and the recovery
        // executor.
        syncTokenIfPossible(appContext, source);
    }

    /**
     * Local-only shutdown: suspends the gate for the current session and clears all push state
     * without telling the server.
     */
    public static void disable(Context context) {
        if (context == null) return;
        Context appContext = context.getApplicationContext();
        REGISTRATION.suspend(currentSession());
        VivoVoipRegistration.clear();
        AndroidFcmRegistration.suspend(appContext);
        CallingPushAckHelper.clearLocalState(appContext);
        MessagePushPresentationHelper.clearLocalState(appContext);
        clearSyncState(appContext);
    }

    /** Unregisters the current user's push token on logout; returns false if the server call failed. */
    public static boolean unbindCurrentUser(Context context) {
        // Returns true when there is nothing to unbind, so a null context or missing login never
        // blocks logout.
        if (context == null) return true;
        String userId = currentUserId();
        String imToken = currentImToken();
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(imToken)) return true;
        // The gate is suspended before state is cleared, so any sync that finishes afterwards
        // fails its current or confirm check and retires instead of writing sync keys.
        REGISTRATION.suspend(currentSession());
        clearSyncState(context);
        VivoVoipRegistration.clear();
        AndroidFcmRegistration.unbind(context);
        CallingPushAckHelper.disableCurrentUser(context);
        MessagePushPresentationHelper.disableCurrentUser(context);
        try {
            // Uploads an empty fcmToken with expireTime 1 so the server stops pushing to this
            // device.
            Parameter request = new Parameter()
                    .add("platformID", OPENIM_PLATFORM_ANDROID)
                    .add("fcmToken", "")
                    .add("account", userId)
                    .add("expireTime", 1);
            // blockingFirst waits up to 8 seconds, so callers must stay off the main thread.
            String response = N.API(NiService.class)
                    .CommNI(Constants.getImApiUrl() + "/third/fcm_update_token", imToken,
                            Parameter.buildJsonBody(request.buildJson()))
                    .map(OpenIMService.turn(String.class))
                    .timeout(8, TimeUnit.SECONDS)
                    .blockingFirst();
            // Any non-null decoded response counts as success; exceptions, including the timeout,
            // go to the catch and return false.
            return response != null;
        } catch (Throwable error) {
            // Only the last six characters of the user ID are logged.
            L.e(TAG, "token unbind failed user=" + mask(userId)
                    + " error=" + error.getClass().getSimpleName());
            return false;
        }
    }

    /** Blocks on the network; must run off the main thread. */
    static SyncResult performScheduledSync(Context context) {
        String userId = currentUserId();
        String imToken = currentImToken();
        String session = PushRegistrationGate.session(userId, imToken);
        // No session, no vendor provider (a primary brand's is FCM), or a rejected identity means
        // this work no longer applies, so it retires instead of retrying.
        if (TextUtils.isEmpty(session) || !(hasVendorProvider()
                || AndroidFcmPolicy.isPrimaryBrand(AndroidFcmRegistration.deviceBrand()))
                || !updateIdentity(context)) {
            return SyncResult.RETIRED;
        }
        // An empty cache triggers a throttled SDK request and a retry; the token arrives later
        // through onVendorToken.
        String token = cachedPushToken(context);
        if (TextUtils.isEmpty(token)) {
            requestVendorToken(context);
            L.w(TAG, "vendor token pending; requesting SDK token");
            return SyncResult.RETRY;
        }
        // The binding ties this token to this login session, so a new user or new token yields a
        // new binding that must be uploaded again.
        String binding = PushRegistrationGate.binding(session, token);
        SharedPreferences prefs = prefs(context);
        long lastSyncAt = prefs.getLong(KEY_LAST_SYNC_AT_MS, 0L);
        // Fast path: the binding is confirmed, matches the stored binding, and was synced less
        // than 20 hours ago. The clock check sends the job to a full upload if the wall clock
        // moved back before lastSyncAt.
        if (REGISTRATION.confirmed(binding)
                && TextUtils.equals(binding, prefs.getString(KEY_LAST_SYNC_BINDING, ""))
                && System.currentTimeMillis() >= lastSyncAt
                && System.currentTimeMillis() - lastSyncAt < TOKEN_REFRESH_AFTER_MS) {
            // Even when no upload is needed, the dependent call-ack, vivo VoIP and presentation
            // registrations are checked on every run.
            if (!CallingPushAckHelper.ensureCapability(context, token, true)) {
                return SyncResult.RETRY;
            }
            // ensureCapability may take time, so a session or token change during it retires this
            // result.
            if (!TextUtils.equals(binding, currentBinding(context))) {
                return SyncResult.RETIRED;
            }
            if (!VivoVoipRegistration.ensure(context, token)) {
                return SyncResult.RETRY;
            }
            MessagePushPresentationHelper.onPushTokenReady(context, token);
            AndroidFcmRegistration.onVendorSynced(context);
            return SyncResult.REGISTERED;
        }
        // A null attempt means the gate will not start a new upload right now.
        PushRegistrationGate.Attempt attempt = REGISTRATION.start();
        if (attempt == null) return SyncResult.RETRY;
        PushRegistrationTrace.Provider provider = PushRegistrationTrace.provider(
                prefs.getString(KEY_PROVIDER, ""));
        try {
            // The attempt carries the gate's own binding; a mismatch means the cache changed since
            // the binding was read above.
            if (!TextUtils.equals(attempt.binding, binding)) return SyncResult.RETRY;
            PushRegistrationTrace.record(
                    context,
                    provider,
                    PushRegistrationTrace.Stage.ENROLL_REQUEST,
                    null);
            // expireTime is in seconds: 90 days is 7,776,000.
            Parameter request = new Parameter()
                    .add("platformID", OPENIM_PLATFORM_ANDROID)
                    .add("fcmToken", token)
                    .add("account", userId)
                    .add("expireTime", TOKEN_EXPIRE_SECONDS);
            // Keeps the raw body so PushRegistrationResponse can decide acceptance and supply a
            // response code for the trace.
            String response = N.API(NiService.class)
                    .CommNI(Constants.getImApiUrl() + "/third/fcm_update_token", imToken,
                            Parameter.buildJsonBody(request.buildJson()))
                    .map(body -> body.string())
                    .timeout(8, TimeUnit.SECONDS)
                    .blockingFirst();
            if (!PushRegistrationResponse.accepted(response)) {
                PushRegistrationTrace.record(
                        context,
                        provider,
                        PushRegistrationTrace.Stage.ENROLL_REJECTED,
                        PushRegistrationTrace.responseCode(response));
                return SyncResult.RETRY;
            }
            // After the network call, the identity is refreshed under the lock and the result is
            // dropped if a logout or new token made this attempt stale, so sync keys never
            // describe a superseded binding.
            synchronized (SYNC_LOCK) {
                updateIdentity(context);
                if (!REGISTRATION.current(attempt)) return SyncResult.RETIRED;
                // These four keys are what the fast path and syncedToken read on later calls.
                prefs.edit()
                        .putString(KEY_LAST_SYNC_TOKEN, token)
                        .putString(KEY_LAST_SYNC_USER_ID, userId)
                        .putString(KEY_LAST_SYNC_BINDING, binding)
                        .putLong(KEY_LAST_SYNC_AT_MS, System.currentTimeMillis())
                        .apply();
            }

            if (!CallingPushAckHelper.ensureCapability(context, token, true)) {
                return SyncResult.RETRY;
            }
            // The gate confirms only after the server accepted and the call capability succeeded;
            // syncedToken reports nothing until this point.
            updateIdentity(context);
            if (!REGISTRATION.confirm(attempt)) return SyncResult.RETIRED;
            PushRegistrationTrace.record(
                    context,
                    provider,
                    PushRegistrationTrace.Stage.ENROLL_ACCEPTED,
                    0L);
            if (!VivoVoipRegistration.ensure(context, token)) return SyncResult.RETRY;
            MessagePushPresentationHelper.onPushTokenReady(context, token);
            AndroidFcmRegistration.onVendorSynced(context);
            L.i(TAG, "[VENDOR_PUSH_TOKEN_SYNCED] current session registered; receipt unverified");
            return SyncResult.REGISTERED;
        } catch (Throwable error) {
            PushRegistrationTrace.failure(
                    context,
                    provider,
                    PushRegistrationTrace.Stage.ENROLL_FAILURE,
                    error);
            L.w(TAG, "vendor enrollment pending error=" + error.getClass().getSimpleName());
            return SyncResult.RETRY;
        } finally {
            // Releases the attempt on every exit path, including the early returns inside the try.
            REGISTRATION.finish(attempt);
        }
    }

    enum SyncResult { REGISTERED, RETRY, RETIRED }


    /**
     * Session derived from the logged-in user ID and IM token; it changes on each new login.
     */
    static String currentSession() {
        return PushRegistrationGate.session(currentUserId(), currentImToken());
    }

    /**
     * Returns the stored "provider:token" string, or null if either part is missing.
     */
    private static String cachedPushToken(Context context) {
        SharedPreferences prefs = prefs(context);
        return buildPushToken(
                prefs.getString(KEY_PROVIDER, null),
                prefs.getString(KEY_TOKEN, null));
    }

    /**
     * Binding for the current session and cached token, the value compared against stored and
     * captured bindings.
     */
    private static String currentBinding(Context context) {
        return PushRegistrationGate.binding(currentSession(), cachedPushToken(context));
    }

    /**
     * Pushes the current session and binding into the gate. A false result means the gate rejects
     * this identity, and callers stop.
     */
    private static boolean updateIdentity(Context context) {
        String session = currentSession();
        return REGISTRATION.update(
                session,
                PushRegistrationGate.binding(session, cachedPushToken(context)));
    }

    /**
     * Substring match on the lowercased manufacturer, e.g. "HUAWEI" gives true and "Google" gives
     * false. A call-companion brand always counts as a vendor device.
     */
    private static boolean hasVendorProvider() {
        if (AndroidFcmPolicy.isCallCompanion(AndroidFcmRegistration.deviceBrand())) return true;
        String manufacturer = Build.MANUFACTURER == null
                ? ""
                : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        return manufacturer.contains("honor")
                || manufacturer.contains("huawei")
                || manufacturer.contains("xiaomi")
            || manufacturer.contains("redmi")
            || manufacturer.contains("oppo")
            || manufacturer.contains("oneplus")
            || manufacturer.contains("realme")
            || manufacturer.contains("vivo")
            || manufacturer.contains("iqoo")
            || manufacturer.contains("meizu");
    }

    /**
     * Throttles per session: a call at 100,000 ms followed by one at 115,000 ms in the same
     * session is dropped (15 s < 30 s); a new session always passes.
     */
    private static void requestVendorToken(Context context) {
        String session = currentSession();
        synchronized (SYNC_LOCK) {
            long now = SystemClock.elapsedRealtime();
            if (session.equals(lastSdkRequestSession) && now - lastSdkRequestAt < 30_000L) {
                return;
            }
            lastSdkRequestSession = session;
            lastSdkRequestAt = now;
        }
        // SDK registration runs on the main looper, and only if the session has not changed
        // between posting and running.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.equals(session, currentSession()) && updateIdentity(context)) {
                registerCurrentVendor(context);
            }
        });
    }

    /**
     * Branches are checked in order and the first match wins, so a manufacturer string with both
     * "honor" and "huawei" is handled as Honor. The call brand can force the Honor or Xiaomi path
     * regardless of manufacturer.
     */
    private static void registerCurrentVendor(Context context) {
        String manufacturer = Build.MANUFACTURER == null
                ? ""
                : Build.MANUFACTURER.trim().toLowerCase(Locale.ROOT);
        String callBrand = AndroidFcmRegistration.deviceBrand();
        PushRegistrationTrace.Provider currentProvider = PushRegistrationTrace.Provider.NONE;
        try {
            if ("honor".equals(callBrand) || manufacturer.contains("honor")) {
                currentProvider = PushRegistrationTrace.Provider.HONOR;
                registerHonor(context);
            } else if (manufacturer.contains("huawei")) {
                currentProvider = PushRegistrationTrace.Provider.HUAWEI;
                registerHuawei(context);
            } else if ("xiaomi".equals(callBrand) || manufacturer.contains("xiaomi") || manufacturer.contains("redmi")) {
                currentProvider = PushRegistrationTrace.Provider.XIAOMI;
                PushRegistrationTrace.record(
                        context,
                        currentProvider,
                        PushRegistrationTrace.Stage.SDK_REQUEST,
                        null);
                // This call only starts Xiaomi registration; this method never receives a token
                // from it.
                MiPushClient.registerPush(context, "YOUR_XIAOMI_APP_ID", "YOUR_XIAOMI_APP_KEY");
            } else if (manufacturer.contains("oppo")
                    || manufacturer.contains("oneplus")
                    || manufacturer.contains("realme")) {
                currentProvider = PushRegistrationTrace.Provider.OPPO;
                registerOppo(context);
            } else if (manufacturer.contains("vivo") || manufacturer.contains("iqoo")) {
                currentProvider = PushRegistrationTrace.Provider.VIVO;
                registerVivo(context);
            } else if (manufacturer.contains("meizu")) {
                currentProvider = PushRegistrationTrace.Provider.MEIZU;
                PushRegistrationTrace.record(
                        context,
                        currentProvider,
                        PushRegistrationTrace.Stage.SDK_REQUEST,
                        null);
                PushManager.register(context, "YOUR_MEIZU_APP_ID", "YOUR_MEIZU_APP_KEY");
            } else {
                L.w(TAG, "no official push provider for manufacturer=" + manufacturer);
            }
        } catch (Throwable error) {
            PushRegistrationTrace.failure(
                    context,
                    currentProvider,
                    PushRegistrationTrace.Stage.SDK_FAILURE,
                    error);
            L.e(TAG, "official vendor registration failed manufacturer=" + manufacturer, error);
        }
    }

    /**
     * The HMS getToken call blocks, so it runs on its own thread; an empty result is dropped by
     * onVendorToken.
     */
    private static void registerHuawei(Context context) {
        // With an empty app ID the attempt is traced as CONFIG_MISSING and no token is requested.
        if (TextUtils.isEmpty("YOUR_HUAWEI_APP_ID")) {
            PushRegistrationTrace.record(
                    context,
                    PushRegistrationTrace.Provider.HUAWEI,
                    PushRegistrationTrace.Stage.CONFIG_MISSING,
                    null);
            return;
        }
        PushRegistrationTrace.record(
                context,
                PushRegistrationTrace.Provider.HUAWEI,
                PushRegistrationTrace.Stage.SDK_REQUEST,
                null);
        new Thread(() -> {
            try {
                String token = HmsInstanceId.getInstance(context)
                        .getToken("YOUR_HUAWEI_APP_ID", "HCM");
                onVendorToken(context, "huawei", token, "huawei_fetch");
            } catch (Throwable error) {
                PushRegistrationTrace.failure(
                        context,
                        PushRegistrationTrace.Provider.HUAWEI,
                        PushRegistrationTrace.Stage.SDK_FAILURE,
                        error);
                L.e(TAG, "Huawei token fetch failed", error);
            }
        }, "huawei-push-token").start();
    }

    private static void registerHonor(Context context) {
        PushRegistrationTrace.record(
                context,
                PushRegistrationTrace.Provider.HONOR,
                PushRegistrationTrace.Stage.SDK_REQUEST,
                null);
        HonorPushClient client = HonorPushClient.getInstance();
        // init must come before the support check and the token request.
        client.init(context, true);
        if (!client.checkSupportHonorPush(context)) {
            PushRegistrationTrace.record(
                    context,
                    PushRegistrationTrace.Provider.HONOR,
                    PushRegistrationTrace.Stage.UNSUPPORTED,
                    null);
            L.w(TAG, "Honor Push is not supported on this device");
            return;
        }
        // The token arrives asynchronously through onSuccess; failures are traced with the SDK
        // error code.
        client.getPushToken(new HonorPushCallback<String>() {
            @Override
            public void onSuccess(String token) {
                onVendorToken(context, "honor", token, "honor_fetch");
            }

            @Override
            public void onFailure(int code, String message) {
                PushRegistrationTrace.record(
                        context,
                        PushRegistrationTrace.Provider.HONOR,
                        PushRegistrationTrace.Stage.SDK_FAILURE,
                        (long) code);
                L.e(TAG, "Honor token fetch failed code=" + code);
            }
        });
    }

    /**
     * The trace stage depends on the cause: a supported but unconfigured device records
     * CONFIG_MISSING, and an unsupported device records UNSUPPORTED.
     */
    private static void registerOppo(Context context) {
        HeytapPushManager.init(context, false);
        boolean supported = HeytapPushManager.isSupportPush(context);
        boolean configured = !TextUtils.isEmpty("YOUR_OPPO_APP_KEY")
                && !TextUtils.isEmpty("YOUR_OPPO_APP_SECRET");
        Log.i("PushHealth", "OPPO registration start supported=" + supported
                + " configured=" + configured);
        if (!supported || !configured) {
            PushRegistrationTrace.record(
                    context,
                    PushRegistrationTrace.Provider.OPPO,
                    supported
                            ? PushRegistrationTrace.Stage.CONFIG_MISSING
                            : PushRegistrationTrace.Stage.UNSUPPORTED,
                    null);
            return;
        }
        PushRegistrationTrace.record(
                context,
                PushRegistrationTrace.Provider.OPPO,
                PushRegistrationTrace.Stage.SDK_REQUEST,
                null);
        OppoPushCallback callback = new OppoPushCallback(context);
        // The same callback object is both the global push callback and the register callback.
        HeytapPushManager.setPushCallback(callback);
        HeytapPushManager.register(
                context,
                "YOUR_OPPO_APP_KEY",
                "YOUR_OPPO_APP_SECRET",
                callback);
        // A register ID cached from an earlier registration is forwarded at once, so the upload
        // need not wait for the callback.
        String cachedRegId = HeytapPushManager.getRegisterID();
        Log.i("PushHealth", "OPPO cached register ID present="
                + !TextUtils.isEmpty(cachedRegId)
                + " length=" + (cachedRegId == null ? 0 : cachedRegId.length()));
        if (!TextUtils.isEmpty(cachedRegId)) {
            onVendorToken(context, "oppo", cachedRegId, "oppo_cached");
        }
    }

    /**
     * Exceptions from initialize and the SDK calls propagate to registerCurrentVendor, which
     * traces them as SDK_FAILURE.
     */
    private static void registerVivo(Context context) throws Exception {
        PushClient client = PushClient.getInstance(context);
        client.initialize(new PushConfig.Builder().agreePrivacyStatement(true).build());
        if (!client.isSupport()) {
            PushRegistrationTrace.record(
                    context,
                    PushRegistrationTrace.Provider.VIVO,
                    PushRegistrationTrace.Stage.UNSUPPORTED,
                    null);
            return;
        }
        PushRegistrationTrace.record(
                context,
                PushRegistrationTrace.Provider.VIVO,
                PushRegistrationTrace.Stage.SDK_REQUEST,
                null);
        // Push must be turned on first. Code 0 means success, and only then is the reg ID queried.
        client.turnOnPush(code -> {
            if (code != 0) {
                PushRegistrationTrace.record(
                        context,
                        PushRegistrationTrace.Provider.VIVO,
                        PushRegistrationTrace.Stage.SDK_FAILURE,
                        (long) code);
                L.e(TAG, "vivo push enable failed code=" + code);
                return;
            }
            client.getRegId(new IPushQueryActionListener() {
                @Override
                public void onSuccess(String regId) {
                    onVendorToken(context, "vivo", regId, "vivo_fetch");
                }

                @Override
                public void onFail(Integer errorCode) {
                    PushRegistrationTrace.record(
                            context,
                            PushRegistrationTrace.Provider.VIVO,
                            PushRegistrationTrace.Stage.SDK_FAILURE,
                            errorCode == null ? null : errorCode.longValue());
                    L.e(TAG, "vivo token fetch failed code=" + errorCode);
                }
            });
        });
    }

    /**
     * Called after each new token; a refused identity stops all scheduling.
     */
    private static void syncTokenIfPossible(Context context, String source) {
        // Refresh the binding with the new vendor token before scheduling the sync.
        if (!updateIdentity(context)) return;
        schedulePeriodicRenewal(context);
        enqueueImmediateSync(context, source);
        requestRecovery(context, source);
    }

    private static void requestRecovery(Context context, String source) {
        // The binding is captured now, and the task does nothing if the binding changed or the
        // gate refuses by the time it runs.
        String binding = currentBinding(context);
        RECOVERY.request(binding, SystemClock.elapsedRealtime(), () -> {
            if (!TextUtils.equals(binding, currentBinding(context)) || !updateIdentity(context)) return;
            try {
                Log.i("PushHealth", "vendor recovery result=" + performScheduledSync(context)
                        + " source=" + source);
            } catch (RuntimeException error) {
                L.w(TAG, "vendor recovery deferred error=" + error.getClass().getSimpleName());
            }
        });
    }

    private static void enqueueImmediateSync(Context context, String reason) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // Work is queued only for a logged-in session the gate accepts.
        String session = currentSession();
        if (TextUtils.isEmpty(session) || !updateIdentity(context)) return;
        String binding = currentBinding(context);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(VendorPushTokenSyncWorker.class)
                .setInputData(new Data.Builder().putString(WORK_SESSION, session).build())
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .addTag(TOKEN_WORK_TAG)
                .build();
        // The unique name includes session and binding, so with KEEP repeated calls for one
        // binding share a single job while a new token or login gets its own.
        WorkManager.getInstance(context).enqueueUniqueWork(
                TOKEN_SYNC_WORK + '_' + session + '_' + binding,
                ExistingWorkPolicy.KEEP,
                request);
        L.i(TAG, "token sync scheduled reason=" + reason);
    }

    // Daily renewal of the token upload.
    private static void schedulePeriodicRenewal(Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                VendorPushTokenSyncWorker.class, 1, TimeUnit.DAYS)
                .setConstraints(constraints)
                .addTag(TOKEN_WORK_TAG)
                .build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                TOKEN_RENEW_WORK, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    /**
     * Clears the recovery queue, cancels both one-time and periodic work by tag, and removes sync
     * bookkeeping. The cached provider and token stay, so a later login can upload them without a
     * new SDK request.
     */
    private static void clearSyncState(Context context) {
        RECOVERY.clear();
        WorkManager.getInstance(context).cancelAllWorkByTag(TOKEN_WORK_TAG);
        prefs(context).edit()
                .remove(KEY_LAST_SYNC_TOKEN)
                .remove(KEY_LAST_SYNC_USER_ID)
                .remove(KEY_LAST_SYNC_AT_MS)
                .remove(KEY_LAST_SYNC_BINDING)
                .remove("force_sync_pending")
                .apply();
    }

    // Synced push token for userId if it is the confirmed current binding; empty otherwise.
    static String syncedToken(Context context, String userId) {
        SharedPreferences prefs = prefs(context);
        String token = buildPushToken(
                prefs.getString(KEY_PROVIDER, null),
                prefs.getString(KEY_TOKEN, null));
        if (!TextUtils.equals(userId, prefs.getString(KEY_LAST_SYNC_USER_ID, null))
                || !TextUtils.equals(token, prefs.getString(KEY_LAST_SYNC_TOKEN, null))
                || !TextUtils.equals(currentBinding(context), prefs.getString(KEY_LAST_SYNC_BINDING, ""))
                || !REGISTRATION.confirmed(currentBinding(context))) {
            return "";
        }
        return token;
    }

    /**
     * Acts only while an IM token still exists, i.e. the user is still logged in after the failed
     * logout.
     */
    public static void onLogoutFailed(Context context) {
        if (context == null || TextUtils.isEmpty(currentImToken())) return;
        REGISTRATION.resume(currentSession());
        // Clearing the sync keys makes the next performScheduledSync miss the fast path and upload
        // again.
        clearSyncState(context);
        AndroidFcmRegistration.resumeAfterFailedLogout(context);
        refreshRegistration(context, "logout_failed");
    }

    /**
     * The login certificate is used first, then the SDK's login user. Empty values and SDK
     * exceptions both become null.
     */
    private static String currentUserId() {
        if (BaseApp.inst().loginCertificate != null
                && !TextUtils.isEmpty(BaseApp.inst().loginCertificate.userID)) {
            return BaseApp.inst().loginCertificate.userID;
        }
        try {
            String userId = OpenIMClient.getInstance().getLoginUserID();
            return TextUtils.isEmpty(userId) ? null : userId;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String currentImToken() {
        return BaseApp.inst().loginCertificate == null
                ? null
                : BaseApp.inst().loginCertificate.imToken;
    }

    /**
     * Normalizes both parts, e.g. (" Vivo ", " abc ") becomes "vivo:abc"; null if either part is
     * empty.
     */
    private static String buildPushToken(String provider, String token) {
        if (TextUtils.isEmpty(provider) || TextUtils.isEmpty(token)) return null;
        return provider.trim().toLowerCase(Locale.ROOT) + ':' + token.trim();
    }

    /**
     * Example: "user12345678" becomes "***345678"; values of six characters or fewer become "***".
     */
    private static String mask(String value) {
        return TextUtils.isEmpty(value) || value.length() <= 6
                ? "***"
                : "***" + value.substring(value.length() - 6);
    }

    /**
     * Always uses the application context, so passing an activity context does not change which
     * file is opened.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
