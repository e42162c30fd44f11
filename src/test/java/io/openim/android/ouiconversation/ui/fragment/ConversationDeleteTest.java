package io.openim.android.ouiconversation.ui.fragment;

import static io.openim.android.demo.ui.main.SignedIn.conversationList;
import static io.openim.android.demo.ui.main.SignedIn.rows;
import static io.openim.android.demo.ui.main.SignedIn.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.demo.ui.main.MainActivity;
import io.openim.android.demo.ui.main.SignedIn;
import io.openim.android.demo.ui.main.SignedInTest;
import io.openim.android.ouiconversation.R;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.enums.ViewType;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.models.AdvancedMessage;
import io.openim.android.sdk.models.Message;
import io.openim.stub.server.ImRoutes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

/** The user's delete of a conversation from the list takes its messages with it on the server. */
@RunWith(RobolectricTestRunner.class)
public class ConversationDeleteTest extends SignedInTest {
    @Test
    public void aDeletedConversationComesBackWithOnlyLaterMessages() throws Exception {
        String me = SignedIn.as(server, "del_amy", "Amy");
        String bob = server.addUser("del_bob", "secret-2", "Bob");
        ImRoutes.sendText(bob, me, null, "old words");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> rows(activity) == 1 && row(activity) != null);

        row(activity).performLongClick();
        Field popup = ConversationListFragment.class.getDeclaredField("conversationActionPopupWindow");
        popup.setAccessible(true);
        ConversationListFragment list = fragment(activity);
        waitFor(() -> menu(popup, list) != null
                && menu(popup, list).getContentView().findViewById(R.id.actionPanel).getAlpha() == 1f);
        menu(popup, list).getContentView().findViewById(R.id.delete).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(activity) == 0);

        ImRoutes.sendText(bob, me, null, "new words");
        waitFor(() -> rows(activity) == 1);
        String conversation = "si_" + (me.compareTo(bob) < 0 ? me + "_" + bob : bob + "_" + me);
        assertEquals("new words|", history(conversation));
    }

    /** The texts of the chat as the signed-in user's SDK pages it, oldest first. */
    private static String history(String conversationID) throws InterruptedException {
        AtomicReference<String> texts = new AtomicReference<>();
        OpenIMClient.getInstance().messageManager.getAdvancedHistoryMessageList(
                new OnBase<AdvancedMessage>() {
                    @Override public void onError(int code, String error) {
                        texts.set("error " + code);
                    }

                    @Override public void onSuccess(AdvancedMessage page) {
                        StringBuilder out = new StringBuilder();
                        for (Message message : page.getMessageList()) {
                            if (message.getTextElem() != null) {
                                out.append(message.getTextElem().getContent()).append('|');
                            }
                        }
                        texts.set(out.toString());
                    }
                }, conversationID, null, 50, ViewType.History);
        waitFor(() -> texts.get() != null);
        return texts.get();
    }

    private static PopupWindow menu(Field popup, ConversationListFragment list) {
        try {
            PopupWindow window = (PopupWindow) popup.get(list);
            return window != null && window.isShowing() ? window : null;
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** The first row's own view (the swipe list wraps it; this one has the listeners). */
    private static View row(MainActivity activity) {
        RecyclerView list = conversationList(activity);
        if (list == null) return null;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        View content = holder == null ? null : holder.itemView.findViewById(R.id.nickName);
        while (content != null && content != holder.itemView && !content.hasOnClickListeners()) {
            content = (View) content.getParent();
        }
        return content;
    }

    private static ConversationListFragment fragment(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConversationListFragment) return (ConversationListFragment) f;
        }
        return null;
    }
}
