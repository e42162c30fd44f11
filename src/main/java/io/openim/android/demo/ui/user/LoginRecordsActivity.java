/*
 * Shows the user's login records as a list. onCreate binds LoginRecordsVM, sets up the list and
 * asks for a refresh. Each update of vm.records replaces the adapter data and toggles the empty
 * message. Each row shows a display name, a formatted login time and a device detail line built
 * from the platform, OS and IP.
 */
package io.openim.android.demo.ui.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.demo.R;
import io.openim.android.demo.databinding.ActivityBusinessListBinding;
import io.openim.android.demo.databinding.ItemLoginRecordBinding;
import io.openim.android.demo.model.LoginRecord;
import io.openim.android.demo.vm.LoginRecordsVM;
import io.openim.android.ouicore.adapter.RecyclerViewAdapter;
import io.openim.android.ouicore.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class LoginRecordsActivity extends BaseActivity<LoginRecordsVM, ActivityBusinessListBinding> {
    private final RecordAdapter adapter = new RecordAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view model is bound before super.onCreate. The refreshList call at the end of
        // onCreate depends on vm.
        bindVM(LoginRecordsVM.class);
        super.onCreate(savedInstanceState);
        bindViewDataBinding(ActivityBusinessListBinding.inflate(getLayoutInflater()));
        findViewById(R.id.back).setOnClickListener(v -> finish());
        sink();
        initView();
        bindData();
        // Called after bindData, so the observer is already in place when results arrive.
        vm.refreshList();
    }

    private void initView() {
        view.title.setText(R.string.login_records_title);
        view.emptyText.setText(R.string.login_records_empty);
        view.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        view.recyclerView.setAdapter(adapter);
    }

    private void bindData() {
        vm.records.observe(this, records -> {
            adapter.setItems(records);
            // Checks the list just received, not the adapter count. The two always agree, because
            // setItems treats null as empty.
            view.emptyText.setVisibility(records == null || records.isEmpty() ? View.VISIBLE : View.GONE);
        });
    }

    private final class RecordAdapter extends RecyclerView.Adapter<RecordHolder> {
        private List<LoginRecord> items = new ArrayList<>();

        void setItems(List<LoginRecord> records) {
            int oldCount = items.size();
            // A null input becomes an empty list, and non-null input is copied. The old and new
            // sizes are passed on for the change notice.
            items = records == null ? new ArrayList<>() : new ArrayList<>(records);
            RecyclerViewAdapter.notifyDataReplacement(this, oldCount, items.size());
        }

        @NonNull
        @Override
        public RecordHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecordHolder(ItemLoginRecordBinding.inflate(
                LayoutInflater.from(parent.getContext()), parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecordHolder holder, int position) {
            LoginRecord record = items.get(position);
            holder.view.name.setText(record.getDisplayName());
            holder.view.time.setText(UserCenterFormatters.formatTime(
                LoginRecordsActivity.this, record.getLoginTime()));
            // Joins whatever platform, OS and IP values are present into one string. When the
            // result is empty, the detail line is hidden below rather than left blank.
            String detail = UserCenterFormatters.buildDeviceDetail(
                LoginRecordsActivity.this,
                record.getPlatform(),
                record.getOs(),
                record.getIp());
            holder.view.detail.setVisibility(TextUtils.isEmpty(detail) ? View.GONE : View.VISIBLE);
            holder.view.detail.setText(detail);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private static final class RecordHolder extends RecyclerView.ViewHolder {
        private final ItemLoginRecordBinding view;

        RecordHolder(ItemLoginRecordBinding view) {
            super(view.getRoot());
            this.view = view;
        }
    }
}
