package io.openim.android.demo.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.demo.SplashActivity;
import io.openim.android.demo.share.ExternalShareStore;
import io.openim.android.demo.ui.login.LoginActivity;
import io.openim.android.ouiconversation.adapter.MessageAdapter;
import io.openim.android.ouiconversation.ui.ChatActivity;
import io.openim.android.ouiconversation.ui.fragment.ConversationListFragment;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.stub.server.im.ImData;
import io.openim.stub.keystore.AndroidKeyStoreStandIn;
import io.openim.stub.server.ImRoutes;
import io.openim.stub.server.StubServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/** Another app shares into a chat: the saved sign-in is restored, a chat is picked, the text sent. */
@RunWith(RobolectricTestRunner.class)
public class ExternalShareTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        // The pending share is kept in the encrypted settings, whose key lives in the device key store.
        AndroidKeyStoreStandIn.install();
        server = StubServer.start(0);
        System.setProperty("openim.chat_url", server.baseUrl());
        System.setProperty("openim.im_api_url", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void signOut() throws Exception {
        IMUtil.logout(null, SplashActivity.class);
        waitFor(() -> !IMUtil.isLogged() && BaseApp.inst().loginCertificate == null);
    }

    @Test
    public void aSharedTextGoesToThePickedChatAndReachesThePeer() throws Exception {
        ShadowChoreographer.setPaused(true);
        String me = server.addUser("share_me", "secret-1", "Sam");
        String peer = server.addUser("share_peer", "secret-1", "Pia");
        signedInBefore(me, peer, "send me the link");

        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://example.org/recipe");
        // The system offers the app as a share target by its manifest's filter.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(share, 0);
        assertNotNull(target);
        share.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        ExternalShareActivity activity = Robolectric.buildActivity(ExternalShareActivity.class, share)
                .setup().get();

        waitFor(() -> rows(activity) > 0);
        RecyclerView list = list(activity);
        list.getChildAt(0).performClick();
        waitFor(() -> activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(peer, next.getStringExtra("Id"));

        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, next).setup().get();
        EditText input = chat.findViewById(io.openim.android.ouiconversation.R.id.chatInput);
        waitFor(() -> "https://example.org/recipe".contentEquals(input.getText()));
        chat.findViewById(io.openim.android.ouiconversation.R.id.chatMoreOrSend).performClick();
        waitFor(() -> peerHistory(peer, me).contains("https://example.org/recipe"));
    }

    @Test
    public void withNoSignInTheShareIsKeptForAfterLoginAndThenResumed() throws Exception {
        ShadowChoreographer.setPaused(true);
        String me = server.addUser("share_late", "secret-1", "Lou");
        String peer = server.addUser("share_late_peer", "secret-1", "Pen");
        ImRoutes.sendText(peer, me, null, "anything new?");
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "a note for later")
                .setClass(RuntimeEnvironment.getApplication(), ExternalShareActivity.class);
        ExternalShareActivity first = Robolectric.buildActivity(ExternalShareActivity.class, share)
                .setup().get();
        waitFor(first::isFinishing);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ExternalShareStore.hasPending(first));

        // The login leaves its certificate; once signed in, the main screen reopens the share so.
        signedInBefore(me, peer);
        Intent resumed = ExternalShareActivity.createResumeIntent(RuntimeEnvironment.getApplication());
        ExternalShareActivity again = Robolectric.buildActivity(ExternalShareActivity.class, resumed)
                .setup().get();
        waitFor(() -> rows(again) > 0);
    }

    @Test
    public void aSharedPictureShowsBelowTheChatsOlderTexts() throws Exception {
        ShadowChoreographer.setPaused(true);
        String me = server.addUser("share_pic", "secret-1", "Kit");
        String peer = server.addUser("share_pic_peer", "secret-1", "Lea");
        signedInBefore(me, peer, "first", "second");
        // Another app's picture, handed over as its content; a large one, still uploading when the
        // chat's history arrives.
        Uri picture = Uri.parse("content://media/external/images/media/7");
        byte[] content = new byte[16 << 20];
        new java.util.Random(7).nextBytes(content);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(picture, new ByteArrayInputStream(content));
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, picture)
                .setClass(RuntimeEnvironment.getApplication(), ExternalShareActivity.class);
        ExternalShareActivity activity = Robolectric.buildActivity(ExternalShareActivity.class, share)
                .setup().get();
        waitFor(() -> rows(activity) > 0);
        list(activity).getChildAt(0).performClick();
        waitFor(activity::isFinishing);

        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                shadowOf(activity).getNextStartedActivity()).create().start().resume().get();
        MessageAdapter rows = (MessageAdapter) ((RecyclerView) chat.findViewById(
                io.openim.android.ouiconversation.R.id.recyclerView)).getAdapter();
        // Newest first: the picture, then the texts it was shared after.
        waitFor(() -> rows.getItemCount() == 3 && rows.getMessages().get(0).getStatus() == 2);
        assertEquals(102, rows.getMessages().get(0).getContentType());
        assertEquals("first", rows.getMessages().get(2).getTextElem().getContent());
    }

    /** The peer's texts reach me; a past sign-in left my certificate, not yet signed in to IM. */
    private static void signedInBefore(String me, String peer, String... texts) throws Exception {
        for (String text : texts) ImRoutes.sendText(peer, me, null, text);
        LoginCertificate certificate = new LoginCertificate();
        certificate.userID = me;
        certificate.chatToken = server.signIn(me, "phone-" + me);
        certificate.imToken = ImRoutes.issueToken(me);
        certificate.cache(BaseApp.inst());
    }

    private static RecyclerView list(ExternalShareActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConversationListFragment && f.getView() != null) {
                RecyclerView list = f.getView().findViewById(io.openim.android.ouiconversation.R.id.recyclerView);
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 1080, 1920);
                return list;
            }
        }
        return null;
    }

    private static int rows(ExternalShareActivity activity) {
        RecyclerView list = list(activity);
        return list == null ? 0 : list.getChildCount();
    }

    /** What the peer's client reads of its chat with userID (IM route msg/history). */
    private static String peerHistory(String peer, String userID) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "msg/history")
                    .openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("token", ImRoutes.issueToken(peer));
            try (OutputStream out = connection.getOutputStream()) {
                out.write(("{\"conversationID\":\"" + ImData.singleConversationID(peer, userID)
                        + "\",\"count\":50}").getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
