package io.openim.android.demo.ui.person;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;

import io.openim.android.demo.R;
import io.openim.android.demo.ui.user.MoreDataActivity;
import io.openim.android.demo.vm.PersonalVM;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.services.CallingService;
import io.openim.android.ouicore.utils.UserErrorMessage;
import io.openim.android.ouicore.widget.AvatarImage;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.models.FriendshipInfo;
import io.openim.android.sdk.models.PublicUserInfo;

import java.util.Collections;
import java.util.List;

/**
 * A person's profile (extra "Id"): their name and ID, and from here a chat or a voice call with
 * them, a friend request when they are no friend yet, and their full details (MoreDataActivity).
 */
@Route(path = "/main/PersonDetailActivity")
public class PersonDetailActivity extends AppCompatActivity {
    private String userID;
    private String name;
    private TextView nameView;
    private AvatarImage avatar;
    private Button addFriend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_detail);
        userID = getIntent().getStringExtra("Id");
        if (TextUtils.isEmpty(userID)) {
            finish();
            return;
        }
        name = userID;
        nameView = findViewById(R.id.personName);
        avatar = findViewById(R.id.personAvatar);
        addFriend = findViewById(R.id.personAddFriend);
        nameView.setText(userID);
        ((TextView) findViewById(R.id.personId)).setText(getString(R.string.person_id, userID));
        findViewById(R.id.personSendMessage).setOnClickListener(v -> ARouter.getInstance()
                .build("/conversation/ChatActivity").withString("Id", userID).withString("name", name)
                .navigation(this));
        findViewById(R.id.personCall).setOnClickListener(v -> call());
        findViewById(R.id.personMoreData).setOnClickListener(v -> {
            PersonalVM personalVM = new PersonalVM();
            personalVM.uid = userID;
            BaseApp.inst().putVM(personalVM);
            startActivity(new Intent(this, MoreDataActivity.class));
        });
        addFriend.setOnClickListener(v -> requestFriend());
        // Oneself is no one to chat with, call or befriend.
        boolean self = BaseApp.inst().loginCertificate != null
                && userID.equals(BaseApp.inst().loginCertificate.userID);
        findViewById(R.id.personSendMessage).setVisibility(self ? View.GONE : View.VISIBLE);
        findViewById(R.id.personCall).setVisibility(self ? View.GONE : View.VISIBLE);
        readUser();
        if (!self) readFriendship();
    }

    private void readUser() {
        OpenIMClient.getInstance().userInfoManager.getUsersInfo(new OnBase<List<PublicUserInfo>>() {
            @Override
            public void onError(int code, String error) {
                toast(UserErrorMessage.fromError(code, error));
            }

            @Override
            public void onSuccess(List<PublicUserInfo> data) {
                if (data == null || data.isEmpty() || isFinishing()) return;
                PublicUserInfo info = data.get(0);
                if (!TextUtils.isEmpty(info.getNickname())) name = info.getNickname();
                nameView.setText(name);
                avatar.load(info.getFaceURL(), name);
            }
        }, Collections.singletonList(userID));
    }

    private void readFriendship() {
        OpenIMClient.getInstance().friendshipManager.checkFriend(new OnBase<List<FriendshipInfo>>() {
            @Override
            public void onSuccess(List<FriendshipInfo> data) {
                boolean friend = data != null && !data.isEmpty() && data.get(0).getResult() == 1;
                addFriend.setVisibility(friend ? View.GONE : View.VISIBLE);
            }
        }, Collections.singletonList(userID));
    }

    /** The request goes with a greeting, written on its own screen. */
    private void requestFriend() {
        startActivity(new Intent(this, SendVerifyActivity.class).putExtra("Id", userID));
    }

    private void call() {
        CallingService service = (CallingService) ARouter.getInstance()
                .build("/CallingService/CallingServiceImp").navigation();
        if (service == null) return;
        IMUtil.requestVoiceCallPermissions(this, () ->
                service.call(IMUtil.buildSignalingInfo(false, Collections.singletonList(userID))));
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
