package io.openim.android.ouiconversation.panel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CompoundButton;

import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.basic.PictureSelectorSupporterActivity;
import com.luck.picture.lib.entity.LocalMedia;

import io.openim.android.demo.ui.user.FavoritePickerActivity;
import io.openim.android.ouicontact.ui.AllFriendActivity;
import io.openim.android.ouiconversation.widget.CardMessageView;
import io.openim.android.ouiconversation.widget.VoiceMessageBubbleView;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.openim.android.ouicore.utils.Constants;
import io.openim.android.ouicore.utils.MediaPermissionCompat;
import io.openim.android.ouicore.voice.VoicePrefetchManager;
import io.openim.android.ouicore.widget.AMapLocationActivity;
import io.openim.android.ouicore.widget.AppNotice;
import io.openim.stub.server.ImRoutes;

import org.junit.After;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.ouiconversation.R;
import io.openim.android.ouiconversation.adapter.MessageAdapter;
import io.openim.android.ouiconversation.ui.ChatActivity;
import io.openim.android.ouiconversation.ui.ShootActivity;
import io.openim.android.ouiconversation.ui.fragment.InputExpandFragment;
import io.openim.android.sdk.models.Message;
import io.openim.stub.server.StubServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** The chat's "+" panel: each tool's result, as the tool's screen hands it back, is sent. */
@RunWith(RobolectricTestRunner.class)
public class ChatPanelTest {
    private static StubServer server;
    private static int users;
    private ChatActivity chat;
    private String me;
    private String peer;

