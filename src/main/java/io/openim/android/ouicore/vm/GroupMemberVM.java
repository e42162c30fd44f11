package io.openim.android.ouicore.vm;

import android.app.Activity;
import android.text.TextUtils;

import io.openim.android.ouicore.base.IView;
import io.openim.android.ouicore.base.vm.State;
import io.openim.android.ouicore.base.vm.injection.BaseVM;
import io.openim.android.ouicore.ex.MultipleChoice;
import io.openim.android.ouicore.utils.UserErrorMessage;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.models.GroupMembersInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The member picker of one channel. The opener installs it (Easy.installVM), names the channel
 * and what the pick is for, and sets a finish listener; the picker screen lists the members,
 * collects the chosen ones in choiceList and calls finishIntention with itself when done.
 */
public class GroupMemberVM extends BaseVM<IView> {
    public enum Intention {
        /** Only listing, nothing is picked. */
        BROWSE,
        /** Exactly one member is picked; choosing another replaces the choice. */
        SELECT_SINGLE
    }

    /** Runs when the picker finishes; the picker activity decides whether it closes. */
    public interface OnFinishListener {
        void onFinish(Activity activity);
    }

    public String groupId;
    /** Leaves the owner and the admins out of the list, so only plain members can be picked. */
    public boolean isRemoveOwnerAndAdmin;
    public final State<List<GroupMembersInfo>> members = new State<>(new ArrayList<>());
    public final State<List<MultipleChoice>> choiceList = new State<>(new ArrayList<>());
    private Intention intention = Intention.BROWSE;
    private OnFinishListener onFinishListener;

    public void setIntention(Intention intention) {
        this.intention = intention == null ? Intention.BROWSE : intention;
    }

    public Intention getIntention() {
        return intention;
    }

    public void setOnFinishListener(OnFinishListener listener) {
        onFinishListener = listener;
    }

    /** Reads up to count members of the channel into members. */
    public void loadMembers(int count) {
        if (TextUtils.isEmpty(groupId)) return;
        String requested = groupId;
        OpenIMClient.getInstance().groupManager.getGroupMemberList(new OnBase<List<GroupMembersInfo>>() {
            @Override
            public void onError(int code, String error) {
                IView view = getIView();
                if (view != null) view.toast(UserErrorMessage.fromError(code, error));
            }

            @Override
            public void onSuccess(List<GroupMembersInfo> data) {
                if (!TextUtils.equals(requested, groupId)) return;
                List<GroupMembersInfo> shown = new ArrayList<>();
                if (data != null) {
                    for (GroupMembersInfo member : data) {
                        if (member == null) continue;
                        if (isRemoveOwnerAndAdmin && (member.getRoleLevel() == GroupVM.ROLE_OWNER
                                || member.getRoleLevel() == GroupVM.ROLE_ADMIN)) continue;
                        shown.add(member);
                    }
                }
                members.setValue(shown);
            }
        }, requested, 0, 0, Math.max(1, count));
    }

    /** Picks a member (or, when already picked, drops the pick); nothing while only browsing. */
    public void select(GroupMembersInfo member) {
        if (member == null || intention == Intention.BROWSE) return;
        List<MultipleChoice> choices = new ArrayList<>(choiceList.val());
        boolean picked = choices.removeIf(choice -> TextUtils.equals(choice.key, member.getUserID()));
        if (!picked) {
            if (intention == Intention.SELECT_SINGLE) choices.clear();
            String name = TextUtils.isEmpty(member.getNickname()) ? member.getUserID() : member.getNickname();
            MultipleChoice choice = new MultipleChoice(member.getUserID(), name, member.getFaceURL());
            choice.isSelect = true;
            choices.add(choice);
        }
        choiceList.setValue(choices);
    }

    public boolean isSelected(String userID) {
        for (MultipleChoice choice : choiceList.val()) {
            if (TextUtils.equals(choice.key, userID)) return true;
        }
        return false;
    }

    /** Ends the pick: hands the picker activity to the opener's listener. */
    public void finishIntention(Activity activity) {
        if (onFinishListener != null) onFinishListener.onFinish(activity);
    }
}
