/*
 * Channel management screen that lists the owner and admins and lets the owner edit the
 * introduction, promote or demote admins and transfer ownership. Member data flows from
 * GroupVM.groupMembers into an observer that filters, sorts and rebuilds the role card on every
 * update. Role changes go through a confirm dialog and then the SDK call in updateMemberRole, and
 * the roleUpdateInFlight flag admits one change at a time. Member picking configures a
 * GroupMemberVM with a finish listener before SuperGroupMemberActivity starts, and that listener
 * drives the confirm and update steps.
 */
package io.openim.android.ouigroup.ui.v3;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.openim.android.ouicore.base.BaseActivity;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.BaseDialog;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.ex.MultipleChoice;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.utils.UserErrorMessage;
import io.openim.android.ouicore.vm.GroupMemberVM;
import io.openim.android.ouicore.vm.GroupVM;
import io.openim.android.ouicore.widget.AvatarImage;
import io.openim.android.ouicore.widget.CommonDialog;
import io.openim.android.ouigroup.R;
import io.openim.android.ouigroup.databinding.ActivityGroupManageBinding;
import io.openim.android.ouigroup.databinding.DialogChannelIntroductionBinding;
import io.openim.android.ouigroup.ui.SuperGroupMemberActivity;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.models.GroupMembersInfo;
import io.openim.android.sdk.models.SetGroupMemberInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class GroupManageActivity
    extends BaseActivity<GroupVM, ActivityGroupManageBinding> {
    /**
     * Set true just before the SDK role call and cleared in both callbacks; while it is true, the
     * add-admin, confirm and update paths all return early.
     */
    private boolean roleUpdateInFlight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing here sets groupId, so the GroupVM found here must already carry it.
        vm = Easy.find(GroupVM.class);
        bindViewDataBinding(ActivityGroupManageBinding.inflate(getLayoutInflater()));
        view.setGroupVM(vm);
        click();
        observeManagementTeam();
        // The loaded list reaches the observer in observeManagementTeam, which rebuilds the card.
        vm.getGroupMemberList(100);
    }

    private void observeManagementTeam() {
        vm.groupMembers.observe(this, members -> {
            // Keep only the owner (100) and admins (60), highest role first
            List<GroupMembersInfo> management = new ArrayList<>();
            for (GroupMembersInfo member : members) {
                if (member.getRoleLevel() == GroupVM.ROLE_OWNER || member.getRoleLevel() == GroupVM.ROLE_ADMIN) {
                    management.add(member);
                }
            }
            // List.sort is stable, so admins with equal role level keep the order the server
            // returned.
            management.sort(Comparator.comparingInt(
                (GroupMembersInfo member) -> member.getRoleLevel()).reversed());
            bindManagementTeam(management);
        });
    }

    private void bindManagementTeam(List<GroupMembersInfo> members) {
        // The observer runs on every list update, so old rows are cleared first; without this,
        // each reload would append duplicate rows.
        view.managementRoleList.removeAllViews();
        // With no owner or admin in the list, for example an empty list, the whole card is hidden.
        view.managementTeamCard.setVisibility(members.isEmpty() ? android.view.View.GONE
            : android.view.View.VISIBLE);
        for (GroupMembersInfo member : members) {
            View row = getLayoutInflater().inflate(R.layout.item_channel_management_role,
                view.managementRoleList, false);
            AvatarImage avatar = row.findViewById(R.id.channelRoleAvatar);
            TextView name = row.findViewById(R.id.channelRoleName);
            TextView userId = row.findViewById(R.id.channelRoleId);
            TextView role = row.findViewById(R.id.channelRoleBadge);
            TextView action = row.findViewById(R.id.channelRoleAction);
            // TextUtils.isEmpty treats null and "" alike, so either falls back to the user ID.
            String displayName = TextUtils.isEmpty(member.getNickname())
                ? member.getUserID()
                : member.getNickname();
            avatar.setCircle(true);
            avatar.load(member.getFaceURL(), displayName);
            name.setText(displayName);
            userId.setText(getString(io.openim.android.ouicore.R.string.channel_member_id,
                member.getUserID()));
            // The filter only lets owners and admins through, so every non-owner row here is an
            // admin.
            role.setText(member.getRoleLevel() == GroupVM.ROLE_OWNER
                ? io.openim.android.ouicore.R.string.channel_owner
                : io.openim.android.ouicore.R.string.channel_admin);
            // A null isOwner counts as false. Only admin rows get the action, and only for an
            // owner viewer, so the owner's own row never shows it.
            boolean canDemote = Boolean.TRUE.equals(vm.isOwner.val())
                && member.getRoleLevel() == GroupVM.ROLE_ADMIN;
            action.setVisibility(canDemote ? android.view.View.VISIBLE : android.view.View.GONE);
            // Demotion passes 20, which confirmMemberRole treats as not ROLE_ADMIN and so shows
            // the cancel-admin confirm text.
            action.setOnClickListener(canDemote
                ? v -> confirmMemberRole(member, 20) : null);
            view.managementRoleList.addView(row);
        }
    }

    private void click() {
        view.transferPermissions.setOnClickListener(v -> gotoMemberList());
        view.addAdministrator.setOnClickListener(v -> selectNewAdministrator());
        TextView introduction = findViewById(R.id.channelIntroductionValue);
        // A null or empty introduction shows the placeholder string instead.
        vm.groupIntroduction.observe(this, text -> introduction.setText(TextUtils.isEmpty(text)
            ? getString(io.openim.android.ouicore.R.string.contact_channel_no_introduction) : text));
        findViewById(R.id.channelIntroductionEdit).setOnClickListener(v -> editIntroduction());
    }

    /**
     * The owner edits the channel's introduction; a blank one is refused. Save keeps the dialog
     * until the server has it.
     */
    private void editIntroduction() {
        // Non-owners tapping edit get no dialog at all.
        if (!Boolean.TRUE.equals(vm.isOwner.val())) {
            return;
        }
        DialogChannelIntroductionBinding editor =
            DialogChannelIntroductionBinding.inflate(getLayoutInflater());
        BaseDialog dialog = new BaseDialog(this);
        dialog.setContentView(editor.getRoot());
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        String current = vm.groupIntroduction.val();
        editor.channelIntroductionInput.setText(current == null ? "" : current);
        // Puts the cursor after the prefilled text.
        editor.channelIntroductionInput.setSelection(editor.channelIntroductionInput.length());
        editor.channelIntroductionCancel.setOnClickListener(v -> dialog.dismiss());
        editor.channelIntroductionSave.setOnClickListener(v -> {
            // Trimming makes a whitespace-only entry count as blank.
            String text = editor.channelIntroductionInput.getText().toString().trim();
            if (text.isEmpty()) {
                editor.channelIntroductionInput.setError(
                    getString(io.openim.android.ouicore.R.string.channel_introduction_input_hint));
                return;
            }
            // Disabling Save stops a second submit while the request is pending.
            editor.channelIntroductionSave.setEnabled(false);
            editor.channelIntroductionSave.setText(io.openim.android.ouicore.R.string.channel_introduction_saving);
            vm.setGroupIntroduction(text, result -> {
                // A non-null result closes the dialog; a null one keeps it open and restores the
                // button so the user can retry.
                if (result != null) {
                    dialog.dismiss();
                    return;
                }
                toast(getString(io.openim.android.ouicore.R.string.save_failure));
                editor.channelIntroductionSave.setEnabled(true);
                editor.channelIntroductionSave.setText(io.openim.android.ouicore.R.string.save);
            });
        });
        dialog.show();
    }

    private void selectNewAdministrator() {
        // Only the owner can open the picker, and not while a role change is pending.
        if (!Boolean.TRUE.equals(vm.isOwner.val()) || roleUpdateInFlight) {
            return;
        }
        // This local vm shadows the GroupVM field, hence this.vm on the next line. It is
        // configured before the picker activity starts.
        GroupMemberVM vm = Easy.installVM(GroupMemberVM.class);
        vm.groupId = this.vm.groupId;
        vm.isRemoveOwnerAndAdmin = true;
        vm.setIntention(GroupMemberVM.Intention.SELECT_SINGLE);
        vm.setOnFinishListener(activity -> {
            // With nothing chosen, the listener returns without finishing the picker.
            if (vm.choiceList.val().isEmpty()) {
                return;
            }
            MultipleChoice multipleChoice = vm.choiceList.val().get(0);
            // Only the ID and nickname are filled in, because those are all confirmMemberRole and
            // updateMemberRole read.
            GroupMembersInfo member = new GroupMembersInfo();
            member.setUserID(multipleChoice.key);
            member.setNickname(multipleChoice.name);
            // The picker closes before the confirm dialog opens on this screen.
            activity.finish();
            confirmMemberRole(member, GroupVM.ROLE_ADMIN);
        });
        startActivity(new Intent(this, SuperGroupMemberActivity.class));
    }

    private void confirmMemberRole(GroupMembersInfo member, int roleLevel) {
        // Rechecked here because the row's demote action reaches this method without passing
        // through selectNewAdministrator.
        if (!Boolean.TRUE.equals(vm.isOwner.val()) || roleUpdateInFlight) {
            return;
        }
        String displayName = TextUtils.isEmpty(member.getNickname())
            ? member.getUserID()
            : member.getNickname();
        CommonDialog dialog = new CommonDialog(this);
        // ROLE_ADMIN picks the add text; any other level, such as the 20 passed by the demote
        // action, picks the cancel text.
        int title = roleLevel == GroupVM.ROLE_ADMIN
            ? io.openim.android.ouicore.R.string.channel_add_admin_confirm
            : io.openim.android.ouicore.R.string.channel_cancel_admin_confirm;
        dialog.getMainView().tips.setText(getString(title, displayName));
        dialog.getMainView().cancel.setOnClickListener(v -> dialog.dismiss());
        dialog.getMainView().confirm.setOnClickListener(v -> {
            // If two dialogs are confirmed, the flag check in updateMemberRole lets only the first
            // request through.
            dialog.dismiss();
            updateMemberRole(member.getUserID(), roleLevel);
        });
        dialog.show();
    }

    private void updateMemberRole(String userId, int roleLevel) {
        if (roleUpdateInFlight) {
            return;
        }
        // The flag is set before the async call, so repeated taps during the request are ignored
        // until a callback clears it.
        roleUpdateInFlight = true;
        view.addAdministrator.setEnabled(false);
        SetGroupMemberInfo info = new SetGroupMemberInfo();
        info.setGroupID(vm.groupId);
        info.setUserID(userId);
        info.setRoleLevel(roleLevel);
        OpenIMClient.getInstance().groupManager.setGroupMemberInfo(info,
            new IMUtil.IMCallBack<String>() {
                @Override
                public void onError(int code, String error) {
                    // On failure, group info, the caller's own member info and the member list are
                    // all reloaded, so isOwner and the card resync from the server.
                    roleUpdateInFlight = false;
                    view.addAdministrator.setEnabled(true);
                    toast(UserErrorMessage.fromError(code, error));
                    vm.getGroupsInfo();
                    vm.getMyMemberInfo();
                    vm.getGroupMemberList(100);
                }

                @Override
                public void onSuccess(String data) {
                    roleUpdateInFlight = false;
                    view.addAdministrator.setEnabled(true);
                    toast(getString(io.openim.android.ouicore.R.string.channel_admin_updated));
                    // Only the member list is reloaded; the observer then rebuilds the rows with
                    // the new roles.
                    vm.getGroupMemberList(100);
                }
            });
    }

    private void gotoMemberList() {
        // Unlike selectNewAdministrator, this picker has no owner check and does not set
        // isRemoveOwnerAndAdmin.
        GroupMemberVM vm = Easy.installVM(GroupMemberVM.class);
        vm.groupId = this.vm.groupId;
        vm.setIntention(GroupMemberVM.Intention.SELECT_SINGLE);
        vm.setOnFinishListener(activity -> {
            if (vm.choiceList.val().isEmpty()) {
                return;
            }
            MultipleChoice choice = vm.choiceList.val().get(0);
            // The dialog is built on the picker activity, which is still in the foreground at this
            // point.
            CommonDialog dialog = new CommonDialog(activity);
            dialog.getMainView().tips.setText(
                String.format(BaseApp.inst().getString(io.openim.android.ouicore.R.string.transfer_permission), choice.name));
            dialog.getMainView().cancel.setOnClickListener(v -> dialog.dismiss());
            dialog.getMainView().confirm.setOnClickListener(v -> {
                dialog.dismiss();
                // The callback toasts success and then finishes both the picker and this
                // management screen.
                this.vm.transferGroupOwner(choice.key, result -> {
                    toast(getString(io.openim.android.ouicore.R.string.transfer_succ));
                    activity.finish();
                    finish();
                });
            });
            dialog.show();
        });
        startActivity(new Intent(this, SuperGroupMemberActivity.class));
    }
}
