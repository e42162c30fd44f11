package io.openim.android.ouigroup.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.IView;
import io.openim.android.ouicore.entity.ExUserInfo;
import io.openim.android.ouicore.utils.ChannelMetadata;
import io.openim.android.ouicore.vm.GroupVM;
import io.openim.android.ouicore.vm.SocialityVM;
import io.openim.android.ouigroup.R;
import io.openim.android.ouigroup.databinding.ActivityCreateGroupBinding;
import io.openim.android.sdk.models.UserInfo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Creates a channel: its name and introduction (two-way bound to the opener's GroupVM), its
 * display mode (read or search), the friends ticked below as its members; on success the new
 * channel's chat opens.
 */
@Route(path = "/group/CreateGroupActivity")
public class CreateGroupActivity extends AppCompatActivity implements IView {
    private GroupVM vm;
    private final SocialityVM socialityVM = new SocialityVM();
    private final Set<String> members = new LinkedHashSet<>();
    private LinearLayout memberList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The conversation list's "+" menu puts a fresh GroupVM in the cache before opening this.
        vm = BaseApp.inst().getVMByCache(GroupVM.class);
        if (vm == null) {
            vm = new GroupVM();
            BaseApp.inst().putVM(vm);
        }
        vm.setIView(this);
        ActivityCreateGroupBinding view = ActivityCreateGroupBinding.inflate(getLayoutInflater());
        view.setLifecycleOwner(this);
        view.setGroupVM(vm);
        setContentView(view.getRoot());
        // The friends to tick follow the form, above the create button.
        LinearLayout form = findViewById(R.id.createGroupForm);
        TextView title = new TextView(this);
        title.setText(R.string.create_group_members);
        form.addView(title);
        memberList = new LinearLayout(this);
        memberList.setOrientation(LinearLayout.VERTICAL);
        form.addView(memberList);
        findViewById(io.openim.android.ouicore.R.id.back).setOnClickListener(v -> finish());
        view.submit.setOnClickListener(v -> create(view));
        socialityVM.exUserInfo.observe(this, this::showFriends);
        socialityVM.getAllFriend();
    }

    private void showFriends(List<ExUserInfo> friends) {
        memberList.removeAllViews();
        if (friends == null) return;
        for (ExUserInfo friend : friends) {
            UserInfo user = friend.userInfo;
            CheckBox box = new CheckBox(this);
            box.setText(TextUtils.isEmpty(user.getNickname()) ? user.getUserID() : user.getNickname());
            box.setChecked(members.contains(user.getUserID()));
            box.setOnCheckedChangeListener((button, checked) -> {
                if (checked) members.add(user.getUserID());
                else members.remove(user.getUserID());
            });
            memberList.addView(box);
        }
    }

    private void create(ActivityCreateGroupBinding view) {
        view.submit.setEnabled(false);
        String mode = view.channelModeSearch.isChecked() ? ChannelMetadata.MODE_SEARCH : ChannelMetadata.MODE_READ;
        vm.createGroup(new ArrayList<>(members), mode, groupID -> {
            ARouter.getInstance().build("/conversation/ChatActivity").withString("group_id", groupID)
                    .withString("name", vm.groupName.val()).navigation(this);
            BaseApp.inst().removeCacheVM(vm);
            finish();
        });
    }

    @Override
    public void toast(String msg) {
        // A failed create lets the user try again.
        View submit = findViewById(R.id.submit);
        if (submit != null) submit.setEnabled(true);
        if (!TextUtils.isEmpty(msg)) Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
