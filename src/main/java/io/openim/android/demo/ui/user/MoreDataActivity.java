/*
 * Shows a read-only profile for the user in vm.uid. It binds a cached PersonalVM, asks it for that
 * user's info, and observes userInfo. Each non-null value refills the avatar, nickname, gender,
 * birthday and phone fields.
 */
package io.openim.android.demo.ui.user;

import android.os.Bundle;

import io.openim.android.demo.databinding.ActivityMoreDataBinding;
import io.openim.android.demo.vm.PersonalVM;
import io.openim.android.ouicore.R;
import io.openim.android.ouicore.base.BaseActivity;
import io.openim.android.ouicore.utils.TimeUtil;

import java.util.Objects;

public class MoreDataActivity extends BaseActivity<PersonalVM, ActivityMoreDataBinding> {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        bindVMByCache(PersonalVM.class);
        super.onCreate(savedInstanceState);
        bindViewDataBinding(ActivityMoreDataBinding.inflate(getLayoutInflater()));
        vm.getUserInfo(vm.uid);
        listener();
    }

    private void listener() {
        vm.userInfo.observe(this, userInfo -> {
            if (null == userInfo) return;
            init();
        });
    }

    void init() {
        view.avatar.load(vm.userInfo.val().getFaceURL());
        view.nickName.setText(vm.userInfo.val().getNickname());
        // A null gender is treated as 0. Only 1 shows male; any other value, null included, shows
        // the other string.
        view.gender.setText(Objects.requireNonNullElse(vm.userInfo.val().getGender(), 0) == 1 ? R.string.male : R.string.girl);
        long birth = Objects.requireNonNullElse(vm.userInfo.val().getBirth(), 0L);
        // A null or zero birth leaves the birthday text as it was, so no 1970 date is shown.
        if (0 != birth) {
            view.birthday.setText(TimeUtil.getTime(birth, "yyyy/MM/dd"));
        }
        view.phoneTv.setText(vm.userInfo.val().getPhoneNumber());
    }
}
