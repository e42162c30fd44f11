/*
 * Shows the user's favorites in a bottom sheet over an otherwise empty host activity and returns
 * the one they pick as a chat message. onCreate builds the sheet, fills it from FavoriteListVM and
 * asks the view model to reload. Whenever the favorites or loading values change, the list is
 * filtered to sendable messages, the current pick is matched again by id, and the empty, loading
 * and send-button states are refreshed. Sending puts the chosen Message as Gson JSON in the
 * "message" extra with RESULT_OK. The closing flag ties the sheet's dismissal to the host
 * finishing, so the two paths never finish the activity twice.
 */
package io.openim.android.demo.ui.user;

import com.alibaba.android.arouter.facade.annotation.Route;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import io.openim.android.demo.databinding.ActivityFavoritePickerHostBinding;
import io.openim.android.demo.databinding.ActivityFavoritePickerSheetBinding;
import io.openim.android.demo.databinding.ItemFavoriteBinding;
import io.openim.android.demo.model.FavoriteItem;
import io.openim.android.demo.vm.FavoriteListVM;
import io.openim.android.ouicore.adapter.RecyclerViewAdapter;
import io.openim.android.ouicore.base.BaseActivity;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.net.bage.GsonHel;
import io.openim.android.ouicore.widget.OngoingCallCapsuleExcluded;
import io.openim.android.sdk.models.Message;

import java.util.ArrayList;
import java.util.List;

