package io.openim.android.demo.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import io.openim.android.demo.ui.user.LanguageSettingActivity;
import io.openim.android.demo.ui.main.SignedIn;
import io.openim.android.ouicore.LayoutCheck;
import io.openim.android.ouicore.R;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LoginCertificate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

/** A message pushed while another screen is open shows as a banner on that screen, not a notice. */
@RunWith(RobolectricTestRunner.class)
public class InAppBannerTest {
    @After
    public void signOut() {
        BaseApp.inst().setLoginCertificate(null);
    }

    @Test
    public void aMessageArrivingOnAnotherScreenShowsTheBanner() throws Exception {
        Activity screen = signedInOnAnotherScreen();

        PushTestSupport.deliverFcm(screen,
                PushNotificationTest.messagePush("c-banner-1", "see you at noon"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        ViewGroup content = screen.findViewById(android.R.id.content);
        assertTrue("banner text on the open screen", shows(content, "see you at noon"));
        assertEquals(0, shadowOf(screen.getSystemService(NotificationManager.class))
                .getAllNotifications().size());

        // Its reply opens a composer whose send shows its word, faded with it until there is text.
        content.findViewById(R.id.inAppMessageReply).performClick();
        Dialog reply = ShadowDialog.getLatestDialog();
        View send = reply.findViewById(R.id.inAppReplySend);
        View sendWithWord = (View) send.getParent();
        assertEquals(screen.getString(R.string.send), send.getContentDescription());
        assertTrue("the send's word", shows(sendWithWord, screen.getString(R.string.send)));
        assertEquals(0.4f, sendWithWord.getAlpha(), 0.01f);
        LayoutCheck.assertUsable(SignedIn.laidOut(reply.getWindow().getDecorView()));
        ((EditText) reply.findViewById(R.id.inAppReplyInput)).setText("on my way");
        assertEquals(1f, sendWithWord.getAlpha(), 0.01f);
        reply.dismiss();
    }

    @Test
    public void aSecondMessageDuringTheSlideInShowsTheBannerInPlace() throws Exception {
        Activity screen = signedInOnAnotherScreen();

        PushTestSupport.deliverFcm(screen, PushNotificationTest.messagePush("c-banner-2", "first from alice"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Omar's message 100 ms on, while Alice's banner still slides in.
        Map<String, String> omar = PushNotificationTest.messagePush("c-banner-3", "then omar");
        omar.put("title", "Omar");
        omar.put("payload", omar.get("payload").replace("alice", "omar"));
        PushTestSupport.deliverFcm(screen, omar);
        // Frame by frame, as the screen draws them, for a second.
        for (int frame = 0; frame < 60; frame++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));

        ViewGroup content = screen.findViewById(android.R.id.content);
        View banner = content.getChildAt(content.getChildCount() - 1);
        assertTrue("banner text", shows(banner, "then omar"));
        assertEquals(0f, banner.getTranslationY(), 0.5f);
        assertEquals(1f, banner.getAlpha(), 0.01f);
    }

    /** Signed in, with the language screen open (a Google phone, frames stepped by the test). */
    private static Activity signedInOnAnotherScreen() {
        ShadowChoreographer.setPaused(true);
        ShadowBuild.setManufacturer("Google");
        LoginCertificate certificate = new LoginCertificate();
        certificate.userID = "me";
        certificate.chatToken = "token";
        BaseApp.inst().setLoginCertificate(certificate);
        Activity screen = Robolectric.buildActivity(LanguageSettingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return screen;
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
