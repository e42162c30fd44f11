/*
 * Shows an audit reviewer the profile of one account from an audited conversation, and lets them
 * mark it, pin the conversation, file it in a local group, block or unblock the account, limit
 * contact from strangers, and clear the account's history there. The launching screen packs
 * profile fields and mark data into the intent, and onCreate reads them back. Mark and pin calls
 * store their confirmed results in the ProfileMutationState view model. That state outlives
 * rotation and is only applied while the captured audit session and chat endpoint are still
 * current. Each confirmed change is merged into one result intent that the caller reads on return.
 * Block and contact-policy work is handed to controller objects through gateway and listener
 * callbacks.
 */
package io.openim.android.demo.ui.audit;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.google.android.material.switchmaterial.SwitchMaterial;

import io.openim.android.demo.R;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.repository.AuditAccountBlock;
import io.openim.android.ouicore.repository.AuditExtendedPolicy;
import io.openim.android.ouicore.repository.AuditExtendedRepository;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.openim.android.ouicore.utils.Constants;
import io.openim.android.ouicore.utils.ThemeManager;
import io.openim.android.ouicore.widget.AppNotice;
import io.openim.android.ouicore.widget.AvatarImage;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Profile opened from audit rows.
 * Account blocking always opens a confirmation dialog before the privileged endpoints are called.
 */
public final class MessageAuditUserProfileActivity extends AuditBaseActivity {

    /**
     * Intent extra keys, written by createIntent and read in onCreate and bindProfile.
     * EXTRA_PEER_NAME is package-visible so other classes in this package can supply the other
     * party's display name.
     */
    private static final String EXTRA_USER_ID = "user_id";
    static final String EXTRA_PEER_NAME = "audit_peer_name";
    private static final String EXTRA_USER_A = "user_a";
    private static final String EXTRA_USER_B = "user_b";
    private static final String EXTRA_CONVERSATION = "conversation";
    private static final String EXTRA_MARKED = "marked";
    private static final String EXTRA_SHARED_MARKED = "shared_marked";
    private static final String EXTRA_OTHER_MARKER_COUNT = "other_marker_count";
    private static final String EXTRA_MARKERS = "markers";
    private static final String EXTRA_CONVERSATION_MARKED = "conversation_marked";
    private static final String EXTRA_PINNED = "pinned";
    private static final String EXTRA_NAME = "name";
    private static final String EXTRA_FACE = "face";
    private static final String EXTRA_ACCOUNT = "account";
    private static final String EXTRA_PLATFORM = "platform";
    private static final String EXTRA_MODEL = "model";
    private static final String EXTRA_REGION = "region";
    private static final String EXTRA_GENDER = "gender";
    private static final String EXTRA_BIRTH = "birth";
    private static final String EXTRA_PHONE = "phone";
    private static final String EXTRA_LAST_IP = "last_ip";
    private static final String EXTRA_IP_REGION_LABEL = "ip_region_label";
    private static final String EXTRA_ONLINE = "online";
    private static final String EXTRA_LAST_SEEN = "last_seen";
    private static final String EXTRA_OFFICIAL = "official";

    /**
     * Result extra keys read by the caller. RESULT_MARKED holds the shared mark state and
     * RESULT_MARKED_BY_ME holds this reviewer's own mark. The block keys carry the account ID and
     * the block state as JSON, or an empty string.
     */
    static final String RESULT_MARKED = "audit_profile_marked";
    private static final String RESULT_MARKED_BY_ME = "audit_profile_marked_by_me";
    static final String RESULT_MARKERS = "audit_profile_markers";
    static final String RESULT_PINNED = "audit_profile_pinned";
    static final String RESULT_PROFILE_USER = "audit_profile_user";
    static final String RESULT_BLOCK_USER = "audit_block_user";
    static final String RESULT_BLOCK_STATE = "audit_block_state";
    /**
     * Bundle key under which the accumulated result intent survives process recreation.
     */
    private static final String STATE_ACTION_RESULT = "audit_profile_action_result";

    private final CustomerServiceRepository repository = CustomerServiceRepository.getInstance();
    /**
     * marked is this reviewer's own mark. sharedMarked is true when anyone has marked the account.
     * otherMarkerCount counts the other reviewers who marked it.
     */
    private boolean marked;
    private boolean sharedMarked;
    private int otherMarkerCount;
    private boolean pinned;
    private String userID;
    private String conversationID;
    private String userA;
    private String userB;
    private List<CustomerServiceRepository.AuditMarker> markers = new ArrayList<>();
    /**
     * Collects every confirmed change made on this page. It is returned through setResult, so the
     * caller sees all of them, not only the last.
     */
    private Intent actionResult = new Intent();
    private ProfileMutationState mutationState;
    private View root;
    private SwitchMaterial mark;
    private TextView group;
    private TextView pin;
    private TextView blockUser;
    private TextView accountBlockStatus;
    private View historySection;
    private AuditGroupStore groupStore;
    private AuditPresenceController presence;
    private AuditAccountBlockController accountBlockController;
    private CustomerServiceRepository.AuditSession auditSession;
    private boolean contactPageActive;
    /**
     * True while a mark or pin request is in flight. It mirrors ProfileMutationState.pending and
     * disables the other actions.
     */
    private boolean submitting;
    private ProgressBar loading;
    private TextView region;
    private TextView markStatus;
    private AuditExtendedRepository extendedRepository;
    private AuditContactPolicyController contactController;
    private SwitchMaterial contactSwitch;
    private TextView contactStatus;
    private Dialog contactDialog;
    private Dialog accountBlockDialog;
    private Dialog historyConfirmation;
    private boolean historyClearing;
    /**
     * Last message of the history clear, shown in the history section. Empty means there is
     * nothing to report.
     */
    private String historyResult = "";

    /** Keeps pending mutation results across configuration changes, bound to the audit session and endpoint. */
    public static final class ProfileMutationState extends ViewModel {
        /**
         * confirmed keeps the server-confirmed result extras. The activity merges them into
         * actionResult in applyMutationState. owner is weak so a destroyed activity can be
         * collected while a request is still running.
         */
        private final Intent confirmed = new Intent();
        private WeakReference<MessageAuditUserProfileActivity> owner;
        private boolean pending;
        private String notice = "";
        private int errorCode;
        private CustomerServiceRepository.AuditSession session;
        private String endpoint;
        private boolean closed;

