package io.openim.android.demo.ui.user;

import static io.openim.android.demo.ui.user.MeSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.demo.R;
import io.openim.android.ouicore.widget.CommonDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/** Devices, opened from the "me" tab: another signed-in device is signed out and its token refused. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSignOutTest {
    @BeforeClass
    public static void start() {
        MeSession.startServer();
    }

    @AfterClass
    public static void stop() {
        MeSession.stopServer();
    }

    @Test
    public void signingOutTheOtherDeviceEndsItsToken() throws Exception {
        ShadowChoreographer.setPaused(true);
        MeSession me = MeSession.signIn("secret-31", "Dora");
        String otherToken = MeSession.field(me.login("secret-31"), "chatToken");
        assertEquals(0, MeSession.errCode(MeSession.post("account/device/list", "{}", otherToken)));

        ActivityController<FragmentActivity> tabHost = Robolectric.buildActivity(FragmentActivity.class);
        tabHost.get().setTheme(R.style.Theme_Main);
        FragmentActivity host = tabHost.setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, PersonalFragment.newInstance()).commitNow();
        host.findViewById(R.id.deviceManagement).performClick();
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(DeviceManagementActivity.class.getName(), opened.getComponent().getClassName());
        DeviceManagementActivity screen = Robolectric.buildActivity(DeviceManagementActivity.class, opened)
                .setup().get();

        RecyclerView list = screen.findViewById(R.id.recyclerView);
        waitFor(() -> list.getChildCount() == 2);
        View kick = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View button = list.getChildAt(i).findViewById(R.id.kick);
            if (button.getVisibility() == View.VISIBLE) kick = button;
        }
        kick.performClick();
        CommonDialog confirm = (CommonDialog) ShadowDialog.getLatestDialog();
        confirm.getMainView().confirm.performClick();

        waitFor(() -> list.getChildCount() == 1);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.currentTag).getVisibility());
        assertNotEquals("the signed-out token must be refused", 0,
                MeSession.errCode(MeSession.post("account/device/list", "{}", otherToken)));
        assertEquals(0, MeSession.errCode(me.post("account/device/list", "{}")));
    }
}
