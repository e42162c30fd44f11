package io.openim.android.demo.ui.person;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.android.arouter.facade.annotation.Route;

import io.openim.android.demo.R;
import io.openim.android.demo.databinding.LayoutSearchItemBinding;
import io.openim.android.ouicore.api.OneselfService;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.UserList;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.NetObserver;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.utils.UserErrorMessage;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.models.FriendApplicationInfo;
import io.openim.android.sdk.models.UserInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Add a friend: finds users by ID or phone number (user/search/public) and sends a friend request
 * with a greeting to one of them (SendVerifyActivity); below, the requests others sent to the
 * signed-in user, with their greetings, each to be accepted.
 */
@Route(path = "/main/AddConversActivity")
public class AddConversActivity extends AppCompatActivity {
    private EditText keyword;
    private LinearLayout results;
    private LinearLayout requests;
    /** The hit whose request the greeting screen sends; it shows the request as sent. */
    private TextView requesting;
    private final ActivityResultLauncher<Intent> greeting = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() != RESULT_OK || requesting == null) return;
                requesting.setText(R.string.friend_request_sent);
                requesting.setEnabled(false);
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friend);
        keyword = findViewById(R.id.friendKeyword);
        results = findViewById(R.id.friendResults);
        requests = findViewById(R.id.friendRequests);
        findViewById(R.id.friendSearch).setOnClickListener(v -> search());
        readRequests();
    }

    private void search() {
        String text = keyword.getText().toString().trim();
        if (text.isEmpty()) return;
        Parameter parameter = new Parameter();
        parameter.add("keyword", text);
        Map<String, Integer> pagination = new HashMap<>();
        pagination.put("pageNumber", 1);
        pagination.put("showNumber", 20);
        parameter.add("pagination", pagination);
        N.API(OneselfService.class)
                .searchUser(parameter.buildJsonBody())
                .map(OneselfService.turn(UserList.class))
                .compose(N.IOMain())
                .subscribe(new NetObserver<UserList>("") {
                    @Override
                    public void onSuccess(UserList userList) {
                        showResults(userList == null ? null : userList.users);
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        toast(e.getMessage());
                    }
                });
    }

    /** Each hit with its avatar, name and ID; "add friend" opens the greeting screen. */
    private void showResults(List<UserInfo> users) {
        results.removeAllViews();
        if (users == null || users.isEmpty()) {
            toast(getString(io.openim.android.ouicore.R.string.not_find_user));
            return;
        }
        String self = BaseApp.inst().loginCertificate == null ? null : BaseApp.inst().loginCertificate.userID;
        for (UserInfo user : users) {
            if (user == null || TextUtils.equals(self, user.getUserID())) continue;
            LayoutSearchItemBinding row = LayoutSearchItemBinding.inflate(getLayoutInflater(), results, true);
            String name = displayName(user.getNickname(), user.getUserID());
            row.avatar.load(user.getFaceURL(), name);
            row.nickName.setText(name);
            row.userId.setText(getString(R.string.person_id, user.getUserID()));
            row.sendMessage.setText(R.string.contact_add_friend);
            row.sendMessage.setOnClickListener(v -> {
                requesting = row.sendMessage;
                greeting.launch(new Intent(this, SendVerifyActivity.class).putExtra("Id", user.getUserID()));
            });
        }
    }

    private void readRequests() {
        OpenIMClient.getInstance().friendshipManager.getFriendApplicationListAsRecipient(
                new OnBase<List<FriendApplicationInfo>>() {
                    @Override
                    public void onSuccess(List<FriendApplicationInfo> data) {
                        requests.removeAllViews();
                        if (data == null) return;
                        for (FriendApplicationInfo info : data) {
                            if (info == null) continue;
                            boolean waiting = info.getHandleResult() == 0;
                            // The sender's greeting shows under the name.
                            String name = displayName(info.getFromNickname(), info.getFromUserID());
                            Button accept = addRow(requests, TextUtils.isEmpty(info.getReqMsg())
                                            ? name : name + "\n" + info.getReqMsg(),
                                    getString(waiting ? R.string.friend_request_accept
                                            : R.string.friend_request_accepted));
                            accept.setEnabled(waiting);
                            if (info.getHandleResult() < 0) accept.setVisibility(View.GONE);
                            if (waiting) accept.setOnClickListener(v -> accept(info.getFromUserID(), accept));
                        }
                    }
                });
    }

    private void accept(String fromUserID, Button accept) {
        accept.setEnabled(false);
        OpenIMClient.getInstance().friendshipManager.acceptFriendApplication(new OnBase<String>() {
            @Override
            public void onError(int code, String error) {
                accept.setEnabled(true);
                toast(UserErrorMessage.fromError(code, error));
            }

            @Override
            public void onSuccess(String data) {
                accept.setText(R.string.friend_request_accepted);
            }
        }, fromUserID, "");
    }

    private Button addRow(LinearLayout list, CharSequence name, String action) {
        View row = getLayoutInflater().inflate(R.layout.item_person_action, list, false);
        ((TextView) row.findViewById(R.id.personRowName)).setText(name);
        Button button = row.findViewById(R.id.personRowAction);
        button.setText(action);
        list.addView(row);
        return button;
    }

    private static String displayName(String nickname, String userID) {
        return TextUtils.isEmpty(nickname) ? userID : nickname;
    }

    private void toast(String text) {
        if (!TextUtils.isEmpty(text)) Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