        /**
         * Session, endpoint and the seed of confirmed are captured only on the first attach, while
         * session is still null. A recreated activity only rebinds owner, so the scope stays the
         * one that was current when the page first opened.
         */
        void attach(MessageAuditUserProfileActivity activity) {
            if (session == null) {
                session = activity.repository.captureAuditSession();
                endpoint = Constants.getChatTokenUrl();
                confirmed.putExtras(activity.actionResult);
            }
            owner = new WeakReference<>(activity);
        }

        /**
         * closed is set in onCleared, so a cleared view model never applies results even if the
         * session is still valid.
         */
        boolean current() {
            return !closed && scopeCurrent();
        }

        /**
         * Out of scope when the audit session changed or the chat token URL now differs from the
         * one captured in attach. Results for another login or server are dropped.
         */
        boolean scopeCurrent() {
            return session != null && session.isCurrent()
                    && TextUtils.equals(endpoint, Constants.getChatTokenUrl());
        }

        /**
         * Pushes stored state into the live activity: it merges the results, re-renders the
         * buttons and shows the notice once, because the notice is cleared after display. A 401 or
         * 403 error closes the page. The same error code stays stored, so a later deliver, such as
         * the one in onResume, closes a recreated page too.
         */
        void deliver() {
            if (!current()) return;
            MessageAuditUserProfileActivity activity = owner == null ? null : owner.get();
            if (activity == null || activity.isDestroyed() || activity.isFinishing()) return;
            activity.applyMutationState();
            activity.renderActions();
            if (!TextUtils.isEmpty(notice)) { activity.feedback(notice); notice = ""; }
            if (errorCode == 401 || errorCode == 403) activity.finish();
        }

        /**
         * Ends the pending request and records the code. A blank server message is replaced by a
         * generic failure notice before delivering.
         */
        void failed(int code, String message) {
            if (!current()) return;
            pending = false; errorCode = code;
            notice = TextUtils.isEmpty(message) ? "操作失败，请稍后重试" : message;
            deliver();
        }

        /**
         * Runs when the owning activity finishes for good, not on rotation. The callbacks in
         * submitMark and submitPin still hold this object, so closing it stops them from reaching
         * an activity.
         */
        @Override protected void onCleared() { closed = true; owner = null; }
    }

    /**
     * Flattens a profile into extras; a null profile leaves every profile field unset and the mark
     * data unmarked. The marker list is sent as a JSON string, "[]" when absent.
     */
    public static Intent createIntent(Context context, CustomerServiceRepository.AuditProfile profile,
                                      String conversationID, boolean pinned, boolean conversationMarked,
                                      String userA, String userB) {
        Intent intent = new Intent(context, MessageAuditUserProfileActivity.class);
        if (profile != null) {
            intent.putExtra(EXTRA_USER_ID, profile.userID);
            intent.putExtra(EXTRA_ACCOUNT, profile.account);
            intent.putExtra(EXTRA_NAME, profile.nickname);
            intent.putExtra(EXTRA_FACE, profile.faceURL);
            intent.putExtra(EXTRA_PLATFORM, profile.platform);
            intent.putExtra(EXTRA_MODEL, profile.deviceModel);
            intent.putExtra(EXTRA_REGION, profile.region);
            intent.putExtra(EXTRA_GENDER, profile.gender);
            intent.putExtra(EXTRA_BIRTH, profile.birth);
            intent.putExtra(EXTRA_PHONE, profile.phoneNumber);
            intent.putExtra(EXTRA_LAST_IP, profile.lastIP);
            intent.putExtra(EXTRA_IP_REGION_LABEL, profile.loginIPRegionLabel());
            intent.putExtra(EXTRA_ONLINE, profile.online);
            intent.putExtra(EXTRA_LAST_SEEN, profile.lastSeenAt);
            intent.putExtra(EXTRA_OFFICIAL, profile.official);
        }
        intent.putExtra(EXTRA_CONVERSATION, conversationID);
        CustomerServiceRepository.Capabilities capabilities =
                CustomerServiceRepository.getInstance().capabilities.val();
        // When shared marks are not readable, profile.marked already is this reviewer's own flag.
        // Otherwise the own flag is found by looking for the current reviewer in profile.markers.
        boolean sharedVisible = capabilities != null
                && CustomerServiceRepository.getInstance().capabilities.val().canReadSharedAuditMarks();
        boolean markedByCurrent = profile != null && (!sharedVisible
                ? profile.marked : isMarkedByCurrentReviewer(profile));
        intent.putExtra(EXTRA_MARKED, markedByCurrent);
        intent.putExtra(EXTRA_SHARED_MARKED, profile != null && profile.marked);
        intent.putExtra(EXTRA_OTHER_MARKER_COUNT, profile == null ? 0 : countOtherMarkers(profile, markedByCurrent));
        intent.putExtra(EXTRA_MARKERS, JSON.toJSONString(profile == null || profile.markers == null
                ? new ArrayList<>() : profile.markers));
        intent.putExtra(EXTRA_CONVERSATION_MARKED, conversationMarked);
        intent.putExtra(EXTRA_PINNED, pinned);
        intent.putExtra(EXTRA_USER_A, userA);
        intent.putExtra(EXTRA_USER_B, userB);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view must exist before the findViewById calls below. Intent values are read
        // before restoreActionState so that saved instance state can override them.
        super.onCreate(savedInstanceState);
        configureStatusBar();
        setContentView(R.layout.activity_message_audit_user_profile);
        groupStore = new AuditGroupStore(this);
        root = findViewById(R.id.root);
        mark = findViewById(R.id.mark);
        group = findViewById(R.id.group);
        pin = findViewById(R.id.pin);
        blockUser = findViewById(R.id.blockUser);
        accountBlockStatus = findViewById(R.id.accountBlockStatus);
        loading = findViewById(R.id.loading);
        region = findViewById(R.id.region);
        markStatus = findViewById(R.id.markStatus);
        userID = value(getIntent().getStringExtra(EXTRA_USER_ID));
        conversationID = value(getIntent().getStringExtra(EXTRA_CONVERSATION));
        userA = value(getIntent().getStringExtra(EXTRA_USER_A));
        userB = value(getIntent().getStringExtra(EXTRA_USER_B));
        marked = getIntent().getBooleanExtra(EXTRA_MARKED, false);
        // If no shared flag was passed, the account counts as shared-marked exactly when this
        // reviewer marked it.
        sharedMarked = getIntent().getBooleanExtra(EXTRA_SHARED_MARKED, marked);
        otherMarkerCount = getIntent().getIntExtra(EXTRA_OTHER_MARKER_COUNT, 0);
        // A malformed markers extra falls back to an empty list instead of failing the page.
        try {
            List<CustomerServiceRepository.AuditMarker> parsed = JSON.parseArray(
                    value(getIntent().getStringExtra(EXTRA_MARKERS)),
                    CustomerServiceRepository.AuditMarker.class);
            if (parsed != null) markers = parsed;
        } catch (RuntimeException ignored) { markers = new ArrayList<>(); }
        pinned = getIntent().getBooleanExtra(EXTRA_PINNED, false);
        restoreActionState(savedInstanceState);
        // The view model is attached after restoreActionState, so on a fresh view model confirmed
        // is seeded from the restored result. On a surviving one, applyMutationState then
        // overrides the restored values with the newer confirmed ones.
        mutationState = new ViewModelProvider(this).get(ProfileMutationState.class);
        mutationState.attach(this); applyMutationState();
        bindProfile();
        findViewById(R.id.back).setOnClickListener(v -> finish());
        // The switch has already toggled itself on click. It is put back to the real state, so it
        // only changes after the confirmation dialog succeeds and the server answers.
        mark.setOnClickListener(v -> { mark.setChecked(marked); changeMark(); });
        findViewById(R.id.auditMarkTitle).setOnClickListener(v -> changeMark());
        group.setOnClickListener(v -> showGroupPicker());
        pin.setOnClickListener(v -> changePin());
        // The block controller must exist before the listeners and the capabilities observer below
        // reference it. renderActions comes last so the first render sees every controller.
        configureAccountBlock();
        configureContactPolicy(); bindAuditOwnerHistory();
        blockUser.setOnClickListener(v -> { if (!submitting) accountBlockController.click(); });
        accountBlockStatus.setOnClickListener(v -> {
            if (!submitting && !accountBlockController.busy()) accountBlockController.refresh();
        });
        repository.capabilities.observe(this, capabilities ->
                accountBlockController.permissionsChanged());
        renderActions();
        AuditPageVisibilityGuard.profile(this, conversationID, userID);
    }

