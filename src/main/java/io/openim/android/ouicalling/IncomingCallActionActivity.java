package io.openim.android.ouicalling;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import io.openim.android.ouicore.im.CallTerminalStateStore;

/**
 * Invisible target of the incoming-call notification's open/accept/reject actions. It stops the
 * ringing and hands the action to the call screen, then closes. An action for a room that has
 * already ended only clears the ringing.
 */
public class IncomingCallActionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handle(intent);
        finish();
    }

    private void handle(Intent intent) {
        if (intent == null) return;
        String action = intent.getStringExtra("call_action");
        String roomId = intent.getStringExtra("call_room_id");
        if (TextUtils.isEmpty(action) || TextUtils.isEmpty(roomId)) return;
        IncomingCallRingingService.stop(this, roomId, "notification_" + action);
        if (CallTerminalStateStore.isTerminated(roomId)) return;
        startActivity(IncomingCallRingingService.buildCallActivityIntent(this, intent, action));
    }
}
