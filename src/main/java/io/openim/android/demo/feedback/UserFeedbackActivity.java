/*
 * Runs one feedback screen in two modes. With the "review" extra it lists, opens and acts on
 * users' feedback tickets through the audit endpoints. Otherwise a user writes a report with up to
 * three screenshots and can browse their own tickets. Screen state lives in fields, and render()
 * rebuilds the whole view tree from them after capture() saves any typed text. Loads, actions and
 * image reads go through run(), which runs them one at a time off the main thread and applies a
 * result only if its request generation is still current; observers, onPause and back-navigation
 * bump that generation to drop stale answers.
 */
package io.openim.android.demo.feedback;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.demo.appeal.AccountAppeals;
import io.openim.android.demo.ui.audit.AuditAppBackgroundObserver;
import io.openim.android.ouicore.repository.CustomerServiceRepository;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** 审核端负责处理用户反馈，其他端提供反馈填写和本人查询。 */
public final class UserFeedbackActivity extends AppCompatActivity {
  /**
   * Main-thread handler. It delivers job results and schedules the periodic refresh, and onDestroy
   * clears every pending message.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
    private UserFeedback api;
  /**
   * busy is set while a job or submission is in flight; it blocks new requests and disables
   * controls. compose means the form is shown, and visible holds between onResume and onPause.
   */
  private boolean busy, compose, visible;
  /**
   * status is the list filter sent to the server. cursor is the last page's nextCursor, sent as
   * "before" when appending. description and reply hold text saved by capture() so it survives a
   * re-render.
   */
  private String status = "", cursor = "", error = "", description = "", reply = "";
  /**
   * Index into UserFeedback.CATEGORIES and CATEGORY_NAMES.
   */
  private int category = 4;
  /**
   * When the problem happened; it defaults to when the screen opened, and chooseTime never sets it
   * later than now.
   */
  private long occurredAt = System.currentTimeMillis();
  /**
   * Loaded list entries, kept unique by ticketID in load().
   */
  private final List<JSONObject> rows = new ArrayList<>();
  /**
   * Screenshots, already re-encoded as JPEG, capped at three by pickImage and onActivityResult.
   */
  private final List<byte[]> images = new ArrayList<>();
  /**
   * ticket is the open detail, or null on the list or form. pending is the outbox's local unsent
   * report, attached to each non-review load.
   */
  private JSONObject ticket, counts = new JSONObject(), pending;
  private JSONArray diagnostics = new JSONArray();
  private JSONObject support;
  private String contactText = "";
  private boolean more, review;
  private UserFeedback.Outbox outbox;
  private String renderedPage = "";
  /**
   * requestGeneration is bumped by every run() and by anything that must discard in-flight
   * results. auditScopeStamp stays -1 until the first scope value arrives.
   */
  private long requestGeneration, auditScopeStamp = -1;
  /**
   * True only after a detail load or process call returned a ticket; process() refuses to act
   * without it.
   */
  private boolean verified;
  private long projectionStamp;
  /**
   * The screen was opened straight onto one ticket via review_detail_id, so back closes it instead
   * of showing the list.
   */
  private boolean directDetail;
  /**
   * The job in flight is a read, so back or a projection change may abandon it; writes cannot be
   * abandoned this way.
   */
  private boolean readOnlyRequest;
    @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
      review = getIntent().getBooleanExtra("review", false); compose = !review;
    api = new UserFeedback(review); outbox = UserFeedback.Outbox.get(this);
      String target = getIntent().getStringExtra("review_detail_id");
      directDetail = review && target != null && !target.isEmpty();
      // A shell holding only the ticketID, so the first load() asks /get for the full ticket.
      if (directDetail) { compose = false; ticket = AccountAppeals.object("ticketID", target); }
    // FLAG_SECURE keeps screenshots and recent-app previews from capturing the screen.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
      if (review) CustomerServiceRepository.getInstance().auditScopeChanged.observe(this, value -> {
          if (value == null) return;
          // The first value only records a baseline. Any later, different value drops in-flight
          // results and loaded data and closes the screen.
          if (auditScopeStamp < 0) { auditScopeStamp = value; return; }
          if (auditScopeStamp != value) {
              auditScopeStamp = value;
              requestGeneration++;
              api.close();
              rows.clear();
              ticket = null;
              finish();
          }
      });
      if (review) CustomerServiceRepository.getInstance().capabilities.observe(this, capabilities -> {
          // A null value or losing the review capability closes the screen after dropping loaded
          // data.
          if (capabilities == null || !capabilities.canReviewUserFeedback()) {
              api.close();
              rows.clear();
              ticket = null;
              finish();
          }
      });
      // Read the current stamp before observing, so an observed value equal to it is skipped.
      projectionStamp = CustomerServiceRepository.getInstance().auditProjectionChanged.val();
      if (review) CustomerServiceRepository.getInstance().auditProjectionChanged.observe(this, value -> {
          if (value == null || value == projectionStamp) return;
          projectionStamp = value;
          // load() refuses while busy, so a read in flight is abandoned (its result dropped by the
          // generation bump) to let the reload start.
          if (readOnlyRequest) { requestGeneration++; busy = false; readOnlyRequest = false; }
          if (visible && !busy) load(false);
      });
    render();
      // When the app goes to the background in review mode, results are dropped, data is wiped and
      // the ticket is reduced to its ID. Content stays hidden until a successful load makes it
      // visible again.
      if (review) AuditAppBackgroundObserver.observe(this, () -> {
          requestGeneration++;
          busy = false;
          readOnlyRequest = false;
          verified = false;
          rows.clear();
          if (ticket != null) ticket = AccountAppeals.object("ticketID", ticket.getString("ticketID"));
          diagnostics = new JSONArray();
          support = null;
          findViewById(android.R.id.content).setVisibility(View.INVISIBLE);
      });
  }

  @Override
  protected void onResume() {
    super.onResume(); visible = true;
      // A session the client no longer considers current closes the screen; otherwise list and
      // detail views reload on every resume.
      if (!api.current()) { finish(); return; }
      if (!compose) load(false);
    // Starts the refresh loop; onPause removes it, so resuming restarts it.
    main.postDelayed(refresh, 10_000);
  }

    @Override protected void onPause() { visible = false;
        // In review mode a paused screen abandons its job's result and clears busy, so the load in
        // onResume can start.
        if (review) { requestGeneration++; busy = false; readOnlyRequest = false; }
        main.removeCallbacks(refresh); super.onPause(); }

    @Override protected void onDestroy() {
        // shutdownNow interrupts the running job; results it had already posted were removed just
        // before.
        main.removeCallbacksAndMessages(null); api.close(); ioExecutor.shutdownNow(); super.onDestroy();
    }

    /**
     * Checked both before starting a job and before applying its result.
     */
    private boolean current() { return !isDestroyed() && !isFinishing() && api.current(); }

    /**
     * Steps in order: a direct detail closes; a busy write blocks back; a busy read is abandoned
     * by replacing the client. Then a detail returns to a reloaded list, and a user's history
     * returns to the form.
     */
    @Override public void onBackPressed() {
        if (directDetail) { finish(); return; }
        if (busy) {
            if (!readOnlyRequest) return;
            requestGeneration++; api.close(); api = new UserFeedback(review); busy = false; readOnlyRequest = false;
        }
        // capture() first so form text typed earlier is kept while the reply draft is discarded.
        if (ticket != null) { capture(); ticket = null; reply = ""; response = null; error = ""; render(); load(false); }
        else if (review || compose) super.onBackPressed(); else { compose = true; error = ""; render(); }
    }

    private void showHistory() {
        if (busy) return;
        // The form field references are cleared after capture(), so the render() below cannot
        // overwrite the saved description and contact text.
        capture(); input = null; contactInput = null; compose = false; ticket = null; status = ""; error = ""; render(); load(false);
    }

  /**
   * Reloads only the list view, not a detail or the form. It repeats every 30 s in review mode and
   * 10 s otherwise, and stops rescheduling once hidden.
   */
  private final Runnable refresh = new Runnable() { @Override public void run() {
    if (!visible) return;
      if (!compose && ticket == null) load(false);
    main.postDelayed(this, review ? 30_000 : 10_000);
  }};

  private interface Job<T> { T run() throws Exception; }
    /**
     * Single thread, so jobs run strictly one after another in submission order.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
  private <T> void run(Job<T> action, Consumer<T> success) { run(false, action, success); }

  /**
   * Each job takes a new generation number. For example, a job started as 5 whose answer arrives
   * after back bumped the counter to 6 is ignored, and busy stays as the bumping code left it.
   */
  private <T> void run(boolean readOnly, Job<T> action, Consumer<T> success) {
    if (busy || !current()) return; long generation = ++requestGeneration;
      readOnlyRequest = readOnly;
    busy = true; error = ""; render(); ioExecutor.execute(() -> {
      try { T out = action.run(); main.post(() -> {
          if (generation == requestGeneration && current()) {
              busy = false; readOnlyRequest = false;
              success.accept(out); render(); } }); }
        catch (Exception e) { main.post(() -> {
                if (generation == requestGeneration && current()) {
                    busy = false; readOnlyRequest = false;
                    // In review mode a failed read closes the screen rather than showing an error.
                    if (review && readOnly) { rows.clear(); ticket = null; finish(); return; }
                    // Failure messages are shown as they are. Any other exception gets a generic
                    // message, because the request may or may not have reached the server.
                    error = e instanceof UserFeedback.Failure ? e.getMessage() : "请求结果未确认，请刷新或重试";
                    render(); } }); }
    });
  }

  /**
   * Chooses the endpoint: /get for an open ticket, /list in review mode, /mine for a user. An
   * append sends the saved cursor to fetch the next page of 30.
   */
  private void load(boolean append) {
      if (!current() || busy || compose) return;
      // Clearing verified before a detail fetch hides the action buttons until fresh data arrives.
      String detail = ticket == null ? null : ticket.getString("ticketID"); if (detail != null) verified = false;
      UserFeedback client = api;
    run(true, () -> {
      // The outbox's pending report is read on the worker thread and returned alongside the server
      // answer as pendingLocal.
      JSONObject local = review ? null : outbox.pending(api.user);
      JSONObject out;
        try {
            out = client.post(base() + (detail != null ? "/get" : review ? "/list" : "/mine"), detail != null
                    ? AccountAppeals.object("ticketID", detail)
                    : AccountAppeals.object("status", status, "before", append ? cursor : "", "limit", 30));
        } catch (Exception e) {
            // For a user's list, a failure becomes a loadError result instead of an exception, so
            // the pending local report can still be shown. Review loads and detail loads rethrow
            // into run()'s failure path.
            if (review || detail != null) throw e;
            out = AccountAppeals.object("loadError", e instanceof UserFeedback.Failure
                    ? e.getMessage() : "网络异常，本机待提交反馈仍保留");
        }
      if (!review) out.put("pendingLocal", local);
      return out;
    }, out -> {
        // Set before the loadError check so a pending report shows even when the list failed; in
        // review mode the key is absent and pending becomes null.
        pending = out.getJSONObject("pendingLocal");
        if (out.containsKey("loadError")) { error = out.getString("loadError"); return; }
      // Reveals content hidden by the background observer.
      if (review) findViewById(android.R.id.content).setVisibility(View.VISIBLE);
      if (detail != null) { ticket = out.getJSONObject("ticket"); verified = ticket != null; diagnostics = out.getJSONArray("diagnostics");
          support = out.getJSONObject("support"); }
      else { if (!append) rows.clear(); JSONArray items = out.getJSONArray("items");
          if (items != null) for (int i = 0; i < items.size(); i++) { JSONObject item = items.getJSONObject(i);
          rows.removeIf(row -> Objects.equals(row.get("ticketID"), item.get("ticketID")));
          rows.add(item); }
          cursor = out.getString("nextCursor"); more = out.getBooleanValue("hasMore");
          // Missing counts become an empty object so the history view always receives one.
          counts = out.getJSONObject("counts"); if (counts == null) counts = new JSONObject(); }
    });
  }

  /**
   * Bypasses run() and hands the report to the outbox, so no generation applies. The callback
   * lands whenever the screen is still current, and on success the form is cleared and the history
   * list loads.
   */
  private void submit() {
      if (busy || !current()) return; capture();
      // A blank-after-trim description is rejected before anything is queued.
      if (description.trim().isEmpty()) { error = "请填写问题详情"; render(); return; }
    busy = true; error = ""; render(); outbox.enqueue(api, UserFeedback.CATEGORIES[category],
            FeedbackFormView.submissionText(description, contactText), occurredAt, images, failure -> {
      main.post(() -> { if (!current()) return; busy = false;
        if (failure != null) { error = failure.getMessage(); render(); }
        else { compose = false; input = null; description = ""; contactText = ""; contactInput = null; images.clear(); load(false); } });
    });
  }

  private void process(String action) {
    // Acts only on a verified ticket. Reply and resolve also need non-blank text, and takeover is
    // confirmed in a dialog first.
    if (busy || !verified || ticket == null || !current()) return; capture();
    if ((action.equals("reply") || action.equals("resolve")) && reply.trim().isEmpty()) {
        error = "请填写回复或处理结果"; render(); return; }
    if (action.equals("takeover")) new AlertDialog.Builder(this).setTitle("接管反馈")
            .setMessage("只有原处理人已失去审核权限时才能接管，服务端将再次核验。")
            .setNegativeButton("取消", null).setPositiveButton("确认", (d, w) -> perform(action)).show();
    else perform(action);
  }

  private void perform(String action) {
    String ticketID = ticket.getString("ticketID");
    // Every attempt gets a fresh requestID and carries the ticket's version; text is sent only for
    // reply and resolve.
    JSONObject body = AccountAppeals.object("ticketID", ticketID, "requestID", UUID.randomUUID().toString(),
        "version", ticket.getLongValue("version"), "action", action,
        "text", action.equals("reply") || action.equals("resolve") ? reply.trim() : "");
        // Cleared during the request so the buttons disappear until the server returns the updated
        // ticket.
        verified = false;
        run(() -> api.post(base() + "/process", body), out -> { ticket = out.getJSONObject("ticket"); verified = ticket != null;
            reply = ""; response = null; });
  }

  /**
   * Reads only the bounds first, then doubles inSampleSize until the longest side divided by it is
   * at most 1600. A 5000 px side gives 1→5000, 2→2500, 4→1250, so 4. The result is null for
   * undecodable data.
   */
  private static Bitmap bitmap(byte[] bytes) {
    BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds); BitmapFactory.Options decode = new BitmapFactory.Options();
    decode.inSampleSize = 1; while (Math.max(bounds.outWidth, bounds.outHeight) / decode.inSampleSize > 1600) decode.inSampleSize *= 2;
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decode);
  }

  private void image(JSONObject item) {
      String ticketID = ticket.getString("ticketID");
      UserFeedback client = api;
      // A read-only job, so back can abandon it; the dialog appears only if the screen is still
      // visible.
      run(true, () -> bitmap(client.image(base() + "/attachment/get", ticketID, item.getString("evidenceID"))), bitmap -> {
          if (!visible || bitmap == null) return;
      ImageView view = new ImageView(this); view.setImageBitmap(bitmap); view.setAdjustViewBounds(true);
      new AlertDialog.Builder(this).setView(view).setPositiveButton("关闭", null).show();
    });
  }

  private void pickImage() {
      if (busy || images.size() >= 3) return;
      // Opens the system document picker limited to JPEG and PNG; the request code 1407 is matched
      // in onActivityResult.
      Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
              .addCategory(Intent.CATEGORY_OPENABLE);
      picker.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/jpeg", "image/png"});
      startActivityForResult(picker, 1407);
  }

  @Override protected void onActivityResult(int requestID, int result, Intent data) {
      super.onActivityResult(requestID, result, data);
      if (requestID != 1407 || result != RESULT_OK || data == null || data.getData() == null) return;
      // The limit is checked again because the picker was open while the state may have changed.
      if (images.size() >= 3) return;
      Uri source = data.getData();
      // A non-read job that copies the file in 8 KB chunks, decodes it downscaled and re-encodes
      // it as JPEG at quality 85. The resulting bytes are appended to images.
      run(() -> {
          try (InputStream input = getContentResolver().openInputStream(source);
               ByteArrayOutputStream raw = new ByteArrayOutputStream()) {
              if (input == null) throw new UserFeedback.Failure("无法读取截图", 400);
              byte[] chunk = new byte[8192]; int read;
              while ((read = input.read(chunk)) != -1) {
                  // Checked before each write, so a file of exactly 2,097,152 bytes passes and one
                  // byte more fails.
                  if (raw.size() + read > 2 * 1024 * 1024) throw new UserFeedback.Failure("每张截图不得超过 2 MB", 400);
                  raw.write(chunk, 0, read);
              }
              AccountAppeals.Image checked = new AccountAppeals.Image(raw.toByteArray());
              Bitmap bitmap = bitmap(checked.bytes); if (bitmap == null) throw new UserFeedback.Failure("截图无法解码", 400);
              try (ByteArrayOutputStream jpeg = new ByteArrayOutputStream()) {
                  if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 85, jpeg)) throw new UserFeedback.Failure("截图处理失败", 400);
                  bitmap.recycle(); return new AccountAppeals.Image(jpeg.toByteArray()).bytes;
              }
          }
      }, images::add);
  }

  /**
   * CATEGORIES and CATEGORY_NAMES are matched by index; an unknown value gets the fallback label.
   */
  private String categoryLabel(String value) {
      for (int i = 0; i < UserFeedback.CATEGORIES.length; i++)
          if (UserFeedback.CATEGORIES[i].equals(value)) return UserFeedback.CATEGORY_NAMES[i];
      return "其他问题";
  }

    private String date(long value) { return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
            .format(new Date(value)); }

  /**
   * The current page's container and editors, replaced on every render(); the editors are null
   * when not on screen.
   */
  private LinearLayout body;
    private EditText input;
  private EditText contactInput;
    private EditText response;
    private ScrollView scroll;

    private void text(String value) {
      TextView view = new TextView(this); view.setText(value); view.setTextSize(16); view.setTextIsSelectable(true);
      view.setPadding(0, 12, 0, 12); body.addView(view);
  }

    /**
     * The three named labels are styled as primary. While busy or without an action a null handler
     * is passed, and a click checks current() again.
     */
    private void button(String label, Runnable action) {
        boolean primary = label.equals("领取处理") || label.equals("回复用户") || label.equals("提交结果并结束处理");
        body.addView(ReviewPageStyle.action(this, label, primary, busy || action == null ? null : () -> {
            if (current()) action.run();
        }));
    }

    /**
     * Multiline editor capped at 2000 characters and disabled while busy.
     */
    private EditText edit(String hint, String value) {
      EditText field = new EditText(this); field.setHint(hint); field.setText(value); field.setMinLines(3);
      field.setMaxLines(10); field.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text
          .InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2000) });
      field.setEnabled(!busy);
        field.setTextColor(0xFF111827); field.setHintTextColor(0xFF818896);
        field.setTextSize(15); field.setPadding(24, 20, 24, 20);
        field.setBackground(ReviewPageStyle.background(this, 0xFFFFFFFF, 12));
      body.addView(field); return field;
  }

  private void render() {
        // Saves typed text, then drops the old editor references so only this render's editors are
        // read later.
        capture(); input = null; response = null; contactInput = null;
        // The page key is compose, the ticketID or "list:" plus the filter. Scroll position is
        // restored only when the same page re-renders, so a refreshed list keeps its place while a
        // newly opened ticket starts at the top.
        String page = compose ? "compose" : ticket != null ? ticket.getString("ticketID") : "list:" + status;
        int restoreScroll = scroll != null && renderedPage.equals(page) ? scroll.getScrollY() : 0;
        renderedPage = page;
        // One layout unit is 16 dp in pixels.
        int unitPx = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFF5F6F8);
        FrameLayout bar = new FrameLayout(this); bar.setBackgroundColor(0xFFFFFFFF);
        TextView title = new TextView(this);
        title.setText(compose ? "反馈问题" : ticket != null ? "反馈详情" : review ? "用户反馈" : "历史记录");
        title.setTextColor(0xFF111827); title.setTextSize(21); title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        bar.addView(title, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, unitPx * 4));
        FrameLayout close = new FrameLayout(this); close.setContentDescription("返回");
        close.setOnClickListener(view -> onBackPressed());
        close.addView(new FeedbackHistoryView.Glyph(this, "back", 0xFF111827), new FrameLayout.LayoutParams(unitPx * 3 / 2,
                unitPx * 3 / 2, Gravity.CENTER));
        bar.addView(close, new FrameLayout.LayoutParams(unitPx * 3, unitPx * 4, Gravity.START));
            if (compose) {
                TextView fixed = new TextView(this); fixed.setText("历史记录"); fixed.setTextSize(14);
                fixed.setTextColor(0xFF267CFF); fixed.setGravity(Gravity.CENTER);
                fixed.setOnClickListener(view -> showHistory());
                bar.addView(fixed, new FrameLayout.LayoutParams(unitPx * 6, unitPx * 4, Gravity.END));
            }
        root.addView(bar);
        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true); progress.setIndeterminateTintList(ColorStateList.valueOf(0xFF267CFF));
        progress.setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
        root.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.max(1, unitPx / 8)));
        scroll = new ScrollView(this);
        body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(unitPx, unitPx, unitPx, unitPx);
        scroll.addView(body); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root); ReviewPageStyle.insets(this, root);
        ScrollView target = scroll;
        // Posted because the scroll range is known only after layout.
        if (restoreScroll > 0) target.post(() -> target.scrollTo(0, restoreScroll));
      if (!error.isEmpty()) text(error);
        // Nothing more is built once the session is no longer current.
        if (!api.current()) { text("登录或审核权限已变化，请返回"); return; }
        if (compose) {
            FeedbackFormView form = new FeedbackFormView(this, category, description, contactText, busy, images,
                    index -> { category = index; render(); }, this::pickImage, index -> { images.remove(index); render(); },
                    this::submit, date(occurredAt), this::chooseTime);
            // The form's editors are kept so capture() can read them.
            input = form.details; contactInput = form.contact; body.addView(form); return;
        }
      if (review || ticket != null) button("刷新", () -> load(false));
      if (ticket == null) {
            if (!review && pending != null) {
                text(pending.getString("ticketID").isEmpty() ? "等待提交" : "反馈已提交，附件待补传");
                text(pending.getString("error")); button("重试原反馈", () -> { outbox.kick(); load(false); });
            }
      // Changing the filter reloads the list, picking a row opens it unverified and loads its
      // detail, and "more" appends the next page.
      body.addView(new FeedbackHistoryView(this, counts, rows, status, busy, more, value -> { status = value; load(false); },
          value -> { ticket = value; verified = false; load(false); }, () -> load(true),
          review ? FeedbackHistoryView.Kind.FEEDBACK_REVIEW : FeedbackHistoryView.Kind.HISTORY));
      return;
    }
        LinearLayout info = ReviewPageStyle.section(body, "受理信息");
        ReviewPageStyle.field(info, "账号 ID", ticket.getString("userID"));
            ReviewPageStyle.field(info, "状态", UserFeedback.status(ticket.getString("status")));
            ReviewPageStyle.field(info, "问题分类", categoryLabel(ticket.getString("category")));
            // Zero or missing timestamps are passed as null instead of being formatted.
            ReviewPageStyle.field(info, "发生时间", ticket.getLongValue("occurredAt") > 0 ? date(ticket.getLongValue("occurredAt")) : null);
            ReviewPageStyle.field(info, "提交时间", ticket.getLongValue("createdAt") > 0 ? date(ticket.getLongValue("createdAt")) : null);
            ReviewPageStyle.field(info, "处理人", ticket.getString("processorName"));
            ReviewPageStyle.field(info, "反馈编号", ticket.getString("ticketID"));
        ReviewPageStyle.paragraph(ReviewPageStyle.section(body, "问题描述"), ticket.getString("description"));
    JSONArray evidence = ticket.getJSONArray("evidence");
        if (evidence != null && !evidence.isEmpty()) {
            LinearLayout materials = ReviewPageStyle.section(body, "截图材料");
      for (int i = 0; i < evidence.size(); i++) { JSONObject item = evidence.getJSONObject(i); int number = i + 1;
                materials.addView(ReviewPageStyle.action(this, "查看截图 " + number, false, busy ? null : () -> image(item))); }
        }
    JSONArray actions = ticket.getJSONArray("actions");
        if (actions != null && !actions.isEmpty()) {
            LinearLayout timeline = ReviewPageStyle.section(body, "处理进度");
      for (int i = 0; i < actions.size(); i++) { JSONObject action = actions.getJSONObject(i);
                // Users see only reply and resolve entries; reviewers see the whole timeline.
                if (!review && !Arrays.asList("reply", "resolve").contains(action.getString("action"))) continue;
                ReviewPageStyle.field(timeline, ReviewPageStyle.actionName(action.getString("action")),
                        Objects.toString(action.getString("actorName"), "") + "  " + date(action.getLongValue("at")));
                if (action.getString("text") != null && !action.getString("text").isEmpty())
                    ReviewPageStyle.paragraph(timeline, action.getString("text")); }
        }
        if (review) {
            JSONObject metadata = ticket.getJSONObject("metadata");
            if (metadata != null) {
                LinearLayout device = ReviewPageStyle.section(body, "设备与版本");
                ReviewPageStyle.field(device, "系统", metadata.getString("platform"));
                ReviewPageStyle.field(device, "设备型号", metadata.getString("model"));
                ReviewPageStyle.field(device, "系统版本", metadata.getString("osVersion"));
                ReviewPageStyle.field(device, "应用版本", metadata.getString("appVersion"));
                ReviewPageStyle.field(device, "构建号", metadata.getString("build"));
            }
        }
        if (review && diagnostics != null && !diagnostics.isEmpty()) {
            LinearLayout related = ReviewPageStyle.section(body, "相关诊断");
            ReviewPageStyle.paragraph(related, "以下为关联线索，需结合实际情况核实。");
            for (int i = 0; i < diagnostics.size(); i++) {
                JSONObject event = diagnostics.getJSONObject(i);
                ReviewPageStyle.field(related, "事件代码", event.getString("code"));
                ReviewPageStyle.field(related, "记录时间", date(event.getLongValue("occurredAt")));
            }
        }
        if (review && (support != null || ticket.getJSONObject("diagnosticSupplement") != null)) {
            LinearLayout troubleshooting = ReviewPageStyle.section(body, "排查材料");
            JSONObject supplement = ticket.getJSONObject("diagnosticSupplement");
            JSONArray logs = support == null ? null : support.getJSONArray("sdkLogs");
            boolean uploadedLogs = logs != null && !logs.isEmpty();
            // Logs linked through support take priority over the supplement's reported logState.
            ReviewPageStyle.field(troubleshooting, "运行日志", uploadedLogs ? "已关联"
                    : supplement == null ? "尚未收到" : logState(supplement.getString("logState")));
            if (support != null) ReviewPageStyle.field(troubleshooting, "关联编号", support.getString("requestID"));
            if (uploadedLogs) for (int i = 0; i < logs.size(); i++) {
                ReviewPageStyle.field(troubleshooting, "日志编号", logs.getJSONObject(i).getString("logID"));
            }
            JSONArray events = supplement == null ? null : supplement.getJSONArray("events");
            if (events != null) for (int i = 0; i < events.size(); i++) {
                JSONObject event = events.getJSONObject(i);
                ReviewPageStyle.field(troubleshooting, date(event.getLongValue("at")),
                        eventName(event.getString("kind")) + " · " + Objects.toString(event.getString("symbol"), "")
                                + (event.containsKey("code") ? " · " + event.getLongValue("code") : ""));
                JSONArray frames = event.getJSONArray("frames");
                if (frames != null && !frames.isEmpty())
                    ReviewPageStyle.paragraph(troubleshooting, String.join("\n", frames.toJavaList(String.class)));
            }
            if (events == null || events.isEmpty())
                ReviewPageStyle.paragraph(troubleshooting, "暂无可用错误记录，不代表问题没有发生。");
        }
    // Buttons appear only for a verified ticket. mine compares the session user with
    // processorUserID: pending allows claim, one's own processing ticket gets the reply box and
    // three actions, and another processor's allows takeover.
    if (review && verified) { String status = ticket.getString("status");
            boolean mine = api.user.equals(ticket.getString("processorUserID"));
      if ("pending".equals(status)) button("领取处理", () -> process("claim"));
            if ("processing".equals(status) && mine) {
                response = edit("回复用户或填写处理结果", reply);
                button("回复用户", () -> process("reply"));
                button("提交结果并结束处理", () -> process("resolve"));
                button("释放处理", () -> process("release"));
            }
            if ("processing".equals(status) && !mine)
                button("原处理人权限撤销后申请接管", () -> process("takeover")); }
    }

    /**
     * Picks a date, then a time. Dates run from six days ago (518,400,000 ms) to now, and a time
     * later today that is still in the future is clamped to the current moment.
     */
    private void chooseTime() {
        Calendar selected = Calendar.getInstance(); selected.setTimeInMillis(occurredAt);
        DatePickerDialog date = new DatePickerDialog(this, (view, year, month, day) -> {
            new TimePickerDialog(this, (timeView, hour, minute) -> {
                selected.set(year, month, day, hour, minute, 0);
                occurredAt = Math.min(selected.getTimeInMillis(), System.currentTimeMillis());
                render();
            }, selected.get(Calendar.HOUR_OF_DAY), selected.get(Calendar.MINUTE), true).show();
        }, selected.get(Calendar.YEAR), selected.get(Calendar.MONTH), selected.get(Calendar.DAY_OF_MONTH));
        date.getDatePicker().setMinDate(System.currentTimeMillis() - 6L * 24 * 60 * 60 * 1000);
        date.getDatePicker().setMaxDate(System.currentTimeMillis()); date.show();
    }

  /**
   * Copies text from whichever editors are on screen into the fields; absent editors leave their
   * fields unchanged.
   */
  private void capture() {
        if (contactInput != null) contactText = contactInput.getText().toString();
        if (input != null) description = input.getText().toString();
        if (response != null) reply = response.getText().toString();
  }

    private static String logState(String value) {
        // Known log states get their own text; anything else, including null, gets the last one.
        return "uploaded".equals(value) ? "已上传，等待关联"
                : "failed".equals(value) ? "上传失败，已有错误记录仍保留"
                : "unknown".equals(value) ? "上传结果待确认" : "当前没有可用日志";
    }

    private static String eventName(String value) {
        // Unknown or null kinds fall into the last label.
        return "uncaught_exception".equals(value) ? "应用崩溃"
                : "flutter_error".equals(value) ? "界面异常"
                : "async_error".equals(value) ? "异步执行异常"
                : "process_exit".equals(value) ? "进程退出"
                : "push".equals(value) ? "通知注册" : "连接与同步";
    }

    /**
     * The reviewer and user endpoints differ only in this prefix.
     */
    private String base() { return review ? "customer_service/message_audit/feedback" : "feedback"; }
}
