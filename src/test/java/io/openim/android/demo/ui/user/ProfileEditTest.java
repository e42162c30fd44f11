package io.openim.android.demo.ui.user;

import static io.openim.android.demo.ui.user.MeSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import io.openim.android.demo.R;
import io.openim.android.demo.ui.main.EditTextActivity;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.vm.UserLogic;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

/** A nickname edited on the profile page reaches the server and shows in the "me" tab's header. */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {
    @BeforeClass
    public static void start() {
        MeSession.startServer();
    }

    @AfterClass
    public static void stop() {
        MeSession.stopServer();
    }

    @Test
    public void aNewNicknameShowsInTheHeader() throws Exception {
        // Frames are drawn as the clock moves, so the avatar's endless animation lets the looper idle.
        ShadowChoreographer.setPaused(true);
        MeSession.signIn("secret-11", "Gina");
        UserLogic user = Easy.find(UserLogic.class);
        user.loginCacheUser(null);
        waitFor(() -> user.loginStatus.val() == UserLogic.LoginStatus.SUCCESS);

        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        controller.get().setTheme(R.style.Theme_Main);
        FragmentActivity host = controller.setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, PersonalFragment.newInstance()).commitNow();
        TextView header = host.findViewById(R.id.name);
        waitFor(() -> "Gina".contentEquals(header.getText()));

        PersonalInfoActivity page = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
        page.findViewById(R.id.nickNameLy).performClick();
        ShadowActivity shadow = shadowOf(page);
        Intent edit = shadow.getNextStartedActivityForResult().intent;
        assertEquals(EditTextActivity.class.getName(), edit.getComponent().getClassName());
        shadow.receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("result", "Gina Rose"));

        waitFor(() -> "Gina Rose".contentEquals(header.getText()));
        TextView pageName = page.findViewById(R.id.nickName);
        waitFor(() -> "Gina Rose".contentEquals(pageName.getText()));
    }
}
