/*
 * Adds per-message actions to a one-to-one chat: server-side edits with an "edited" footer, a
 * shared pinned message shown in a bar above the list, and scheduled text sends. It polls a
 * "state" endpoint for the messages around the visible page, keeps each message's returned state
 * and the current pin in memory, and redraws only the rows whose state changed. All server calls
 * go through request(); writes set a shared writing flag and bump a generation counter, so a state
 * read that overlaps a write is thrown away and run again. Refreshes are debounced on the
 * main-thread handler and only run while the activity is resumed and the same user is still logged
 * in. A lifecycle observer starts the 30-second poll on resume, stops it on pause and tears
 * everything down on destroy.
 */
package io.openim.android.ouiconversation.ui;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import io.openim.android.ouiconversation.R;
import io.openim.android.ouiconversation.adapter.MessageAdapter;
import io.openim.android.ouiconversation.utils.MessageActionPresentation;
import io.openim.android.ouiconversation.utils.PrivateMessageActionPolicy;
import io.openim.android.ouiconversation.vm.ChatVM;
import io.openim.android.ouiconversation.widget.BottomInputCote;
import io.openim.android.ouicore.api.OneselfService;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.MsgExpand;
import io.openim.android.ouicore.im.MessageMutationManager;
import io.openim.android.ouicore.im.PrivateMessageActionSignals;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.sdk.models.Message;
import io.reactivex.disposables.CompositeDisposable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import okhttp3.ResponseBody;

public final class PrivateMessageActionsController {
    private final AppCompatActivity activity;
    private final ChatVM vm;
    private final MessageAdapter adapter;
    private final BottomInputCote input;
    private final String owner;
    private final String peer;
    private final View pinBar;
    private final TextView pinPreview;
    /**
     * Gets a predicate that is true only while this controller is active and the list owner
     * agrees. preserve() is called just before a pin or row change is applied, cancel() on pause
     * and close() on destroy.
     */
    private final ChatDecorationViewport viewport;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CompositeDisposable requests = new CompositeDisposable();
    /**
     * Last server state per message, keyed by serverMsgID. bindFooter reads it, and refreshNow
     * replaces the entries for the window it just read.
     */
    private final Map<String, JSONObject> states = new HashMap<>();
    private final Runnable refresh = this::refreshNow;
    /**
     * Re-posts itself every 30 seconds while active(). Once the screen pauses or the user changes,
     * the next run returns without re-posting, so the loop ends; ON_RESUME starts it again.
     */
    private final Runnable periodic = new Runnable() {
        @Override
        public void run() {
            if (!active()) return;
            refreshSoon();
            handler.postDelayed(this, 30_000L);
        }
    };
    /**
     * Kept in a field so the same instance can be removed from the static listener list on
     * destroy.
     */
    private final Consumer<String> signal;
    private boolean foreground;
    /**
     * True only after the last successful state read reported version 1. canAct, canEdit,
     * confirmPin and the schedule sheet all refuse to work while it is false.
     */
    private boolean ready;
    private boolean closed;
    /**
     * reading and writing keep a state read from overlapping another read or any write. refreshNow
     * backs off while either is set.
     */
    private boolean reading;
    private boolean writing;
    /**
     * Server time minus local time from the last read. It is added to System.currentTimeMillis()
     * wherever the edit window or schedule limits are checked, so a skewed device clock does not
     * shift them.
     */
    private long serverOffset;
    /**
     * Bumped when a write starts and on destroy. A read compares it with its own snapshot to tell
     * whether its answer may predate a write.
     */
    private long generation;
    /**
     * Sent back as expectedRevision when pinning, taken from the most recent read.
     */
    private long pinRevision;
    private JSONObject pin;
    /**
     * At most one bottom sheet is tracked. sheet() dismisses the previous one, and destroy
     * dismisses whichever is open.
     */
    private BottomSheetDialog currentSheet;
    private LinearLayout sheetContent;

