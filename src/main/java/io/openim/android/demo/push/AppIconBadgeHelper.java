/*
 * Keeps the launcher icon badge in step with the unread count through a single
 * DesktopBadgeCoordinator that initialize creates once. The coordinator gets a runtime that
 * applies counts with ShortcutBadger, stores values in the "desktop_badge_v1" preferences,
 * schedules work 250 ms later on the UI handler and posts the count to the server's set_app_badge
 * endpoint. OwnerVisibleUnreadService feeds counts into a sink that refreshes the account and then
 * completes the coordinator session on the UI thread. Before initialize, accountChanged and
 * foreground do nothing and clear removes the badge directly.
 */
package io.openim.android.demo.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alibaba.fastjson2.JSON;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.im.DesktopBadgeCoordinator;
import io.openim.android.ouicore.im.OwnerVisibleUnreadService;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.utils.Common;
import io.openim.android.ouicore.utils.Constants;

import java.util.UUID;
import java.util.function.Consumer;

import me.leolin.shortcutbadger.ShortcutBadger;

public final class AppIconBadgeHelper {
    /**
     * Null until initialize runs. Every other entry point checks it, so a second initialize call
     * is a no-op.
     */
    private static DesktopBadgeCoordinator coordinator;

    private AppIconBadgeHelper() {
    }

    public static void initialize(Context context) {
        if (coordinator != null) return;
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences("desktop_badge_v1", Context.MODE_PRIVATE);
        coordinator = new DesktopBadgeCoordinator(new DesktopBadgeCoordinator.Runtime() {
            public boolean apply(int count) {
                try {
                    // A launcher that throws while applying the badge is treated the same as one
                    // that rejects the count.
                    boolean accepted = ShortcutBadger.applyCount(app, count);
                    Log.i("DesktopBadge", "local count=" + count + " accepted=" + accepted);
                    return accepted;
                } catch (Exception e) {
                    return false;
                }
            }

            public Integer restore(String key) {
                // An absent key yields null rather than a number. The -1 default is never returned
                // because contains is checked first.
                return prefs.contains(key) ? Integer.valueOf(prefs.getInt(key, -1)) : null;
            }

            public void save(String key, int value) {
                prefs.edit().putInt(key, value).apply();
            }

            public void schedule(Runnable runnable) {
                Common.UIHandler.postDelayed(runnable, 250L);
            }

            public void cancel(Runnable runnable) {
                Common.UIHandler.removeCallbacks(runnable);
            }

            public void sync(String user, String token, int count, Consumer<Boolean> callback) {
                // Trailing slashes on the base are stripped, so a base ending in "/im//" gives
                // "/im/third/set_app_badge".
                String url = Constants.getImApiUrl().replaceAll("/+$", "") + "/third/set_app_badge";
                N.APIWithoutReplay(OwnerVisibleUnreadService.Api.class)
                        .count(url, token, UUID.randomUUID().toString(), new Parameter()
                                .add("userID", user).add("appUnreadCount", count).buildJsonBody())
                        .map(body -> {
                            try {
                                // Success requires errCode to be the integer 0. A missing or
                                // non-integer code, or any request error, reports false, and the
                                // body is closed even if parsing throws.
                                Object code = JSON.parseObject(body.string()).get("errCode");
                                return code instanceof Integer && (Integer) code == 0;
                            } finally {
                                body.close();
                            }
                        })
                        .compose(N.IOMain())
                        .subscribe(callback::accept, error -> callback.accept(false));
            }
        });
        // Seeds the coordinator with whatever login is present at start-up.
        accountChanged(app);
        OwnerVisibleUnreadService.getInstance().setPresentationSink((user, token, count, current) -> {
            // The session is taken when the count arrives. It is completed on the UI thread only
            // if the count is still current and the login still matches both user and token.
            // The coordinator follows the signed-in account first (nothing else tells it of a
            // sign-in; sign-out clears it through clear()).
            accountChanged(app);
            DesktopBadgeCoordinator.Session session = coordinator.currentSession();
            Common.UIHandler.post(() -> {
                LoginCertificate certificate = BaseApp.inst().loginCertificate;
                if (current.getAsBoolean()
                        && certificate != null
                        && user.equals(certificate.userID)
                        && token.equals(certificate.imToken)) {
                    coordinator.complete(session, count, current);
                }
            });
        });
    }

    public static void accountChanged(Context context) {
        if (coordinator == null) return;
        // No certificate maps to empty user and token, the same account state that clear sets.
        LoginCertificate certificate = BaseApp.inst().loginCertificate;
        coordinator.account(
                certificate == null ? "" : certificate.userID,
                certificate == null ? "" : certificate.imToken
        );
    }

    public static void foreground() {
        if (coordinator != null) coordinator.reapplyLocal();
    }

    public static void clear(Context context) {
        // With a coordinator, clearing is expressed as switching to an empty account. Without one,
        // the badge is removed directly and any failure is ignored.
        if (coordinator != null) coordinator.account("", "");
        else try { ShortcutBadger.removeCount(context.getApplicationContext()); } catch (Exception ignored) {}
    }
}