@Route(path = "/main/FavoritePickerActivity")
public class FavoritePickerActivity extends BaseActivity<FavoriteListVM, ActivityFavoritePickerHostBinding>
    implements OngoingCallCapsuleExcluded {
    /**
     * Its items list is replaced on each favorites update and is also read by syncSelection to
     * find the picked entry again.
     */
    private final FavoriteAdapter adapter = new FavoriteAdapter();
    private BottomSheetDialog sheetDialog;
    private ActivityFavoritePickerSheetBinding sheetView;
    /**
     * Kept as an object, but rows and syncSelection compare it by id, so a refreshed list with new
     * instances keeps the same pick.
     */
    private FavoriteItem selectedItem;
    /**
     * Set by every path that is already closing the host, so that the sheet's dismiss listener
     * does not post a second finish.
     */
    private boolean closing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view model is bound before super.onCreate; bindData and refreshList below read vm.
        bindVM(FavoriteListVM.class);
        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0);
        bindViewDataBinding(ActivityFavoritePickerHostBinding.inflate(getLayoutInflater()));
        sink();
        // Must run before initView, bindData and listener, because they use sheetView and
        // sheetDialog, which are created here.
        showPickerSheet();
        initView();
        bindData();
        listener();
        vm.refreshList();
    }

    private void showPickerSheet() {
        sheetView = ActivityFavoritePickerSheetBinding.inflate(getLayoutInflater());
        sheetDialog = new BottomSheetDialog(this);
        sheetDialog.setContentView(sheetView.getRoot());
        sheetDialog.setCancelable(true);
        sheetDialog.setCanceledOnTouchOutside(true);
        sheetDialog.setOnShowListener(dialog -> configureSheetWindow());
        // Closing the sheet by cancel, an outside touch or the close button lands here. The host
        // then finishes itself 90 ms later. When finish or onDestroy caused the dismissal, closing
        // is already true and nothing is posted.
        sheetDialog.setOnDismissListener(dialog -> {
            if (closing || isFinishing()) return;
            closing = true;
            getWindow().getDecorView().postDelayed(this::finishDismissedSheetHost, 90L);
        });
        sheetDialog.show();
    }

    private void finishDismissedSheetHost() {
        if (isFinishing()) return;
        // Calls super.finish directly, skipping this class's finish override, which would try to
        // dismiss the sheet again.
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Runs once the dialog is shown, when the sheet container exists. It fixes the height at about
     * 64% of the screen, at least 420 dp and always 72 dp short of the full screen. Example at
     * 2000 px and density 2.5: min(2000-180, max(1050, 1280)) = 1280 px. At 1200 px and density 2:
     * min(1056, max(840, 768)) = 840 px.
     */
    private void configureSheetWindow() {
        FrameLayout sheet = sheetDialog.findViewById(R.id.design_bottom_sheet);
        if (sheet != null) {
            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            int height = Math.min(screenHeight - dp(72), Math.max(dp(420), Math.round(screenHeight * 0.64f)));
            ViewGroup.LayoutParams params = sheet.getLayoutParams();
            params.height = height;
            sheet.setLayoutParams(params);
            sheet.setBackgroundColor(0x00000000);
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(sheet);
            // Peek height equals the full height and the collapsed state is skipped, so the sheet
            // opens fully expanded and is either fully open or dismissed.
            behavior.setPeekHeight(height);
            behavior.setSkipCollapsed(true);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
        if (sheetDialog.getWindow() != null) {
            sheetDialog.getWindow().setDimAmount(0.32f);
            sheetDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
    }

    private void initView() {
        sheetView.title.setText(io.openim.android.demo.R.string.favorites_title);
        sheetView.subtitle.setText(io.openim.android.demo.R.string.favorite_picker_subtitle);
        sheetView.emptyText.setText(io.openim.android.demo.R.string.favorite_empty);
        sheetView.bottomButton.setText(io.openim.android.demo.R.string.favorite_picker_send);
        sheetView.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        sheetView.recyclerView.setAdapter(adapter);
        // Starts with the button disabled, since nothing is picked yet.
        updateSendState();
    }

    private void bindData() {
        vm.favorites.observe(this, favorites -> {
            // Rows that cannot be sent are removed before display, so adapter positions only ever
            // point at sendable items.
            adapter.setItems(filterActionable(favorites));
            // Must follow setItems, because it searches the new adapter list.
            syncSelection();
            updateContentState();
            updateSendState();
        });
        // The value is ignored. Loading changes only the spinner, the empty text and whether
        // sending is allowed.
        vm.loading.observe(this, unused -> {
            updateContentState();
            updateSendState();
        });
    }

    private void listener() {
        sheetView.close.setOnClickListener(v -> sheetDialog.dismiss());
        sheetView.bottomButton.setOnClickListener(v -> sendSelectedFavorite());
    }

    private void updateContentState() {
        boolean loading = Boolean.TRUE.equals(vm.loading.val());
        // The empty text shows only after loading ends with zero rows, so it does not flash during
        // a refresh.
        boolean showEmpty = !loading && adapter.getItemCount() == 0;
        sheetView.loading.setVisibility(loading ? View.VISIBLE : View.GONE);
        sheetView.emptyText.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
        sheetView.recyclerView.setAlpha(loading ? 0.55f : 1f);
    }

    /**
     * A null list gives an empty list. Null entries and entries whose message fails
     * isActionableMessage are dropped, and order is kept.
     */
    private List<FavoriteItem> filterActionable(List<FavoriteItem> favorites) {
        List<FavoriteItem> actionable = new ArrayList<>();
        if (favorites == null) return actionable;
        for (FavoriteItem item : favorites) {
            if (item == null) continue;
            if (isActionableMessage(item.getMessage())) actionable.add(item);
        }
        return actionable;
    }

    /**
     * A message passes when it exists, is not a hint custom message, and its content type is above
     * 0, below 1000 and not 2101. For example, type 101 passes, while 0 or 1500 fail.
     */
    private boolean isActionableMessage(Message msg) {
        if (msg == null) return false;
        if (IMUtil.isHintCustomMessage(msg)) return false;
        int contentType = msg.getContentType();
        return contentType > 0 && contentType < 1000 && contentType != 2101;
    }

    /**
     * Points the pick at the matching object in the new list, or clears it if that id is gone.
     * Every row is then rebound so the selected marker follows.
     */
    private void syncSelection() {
        if (selectedItem == null) return;
        String selectedId = selectedItem.getId();
        FavoriteItem synced = null;
        for (FavoriteItem item : adapter.items) {
            if (TextUtils.equals(selectedId, item.getId())) {
                synced = item;
                break;
            }
        }
        selectedItem = synced;
        RecyclerViewAdapter.notifyAllItemsChanged(adapter);
    }

    private void updateSendState() {
        // Sending needs a pick and is blocked while a refresh is in progress.
        boolean enabled = selectedItem != null
            && !Boolean.TRUE.equals(vm.loading.val());
        sheetView.bottomButton.setEnabled(enabled);
        sheetView.bottomButton.setAlpha(enabled ? 1f : 0.42f);
    }

    private void selectItem(FavoriteItem item) {
        selectedItem = item;
        RecyclerViewAdapter.notifyAllItemsChanged(adapter);
        updateSendState();
    }

    private void sendSelectedFavorite() {
        // Checked again at send time, as a guard in case the pick's message is not sendable.
        if (selectedItem == null || !isActionableMessage(selectedItem.getMessage())) {
            toast(getString(io.openim.android.ouicore.R.string.unsupported_type));
            return;
        }
        Intent intent = new Intent()
            .putExtra("message", GsonHel.getGson().toJson(selectedItem.getMessage()));
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void finish() {
        // Setting closing before dismissing makes the dismiss listener return early instead of
        // posting another finish.
        closing = true;
        if (sheetDialog != null && sheetDialog.isShowing()) sheetDialog.dismiss();
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        // Covers teardown without finish, such as a configuration change, so that dismissing the
        // sheet here does not schedule a finish.
        closing = true;
        if (sheetDialog != null && sheetDialog.isShowing()) sheetDialog.dismiss();
        super.onDestroy();
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private final class FavoriteAdapter extends RecyclerView.Adapter<FavoriteHolder> {
        private List<FavoriteItem> items = new ArrayList<>();

        void setItems(List<FavoriteItem> favorites) {
            int oldCount = items.size();
            // Copies the list, so that later changes to the caller's list do not alter the
            // adapter's data. The old and new counts are passed on for the change notice.
            items = favorites == null ? new ArrayList<>() : new ArrayList<>(favorites);
            RecyclerViewAdapter.notifyDataReplacement(this, oldCount, items.size());
        }

        @NonNull
        @Override
        public FavoriteHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ItemFavoriteBinding binding = ItemFavoriteBinding.inflate(
                LayoutInflater.from(parent.getContext()), parent, false);
            return new FavoriteHolder(binding);
        }

        @Override
        public void onBindViewHolder(@NonNull FavoriteHolder holder, int position) {
            FavoriteItem item = items.get(position);
            // Matches by id, not by reference, for the same reason as syncSelection.
            boolean selected = selectedItem != null
                && TextUtils.equals(selectedItem.getId(), item.getId());
            // The label falls back from sender name to sender ID, then to the not-set string.
            String senderName = TextUtils.isEmpty(item.getSenderName())
                ? item.getSenderID()
                : item.getSenderName();
            if (TextUtils.isEmpty(senderName)) {
                senderName = getString(io.openim.android.demo.R.string.not_set);
            }

            holder.view.avatar.setCircle(true);
            holder.view.avatar.load(item.getSenderFaceUrl(), senderName);
            holder.view.name.setText(senderName);
            String summary = item.getSummary();
            holder.view.summary.setText(TextUtils.isEmpty(summary)
                ? getString(io.openim.android.ouicore.R.string.unsupported_type)
                : summary);
            // Uses the send time when it is positive, otherwise the time the favorite was added.
            long time = item.getSendTime() > 0 ? item.getSendTime() : item.getAddedAt();
            holder.view.time.setText(UserCenterFormatters.formatTime(FavoritePickerActivity.this, time));

            // The view named remove serves here as the select button. Its text, color and
            // background switch between the selected and unselected styles.
            holder.view.remove.setVisibility(View.VISIBLE);
            holder.view.remove.setText(selected
                ? io.openim.android.demo.R.string.favorite_picker_selected
                : io.openim.android.demo.R.string.favorite_picker_select);
            holder.view.remove.setTextColor(ContextCompat.getColor(FavoritePickerActivity.this,
                selected ? io.openim.android.ouicore.R.color.theme
                    : io.openim.android.ouicore.R.color.txt_shallow));
            holder.view.remove.setBackgroundResource(selected
                ? io.openim.android.demo.R.drawable.bg_favorite_action_selected
                : io.openim.android.demo.R.drawable.bg_favorite_action);
            holder.view.getRoot().setAlpha(selected ? 1f : 0.96f);
            // Tapping the button or anywhere on the row selects that item. Both are rebound every
            // time, so each holds the current item.
            holder.view.remove.setOnClickListener(v -> selectItem(item));
            holder.itemView.setOnClickListener(v -> selectItem(item));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private static final class FavoriteHolder extends RecyclerView.ViewHolder {
        private final ItemFavoriteBinding view;

        FavoriteHolder(ItemFavoriteBinding view) {
            super(view.getRoot());
            this.view = view;
        }
    }
}
