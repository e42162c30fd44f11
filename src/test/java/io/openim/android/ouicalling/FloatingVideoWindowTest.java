package io.openim.android.ouicalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson2.JSONObject;

import io.livekit.android.renderer.TextureViewRenderer;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.widget.AppNotice;
import io.openim.stub.server.StubServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/**
 * The camera turned on in a call (the call screen's control and preview box show it, its renderer
 * carries it, the switch icon turns it round), then the call screen left: the screen lets go of
 * its renderer, the video follows into the floating window over the next screen, and goes when the
 * call ends.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatingVideoWindowTest {
    private static StubServer server;
    private CallBed bed;

    @BeforeClass
    public static void startServer() {
        server = CallBed.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        bed = new CallBed(server);
    }

    @After
    public void tearDown() {
        if (bed != null) bed.close();
    }

    private CallActivity dial() {
        bed.service().call(IMUtil.buildSignalingInfo(false, Collections.singletonList(bed.peer)));
        return bed.open(CallActivity.class);
    }

    @Test
    public void theCameraTurnedOnFollowsTheCallIntoAFloatingWindow() {
        CallActivity screen = dial();
        JSONObject invite = bed.peerSignal(200);
        bed.peerSends(invite, 201);
        String room = CallBed.room(invite);
        bed.waitFor("app joins the room", () -> bed.server.rtc.participants(room).contains(bed.me));
        bed.server.rtc.joinAs(room, bed.peer);
        bed.waitFor("call connected", () -> bed.service().getActiveCallDialogController().getConnectedAtMs() > 0);
        TextView cameraLabel = screen.findViewById(R.id.cameraLabel);
        View preview = screen.findViewById(R.id.localVideoPreview);
        assertEquals(screen.getString(R.string.call_feedback_camera_off), cameraLabel.getText().toString());
        assertEquals(View.GONE, preview.getVisibility());
        screen.findViewById(R.id.cameraContainer).performClick();
        CallDialog call = bed.service().getActiveCallDialogController();
        bed.waitFor("camera on", call::isCameraEnabled);
        // The call screen shows it: the control on, the own picture's box.
        bed.waitFor("the camera control on", () -> screen.findViewById(R.id.cameraAction).isSelected());
        assertEquals(screen.getString(R.string.call_feedback_camera_on), cameraLabel.getText().toString());
        assertEquals(View.VISIBLE, preview.getVisibility());
        TextureViewRenderer own = screen.findViewById(R.id.localVideoRenderer);
        bed.waitFor("the screen's renderer joined to the call", own::isInitialized);
        assertFalse("the back camera's picture is not mirrored", own.getMirror());
        screen.findViewById(R.id.switchCameraAction).performClick();
        bed.waitFor("the switched notice", () -> screen.getString(R.string.call_feedback_camera_switched)
                .equals(notice()));
        assertTrue("the front camera's picture is mirrored", own.getMirror());

        screen.findViewById(R.id.minimizeCall).performClick();
        bed.screenGone();
        assertFalse("the screen let go of its renderer", own.isInitialized());
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        bed.waitFor("floating video window", () -> findWindow(other.findViewById(android.R.id.content)));

        // The peer hangs up: the window goes with the call.
        bed.peerSends(invite, 204);
        bed.waitFor("service idle", () -> !bed.service().isCalling());
        bed.waitFor("the window gone", () -> !findWindow(other.findViewById(android.R.id.content)));
    }

    private static String notice() {
        AppNotice shown = ReflectionHelpers.getStaticField(AppNotice.class, "current");
        return shown == null ? null : String.valueOf((Object) ReflectionHelpers.getField(shown, "message"));
    }

    private static boolean findWindow(View view) {
        if (view instanceof InAppVideoCallWindow) return true;
        if (!(view instanceof ViewGroup)) return false;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            if (findWindow(((ViewGroup) view).getChildAt(i))) return true;
        }
        return false;
    }

}
