package io.openim.android.ouicontact.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;

import io.openim.android.ouicontact.R;
import io.openim.android.ouicontact.databinding.ActivityAllFriendBinding;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.entity.ExUserInfo;
import io.openim.android.ouicore.ex.MultipleChoice;
import io.openim.android.ouicore.vm.SelectTargetVM;
import io.openim.android.ouicore.vm.SocialityVM;
import io.openim.android.sdk.models.UserInfo;

import java.util.List;

/**
 * All friends, one row each. Opened from a chat with formChat=true it is a picker: a tap puts the
 * friend into the opener's SelectTargetVM (for a contact card) and closes; otherwise a tap opens
 * the friend's profile.
 */
@Route(path = "/contact/AllFriendActivity")
public class AllFriendActivity extends AppCompatActivity {
    private final SocialityVM socialityVM = new SocialityVM();
    private LinearLayout list;
    private boolean fromChat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fromChat = getIntent().getBooleanExtra("formChat", false);
        ActivityAllFriendBinding binding = ActivityAllFriendBinding.inflate(getLayoutInflater());
        list = (LinearLayout) binding.getRoot();
        setContentView(list);
        setTitle(R.string.all_friends_title);
        socialityVM.exUserInfo.observe(this, this::showFriends);
        socialityVM.getAllFriend();
    }

    private void showFriends(List<ExUserInfo> friends) {
        list.removeAllViews();
        if (friends == null) return;
        for (ExUserInfo friend : friends) {
            UserInfo user = friend.userInfo;
            String name = !TextUtils.isEmpty(user.getRemark()) ? user.getRemark()
                    : TextUtils.isEmpty(user.getNickname()) ? user.getUserID() : user.getNickname();
            View row = getLayoutInflater().inflate(R.layout.item_person_action, list, false);
            ((TextView) row.findViewById(R.id.personRowName)).setText(name);
            row.findViewById(R.id.personRowAction).setVisibility(View.GONE);
            row.setOnClickListener(v -> pick(user, name));
            list.addView(row);
        }
    }

    private void pick(UserInfo user, String name) {
        if (!fromChat) {
            ARouter.getInstance().build("/main/PersonDetailActivity").withString("Id", user.getUserID())
                    .navigation(this);
            return;
        }
        SelectTargetVM selectTargetVM = Easy.find(SelectTargetVM.class);
        selectTargetVM.addMetaData(new MultipleChoice(user.getUserID(), name, user.getFaceURL()));
        finish();
        selectTargetVM.finishIntention();
    }
}
