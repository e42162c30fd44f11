package io.openim.android.demo.ui.user;

import static io.openim.android.demo.ui.user.MeSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import io.openim.android.demo.R;
import io.openim.android.demo.feedback.UserFeedback;
import io.openim.android.demo.feedback.UserFeedbackActivity;
import io.openim.android.ouicore.LayoutCheck;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.stub.server.ImRoutes;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.Predicate;

/** Feedback from the "me" tab: written with a screenshot, sent through the outbox, seen in history. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedbackTest {
    private static final String DETAILS = "Messages arrive late after the phone wakes up";

    @BeforeClass
    public static void start() {
        MeSession.startServer();
    }

    /**
     * A device runs one Application per process; here each test makes a new one, while the outbox
     * stays the first one's, so the next test's Application starts its own.
     */
    @After
    public void forgetOutbox() {
        ReflectionHelpers.setStaticField(UserFeedback.Outbox.class, "instance", null);
    }

    @AfterClass
    public static void stop() {
        MeSession.stopServer();
    }

    @Test
    public void feedbackWithScreenshotIsSentAndShownInHistory() throws Exception {
        ShadowChoreographer.setPaused(true);
        MeSession me = MeSession.signIn("secret-21", "Fay");

        ActivityController<FragmentActivity> tabHost = Robolectric.buildActivity(FragmentActivity.class);
        tabHost.get().setTheme(R.style.Theme_Main);
        FragmentActivity host = tabHost.setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, PersonalFragment.newInstance()).commitNow();
        host.findViewById(R.id.feedbackLy).performClick();
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(UserFeedbackActivity.class.getName(), opened.getComponent().getClassName());
        UserFeedbackActivity screen = Robolectric.buildActivity(UserFeedbackActivity.class, opened).setup().get();

        EditText details = (EditText) find(screen, v -> v instanceof EditText
                && "请详细描述问题现象、出现频率、复现步骤".contentEquals(((EditText) v).getHint()));
        details.setText(DETAILS);
        ((View) find(screen, text("添加图片")).getParent()).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(screenshot())));
        waitFor(() -> find(screen, v -> v.getContentDescription() != null
                && "移除截图 1".contentEquals(v.getContentDescription())) != null);

        find(screen, text("提交反馈")).performClick();
        // The outbox creates the ticket, then uploads the screenshot to it.
        waitFor(() -> {
            try {
                return me.post("feedback/mine", "{}").contains("\"evidence\":[{");
            } catch (Exception e) {
                return false;
            }
        });
        String mine = me.post("feedback/mine", "{}");
        assertTrue(mine, mine.contains(DETAILS) && mine.contains("\"contentType\":\"image/jpeg\""));

        // The history page refreshes itself every 10 s and then lists the ticket.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // A card drawn while a load is running takes no tap.
        waitFor(() -> find(screen, text(DETAILS)) != null
                && ((View) find(screen, text(DETAILS)).getParent()).isEnabled());
        LayoutCheck.assertReadable((TextView) find(screen, text(DETAILS)));
        ((View) find(screen, text(DETAILS)).getParent()).performClick();
        waitFor(() -> find(screen, text("查看截图 1")) != null);
        assertNotNull(find(screen, text("截图材料")));
    }

    @Test
    public void anExitAfterSignInIsInTheAboutLogUploadWithoutOpeningFeedback() throws Exception {
        ShadowChoreographer.setPaused(true);
        MeSession me = MeSession.signIn("secret-22", "Abe");
        OpenIMClient.getInstance().login(new OnBase<String>() {
        }, me.userID, BaseApp.inst().loginCertificate.imToken);
        waitFor(() -> OpenIMClient.getInstance().getLoginStatus() == 3);
        ActivityController<FragmentActivity> tabHost = Robolectric.buildActivity(FragmentActivity.class);
        tabHost.get().setTheme(R.style.Theme_Main);
        FragmentActivity host = tabHost.setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, PersonalFragment.newInstance()).commitNow();
        // The system records an ANR of the app's process, after the "me" tab has shown.
        shadowOf((ActivityManager) host.getSystemService(Context.ACTIVITY_SERVICE)).addApplicationExitInfo(
                ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setProcessName(host.getPackageName())
                        .setReason(ApplicationExitInfo.REASON_ANR).setTimestamp(System.currentTimeMillis()).build());
        Thread.sleep(10); // the upload comes later

        host.findViewById(R.id.aboutLy).performClick();
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        about.findViewById(R.id.uploadLog).performClick();
        waitFor(() -> ImRoutes.uploadedLogEx(me.userID) != null);
        String uploaded = ImRoutes.uploadedLogEx(me.userID);
        assertTrue(uploaded, uploaded.contains("\"kind\":\"process_exit\""));
    }

    /** A small PNG in the app's cache, as a document picker hands it over. */
    private static File screenshot() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 120, 220));
        File file = new File(BaseApp.inst().getCacheDir(), "screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        return file;
    }

    private static Predicate<View> text(String value) {
        return v -> v instanceof TextView && value.contentEquals(((TextView) v).getText());
    }

    private static View find(Activity activity, Predicate<View> match) {
        return find(activity.getWindow().getDecorView(), match);
    }

    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }
}
