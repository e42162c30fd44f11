package io.openim.android.ouicore.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import io.openim.android.demo.ui.main.SignedIn;
import io.openim.android.demo.ui.main.SignedInTest;
import io.openim.android.ouiconversation.ui.ChatActivity;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.im.IMLoginCoordinator;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.sdk.listener.OnBase;
import io.openim.stub.server.ImRoutes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/** A chat with a retired account closes and the chat with its replacement opens. */
@RunWith(RobolectricTestRunner.class)
public class IdentityRetirementTest extends SignedInTest {
    private static String single(String a, String b) {
        return "si_" + (a.compareTo(b) < 0 ? a + "_" + b : b + "_" + a);
    }

    @Test
    public void theRetiredChatMovesToItsReplacementAfterSignIn() throws Exception {
        String mia = SignedIn.as(server, "ret_mia", "Mia");
        String old = server.addUser("ret_old", "secret-2", "Otto");
        String replacement = server.addUser("ret_new", "secret-3", "Otto");
        ImRoutes.sendText(old, mia, null, "my old account");
        ImRoutes.sendText(replacement, mia, null, "my new account");
        server.retireIdentity(old, replacement, single(mia, old), single(mia, replacement));

        // Sign-in reads the retirements from the server.
        IMLoginCoordinator.login(mia, BaseApp.inst().loginCertificate.imToken, new OnBase<String>() {
            @Override public void onError(int code, String error) { }
            @Override public void onSuccess(String data) { }
        });
        SignedIn.waitFor(() -> IMUtil.isLogged()
                && IdentityRetirementManager.getInstance().isRetiredConversation(single(mia, old)));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("name", "Otto")
                .putExtra("conversation_id", single(mia, old))
                .putExtra("Id", old);
        Activity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        AtomicReference<Intent> next = new AtomicReference<>();
        SignedIn.waitFor(() -> {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null && started.getComponent() != null) next.set(started);
            return next.get() != null;
        });
        assertTrue(chat.isFinishing());
        assertEquals(ChatActivity.class.getName(), next.get().getComponent().getClassName());
        assertEquals(single(mia, replacement), next.get().getStringExtra("conversation_id"));
        assertEquals(replacement, next.get().getStringExtra("Id"));
    }
}
