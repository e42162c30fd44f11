/*
 * Lets a user whose login was refused because of a ban submit one account appeal and then follow
 * its progress. onCreate resolves a session from an intent handle. load then asks the server for
 * an existing appeal, and if there is none it restores an unsent submission kept in the journal.
 * render rebuilds the whole view tree from the fields each time state changes, so capture must
 * save typed text before every rebuild. All async work is held in one CompositeDisposable, and
 * each callback checks current(), so results that arrive after an account change, a login or
 * destruction are dropped.
 */
package io.openim.android.demo.ui.login;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson2.JSONObject;

import io.openim.android.demo.appeal.AccountAppeals;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.net.AppEndpoints;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

/**
 * Account-appeal screen for a banned-user session. Its views are built in code.
 */
public class AccountAppealActivity extends AppCompatActivity {
    /**
     * Client for the appeal endpoints; closed in onDestroy.
     */
    private final AccountAppeals api = new AccountAppeals();
    private final CompositeDisposable requests = new CompositeDisposable();
    /**
     * Image payloads chosen for a new appeal, shown as removable thumbnails and handed to
     * Submission; render hides the add button once three are held.
     */
    private final List<AccountAppeals.Image> images = new ArrayList<>();
    /**
     * Registered as a field initializer because the activity result API needs registration before
     * the activity starts; the chosen document is read and checked inside an Observable and only
     * added if the screen is still current.
     */
    private final ActivityResultLauncher<String[]> picker =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> {
                // Picks are ignored once a submission is held in pending, because that content is
                // frozen for retries.
                if (uri == null || !current() || this.pending != null) return;
                requests.add(Observable.fromCallable(() -> {
                            try (var input = getContentResolver().openInputStream(uri);
                                 var output = new java.io.ByteArrayOutputStream()) {
                                if (input == null) throw new java.io.IOException();
                                var buffer = new byte[8192];
                                int count;
                                while ((count = input.read(buffer)) != -1) {
                                    output.write(buffer, 0, count);
                                    // Size is checked after each chunk, so an oversized file stops
                                    // reading early; the limit is 2 * 1024 * 1024 = 2,097,152
                                    // bytes, and a file one byte larger fails once its last chunk
                                    // is written.
                                    if (output.size() > 2 * 1024 * 1024)
                                        throw new AccountAppeals.Failure(1001, "每张图片不得超过 2 MB");
                                }
                                var bytes = output.toByteArray();
                                var image = new AccountAppeals.Image(bytes);
                                var bounds = new android.graphics.BitmapFactory.Options();
                                // Decodes only the header into bounds, so no pixel memory is
                                // allocated just to learn the dimensions.
                                bounds.inJustDecodeBounds = true;
                                android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                                var width = bounds.outWidth;
                                var height = bounds.outHeight;
                                // Data that does not decode leaves the width or height not
                                // positive and is rejected; for example 4000 x 6000 = 24,000,000
                                // passes because it is not greater than the limit, while 4001 x
                                // 6000 fails.
                                if (width <= 0 || height <= 0 || width > 8192 || height > 8192 || (long) width * height > 24_000_000L)
                                    throw new AccountAppeals.Failure(1001, "图片无效或超过 2400 万像素");
                                return image;
                            }
                        })
                        .compose(N.IOMain())
                        .subscribe(image -> {
                            // The image is added only if the account and activity are still the
                            // same as when the pick started.
                            if (current()) {
                                images.add(image);
                                render();
                            }
                        }, this::fail));
            });
    /**
     * Account generation at construction; current() compares it with the live value to spot an
     * account switch.
     */
    private final long epoch = AppEndpoints.accountGeneration();
    private AccountAppeals.Session session;
    private String handle;
    private JSONObject appeal;
    /**
     * Frozen submission; while set, the inputs and add button are disabled and every retry resends
     * this same content.
     */
    private AccountAppeals.Submission pending;
    /**
     * Stored copy of pending, written before each send and cleared once the server reports an
     * appeal.
     */
    private AccountAppeals.Journal journal;
    private EditText email;
    private EditText explanation;
    private LinearLayout body;
    private boolean busy;
    /**
     * Set after the first successful query; until then submit does nothing and the main button
     * retries the query.
     */
    private boolean queried;
    /**
     * Drafts keep typed text across rebuilds, since render replaces the EditText views.
     */
    private String emailDraft = "";
    private String textDraft = "";
    private String error = "";

    /**
     * True only while the account generation is unchanged, the activity is alive and no login
     * certificate exists.
     */
    private boolean current() {
        return epoch == AppEndpoints.accountGeneration() && !isFinishing() && !isDestroyed()
                && BaseApp.inst().loginCertificate == null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(0xFFFFFFFF);
        getWindow().setNavigationBarColor(0xFFFFFFFF);
        // FLAG_SECURE blocks screenshots and hides the window content in the recent-apps view.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        handle = getIntent().getStringExtra("account_appeal_session_handle");
        session = AccountAppeals.session(handle);
        // Checked before the session, so a stale screen just closes instead of opening the ban
        // screen.
        if (!current()) {
            finish();
            return;
        }
        // A handle that no longer resolves sends the user back to the ban screen, passing on the
        // blocked user id when the intent had one.
        if (session == null) {
            var intent = new Intent(this, AccountBanActivity.class);
            var blockedUser = getIntent().getStringExtra("blocked_session_user_id");
            if (blockedUser != null) intent.putExtra("blocked_session_user_id", blockedUser);
            startActivity(intent);
            finish();
            return;
        }
        journal = new AccountAppeals.Journal(this, session);
        render();
        load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Leave as soon as a login certificate is present.
        if (BaseApp.inst().loginCertificate != null) finish();
    }

    @Override
    protected void onDestroy() {
        requests.dispose();
        api.close();
        images.clear();
        // The handle is forgotten only when really finishing, so an activity recreated by a
        // configuration change can still resolve its session.
        if (isFinishing()) AccountAppeals.forget(handle);
        super.onDestroy();
    }

    /**
     * New fields are disabled while a request runs.
     */
    private EditText field(String hint, String value, int inputType) {
        var edit = new EditText(this);
        edit.setTextSize(15);
        edit.setTextColor(0xFF111827);
        edit.setHintTextColor(0xFF7C8498);
        edit.setHint(hint);
        edit.setInputType(inputType);
        edit.setText(value);
        edit.setEnabled(!busy);
        return edit;
    }

    /**
     * Runs only while both edit fields exist; when an appeal is shown they are null, so the drafts
     * keep their last values.
     */
    private void capture() {
        if (email != null && explanation != null) {
            emailDraft = email.getText().toString();
            textDraft = explanation.getText().toString();
        }
    }

    /**
     * Stale errors are dropped; Failure messages are shown as they are and anything else gets a
     * generic message.
     */
    private void fail(Throwable cause) {
        if (!current()) return;
        busy = false;
        error = cause instanceof AccountAppeals.Failure failure
                ? failure.getMessage()
                : "操作未完成，请刷新查询后重试";
        // Codes 1002, 1501 and 1503 replace the message with one whose text render matches,
        // swapping the main button for the reopen action.
        if (cause instanceof AccountAppeals.Failure failure
                && (failure.code == 1002 || failure.code == 1501 || failure.code == 1503))
            error = "申诉回执已失效，请重新打开申诉";
        render();
    }

    /**
     * Replaces the whole content view on each call and reassigns body, which render then fills.
     */
    private void shell(String title) {
        var root = AccountBanViews.column(this, 0);
        root.setBackgroundColor(0xFFFFFFFF);
        var header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(AccountBanViews.dp(this, 8), AccountBanViews.dp(this, 8), AccountBanViews.dp(this, 16), AccountBanViews.dp(this, 8));
        header.addView(AccountBanViews.action(this, "‹", false, v -> finish()), new LinearLayout.LayoutParams(AccountBanViews.dp(this, 48), AccountBanViews.dp(this, 48)));
        var titleText = AccountBanViews.text(this, title, 20, 0xFF111827, true);
        titleText.setGravity(Gravity.CENTER);
        header.addView(titleText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(header);
        var scroll = new ScrollView(this);
        body = AccountBanViews.column(this, 16);
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    /**
     * Rebuilds everything from state; an appeal from the server switches every card from editable
     * input to read-only values.
     */
    private void render() {
        capture();
        shell(appeal == null ? "提交申诉" : "申诉进度");
        var notice = AccountBanViews.card(this, true);
        notice.addView(AccountBanViews.text(this, "账号状态：" + session.notice.getString("accountStatus"), 18, 0xFF111827, true));
        AccountBanViews.gap(notice, 8);
        notice.addView(AccountBanViews.text(this, "封禁原因：" + session.reason, 14, 0xFF7C8498, false));
        body.addView(notice);
        AccountBanViews.gap(body, 16);

        var request = AccountBanViews.card(this, false);
        AccountBanViews.row(request, "账号信息", AccountBanViews.account(session.userID), 0xFF7C8498, true);
        AccountBanViews.row(request, "申诉类型", "账号封禁申诉", 0xFF7C8498, false);
        if (appeal != null) {
            AccountBanViews.row(request, "联系邮箱", appeal.getString("contactEmail"), 0xFF7C8498, false);
            // Nulling the fields stops capture from reading views that are no longer shown.
            email = null;
            explanation = null;
        } else {
            email = field("填写可联系的邮箱", emailDraft, android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            email.setEnabled(!busy && pending == null);
            request.addView(email);
        }
        body.addView(request);
        AccountBanViews.gap(body, 16);

        var details = AccountBanViews.card(this, false);
        details.addView(AccountBanViews.text(this, "申诉说明", 17, 0xFF111827, true));
        AccountBanViews.gap(details, 10);
        if (appeal != null) {
            var value = AccountBanViews.text(this, appeal.getString("explanation"), 15, 0xFF111827, false);
            value.setTextIsSelectable(true);
            details.addView(value);
        } else {
            explanation = field(session.notice.getString("explanationPlaceholder"), textDraft,
                    android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            explanation.setMinLines(4);
            explanation.setGravity(Gravity.TOP);
            // Caps the explanation at 500 characters, matching the hint below it.
            explanation.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(500)});
            explanation.setEnabled(!busy && pending == null);
            details.addView(explanation);
            details.addView(AccountBanViews.text(this, "最多 500 字", 12, 0xFF7C8498, false));
        }
        body.addView(details);
        AccountBanViews.gap(body, 16);

        var files = AccountBanViews.card(this, false);
        files.addView(AccountBanViews.text(this, "补充材料", 17, 0xFF111827, true));
        AccountBanViews.gap(files, 8);
        files.addView(AccountBanViews.text(this, session.notice.getString("materialsHint"), 13, 0xFF7C8498, false));
        AccountBanViews.gap(files, 6);
        files.addView(AccountBanViews.text(this, "最多 3 张 JPEG / PNG，每张不超过 2 MB", 13, 0xFF7C8498, false));
        AccountBanViews.gap(files, 12);
        if (appeal != null) {
            var evidence = appeal.getJSONArray("evidence");
            if (evidence != null) for (int index = 0; index < evidence.size(); index++) {
                var image = evidence.getJSONObject(index);
                files.addView(AccountBanViews.action(this, "查看材料 " + (index + 1), false, v -> showEvidence(image)));
                AccountBanViews.gap(files, 8);
            }
        } else {
            var grid = new LinearLayout(this);
            for (int index = 0; index < images.size(); index++) {
                var thumbnail = new ImageView(this);
                thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                thumbnail.setImageBitmap(android.graphics.BitmapFactory.decodeByteArray(images.get(index).bytes, 0, images.get(index).bytes.length));
                // Each removal re-renders the grid, so the index captured here always matches the
                // current list.
                final var removeIndex = index;
                thumbnail.setContentDescription("材料 " + (index + 1) + "，点击移除");
                thumbnail.setOnClickListener(v -> {
                    if (!busy && pending == null) {
                        capture();
                        images.remove(removeIndex);
                        render();
                    }
                });
                grid.addView(thumbnail, new LinearLayout.LayoutParams(AccountBanViews.dp(this, 84), AccountBanViews.dp(this, 84)));
            }
            // The add tile appears only below three images and with no frozen submission; while
            // busy its listener is null.
            if (images.size() < 3 && pending == null) grid.addView(AccountBanViews.action(this, "＋", false, busy ? null : v -> {
                capture();
                picker.launch(new String[]{"image/png", "image/jpeg"});
            }), new LinearLayout.LayoutParams(AccountBanViews.dp(this, 84), AccountBanViews.dp(this, 84)));
            files.addView(grid);
        }
        body.addView(files);
        AccountBanViews.gap(body, 16);

        if (appeal != null) {
            var progress = AccountBanViews.card(this, true);
            AccountBanViews.row(progress, "申诉状态", AccountAppeals.status(appeal.getString("status")), 0xFF1677FF, true);
            AccountBanViews.row(progress, "受理编号", appeal.getString("appealID"), 0xFF7C8498, true);
            var result = appeal.getString("result");
            if (result != null && !result.isEmpty()) AccountBanViews.row(progress, "处理结果", result, 0xFF111827, false);
            progress.addView(AccountBanViews.text(this, "申诉处理不等于解封。账号是否恢复以重新登录时的服务端状态为准。", 13, 0xFF7C8498, false));
            body.addView(progress);
            AccountBanViews.gap(body, 12);
        }

        if (appeal == null) {
            body.addView(AccountBanViews.text(this, session.notice.getString("processingHint"), 13, 0xFF7C8498, false));
            AccountBanViews.gap(body, 12);
        }
        if (!error.isEmpty()) {
            body.addView(AccountBanViews.text(this, error, 14, 0xFFFF424F, false));
            AccountBanViews.gap(body, 12);
        }

        // Busy shows a spinner; an expired session or the reopen error shows the reopen action;
        // otherwise the label follows state, for example queried with pending gives the retry
        // label and queried without pending gives the submit label.
        if (busy) {
            body.addView(new ProgressBar(this));
        } else if (session.expired() || error.contains("重新打开申诉")) {
            body.addView(AccountBanViews.action(this, "重新打开申诉", true, v -> {
                startActivity(new Intent(this, AccountBanActivity.class).putExtra("blocked_session_user_id", session.userID).putExtra("renew_appeal_receipt", true));
                finish();
            }));
        } else {
            body.addView(AccountBanViews.action(this, appeal != null ? "刷新进度" : queried ? (pending != null ? "查询并重试原申诉" : "提交申诉") : "重试查询", true, v -> {
                // Submits only when no appeal exists and the query has succeeded; every other
                // state re-queries.
                if (appeal == null && queried) submit();
                else load();
            }));
            if (pending != null && appeal == null) {
                AccountBanViews.gap(body, 10);
                body.addView(AccountBanViews.text(this, "已保留本次提交内容，重试不会新建另一份申诉。", 13, 0xFF7C8498, false));
            }
        }
    }

    /**
     * Checks capabilities before asking for the user's appeal, then picks the server state or the
     * journal.
     */
    private void load() {
        if (!current() || session == null) return;
        busy = true;
        error = "";
        render();
        // Query the server state before considering the local journal.
        requests.add(api.capabilities().flatMap(ignored -> api.mine(session))
                .map(response -> {
                    // A server appeal wins and the journal is cleared; otherwise any journaled
                    // submission becomes pending.
                    if (response.getJSONObject("appeal") != null) {
                        journal.clear();
                    } else {
                        pending = journal.read();
                    }
                    return response;
                })
                .compose(N.IOMain())
                .subscribe(response -> {
                    if (!current()) return;
                    appeal = response.getJSONObject("appeal");
                    queried = true;
                    // Restores the journaled content into the drafts and images; nulling the
                    // fields stops the next capture from overwriting the restored drafts with the
                    // old edit text.
                    if (pending != null && appeal == null) {
                        emailDraft = pending.email;
                        textDraft = pending.explanation;
                        images.clear();
                        images.addAll(pending.images);
                        email = null;
                        explanation = null;
                    }
                    busy = false;
                    render();
                }, this::fail));
    }

    /**
     * Builds the submission once, queries again, and sends only if the server still has no appeal.
     */
    private void submit() {
        if (busy || !current() || !queried) return;
        capture();
        try {
            // An existing pending is reused, so a retry cannot change content; a constructor
            // failure is routed to fail before anything is sent.
            if (pending == null)
                pending = new AccountAppeals.Submission(session.requestID, emailDraft.trim(), textDraft.trim(), images);
        } catch (Exception cause) {
            fail(cause);
            return;
        }
        busy = true;
        error = "";
        render();
        requests.add(api.mine(session)
                .flatMap(response -> response.getJSONObject("appeal") != null ? Observable.just(response)
                        : Observable.fromCallable(() -> {
                            // Journaled before sending, so if the request's outcome is lost, the
                            // next load can restore the same content.
                            journal.write(pending);
                            return pending;
                        })
                        .flatMap(submission -> api.submit(session, submission))
                        .onErrorResumeNext((Throwable cause) -> api.mine(session)
                                .flatMap(mine -> {
                                    if (mine.getJSONObject("appeal") != null) return Observable.just(mine);
                                    // Only code 1001 drops pending and the journal; other errors
                                    // keep them, so the retry resends the same submission.
                                    if (cause instanceof AccountAppeals.Failure failure && failure.code == 1001) {
                                        // A rejected payload is dropped so new files can be chosen.
                                        journal.clear();
                                        pending = null;
                                    }
                                    return Observable.error(cause);
                                }))
                )
                .map(response -> {
                    // Success needs an appeal in the response; without one the journal is kept and
                    // the user is asked to query.
                    if (response.getJSONObject("appeal") == null)
                        throw new AccountAppeals.Failure(-1, "提交结果未确认，请查询进度");
                    journal.clear();
                    return response;
                })
                .compose(N.IOMain())
                .subscribe(response -> {
                    if (!current()) return;
                    appeal = response.getJSONObject("appeal");
                    busy = false;
                    render();
                }, this::fail));
    }

    /**
     * Downloads one evidence image and shows it in a dialog that also uses FLAG_SECURE.
     */
    private void showEvidence(JSONObject item) {
        requests.add(api.evidence(appeal.getString("appealID"), item.getString("evidenceID"), session, null)
                .compose(N.IOMain())
                .subscribe(bytes -> {
                    // The dialog is not shown if the screen stopped being current while the
                    // download ran.
                    if (!current()) return;
                    var image = new ImageView(this);
                    image.setAdjustViewBounds(true);
                    image.setImageBitmap(android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                    var dialog = new AlertDialog.Builder(this).setView(image).setPositiveButton("关闭", null).create();
                    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    dialog.show();
                }, this::fail));
    }
}
