package io.openim.android.demo.ui.audit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.openim.android.demo.feedback.ReviewQueueFragment;
import io.openim.android.demo.ui.login.AccountAppealReviewActivity;
import io.openim.android.ouicore.LayoutCheck;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The appeals queue of the console: a reviewer takes an appeal and resolves it. */
@RunWith(RobolectricTestRunner.class)
public class ReviewQueueTest {
    private AuditRig rig;
    private ActivityController<?> detail;

    @Before
    public void setUp() throws Exception {
        rig = new AuditRig("message_audit.read", "account_appeal.review");
    }

    @After
    public void tearDown() {
        if (detail != null) detail.pause().stop().destroy();
        rig.stop();
    }

    @Test
    public void anAppealFromTheQueueIsClaimedAndResolved() throws Exception {
        String dan = rig.server.addUser("dan", "secret-1", "Dan Appellant");
        rig.server.banUser(dan, "spam");
        String opened = rig.send("account/appeal/open", "{\"userID\":\"" + dan + "\"}", "operationID", "op");
        String appealToken = com.alibaba.fastjson2.JSON.parseObject(opened).getJSONObject("data")
                .getString("appealToken");
        rig.send("account/appeal/submit", "{\"requestID\":\"req-1\",\"contactEmail\":\"dan@example.org\","
                + "\"explanation\":\"I did not send spam\"}", "X-Appeal-Token", appealToken);

        View root = showAppealQueue();
        AuditRig.waitFor(() -> AuditRig.find(root, "I did not send spam") != null);
        View row = AuditRig.find(root, "I did not send spam");
        LayoutCheck.assertReadable((TextView) row);
        LayoutCheck.assertReadable((TextView) AuditRig.find(root, "ID：" + dan));
        while (!row.isClickable()) row = (View) row.getParent();
        row.performClick();
        Intent open = shadowOf(rig.host.get()).getNextStartedActivity();
        assertNotNull(open);
        detail = Robolectric.buildActivity(AccountAppealReviewActivity.class, open).setup();
        Activity review = (Activity) detail.get();
        View page = review.getWindow().getDecorView();
        AuditRig.watched = page;

        AuditRig.waitFor(() -> AuditRig.find(page, "领取申诉") != null);
        AuditRig.find(page, "领取申诉").performClick();
        confirm();
        AuditRig.waitFor(() -> AuditRig.find(page, "提交处理结果") != null);
        EditText result = findEdit(page);
        result.setText("Checked: the messages were not spam.");
        AuditRig.find(page, "提交处理结果").performClick();
        confirm();
        AuditRig.waitFor(() -> rig.post("customer_service/message_audit/appeals/list", "{}")
                .replace(" ", "").contains("\"status\":\"resolved\""));

        // A reload that the server fails shows its error on the appeal, which stays open.
        rig.server.withdraw("customer_service/message_audit/appeals/get");
        AuditRig.waitFor(() -> {
            if (AuditRig.find(page, "no such path: /customer_service/message_audit/appeals/get") != null) {
                return true;
            }
            View reload = AuditRig.find(page, "刷新");
            if (reload != null) reload.performClick();
            return false;
        });
        assertFalse(review.isFinishing());
    }

    @Test
    public void aRetryAfterAFailedRefreshGivesTheRefreshButtonBack() throws Exception {
        View root = showAppealQueue();
        AuditRig.waitFor(() -> AuditRig.find(root, "刷新") != null);

        // The server stops answering: the refresh of the loaded (empty) list fails.
        String gone = rig.server.openEndpoint();
        rig.server.closeEndpoint(gone);
        System.setProperty("openim.chat_url", gone);
        AuditRig.find(root, "刷新").performClick();
        AuditRig.waitFor(() -> AuditRig.find(root, "加载未完成，可下次刷新重试") != null);

        // It answers again: the retry brings the same rows and the button can be tapped again.
        System.setProperty("openim.chat_url", rig.server.baseUrl());
        AuditRig.find(root, "刷新").performClick();
        AuditRig.waitFor(() -> AuditRig.find(root, "刷新") != null
                && AuditRig.find(root, "加载未完成，可下次刷新重试") == null);
        assertTrue(AuditRig.find(root, "刷新").isEnabled());
    }

    /** The appeals queue, hosted as the console hosts it; its window's root. */
    private View showAppealQueue() {
        rig.host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        rig.host.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, ReviewQueueFragment.create(true)).commitNow();
        View root = rig.host.get().getWindow().getDecorView();
        AuditRig.watched = root;
        return root;
    }

    private static void confirm() throws Exception {
        AuditRig.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowAlertDialog.reset();
    }

    private static EditText findEdit(View view) {
        if (view instanceof EditText && view.isShown()) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEdit(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
