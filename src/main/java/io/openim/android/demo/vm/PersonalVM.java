package io.openim.android.demo.vm;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson2.JSON;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import io.openim.android.demo.auth.DeviceAuthManager;
import io.openim.android.demo.model.BusinessParsers;
import io.openim.android.ouicore.api.NiService;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.BaseViewModel;
import io.openim.android.ouicore.base.vm.State;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.NetObserver;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.net.bage.GsonHel;
import io.openim.android.ouicore.utils.Constants;
import io.openim.android.ouicore.widget.WaitDialog;
import io.openim.android.sdk.models.UserInfo;

/**
 * Profile of one user from the chat server (user/find/full): the signed-in user's own profile,
 * which it also edits through user/update, or the user named by uid.
 */
public class PersonalVM extends BaseViewModel {
    /** User shown by the read-only profile page; set by the page that opens it. */
    public String uid;
    public State<UserInfo> userInfo = new State<>();
    public WaitDialog waitDialog;
    private boolean avatarUpdatePending;
    private boolean avatarPageAttached = true;

    @Override
    public void setContext(Context context) {
        super.setContext(context);
        if (waitDialog == null && context != null) waitDialog = new WaitDialog(context);
    }

    public void getSelfUserInfo() {
        BaseApp app = BaseApp.inst();
        if (app.loginCertificate == null) return;
        getUserInfo(app.loginCertificate.userID);
    }

    public void getUserInfo(String userID) {
        if (TextUtils.isEmpty(userID)) return;
        Parameter parameter = new Parameter().add("userIDs", List.of(userID));
        N.API(NiService.class)
                .post(Constants.getChatTokenUrl() + "user/find/full", parameter.buildJsonBody())
                .map(body -> {
                    Map<String, Object> response = BusinessParsers.asMap(JSON.parseObject(body.string()));
                    int code = BusinessParsers.readInt(response, "errCode");
                    if (code != 0) {
                        throw new RuntimeException(BusinessParsers.readString(response, "errDlt", "errMsg"));
                    }
                    List<Map<String, Object>> users = BusinessParsers.extractMapList(
                            response.get("data"), "users", "list");
                    if (users.isEmpty()) throw new RuntimeException("user not found");
                    return GsonHel.fromJson(JSON.toJSONString(users.get(0)), UserInfo.class);
                })
                .compose(N.IOMain())
                .subscribe(new NetObserver<UserInfo>(getContext()) {
                    @Override
                    public void onSuccess(UserInfo info) {
                        userInfo.setValue(info);
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        toastError(e);
                    }
                });
    }

    public void setNickname(String nickname) {
        update(new Parameter().add("nickname", nickname), null);
    }

    /** 1 male, 2 female. */
    public void setGender(int gender) {
        update(new Parameter().add("gender", gender), null);
    }

    /** Birthday in milliseconds. */
    public void setBirthday(long birth) {
        update(new Parameter().add("birth", birth), null);
    }

    /**
     * Saves an uploaded avatar. stillCurrent is asked when the server answers; when it says false
     * the page, upload or account changed meanwhile and the answer is dropped.
     */
    public void setFaceURL(String faceURL, BooleanSupplier stillCurrent) {
        avatarUpdatePending = true;
        update(new Parameter().add("faceURL", faceURL), stillCurrent);
    }

    public boolean isAvatarUpdatePending() {
        return avatarUpdatePending;
    }

    /** The avatar page is gone: pending answers must not touch it any more. */
    public void detachAvatarPage() {
        avatarPageAttached = false;
        avatarUpdatePending = false;
    }

    private void update(Parameter parameter, BooleanSupplier stillCurrent) {
        BaseApp app = BaseApp.inst();
        if (app.loginCertificate == null) return;
        final String userID = app.loginCertificate.userID;
        parameter.add("userID", userID);
        if (waitDialog != null && avatarPageAttached) waitDialog.show();
        N.API(NiService.class)
                .post(Constants.getChatTokenUrl() + "user/update", parameter.buildJsonBody())
                .map(body -> {
                    Map<String, Object> response = BusinessParsers.asMap(JSON.parseObject(body.string()));
                    int code = BusinessParsers.readInt(response, "errCode");
                    if (code != 0) {
                        throw new RuntimeException(BusinessParsers.readString(response, "errDlt", "errMsg"));
                    }
                    return code;
                })
                .compose(N.IOMain())
                .subscribe(new NetObserver<Integer>(getContext()) {
                    @Override
                    public void onSuccess(Integer ignored) {
                        if (stillCurrent != null) avatarUpdatePending = false;
                        if (waitDialog != null) waitDialog.dismiss();
                        // A saved profile clears the server's need-profile mark.
                        DeviceAuthManager.markProfileCompletedIfNeeded();
                        if (stillCurrent != null && !stillCurrent.getAsBoolean()) return;
                        getUserInfo(userID);
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        if (stillCurrent != null) avatarUpdatePending = false;
                        if (waitDialog != null) waitDialog.dismiss();
                        toastError(e);
                    }
                });
    }

    private void toastError(Throwable e) {
        String msg = e == null ? null : e.getMessage();
        if (!TextUtils.isEmpty(msg)) {
            Toast.makeText(BaseApp.inst(), msg, Toast.LENGTH_SHORT).show();
        }
    }
}
