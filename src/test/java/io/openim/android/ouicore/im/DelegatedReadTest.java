package io.openim.android.ouicore.im;

import static io.openim.android.demo.ui.main.SignedIn.conversationList;
import static io.openim.android.demo.ui.main.SignedIn.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.demo.ui.main.MainActivity;
import io.openim.android.demo.ui.main.SignedIn;
import io.openim.android.demo.ui.main.SignedInTest;
import io.openim.android.ouicore.R;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnMsgSendCallback;
import io.openim.android.sdk.models.Message;
import io.openim.stub.server.DelegatedReads;
import io.openim.stub.server.ImRoutes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/** A read made on the recipient's behalf marks the sender's latest message read in its list. */
@RunWith(RobolectricTestRunner.class)
public class DelegatedReadTest extends SignedInTest {
    @Test
    public void aDelegatedReadMarksTheLatestSentMessageReadInTheList() throws Exception {
        String me = SignedIn.as(server, "dread_amy", "Amy");
        String bob = server.addUser("dread_bob", "secret-2", "Bob");
        // Read while the sender is signed out: the list reads the receipt back from the server.
        DelegatedReads.read(ImRoutes.sendText(me, bob, null, "before sign-in"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> receipt(activity) == R.drawable.ic_receipt_read);

        // Read while signed in: the business notification marks the new message at once.
        AtomicReference<Message> sent = new AtomicReference<>();
        OpenIMClient.getInstance().messageManager.sendMessage(new OnMsgSendCallback() {
            @Override public void onError(int code, String error) { }
            @Override public void onProgress(long progress) { }
            @Override public void onSuccess(Message message) {
                sent.set(message);
            }
        }, OpenIMClient.getInstance().messageManager.createTextMessage("after sign-in"), bob, null, null);
        waitFor(() -> sent.get() != null && receipt(activity) == R.drawable.ic_receipt_delivered);
        DelegatedReads.read(sent.get().getServerMsgID());
        waitFor(() -> receipt(activity) == R.drawable.ic_receipt_read);
    }

    /** The receipt icon of the first row (0 while none is shown). */
    private static int receipt(MainActivity activity) {
        RecyclerView list = conversationList(activity);
        if (list == null) return 0;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        ImageView icon = holder == null ? null
                : holder.itemView.findViewById(io.openim.android.ouiconversation.R.id.deliveryReceipt);
        if (icon == null || icon.getVisibility() != View.VISIBLE || icon.getDrawable() == null) return 0;
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }
}
