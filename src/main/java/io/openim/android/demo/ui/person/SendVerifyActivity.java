package io.openim.android.demo.ui.person;

import android.os.Bundle;
import android.text.TextUtils;

import io.openim.android.demo.databinding.ActivitySendVerifyBinding;
import io.openim.android.ouicore.base.BaseActivity;
import io.openim.android.ouicore.vm.SearchVM;

/**
 * The greeting of a friend request to the user in extra "Id": what is typed (it may stay empty)
 * goes with the request (SearchVM.hail, addFriend); once sent the screen closes with RESULT_OK.
 */
public class SendVerifyActivity extends BaseActivity<SearchVM, ActivitySendVerifyBinding> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String userID = getIntent().getStringExtra("Id");
        if (TextUtils.isEmpty(userID)) {
            finish();
            return;
        }
        bindVM(SearchVM.class);
        vm.isPerson = true;
        vm.searchContent.setValue(userID);
        bindViewDataBinding(ActivitySendVerifyBinding.inflate(getLayoutInflater()));
        view.setSearchVM(vm);
        sink();
        view.back.back.setOnClickListener(v -> finish());
        view.send.setOnClickListener(v -> {
            view.send.setEnabled(false);
            vm.addFriend();
        });
    }

    @Override
    public void onSuccess(Object body) {
        setResult(RESULT_OK);
        finish();
    }

    /** Only a refused request is told here: it can be sent again. */
    @Override
    public void toast(String tips) {
        if (view != null) view.send.setEnabled(true);
        super.toast(tips);
    }
}
