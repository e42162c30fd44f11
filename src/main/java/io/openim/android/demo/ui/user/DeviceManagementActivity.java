/*
 * Lists device sessions from DeviceManagementVM and lets the user kick other devices, one at a
 * time or all at once. onCreate binds the view model, sets up the shared list layout, observes the
 * devices and kicking values and then requests the list. Every kick first goes through a
 * confirmation dialog, and refreshList is passed along so the list is reloaded afterwards. The
 * bottom button is re-evaluated whenever either observed value changes.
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
import io.openim.android.demo.databinding.ItemDeviceSessionBinding;
import io.openim.android.demo.model.DeviceSession;
import io.openim.android.demo.vm.DeviceManagementVM;
import io.openim.android.ouicore.adapter.RecyclerViewAdapter;
import io.openim.android.ouicore.base.BaseActivity;
import io.openim.android.ouicore.widget.CommonDialog;

import java.util.ArrayList;
import java.util.List;

public class DeviceManagementActivity
        extends BaseActivity<DeviceManagementVM, ActivityBusinessListBinding> {
    private final DeviceAdapter adapter = new DeviceAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Bound first, because the observers and listeners set up below all use vm.
        bindVM(DeviceManagementVM.class);
        super.onCreate(savedInstanceState);
        bindViewDataBinding(ActivityBusinessListBinding.inflate(getLayoutInflater()));
        findViewById(R.id.back).setOnClickListener(v -> finish());
        sink();
        initView();
        bindData();
        listener();
        vm.refreshList();
    }

    private void initView() {
        view.title.setText(R.string.device_management_title);
        view.emptyText.setText(R.string.device_empty);
        view.bottomButton.setVisibility(View.VISIBLE);
        view.bottomButton.setText(R.string.kick_other_devices);
        view.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        view.recyclerView.setAdapter(adapter);
    }

    private void bindData() {
        // Each new list replaces the adapter's items, toggles the empty message and re-evaluates
        // the bottom button.
        vm.devices.observe(this, devices -> {
            adapter.setItems(devices);
            boolean empty = devices == null || devices.isEmpty();
            view.emptyText.setVisibility(empty ? View.VISIBLE : View.GONE);
            updateBottomButton();
        });
        // Re-evaluating on this change keeps the button disabled while a kick is in progress.
        vm.kicking.observe(this, kicking -> updateBottomButton());
    }

    private void listener() {
        view.bottomButton.setOnClickListener(v -> {
            // Guards the click as well, even though updateBottomButton also disables the button in
            // this case.
            if (!vm.hasOtherDevices()) return;
            showConfirm(getString(R.string.kick_all_devices_confirm),
                    () -> vm.kickDevice(null, true, vm::refreshList));
        });
    }

    private void updateBottomButton() {
        // A null kicking value counts as not kicking; the button is enabled only when other
        // devices exist.
        boolean enabled = vm.hasOtherDevices() && !Boolean.TRUE.equals(vm.kicking.val());
        view.bottomButton.setEnabled(enabled);
        view.bottomButton.setAlpha(enabled ? 1f : 0.5f);
    }

    private void showConfirm(String message, Runnable confirmed) {
        CommonDialog dialog = new CommonDialog(this).atShow();
        dialog.getMainView().tips.setText(message);
        dialog.getMainView().cancel.setOnClickListener(v -> dialog.dismiss());
        dialog.getMainView().confirm.setOnClickListener(v -> {
            dialog.dismiss();
            confirmed.run();
        });
    }

    private final class DeviceAdapter extends RecyclerView.Adapter<DeviceHolder> {
        private List<DeviceSession> items = new ArrayList<>();

        /**
         * Copies the incoming list so later changes to it do not alter the adapter, and null
         * becomes empty. The old count is taken before the swap so notifyDataReplacement gets both
         * sizes, for example 3 and then 5.
         */
        void setItems(List<DeviceSession> value) {
            int oldCount = items.size();
            List<DeviceSession> next = value == null ? new ArrayList<>() : new ArrayList<>(value);
            items = next;
            RecyclerViewAdapter.notifyDataReplacement(this, oldCount, next.size());
        }

        @Override
        public DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new DeviceHolder(ItemDeviceSessionBinding.inflate(
                    LayoutInflater.from(parent.getContext()), parent, false));
        }

        @Override
        public void onBindViewHolder(DeviceHolder holder, int position) {
            DeviceSession device = items.get(position);
            holder.view.name.setText(device.getDisplayName());
            holder.view.currentTag.setVisibility(device.isCurrent() ? View.VISIBLE : View.GONE);
            holder.view.currentTag.setText(R.string.current_device);
            // The status view is always hidden in this list.
            holder.view.status.setVisibility(View.GONE);
            holder.view.loginTime.setText(getString(io.openim.android.ouicore.R.string.format_label_value,
                    getString(R.string.last_login),
                    UserCenterFormatters.formatTime(DeviceManagementActivity.this,
                            device.getLastLoginTime())));

            // The detail line exists only when an IP is known and is hidden otherwise.
            String detail = TextUtils.isEmpty(device.getIp())
                    ? ""
                    : getString(io.openim.android.ouicore.R.string.format_label_value,
                    getString(R.string.device_ip), device.getIp());
            holder.view.detail.setVisibility(TextUtils.isEmpty(detail) ? View.GONE : View.VISIBLE);
            holder.view.detail.setText(detail);
            // The current device gets no kick button, and its row tap does nothing; other rows
            // open the same confirmation from either the button or the row.
            holder.view.kick.setVisibility(device.isCurrent() ? View.GONE : View.VISIBLE);
            // Listeners are set again on each bind because holders are recycled; each lambda
            // captures the device bound at this position.
            holder.view.kick.setOnClickListener(v -> showConfirm(
                    getString(R.string.kick_device_confirm),
                    () -> vm.kickDevice(device, false, vm::refreshList)));
            holder.itemView.setOnClickListener(v -> {
                if (!device.isCurrent()) {
                    showConfirm(getString(R.string.kick_device_confirm),
                            () -> vm.kickDevice(device, false, vm::refreshList));
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Keeps the item binding so onBindViewHolder reaches the row's views directly.
     */
    private static final class DeviceHolder extends RecyclerView.ViewHolder {
        private final ItemDeviceSessionBinding view;

        DeviceHolder(ItemDeviceSessionBinding view) {
            super(view.getRoot());
            this.view = view;
        }
    }
}
