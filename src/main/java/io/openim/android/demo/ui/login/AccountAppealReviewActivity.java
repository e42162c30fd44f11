/*
 * Lets a reviewer browse account-ban appeals, open one and claim, resolve, release or take it
 * over, all through AccountAppeals posts under the message_audit/appeals path. List state (rows,
 * filter, cursor, counts), single-appeal state (detail, detailLoaded) and request state (busy,
 * error) live in fields, and each change ends in render(), which rebuilds the whole view tree from
 * them. load() reads either the list or one appeal, depending on whether detail is set, and
 * process() confirms an action, posts it, then stores the returned appeal or re-reads it. Every
 * request and callback is gated by current(), so late results are dropped, and repository
 * observers close the page when audit scope or capabilities change.
 */
package io.openim.android.demo.ui.login;

import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.demo.appeal.AccountAppeals;
import io.openim.android.demo.feedback.FeedbackHistoryView;
import io.openim.android.demo.feedback.ReviewPageStyle;
import io.openim.android.demo.ui.audit.AuditAppBackgroundObserver;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class AccountAppealReviewActivity extends AppCompatActivity {
    private final AccountAppeals api = new AccountAppeals();
    private final AccountAppeals.Reviewer reviewer = new AccountAppeals.Reviewer();
    private final CompositeDisposable requests = new CompositeDisposable();
    /**
     * Bound to the main looper so the periodic refresh runs on the UI thread, where render() may
     * touch views.
     */
    private final Handler timer = new Handler(Looper.getMainLooper());
    private ScrollView scroll;
    private boolean visible;
    /**
     * True when the screen was opened straight onto one appeal; back then finishes instead of
     * returning to the list.
     */
    private boolean directDetail;
    /**
     * -1 means no scope stamp has been seen yet; the first non-null stamp becomes the baseline.
     */
    private long auditScopeStamp = -1;
    private long projectionStamp;
    private LinearLayout body;
    private final List<JSONObject> rows = new ArrayList<>();
    private String filter = "";
    /**
     * cursor pages the list, resultDraft keeps the editor text across render() rebuilds, and
     * renderedPage is the page key used to decide whether scroll position may be restored.
     */
    private String cursor = "", error = "", resultDraft = "", renderedPage = "";
    /**
     * detailLoaded is true only after the server has returned the full appeal; every action button
     * is disabled until then.
     */
    private boolean busy, more, detailLoaded;
    private JSONObject detail, counts = new JSONObject();
    private EditText result;
    /**
     * Reloads the list every 20 seconds but skips it while a request is in flight or an appeal is
     * open. It reschedules itself only while current(), so the chain stops once the page is paused
     * or loses permission, and onResume starts it again.
     */
    private final Runnable refresh = new Runnable() {
        public void run() {
            if (current()) {
                if (!busy && detail == null) load(false);
                timer.postDelayed(this, 20_000);
            }
        }
    };

    private boolean current() {
        // Single gate used before each request and at the top of each callback.
        return visible && !isFinishing() && !isDestroyed() && reviewer.current();
    }

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        String id = getIntent().getStringExtra("review_detail_id");
        directDetail = id != null && !id.isEmpty();
        if (directDetail)
            detail = AccountAppeals.object("appealID", id);
        // Keeps appeal contents out of screenshots and task previews.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        CustomerServiceRepository.getInstance().auditScopeChanged.observe(this,
            stamp -> {
                if (stamp == null) return;
                if (auditScopeStamp < 0) auditScopeStamp = stamp;
                else if (auditScopeStamp != stamp) {
                    auditScopeStamp = stamp;
                    // Requests and data are dropped before finishing so no late callback can
                    // repopulate the page.
                    requests.clear();
                    rows.clear();
                    detail = null;
                    finish();
                }
            });
        // Read up front so the observer reloads only on a later change, not for the value current
        // at creation.
        projectionStamp = CustomerServiceRepository.getInstance().auditProjectionChanged.val();
        CustomerServiceRepository.getInstance().auditProjectionChanged.observe(this,
            stamp -> {
                if (stamp != null && stamp != projectionStamp) {
                    projectionStamp = stamp;
                    // Reloads whichever view is shown, list or appeal, unless a request is already
                    // running.
                    if (current() && !busy) load(false);
                }
            });
        CustomerServiceRepository.getInstance().capabilities.observe(this, capabilities -> {
            // A null capability set is handled the same as lacking review permission.
            if (capabilities == null || !capabilities.canReviewAccountAppeals()) {
                requests.clear();
                rows.clear();
                detail = null;
                finish();
            }
        });
        // Draws the empty state before any server data exists.
        render();
        AuditAppBackgroundObserver.observe(this, () -> {
            // Drop loaded data and hide the page until a fresh server read arrives.
            requests.clear();
            busy = false;
            rows.clear();
            // Only the appeal id is kept, so the same appeal is fetched again rather than falling
            // back to the list; content stays hidden until load() succeeds.
            if (detail != null) detail = AccountAppeals.object("appealID", detail.getString("appealID"));
            detailLoaded = false;
            result = null;
            findViewById(android.R.id.content).setVisibility(View.INVISIBLE);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        // Permission is checked before anything loads; a reviewer who is no longer current never
        // sees data.
        if (!reviewer.current()) {
            finish();
            return;
        }
        load(false);
        // load() has just run, so the first periodic refresh is scheduled one full interval later.
        timer.postDelayed(refresh, 20_000);
    }

    @Override
    protected void onPause() {
        visible = false;
        timer.removeCallbacks(refresh);
        // clear() cancels in-flight calls but leaves the container usable; resetting busy keeps
        // the next load() from being blocked by a cancelled request.
        requests.clear();
        busy = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        timer.removeCallbacksAndMessages(null);
        // dispose() is final, unlike the clear() used elsewhere, so it is kept for teardown.
        requests.dispose();
        api.close();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // An appeal opened from the list goes back to the list with its draft, editor and error
        // discarded, and the list is reloaded.
        if (directDetail) finish();
        else if (detail != null) {
            requests.clear();
            busy = false;
            detail = null;
            detailLoaded = false;
            resultDraft = "";
            result = null;
            error = "";
            render();
            load(false);
        } else super.onBackPressed();
    }

    private Observable<JSONObject> post(String endpoint, JSONObject request) {
        // Fails without touching the network once the page is no longer current; fail() then
        // ignores the error for the same reason.
        if (!current()) return Observable.error(new AccountAppeals.Failure(1002, "审核权限已变化"));
        return api.post("customer_service/message_audit/appeals/" + endpoint, request,
                null, reviewer);
    }

    private void fail(Throwable e) {
        if (!current()) return;
        busy = false;
        // Only AccountAppeals.Failure messages are shown as is; any other error gets a generic
        // message asking for a refresh, because the outcome is unknown.
        error = e instanceof AccountAppeals.Failure
                ? e.getMessage() : "服务响应未确认，请刷新查询";
        render();
    }

    private void load(boolean append) {
        if (!current() || busy) return;
        busy = true;
        error = "";
        render();
        // For example, a first list page with no filter sends status "", before "" and limit 30,
        // while append sends the nextCursor saved from the previous page.
        JSONObject request = detail != null
                ? AccountAppeals.object("appealID", detail.getString("appealID"))
                : AccountAppeals.object("status", filter, "before", append ? cursor : "", "limit", 30);
        Observable<JSONObject> call = post(detail != null ? "get" : "list", request);
        requests.add(call.compose(N.IOMain()).subscribe(result -> {
            if (!current()) return;
            // Reveals the content hidden by the background observer once fresh server data is in
            // hand.
            findViewById(android.R.id.content).setVisibility(View.VISIBLE);
            if (detail != null) {
                detail = result.getJSONObject("appeal");
                // If the response has no "appeal", detail becomes null and render() falls back to
                // the list view.
                detailLoaded = detail != null;
            } else {
                if (!append) rows.clear();
                JSONArray items = result.getJSONArray("items");
                if (items != null)
                    for (int i = 0; i < items.size(); ++i) {
                        JSONObject row = items.getJSONObject(i);
                        // Rows are deduplicated by appealID: if an appended page repeats appeal A,
                        // the old A is removed and the new A goes to the end.
                        rows.removeIf(old -> Objects.equals(
                                old.getString("appealID"), row.getString("appealID")));
                        rows.add(row);
                    }
                more = result.getBooleanValue("hasMore");
                cursor = result.getString("nextCursor");
                counts = result.getJSONObject("counts");
                if (counts == null) counts = new JSONObject();
            }
            busy = false;
            render();
        }, this::fail));
    }

    private void process(String action, String label) {
        // Actions need a fully loaded appeal and no request in flight.
        if (busy || !current() || detail == null || !detailLoaded) return;
        if (result != null) resultDraft = result.getText().toString().trim();
        // The trimmed draft must be non-empty for resolve; other actions send no result text.
        if (action.equals("resolve") && resultDraft.isEmpty()) {
            error = "请填写处理结果";
            render();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(label)
                .setMessage(action.equals("resolve")
                ? "确认提交处理结果？本操作不会解除账号封禁。"
        : action.equals("takeover")
                ? "只有原处理人已失去审核权限时才能接管，服务端将再次核验。"
                : "确认" + label + "这份申诉？")
                .setNegativeButton("取消", null)
                .setPositiveButton("确认" + label, (d, x) -> {
            // Checked again because the dialog can be confirmed after the page state has changed.
            if (!current() || busy) return;
            String id = detail.getString("appealID");
            // The version of the loaded appeal is sent along with the action.
            int version = detail.getIntValue("version");
            JSONObject request = AccountAppeals.object("appealID", id, "action", action, "version", version);
            if (action.equals("resolve")) request.put("result", resultDraft);
            busy = true;
            error = "";
            render();
            requests.add(post("process", request).compose(N.IOMain()).subscribe(response -> {
                if (!current()) return;
                // The returned appeal replaces detail, and the draft is cleared because the editor
                // is rebuilt from it.
                detail = response.getJSONObject("appeal");
                busy = false;
                result = null;
                resultDraft = "";
                render();
            }, e -> {
                if (!current()) return;
                // Disable further actions until the appeal has been reloaded from the server.
                detailLoaded = false;
                error = "操作结果未确认或状态已变化，正在刷新；不会自动重提。";
                requests.add(post("get", AccountAppeals.object("appealID", id)).compose(N.IOMain()).subscribe(value -> {
                    if (!current()) return;
                    detail = value.getJSONObject("appeal");
                    detailLoaded = detail != null;
                    busy = false;
                    render();
                }, this::fail));
            }));
        }).show();
    }

    private void evidence(JSONObject row) {
        if (!current() || detail == null) return;
        requests.add(api.evidence(detail.getString("appealID"),
                row.getString("evidenceID"), null, reviewer).compose(N.IOMain()).subscribe(bytes -> {
            if (!current()) return;
            ImageView image = new ImageView(this);
            image.setAdjustViewBounds(true);
            // decodeByteArray returns null for undecodable data, which leaves the image empty.
            image.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
            AlertDialog dialog = new AlertDialog.Builder(this).setView(image)
                    .setPositiveButton("关闭", null).create();
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            dialog.show();
        }, this::fail));
    }

    private void render() {
        // Typed text is saved before the old editor is discarded with the view tree.
        if (result != null) resultDraft = result.getText().toString();
        String key = (detail == null ? "list:" + filter : "detail:" + detail.getString("appealID"));
        // Scroll position is kept only when redrawing the same page key; switching filter, appeal
        // or list/detail starts at the top.
        final int saved = scroll != null && renderedPage.equals(key)
                ? scroll.getScrollY() : 0;
        renderedPage = key;
        LinearLayout root = AccountBanViews.column(this, 0);
        root.setBackgroundColor(0xFFF5F6F8);
        LinearLayout bar = new LinearLayout(this);
        bar.addView(AccountBanViews.action(this, "‹", false, v -> onBackPressed()),
                new LinearLayout.LayoutParams(AccountBanViews.dp(this, 48), AccountBanViews.dp(this, 48)));
        TextView title = AccountBanViews.text(this, detail == null ? "用户申诉" : "申诉详情",
                20, 0xFF111827, true);
        title.setGravity(Gravity.CENTER);
        bar.addView(title, new LinearLayout.LayoutParams(0, AccountBanViews.dp(this, 48), 1));
        bar.addView(AccountBanViews.action(this, "刷新", false, busy ? null : v -> load(false)));
        root.addView(bar);
        scroll = new ScrollView(this);
        body = AccountBanViews.column(this, 16);
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // The entire content view is replaced on every render.
        setContentView(root);
        ReviewPageStyle.insets(this, root);
        final ScrollView page = scroll;
        // Scrolling waits until after layout, and is skipped if a newer render has already
        // replaced the ScrollView.
        page.post(() -> {
            if (scroll == page) page.scrollTo(0, saved);
        });
        if (!error.isEmpty()) {
            body.addView(AccountBanViews.text(this, error, 14, 0xFFFF424F, false));
            AccountBanViews.gap(body, 12);
        }
        if (detail == null) {
            // The list view has no editor, so clearing result stops the next render from copying
            // stale text into resultDraft.
            result = null;
            body.addView(new FeedbackHistoryView(this, counts, rows, filter, busy, more, value -> {
                // Changing the filter resets the cursor so the next load starts from the first
                // page.
                filter = value;
                cursor = "";
                load(false);
            }, value -> {
                detail = value;
                // The tapped row stands in as detail until "get" returns; its actions stay
                // disabled meanwhile.
                detailLoaded = false;
                resultDraft = "";
                load(false);
            }, () -> load(true), FeedbackHistoryView.Kind.APPEAL_REVIEW));
            if (busy) body.addView(new ProgressBar(this));
            return;
        }
        LinearLayout card = AccountBanViews.card(this, false);
        AccountBanViews.row(card, "账号 ID", detail.getString("userID"), 0xFF111827, true);
        AccountBanViews.row(card, "申诉状态", AccountAppeals.status(detail.getString("status")),
                0xFF1677FF, true);
        AccountBanViews.row(card, "受理编号", detail.getString("appealID"), 0xFF7C8498, true);
        // Shown only for direct submissions, flagging that account ownership was not verified.
        if ("account_appeal_submission".equals(detail.getString("submissionKind")))
            // Direct submissions have not verified that the account belongs to the submitter.
            AccountBanViews.row(card, "申请入口", "直接申诉，未验证账号归属", 0xFF7C8498, true);
        JSONObject ban = detail.getJSONObject("ban");
        AccountBanViews.row(card, "封禁原因", ban == null ? "" : ban.getString("reason"), 0xFF111827, true);
        AccountBanViews.row(card, "联系邮箱", detail.getString("contactEmail"), 0xFF111827, true);
        AccountBanViews.row(card, "申诉说明", detail.getString("explanation"), 0xFF111827, true);
        String finalResult = detail.getString("result");
        if (finalResult != null && !finalResult.isEmpty())
            AccountBanViews.row(card, "处理结果", finalResult, 0xFF111827, true);
        String processor = detail.getString("processorUserID");
        if (processor != null && !processor.isEmpty())
            AccountBanViews.row(card, "处理人 ID", processor, 0xFF7C8498, true);
        JSONArray evidence = detail.getJSONArray("evidence");
        if (evidence != null)
            for (int i = 0; i < evidence.size(); ++i) {
                // Labels are numbered from 1 for the reviewer.
                int index = i + 1;
                JSONObject row = evidence.getJSONObject(i);
                card.addView(AccountBanViews.action(this, "查看材料 " + index, false,
                        v -> evidence(row)));
                AccountBanViews.gap(card, 8);
            }
        JSONArray history = detail.getJSONArray("actions");
        if (history != null)
            for (int i = 0; i < history.size(); ++i) {
                JSONObject row = history.getJSONObject(i);
                AccountBanViews.row(card, ReviewPageStyle.actionName(row.getString("action")),
                        Objects.toString(row.getString("actorUserID"), "") + " · "
                                + Objects.toString(row.getString("result"), ""), 0xFF7C8498, true);
            }
        body.addView(card);
        AccountBanViews.gap(body, 16);
        // When busy or not loaded, each action gets a null listener.
        boolean actions = !busy && detailLoaded;
        String status = detail.getString("status");
        if ("pending".equals(status))
            body.addView(AccountBanViews.action(this, "领取申诉", true, actions ? v -> process("claim", "领取") : null));
        if ("processing".equals(status)) {
            // Only the assigned processor gets the editor and the resolve and release buttons;
            // anyone else sees only takeover. A null processor never equals the reviewer ID.
            if (reviewer.userID.equals(processor)) {
                result = new EditText(this);
                result.setText(resultDraft);
                result.setHint("填写处理结果");
                result.setMinLines(3);
                result.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                // Caps the result text at 500 characters.
                result.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
                result.setEnabled(actions);
                body.addView(result);
                body.addView(AccountBanViews.action(this, "提交处理结果", true,
                        actions ? v -> process("resolve", "处理完成") : null));
                AccountBanViews.gap(body, 8);
                body.addView(AccountBanViews.action(this, "释放申诉", false,
                        actions ? v -> process("release", "释放") : null));
            } else
                body.addView(AccountBanViews.action(this, "原处理人失去权限后接管", false,
                        actions ? v -> process("takeover", "接管") : null));
        }
        AccountBanViews.gap(body, 12);
        body.addView(AccountBanViews.text(this, "处理申诉不会自动解封。如需解封，请另行进入用户资料并按解封流程确认。",
                13, 0xFF7C8498, false));
        // Progress indicator is appended while a request runs.
        if (busy) body.addView(new ProgressBar(this));
    }
}
