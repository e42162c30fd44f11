/*
 * Lists the user's reports in pages. ReportListVM holds the records, a hasMore flag and a loading
 * flag. Observers are registered before vm.refreshList() runs, so the first result reaches the
 * adapter. The records observer replaces the adapter's list and toggles the empty text. Changes to
 * hasMore or loading both go through updateLoadMore, which shows, enables or dims the bottom
 * button that calls vm.loadMore().
 */
package io.openim.android.demo.ui.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.demo.R;
import io.openim.android.demo.databinding.ActivityBusinessListBinding;
import io.openim.android.demo.databinding.ItemReportRecordBinding;
import io.openim.android.demo.model.ReportRecord;
import io.openim.android.demo.vm.ReportListVM;
import io.openim.android.ouicore.adapter.RecyclerViewAdapter;
import io.openim.android.ouicore.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class ReportListActivity extends BaseActivity<ReportListVM, ActivityBusinessListBinding> {
    /**
     * The adapter is created with the activity and attached to the RecyclerView in initView.
     */
    private final ReportAdapter adapter = new ReportAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        bindVM(ReportListVM.class);
        super.onCreate(savedInstanceState);
        bindViewDataBinding(ActivityBusinessListBinding.inflate(getLayoutInflater()));
        findViewById(R.id.back).setOnClickListener(v -> finish());
        sink();
        initView();
        bindData();
        listener();
        // This runs last, after bindData has attached observers, so the first page is drawn and
        // the empty state updates.
        vm.refreshList();
    }

    private void initView() {
        view.title.setText(R.string.my_reports_title);
        view.emptyText.setText(R.string.report_empty);
        view.bottomButton.setVisibility(View.VISIBLE);
        // The button starts visible, and updateLoadMore hides it once hasMore is seen as anything
        // other than TRUE.
        view.bottomButton.setText(R.string.load_more);
        view.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        view.recyclerView.setAdapter(adapter);
    }

    private void bindData() {
        vm.records.observe(this, records -> {
            adapter.setItems(records);
            // A null list counts as empty, the same way setItems treats it.
            boolean empty = records == null || records.isEmpty();
            view.emptyText.setVisibility(empty ? View.VISIBLE : View.GONE);
        });
        vm.hasMore.observe(this, hasMore -> updateLoadMore());
        vm.loading.observe(this, loading -> updateLoadMore());
    }

    private void listener() {
        view.bottomButton.setOnClickListener(v -> vm.loadMore());
    }

    /**
     * Both flags are read fresh, so either observer firing gives the same result. A null value
     * counts as false. For example, if hasMore is TRUE and loading is TRUE, the button stays
     * visible but is disabled at half alpha; if hasMore is null, it is hidden.
     */
    private void updateLoadMore() {
        boolean hasMore = Boolean.TRUE.equals(vm.hasMore.val());
        boolean enabled = hasMore && !Boolean.TRUE.equals(vm.loading.val());
        view.bottomButton.setVisibility(hasMore ? View.VISIBLE : View.GONE);
        view.bottomButton.setEnabled(enabled);
        view.bottomButton.setAlpha(enabled ? 1f : 0.5f);
    }

    private final class ReportAdapter extends RecyclerView.Adapter<ReportHolder> {
        private List<ReportRecord> items = new ArrayList<>();

        /**
         * The old size is captured before the swap so notifyDataReplacement gets both counts.
         * Copying the list means later changes to the caller's list do not reach the adapter until
         * setItems is called again.
         */
        void setItems(List<ReportRecord> records) {
            int oldSize = items.size();
            items = records == null ? new ArrayList<>() : new ArrayList<>(records);
            RecyclerViewAdapter.notifyDataReplacement(this, oldSize, items.size());
        }

        @Override
        public ReportHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ReportHolder(ItemReportRecordBinding.inflate(
                    LayoutInflater.from(parent.getContext()), parent, false));
        }

        @Override
        public void onBindViewHolder(ReportHolder holder, int position) {
            ReportRecord item = items.get(position);
            holder.view.type.setText(item.getTypeLabel(ReportListActivity.this));
            holder.view.status.setText(item.getStatusLabel(ReportListActivity.this));
            // Reason and detail are joined with two spaces after dropping empty parts, and the row
            // is hidden when both are empty.
            String detail = UserCenterFormatters.joinNonEmpty("  ",
                    item.getReason(), item.getDetail());
            holder.view.detail.setVisibility(TextUtils.isEmpty(detail) ? View.GONE : View.VISIBLE);
            holder.view.detail.setText(detail);

            // For a nickname of "Ann " and an ID of "u1", this gives "Ann / u1", because
            // joinNonEmpty trims each part.
            String target = UserCenterFormatters.joinNonEmpty(" / ",
                    item.getReportedNickname(), item.getReportedUserID());
            holder.view.target.setVisibility(TextUtils.isEmpty(target) ? View.GONE : View.VISIBLE);
            // The label text is set even when the row is hidden, so a hidden row still holds
            // "label" plus an empty value.
            holder.view.target.setText(getString(io.openim.android.ouicore.R.string.format_label_value,
                    getString(R.string.report_target), target));
            // A create time of zero or below shows the not-set string rather than a date.
            holder.view.time.setText(UserCenterFormatters.formatTime(ReportListActivity.this,
                    item.getCreateTime()));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * The holder keeps the item binding so onBindViewHolder can reach the row's views without
     * looking them up.
     */
    private static final class ReportHolder extends RecyclerView.ViewHolder {
        private final ItemReportRecordBinding view;

        ReportHolder(ItemReportRecordBinding view) {
            super(view.getRoot());
            this.view = view;
        }
    }

}
