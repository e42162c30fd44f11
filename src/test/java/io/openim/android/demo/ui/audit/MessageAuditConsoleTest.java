package io.openim.android.demo.ui.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.ouicore.im.IM;
import io.openim.android.ouicore.im.OwnerVisibleUnreadService;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.stub.server.ImRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The reviewer's console: conversations between pairs of users, paged, marked and pinned, and a
 * pair's conversation, where the reviewer sends as one of them.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageAuditConsoleTest {
    private AuditRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new AuditRig("message_audit.read", "message_audit.mark", "message_audit.pin",
                "message_audit.conversation_marks.list", "message_audit.proxy_send.card",
                "message_audit.proxy_send.video");
    }

    @After
    public void tearDown() {
        OpenIMClient.getInstance().logout(null);
        rig.stop();
    }

    @Test
    public void theConsoleListsEveryPairAndPagesThroughThem() throws Exception {
        String alice = rig.server.addUser("alice", "secret-1", "Alice");
        for (int i = 0; i < 60; i++) {
            String peer = rig.server.addUser("peer" + i, "secret-1", "Peer " + i);
            ImRoutes.sendText(alice, peer, null, "hello " + i);
        }
        MessageAuditFragment console = rig.console();
        RecyclerView list = AuditRig.list(console);
        AuditRig.waitFor(() -> list.getAdapter().getItemCount() >= 50);
        assertEquals(50, list.getAdapter().getItemCount());
        list.scrollToPosition(49);
        AuditRig.waitFor(() -> list.getAdapter().getItemCount() == 60);
    }

    @Test
    public void aLongPressMarksThenPinsTheConversation() throws Exception {
        String alice = rig.server.addUser("alice", "secret-1", "Alice");
        String bob = rig.server.addUser("bob", "secret-1", "Bob");
        ImRoutes.sendText(alice, bob, null, "hi Bob");
        // Pinning keeps the conversation under a user the reviewer marked.
        rig.post("customer_service/message_audit/marks/upsert",
                "{\"userID\":\"" + alice + "\",\"marked\":true}");
        MessageAuditFragment console = rig.console();
        RecyclerView list = AuditRig.list(console);
        AuditRig.waitFor(() -> list.getAdapter().getItemCount() == 1
                && list.findViewHolderForAdapterPosition(0) != null);

        action(list, io.openim.android.demo.R.id.markAction);
        AuditRig.waitFor(() -> row(rig).contains("\"marked\":true"));

        action(list, io.openim.android.demo.R.id.pinAction);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(io.openim.android.demo.R.id.confirm).performClick();
        AuditRig.waitFor(() -> row(rig).contains("\"pinnedForUserIDs\":[\"" + alice + "\"]"));
    }

    @Test
    public void aNicknameOrAMessageTextFindsTheirPair() throws Exception {
        String alice = rig.server.addUser("alice", "secret-1", "Alice");
        String bob = rig.server.addUser("bob", "secret-1", "Bob");
        String carol = rig.server.addUser("carol", "secret-1", "Carol");
        ImRoutes.sendText(alice, bob, null, "lunch at noon");
        ImRoutes.sendText(carol, alice, null, "hello");
        MessageAuditFragment console = rig.console();
        RecyclerView list = AuditRig.list(console);
        AuditRig.waitFor(() -> list.getAdapter().getItemCount() == 2);
        android.widget.EditText search = console.requireView().findViewById(io.openim.android.demo.R.id.searchInput);

        search.setText("carol");
        console.requireView().findViewById(io.openim.android.demo.R.id.searchButton).performClick();
        AuditRig.waitFor(() -> list.getAdapter().getItemCount() == 1 && AuditRig.find(list, "Carol") != null);
        search.setText("noon");
        console.requireView().findViewById(io.openim.android.demo.R.id.searchButton).performClick();
        AuditRig.waitFor(() -> list.getAdapter().getItemCount() == 1 && AuditRig.find(list, "Bob") != null);
    }

    /** Long-presses the first row and taps one action of the menu that opens. */
    private static void action(RecyclerView list, int actionID) throws Exception {
        AuditRig.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        assertTrue(list.findViewHolderForAdapterPosition(0).itemView.performLongClick());
        PopupWindow menu = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View item = menu.getContentView().findViewById(actionID);
        assertEquals(View.VISIBLE, item.getVisibility());
        AuditRig.waitFor(item::isEnabled);
        item.performClick();
    }

    /** The console's one row as the server now reports it to the reviewer. */
    private static String row(AuditRig rig) {
        try {
            return rig.post("customer_service/message_audit/conversations", "{\"limit\":20}").replace(" ", "");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aMessageBetweenTwoUsersReachesTheOpenConsoleThroughTheStream() throws Exception {
        String alice = rig.server.addUser("alice", "secret-1", "Alice");
        String bob = rig.server.addUser("bob", "secret-1", "Bob");
        String carol = rig.server.addUser("carol", "secret-1", "Carol");
        ImRoutes.sendText(alice, bob, null, "first");
        MessageAuditFragment console = rig.console();
        RecyclerView list = AuditRig.list(console);
        AuditRig.waitFor(() -> list.getAdapter().getItemCount() == 1);

        ImRoutes.sendText(carol, alice, null, "a new pair");
        AuditRig.waitFor(() -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void aCardSentAsTheFirstUserReachesThePairsChat() throws Exception {
        String alice = rig.server.addUser("alice", "secret-1", "Alice");
        String bob = rig.server.addUser("bob", "secret-1", "Bob");
        String carol = rig.server.addUser("carol", "secret-1", "Carol");
        ImRoutes.sendText(alice, bob, null, "hi Bob");
        android.app.Activity page = openAsA();
        String userA = page.getIntent().getStringExtra("user_a");
        String userB = alice.equals(userA) ? bob : alice;

        page.findViewById(io.openim.android.demo.R.id.proxyCardAction).performClick();
        Dialog card = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) card.findViewById(io.openim.android.demo.R.id.cardLookupInput)).setText(carol);
        card.findViewById(io.openim.android.demo.R.id.cardLookupAction).performClick();
        AuditRig.waitFor(() -> card.findViewById(io.openim.android.demo.R.id.cardPreview).isShown());
        card.findViewById(io.openim.android.demo.R.id.cardConfirm).performClick();

        // The pair's chat holds the card, from A to B; the page shows it as A's row.
        reaches(page, userA, userB, 108);
        View decor = page.getWindow().getDecorView();
        AuditRig.waitFor(() -> AuditRig.find(decor, "[名片] Carol") != null);
        assertEquals(false, card.isShowing());
    }

    @Test
    public void aVideoSentAsTheFirstUserReachesThePairsChat() throws Exception {
        String alice = rig.server.addUser("alice", "secret-1", "Alice");
        String bob = rig.server.addUser("bob", "secret-1", "Bob");
        ImRoutes.sendText(alice, bob, null, "hi Bob");
        // The reviewer's IM client is signed in, as the login screen leaves it: uploads go through it.
        IM.initSdk(org.robolectric.RuntimeEnvironment.getApplication());
        OpenIMClient.getInstance().login(new OnBase<String>() {
        }, rig.reviewer, ImRoutes.issueToken(rig.reviewer));
        AuditRig.waitFor(() -> OpenIMClient.getInstance().getLoginStatus() == 3);
        android.app.Activity page = openAsA();
        String userA = page.getIntent().getStringExtra("user_a");

        // The picture action's picker offers videos too; the one picked goes out on Send.
        page.findViewById(io.openim.android.demo.R.id.proxyImageAction).performClick();
        android.content.Intent pick = org.robolectric.Shadows.shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(java.util.List.of("image/*", "video/*"),
                java.util.List.of(pick.getStringArrayExtra(android.content.Intent.EXTRA_MIME_TYPES)));
        java.io.File clip = new java.io.File(page.getCacheDir(), "clip.mp4");
        java.nio.file.Files.write(clip.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        org.robolectric.Shadows.shadowOf(page).receiveResult(pick, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(clip)));
        page.findViewById(io.openim.android.demo.R.id.proxySend).performClick();

        reaches(page, userA, alice.equals(userA) ? bob : alice, 104);
        View decor = page.getWindow().getDecorView();
        AuditRig.waitFor(() -> AuditRig.find(decor, "▶ 0:00") != null);
    }

    /**
     * Opens the console's one pair and its page, side A chosen and the attachment row open; the
     * reviewer's app has agreed the owner-visible unread contract with the server.
     */
    private android.app.Activity openAsA() throws Exception {
        OwnerVisibleUnreadService.getInstance().refresh();
        AuditRig.waitFor(() -> OwnerVisibleUnreadService.getInstance().isNegotiated());
        RecyclerView list = AuditRig.list(rig.console());
        AuditRig.waitFor(() -> list.getAdapter().getItemCount() == 1
                && list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        android.app.Activity page = Robolectric.buildActivity(MessageAuditConversationActivity.class,
                org.robolectric.Shadows.shadowOf(rig.host.get()).getNextStartedActivity()).setup().get();
        View asA = page.findViewById(io.openim.android.demo.R.id.proxyAsA);
        asA.performClick();
        AuditRig.waitFor(asA::isSelected);
        page.findViewById(io.openim.android.demo.R.id.proxyAttachmentToggle).performClick();
        return page;
    }

    /** The pair's chat holds a message of contentType from one to the other. */
    private void reaches(android.app.Activity page, String from, String to, int contentType) throws Exception {
        AuditRig.waitFor(() -> rig.post("customer_service/message_audit/messages",
                "{\"conversationID\":\"" + page.getIntent().getStringExtra("conversation_id") + "\",\"limit\":10}")
                .replace(" ", "").contains("\"senderUserID\":\"" + from + "\",\"recvUserID\":\"" + to
                        + "\",\"contentType\":" + contentType));
    }
}
