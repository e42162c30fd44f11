/*
 * Picks the first screen at launch and keeps the system splash up until it has done so. The launch
 * intent is read first: a decodable notification route is saved, and a launcher-style intent with
 * NEW_TASK and CLEAR_TOP is recorded as a vendor notification click. When the task already has a
 * screen below, the splash just closes. Otherwise a cached login certificate sends the user to the
 * main screen or to the push route screen. Without one, DeviceAuthManager.tryAutoLogin decides
 * between the main and login screens through its callbacks, and the routed flag lets only the
 * first route start anything.
 */
package io.openim.android.demo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.core.splashscreen.SplashScreen;

import io.openim.android.demo.auth.DeviceAuthManager;
import io.openim.android.demo.push.NotificationRouteStore;
import io.openim.android.demo.ui.login.LoginActivity;
import io.openim.android.demo.ui.main.MainActivity;
import io.openim.android.demo.ui.main.PushRouteActivity;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.im.MessageNotificationRoute;
import io.openim.android.ouicore.vm.UserLogic;

/**
 * App 入口。
 */
public class SplashActivity extends Activity {
    /**
     * False until the first route starts. While false it keeps the splash on screen, and once true
     * it turns later route calls into no-ops.
     */
    private boolean routed;
    /**
     * True only when the launch intent carried a decodable route.
     */
    private boolean exactNotificationRoute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before the duplicate check, so a click that only brings an existing task forward
        // still has its route saved or its vendor click marked.
        exactNotificationRoute = captureNotificationLaunch(getIntent());
        if (isDuplicateLauncherResume()) {
            // The Activity contract still needs super.onCreate before finishing, or the platform
            // throws.
            super.onCreate(savedInstanceState);
            finish();
            overridePendingTransition(0, 0);
            return;
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The splash library must be installed before super.onCreate. The lambda keeps the splash
        // drawn while auto-login is still waiting on the network.
        SplashScreen.installSplashScreen(this).setKeepOnScreenCondition(() -> !routed);
        super.onCreate(savedInstanceState);

        UserLogic userLogic = Easy.find(UserLogic.class);

        LoginCertificate cache = LoginCertificate.getCache(this);
        if (cache != null) {
            BaseApp.inst().setLoginCertificate(cache);
            userLogic.loginCacheUser(null);
            if (exactNotificationRoute) {
                routeNotificationToChat(getIntent());
            } else {
                routeTo(MainActivity.class);
            }
            return;
        }

        // Reached only without a cached certificate. Each of the three callbacks routes somewhere,
        // and routeTo ignores every call after the first.
        DeviceAuthManager.tryAutoLogin(new DeviceAuthManager.AutoLoginCallback() {
            @Override
            public void onSkip() {
                routeTo(LoginActivity.class);
            }

            @Override
            public void onSuccess(LoginCertificate certificate) {
                BaseApp.inst().setLoginCertificate(certificate);
                userLogic.loginCacheUser(null);
                routeTo(MainActivity.class);
            }

            @Override
            public void onFailure(String message) {
                routeTo(LoginActivity.class);
            }
        });
    }

    /**
     * Returns true only for a decodable "aiyu_push" extra, which is saved together with
     * "search_message". A launcher-style vendor click is marked but still returns false, so it is
     * routed like a normal start.
     */
    private boolean captureNotificationLaunch(Intent intent) {
        if (intent == null) {
            return false;
        }
        MessageNotificationRoute route = MessageNotificationRoute.decode(
            intent.getStringExtra("aiyu_push"));
        if (route != null) {
            NotificationRouteStore.saveMessageRoute(this, route,
                intent.getStringExtra("search_message"));
            return true;
        }
        if (isSystemVendorNotificationLaunch(intent)) {
            NotificationRouteStore.markSystemVendorNotificationClick(this);
        }
        return false;
    }

    /**
     * Needs all four parts. For example, a MAIN/LAUNCHER intent with NEW_TASK but without
     * CLEAR_TOP gives false.
     */
    private boolean isSystemVendorNotificationLaunch(Intent intent) {
        int flags = intent.getFlags();
        return Intent.ACTION_MAIN.equals(intent.getAction())
            && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
            && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0
            && (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
    }

    /**
     * Not being task root means another activity sits below in this task, so a launcher intent
     * here only needs to reveal it.
     */
    private boolean isDuplicateLauncherResume() {
        Intent intent = getIntent();
        return !isTaskRoot() && Intent.ACTION_MAIN.equals(intent.getAction())
            && intent.hasCategory(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * Sets the flag before starting the activity, so a late second callback cannot start another
     * screen. Zero animations hide the hop from the splash.
     */
    private void routeTo(Class<?> targetActivity) {
        if (routed) {
            return;
        }
        routed = true;
        startActivity(new Intent(this, targetActivity));
        overridePendingTransition(0, 0);
        finish();
    }

    private void routeNotificationToChat(Intent splashIntent) {
        // Shares the flag with routeTo, so only one of the two ever starts a screen.
        if (routed) {
            return;
        }
        routed = true;
        Intent intent = new Intent(this, PushRouteActivity.class);
        // Copies every splash extra, including "aiyu_push" and "search_message", onto the
        // PushRouteActivity intent. That screen stores the route from them and opens it, so the
        // copy stored above is dropped: a main screen below would open the same chat too.
        if (splashIntent != null && splashIntent.getExtras() != null) {
            intent.putExtras(splashIntent.getExtras());
        }
        NotificationRouteStore.discardPendingChatRoute(this);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }
}
