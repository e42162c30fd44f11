package io.openim.android.demo.ui.audit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import io.openim.android.demo.databinding.ActivityMessageAuditUserConversationsBinding;

/**
 * All audit conversations of one user: the audit console narrowed to that user, under a title
 * naming them.
 */
public final class MessageAuditUserConversationsActivity extends AuditBaseActivity {

    private static final String EXTRA_USER_ID = "user_id";
    private static final String EXTRA_NAME = "name";
    private static final String FRAGMENT_TAG = "audit_user_conversations";

    static Intent createIntent(Context ctx, String userID, String name) {
        return new Intent(ctx, MessageAuditUserConversationsActivity.class)
                .putExtra(EXTRA_USER_ID, userID)
                .putExtra(EXTRA_NAME, name);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String userID = getIntent().getStringExtra(EXTRA_USER_ID);
        if (TextUtils.isEmpty(userID)) {
            finish();
            return;
        }
        String name = getIntent().getStringExtra(EXTRA_NAME);
        ActivityMessageAuditUserConversationsBinding view =
                ActivityMessageAuditUserConversationsBinding.inflate(getLayoutInflater());
        setContentView(view.getRoot());
        // The list takes the room left by the title and back bar.
        view.auditUserList.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        view.title.setText((TextUtils.isEmpty(name) ? userID : name) + "的审核对话");
        view.back.back.setOnClickListener(v -> finish());
        // A recreated activity keeps the fragment the system restored.
        if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(view.auditUserList.getId(), MessageAuditFragment.forUser(userID),
                            FRAGMENT_TAG)
                    .commit();
        }
    }
}
