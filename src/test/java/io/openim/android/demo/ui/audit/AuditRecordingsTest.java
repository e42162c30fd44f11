package io.openim.android.demo.ui.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.demo.R;
import io.openim.android.ouicore.repository.CustomerServiceRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** A pair's call recordings, from their conversation screen: downloaded through WorkManager, then played. */
@RunWith(RobolectricTestRunner.class)
public class AuditRecordingsTest {
    private AuditRig rig;
    private ActivityController<MessageAuditConversationActivity> conversation;
    private ActivityController<AuditRecordingsActivity> screen;

    @Before
    public void setUp() throws Exception {
        rig = new AuditRig("message_audit.read", "message_audit.recordings.download");
        AuditRig.onlineNetwork();
    }

    @After
    public void tearDown() {
        if (screen != null) screen.pause().stop().destroy();
        if (conversation != null) conversation.pause().stop().destroy();
        rig.stop();
    }

    @Test
    public void playingARecordingDownloadsItThroughWorkManagerAndPlaysTheFile() throws Exception {
        String ann = rig.server.addUser("rec_ann", "secret-1", "Ann");
        String ben = rig.server.addUser("rec_ben", "secret-1", "Ben");
        String conversationID = "si_" + (ann.compareTo(ben) <= 0 ? ann + "_" + ben : ben + "_" + ann);
        String room = "{\"roomID\":\"room_rec\",\"conversationID\":\"" + conversationID + "\",\"userA\":\""
                + ann + "\",\"userB\":\"" + ben + "\"}";
        rig.post("customer_service/message_audit/call/recording/start", room);
        rig.post("customer_service/message_audit/call/recording/stop", room);

        CustomerServiceRepository.AuditConversation pair = new CustomerServiceRepository.AuditConversation();
        pair.conversationID = conversationID;
        pair.userA = ann;
        pair.userB = ben;
        conversation = Robolectric.buildActivity(MessageAuditConversationActivity.class,
                MessageAuditConversationActivity.createIntent(RuntimeEnvironment.getApplication(), pair, null, null))
                .setup();
        conversation.get().findViewById(R.id.recordings).performClick();
        Intent intent = shadowOf(conversation.get()).getNextStartedActivity();
        screen = Robolectric.buildActivity(AuditRecordingsActivity.class, intent).setup();
        RecyclerView list = screen.get().findViewById(R.id.list);
        AuditRig.watched = screen.get().getWindow().getDecorView();
        AuditRig.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null
                && list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.play).isEnabled());
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.play).performClick();

        AuditRig.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AuditRecordingPlayerService.class.getName(), start.getComponent().getClassName());
        File file = new File(start.getStringExtra("path"));
        assertTrue(file.isFile() && file.length() > 44);
        assertEquals("已下载", ((android.widget.TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.download)).getText().toString());

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        Robolectric.buildService(AuditRecordingPlayerService.class, start).create().startCommand(0, 1);
        assertNotNull(AuditRecordingPlayerService.playingTitle());
        assertEquals(ann + " ↔ " + ben, AuditRecordingPlayerService.playingTitle());
    }
}
