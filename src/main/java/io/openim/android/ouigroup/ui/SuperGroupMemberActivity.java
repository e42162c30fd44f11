package io.openim.android.ouigroup.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.ouicore.base.BaseActivity;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.vm.GroupMemberVM;
import io.openim.android.ouicore.vm.GroupVM;
import io.openim.android.ouigroup.R;
import io.openim.android.ouigroup.databinding.ActivitySuperGroupMemberBinding;
import io.openim.android.ouigroup.databinding.ItemChannelManagementRoleBinding;
import io.openim.android.sdk.models.GroupMembersInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Member list of one channel, driven by the GroupMemberVM its opener installed (channel, filter,
 * intention, finish listener). With a pick intention a tap chooses the member and hands this
 * screen to the opener's finish listener, which decides whether it closes.
 */
public class SuperGroupMemberActivity
    extends BaseActivity<GroupMemberVM, ActivitySuperGroupMemberBinding> {
    private static final int MEMBER_PAGE = 500;

    private final List<GroupMembersInfo> members = new ArrayList<>();
    private MemberAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, which gives the model this screen as context and view.
        vm = Easy.find(GroupMemberVM.class);
        super.onCreate(savedInstanceState);
        bindViewDataBinding(ActivitySuperGroupMemberBinding.inflate(getLayoutInflater()));
        sink();
        initView();
        vm.members.observe(this, list -> {
            members.clear();
            if (list != null) {
                members.addAll(list);
            }
            adapter.notifyDataSetChanged();
        });
        vm.choiceList.observe(this, choices -> adapter.notifyDataSetChanged());
        vm.loadMembers(MEMBER_PAGE);
    }

    private void initView() {
        boolean picking = vm.getIntention() != GroupMemberVM.Intention.BROWSE;
        view.pageTitle.setText(picking ? R.string.channel_select_member : R.string.channel_management_team);
        view.more.setVisibility(View.GONE);
        view.atAll.setVisibility(View.GONE);
        // One tap finishes a single pick, so the selection bar is not needed.
        if (view.bottomLayout != null) {
            view.bottomLayout.getRoot().setVisibility(View.GONE);
        }
        if (view.back != null) {
            view.back.back.setOnClickListener(v -> finish());
        }
        view.recyclerview.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MemberAdapter();
        view.recyclerview.setAdapter(adapter);
    }

    private void onMemberClick(GroupMembersInfo member) {
        if (vm.getIntention() == GroupMemberVM.Intention.BROWSE) {
            return;
        }
        // A second tap on the chosen member keeps it chosen (select would drop it), so the finish
        // listener always finds one choice.
        if (!vm.isSelected(member.getUserID())) {
            vm.select(member);
        }
        if (!vm.choiceList.val().isEmpty()) {
            vm.finishIntention(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            Easy.delete(GroupMemberVM.class);
        }
    }

    private class MemberAdapter extends RecyclerView.Adapter<MemberHolder> {
        @NonNull
        @Override
        public MemberHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new MemberHolder(ItemChannelManagementRoleBinding.inflate(
                LayoutInflater.from(parent.getContext()), parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull MemberHolder holder, int position) {
            GroupMembersInfo member = members.get(position);
            ItemChannelManagementRoleBinding row = holder.binding;
            String displayName = TextUtils.isEmpty(member.getNickname())
                ? member.getUserID()
                : member.getNickname();
            row.channelRoleAvatar.setCircle(true);
            row.channelRoleAvatar.load(member.getFaceURL(), displayName);
            row.channelRoleName.setText(displayName);
            row.channelRoleId.setText(getString(io.openim.android.ouicore.R.string.channel_member_id,
                member.getUserID()));
            int roleLevel = member.getRoleLevel();
            row.channelRoleBadge.setVisibility(roleLevel == GroupVM.ROLE_OWNER
                || roleLevel == GroupVM.ROLE_ADMIN ? View.VISIBLE : View.GONE);
            if (roleLevel == GroupVM.ROLE_OWNER) {
                row.channelRoleBadge.setText(io.openim.android.ouicore.R.string.channel_owner);
            } else if (roleLevel == GroupVM.ROLE_ADMIN) {
                row.channelRoleBadge.setText(io.openim.android.ouicore.R.string.channel_admin);
            }
            row.channelRoleAction.setVisibility(View.GONE);
            row.getRoot().setBackgroundResource(vm.isSelected(member.getUserID())
                ? R.color.contact_row_selected : android.R.color.transparent);
            row.getRoot().setOnClickListener(v -> onMemberClick(member));
        }

        @Override
        public int getItemCount() {
            return members.size();
        }
    }

    private static class MemberHolder extends RecyclerView.ViewHolder {
        final ItemChannelManagementRoleBinding binding;

        MemberHolder(ItemChannelManagementRoleBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
