package io.openim.android.ouicore.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.android.arouter.launcher.ARouter;

import io.openim.android.ouicore.BuildConfig;
import io.openim.android.ouicore.base.vm.State;
import io.openim.android.ouicore.diagnostics.ClientDiagnostics;
import io.openim.android.ouicore.diagnostics.RecoveryTrace;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.im.ForegroundPresentationGate;
import io.openim.android.ouicore.im.InAppMessageBannerManager;
import io.openim.android.ouicore.net.AppEndpoints;
import io.openim.android.ouicore.utils.ActivityManager;
import io.openim.android.ouicore.utils.ThemeManager;
import io.openim.android.ouicore.widget.OngoingCallCapsuleManager;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Application base: the signed-in account, its call-log Realm, the app's foreground state and
 * the view models screens share.
 */
public class BaseApp extends Application {
    private static BaseApp instance;

    /** The signed-in account; null while signed out. */
    public LoginCertificate loginCertificate;
    /** The signed-in account's Realm (call log); null while signed out. */
    public Realm realm;
    /** True while no activity of the app is started. */
    public final State<Boolean> isAppBackground = new State<>(true);
    /** The time of the last "user leaves the app" hint (home key, recents), epoch milliseconds. */
    public final State<Long> userLeaveHint = new State<>();
    /** The unread count of the conversations the list shows, when it differs from the SDK total. */
    public final State<Integer> visibleConversationUnreadCount = new State<>();
    /** Resumed activities; messages are presented in the app only while one is. */
    public final ForegroundPresentationGate messagePresentation = new ForegroundPresentationGate();

    private final Map<Class<?>, BaseViewModel<?>> vmCache = new ConcurrentHashMap<>();
    private int startedActivities;

    public static BaseApp inst() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ActivityManager.install(this);
        registerActivityLifecycleCallbacks(new ForegroundTracker());
        ThemeManager.apply(this);
        ClientDiagnostics.initialize(this);
        if (BuildConfig.DEBUG) {
            ARouter.openLog();
            ARouter.openDebug();
        }
        ARouter.init(this);
        Realm.init(this);
        AppEndpoints.initialize(this);
    }

    /**
     * Sets the signed-in account (null signs out) and opens that account's Realm, closing the one
     * of the previous account.
     */
    public void setLoginCertificate(LoginCertificate loginCertificate) {
        this.loginCertificate = loginCertificate;
        openRealm(loginCertificate == null ? null : loginCertificate.userID);
    }

    private synchronized void openRealm(String userID) {
        String fileName = TextUtils.isEmpty(userID) || userID.trim().isEmpty()
                ? null : realmFileName(userID);
        Realm current = realm;
        if (current != null && !current.isClosed() && fileName != null
                && fileName.equals(current.getConfiguration().getRealmFileName())) {
            return;
        }
        if (current != null && !current.isClosed()) current.close();
        realm = fileName == null ? null
                : Realm.getInstance(new RealmConfiguration.Builder().name(fileName).build());
    }

    /**
     * One Realm file per account: "open_im_db_", the first 12 bytes of the SHA-256 of the trimmed
     * user ID as hex, ".realm".
     */
    private static String realmFileName(String userID) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(userID.trim().getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder("open_im_db_");
            for (int i = 0; i < 12; i++) {
                name.append(Character.forDigit((digest[i] >> 4) & 15, 16))
                        .append(Character.forDigit(digest[i] & 15, 16));
            }
            return name.append(".realm").toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Shares a view model with later screens (BaseActivity.bindVMByCache, getVMByCache). */
    public void putVM(BaseViewModel<?> vm) {
        if (vm != null) vmCache.put(vm.getClass(), vm);
    }

    /** The shared view model of the class, or null. */
    public <T> T getVMByCache(Class<T> vmClass) {
        Object vm = vmCache.get(vmClass);
        return vmClass.isInstance(vm) ? vmClass.cast(vm) : null;
    }

    public void removeCacheVM(Class<?> vmClass) {
        vmCache.remove(vmClass);
    }

    /** Removes this model, if it is still the one shared for its class. */
    public void removeCacheVM(BaseViewModel<?> vm) {
        if (vm != null) vmCache.remove(vm.getClass(), vm);
    }

    /** Follows started and resumed activities for isAppBackground and messagePresentation. */
    private final class ForegroundTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityStarted(Activity activity) {
            if (++startedActivities == 1) {
                isAppBackground.setValue(false);
                ClientDiagnostics.foreground(true);
                RecoveryTrace.record("app_foreground", "activity_started", 0);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (startedActivities > 0 && --startedActivities == 0) {
                isAppBackground.setValue(true);
                ClientDiagnostics.foreground(false);
                RecoveryTrace.record("app_background", "activity_stopped", 0);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            messagePresentation.resume(activity);
            OngoingCallCapsuleManager.getInstance().attachActivity(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            messagePresentation.pause(activity);
            OngoingCallCapsuleManager.getInstance().pauseActivity(activity);
            InAppMessageBannerManager.getInstance().pauseActivity(activity);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // An activity destroyed while resumed (no pause seen) must not keep the app in front.
            messagePresentation.pause(activity);
            OngoingCallCapsuleManager.getInstance().destroyActivity(activity);
            InAppMessageBannerManager.getInstance().destroyActivity(activity);
        }
    }
}
