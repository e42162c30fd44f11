/*
 * Lists the user's favorite messages from FavoriteListVM in a RecyclerView and lets them open,
 * remove or clear them. The activity observes the view model's favorites and loading values; each
 * change refreshes the adapter, the empty text and the enabled state of the clear-all action.
 * Clear-all is gated on a non-empty list with no load running and asks for confirmation first.
 * Clearing and single removals both pass refreshList as their completion callback, so the list
 * reloads from the view model afterwards. Tapping a row shows its summary in a dialog.
 */
package io.openim.android.demo.ui.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.demo.R;
import io.openim.android.demo.databinding.ActivityBusinessListBinding;
import io.openim.android.demo.databinding.ItemFavoriteBinding;
import io.openim.android.demo.model.FavoriteItem;
import io.openim.android.demo.vm.FavoriteListVM;
import io.openim.android.ouicore.adapter.RecyclerViewAdapter;
import io.openim.android.ouicore.base.BaseActivity;
import io.openim.android.ouicore.widget.CommonDialog;

import java.util.ArrayList;
import java.util.List;

public class FavoriteActivity extends BaseActivity<FavoriteListVM, ActivityBusinessListBinding> {
    /**
     * An inner, non-static adapter, so its rows can reach vm and the activity's getString.
     */
    private final FavoriteAdapter adapter = new FavoriteAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        bindVM(FavoriteListVM.class);
        super.onCreate(savedInstanceState);
        bindViewDataBinding(ActivityBusinessListBinding.inflate(getLayoutInflater()));
        findViewById(R.id.back).setOnClickListener(v -> finish());
        sink();
        initView();
        bindData();
        listener();
        // The first load is requested after the observers are registered in bindData, so its
        // result reaches the list and the action state.
        vm.refreshList();
    }

    private void initView() {
        view.title.setText(R.string.favorites_title);
        view.emptyText.setText(R.string.favorite_empty);
        // The layout's action button is reused as the clear-all button.
        view.action.setVisibility(View.VISIBLE);
        view.action.setText(R.string.favorite_clear);
        view.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        view.recyclerView.setAdapter(adapter);
    }

    private void bindData() {
        // A null list is treated like an empty one: the adapter gets an empty list and the empty
        // text shows.
        vm.favorites.observe(this, favorites -> {
            adapter.setItems(favorites);
            boolean empty = favorites == null || favorites.isEmpty();
            view.emptyText.setVisibility(empty ? View.VISIBLE : View.GONE);
            // Called after setItems because the action state reads the adapter's item count.
            updateActionState();
        });
        // A change in loading alone re-evaluates the action, so it is disabled while a request
        // runs.
        vm.loading.observe(this, loading -> updateActionState());
    }

    private void listener() {
        view.action.setOnClickListener(v -> {
            // The same conditions as updateActionState are checked again at click time, so an
            // empty list or a running load ignores the tap.
            if (adapter.getItemCount() == 0 || Boolean.TRUE.equals(vm.loading.val())) return;
            showConfirm(getString(R.string.favorite_clear), () ->
                    vm.clearAll(vm::refreshList));
        });
    }

    private void updateActionState() {
        // Boolean.TRUE.equals counts a null loading value as not loading.
        boolean enabled = adapter.getItemCount() > 0 && !Boolean.TRUE.equals(vm.loading.val());
        view.action.setEnabled(enabled);
        view.action.setAlpha(enabled ? 1f : 0.5f);
    }

    private void showFavoriteMessage(FavoriteItem item) {
        String message = item.getSummary();
        // A null or empty summary falls back to the unsupported-type text, as the row itself does.
        if (TextUtils.isEmpty(message)) {
            message = getString(io.openim.android.ouicore.R.string.unsupported_type);
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.favorite_message_title)
                .setMessage(message)
                .setPositiveButton(io.openim.android.ouicore.R.string.sure, null)
                .show();
    }

    private void showConfirm(String message, Runnable onConfirm) {
        // The dialog is shown first, then its text and buttons are set through its main view.
        CommonDialog dialog = new CommonDialog(this).atShow();
        dialog.getMainView().tips.setText(message);
        dialog.getMainView().cancel.setOnClickListener(v -> dialog.dismiss());
        dialog.getMainView().confirm.setOnClickListener(v -> {
            // Dismissed before the action runs, so the dialog is gone when the clear request
            // starts.
            dialog.dismiss();
            onConfirm.run();
        });
    }

    private static final class FavoriteHolder extends RecyclerView.ViewHolder {
        private final ItemFavoriteBinding view;

        FavoriteHolder(@NonNull ItemFavoriteBinding binding) {
            super(binding.getRoot());
            view = binding;
        }
    }

    private final class FavoriteAdapter extends RecyclerView.Adapter<FavoriteHolder> {
        /**
         * Holds its own copy of the list, replaced as a whole on each update.
         */
        private List<FavoriteItem> items = new ArrayList<>();

        void setItems(List<FavoriteItem> favorites) {
            int oldSize = items.size();
            // Copying means a later change to the list passed in does not alter the rows until
            // setItems is called again.
            items = favorites == null ? new ArrayList<>() : new ArrayList<>(favorites);
            // The old size is taken before replacement so the notification covers both the removed
            // and the added range.
            RecyclerViewAdapter.notifyDataReplacement(this, oldSize, items.size());
        }

        @NonNull
        @Override
        public FavoriteHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new FavoriteHolder(ItemFavoriteBinding.inflate(
                    LayoutInflater.from(parent.getContext()), parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull FavoriteHolder holder, int position) {
            FavoriteItem item = items.get(position);
            // The sender name is used when present, otherwise the sender ID.
            String displayName = TextUtils.isEmpty(item.getSenderName())
                    ? item.getSenderID() : item.getSenderName();
            // When the sender name and ID are both empty, the row falls back to the not-set
            // label for both the avatar and the name.
            if (TextUtils.isEmpty(displayName)) {
                displayName = getString(R.string.not_set);
            }
            holder.view.avatar.setCircle(true);
            holder.view.avatar.load(item.getSenderFaceUrl(), displayName);
            holder.view.name.setText(displayName);

            String summary = item.getSummary();
            holder.view.summary.setText(TextUtils.isEmpty(summary)
                    ? getString(io.openim.android.ouicore.R.string.unsupported_type)
                    : summary);
            // The send time is used when positive, otherwise the time the item was favorited; a
            // send time of 0 shows the added time.
            long timestamp = item.getSendTime() > 0 ? item.getSendTime() : item.getAddedAt();
            holder.view.time.setText(UserCenterFormatters.formatTime(FavoriteActivity.this, timestamp));

            holder.view.remove.setBackgroundResource(R.drawable.bg_favorite_action);
            // The click handlers capture the item bound at this moment and are set again on each
            // bind, so a recycled row never acts on a previous item.
            holder.view.remove.setOnClickListener(v -> vm.removeById(item.getId(), vm::refreshList));
            holder.itemView.setOnClickListener(v -> showFavoriteMessage(item));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
