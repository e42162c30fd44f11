package io.openim.android.ouiconversation.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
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

    @BeforeClass
    public static void startServer() {
        server = StubServer.start(0);
        System.setProperty("openim.chat_url", server.baseUrl());
        System.setProperty("openim.im_api_url", server.baseUrl());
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
        String me = server.addUser("panel_me" + users, "secret-1", "Me");
        String peer = server.addUser("panel_peer" + users, "secret-1", "Peer");
        Chats.signIn(server, me);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("Id", peer).putExtra("name", "Peer");
        chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        chat.findViewById(R.id.chatMoreOrSend).performClick();
        Chats.waitFor(() -> panel() != null && panel().getView() != null);
    }

    private InputExpandFragment panel() {
        for (Fragment fragment : chat.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof InputExpandFragment) return (InputExpandFragment) fragment;
        }
        return null;
    }

    /** Taps the panel's tool with this title; returns what it started for a result. */
    private Intent tapTool(String title) throws Exception {
        RecyclerView grid = (RecyclerView) panel().getView();
        Chats.waitFor(() -> grid.getChildCount() > 0);
        View tool = find(grid, title);
        assertNotNull(title, tool);
        tool.performClick();
        return shadowOf(chat).getNextStartedActivityForResult().intent;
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

    private void waitForSent(int contentType) throws Exception {
        Chats.waitFor(() -> {
            RecyclerView list = chat.findViewById(R.id.recyclerView);
            List<Message> messages = ((MessageAdapter) list.getAdapter()).getMessages();
            if (messages == null) return false;
            for (Message message : messages) {
                if (message.getContentType() == contentType && message.getStatus() == 2) return true;
            }
            return false;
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
}
