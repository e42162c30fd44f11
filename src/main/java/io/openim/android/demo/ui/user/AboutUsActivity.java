package io.openim.android.demo.ui.user;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import io.openim.android.demo.R;
import io.openim.android.demo.databinding.ActivityAboutUsBinding;
import io.openim.android.demo.feedback.FeedbackEvidence;
import io.openim.android.ouicore.base.BaseActivity;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.BaseViewModel;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.sdk.OpenIMClient;

import java.util.ArrayList;

/**
 * About, opened from the "me" tab: the installed version, uploading the IM SDK's recent log for
 * support (with the app's recent crashes and exits), and the official website.
 */
public class AboutUsActivity extends BaseActivity<BaseViewModel, ActivityAboutUsBinding> {
    /** Lines of the SDK log sent by one upload. */
    private static final int UPLOAD_LOG_LINES = 50000;

    private boolean uploading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindViewDataBinding(ActivityAboutUsBinding.inflate(getLayoutInflater()));
        sink();
        initView();
        listener();
    }

    private void initView() {
        view.version.setText(versionName());
        // The in-app update is offered by the main screen's update banner; there is no manual
        // check to start from here.
        view.update.setVisibility(View.GONE);
    }

    private String versionName() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (!TextUtils.isEmpty(info.versionName)) return "v" + info.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            // Our own package is always installed; nothing to show otherwise.
        }
        return "";
    }

    private void listener() {
        view.back.back.setOnClickListener(v -> finish());
        view.uploadLog.setOnClickListener(v -> uploadLog());
        view.officialWebsite.setOnClickListener(v -> openWebsite());
    }

    private void uploadLog() {
        if (uploading) return;
        // Logs go to the signed-in account's server session (status 3 = logged in).
        if (OpenIMClient.getInstance().getLoginStatus() != 3) {
            toast(getString(R.string.upload_log_login_required));
            return;
        }
        uploading = true;
        toast(getString(R.string.upload_log_in_progress));
        OpenIMClient.getInstance().uploadLogs(new IMUtil.IMCallBack<String>() {
            @Override
            public void onSuccess(String data) {
                uploading = false;
                if (isDestroyed()) return;
                toast(getString(io.openim.android.ouicore.R.string.upload_success));
            }

            @Override
            public void onError(int code, String error) {
                super.onError(code, error);
                uploading = false;
                if (isDestroyed()) return;
                toast(getString(R.string.upload_log_failed_code, code));
            }
        }, new ArrayList<>(), UPLOAD_LOG_LINES, FeedbackEvidence.manualLogCrashes(this,
                BaseApp.inst().loginCertificate == null ? "" : BaseApp.inst().loginCertificate.userID)
                .toJSONString(), (current, size) -> {
        });
    }

    private void openWebsite() {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(getString(R.string.official_website_address)));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            toast(getString(R.string.website_open_failed));
        }
    }
}
