package io.openim.android.demo.ui.user;

import static io.openim.android.demo.ui.user.MeSession.waitFor;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.demo.R;
import io.openim.android.ouicore.widget.CommonDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The favourites screen lists what was saved and "clear" empties it on the server. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteClearTest {
    @BeforeClass
    public static void start() {
        MeSession.startServer();
    }

    @AfterClass
    public static void stop() {
        MeSession.stopServer();
    }

    @Test
    public void twoFavouritesListedThenCleared() throws Exception {
        MeSession me = MeSession.signIn("secret-11", "Jack");
        for (String id : new String[]{"msg-1", "msg-2"}) {
            me.post("account/favorite/add", "{\"item\":{\"id\":\"" + id + "\",\"senderID\":\"u-9\","
                    + "\"senderName\":\"Dan\",\"contentType\":101,\"message\":{\"clientMsgID\":\"" + id
                    + "\",\"contentType\":101,\"textElem\":{\"content\":\"hi " + id + "\"}}}}");
        }
        FavoriteActivity page = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        RecyclerView list = page.findViewById(R.id.recyclerView);
        View clear = page.findViewById(R.id.action);
        waitFor(() -> list.getAdapter().getItemCount() == 2 && clear.isEnabled());

        clear.performClick();
        ((CommonDialog) ShadowDialog.getLatestDialog()).getMainView().confirm.performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 0
                && page.findViewById(R.id.emptyText).getVisibility() == View.VISIBLE);
        assertTrue(me.post("account/favorite/list", "{}").replace(" ", "").contains("\"items\":[]"));
    }
}
