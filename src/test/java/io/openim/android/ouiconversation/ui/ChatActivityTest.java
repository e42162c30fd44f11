package io.openim.android.ouiconversation.ui;

import static io.openim.android.ouiconversation.ui.ChatHarness.shown;
import static io.openim.android.ouiconversation.ui.ChatHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;

import io.openim.android.demo.ui.main.SignedIn;
import io.openim.android.ouiconversation.R;
import io.openim.android.ouiconversation.adapter.MessageAdapter;
import io.openim.android.ouiconversation.ui.search.ChatRecordSearchActivity;
import io.openim.android.ouiconversation.vm.ChatVM;
import io.openim.android.ouiconversation.widget.MessageMetaView;
import io.openim.android.ouicore.LayoutCheck;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.entity.MsgExpand;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.net.bage.GsonHel;
import io.openim.android.ouicore.vm.PreviewMediaVM;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.models.Message;
import io.openim.stub.server.ImRoutes;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The chat screen as the conversation list opens it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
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
    public void openingAConversationShowsItsHeaderAndHistory() throws Exception {
        chat.peerSends("hello from pete");
        chat.peerSends("are you there");
        ChatActivity activity = chat.openSingleChat(2).get();
        waitFor(() -> shown(activity).contains("are you there"));
        assertTrue(shown(activity), shown(activity).contains("hello from pete"));
        assertEquals("Pete", ((TextView) activity.findViewById(R.id.nickName)).getText().toString());
        // The header's call and the composer's emoji and "+" show their words.
        View call = activity.findViewById(R.id.call);
        assertEquals(activity.getString(R.string.voice_calls), call.getContentDescription());
        assertTrue(ChatHarness.shownIn((View) call.getParent()).contains(activity.getString(R.string.voice_calls)));
        assertTrue(ChatHarness.shownIn(activity.findViewById(R.id.emojiAction))
                .contains(activity.getString(R.string.chat_input_emoji)));
        assertTrue(ChatHarness.shownIn(activity.findViewById(R.id.chatMoreOrSend))
                .contains(activity.getString(R.string.chat_input_more)));
        // So do the header's search and the composer's voice toggle; back says what it does.
        assertTrue(ChatHarness.shownIn((View) activity.findViewById(R.id.search).getParent())
                .contains(activity.getString(R.string.search)));
        assertTrue(ChatHarness.shownIn((View) activity.findViewById(R.id.voiceToggle).getParent())
                .contains(activity.getString(R.string.voice)));
        assertEquals(activity.getString(R.string.accessibility_back),
                activity.findViewById(R.id.backWrap).getContentDescription());
        LayoutCheck.assertUsable(SignedIn.laidOut(activity.getWindow().getDecorView()));
        // The header's search looks through this chat.
        activity.findViewById(R.id.search).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatRecordSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(chat.conversationID(), search.getStringExtra("conversation_id"));
    }

    @Test
    public void aVideoRowShowsItsLengthAndAnEditedPictureIsSentIntoTheChat() throws Exception {
        String url = ChatHarness.server.baseUrl() + "none.png";
        String fields = "{\"msg\":{\"recvID\":\"" + chat.me + "\",\"groupID\":\"\",\"msgFrom\":100,";
        for (int seconds : new int[] {8, 75}) {
            ChatHarness.post(chat.peer, "msg/send", fields + "\"contentType\":104,\"videoElem\":{\"videoUrl\":\""
                    + url + "\",\"snapshotUrl\":\"" + url + "\",\"duration\":" + seconds + "}}}");
        }
        // One of this user's own, from another of their devices.
        ChatHarness.post(chat.me, "msg/send", "{\"msg\":{\"recvID\":\"" + chat.peer + "\",\"groupID\":\"\","
                + "\"msgFrom\":100,\"contentType\":104,\"videoElem\":{\"videoUrl\":\"" + url
                + "\",\"snapshotUrl\":\"" + url + "\",\"duration\":30}}}");
        ChatHarness.post(chat.peer, "msg/send", fields + "\"contentType\":102,\"pictureElem\":{\"sourcePicture\":"
                + "{\"url\":\"" + url + "\",\"width\":40,\"height\":30}}}}");
        ChatActivity activity = chat.openSingleChat(0).get();
        waitFor(() -> shown(activity).contains("01:15") && shown(activity).contains("00:30"));
        // Under a minute the minutes field still shows, as the call timer has it.
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        StringBuilder lengths = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView length = list.getChildAt(i).findViewById(R.id.durationLeft);
            if (length != null && length.isShown()) {
                lengths.append(length.getText()).append(' ');
                assertReadsOnAnyPicture(length);
            }
            TextView own = list.getChildAt(i).findViewById(R.id.duration2);
            if (own != null && own.isShown()) {
                assertEquals("00:30", own.getText().toString());
                assertReadsOnAnyPicture(own);
            }
        }
        assertTrue(lengths.toString(), lengths.toString().matches("(00:08 01:15|01:15 00:08) "));

        // The picture's preview can send an edited copy back into this chat.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.content).performClick();
        assertEquals(PreviewMediaActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        File edited = new File(activity.getCacheDir(), "edited.png");
        try (FileOutputStream out = new FileOutputStream(edited)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Meanwhile the list was scrolled up to its oldest row; the sent copy comes into view.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) == null);
        Easy.find(PreviewMediaVM.class).editedImageSender.send(edited.getAbsolutePath());
        waitFor(() -> {
            Message top = vm(activity).messages.val().get(0);
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
            return top.getContentType() == 102 && chat.me.equals(top.getSendID()) && top.getStatus() == 2
                    && row != null && row.itemView.getTop() >= 0 && row.itemView.getBottom() <= list.getHeight();
        });
    }

    @Test
    public void aTypedTextIsSentAndReachesThePeer() throws Exception {
        ChatActivity activity = chat.openSingleChat(0).get();
        EditText input = activity.findViewById(R.id.chatInput);
        input.setText("see you at noon");
        waitFor(() -> true);
        // With text the "+" and its word give way to "Send".
        String button = ChatHarness.shownIn(activity.findViewById(R.id.chatMoreOrSend));
        assertEquals(activity.getString(R.string.send) + " ", button);
        activity.findViewById(R.id.chatMoreOrSend).performClick();
        waitFor(() -> shown(activity).contains("see you at noon"));
        assertEquals("", input.getText().toString());
        waitFor(() -> chat.peerHistoryContains("see you at noon"));
    }

    @Test
    public void aTextNotSentIsBackWhenTheChatOpensAgain() throws Exception {
        ActivityController<ChatActivity> first = chat.openSingleChat(0);
        ((EditText) first.get().findViewById(R.id.chatInput)).setText("half a thought");
        waitFor(() -> true);
        first.get().findViewById(R.id.backWrap).performClick();
        first.pause().stop().destroy();
        ChatActivity again = chat.openSingleChat(0).get();
        waitFor(() -> !Boolean.TRUE.equals(vm(again).loadingHistory.val()));
        assertEquals("half a thought", ((EditText) again.findViewById(R.id.chatInput)).getText().toString());
    }

    @Test
    public void aSharedFileIsUploadedThroughItsRowAndSent() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "report.pdf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[3 << 20]);
        }
        // Another app shares the file into the chat; its row shows the upload until it is sent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("Id", chat.peer)
                .putStringArrayListExtra("external_share_paths", new ArrayList<>(List.of(file.getAbsolutePath())))
                .putStringArrayListExtra("external_share_mime_types", new ArrayList<>(List.of("application/pdf")))
                .putStringArrayListExtra("external_share_names", new ArrayList<>(List.of("report.pdf")));
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        waitFor(() -> chat.peerHistory().contains("report.pdf") && chat.peerHistory().contains("/object/"));
        waitFor(() -> {
            Message top = vm(activity).messages.val().get(0);
            return top.getStatus() == 2 && top.getExt() instanceof MsgExpand
                    && ((MsgExpand) top.getExt()).fileTransferProgress == 100;
        });
        // The row no longer shows an upload's percentage or "Sending…".
        String row = shown(activity);
        assertTrue(row, row.contains("report.pdf") && !row.contains("%")
                && !row.contains(activity.getString(R.string.file_status_sending)));
    }

    @Test
    public void aReplyIsSentAsAQuoteOfTheMessage() throws Exception {
        chat.peerSends("lunch tomorrow?");
        ChatActivity activity = chat.openSingleChat(1).get();
        waitFor(() -> shown(activity).contains("lunch tomorrow?"));
        ChatVM vm = vm(activity);
        vm.replyMessage.setValue(vm.messages.val().get(0));
        ((EditText) activity.findViewById(R.id.chatInput)).setText("yes please");
        waitFor(() -> true);
        activity.findViewById(R.id.chatMoreOrSend).performClick();
        waitFor(() -> chat.peerHistoryContains("yes please"));
        String history = chat.peerHistory();
        assertTrue(history, history.contains("\"contentType\":114"));
        assertTrue(history, history.matches("(?s).*quoteElem.*lunch tomorrow\\?.*"));
    }

    @Test
    public void tappingATextReplysQuoteLocatesTheQuotedMessage() throws Exception {
        ChatActivity activity = openOnThePeersTexts(30);
        ChatVM vm = vm(activity);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // A reply to the oldest text loaded ("old 11"), far above the reply's row.
        vm.replyMessage.setValue(vm.messages.val().get(ChatVM.PAGE_SIZE - 1));
        ((EditText) activity.findViewById(R.id.chatInput)).setText("yes, that one");
        waitFor(() -> true);
        activity.findViewById(R.id.chatMoreOrSend).performClick();
        waitFor(() -> vm.messages.val().get(0).getStatus() == 2
                && list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.mediaReplyPreview2).performClick();
        waitFor(() -> {
            RecyclerView.ViewHolder quoted = list.findViewHolderForAdapterPosition(ChatVM.PAGE_SIZE);
            return quoted != null && quoted.itemView.getBackground() instanceof ColorDrawable
                    && ((ColorDrawable) quoted.itemView.getBackground()).getColor() == 0x1F0070F8;
        });
        assertTrue(showsWhole(activity, "old 11"));
    }

    @Test
    public void openingTheChatTellsThePeerItWasRead() throws Exception {
        chat.peerSends("did you read this");
        chat.openSingleChat(1).get();
        waitFor(() -> chat.peerHistoryContains("did you read this") && chat.peerHistory().contains("\"read\":true"));
    }

    @Test
    public void aChannelOpensWithItsNameAndItsMembersGetWhatIsSent() throws Exception {
        String groupID = ImRoutes.createGroup(chat.peer, null, "Hiking club", Arrays.asList(chat.me, chat.peer));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("group_id", groupID);
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        TextView name = activity.findViewById(R.id.nickName);
        waitFor(() -> "Hiking club".contentEquals(name.getText()));
        // A channel has no call: the icon and its word are hidden.
        assertEquals(View.GONE, ((View) activity.findViewById(R.id.call).getParent()).getVisibility());
        vm(activity).sendMsg(OpenIMClient.getInstance().messageManager.createTextMessage("trail at 9"));
        waitFor(() -> ChatHarness.post(chat.peer, "msg/history",
                "{\"conversationID\":\"sg_" + groupID + "\",\"count\":20}").contains("trail at 9"));
    }

    @Test
    public void aRefusedSendKeepsItsFailedRowAfterReopening() throws Exception {
        // A friend ends the friendship; the server then refuses what is sent to her (1302).
        String rita = ChatHarness.server.addUser("rita_" + chat.me, "secret-3", "Rita");
        ImRoutes.makeFriends(chat.me, rita);
        ChatHarness.postWith(ChatHarness.server.signIn(rita, "rita-phone"), "customer_service/friend/delete",
                "{\"friendUserID\":\"" + chat.me + "\"}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("Id", rita);
        ActivityController<ChatActivity> first = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        ((EditText) first.get().findViewById(R.id.chatInput)).setText("still there?");
        waitFor(() -> true);
        first.get().findViewById(R.id.chatMoreOrSend).performClick();
        waitFor(() -> failedMark(first.get()) != null);
        first.pause().stop().destroy();
        // Read back from this device's history: the row, with its mark and what the mark means.
        ChatActivity again = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        waitFor(() -> shown(again).contains("still there?") && failedMark(again) != null);
        assertEquals(again.getString(R.string.accessibility_send_failed), failedMark(again).getContentDescription());
    }

    /** The failed mark a row of the chat shows, drawn at a size; null when none does. */
    private static View failedMark(ChatActivity activity) {
        shown(activity);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView mark = list.getChildAt(i).findViewById(R.id.failedSend);
            if (mark != null && mark.isShown() && mark.getHeight() > 0 && mark.getDrawable() != null) return mark;
        }
        return null;
    }

    @Test
    public void anOwnLocationRowShowsItsSentMarkAndAnIncomingOneNone() throws Exception {
        ChatHarness.post(chat.peer, "msg/send", "{\"msg\":{\"recvID\":\"" + chat.me + "\",\"groupID\":\"\","
                + "\"msgFrom\":100,\"contentType\":109,\"locationElem\":{\"description\":\"Pier 3\","
                + "\"latitude\":22.5431,\"longitude\":114.0579}}}");
        ChatActivity activity = chat.openSingleChat(1).get();
        waitFor(() -> shown(activity).contains("Pier 3"));
        // Sent as "+" → Location sends the place picked.
        vm(activity).sendMsg(OpenIMClient.getInstance().messageManager.createLocationMessage(31.2304, 121.4737, "Cafe"));
        // The SDK marks the message sent on its own thread; the row shows it once the callback reaches the list.
        waitFor(() -> vm(activity).messages.val().get(0).getStatus() == 2 && shown(activity).contains("Cafe")
                && locationMarks(activity).startsWith("own:true"));
        assertEquals("own:true in:false ", locationMarks(activity));
    }

    /** Whether each location row on screen has a sent or read mark by its time, own rows first. */
    private static String locationMarks(ChatActivity activity) {
        shown(activity);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        StringBuilder marks = new StringBuilder();
        for (int side : new int[] {R.id.attachmentBubble2, R.id.attachmentBubble}) {
            for (int i = 0; i < list.getChildCount(); i++) {
                View card = list.getChildAt(i).findViewById(side);
                MessageMetaView meta = card == null ? null : metaIn(card);
                if (meta == null || !card.isShown()) continue;
                marks.append(side == R.id.attachmentBubble2 ? "own:" : "in:")
                        .append(meta.getCompoundDrawablesRelative()[2] != null).append(' ');
            }
        }
        return marks.toString();
    }

    private static MessageMetaView metaIn(View view) {
        if (view instanceof MessageMetaView) return (MessageMetaView) view;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            MessageMetaView found = metaIn(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void aMessageFromThePeerShowsWhileTheChatIsOpen() throws Exception {
        ChatActivity activity = chat.openSingleChat(0).get();
        waitFor(() -> !Boolean.TRUE.equals(vm(activity).loadingHistory.val()));
        chat.peerSends("just landed");
        waitFor(() -> shown(activity).contains("just landed"));
    }

    @Test
    public void thePeersLiveLocationUpdatesRaiseNoNewMessagesPillAtTheNewestRow() throws Exception {
        ChatActivity activity = openOnThePeersTexts(30);
        ChatVM vm = vm(activity);
        View pill = activity.findViewById(R.id.newMessageIndicator);
        // The peer starts a share and sends an update; its rows stand behind the live-location bar.
        peerSharesLocation(activity, pill);
        // A text meanwhile shows at once.
        chat.peerSends("on my way");
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        waitFor(() -> {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
            return vm.messages.val().get(0).getContentType() == 101 && row != null
                    && row.itemView.getTop() >= 0 && row.itemView.getBottom() <= list.getHeight();
        });
        assertEquals(View.GONE, pill.getVisibility());
        // The "Unread 30" chip stands above the bar, clear of its "Join ›".
        View chip = activity.findViewById(R.id.newMessageCompactIndicator);
        assertTrue(chip.isShown() && standsAboveTheLiveLocationBar(activity, chip));
    }

    @Test
    public void whileOlderMessagesAreReadOnlyThePeersTextsCountInThePillAboveTheLiveLocationBar() throws Exception {
        ChatActivity activity = openOnThePeersTexts(30);
        View pill = activity.findViewById(R.id.newMessageIndicator);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) == null);
        peerSharesLocation(activity, pill);
        chat.peerSends("here now");
        waitFor(() -> pill.getVisibility() == View.VISIBLE);
        TextView count = activity.findViewById(R.id.newMessageIndicatorText);
        assertEquals("1 new message", count.getText().toString());
        assertTrue(standsAboveTheLiveLocationBar(activity, pill));
    }

    /** The view's bottom stands at or above the live-location bar's top. */
    private static boolean standsAboveTheLiveLocationBar(ChatActivity activity, View view) {
        int[] viewAt = new int[2];
        int[] barAt = new int[2];
        view.getLocationOnScreen(viewAt);
        activity.findViewById(R.id.liveLocationBar).getLocationOnScreen(barAt);
        return viewAt[1] + view.getHeight() <= barAt[1];
    }

    @Test
    public void whileOlderMessagesAreReadOnesOwnLiveLocationUpdateLeavesTheListAndThePill() throws Exception {
        ChatActivity activity = openOnThePeersTexts(30);
        ChatVM vm = vm(activity);
        vm.startLiveLocationShare();
        waitFor(() -> vm.messages.val().get(0).getStatus() == 2
                && activity.findViewById(R.id.liveLocationBar).isShown());
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.scrollToPosition(12);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) == null);
        chat.peerSends("here now");
        View pill = activity.findViewById(R.id.newMessageIndicator);
        // The peer's text is laid out before the first shown row is read.
        waitFor(() -> pill.getVisibility() == View.VISIBLE && !list.isLayoutRequested());
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        MessageAdapter adapter = (MessageAdapter) list.getAdapter();
        Message firstShown = adapter.getMessages().get(rows.findFirstVisibleItemPosition());
        // The share's update, 30 s on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> Integer.valueOf(931).equals(IMUtil.getCustomMessageType(vm.messages.val().get(0)))
                && vm.messages.val().get(0).getStatus() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(firstShown, adapter.getMessages().get(rows.findFirstVisibleItemPosition()));
        assertEquals(View.VISIBLE, pill.getVisibility());
        assertEquals("1 new message",
                ((TextView) activity.findViewById(R.id.newMessageIndicatorText)).getText().toString());
    }

    /**
     * The peer sends count texts while the user is signed out; the chat opens, count unread, on
     * the newest page of them.
     */
    private ChatActivity openOnThePeersTexts(int count) throws Exception {
        chat.signOut();
        for (int i = 1; i <= count; i++) chat.peerSends("old " + i);
        chat.signIn();
        ChatActivity activity = chat.openSingleChat(count).get();
        waitFor(() -> vm(activity).messages.val().size() >= ChatVM.PAGE_SIZE);
        return activity;
    }

    /** The peer starts a live-location share and sends an update; neither raises the pill. */
    private void peerSharesLocation(ChatActivity activity, View pill) throws Exception {
        ChatVM vm = vm(activity);
        long now = System.currentTimeMillis();
        for (int type = 930; type <= 931; type++) {
            ChatHarness.post(chat.peer, "msg/send", "{\"msg\":{\"recvID\":\"" + chat.me + "\",\"groupID\":\"\","
                    + "\"msgFrom\":100,\"contentType\":110,\"customElem\":{\"data\":\"{\\\"customType\\\":" + type
                    + ",\\\"data\\\":{\\\"sessionId\\\":\\\"s1\\\",\\\"ownerId\\\":\\\"" + chat.peer
                    + "\\\",\\\"initiator\\\":true,\\\"startedAt\\\":" + now + ",\\\"expiresAt\\\":" + (now + 3_600_000)
                    + ",\\\"timestamp\\\":" + now + ",\\\"latitude\\\":39.9,\\\"longitude\\\":116.4}}\"}}}");
            Integer sent = type;
            waitFor(() -> sent.equals(IMUtil.getCustomMessageType(vm.messages.val().get(0)))
                    && activity.findViewById(R.id.liveLocationBar).isShown());
            assertEquals(View.GONE, pill.getVisibility());
        }
    }

    @Test
    public void tappingTheUnreadChipLeadsToTheOldestUnreadOnAnOlderPage() throws Exception {
        // Three pages of unread texts.
        ChatActivity activity = openOnThePeersTexts(45);
        View chip = activity.findViewById(R.id.newMessageCompactIndicator);
        assertTrue(chip.performClick());
        waitFor(() -> showsWhole(activity, "old 1"));
        assertEquals(View.GONE, chip.getVisibility());
    }

    @Test
    public void theUnreadChipCountsNoTextThatCameAfterTheChatOpened() throws Exception {
        ChatActivity activity = openOnThePeersTexts(30);
        for (int i = 1; i <= 10; i++) chat.peerSends("new " + i);
        waitFor(() -> vm(activity).messages.val().size() >= ChatVM.PAGE_SIZE + 10);
        assertTrue(activity.findViewById(R.id.newMessageCompactIndicator).performClick());
        waitFor(() -> showsWhole(activity, "old 1"));
    }

    /** A row showing the text, not a longer number after it, is laid out whole inside the list. */
    private static boolean showsWhole(ChatActivity activity, String text) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (ChatHarness.shownIn(row).matches("(?s).*" + text + "(?!\\d).*")) {
                return row.getTop() >= 0 && row.getBottom() <= list.getHeight();
            }
        }
        return false;
    }

    @Test
    public void scrollingToTheOldestRowLoadsTheOlderPage() throws Exception {
        ChatActivity activity = openOnThePeersTexts(30);
        ChatVM vm = vm(activity);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.scrollToPosition(ChatVM.PAGE_SIZE - 1);
        waitFor(() -> vm.messages.val().size() == 30);
        list.scrollToPosition(29);
        waitFor(() -> shown(activity).matches("(?s).*old 1(?!\\d).*"));
    }

    @Test
    public void longPressingAMessageOffersReply() throws Exception {
        chat.peerSends("call me");
        ChatActivity activity = chat.openSingleChat(1).get();
        waitFor(() -> shown(activity).contains("call me"));
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertTrue(list.getChildAt(0).performLongClick());
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        String reply = activity.getString(io.openim.android.ouicore.R.string.reply);
        for (int i = 0; i < menu.size(); i++) {
            if (reply.contentEquals(menu.getItem(i).getTitle())) menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
        }
        assertEquals("call me", vm(activity).replyMessage.val().getTextElem().getContent());
    }

    @Test
    public void aSearchHitOpensTheChatAtThatMessage() throws Exception {
        for (int i = 1; i <= 30; i++) chat.peerSends("old " + i);
        ChatActivity activity = openAtTheOldestMessage();
        waitFor(() -> Integer.valueOf(29).equals(vm(activity).locatedPosition.val()));
        waitFor(() -> shown(activity).matches("(?s).*old 1(?!\\d).*"));
        // The found row shows the highlight's tint.
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        View found = list.findViewHolderForAdapterPosition(29).itemView;
        assertEquals(0x1F0070F8, ((ColorDrawable) found.getBackground()).getColor());
    }

    @Test
    public void aSearchHitInAChatWithAPinnedMessageStandsWholeBelowThePinBar() throws Exception {
        // Sent and pinned while the user is signed out.
        chat.signOut();
        for (int i = 1; i <= 16; i++) chat.peerSends("old " + i);
        String pinned = ImRoutes.sendText(chat.peer, chat.me, null, "bring the blue tarp");
        ChatHarness.postWith(ChatHarness.server.signIn(chat.me, "other-device"), "message/actions/pin",
                "{\"targetUserID\":\"" + chat.peer + "\",\"serverMsgID\":\"" + pinned
                        + "\",\"expectedRevision\":0}");
        chat.signIn();
        ChatActivity activity = openAtTheOldestMessage();
        View bar = (View) activity.findViewById(R.id.pinnedMessagePreview).getParent();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        waitFor(() -> bar.getHeight() > 0 && !activity.getWindow().getDecorView().isLayoutRequested()
                && showsWhole(activity, "old 1"));
        View found = list.findViewHolderForAdapterPosition(16).itemView;
        assertEquals(0x1F0070F8, ((ColorDrawable) found.getBackground()).getColor());
    }

    /** The chat opened from a search hit on its oldest message. */
    private ChatActivity openAtTheOldestMessage() throws Exception {
        String history = ChatHarness.post(chat.me, "msg/history",
                "{\"conversationID\":\"" + chat.conversationID() + "\",\"count\":50}");
        Message hit = GsonHel.getGson().fromJson(JsonParser.parseString(history).getAsJsonObject()
                .getAsJsonObject("data").getAsJsonArray("messageList").get(0), Message.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("from", true)
                .putExtra("keep_input", true)
                .putExtra("search_message", GsonHel.getGson().toJson(hit))
                .putExtra("Id", chat.peer);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    private static ChatVM vm(ChatActivity activity) {
        return (ChatVM) BaseApp.inst().getVMByCache(ChatVM.class);
    }

    /**
     * A length drawn over a video's picture reads on the lightest picture too: its own backing,
     * laid over white, against its text, at least 4.5 : 1.
     */
    private static void assertReadsOnAnyPicture(TextView length) {
        assertTrue(length.getText() + " has no backing of its own", length.getBackground() instanceof GradientDrawable);
        int backing = ((GradientDrawable) length.getBackground()).getColor().getDefaultColor();
        double contrast = ColorUtils.calculateContrast(length.getCurrentTextColor(),
                ColorUtils.compositeColors(backing, Color.WHITE));
        assertTrue(length.getText() + ": contrast " + contrast, contrast >= 4.5);
    }
}
