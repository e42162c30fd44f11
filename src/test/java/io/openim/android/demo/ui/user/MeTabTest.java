package io.openim.android.demo.ui.user;

import static io.openim.android.demo.ui.user.MeSession.usable;
import static io.openim.android.demo.ui.user.MeSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.demo.R;
import io.openim.android.demo.feedback.UserFeedbackActivity;
import io.openim.android.demo.ui.login.LoginActivity;
import io.openim.android.demo.ui.main.EditTextActivity;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.CallHistory;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouiconversation.ui.PortraitQrCaptureActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * The "me" tab: the ID is shown and copied, my QR code shows with it, each entry opens a screen a
 * person can use; and signing out unbinds the device's push token on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest {
    @BeforeClass
    public static void start() {
        MeSession.startServer();
    }

    @AfterClass
    public static void stop() {
        MeSession.stopServer();
    }

    private static FragmentActivity meTab() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        controller.get().setTheme(R.style.Theme_Main);
        FragmentActivity host = controller.setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, PersonalFragment.newInstance()).commitNow();
        return host;
    }

    /** Text is measured as on a device, so that the header's name and ID are known to fit. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void idShownAndCopiedAndMyQrCodeShows() throws Exception {
        ShadowChoreographer.setPaused(true);
        MeSession me = MeSession.signIn("secret-11", "Wanda Moorhead");

        FragmentActivity host = meTab();
        TextView id = host.findViewById(R.id.userIdLy);
        assertTrue(id.getText().toString(), id.getText().toString().contains(me.userID));
        // At 320 dp a 14-character name and the 10-digit ID read whole, the ID on one line.
        TextView name = host.findViewById(R.id.name);
        waitFor(() -> name.getLayout() != null && !host.getWindow().getDecorView().isLayoutRequested());
        assertEquals(0, name.getLayout().getEllipsisCount(0));
        assertEquals(1, id.getLineCount());
        id.performClick();
        ClipboardManager clipboard = (ClipboardManager) BaseApp.inst().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(me.userID, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The QR and scan icons show their words and say them to a screen reader; a touch on the
        // far end of each word opens the scanner, and my QR code.
        TextView scanWord = assertWord(host.findViewById(R.id.scanAction), host.getString(R.string.scan_qr_entry));
        touchFarEnd(scanWord);
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        assertEquals(PortraitQrCaptureActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        touchFarEnd(assertWord(host.findViewById(R.id.qrAction), host.getString(R.string.personal_qr_entry)));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof PersonalQrDialog);
        Dialog qr = ShadowDialog.getLatestDialog();
        TextView publicId = qr.findViewById(R.id.publicId);
        waitFor(() -> publicId.getText().toString().contains(me.userID));
        assertNotNull(((ImageView) qr.findViewById(R.id.qrImage)).getDrawable());
        usable(qr.getWindow().getDecorView());
        qr.dismiss();
    }

    /**
     * Each entry, and the entries of the screens it opens, reach a screen with labelled controls,
     * which its back control closes.
     */
    @Test
    public void eachEntryOpensAScreenAPersonCanUse() throws Exception {
        ShadowChoreographer.setPaused(true);
        MeSession me = MeSession.signIn("secret-12", "Lia");
        MeSession.server.setScopes(me.userID, "auto_reply.manage");
        me.post("account/favorite/add", "{\"item\":{\"id\":\"msg-1\",\"senderID\":\"u-9\",\"senderName\":\"Dan\","
                + "\"contentType\":101,\"message\":{\"clientMsgID\":\"msg-1\",\"contentType\":101,"
                + "\"textElem\":{\"content\":\"hi\"}}}}");
        BaseApp.inst().realm.executeTransaction(realm -> realm.insertOrUpdate(new CallHistory(
                "c1", "u-1", "Ann", "", "audio", true, 0, false, System.currentTimeMillis(), 12)));
        FragmentActivity tab = meTab();
        waitFor(() -> tab.findViewById(R.id.customerServiceTools).isShown());
        usable(tab.getWindow().getDecorView());

        // From (null: the tab), the control tapped, the screen it opens, whether that lists rows.
        Object[][] steps = {
                {null, R.id.profileCard, PersonalInfoActivity.class, false},
                {PersonalInfoActivity.class, R.id.nickNameLy, EditTextActivity.class, false},
                {null, R.id.accountSetting, AccountSettingActivity.class, false},
                {AccountSettingActivity.class, R.id.discoveryPrivacy, DiscoveryPrivacyActivity.class, false},
                {AccountSettingActivity.class, R.id.myReports, ReportListActivity.class, false},
                {null, R.id.deviceManagement, DeviceManagementActivity.class, true},
                {null, R.id.accountSecurity, AccountSecurityActivity.class, false},
                {AccountSecurityActivity.class, R.id.loginPassword, ChangePasswordActivity.class, false},
                {AccountSecurityActivity.class, R.id.loginRecords, LoginRecordsActivity.class, true},
                {AccountSecurityActivity.class, R.id.deactivateEntry, AccountDeactivateActivity.class, false},
                {null, R.id.languageSetting, LanguageSettingActivity.class, false},
                {null, R.id.customerServiceTools, CustomerServiceToolsActivity.class, false},
                {null, R.id.messageNotification, MessageNotificationSettingsActivity.class, false},
                {null, R.id.favoritesLy, FavoriteActivity.class, true},
                {null, R.id.callHistoryLy, CallHistoryActivity.class, true},
                {null, R.id.displaySetting, DisplaySettingsActivity.class, false},
                {null, R.id.aboutLy, AboutUsActivity.class, false},
                {null, R.id.feedbackLy, UserFeedbackActivity.class, false},
        };
        Map<Object, Activity> shown = new HashMap<>();
        for (Object[] step : steps) {
            Activity from = step[0] == null ? tab : shown.get(step[0]);
            from.findViewById((int) step[1]).performClick();
            Intent intent = shadowOf(from).getNextStartedActivity();
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) step[2];
            assertEquals(type.getName(), intent.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(type, intent).setup().get();
            shown.put(type, screen);
            if ((boolean) step[3]) {
                RecyclerView list = rows(screen.getWindow().getDecorView());
                waitFor(() -> list.getChildCount() > 0);
            }
            if (type == FavoriteActivity.class) {
                // "Remove from favorites" reads whole: one line within its button, inside its row.
                TextView remove = rows(screen.getWindow().getDecorView()).getChildAt(0).findViewById(R.id.remove);
                assertEquals(1, remove.getLineCount());
                assertTrue(remove.getLayout().getLineWidth(0)
                        <= remove.getWidth() - remove.getTotalPaddingLeft() - remove.getTotalPaddingRight());
                assertTrue(remove.getRight() <= ((View) remove.getParent()).getWidth());
            }
            usable(screen.getWindow().getDecorView());
        }
        // Each screen but the feedback one (drawn in code, left by the system back) closes from
        // the back control in its header.
        for (Activity screen : shown.values()) {
            if (screen instanceof UserFeedbackActivity) continue;
            View back = screen.findViewById(R.id.back);
            assertTrue(screen.getClass().getSimpleName(), back != null && back.isShown());
            back.performClick();
            assertTrue(screen.getClass().getSimpleName(), screen.isFinishing());
        }
    }

    @Test
    public void signingOutRemovesTheDevicesPushToken() throws Exception {
        MeSession me = MeSession.signIn("secret-13", "Ola");
        // What the push sync uploads for this device once its vendor hands over a token.
        String answer = MeSession.post("third/fcm_update_token", "{\"platformID\":2,\"fcmToken\":\"xiaomi:reg-1\","
                + "\"account\":\"" + me.userID + "\",\"expireTime\":7776000}", BaseApp.inst().loginCertificate.imToken);
        assertEquals(answer, 0, MeSession.errCode(answer));
        assertEquals("xiaomi:reg-1", MeSession.server.pushToken(me.userID));

        IMUtil.logout(null, LoginActivity.class);
        waitFor(() -> BaseApp.inst().loginCertificate == null);
        assertNull(MeSession.server.pushToken(me.userID));
    }

    /** An icon-only control says its word as its description and shows it beside itself: the word. */
    private static TextView assertWord(View control, String word) {
        assertEquals(word, control.getContentDescription());
        return MeSession.shownWord(control, word);
    }

    /** A finger down and up on the far (right) end of a word's text. */
    private static void touchFarEnd(TextView word) {
        int[] at = new int[2];
        word.getLocationInWindow(at);
        float x = at[0] + word.getCompoundPaddingLeft() + word.getLayout().getLineRight(0) - 1;
        float y = at[1] + word.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        word.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        word.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static RecyclerView rows(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = rows(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