    public PrivateMessageActionsController(AppCompatActivity activity, ChatVM vm,
                                           MessageAdapter adapter, BottomInputCote input,
                                           LinearLayout root,
                                           BooleanSupplier listOwner,
                                           LongSupplier nowSupplier) {
        this.activity = activity;
        this.vm = vm;
        this.adapter = adapter;
        this.input = input;
        // Captured once. valid() compares it with the live login, so after a user switch every
        // callback and action of this controller becomes a no-op.
        owner = currentUser();
        peer = vm.userID;
        viewport = new ChatDecorationViewport(adapter.getRecyclerView(),
                () -> active() && listOwner.getAsBoolean(), nowSupplier);
        pinBar = LayoutInflater.from(activity).inflate(R.layout.layout_private_message_pin, root, false);
        pinPreview = pinBar.findViewById(R.id.pinnedMessagePreview);
        pinBar.setVisibility(View.GONE);
        // Index 1 places the pin bar directly after the root's first child, and it stays hidden
        // until a read returns a pin.
        root.addView(pinBar, 1);
        pinBar.setOnClickListener(v -> jumpToPin());
        // Long-pressing the bar asks to unpin: a null message makes confirmPin treat the action as
        // unpin.
        pinBar.setOnLongClickListener(v -> {
            if (pin != null) confirmPin(null);
            return true;
        });
        adapter.setMessageDecoration(this::bindFooter);
        // The listener list is shared and static, so only signals for this conversation are
        // handled, and the work is posted onto the main looper before touching views.
        signal = conversationID -> {
            if (TextUtils.equals(conversationID, vm.conversationID)) handler.post(this::refreshSoon);
        };
        PrivateMessageActionSignals.listeners.add(signal);
        input.setScheduleAction(this::showScheduleOptions);
        // New message data and the list coming to rest both request a debounced refresh, so the
        // read window follows what is on screen.
        vm.messages.observe(activity, messages -> refreshSoon());
        adapter.getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) refreshSoon();
            }
        });
        activity.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_RESUME) {
                foreground = true;
                refreshSoon();
                // The poll's first tick is 30 seconds after resume, because refreshSoon has
                // already requested an immediate read.
                handler.postDelayed(periodic, 30_000L);
            } else if (event == Lifecycle.Event.ON_PAUSE) {
                // Pausing clears foreground and removes pending reads and poll ticks; a read
                // already in flight still returns, but active() is then false for later refreshes.
                viewport.cancel();
                foreground = false;
                handler.removeCallbacks(refresh);
                handler.removeCallbacks(periodic);
            } else if (event == Lifecycle.Event.ON_DESTROY) {
                viewport.close();
                closed = true;
                // Bumping the generation and disposing requests makes any pending read result
                // irrelevant. Removing all handler messages stops refresh, periodic and posted
                // signals together.
                generation++;
                requests.dispose();
                handler.removeCallbacksAndMessages(null);
                PrivateMessageActionSignals.listeners.remove(signal);
                if (currentSheet != null) currentSheet.dismiss();
            }
        });
    }

    /**
     * Returns an empty string when no one is logged in, so a controller created before login never
     * matches a later user.
     */
    private String currentUser() {
        return BaseApp.inst().loginCertificate == null ? ""
            : BaseApp.inst().loginCertificate.userID;
    }

    private boolean valid() {
        return !closed && !activity.isFinishing() && TextUtils.equals(owner, currentUser());
    }
    private boolean active() { return valid() && foreground; }

    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private int color(int id) {
        return ContextCompat.getColor(activity, id);
    }

    private void toast(String message) {
        if (valid()) Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    private TextView label(String text, float size) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color(io.openim.android.ouicore.R.color.txt_black));
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    /**
     * Posts to "message/actions/" + op. The envelope counts as a success only when errCode is a
     * number equal to 0 and data is an object; anything else throws with errMsg, or a generic
     * retry text if errMsg is empty. The body is closed by try-with-resources.
     */
    private void request(String op, Parameter body,
                         Consumer<JSONObject> success, Consumer<String> failure) {
        if (!valid()) return;
        requests.add(N.APIWithoutReplay(OneselfService.class)
            .privateMessageAction("message/actions/" + op, body.buildJsonBody())
            .map(response -> {
                try (ResponseBody closing = response) {
                    JSONObject envelope = JSONObject.parseObject(closing.string());
                    if (envelope == null
                        || !(envelope.get("errCode") instanceof Number)
                        || envelope.getIntValue("errCode") != 0
                        || envelope.getJSONObject("data") == null) {
                        String error = envelope == null ? null : envelope.getString("errMsg");
                        throw new IllegalStateException(
                            TextUtils.isEmpty(error) ? "操作失败，请刷新后重试" : error);
                    }
                    return envelope.getJSONObject("data");
                }
            })
            .compose(N.IOMain())
            .subscribe(data -> {
                // Results that arrive after the controller became invalid (destroyed, finishing or
                // a different user) are dropped without calling either callback.
                if (valid()) success.accept(data);
            }, throwable -> {
                if (!valid()) return;
                String error = throwable.getMessage();
                // Error text longer than 120 characters, or missing, is replaced by a generic
                // connection message, so raw exception text never reaches a toast. A server errMsg
                // of 120 characters or fewer passes through.
                failure.accept(error == null || error.length() > 120
                    ? "连接失败，请刷新后查看结果" : error);
            }));
    }

    /**
     * Debounces reads: pending refreshes collapse into one. It runs at once until the first
     * successful read, then 250 ms after the last trigger. For example, three triggers 100 ms
     * apart lead to a single read 250 ms after the third.
     */
    private void refreshSoon() {
        if (!active()) return;
        handler.removeCallbacks(refresh);
        handler.postDelayed(refresh, ready ? 250L : 0L);
    }

    private void refreshNow() {
        if (!active()) return;
        // A read or write in flight defers this read by 500 ms instead of dropping it.
        if (reading || writing) {
            handler.postDelayed(refresh, 500L);
            return;
        }
        List<String> ids = new ArrayList<>();
        List<Message> messages = adapter.getMessages();
        int[] range = adapter.getCurrentPageItemPositions();
        // The window starts 5 rows before the lower of the two page positions and covers up to 40
        // rows. For example, range [12, 20] with 100 messages reads rows 7 through 46. With no
        // message list the id list is empty, but the request still goes out, so the pin is still
        // refreshed.
        int start = Math.max(0, Math.min(range[0], range[1]) - 5);
        int end = messages == null ? 0 : Math.min(messages.size(), start + 40);
        for (int i = start; i < end; i++) {
            Message message = messages.get(i);
            if (eligible(message)) ids.add(message.getServerMsgID());
        }
        reading = true;
        // A write that starts, or a destroy, while this read is in flight bumps generation, so the
        // answer is discarded and a fresh read is requested.
        long snapshot = generation;
        request("state", new Parameter()
                .add("targetUserID", peer)
                .add("serverMsgIDs", ids),
            data -> {
                reading = false;
                if (snapshot != generation) {
                    refreshSoon();
                    return;
                }
                // Any other version switches every action off until a later read returns version
                // 1. The stored states and pin are left as they were.
                if (data.getIntValue("version") != 1) {
                    ready = false;
                    return;
                }
                ready = true;
                long freshServerTime = data.getLongValue("serverTime");
                // The offset changes only when the server sends a positive time; otherwise the
                // previous offset is kept.
                if (freshServerTime > 0) {
                    serverOffset = freshServerTime - System.currentTimeMillis();
                }
                // A copy is kept for the change check. Every requested id is removed first, so a
                // message the server no longer lists loses its old state instead of keeping it.
                Map<String, JSONObject> previous = new HashMap<>(states);
                for (String id : ids) states.remove(id);
                JSONArray array = data.getJSONArray("messages");
                if (array != null) {
                    for (JSONObject item : (Iterable<JSONObject>) (Iterable) array) {
                        states.put(item.getString("serverMsgID"), item);
                    }
                }
                // Once more than 500 states have piled up, everything outside the current window
                // is dropped.
                if (states.size() > 500) states.keySet().retainAll(ids);
                Set<String> changed = new HashSet<>();
                for (String id : ids) {
                    if (!MessageActionPresentation.same(previous.get(id), states.get(id))) {
                        changed.add(id);
                    }
                }
                pinRevision = data.getLongValue("pinRevision");
                JSONObject freshPin = data.getJSONObject("pin");
                // Compares whether a pin now exists with whether the bar is currently shown.
                // Together with a preview change or any changed row, this decides whether the
                // viewport is told to preserve before layout changes.
                boolean pinVisibilityChanged =
                    (freshPin != null) != (pinBar.getVisibility() == View.VISIBLE);
                boolean pinPreviewChanged = freshPin != null
                    && !TextUtils.equals(pinPreview.getText(), freshPin.getString("preview"));
                if (pinVisibilityChanged || pinPreviewChanged || !changed.isEmpty()) {
                    viewport.preserve();
                }
                pin = freshPin;
                pinBar.setVisibility(pin == null ? View.GONE : View.VISIBLE);
                // Only when the bar has just appeared does the list get corrected for a
                // highlighted row the bar may have pushed up.
                if (pinVisibilityChanged && pin != null) keepLocatedRowWhole();
                if (pin != null) {
                    String preview = pin.getString("preview");
                    // The same text is not set again, which keeps this in step with the preview
                    // comparison made above.
                    if (!TextUtils.equals(pinPreview.getText(), preview)) {
                        pinPreview.setText(preview);
                    }
                    pinBar.setContentDescription(
                        activity.getString(R.string.private_message_pin_accessibility, preview));
                }
                // Only rows whose state changed are rebound; if nothing changed, redraw returns at
                // once.
                redraw(changed);
            }, message -> reading = false);
    }

    /**
     * A located row (a search hit, a notification's message) that the bar, read after it was
     * located, has pushed above the list's top padding is brought down to it once the rows were
     * kept in place.
     */
    private void keepLocatedRowWhole() {
        RecyclerView list = adapter.getRecyclerView();
        list.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Runs once: the listener removes itself on the first pre-draw after the bar was
                // shown.
                list.getViewTreeObserver().removeOnPreDrawListener(this);
                List<Message> messages = adapter.getMessages();
                for (int i = 0; messages != null && i < messages.size(); i++) {
                    View row = list.getLayoutManager().findViewByPosition(i);
                    // hidden is how far a row's top sits above the top padding. For example,
                    // padding 16 with top -30 gives 46, and scrollBy(0, -46) brings the row down
                    // to the padding. Only rows whose MsgExpand is highlighted are moved.
                    int hidden = row == null ? 0 : list.getPaddingTop() - row.getTop();
                    if (hidden > 0 && messages.get(i).getExt() instanceof MsgExpand
                            && ((MsgExpand) messages.get(i).getExt()).isHighlighted) {
                        list.scrollBy(0, -hidden);
                    }
                }
                return true;
            }
        });
    }

    /**
     * Scans all adapter messages by serverMsgID and notifies each match with the "message_actions"
     * payload instead of a plain change.
     */
    private void redraw(Set<String> ids) {
        if (ids.isEmpty()) return;
        List<Message> messages = adapter.getMessages();
        for (int i = 0; messages != null && i < messages.size(); i++) {
            Message message = messages.get(i);
            if (message != null && ids.contains(message.getServerMsgID())) {
                adapter.notifyItemChanged(i, "message_actions");
            }
        }
    }

    /**
     * Only messages with status 2, a server ID and a content type in [100, 200) are read from the
     * server or get a footer.
     */
    private boolean eligible(Message message) {
        return message != null
            && message.getStatus() == 2
            && !TextUtils.isEmpty(message.getServerMsgID())
            && message.getContentType() >= 100
            && message.getContentType() < 200;
    }

    public boolean canAct(Message message) {
        // Also requires a positive seq and a successful state read.
        return ready && valid() && eligible(message) && message.getSeq() > 0;
    }

    public boolean canEdit(Message message) {
        // The time window and field checks belong to the policy. It gets whether the sender is
        // this user, whether the type is 101, status 2, and the server-corrected current time.
        return message != null && valid() && PrivateMessageActionPolicy.canEditOwnText(
            ready, owner.equals(message.getSendID()), message.getContentType() == 101,
            message.getStatus() == 2, message.getServerMsgID(), message.getSendTime(),
            System.currentTimeMillis() + serverOffset);
    }

    private void bindFooter(View holder, Message message) {
        LinearLayout footer = holder.findViewById(R.id.messageActionsFooter);
        if (footer == null) return;
        // Rows are recycled, so the footer is always cleared and hidden first. It is shown again
        // only for an eligible message whose stored state has publicEdited set.
        footer.removeAllViews();
        footer.setVisibility(View.GONE);
        if (!eligible(message)) return;
        JSONObject state = states.get(message.getServerMsgID());
        if (state == null || !state.getBooleanValue("publicEdited")) return;
        boolean right = owner.equals(message.getSendID());
        boolean mediaBubble = message.getContentType() == 102 || message.getContentType() == 104;
        View avatar = holder.findViewById(right ? R.id.avatar2 : R.id.avatar);
        // The margin clears the avatar when one is visible. An incoming text row with an avatar
        // gets a start margin of dp(42 + 10) = dp(52); an outgoing media bubble (type 102 or 104)
        // with no visible avatar gets an end margin of dp(8).
        int base = avatar == null || avatar.getVisibility() == View.GONE ? 0 : 42;
        int margin = dp(base + (mediaBubble ? 8 : 10));
        LinearLayout.LayoutParams params =
            (LinearLayout.LayoutParams) footer.getLayoutParams();
        params.gravity = right ? Gravity.END : Gravity.START;
        params.setMarginStart(right ? 0 : margin);
        params.setMarginEnd(right ? margin : 0);
        footer.setLayoutParams(params);
        footer.setGravity(right ? Gravity.END : Gravity.START);
        TextView edited = label(
            activity.getString(R.string.private_message_edited), 10);
        edited.setIncludeFontPadding(false);
        edited.setPadding(dp(4), dp(2), dp(4), dp(2));
        edited.setTextColor(color(io.openim.android.ouicore.R.color.message_meta));
        footer.addView(edited);
        footer.setVisibility(View.VISIBLE);
    }

    public void confirmPin(Message message) {
        // Ignored before the first successful read and while a write is in flight.
        if (!ready || writing) return;
        // Unpin when no message is given or when the message is the current pin. An unpin request
        // sends an empty serverMsgID with the last known pinRevision.
        boolean unpin = message == null
            || (pin != null && message.getServerMsgID().equals(pin.getString("serverMsgID")));
        new AlertDialog.Builder(activity)
            .setTitle(unpin ? "取消置顶消息？" : "置顶这条消息？")
            .setMessage("此操作对双方可见。")
            .setNegativeButton("取消", null)
            .setPositiveButton("确定", (dialog, which) -> mutate("pin",
                new Parameter().add("targetUserID", peer)
                    .add("serverMsgID", unpin ? "" : message.getServerMsgID())
                    .add("expectedRevision", pinRevision),
                data -> toast(unpin ? "已取消置顶" : "消息已置顶")))
            .show();
    }

    private void jumpToPin() {
        if (!active() || pin == null) return;
        long seq = pin.getLongValue("seq");
        // Message.setSeq takes an int, so a seq that is not positive or does not fit in an int
        // cannot be located.
        if (seq <= 0 || seq > Integer.MAX_VALUE) {
            toast("暂时无法定位此消息");
            return;
        }
        // A minimal message carrying only the IDs, seq and session type is enough for the view
        // model to locate the pinned row.
        Message target = new Message();
        target.setServerMsgID(pin.getString("serverMsgID"));
        target.setClientMsgID(pin.getString("clientMsgID"));
        target.setSeq((int) seq);
        // 1: single chat
        target.setSessionType(1);
        vm.locateMessageInCurrentChat(target, true);
    }

    public void showEdit(Message message) {
        if (!canEdit(message) || writing) return;
        EditText editor = new EditText(activity);
        editor.setMinLines(3);
        editor.setMaxLines(8);
        editor.setText(message.getTextElem() == null ? ""
            : message.getTextElem().getContent());
        editor.setSelection(editor.length());
        // The input filter caps raw chars at 10000, while saving below accepts 1 to 5000 code
        // points after trimming.
        editor.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10000)});
        LinearLayout wrap = new LinearLayout(activity);
        wrap.setPadding(dp(20), dp(8), dp(20), 0);
        wrap.addView(editor, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle("编辑消息")
            .setView(wrap)
            .setNegativeButton("取消", null)
            .setPositiveButton("保存", null)
            .create();
        // The save handler replaces the button's default listener once the dialog is shown, so a
        // validation error keeps the dialog open rather than closing it.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener(clicked -> {
                String text = editor.getText().toString().trim();
                if (text.isEmpty() || text.codePointCount(0, text.length()) > 5000) {
                    editor.setError("请输入1至5000字");
                    return;
                }
                // The edit window is checked again at save time because it may have expired while
                // the dialog was open.
                if (!canEdit(message)) {
                    toast("已超过3分钟编辑时限");
                    dialog.dismiss();
                    return;
                }
                if (writing) return;
                writing = true;
                // Bumping generation makes any read already in flight discard its pre-edit answer.
                // Disabling the dialog while the request runs blocks a second submit.
                generation++;
                dialog.setCancelable(false);
                editor.setEnabled(false);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                request("edit", new Parameter()
                    .add("serverMsgID", message.getServerMsgID())
                    .add("text", text), data -> {
                        writing = false;
                        // On success the text is applied locally and through the mutation manager
                        // with the server's updatedAt. publicEdited is then written into the
                        // stored state, creating an entry if the message had none, so the footer
                        // appears before the next read.
                        vm.applyCustomerMessageEditImmediately(message, text);
                        MessageMutationManager.getInstance().applyLocalEdit(
                            vm.conversationID, message, text,
                            data.getLongValue("updatedAt"));
                        JSONObject state = states.get(message.getServerMsgID());
                        if (state == null) {
                            state = new JSONObject();
                            states.put(message.getServerMsgID(), state);
                        }
                        state.put("publicEdited", data.getBooleanValue("publicEdited"));
                        dialog.dismiss();
                        redraw(Collections.singleton(message.getServerMsgID()));
                        refreshSoon();
                    }, error -> {
                        writing = false;
                        dialog.setCancelable(true);
                        editor.setEnabled(true);
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        toast(error);
                        // On failure the dialog is re-enabled for a retry, and local message data
                        // is resynced from the server.
                        MessageMutationManager.getInstance().syncFromServer();
                        refreshSoon();
                    });
            }));
        dialog.show();
    }

    /**
     * Shared wrapper for simple writes. A call made while invalid or while another write is in
     * flight is dropped silently. writing is cleared before the callbacks run, and a refresh
     * follows either outcome.
     */
    private void mutate(String op, Parameter body, Consumer<JSONObject> success) {
        if (!valid() || writing) return;
        writing = true;
        generation++;
        request(op, body, data -> {
            writing = false;
            success.accept(data);
            refreshSoon();
        }, error -> {
            writing = false;
            toast(error);
            refreshSoon();
        });
    }

    /**
     * Each call builds a fresh sheet and replaces sheetContent. Callers copy sheetContent into a
     * local right away, because the next sheet() overwrites the field.
     */
    private BottomSheetDialog sheet(String title) {
        if (currentSheet != null) currentSheet.dismiss();
        currentSheet = new BottomSheetDialog(activity);
        sheetContent = new LinearLayout(activity);
        sheetContent.setOrientation(LinearLayout.VERTICAL);
        sheetContent.setPadding(dp(20), dp(16), dp(20), dp(24));
        TextView heading = label(title, 18);
        heading.setTypeface(null, android.graphics.Typeface.BOLD);
        sheetContent.addView(heading);
        currentSheet.setContentView(sheetContent);
        return currentSheet;
    }

    private void action(LinearLayout parent, String title, Runnable onClick) {
        TextView item = label(title, 16);
        item.setPadding(dp(4), dp(16), dp(4), dp(16));
        parent.addView(item, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        item.setOnClickListener(view -> onClick.run());
    }
    private void showScheduleOptions() {
        // Without a successful read, scheduling is refused and a refresh is requested so a later
        // tap may work.
        if (!ready) {
            toast("定时发送暂不可用，请稍后重试");
            refreshSoon();
            return;
        }
        if (writing) return;
        BottomSheetDialog dialog = sheet("定时发送");
        LinearLayout content = sheetContent;
        // Times use the server-corrected clock. The label reads "today" when 18:00 falls on the
        // same yyyyMMdd day as now, otherwise "tomorrow".
        long now = System.currentTimeMillis() + serverOffset;
        long six = PrivateMessageActionPolicy.nextSixOClock(now, TimeZone.getDefault());
        SimpleDateFormat dayKey = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
        String day = dayKey.format(now).equals(dayKey.format(six)) ? "今天" : "明天";
        // The draft is captured when the sheet opens, and that text is what gets scheduled. Empty
        // text, or a draft the input says cannot be scheduled, gets a hint instead of the two time
        // options.
        String text = input.getInputText();
        if (TextUtils.isEmpty(text.trim()) || !input.canScheduleText()) {
            TextView hint = label("输入文字后可安排发送，暂不支持引用和附件。", 13);
            hint.setPadding(0, dp(14), 0, dp(8));
            content.addView(hint);
        } else {
            action(content, day + " 18:00", () -> {
                dialog.dismiss();
                confirmSchedule(text, six);
            });
            action(content, "自定义时间", () -> {
                dialog.dismiss();
                pickTime(text);
            });
        }
        // Viewing the scheduled list is offered whether or not there is text to schedule.
        action(content, "查看定时消息", () -> {
            dialog.dismiss();
            showScheduled();
        });
        dialog.show();
    }

    private void pickTime(String text) {
        Calendar initial = Calendar.getInstance();
        // The pickers start one minute past server-corrected now, and the date picker cannot go
        // before today. Seconds and milliseconds are zeroed, so picking 18:05 yields exactly
        // 18:05:00.000.
        initial.setTimeInMillis(System.currentTimeMillis() + serverOffset + 60_000L);
        DatePickerDialog dates = new DatePickerDialog(activity, (view, year, month, day) -> {
            initial.set(year, month, day);
            new TimePickerDialog(activity, (timeView, hour, minute) -> {
                initial.set(Calendar.HOUR_OF_DAY, hour);
                initial.set(Calendar.MINUTE, minute);
                initial.set(Calendar.SECOND, 0);
                initial.set(Calendar.MILLISECOND, 0);
                // Whether the chosen time is in range is checked in confirmSchedule, not by the
                // pickers.
                confirmSchedule(text, initial.getTimeInMillis());
            }, initial.get(Calendar.HOUR_OF_DAY), initial.get(Calendar.MINUTE), true).show();
        }, initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DATE));
        dates.getDatePicker().setMinDate(System.currentTimeMillis() + serverOffset);
        dates.show();
    }

    private void confirmSchedule(String text, long sendAt) {
        // The range check is left to the policy, against server-corrected now.
        if (!PrivateMessageActionPolicy.validSchedule(sendAt, System.currentTimeMillis() + serverOffset)) {
            toast("请选择30秒后至30天内的时间");
            return;
        }
        // Created once per confirm dialog, so retries after a failure send the same
        // clientRequestID.
        String requestId = UUID.randomUUID().toString();
        AlertDialog confirm = new AlertDialog.Builder(activity)
            .setTitle("确认定时发送")
            .setMessage(formatTime(sendAt) + "\n\n" + text + "\n\n安排成功后，退出应用也会发送。")
            .setNegativeButton("取消", null)
            .setPositiveButton("安排发送", null)
            .create();
        // As in the edit dialog, the button listener is replaced after show, so a failed request
        // leaves the dialog open for a retry.
        confirm.setOnShowListener(dialog -> confirm.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener(view -> {
                if (writing) return;
                writing = true;
                confirm.setCancelable(false);
                confirm.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                request("schedule/create", new Parameter()
                        .add("targetUserID", peer).add("text", text)
                        .add("sendAt", sendAt).add("clientRequestID", requestId),
                    data -> {
                        writing = false;
                        // Success passes the scheduled text to clear it from the draft, closes the
                        // dialog and opens the scheduled list.
                        input.clearScheduledDraft(text);
                        confirm.dismiss();
                        toast("已安排定时发送");
                        showScheduled();
                    }, error -> {
                        writing = false;
                        confirm.setCancelable(true);
                        confirm.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        toast(error + "；可重试或查看定时消息确认结果");
                    });
            }));
        confirm.show();
    }

    private String formatTime(long milliseconds) {
        // Uses 24-hour time in the device's default time zone.
        return new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA).format(milliseconds);
    }

    private void showScheduled() {
        // The sheet is built only after the list arrives; a failure is only shown as a toast.
        request("schedule/list", new Parameter().add("targetUserID", peer), data -> {
            BottomSheetDialog dialog = sheet("定时消息");
            LinearLayout content = sheetContent;
            ScrollView scroll = new ScrollView(activity);
            LinearLayout list = new LinearLayout(activity);
            list.setOrientation(LinearLayout.VERTICAL);
            scroll.addView(list);
            content.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(360)));
            JSONArray array = data.getJSONArray("items");
            if (array == null || array.isEmpty()) {
                list.addView(label("暂无定时消息", 14));
            } else {
                for (JSONObject item : (Iterable<JSONObject>) (Iterable) array) {
                    String state = item.getString("state");
                    // Each known state gets its own label; any other or missing state shows the
                    // "result pending" label.
                    String status = "queued".equals(state) ? "待发送 · 点击取消"
                        : "sending".equals(state) ? "正在发送" : "sent".equals(state) ? "已发送"
                        : "cancelled".equals(state) ? "已取消" : "failed".equals(state) ? "发送失败" : "发送结果待确认";
                    String value = item.getString("text");
                    // Text longer than 100 chars is cut to 100 and an ellipsis is added.
                    if (value != null && value.length() > 100) value = value.substring(0, 100) + "…";
                    String failure = MessageActionPresentation.scheduleFailure(state, item.getString("failure"));
                    String line = formatTime(item.getLongValue("sendAt")) + "  " + status
                        + "\n" + value + (TextUtils.isEmpty(failure) ? "" : "\n" + failure);
                    action(list, line, () -> {
                        // Only queued items respond to a tap. A confirmed cancel goes through
                        // mutate and then reloads the list in a new sheet.
                        if (!"queued".equals(state)) return;
                        new AlertDialog.Builder(activity).setTitle("取消这条定时消息？")
                            .setNegativeButton("保留", null)
                            .setPositiveButton("取消发送", (button, which) -> mutate("schedule/cancel",
                                new Parameter().add("id", item.getString("id")), cancelled -> {
                                    dialog.dismiss(); showScheduled();
                                })).show();
                    });
                }
            }
            // Dismisses the sheet and fetches the list again.
            action(content, "刷新状态", () -> {
                dialog.dismiss(); showScheduled();
            });
            dialog.show();
        }, this::toast);
    }
}
