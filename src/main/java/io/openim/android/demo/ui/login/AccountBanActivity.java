package io.openim.android.demo.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.demo.R;
import io.openim.android.demo.appeal.AccountAppeals;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.reactivex.disposables.CompositeDisposable;

/**
 * The ban notice shown when login answers "account banned". It tells the user why the account is
 * blocked and opens (or resumes) an appeal session for AccountAppealActivity.
 * Extras: account_appeal_selector (JSON account selector from the login attempt),
 * blocked_session_user_id (fallback selector by account ID) and renew_appeal_receipt (drop the
 * stored receipt and open a new session).
 */
public class AccountBanActivity extends AppCompatActivity {
    private final AccountAppeals api = new AccountAppeals();
    private final CompositeDisposable requests = new CompositeDisposable();
    private JSONObject selector;
    private boolean busy;
    private String error = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_AccountBanNotice);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        selector = readSelector(getIntent());
        render();
        // A renewal request opens the appeal again right away.
        if (getIntent().getBooleanExtra("renew_appeal_receipt", false) && selector != null) openAppeal(true);
    }

    private static JSONObject readSelector(Intent intent) {
        String raw = intent.getStringExtra(AccountAppeals.EXTRA_SELECTOR);
        if (raw != null) {
            try {
                JSONObject parsed = JSON.parseObject(raw);
                if (parsed != null) return parsed;
            } catch (Exception ignore) {
                // Falls back to the blocked user ID below.
            }
        }
        String userID = intent.getStringExtra("blocked_session_user_id");
        return userID == null || userID.trim().isEmpty() ? null : AccountAppeals.object("userID", userID);
    }

    private void render() {
        JSONObject notice = AccountAppeals.defaultNotice();
        LinearLayout root = AccountBanViews.column(this, 0);
        root.setBackgroundColor(0xFFFFFFFF);
        ScrollView scroll = new ScrollView(this);
        LinearLayout body = AccountBanViews.column(this, 24);
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        var title = AccountBanViews.text(this, notice.getString("title"), 22, 0xFF111827, true);
        title.setGravity(Gravity.CENTER);
        body.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        AccountBanViews.gap(body, 16);
        body.addView(AccountBanViews.text(this, notice.getString("description"), 15, 0xFF111827, false));
        AccountBanViews.gap(body, 8);
        body.addView(AccountBanViews.text(this, notice.getString("decisionDescription"), 15, 0xFF111827, false));
        AccountBanViews.gap(body, 16);

        var card = AccountBanViews.card(this, true);
        String account = selector == null ? "" : firstValue(selector);
        AccountBanViews.row(card, notice.getString("accountLabel"), AccountBanViews.account(account), 0xFF111827, false);
        AccountBanViews.row(card, notice.getString("reasonLabel"), notice.getString("reason"), 0xFF111827, false);
        AccountBanViews.row(card, notice.getString("resultLabel"), notice.getString("result"), 0xFFFF424F, false);
        body.addView(card);
        AccountBanViews.gap(body, 16);
        body.addView(AccountBanViews.text(this, notice.getString("appealDescription"), 13, 0xFF7C8498, false));
        if (!error.isEmpty()) {
            AccountBanViews.gap(body, 12);
            body.addView(AccountBanViews.text(this, error, 14, 0xFFFF424F, false));
        }

        LinearLayout actions = AccountBanViews.column(this, 16);
        if (selector != null) {
            actions.addView(AccountBanViews.action(this,
                    busy ? getString(R.string.account_ban_loading) : notice.getString("appealText"),
                    true, busy ? null : v -> openAppeal(false)));
            AccountBanViews.gap(actions, 8);
        }
        actions.addView(AccountBanViews.action(this, notice.getString("dismissText"), false, v -> finish()));
        root.addView(actions);
        setContentView(root);
    }

    private static String firstValue(JSONObject selector) {
        for (String key : new String[]{"userID", "identifier", "account", "phoneNumber"}) {
            String value = selector.getString(key);
            if (value != null) return value;
        }
        return "";
    }

    private void openAppeal(boolean renew) {
        if (busy || selector == null) return;
        busy = true;
        error = "";
        render();
        requests.add(api.openOrResume(this, selector, renew)
                .compose(N.IOMain())
                .subscribe(session -> {
                    if (isFinishing() || isDestroyed()) return;
                    busy = false;
                    startActivity(new Intent(this, AccountAppealActivity.class)
                            .putExtra(AccountAppeals.EXTRA_SESSION, AccountAppeals.hold(session))
                            .putExtra("blocked_session_user_id", session.userID));
                    finish();
                }, cause -> {
                    if (isFinishing() || isDestroyed()) return;
                    busy = false;
                    error = cause instanceof AccountAppeals.Failure ? cause.getMessage() : "申诉入口暂不可用，请稍后重试";
                    render();
                }));
    }

    @Override
    protected void onDestroy() {
        requests.dispose();
        api.close();
        super.onDestroy();
    }
}
