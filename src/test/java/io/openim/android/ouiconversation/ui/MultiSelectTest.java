package io.openim.android.ouiconversation.ui;

import static io.openim.android.ouiconversation.ui.ChatHarness.shown;
import static io.openim.android.ouiconversation.ui.ChatHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.ouiconversation.R;
import io.openim.android.ouiconversation.ui.fragment.ConversationListFragment;
import io.openim.android.ouicore.LayoutCheck;
import io.openim.stub.server.ImRoutes;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;

/** Ticking several messages of the chat and acting on them from the bar under the list. */
@RunWith(RobolectricTestRunner.class)
public class MultiSelectTest {
    private ChatHarness chat;

    @BeforeClass
    public static void startServer() {
        ChatHarness.startServer();
    }

    @AfterClass
    public static void stopServer() {
        ChatHarness.stopServer();
    }

    @Before
    public void signIn() throws Exception {
        chat = new ChatHarness();
    }

    @After
    public void signOut() {
        chat.signOut();
    }

    @Test
    public void deletedMessagesLeaveTheChatAndTheServerCopy() throws Exception {
        ChatActivity activity = chatWith("first note", "second note", "keep me");
        tick(activity, "first note", "second note");
        assertEquals("2 selected", ((TextView) activity.findViewById(R.id.multiSelectTitle)).getText().toString());
        activity.findViewById(R.id.delete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.deleteDialogConfirm).performClick();
        waitFor(() -> !shown(activity).contains("note") && shown(activity).contains("keep me"));
        assertEquals(View.GONE, activity.findViewById(R.id.choiceMenu).getVisibility());
        String mine = ChatHarness.post(chat.me, "msg/history",
                "{\"conversationID\":\"" + chat.conversationID() + "\",\"count\":50}");
        assertTrue(mine, mine.contains("keep me") && !mine.contains("first note") && !mine.contains("second note"));
    }

    @Test
    public void forwardedMessagesArriveInThePickedChat() throws Exception {
        String other = "chat_other_" + chat.me;
        ImRoutes.ensureUser(other, "Tess", null);
        ImRoutes.makeFriends(chat.me, other);
        ImRoutes.sendText(other, chat.me, null, "hi from tess");
        ChatActivity activity = chatWith("alpha plan", "beta plan");
        tick(activity, "alpha plan", "beta plan");
        activity.findViewById(R.id.forward).performClick();
        waitFor(() -> pickerRow(activity, "Tess") != null);
        // The picker is an opaque sheet over the whole chat, with a readable title, and a tap on
        // the chat's "Cancel" beneath it stays on the picker.
        View sheet = picker(activity).getView();
        View chatScreen = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(PixelFormat.OPAQUE, sheet.getBackground().getOpacity());
        assertTrue(sheet.getWidth() >= chatScreen.getWidth() && sheet.getHeight() >= chatScreen.getHeight());
        LayoutCheck.assertReadable(sheet.findViewById(R.id.headerTitle));
        int[] at = new int[2];
        View cancel = activity.findViewById(R.id.cancel);
        cancel.getLocationInWindow(at);
        tapAt(activity, at[0] + cancel.getWidth() / 2f, at[1] + cancel.getHeight() / 2f);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.choiceMenu).getVisibility());

        // Picking the chat asks first; Cancel sends nothing and the picker stays.
        pickerRow(activity, "Tess").performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ChatHarness.shownIn(ask.findViewById(R.id.confirmDialogMessage)).contains("Tess"));
        ask.findViewById(R.id.confirmDialogCancel).performClick();
        pickerRow(activity, "Tess").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmDialogConfirm).performClick();
        String conversation = "si_" + (chat.me.compareTo(other) <= 0 ? chat.me + "_" + other : other + "_" + chat.me);
        String[] theirs = new String[1];
        waitFor(() -> {
            theirs[0] = ChatHarness.post(other, "msg/history", "{\"conversationID\":\"" + conversation + "\",\"count\":50}");
            return theirs[0].contains("alpha plan") && theirs[0].contains("beta plan");
        });
        // They arrive once, in the chat's order.
        assertTrue(theirs[0], theirs[0].indexOf("alpha plan") < theirs[0].indexOf("beta plan"));
        assertEquals(theirs[0], theirs[0].indexOf("alpha plan"), theirs[0].lastIndexOf("alpha plan"));
    }

    @Test
    public void smartCopyOffersTheLinksAddressesAndNumbersOfTheTickedTexts() throws Exception {
        ChatActivity activity = chatWith("mail ana@example.org today", "call +44 20 7946 0958 or see example.com/menu");
        tick(activity, "mail ana@example.org", "call +44");
        activity.findViewById(R.id.smartCopy).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String items = ChatHarness.shownIn(dialog.findViewById(R.id.smartCopyItems));
        assertEquals("ana@example.org +44 20 7946 0958 example.com/menu ", items);
        dialog.findViewById(R.id.smartCopyAll).performClick();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("ana@example.org\n+44 20 7946 0958\nexample.com/menu",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** The chat with the peer once the peer's texts show in it. */
    private ChatActivity chatWith(String... texts) throws Exception {
        for (String text : texts) chat.peerSends(text);
        ChatActivity activity = chat.openSingleChat(texts.length).get();
        waitFor(() -> shown(activity).contains(texts[texts.length - 1]) && shown(activity).contains(texts[0]));
        return activity;
    }

    /** Ticks the first message through the long-press menu's "Select", then the others by long-pressing them. */
    private static void tick(ChatActivity activity, String first, String... more) throws Exception {
        assertTrue(row(activity, first).performLongClick());
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        String select = activity.getString(io.openim.android.ouicore.R.string.multiple_choice);
        for (int i = 0; i < menu.size(); i++) {
            if (select.contentEquals(menu.getItem(i).getTitle())) menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
        }
        waitFor(() -> activity.findViewById(R.id.choiceMenu).getVisibility() == View.VISIBLE);
        for (String text : more) assertTrue(row(activity, text).performLongClick());
        waitFor(() -> true);
    }

    private static View row(ChatActivity activity, String text) {
        String[] rows = shown(activity).split("\\|");
        for (int i = 0; i < rows.length; i++) {
            if (rows[i].contains(text)) return ((RecyclerView) activity.findViewById(R.id.recyclerView)).getChildAt(i);
        }
        throw new AssertionError("no row shows " + text);
    }

    private static void tapAt(ChatActivity activity, float x, float y) {
        long now = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The forward picker over the chat. */
    private static Fragment picker(ChatActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConversationListFragment && f.getView() != null) return f;
        }
        return null;
    }

    /** The forward picker's row showing name, once the picker lists it. */
    private static View pickerRow(ChatActivity activity, String name) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof ConversationListFragment) || f.getView() == null) continue;
            RecyclerView list = f.getView().findViewById(R.id.recyclerView);
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (ChatHarness.shownIn(list.getChildAt(i)).contains(name)) return list.getChildAt(i);
            }
        }
        return null;
    }
}
