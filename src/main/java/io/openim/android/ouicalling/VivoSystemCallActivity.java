/*
 * Runs no UI of its own. answerIntent() builds the intent that the answer notification fires, and
 * each onResume() forwards either the pending-answer nonce or a plain launch to VivoSystemCalls,
 * then closes.
 */
package io.openim.android.ouicalling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Vivo system-call entry; hands off to VivoSystemCalls and closes itself. */
public final class VivoSystemCallActivity extends Activity {
    static Intent answerIntent(Context context, String nonce) {
        return new Intent(context, VivoSystemCallActivity.class)
                .setData(new Uri.Builder().scheme("rallevik-call")
                        .authority("continue-answer").appendPath(nonce).build())
                .putExtra(VivoAnswerNotification.EXTRA_ANSWER_NONCE, nonce)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Override protected void onResume() {
        super.onResume();
        // The presence of the nonce extra alone decides between the answer route and the
        // current-call route.
        if (getIntent().hasExtra(VivoAnswerNotification.EXTRA_ANSWER_NONCE)) {
            VivoSystemCalls.openPendingAnswer(this,
                    getIntent().getStringExtra(VivoAnswerNotification.EXTRA_ANSWER_NONCE));
        } else {
            VivoSystemCalls.openCurrentCall(this);
        }
        finish();
    }
}
