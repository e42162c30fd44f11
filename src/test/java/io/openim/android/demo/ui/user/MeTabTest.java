package io.openim.android.demo.ui.user;

import static io.openim.android.demo.ui.user.MeSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import io.openim.android.demo.R;
import io.openim.android.ouicore.base.BaseApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/** The "me" tab: the ID is shown and copied, and my QR code shows with it. */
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

    @Test
    public void idShownAndCopiedAndMyQrCodeShows() throws Exception {
        ShadowChoreographer.setPaused(true);
        MeSession me = MeSession.signIn("secret-11", "Max");

        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        controller.get().setTheme(R.style.Theme_Main);
        FragmentActivity host = controller.setup().get();
        PersonalFragment tab = PersonalFragment.newInstance();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();

        TextView id = host.findViewById(R.id.userIdLy);
        assertTrue(id.getText().toString(), id.getText().toString().contains(me.userID));
        id.performClick();
        ClipboardManager clipboard = (ClipboardManager) BaseApp.inst().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(me.userID, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        host.findViewById(R.id.qrAction).performClick();
        Dialog qr = ShadowDialog.getLatestDialog();
        assertTrue(qr instanceof PersonalQrDialog);
        TextView publicId = qr.findViewById(R.id.publicId);
        waitFor(() -> publicId.getText().toString().contains(me.userID));
        assertNotNull(((ImageView) qr.findViewById(R.id.qrImage)).getDrawable());
        qr.dismiss();
    }
}