    /**
     * Null on a first launch. Each value defaults to what onCreate read from the intent, and a
     * markers string that fails to parse keeps the current list.
     */
    private void restoreActionState(Bundle state) {
        if (state == null) return;
        marked = state.getBoolean("marked", marked);
        sharedMarked = state.getBoolean("shared_marked", sharedMarked);
        otherMarkerCount = state.getInt("other_marker_count", otherMarkerCount);
        pinned = state.getBoolean("pinned", pinned);
        try {
            List<CustomerServiceRepository.AuditMarker> saved = JSON.parseArray(
                    state.getString("markers"), CustomerServiceRepository.AuditMarker.class);
            if (saved != null) markers = saved;
        } catch (RuntimeException ignored) {}
        Intent savedResult = state.getParcelable(STATE_ACTION_RESULT);
        // The result is set again because a recreated activity starts with no result, and the
        // caller must still receive changes confirmed before recreation.
        if (savedResult != null) { actionResult = savedResult; setResult(RESULT_OK, savedResult); }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("marked", marked);
        outState.putBoolean("shared_marked", sharedMarked);
        outState.putInt("other_marker_count", otherMarkerCount);
        outState.putString("markers", JSON.toJSONString(markers));
        outState.putBoolean("pinned", pinned);
        // Saved only once some change was recorded, so restoreActionState finds no result when
        // nothing was confirmed.
        if (actionResult.getExtras() != null) outState.putParcelable(STATE_ACTION_RESULT, actionResult);
    }

    /**
     * Tags the result with this account and copies it into the view model, so applyMutationState
     * will not later overwrite block results with older confirmed extras.
     */
    private void publishActionResult() {
        actionResult.putExtra(RESULT_PROFILE_USER, userID);
        if (mutationState != null) mutationState.confirmed.putExtras(actionResult);
        setResult(RESULT_OK, actionResult);
    }

    private void applyMutationState() {
        // Skipped when the view model is closed or the session or endpoint changed, so results
        // from another scope never show up.
        if (mutationState == null || !mutationState.current()) return;
        actionResult.putExtras(mutationState.confirmed);
        submitting = mutationState.pending;
        // Mark fields are touched only after a mark result exists, so the intent's initial mark
        // data is kept until then. The count of other reviewers is rebuilt from the returned
        // marker list.
        if (actionResult.hasExtra(RESULT_MARKED)) {
            sharedMarked = actionResult.getBooleanExtra(RESULT_MARKED, sharedMarked);
            marked = actionResult.getBooleanExtra(RESULT_MARKED_BY_ME, marked);
            try { List<CustomerServiceRepository.AuditMarker> rows = JSON.parseArray(
                    actionResult.getStringExtra(RESULT_MARKERS), CustomerServiceRepository.AuditMarker.class);
                if (rows != null) markers = rows; } catch (RuntimeException ignored) {}
            otherMarkerCount = AuditMarkerFormatter.countOtherReviewers(markers, currentReviewerID());
        }
        pinned = actionResult.getBooleanExtra(RESULT_PINNED, pinned);
        if (actionResult.getExtras() != null) setResult(RESULT_OK, actionResult);
    }

