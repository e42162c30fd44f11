package io.openim.android.demo.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.openim.android.demo.ui.user.LanguageSettingActivity;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LoginCertificate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

/** A message pushed while another screen is open shows as a banner on that screen, not a notice. */
@RunWith(RobolectricTestRunner.class)
public class InAppBannerTest {
    @After
    public void signOut() {
        BaseApp.inst().setLoginCertificate(null);
    }

    @Test
    public void aMessageArrivingOnAnotherScreenShowsTheBanner() {
        ShadowChoreographer.setPaused(true);
        ShadowBuild.setManufacturer("Google");
        LoginCertificate certificate = new LoginCertificate();
        certificate.userID = "me";
        certificate.chatToken = "token";
        BaseApp.inst().setLoginCertificate(certificate);
        Activity screen = Robolectric.buildActivity(LanguageSettingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertTrue(AndroidPushMessageRouter.handleFcmPayload(screen,
                PushNotificationTest.messagePush("c-banner-1", "see you at noon"), true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        ViewGroup content = screen.findViewById(android.R.id.content);
        assertTrue("banner text on the open screen", shows(content, "see you at noon"));
        assertEquals(0, shadowOf(screen.getSystemService(NotificationManager.class))
                .getAllNotifications().size());
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
