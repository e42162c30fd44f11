package io.openim.android.ouiconversation.ui.fragment;

import static io.openim.android.demo.ui.main.SignedIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import io.openim.android.demo.ui.main.MainActivity;
import io.openim.android.demo.ui.main.SignedIn;
import io.openim.android.demo.ui.main.SignedInTest;
import io.openim.android.demo.ui.person.AddConversActivity;
import io.openim.android.ouicontact.ContactsKit;
import io.openim.android.ouiconversation.R;
import io.openim.android.ouiconversation.ui.PortraitQrCaptureActivity;
import io.openim.android.ouicore.LayoutCheck;
import io.openim.android.ouigroup.ui.CreateGroupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The conversation list's "+" menu. Alone in its class: ARouter keeps the Application of the first
 * test of its JVM and starts the screens from it.
 */
@RunWith(RobolectricTestRunner.class)
public class AddMenuTest extends SignedInTest {
    @Test
    public void showsItsThreeEntriesAndEachOpensItsScreen() throws Exception {
        SignedIn.as(server, "plus_amy", "Amy");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AtomicReference<View> list = new AtomicReference<>();
        waitFor(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof ConversationListFragment) list.set(f.getView());
            }
            return list.get() != null;
        });
        // The "+" shows its word.
        View word = ContactsKit.withText((View) list.get().findViewById(R.id.addFriend).getParent(),
                activity.getString(R.string.accessibility_add));
        assertTrue(word != null && word.isShown());
        int[] entries = {R.id.addFriend, R.id.createGroup, R.id.scanQr};
        Class<?>[] screens = {AddConversActivity.class, CreateGroupActivity.class,
                PortraitQrCaptureActivity.class};
        int[] labels = {R.string.add_friend, R.string.create_channel, R.string.scan_qr_entry};
        for (int i = 0; i < entries.length; i++) {
            list.get().findViewById(R.id.addFriend).performClick();
            PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(menu.isShowing());
            LayoutCheck.assertUsable(SignedIn.laidOut(menu.getContentView()));
            ViewGroup entry = menu.getContentView().findViewById(entries[i]);
            assertEquals(activity.getString(labels[i]), ((TextView) entry.getChildAt(1)).getText().toString());
            menu.getContentView().findViewById(entries[i]).performClick();
            assertFalse(menu.isShowing());
            // The screen opens (past the notification permission request the main screen makes).
            AtomicReference<Intent> started = new AtomicReference<>();
            waitFor(() -> {
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null && next.getComponent() != null) started.set(next);
                return started.get() != null;
            });
            assertEquals(screens[i].getName(), started.get().getComponent().getClassName());
        }
    }
}