    /**
     * Draws an opaque status bar in the surface colour. The light-status-bar flag gives dark icons
     * on the light theme and is cleared on the dark theme so the icons stay readable.
     */
    private void configureStatusBar() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.brand_surface));
        int flags = getWindow().getDecorView().getSystemUiVisibility();
        if (ThemeManager.isDark(this))
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        else
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    @Override protected void onResume() {
        super.onResume();
        // Closes the page when the extended repository is no longer current, for example after the
        // audit scope changed while the page was in the background.
        if (extendedRepository != null && !extendedRepository.current()) { finish(); return; }
        accountBlockController.resume();
        contactPageActive = true;
        // Only the resume is guarded by the null check; the history button is re-rendered on every
        // resume. deliver then shows any mark or pin outcome stored in the view model, such as one
        // confirmed during rotation.
        if (contactController != null) contactController.resume(); renderAuditOwnerClearButton();
        if (mutationState != null) mutationState.deliver();
    }

    @Override protected void onPause() {
        // contactPageActive gates the history clear button and the capability-driven reloads. An
        // open history confirmation is dismissed so it cannot be confirmed while the page is not
        // in front.
        accountBlockController.pause();
        contactPageActive = false;
        if (historyConfirmation != null) { historyConfirmation.dismiss(); historyConfirmation = null; }
        if (contactController != null) contactController.pause(); super.onPause();
    }

    private void configureAccountBlock() {
        // The session is captured once. Every block read and write is tied to it, and the gateway
        // reports the page as stale as soon as it stops being current.
        auditSession = repository.captureAuditSession();
        accountBlockController = new AuditAccountBlockController(
                new AuditAccountBlockController.Gateway() {
                    @Override public boolean current() {
                        return auditSession.isCurrent();
                    }

                    // blocked is the state being requested: blocking needs the block permission
                    // and unblocking needs the unblock permission. Missing capabilities deny both.
                    @Override public boolean allowed(boolean blocked) {
                        CustomerServiceRepository.Capabilities capabilities = repository.capabilities.val();
                        return capabilities != null && (blocked
                                ? capabilities.canBlockAuditUser()
                                : capabilities.canUnblockAuditUser());
                    }

                    @Override public void read(CustomerServiceRepository.Callback<AuditAccountBlock> callback) {
                        repository.getAuditAccountBlock(auditSession, userID, callback);
                    }

                    @Override public void write(boolean blocked, CustomerServiceRepository.Callback<AuditAccountBlock> callback) {
                        repository.changeAuditAccountBlock(auditSession, userID, blocked, callback);
                    }
                }, new AuditAccountBlockController.Listener() {
                    @Override public void render() {
                        renderActions();
                    }

                    @Override public void notice(String message) {
                        feedback(message);
                    }

                    @Override public void stateChanged(AuditAccountBlock block) {
                        // A null block state is encoded as an empty string so the caller can still
                        // tell that the block state was touched.
                        actionResult.putExtra(RESULT_BLOCK_USER, userID)
                                .putExtra(RESULT_BLOCK_STATE, block == null ? "" : block.asJson().toJSONString());
                        publishActionResult();
                    }

                    @Override public void dismissConfirmation() {
                        if (accountBlockDialog != null) accountBlockDialog.dismiss();
                        accountBlockDialog = null;
                    }

                    // The confirmation text changes when the reviewer is acting on their own
                    // account, using the captured session's isSelf check.
                    @Override public void confirm(boolean block, Runnable onConfirm, Runnable onCancel) {
                        String message = AuditAccountBlockController.confirmationMessage(
                                block, auditSession.isSelf(userID));
                        accountBlockDialog = AuditActionDialog.show(MessageAuditUserProfileActivity.this,
                                block ? "封禁此账号？" : "解除账号封禁？", message,
                                block ? "确认封禁" : "确认解封", block, onConfirm, onCancel);
                    }
                });
    }

    /**
     * The contact controller reads and writes the stranger-contact policy through the extended
     * repository. write passes the last known policy as expected, together with the new value.
     */
    private void configureContactPolicy() {
        extendedRepository = new AuditExtendedRepository(this);
        contactSwitch = findViewById(R.id.auditContactSwitch);
        contactStatus = findViewById(R.id.auditContactStatus);
        contactController = new AuditContactPolicyController(
                new AuditContactPolicyController.Gateway() {
                    // Requires a live extended repository and the manage permission. A null
                    // capabilities value denies.
                    @Override public boolean allowed() {
                        CustomerServiceRepository.Capabilities c = repository.capabilities.val();
                        return extendedRepository.current() && c != null && c.canManageAuditContactPolicy();
                    }

                    @Override public void read(AuditExtendedRepository.Callback<AuditExtendedPolicy.ContactPolicy> callback) {
                        extendedRepository.getContact(userID, callback);
                    }

                    @Override public void write(AuditExtendedPolicy.ContactPolicy expected, boolean blockStrangers,
                                                AuditExtendedRepository.Callback<AuditExtendedPolicy.ContactPolicy> callback) {
                        extendedRepository.setContact(expected, blockStrangers, callback);
                    }
                }, new AuditContactPolicyController.View() {
            @Override public void render() { renderContactPolicy(); }
            @Override public void notice(String message) { feedback(message); }
            @Override public void dismiss() { if (contactDialog != null) contactDialog.dismiss(); contactDialog = null; }
            @Override public void confirm(boolean block, Runnable onConfirm) {
                contactDialog = AuditActionDialog.show(MessageAuditUserProfileActivity.this,
                        block ? "阻止陌生人联系？" : "允许陌生人联系？",
                        block ? "普通陌生人发来的私聊、好友申请和新通话将被静默拦截，发送方不会收到拦截提示，此用户不会收到提醒。已有好友和有效客服账号豁免本项限制；搜索、其他隐私和黑名单设置不变。"
                                : "允许后续新的陌生人联系。之前已拦截的内容不会补发，其他隐私、好友和黑名单设置保持不变。",
                        block ? "确认阻止" : "确认允许", block, onConfirm);
            }
        });
        // Re-rendering first resets the switch's own toggle to the controller's state. The click
        // is forwarded only when no mark or pin request is running.
        contactSwitch.setOnClickListener(v -> { renderContactPolicy(); if (!submitting) contactController.click(); });
        // Info dialog whose cancel button is hidden, so the single button only closes it.
        findViewById(R.id.auditContactTitle).setOnClickListener(v -> (contactDialog = AuditActionDialog.show(
                MessageAuditUserProfileActivity.this, "陌生人联系设置",
                "限制普通非好友添加、私聊和发起新通话。已有好友和有效客服账号仅豁免此限制；其他隐私与黑名单设置仍有效，不改变搜索设置。",
                "知道了", false, () -> {})).findViewById(R.id.cancel).setVisibility(View.GONE));
        // Tapping the status line re-reads the policy through resume, unless a mark or pin is in
        // flight.
        contactStatus.setOnClickListener(v -> { if (!submitting) contactController.resume(); });
        // A capability change restarts the contact controller while the page is in front, so it
        // reloads under the new permissions. Both sections are then re-rendered in either case.
        repository.capabilities.observe(this, c -> { if (contactPageActive) { contactController.pause(); contactController.resume(); } renderContactPolicy(); renderAuditOwnerClearButton(); });
        renderContactPolicy();
    }

    private void renderContactPolicy() {
        if (contactSwitch == null || contactController == null) return;
        CustomerServiceRepository.Capabilities c = repository.capabilities.val();
        // The container is hidden without permission. The controller state decides whether the
        // switch shows as loaded, blocking or busy, and it is actionable only when the controller
        // allows it and no mark or pin is running.
        boolean allowed = c != null && c.canManageAuditContactPolicy();
        findViewById(R.id.auditContactContainer).setVisibility(allowed ? View.VISIBLE : View.GONE);
        AuditExtendedPolicy.ContactPolicy policy = contactController.state();
        AuditExtensionUi.contact(findViewById(R.id.auditContactContainer), policy != null,
                policy != null && policy.blockStrangers, contactController.busy(), !submitting && contactController.canAct());
    }

    /** Wires the server-side history clear for this account in the audited conversation. */
    private void bindAuditOwnerHistory() {
        historySection = findViewById(R.id.auditHistorySection);
        historySection.findViewById(R.id.auditHistoryClear).setOnClickListener(v -> confirmAuditOwnerClear());
        renderAuditOwnerClearButton();
    }

    /**
     * Falls back to the user ID when no nickname was passed.
     */
    private String historyOwnerName() {
        String name = value(getIntent().getStringExtra(EXTRA_NAME));
        return TextUtils.isEmpty(name) ? userID : name;
    }

    /**
     * The other side of the audited pair. With userA "u1", userB "u2" and userID "u1" this returns
     * "u2"; if userID matches neither, it returns userA.
     */
    private String historyPeerID() { return TextUtils.equals(userID, userA) ? userB : userA; }

    private String historyPeerName() {
        String name = value(getIntent().getStringExtra(EXTRA_PEER_NAME));
        return TextUtils.isEmpty(name) ? historyPeerID() : name;
    }

    /**
     * Clearing needs a live repository, the permission, a conversation, two distinct non-empty
     * parties, and this account being one of them. Any missing value hides the history section.
     */
    private boolean canClearAuditOwner() {
        CustomerServiceRepository.Capabilities c = repository.capabilities.val();
        return extendedRepository != null && extendedRepository.current() && c != null
                && c.canClearAuditOwnerHistory() && !TextUtils.isEmpty(conversationID)
                && !TextUtils.isEmpty(userA) && !TextUtils.isEmpty(userB)
                && !TextUtils.equals(userA, userB)
                && (TextUtils.equals(userID, userA) || TextUtils.equals(userID, userB));
    }

    /**
     * The pending-operation key is scoped by conversation and account, so each pair keeps its own
     * record of an unfinished clear.
     */
    private String historyOperationKey() { return extendedRepository.key("clear", conversationID, userID); }

    private void renderAuditOwnerClearButton() {
        if (historySection == null) return;
        boolean visible = canClearAuditOwner(); historySection.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) return;
        boolean pending; boolean blocked = false;
        // If the pending record cannot be read, the button is disabled and the message advises
        // against clearing twice, since it is unknown whether an earlier clear is still open.
        try { pending = extendedRepository.pending.pending(historyOperationKey()) != null; }
        catch (RuntimeException error) { pending = false; blocked = true; historyResult = "原操作记录无法读取，请勿重复清空"; }
        AuditExtensionUi.history(historySection, historyOwnerName(), historyPeerName(),
                pending, historyClearing, historyResult);
        historySection.findViewById(R.id.auditHistoryClear).setEnabled(!blocked && !historyClearing && !submitting && contactPageActive);
    }

    /**
     * A pending record for the key turns the dialog into a replay that continues the earlier
     * clear. Otherwise it asks to confirm a new one.
     */
    private void confirmAuditOwnerClear() {
        if (!canClearAuditOwner() || !contactPageActive || historyClearing || submitting) return;
        final String key = historyOperationKey();
        JSONObject pendingOperation;
        try { pendingOperation = extendedRepository.pending.pending(key); }
        catch (RuntimeException error) { feedback(error.getMessage()); return; }
        boolean replay = pendingOperation != null;
        String message = "账号："+historyOwnerName()+"（ID："+userID+"）\n另一方："
                +historyPeerName()+"（ID："+historyPeerID()+"）";
        historyConfirmation = AuditActionDialog.show(this, replay ? "核对上次清空结果" : "清空此账号的历史记录？",
                AuditExtensionUi.historyConfirmation(message, replay),
                replay ? "继续原清空操作" : "确认清空", true, () -> {
            // Checked again on confirm, because permissions, page state or another clear may have
            // changed while the dialog was open.
            if (!canClearAuditOwner() || !contactPageActive || historyClearing) return;
            JSONObject body;
            // prepare receives a client ID and builds the body from the conversation, both parties
            // and this account. The callback later reads that ID back from the body's
            // clientRequestID field.
            try { body = extendedRepository.pending.prepare(key, clientID -> AuditExtendedPolicy.clearBody(
                    conversationID, userA, userB, userID, clientID)); }
            catch (RuntimeException error) { feedback(error.getMessage()); return; }
            historyClearing = true; historyResult = ""; renderAuditOwnerClearButton();
            extendedRepository.clearOwner(body, new AuditExtendedRepository.Callback<JSONObject>() {
                @Override public void success(JSONObject data) {
                    // The completion is recorded and historyClearing is reset even when the page
                    // is closing. The pending record is then settled whether or not the UI is
                    // still there.
                    try { extendedRepository.pending.completed(key, body.getString("clientRequestID"));
                    } catch (RuntimeException error) { historyResult = error.getMessage(); }
                    historyClearing = false;
                    if (isFinishing() || isDestroyed()) return;
                    if (TextUtils.isEmpty(historyResult)) historyResult = "清空已生效，等待各设备同步"; renderAuditOwnerClearButton();
                }
                @Override public void failure(int code, String message) {
                    historyClearing = false;
                    if (isFinishing() || isDestroyed()) return;
                    // A blank server message gets a generic failure text. It is both shown as a
                    // notice and kept in the section.
                    historyResult = TextUtils.isEmpty(message) ? "清空失败，请稍后重试" : message;
                    feedback(historyResult); renderAuditOwnerClearButton();
                }
            });
        });
    }

    @Override protected void onDestroy() {
        // Only drops the reference when it still points at this instance, so a newer activity that
        // already attached is not disconnected.
        if (mutationState != null && mutationState.owner != null && mutationState.owner.get() == this) mutationState.owner = null;
        if (contactController != null) contactController.pause();
        if (extendedRepository != null) extendedRepository.close();
        super.onDestroy();
    }

    /**
     * Fills the read-only profile fields. Empty strings become a "not provided" label, gender 1
     * and 2 map to the two named values, and anything else also reads as not provided.
     */
    private void bindProfile() {
        String name = value(getIntent().getStringExtra(EXTRA_NAME));
        if (TextUtils.isEmpty(name)) name = userID;
        AvatarImage avatar = findViewById(R.id.avatar);
        avatar.setCircle(true);
        avatar.load(value(getIntent().getStringExtra(EXTRA_FACE)), name);
        ((TextView) findViewById(R.id.name)).setText(name);
        TextView id = findViewById(R.id.idValue);
        id.setText("ID："+userID+"  ·  点击复制");
        id.setOnClickListener(v -> copyUserID());
        String account = value(getIntent().getStringExtra(EXTRA_ACCOUNT));
        ((TextView) findViewById(R.id.account)).setText("账号：" + (TextUtils.isEmpty(account) ? "未提供" : account));
        String platform = value(getIntent().getStringExtra(EXTRA_PLATFORM));
        ((TextView) findViewById(R.id.platform)).setText("平台：" + fallback(normalizePlatform(platform)));
        String model = value(getIntent().getStringExtra(EXTRA_MODEL));
        ((TextView) findViewById(R.id.model)).setText("机型：" + fallback(model));
        String registrationRegion = value(getIntent().getStringExtra(EXTRA_REGION));
        String lastIP = value(getIntent().getStringExtra(EXTRA_LAST_IP));
        region.setText(getString(R.string.customer_region) + "：" + fallback(registrationRegion));
        bindCopyField(R.id.lastIP, "最近登录 IP", lastIP);
        String lastIPRegion = value(getIntent().getStringExtra(EXTRA_IP_REGION_LABEL));
        ((TextView) findViewById(R.id.lastIPRegion)).setText("登录 IP 归属地："
                + (TextUtils.isEmpty(lastIPRegion) ? "地区未知" : lastIPRegion));
        int gender = getIntent().getIntExtra(EXTRA_GENDER, 0);
        ((TextView) findViewById(R.id.gender)).setText("性别：" + (gender == 1 ? "男" : (gender == 2 ? "女" : "未提供")));
        ((TextView) findViewById(R.id.birthday)).setText("生日：" + formatBirth(getIntent().getLongExtra(EXTRA_BIRTH, 0)));
        bindCopyField(R.id.phone, "手机号", value(getIntent().getStringExtra(EXTRA_PHONE)));
        // The presence controller is created once and updates the status line through its
        // callback. A null snapshot means unavailable, and the last offline time is shown only
        // when it is positive.
        if (presence == null) presence = new AuditPresenceController(this);
        TextView status = findViewById(R.id.lastSeen);
        presence.bind(status, userID, snapshot -> status.setText("状态：" + (snapshot == null ? "暂不可用"
                : snapshot.online ? "在线"
                : snapshot.lastSeenAt > 0 ? "离线 · 最近离线记录 " + formatDateTime(snapshot.lastSeenAt) : "离线")));
        findViewById(R.id.official).setVisibility(getIntent().getBooleanExtra(EXTRA_OFFICIAL, false)
                ? View.VISIBLE : View.GONE);
    }

    /**
     * Rebuilds every action from the current capabilities and state. A null capabilities value
     * hides mark, pin and block.
     */
    private void renderActions() {
        CustomerServiceRepository.Capabilities capabilities = repository.capabilities.val();
        boolean markAllowed = capabilities != null
                && capabilities.hasScope("message_audit.mark");
        boolean pinAllowed = capabilities != null
                && capabilities.hasScope("message_audit.pin");
        findViewById(R.id.auditMarkContainer).setVisibility(markAllowed ? View.VISIBLE : View.GONE);
        mark.setChecked(marked);
        // The last argument means someone else marked the account. It is true for any other
        // marker, or when the shared flag is set without this reviewer's own mark. For example
        // sharedMarked true, marked false and a count of 0 still passes true.
        markStatus.setText(AuditMarkerFormatter.userMarkLabel(markers, currentReviewerID(),
                marked, otherMarkerCount > 0 || sharedMarked && !marked));
        markStatus.setVisibility(TextUtils.isEmpty(markStatus.getText()) ? View.GONE : View.VISIBLE);
        // Grouping and pinning are offered only after this reviewer has marked the account, and
        // pinning also needs a conversation.
        group.setVisibility(markAllowed && marked ? View.VISIBLE : View.GONE);
        AuditGroupStore.Group current = groupStore.groupForUser(userID);
        group.setText(current == null ? "移动到审核分组" : "所属分组：" + current.name);
        pin.setVisibility(pinAllowed && marked && !TextUtils.isEmpty(conversationID) ? View.VISIBLE : View.GONE);
        pin.setText(pinned ? "取消置顶此审核会话" : "置顶此审核会话");
        AuditAccountBlock block = accountBlockController == null ? null : accountBlockController.state();
        // The block button appears only once the block state is loaded, and only with permission
        // for the opposite action. A blocked account needs the unblock permission.
        boolean allowed = block != null && capabilities != null && auditSession.isCurrent() && (block.blocked
                ? capabilities.canUnblockAuditUser() : capabilities.canBlockAuditUser());
        blockUser.setVisibility(allowed && !TextUtils.isEmpty(userID) ? View.VISIBLE : View.GONE);
        blockUser.setText(block != null && block.blocked ? "解除封禁" : "封禁用户");
        // Before the state loads, the status shows the controller's problem text or a checking
        // message. Once loaded, the reason, operator and time are appended only when the account
        // is blocked.
        if (block == null) {
            String problem = accountBlockController == null ? "" : accountBlockController.problem();
            accountBlockStatus.setText(TextUtils.isEmpty(problem) ? "正在核对账号封禁状态…" : problem);
        } else {
            String status = (block.blocked
                    ? "账号：" + getString(R.string.customer_permanently_blocked_short) : "账号：未封禁")
                    + (block.blocked && !TextUtils.isEmpty(block.reason)
                    ? "\n原因：" + block.reason : "")
                    + (block.blocked && !TextUtils.isEmpty(block.operatorUserID)
                    ? "\n操作人ID：" + block.operatorUserID : "")
                    + (block.blocked && block.blockedAt > 0
                    ? "\n封禁时间：" + formatDateTime(block.blockedAt) : "");
            accountBlockStatus.setText(getString(R.string.audit_account_block_status_refresh, status));
        }
        // Actions unlock only when no mark or pin request is running and the block controller is
        // idle.
        setEnabled(!submitting && (accountBlockController == null || !accountBlockController.busy()));
    }

    private void changeMark() {
        if (submitting) return;
        // The target is the opposite of the current mark. The request is sent only after the
        // dialog is confirmed.
        boolean target = !marked;
        AuditActionDialog.show(this, target ? "标记该用户？" : "取消标记？", target
                        ? "标记后可将用户加入审核分组，并置顶与该用户相关的审核会话。"
                        : "取消后会同时将该用户移出本地审核分组。",
                target ? "确认标记" : "取消标记", marked, () -> submitMark(target));
    }

    private void submitMark(boolean target) {
        // Only one mark or pin request may be pending at a time, and only while the view model is
        // in scope.
        if (mutationState == null || !mutationState.current() || mutationState.pending) return;
        beginSubmit(); mutationState.pending = true;
        // The account, group store, previous markers and view model are captured now, so the
        // callback works with the values from submission time.
        final String id = userID; final AuditGroupStore groups = groupStore;
        final boolean previousOtherMarkers = otherMarkerCount > 0;
        final List<CustomerServiceRepository.AuditMarker> previousMarkers = new ArrayList<>(markers);
        final ProfileMutationState state = mutationState;
        repository.setAuditMark(id, target, new CustomerServiceRepository.Callback<CustomerServiceRepository.AuditMark>() {
            @Override public void onSuccess(CustomerServiceRepository.AuditMark data) {
                // Only scope is checked here, not closed, so confirmed still records the result
                // after the view model was cleared. deliver then does nothing.
                if (!state.scopeCurrent()) return;
                if (!target) groups.removeUser(id);
                state.pending = false;
                // With no data from the server, the own flag is the target. The shared flag is the
                // target or an earlier marker by someone else, and the previous marker list is
                // kept. Unmarking with no other markers gives shared false.
                state.confirmed.putExtra(RESULT_PROFILE_USER, id)
                        .putExtra(RESULT_MARKED_BY_ME, data == null ? target : data.markedByMe)
                        .putExtra(RESULT_MARKED, data == null
                                ? target || previousOtherMarkers : data.sharedMarked)
                        .putExtra(RESULT_MARKERS, JSON.toJSONString(data == null || data.markers == null
                                ? previousMarkers : data.markers));
                state.notice = target ? "已标记用户" : "已取消标记"; state.deliver();
            }

            @Override public void onError(int code, String message) { state.failed(code, message); }
        });
    }

    private void changePin() {
        if (submitting || TextUtils.isEmpty(conversationID)) return;
        boolean target = !pinned;
        AuditActionDialog.show(this, target ? "置顶此审核会话？" : "取消置顶？", target
                        ? "置顶后，该会话会排在消息审核列表的最前面。"
                        : "取消后，该会话将恢复按最新消息时间排序。",
                target ? "确认置顶" : "取消置顶", pinned, () -> submitPin(target));
    }

    /**
     * Guarded like submitMark. The conversation ID is captured at submission, and the result is
     * stored only while the view model is current and not closed.
     */
    private void submitPin(boolean target) {
        if (mutationState == null || !mutationState.current() || mutationState.pending) return;
        beginSubmit(); mutationState.pending = true;
        final String id = userID; final String conversation = conversationID;
        final ProfileMutationState state = mutationState;
        repository.setAuditPin(id, conversation, target, new CustomerServiceRepository.Callback<Boolean>() {
            @Override public void onSuccess(Boolean data) {
                if (!state.current()) return;
                state.pending = false;
                state.confirmed.putExtra(RESULT_PROFILE_USER, id).putExtra(RESULT_PINNED, target);
                state.notice = target ? "审核会话已置顶" : "已取消置顶"; state.deliver();
            }

            @Override public void onError(int code, String message) { state.failed(code, message); }
        });
    }

    private void copyUserID() { copyValue("用户ID", userID); }

    /**
     * The value is trimmed. An empty value shows "not provided", has no click handler, and gets no
     * copy hint in the text or content description.
     */
    private void bindCopyField(int viewId, String label, String rawValue) {
        TextView view = findViewById(viewId);
        String value = value(rawValue).trim();
        String text = value.isEmpty() ? "未提供" : value;
        view.setText(label + "：" + text + (value.isEmpty() ? "" : "  ·  点击复制"));
        view.setOnClickListener(value.isEmpty() ? null : v -> copyValue(label, value));
        view.setContentDescription(label + "：" + text + (value.isEmpty() ? "" : "，点击复制"));
    }

    /**
     * The clip is flagged with EXTRA_IS_SENSITIVE so the platform can hide its content in
     * clipboard previews. Empty values are not copied.
     */
    private void copyValue(String label, String value) {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager != null && !TextUtils.isEmpty(value)) {
            ClipData clipData = ClipData.newPlainText(label, value);
            PersistableBundle extra = new PersistableBundle();
            extra.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
            clipData.getDescription().setExtras(extra);
            clipboardManager.setPrimaryClip(clipData);
            feedback(label + "已复制");
        }
    }

    /**
     * The picker is only available for marked accounts and outside a submit.
     */
    private void showGroupPicker() {
        if (!marked || submitting) return;
        Dialog dialog = new Dialog(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_audit_group_picker, null);
        dialog.setContentView(dialogView);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        LinearLayout list = dialogView.findViewById(R.id.groupList);
        renderGroupChoices(dialog, list);
        EditText name = dialogView.findViewById(R.id.groupName);
        // A null group from create is treated as a rejected name and shown as an error on the
        // field. A new group immediately takes the account.
        dialogView.findViewById(R.id.createGroup).setOnClickListener(v -> {
            AuditGroupStore.Group group = groupStore.create(name.getText().toString());
            if (group == null) { name.setError("请输入分组名称"); return; }
            groupStore.moveUser(userID, group.id);
            dialog.dismiss(); renderActions(); feedback("已移动到“" + group.name + "”");
        });
        dialogView.findViewById(R.id.cancel).setOnClickListener(v -> dialog.dismiss());
        // The width is set once the dialog is shown. For example 1080 px × 0.88 = 950.4, which the
        // int cast cuts to 950.
        dialog.setOnShowListener(d -> {
            Window w = dialog.getWindow();
            if (w != null) w.setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.88f),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        });
        dialog.show();
    }

    /**
     * The list is cleared and rebuilt. The first chip stands for no group, followed by one chip
     * per stored group.
     */
    private void renderGroupChoices(Dialog dialog, LinearLayout list) {
        list.removeAllViews();
        addGroupChoice(dialog, list, null, "未分组");
        for (AuditGroupStore.Group item : groupStore.groups()) addGroupChoice(dialog, list, item.id, item.name);
    }

    /**
     * A null groupId is the no-group chip. It is selected when the account has no group, and
     * picking it moves the account to the empty group ID.
     */
    private void addGroupChoice(Dialog dialog, LinearLayout list, String groupId, String label) {
        TextView chip = (TextView) LayoutInflater.from(this)
                .inflate(R.layout.item_audit_group_chip, list, false);
        // Each chip is 42 dp high with an 8 dp gap. At density 2.75, dp(42) rounds 115.5 to 116
        // px.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(42));
        params.bottomMargin = dp(8); chip.setLayoutParams(params);
        AuditGroupStore.Group current = groupStore.groupForUser(userID);
        chip.setSelected(current == null ? groupId == null : TextUtils.equals(current.id, groupId));
        chip.setText((chip.isSelected() ? "✓  " : "") + label);
        chip.setOnClickListener(v -> {
            groupStore.moveUser(userID, groupId == null ? "" : groupId);
            dialog.dismiss(); renderActions();
            feedback(groupId == null ? "已移出审核分组" : "已移动到“" + label + "”");
        });
        list.addView(chip);
    }

    private void beginSubmit() {
        submitting = true; loading.setVisibility(View.VISIBLE); setEnabled(false);
    }

    /**
     * The block button also needs the controller's canAct. The contact and history sections are
     * re-rendered so they pick up the new submitting flag. Disabled controls are dimmed to 0.62
     * alpha, and the block button to 0.55.
     */
    private void setEnabled(boolean enabled) {
        loading.setVisibility(enabled ? View.GONE : View.VISIBLE);
        mark.setEnabled(enabled);
        findViewById(R.id.auditMarkTitle).setEnabled(enabled);
        group.setEnabled(enabled);
        pin.setEnabled(enabled);
        blockUser.setEnabled(enabled && accountBlockController != null && accountBlockController.canAct());
        renderContactPolicy(); renderAuditOwnerClearButton();
        mark.setAlpha(enabled ? 1f : .62f);
        group.setAlpha(enabled ? 1f : .62f);
        pin.setAlpha(enabled ? 1f : .62f);
        blockUser.setAlpha(blockUser.isEnabled() ? 1f : .55f);
    }

    private void feedback(String message) {
        AppNotice.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static String value(String value) { return value == null ? "" : value; }

    private static boolean isMarkedByCurrentReviewer(CustomerServiceRepository.AuditProfile profile) {
        return profile != null && AuditMarkerFormatter.isMarkedByCurrentReviewer(
                profile.markers, currentReviewerID());
    }

    /**
     * If the marker list names no other reviewer, but the profile is marked and not by this
     * reviewer, it reports 1, so another reviewer's mark is still shown.
     */
    private static int countOtherMarkers(CustomerServiceRepository.AuditProfile profile, boolean markedByMe) {
        if (profile == null) return 0;
        int count = AuditMarkerFormatter.countOtherReviewers(profile.markers, currentReviewerID());
        return count == 0 && profile.marked && !markedByMe ? 1 : count;
    }

    /**
     * Empty when no one is logged in, so no marker matches the current reviewer.
     */
    private static String currentReviewerID() {
        return BaseApp.inst().loginCertificate == null ? ""
                : value(BaseApp.inst().loginCertificate.userID);
    }

    private static String fallback(String value) {
        return TextUtils.isEmpty(value) ? "未提供" : value;
    }

    /**
     * Numeric platform codes 1 to 5 become names. An empty value or "0" becomes empty, which
     * fallback turns into "not provided". Any other value passes through unchanged.
     */
    private static String normalizePlatform(String value) {
        String raw = value(value).trim();
        if (TextUtils.isEmpty(raw) || "0".equals(raw)) return "";
        if ("1".equals(raw)) return "iOS";
        if ("2".equals(raw)) return "Android";
        if ("3".equals(raw)) return "Windows";
        if ("4".equals(raw)) return "macOS";
        if ("5".equals(raw)) return "Web";
        return raw;
    }

    /**
     * Values under 1e11 are taken as seconds. For example 946684800 becomes 946684800000 ms, while
     * 1700000000000 is already milliseconds and is kept. Zero or negative means no birth date.
     */
    private static String formatBirth(long value) {
        if (value <= 0) return "未提供";
        long millis = value < 100000000000L ? value * 1000L : value;
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Uses the same seconds-or-milliseconds rule without a zero guard. Callers only pass positive
     * times.
     */
    private static String formatDateTime(long value) {
        long millis = value < 100000000000L ? value * 1000L : value;
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(millis));
    }
}
