package io.openim.android.demo.ui.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.demo.R;
import io.openim.android.ouicalling.audit.AuditMonitorController;
import io.openim.android.ouicalling.audit.AuditMonitorForegroundService;
import io.openim.android.ouicalling.audit.AuditVideoPanel;
import io.openim.android.ouicore.LayoutCheck;
import io.openim.stub.server.ImRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The call monitor: a reviewer listens in on a call between two users, pauses and stops. */
@RunWith(RobolectricTestRunner.class)
public class AuditCallMonitorTest {
    private AuditRig rig;
    private ActivityController<MessageAuditConversationActivity> screen;

    @Before
    public void setUp() throws Exception {
        rig = new AuditRig("message_audit.read", "message_audit.ongoing_calls.list",
                "message_audit.call.monitor");
    }

    @After
    public void tearDown() {
        AuditMonitorController.stop();
        if (screen != null) screen.pause().stop().destroy();
        rig.stop();
    }

    @Test
    public void aReviewerMonitorsAnOngoingCallFromItsScreenPausesAndStops() throws Exception {
        String alice = rig.server.addUser("alice", "secret-1", "Alice");
        String bob = rig.server.addUser("bob", "secret-1", "Bob");
        String room = "room" + System.nanoTime();
        ImRoutes.sendCustom(alice, bob, null, "{\"customType\":200,\"data\":{\"roomID\":\"" + room
                + "\",\"mediaType\":\"video\",\"inviterUserID\":\"" + alice + "\"}}");
        rig.server.rtc.joinAs(room, alice);
        rig.server.rtc.joinAs(room, bob);

        // Ongoing calls, then the pair's row, opens the pair's screen with the monitor bar.
        MessageAuditFragment console = rig.console();
        ViewGroup strip = console.requireView().findViewById(R.id.groupStrip);
        AuditRig.find(strip, "通话中").performClick();
        RecyclerView list = AuditRig.list(console);
        AuditRig.waitFor(() -> list.getAdapter().getItemCount() == 1
                && list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent open = shadowOf(rig.host.get()).getNextStartedActivity();
        screen = Robolectric.buildActivity(MessageAuditConversationActivity.class, open).setup();
        Activity page = screen.get();
        View decor = page.getWindow().getDecorView();
        AuditRig.idle();
        LayoutCheck.assertUsable(decor);

        page.findViewById(R.id.monitorAction).performClick();
        AuditRig.waitFor(() -> AuditMonitorController.snapshot().getStatus()
                == AuditMonitorController.Status.PLAYING);
        assertEquals(java.util.List.of(rig.reviewer), rig.server.rtc.listeners(room));
        AuditRig.waitFor(() -> find(decor, AuditVideoPanel.class) != null);

        ServiceController<AuditMonitorForegroundService> service = playback();
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(page.getString(R.string.audit_monitor_playing),
                shown.extras.getString(Notification.EXTRA_TEXT));
        // The notification's pause.
        service.withIntent(shadowOf(shown.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(AuditMonitorController.snapshot().getPaused());
        AuditRig.idle();
        assertEquals(page.getString(R.string.audit_monitor_paused_hint),
                ((TextView) page.findViewById(R.id.monitorHint)).getText().toString());

        page.findViewById(R.id.monitorAction).performClick();
        assertEquals(AuditMonitorController.Status.IDLE, AuditMonitorController.snapshot().getStatus());
        AuditRig.waitFor(() -> rig.server.rtc.listeners(room).isEmpty());
        assertEquals(null, find(decor, AuditVideoPanel.class));

        // A start that the system runs only once the monitor has stopped still enters the
        // foreground, as Android requires of it, before the service ends.
        while (shadowOf(page.getApplication()).getNextStartedService() != null) continue;
        AuditMonitorForegroundService.start(page);
        AuditMonitorForegroundService late = playback().get();
        assertNotEquals(0, shadowOf(late).getLastForegroundNotificationId());
        assertTrue(shadowOf(late).isStoppedBySelf());
    }

    /** The playback notification's service, run as the system runs the start the app asked for. */
    private static ServiceController<AuditMonitorForegroundService> playback() throws Exception {
        Intent[] start = new Intent[1];
        AuditRig.waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next != null && AuditMonitorForegroundService.class.getName()
                    .equals(next.getComponent().getClassName())) {
                start[0] = next;
            }
            return start[0] != null;
        });
        return Robolectric.buildService(AuditMonitorForegroundService.class, start[0]).create().startCommand(0, 1);
    }

    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
