/*
 * Lets the user edit their own profile. It loads self info into PersonalVM and redraws from the
 * userInfo observer. The avatar is picked, uploaded through the OpenIM SDK, and the returned url
 * is passed to vm.setFaceURL. The nickname comes back from EditTextActivity; gender and birthday
 * are set through a menu and a date picker. Each avatar upload captures a generation number, the
 * account generation and the user ID. Callbacks are posted to a main-thread Handler and acted on
 * only while all three still match and the page is alive. onDestroy bumps the generation and
 * clears that handler.
 */
package io.openim.android.demo.ui.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.bigkoo.pickerview.builder.TimePickerBuilder;

import io.openim.android.demo.databinding.ActivityPersonalInfoBinding;
import io.openim.android.demo.ui.main.EditTextActivity;
import io.openim.android.demo.vm.PersonalVM;
import io.openim.android.ouicore.R;
import io.openim.android.ouicore.base.BaseActivity;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.net.AppEndpoints;
import io.openim.android.ouicore.net.bage.GsonHel;
import io.openim.android.ouicore.utils.TimeUtil;
import io.openim.android.ouicore.utils.UserErrorMessage;
import io.openim.android.ouicore.widget.BottomPopDialog;
import io.openim.android.ouicore.widget.PhotographAlbumDialog;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnFileUploadProgressListener;
import io.openim.android.sdk.models.PutArgs;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class PersonalInfoActivity extends BaseActivity<PersonalVM, ActivityPersonalInfoBinding> {
    private PhotographAlbumDialog avatarDialog;
    /**
     * Every upload callback runs through this main-looper handler. Removing its callbacks drops
     * results that are still queued.
     */
    private final Handler avatarCallbacks = new Handler(Looper.getMainLooper());
    /**
     * Incremented at the start of each upload and in onDestroy. A callback acts only if the value
     * it captured still equals this field.
     */
    private long avatarUploadGeneration;
    /**
     * Set in onDestroy so isAvatarPageActive turns false even before isDestroyed() does.
     */
    private boolean avatarPageDestroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        bindVM(PersonalVM.class);
        super.onCreate(savedInstanceState);
        bindViewDataBinding(ActivityPersonalInfoBinding.inflate(getLayoutInflater()));
        findViewById(R.id.back).setOnClickListener(v -> finish());
        vm.getSelfUserInfo();
        initView();
        click();
    }

    private void click() {
        avatarDialog = new PhotographAlbumDialog(this);
        // A null or empty selection, or an empty first path, gives an upload-error toast. Only the
        // first path is uploaded.
        avatarDialog.setOnSelectResultListener(result -> {
            if (!isAvatarPageActive()) {
                return;
            }
            if (result == null || result.length == 0 || TextUtils.isEmpty(result[0])) {
                toast(getString(R.string.upload_err));
                return;
            }
            startAvatarUpload(result[0]);
        });

        view.avatarLy.setOnClickListener(v -> {
            if (isAvatarPageActive()) {
                avatarDialog.show();
            }
        });

        // Sends the current nickname, or "" if info is not loaded yet, along with a title. The
        // edited text returns through nicknameLauncher.
        view.nickNameLy.setOnClickListener(v -> nicknameLauncher.launch(new Intent(this,
                EditTextActivity.class)
                .putExtra("init_txt", vm.userInfo.val() == null ? "" : vm.userInfo.val().getNickname())
                .putExtra("title",getString(R.string.NickName))));
        // menu1 sets gender 1 (male), menu2 sets 2, and menu3 only closes the dialog.
        view.genderLy.setOnClickListener(view -> {
            BottomPopDialog dialog = new BottomPopDialog(this);
            dialog.show();
            dialog.getMainView().menu3.setOnClickListener(v -> dialog.dismiss());
            dialog.getMainView().menu1.setText(R.string.male);
            dialog.getMainView().menu2.setText(R.string.girl);
            dialog.getMainView().menu1.setOnClickListener(v -> {
                vm.setGender(1);
                dialog.dismiss();
            });
            dialog.getMainView().menu2.setOnClickListener(v -> {
                vm.setGender(2);
                dialog.dismiss();
            });
        });

        // The picked date is passed to setBirthday as epoch milliseconds.
        view.birthdayLy.setOnClickListener(v -> new TimePickerBuilder(this,
                (date, picked) -> vm.setBirthday(date.getTime())).build().show(v));
    }

    void startAvatarUpload(String avatarPath) {
        if (!isAvatarPageActive()) {
            return;
        }
        // Returns silently when info is not loaded, an avatar update is still pending in the view
        // model, there is no login certificate, or the path is empty.
        if (vm.userInfo.val() == null || vm.isAvatarUpdatePending() || BaseApp.inst().loginCertificate == null
                || TextUtils.isEmpty(avatarPath)) {
            return;
        }
        // Example: if upload 3 is still in flight when the user picks again, this becomes 4, and
        // upload 3's result fails isCurrentAvatarUpload.
        final long generation = ++avatarUploadGeneration;
        final long accountGeneration = AppEndpoints.accountGeneration();
        final String specificUserID = BaseApp.inst().loginCertificate.userID;
        // Drops callbacks from earlier uploads that are queued but not yet run.
        avatarCallbacks.removeCallbacksAndMessages(null);
        // Previews the local file right away. avatarUploadFailed restores the stored avatar if the
        // upload fails.
        view.avatar.load(avatarPath, vm.userInfo.val().getNickname());
        vm.waitDialog.show();
        uploadAvatarFile(new OnFileUploadProgressListener() {
            // Makes deliver act at most once per listener. Whichever of success or error is posted
            // first wins, and later calls are ignored.
            private boolean completed;

            private void deliver(Runnable action) {
                avatarCallbacks.post(() -> {
                    if (completed) {
                        return;
                    }
                    completed = true;
                    // Staleness is checked when the callback runs on the main thread, not when the
                    // SDK calls it.
                    if (isCurrentAvatarUpload(generation, accountGeneration, specificUserID)) {
                        action.run();
                    }
                });
            }

            @Override
            public void onProgress(long progress) {
            }

            @Override
            public void onError(int errCode, String errMsg) {
                deliver(() -> avatarUploadFailed(UserErrorMessage.fromError(
                        errCode, errMsg)));
            }

            @Override
            public void onSuccess(String result) {
                deliver(() -> {
                    // The upload result is JSON carrying the file url.
                    String faceURL = null;
                    try {
                        // Malformed JSON throws and is swallowed, leaving faceURL null, which
                        // gives upload_err. A url that is not a string, or is blank after trim, is
                        // treated the same way.
                        Map<?, ?> map = GsonHel.fromJson(result, HashMap.class);
                        Object value = map == null ? null : map.get("url");
                        if (value instanceof String) {
                            faceURL = ((String) value).trim();
                        }
                    } catch (RuntimeException ignored) {
                    }
                    if (TextUtils.isEmpty(faceURL)) {
                        avatarUploadFailed(getString(R.string.upload_err));
                        return;
                    }
                    // Passes a check the view model can call to test whether this upload is still
                    // the current one for the same account and user.
                    vm.setFaceURL(faceURL, () -> isCurrentAvatarUpload(
                            generation, accountGeneration, specificUserID));
                });
            }
        }, new PutArgs(avatarPath));
    }

    /**
     * Kept protected and separate so the SDK call can be replaced, for example in a subclass. The
     * second argument, null, is passed straight to uploadFile.
     */
    protected void uploadAvatarFile(OnFileUploadProgressListener listener, PutArgs args) {
        OpenIMClient.getInstance().uploadFile(listener, null, args);
    }

    /**
     * Active means not flagged destroyed, not finishing or destroyed, and with both vm and view
     * bound.
     */
    private boolean isAvatarPageActive() {
        return !avatarPageDestroyed && !isFinishing() && !isDestroyed()
                && vm != null && view != null;
    }

    /**
     * All must hold: the page is active, no newer upload has started, the account generation is
     * unchanged, and the same user is logged in.
     */
    private boolean isCurrentAvatarUpload(long generation, long accountGeneration, String userID) {
        return isAvatarPageActive() && generation == avatarUploadGeneration
                && accountGeneration == AppEndpoints.accountGeneration()
                && BaseApp.inst().loginCertificate != null
                && Objects.equals(userID, BaseApp.inst().loginCertificate.userID);
    }

    /**
     * Dismisses the wait dialog, puts back the stored avatar over the optimistic preview, and
     * shows the message.
     */
    private void avatarUploadFailed(String message) {
        vm.waitDialog.dismiss();
        if (vm.userInfo.val() != null) {
            view.avatar.load(vm.userInfo.val().getFaceURL(),
                    vm.userInfo.val().getNickname());
        }
        toast(message);
    }

    @Override
    protected void onDestroy() {
        // The flag is set and the generation bumped first, so any SDK callback posted after this
        // point fails its check even though the handler still accepts posts.
        avatarPageDestroyed = true;
        avatarUploadGeneration++;
        avatarCallbacks.removeCallbacksAndMessages(null);
        if (avatarDialog != null) {
            // The listener is cleared before dismiss so no selection can start an upload during
            // teardown.
            avatarDialog.setOnSelectResultListener(null);
            avatarDialog.dismiss();
            avatarDialog = null;
        }
        if (vm != null) {
            vm.detachAvatarPage();
            if (vm.waitDialog != null) {
                vm.waitDialog.dismiss();
            }
        }
        super.onDestroy();
    }

    private void initView() {
        vm.userInfo.observe(this, userInfo -> {
            if (null == userInfo) return;
            view.avatar.load(userInfo.getFaceURL(),userInfo.getNickname());
            view.nickName.setText(userInfo.getNickname());
            // Only gender 1 shows male; every other value shows the other string. A birth of 0 or
            // less leaves the birthday text unchanged.
            view.gender.setText(userInfo.getGender() == 1 ? R.string.male : R.string.girl);
            if (userInfo.getBirth() > 0)
                view.birthday.setText(TimeUtil.getTime(userInfo.getBirth(), "yyyy/MM/dd"));
            view.phoneNumTv.setText(userInfo.getPhoneNumber());
        });
    }

    /**
     * Registered as a field initializer, so it exists before the activity starts, as
     * registerForActivityResult requires. Only RESULT_OK results reach setNickname, with the
     * "result" extra passed as is.
     */
    final private ActivityResultLauncher<Intent> nicknameLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() != Activity.RESULT_OK) return;
        String data = result.getData().getStringExtra("result");
        vm.setNickname(data);
    });
}
