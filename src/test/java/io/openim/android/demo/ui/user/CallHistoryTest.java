package io.openim.android.demo.ui.user;

import static io.openim.android.demo.ui.user.MeSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.demo.R;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.CallHistory;
import io.openim.android.ouicore.widget.CommonDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The call history's "missed" tab shows missed calls only, and "clear" there clears only those;
 * its back control closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest {
    @BeforeClass
    public static void start() {
        MeSession.startServer();
    }

    @AfterClass
    public static void stop() {
        MeSession.stopServer();
    }

    @Test
    public void clearingTheMissedTabKeepsTheOtherCalls() throws Exception {
        MeSession.signIn("secret-11", "Lena");
        long now = System.currentTimeMillis();
        BaseApp.inst().realm.executeTransaction(realm -> {
            realm.insertOrUpdate(new CallHistory("c1", "u-1", "Ann", "", "audio", true, 0, false, now - 3000, 12));
            realm.insertOrUpdate(new CallHistory("c2", "u-2", "Bo", "", "audio", false, 0, true, now - 2000, 0));
            realm.insertOrUpdate(new CallHistory("c3", "u-3", "Cy", "", "video", false, 5, true, now - 1000, 0));
        });
        CallHistoryActivity page = Robolectric.buildActivity(CallHistoryActivity.class).setup().get();
        RecyclerView list = page.findViewById(R.id.content);
        waitFor(() -> list.getAdapter().getItemCount() == 3);

        page.findViewById(R.id.ontAnswerCall).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        page.findViewById(R.id.action).performClick();
        ((CommonDialog) ShadowDialog.getLatestDialog()).getMainView().confirm.performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 0);

        page.findViewById(R.id.allCall).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, BaseApp.inst().realm.where(CallHistory.class).findAll().size());

        // The header's back control shows and closes the screen.
        View back = page.findViewById(R.id.back);
        assertTrue(back.isShown());
        back.performClick();
        assertTrue(page.isFinishing());
    }
}
