/*
 * Shows the stored call records from the Realm database, newest first, as a swipeable list that
 * can be narrowed to missed calls only. Each refresh waits for the account recovery coordinator,
 * then copies every CallHistory row into allItems, and applyFilter builds the visible list from
 * that snapshot. That list drops items the history clear manager rejects and, on the missed tab,
 * every call that is not missed. Swiping a row or pressing the clear action asks for confirmation,
 * then deletes by id in an async Realm transaction whose success and error callbacks both refresh
 * the list. Tapping a row starts a call to that record's user.
 */
package io.openim.android.demo.ui.user;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;

import io.openim.android.demo.R;
import io.openim.android.demo.databinding.ActivityCallHistoryActicityBinding;
import io.openim.android.demo.databinding.ItemCallHistoryBinding;
import io.openim.android.ouicore.adapter.RecyclerViewAdapter;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.CallHistory;
import io.openim.android.ouicore.im.AccountRecoveryCoordinator;
import io.openim.android.ouicore.im.HistoryClearManager;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.services.CallingService;
import io.openim.android.ouicore.utils.DisplayScaleManager;
import io.openim.android.ouicore.utils.LanguageUtil;
import io.openim.android.ouicore.utils.ThemeManager;
import io.openim.android.ouicore.widget.AppNotice;
import io.openim.android.ouicore.widget.CommonDialog;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CallHistoryActivity extends AppCompatActivity implements HistoryClearManager.Listener {

    private ActivityCallHistoryActicityBinding view;
    private final CallHistoryAdapter adapter = new CallHistoryAdapter();
    /**
     * Unfiltered, detached copies of every stored record, rebuilt on each refresh; switching tabs
     * refilters this list without querying Realm again.
     */
    private final List<CallHistory> allItems = new ArrayList<>();
    /**
     * Tab state read by updateTabState and applyFilter: false shows all calls, true shows only
     * calls for which isMissedCall holds.
     */
    private boolean showMissedOnly = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The theme wrapper is innermost, the display-scale wrapper sits around it, and the locale
        // context is built last from the result.
        super.attachBaseContext(LanguageUtil.getNewLocalContext(DisplayScaleManager.wrap(
                ThemeManager.wrap(newBase)
        )));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = ActivityCallHistoryActicityBinding.inflate(getLayoutInflater());
        setContentView(view.getRoot());

        configureStatusBar();

        initView();
        listener();
        // Registered before the first refresh so any clear reported after creation triggers a
        // reload; it is removed again in onDestroy.
        HistoryClearManager.getInstance().addListener(this);
        refreshList();
    }

    private void configureStatusBar() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.brand_surface));

        int flags = getWindow().getDecorView().getSystemUiVisibility();
        if (ThemeManager.isDark(this)) {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume so deletions or new calls made elsewhere appear; on first launch
        // this runs right after the refresh in onCreate.
        refreshList();
    }

    private void initView() {
        view.content.setLayoutManager(new LinearLayoutManager(this));
        view.content.setAdapter(adapter);

        // No drag directions and onMove returning false leave swipe as the only gesture; a swipe
        // to either side starts a delete.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0,
                ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                int position = viewHolder.getBindingAdapterPosition();
                // The holder's position can be stale or missing if the list was replaced
                // mid-swipe; then all rows are redrawn so the swiped row comes back and nothing is
                // deleted.
                if (position == RecyclerView.NO_POSITION || position >= adapter.items.size()) {
                    RecyclerViewAdapter.notifyAllItemsChanged(adapter);
                    return;
                }

                CallHistory callHistory = adapter.items.get(position);

                // The record is captured before the dialog opens, so confirming deletes that
                // record even if the list changes; cancelling redraws the row at its position so
                // it slides back in.
                showConfirm(getString(io.openim.android.ouicore.R.string.delete_tips),
                        () -> deleteSingle(callHistory),
                        () -> adapter.notifyItemChanged(position));
            }
        });
        itemTouchHelper.attachToRecyclerView(view.content);

        updateTabState();
    }

    private void listener() {
        findViewById(R.id.back).setOnClickListener(this::toBack);
        view.action.setText(io.openim.android.ouicore.R.string.clear_null);
        view.action.setOnClickListener(v -> {
            // With nothing shown, no dialog appears; confirming deletes only the rows currently
            // shown, so on the missed tab only missed calls are removed.
            if (adapter.getItemCount() == 0) return;

            showConfirm(getString(io.openim.android.ouicore.R.string.clear_msg_sure), this::clearDisplayedRecords, null);
        });

        view.allCall.setOnClickListener(v -> {
            // Tapping the tab that is already active does nothing; otherwise tab visuals and the
            // list are updated from the existing snapshot.
            if (!showMissedOnly) return;

            showMissedOnly = false;
            updateTabState();
            applyFilter();
        });

        view.ontAnswerCall.setOnClickListener(v -> {
            if (showMissedOnly) return;

            showMissedOnly = true;
            updateTabState();
            applyFilter();
        });
    }

    @Override
    protected void onDestroy() {
        HistoryClearManager.getInstance().removeListener(this);
        AccountRecoveryCoordinator.getInstance().cancelDisplay(this);
        super.onDestroy();
    }

    @Override
    public void onHistoryClearsChanged(Set<String> historyKeys) {
        // Callbacks that arrive while the activity is closing are ignored; the key set is not
        // used, and the whole list is reloaded instead.
        if (isFinishing() || isDestroyed()) return;
        refreshList();
    }

    private void refreshList() {
        // The query runs only when the coordinator calls back, which may be later, so the
        // finishing check is repeated inside the callback.
        AccountRecoveryCoordinator.getInstance().beforeDisplay(this, () -> {
            if (isFinishing() || isDestroyed()) return;
            refreshRecoveredList();
        });
    }

    private void refreshRecoveredList() {
        // copyFromRealm turns the results into unmanaged copies, so allItems does not change live
        // when rows are deleted later.
        RealmResults<CallHistory> results = BaseApp.inst().realm.where(CallHistory.class)
                .sort("date", Sort.DESCENDING)
                .findAll();

        allItems.clear();
        if (results != null) {
            allItems.addAll(BaseApp.inst().realm.copyFromRealm(results));
        }

        applyFilter();
    }

    private void applyFilter() {
        List<CallHistory> filtered = new ArrayList<>();
        for (CallHistory item : allItems) {
            if (item == null) continue;
            // Records the history clear manager does not keep stay hidden even though they are
            // still in the database.
            if (!HistoryClearManager.getInstance().shouldKeep(item)) continue;
            if (showMissedOnly && !isMissedCall(item)) continue;
            filtered.add(item);
        }

        adapter.setItems(filtered);
        // An empty result shows the empty text and hides the clear action; any items show the
        // action and hide the text.
        view.emptyText.setVisibility(filtered.isEmpty() ? View.VISIBLE : View.GONE);
        view.action.setVisibility(filtered.isEmpty() ? View.GONE : View.VISIBLE);
        view.action.setAlpha(filtered.isEmpty() ? 0.5f : 1f);
    }

    private void updateTabState() {
        view.allCallBg.setVisibility(showMissedOnly ? View.GONE : View.VISIBLE);
        view.ontAnswerCallBg.setVisibility(showMissedOnly ? View.VISIBLE : View.GONE);
        view.allCall.setAlpha(showMissedOnly ? 0.55f : 1f);
        view.ontAnswerCall.setAlpha(showMissedOnly ? 1f : 0.55f);
    }

    /**
     * Missed means incoming, not successful, and a failed state other than 3; an incoming failed
     * call with state 3 counts as not missed and shows in the shallow color.
     */
    private boolean isMissedCall(CallHistory item) {
        return item != null
                && item.isIncomingCall()
                && !item.isSuccess()
                && item.getFailedState() != 3;
    }

    public void toBack(View view) {
        finish();
    }

    private void redial(CallHistory callHistory) {
        // Records without a user id are ignored; the calling service is looked up through its
        // ARouter path only after voice-call permissions are granted, and the call is placed to
        // that single user.
        if (callHistory == null || TextUtils.isEmpty(callHistory.getUserID())) return;
        IMUtil.requestVoiceCallPermissions(this, () -> {
            CallingService service = (CallingService) ARouter.getInstance()
                    .build("/CallingService/CallingServiceImp")
                    .navigation();
            if (service == null) return;
            List<String> memberIds = new ArrayList<>();
            memberIds.add(callHistory.getUserID());
            service.call(IMUtil.buildSignalingInfo(false, memberIds));
        });
    }

    private void deleteSingle(CallHistory callHistory) {
        // A record without an id cannot be matched, so the list is only reloaded, which also
        // restores the swiped row.
        if (callHistory == null || TextUtils.isEmpty(callHistory.getId())) {
            refreshList();
            return;
        }

        // Deletes every row with that id on Realm's background thread; both callbacks reload, so
        // the row either disappears or returns, and on error the message is also shown.
        BaseApp.inst().realm.executeTransactionAsync(realm -> {
            RealmResults<CallHistory> results = realm.where(CallHistory.class)
                    .equalTo("id", callHistory.getId())
                    .findAll();
            if (results != null) {
                results.deleteAllFromRealm();
            }
        }, this::refreshList, error -> {
            refreshList();
            AppNotice.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
        });
    }

    private void clearDisplayedRecords() {
        List<String> ids = new ArrayList<>();
        // Ids come from a copy of the displayed list; items without an id are skipped.
        for (CallHistory item : new ArrayList<>(adapter.items)) {
            if (item != null && !TextUtils.isEmpty(item.getId())) {
                ids.add(item.getId());
            }
        }

        // If no shown item has an id, nothing is deleted and the list is just reloaded.
        if (ids.isEmpty()) {
            refreshList();
            return;
        }

        String[] idArray = ids.toArray(new String[0]);
        BaseApp.inst().realm.executeTransactionAsync(realm -> {
            // All matched ids are deleted in a single transaction, and only its success shows the
            // cleared notice.
            RealmResults<CallHistory> results = realm.where(CallHistory.class).in("id", idArray).findAll();
            if (results != null) {
                results.deleteAllFromRealm();
            }
        }, () -> {
            refreshList();
            AppNotice.makeText(this, io.openim.android.ouicore.R.string.clear_succ, Toast.LENGTH_SHORT).show();
        }, error -> {
            refreshList();
            AppNotice.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * The dialog is already shown by atShow; each button dismisses it before running its action,
     * onCancel may be null, and onConfirm must not be.
     */
    private void showConfirm(String text, Runnable onConfirm, Runnable onCancel) {
        CommonDialog commonDialog = new CommonDialog(this).atShow();
        commonDialog.getMainView().tips.setText(text);

        commonDialog.getMainView().cancel.setOnClickListener(v -> {
            commonDialog.dismiss();
            if (onCancel != null) {
                onCancel.run();
            }
        });
        commonDialog.getMainView().confirm.setOnClickListener(v -> {
            commonDialog.dismiss();
            onConfirm.run();
        });
    }

    private static final class CallHistoryHolder extends RecyclerView.ViewHolder {
        private final ItemCallHistoryBinding view;

        CallHistoryHolder(@NonNull ItemCallHistoryBinding view) {
            super(view.getRoot());
            this.view = view;
        }
    }

    private final class CallHistoryAdapter extends RecyclerView.Adapter<CallHistoryHolder> {
        /**
         * The list currently displayed; the swipe handler and clear action read it, and only
         * setItems replaces it.
         */
        private List<CallHistory> items = new ArrayList<>();

        void setItems(List<CallHistory> newItems) {
            int oldSize = items.size();
            // The adapter keeps its own copy, so later changes to the caller's list do not affect
            // it, and null becomes empty; the helper is given the old and new sizes.
            items = newItems == null ? new ArrayList<>() : new ArrayList<>(newItems);
            RecyclerViewAdapter.notifyDataReplacement(this, oldSize, items.size());
        }

        @NonNull
        @Override
        public CallHistoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new CallHistoryHolder(ItemCallHistoryBinding.inflate(LayoutInflater.from(parent.getContext()),
                    parent,
                    false));
        }

        @Override
        public void onBindViewHolder(@NonNull CallHistoryHolder holder, int position) {
            CallHistory item = items.get(position);

            // The nickname and user id are joined with a space, with empty parts skipped, e.g.
            // "Ann" and "u1" give "Ann u1"; if both are empty the not-set text is used.
            String name = UserCenterFormatters.joinNonEmpty(" ", item.getNickname(), item.getUserID());
            if (TextUtils.isEmpty(name)) {
                name = getString(R.string.not_set);
            }

            holder.view.avatar.load(item.getFaceURL(), name);
            holder.view.nickName.setText(name);
            holder.view.description.setText(IMUtil.getCallHistoryDetailTextSafe(item));
            // Missed calls get the warning color for their detail text, all others the shallow
            // color.
            holder.view.description.setTextColor(ContextCompat.getColor(CallHistoryActivity.this,
                    isMissedCall(item) ? io.openim.android.ouicore.R.color.txt_warning : io.openim.android.ouicore.R.color.txt_shallow));

            // The time is appended after " · " only when formatting gives a non-empty text, e.g. a
            // title followed by " · " and the time.
            String actionText = IMUtil.getCallHistoryTitle(item);
            String timeText = UserCenterFormatters.formatTime(CallHistoryActivity.this, item.getDate());
            if (!TextUtils.isEmpty(timeText)) {
                actionText = actionText + " · " + timeText;
            }
            holder.view.action.setText(actionText);

            holder.itemView.setOnClickListener(v -> redial(item));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