    @BeforeClass
    public static void startServer() {
        server = Chats.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void openChat() throws Exception {
        ShadowChoreographer.setPaused(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        users++;
        me = server.addUser("panel_me" + users, "secret-1", "Me");
        peer = server.addUser("panel_peer" + users, "secret-1", "Peer");
        Chats.signIn(server, me);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("Id", peer).putExtra("name", "Peer");
        // A device runs one Application per process; here each test makes a new one, while ARouter
        // keeps the first it was given, so it is pointed at this test's.
        ReflectionHelpers.setStaticField(Class.forName("com.alibaba.android.arouter.launcher._ARouter"),
                "mContext", RuntimeEnvironment.getApplication());
        chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        chat.findViewById(R.id.chatMoreOrSend).performClick();
        Chats.waitFor(() -> panel() != null && panel().getView() != null);
    }

    @After
    public void signOut() {
        AppNotice shown = ReflectionHelpers.getStaticField(AppNotice.class, "current");
        if (shown != null) shown.cancel();
        Chats.signOut();
    }

    private InputExpandFragment panel() {
        for (Fragment fragment : chat.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof InputExpandFragment) return (InputExpandFragment) fragment;
        }
        return null;
    }

    /** Taps the panel's tool with this title; returns what it started for a result. */
    private Intent tapTool(String title) throws Exception {
        tap(title);
        return shadowOf(chat).getNextStartedActivityForResult().intent;
    }

    private void tap(String title) throws Exception {
        RecyclerView grid = (RecyclerView) panel().getView();
        Chats.waitFor(() -> grid.getChildCount() > 0);
        View tool = find(grid, title);
        assertNotNull(title, tool);
        tool.performClick();
    }

    /** The first view of this type under root (laying the chat list out first). */
    private static <T extends View> T first(View root, Class<T> type) {
        if (root instanceof RecyclerView) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
        }
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View find(View view, String text) {
        if (text.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits until a message of this type is sent from the chat; returns it as the chat holds it. */
    private Message waitForSent(int contentType) throws Exception {
        Message[] sent = new Message[1];
        Chats.waitFor(() -> {
            RecyclerView list = chat.findViewById(R.id.recyclerView);
            List<Message> messages = ((MessageAdapter) list.getAdapter()).getMessages();
            if (messages == null) return false;
            for (Message message : messages) {
                if (message.getContentType() == contentType && message.getStatus() == 2) {
                    sent[0] = message;
                    return true;
                }
            }
            return false;
        });
        return sent[0];
    }

    /** Older rows fill the chat, and the user scrolls up to the oldest of them. */
    private void scrollUpPastOlderRows() throws Exception {
        for (int i = 0; i < 12; i++) ImRoutes.sendText(peer, me, null, "older " + i);
        RecyclerView list = chat.findViewById(R.id.recyclerView);
        Chats.waitFor(() -> list.getAdapter().getItemCount() >= 12);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        Chats.waitFor(() -> ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() > 0);
    }

    /** The newest row, the one just sent, shows down to its lower edge in the list on screen. */
    private void assertNewestRowInView() throws Exception {
        RecyclerView list = chat.findViewById(R.id.recyclerView);
        Chats.waitFor(() -> {
            RecyclerView.ViewHolder newest = list.findViewHolderForAdapterPosition(0);
            return newest != null && newest.itemView.getBottom() <= list.getHeight() && newest.itemView.getBottom() > 0;
        });
    }

    private static File picture() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void aPhotoTakenWithTheCameraIsSentAsAPicture() throws Exception {
        Intent shoot = tapTool(chat.getString(R.string.chat_tool_capture));
        assertEquals(ShootActivity.class.getName(), shoot.getComponent().getClassName());
        shadowOf(chat).receiveResult(shoot, Activity.RESULT_OK,
                new Intent().putExtra("fileUrl", picture().getAbsolutePath()));
        waitForSent(102);
    }

    @Test
    public void aPickedFileIsSentAsAFile() throws Exception {
        Intent pick = tapTool(chat.getString(io.openim.android.ouicore.R.string.file));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        java.nio.file.Files.write(file.toPath(), "minutes".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitForSent(105);
    }

    @Test
    public void aTextToSpeechClipIsSentAsVoice() throws Exception {
        panel().openTtsComposer();
        Dialog dialog = ShadowDialog.getLatestDialog();
        android.widget.EditText text = dialog.findViewById(R.id.input);
        text.setText("good morning");
        Chats.waitFor(() -> dialog.findViewById(R.id.sendAction).isEnabled());
        dialog.findViewById(R.id.sendAction).performClick();
        waitForSent(103);
    }

    @Test
    public void aPictureChosenInTheAlbumArrivesAsAPicture() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                MediaPermissionCompat.allMediaPickerPermissions());
        // The picker ignores a tap within 0.6 s of the device's start (its double-tap guard).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        scrollUpPastOlderRows();
        Intent picker = tapTool(chat.getString(io.openim.android.ouicore.R.string.album));
        assertEquals(PictureSelectorSupporterActivity.class.getName(), picker.getComponent().getClassName());
        File file = picture();
        LocalMedia media = LocalMedia.generateLocalMedia(file.getAbsolutePath(), "image/jpeg");
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK,
                PictureSelector.putIntentResult(new ArrayList<>(Collections.singletonList(media))));
        waitForSent(102);
        // The sent picture comes into view above the open panel.
        assertNewestRowInView();
        Message got = Chats.peerReads(server, peer, me, 102);
        assertNotNull(got);
        byte[] served = Chats.download(got.getPictureElem().getSourcePicture().getUrl());
        assertEquals(0xFF, served[0] & 0xFF);
        assertEquals(0xD8, served[1] & 0xFF);
    }

    /** The device's microphone: the recorder writes its output file once it starts. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        static final byte[] SOUND = "m4a-sound-bytes".getBytes(java.nio.charset.StandardCharsets.UTF_8);

        @Implementation
        @Override
        protected void start() {
            super.start();
            try {
                java.nio.file.Files.write(new File(getOutputPath()).toPath(), SOUND);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    @Config(shadows = Microphone.class)
    public void aVoiceHeldToTalkArrivesAndPlaysOnTheOtherSide() throws Exception {
        ((CompoundButton) chat.findViewById(R.id.voiceToggle)).setChecked(true);
        View hold = chat.findViewById(R.id.holdToTalkContainer);
        long down = SystemClock.uptimeMillis();
        hold.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Held for 1.5 s, on the looper's clock and the wall clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Thread.sleep(1500);
        long up = SystemClock.uptimeMillis();
        hold.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, 10, 10, 0));
        Message sent = waitForSent(103);
        assertEquals(new File(Constants.AUDIO_DIR).getAbsolutePath(),
                new File(sent.getSoundElem().getSoundPath()).getParent());
        Message got = Chats.peerReads(server, peer, me, 103);
        assertNotNull(got);
        assertArrayEquals(Microphone.SOUND, Chats.download(got.getSoundElem().getSourceUrl()));

        // The peer opens the chat, which fetches the voice ahead; with no recording of it on this
        // device, the fetched copy plays (the device's decoder knows a 3 s clip there).
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        Chats.signOut();
        Chats.signIn(server, peer);
        assertTrue(new File(sent.getSoundElem().getSoundPath()).delete());
        ChatActivity theirs = Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                        .putExtra("Id", me).putExtra("name", "Me")).setup().get();
        String remote = VoicePrefetchManager.resolveVoiceRemoteUrl(got.getSoundElem());
        Chats.waitFor(() -> !VoicePrefetchManager.resolveCachedVoicePath(remote).isEmpty());
        String cached = VoicePrefetchManager.resolveCachedVoicePath(remote);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached), new ShadowMediaPlayer.MediaInfo(3000, 0));
        Chats.waitFor(() -> first(theirs.findViewById(R.id.recyclerView), VoiceMessageBubbleView.class) != null);
        VoiceMessageBubbleView bubble = first(theirs.findViewById(R.id.recyclerView), VoiceMessageBubbleView.class);
        clickable(bubble).performClick();
        Chats.waitFor(() -> player[0] != null
                && shadowOf(player[0]).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource(cached), shadowOf(player[0]).getDataSource());
    }

    /** The first view under root (not root itself) that takes clicks. */
    private static View clickable(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child.hasOnClickListeners()) return child;
            if (child instanceof ViewGroup) {
                View found = clickable((ViewGroup) child);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The device's extractor: an imported WAV's samples as one raw PCM track (8 kHz, mono, 16 bit). */
    @Implements(MediaExtractor.class)
    public static class PcmExtractor extends ShadowMediaExtractor {
        private static final java.util.Set<String> KNOWN = new java.util.HashSet<>();

        @Implementation
        @Override
        protected void setDataSource(String path) {
            if (!KNOWN.add(path)) {
                super.setDataSource(path);
                return;
            }
            byte[] wav;
            try {
                wav = java.nio.file.Files.readAllBytes(new File(path).toPath());
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                    MediaFormat.createAudioFormat("audio/raw", 8000, 1), java.util.Arrays.copyOfRange(wav, 44, wav.length));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
            super.setDataSource(path);
        }
    }

    @Test
    @Config(shadows = PcmExtractor.class)
    public void anAudioFileImportedByCustomerServiceIsPreviewedThenSentAsVoice() throws Exception {
        // The chat read the account's capabilities as it opened; the grant is read again after.
        Chats.waitFor(() -> CustomerServiceRepository.getInstance().capabilities.val() != null);
        server.setScopes(me, "auto_reply.manage");
        CustomerServiceRepository.getInstance().refreshCapabilities();
        Chats.waitFor(() -> find(panel().getView(), "上传语音") != null);
        scrollUpPastOlderRows();
        Intent pick = tapTool("上传语音");
        // A 2 s WAV: 44-byte header, then 32,000 bytes of 16-bit samples at 8 kHz.
        byte[] wav = new byte[44 + 32000];
        System.arraycopy("RIFF".getBytes(java.nio.charset.StandardCharsets.US_ASCII), 0, wav, 0, 4);
        System.arraycopy("WAVE".getBytes(java.nio.charset.StandardCharsets.US_ASCII), 0, wav, 8, 4);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "greeting.wav");
        java.nio.file.Files.write(file.toPath(), wav);
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        Chats.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Message sent = waitForSent(103);
        assertNewestRowInView();
        assertEquals(2, sent.getSoundElem().getDuration());
        Message got = Chats.peerReads(server, peer, me, 103);
        assertArrayEquals(wav, Chats.download(got.getSoundElem().getSourceUrl()));
    }

    @Test
    public void aFriendsCardArrivesAndShowsOnTheOtherSide() throws Exception {
        String friend = server.addUser("panel_friend" + users, "secret-1", "Frida");
        ImRoutes.makeFriends(me, friend);
        tap(chat.getString(R.string.chat_tool_contact_card));
        Intent[] routed = new Intent[1];
        Chats.waitFor(() -> routed[0] != null || (routed[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null);
        Intent route = routed[0];
        assertEquals(AllFriendActivity.class.getName(), route.getComponent().getClassName());
        AllFriendActivity friends = Robolectric.buildActivity(AllFriendActivity.class, route).setup().get();
        Chats.waitFor(() -> find(friends.getWindow().getDecorView(), "Frida") != null);
        View row = find(friends.getWindow().getDecorView(), "Frida");
        ((View) row.getParent()).performClick();
        waitForSent(108);
        Message got = Chats.peerReads(server, peer, me, 108);
        assertNotNull(got);
        assertEquals(friend, got.getCardElem().getUserID());

        Chats.signOut();
        Chats.signIn(server, peer);
        ChatActivity theirs = Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                        .putExtra("Id", me).putExtra("name", "Me")).setup().get();
        Chats.waitFor(() -> {
            CardMessageView card = first(theirs.findViewById(R.id.recyclerView), CardMessageView.class);
            return card != null && find(card, "Frida") != null;
        });
    }

    @Test
    public void aPickedFavouriteIsSentOn() throws Exception {
        Chats.post(server, me, "account/favorite/add", "{\"item\":{\"id\":\"fav-" + users
                + "\",\"senderID\":\"" + peer + "\",\"senderName\":\"Peer\",\"contentType\":101,"
                + "\"message\":{\"clientMsgID\":\"fav-" + users + "\",\"contentType\":101,"
                + "\"textElem\":{\"content\":\"see you at noon\"}}}}");
        Intent pick = tapTool(chat.getString(io.openim.android.ouicore.R.string.favorite));
        assertEquals(FavoritePickerActivity.class.getName(), pick.getComponent().getClassName());
        ActivityController<FavoritePickerActivity> controller =
                Robolectric.buildActivity(FavoritePickerActivity.class, pick).setup();
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView favourites = sheet.findViewById(io.openim.android.demo.R.id.recyclerView);
        Chats.waitFor(() -> favourites.getAdapter().getItemCount() == 1);
        assertNotNull(find(first(favourites, RecyclerView.class), "see you at noon"));
        // The sender shows by name; the ID stands in only for a sender without one.
        assertNotNull(find(first(favourites, RecyclerView.class), "Peer"));
        favourites.getChildAt(0).performClick();
        Chats.waitFor(() -> sheet.findViewById(io.openim.android.demo.R.id.bottomButton).isEnabled());
        sheet.findViewById(io.openim.android.demo.R.id.bottomButton).performClick();
        ShadowActivity picker = shadowOf(controller.get());
        assertEquals(Activity.RESULT_OK, picker.getResultCode());
        shadowOf(chat).receiveResult(pick, picker.getResultCode(), picker.getResultIntent());
        waitForSent(101);
        Message got = Chats.peerReads(server, peer, me, 101);
        assertNotNull(got);
        assertEquals("see you at noon", got.getTextElem().getContent());
    }

    /**
     * "+" → Location → Send location opens the place picker at the device's location, set to this
     * point; the picker's control is tapped and what the picker answers goes back to the chat.
     */
    private void pickLocation(double latitude, double longitude, int control) throws Exception {
        tap(chat.getString(io.openim.android.ouicore.R.string.location));
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                chat.getString(io.openim.android.ouicore.R.string.send_location)).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(AMapLocationActivity.class.getName(), pick.getComponent().getClassName());
        ActivityController<AMapLocationActivity> controller = Robolectric.buildActivity(AMapLocationActivity.class, pick);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        AMapLocationActivity picker = controller.setup().get();
        picker.findViewById(control).performClick();
        shadowOf(chat).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** The chat's own location messages that the server has taken. */
    private List<Message> sentLocations() {
        List<Message> sent = new ArrayList<>();
        List<Message> messages = ((MessageAdapter) ((RecyclerView) chat.findViewById(R.id.recyclerView))
                .getAdapter()).getMessages();
        if (messages != null) for (Message message : messages) {
            if (message.getContentType() == 109 && message.getStatus() == 2) sent.add(message);
        }
        return sent;
    }

    @Test
    public void locationsPickedFromThePanelReachThePeer() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        double[][] points = {{31.2304, 121.4737}, {39.9042, 116.4074}};
        for (int i = 0; i < points.length; i++) {
            pickLocation(points[i][0], points[i][1], io.openim.android.ouicore.R.id.locationAction);
            int count = i + 1;
            Chats.waitFor(() -> sentLocations().size() == count);
            Message got = Chats.peerReads(server, peer, me, 109);
            assertEquals(points[i][0], got.getLocationElem().getLatitude(), 1e-9);
            assertEquals(points[i][1], got.getLocationElem().getLongitude(), 1e-9);
        }
        // Each row shows the place's name, and no coordinates as its address.
        RecyclerView list = chat.findViewById(R.id.recyclerView);
        String myLocation = chat.getString(io.openim.android.ouicore.R.string.my_location);
        Chats.waitFor(() -> texts(first(list, RecyclerView.class)).stream().filter(myLocation::equals).count() == 2);
        List<String> shown = texts(list);
        assertTrue(shown.toString(), shown.stream().noneMatch(t -> t.matches(".*\\d+\\.\\d+\\s*,.*")));

        // Backing out of the picker sends nothing.
        pickLocation(22.5431, 114.0579, io.openim.android.ouicore.R.id.back);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, sentLocations().size());
        assertEquals(points[1][0], Chats.peerReads(server, peer, me, 109).getLocationElem().getLatitude(), 1e-9);
    }

    /** Every text shown under root. */
    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        if (root instanceof TextView && root.isShown()) texts.add(String.valueOf(((TextView) root).getText()));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
        }
        return texts;
    }
}
