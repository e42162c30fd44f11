package io.openim.android.demo.ui.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;

import io.openim.android.demo.R;
import io.openim.android.demo.databinding.ActivityAccountDeactivateBinding;
import io.openim.android.demo.model.DeactivateStatus;
import io.openim.android.demo.repository.BusinessService;
import io.openim.android.ouicore.base.BaseActivity;
import io.openim.android.ouicore.base.BaseViewModel;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.NetObserver;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.widget.CommonDialog;

import io.reactivex.Observable;
import okhttp3.ResponseBody;

/**
 * Account deactivation, opened from account security. A request starts the server's waiting
 * period (account/deactivate); until it ends the request can be withdrawn
 * (account/deactivate/cancel). The screen shows the state account/deactivate/status reports.
 */
public class AccountDeactivateActivity
        extends BaseActivity<BaseViewModel, ActivityAccountDeactivateBinding> {
    private boolean busy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindViewDataBinding(ActivityAccountDeactivateBinding.inflate(getLayoutInflater()));
        sink();
        render(null);
        listener();
        queryStatus();
    }

    private void listener() {
        view.back.back.setOnClickListener(v -> finish());
        view.deactivateAction.setOnClickListener(v -> {
            if (busy) return;
            CommonDialog dialog = new CommonDialog(this).atShow();
            dialog.getMainView().tips.setText(R.string.deactivate_account_confirm);
            dialog.getMainView().cancel.setOnClickListener(c -> dialog.dismiss());
            dialog.getMainView().confirm.setOnClickListener(c -> {
                dialog.dismiss();
                change(N.API(BusinessService.class)
                        .deactivateAccount(new Parameter().buildJsonBody()),
                        R.string.deactivate_account_started);
            });
        });
        view.cancelDeactivate.setOnClickListener(v -> {
            if (busy) return;
            change(N.API(BusinessService.class)
                    .cancelDeactivateAccount(new Parameter().buildJsonBody()),
                    R.string.deactivate_account_cancelled);
        });
    }

    private void queryStatus() {
        N.API(BusinessService.class)
                .queryDeactivateStatus(new Parameter().buildJsonBody())
                .map(BusinessService.turnData())
                .compose(N.IOMain())
                .subscribe(new NetObserver<Object>(this) {
                    @Override
                    public void onSuccess(Object data) {
                        render(DeactivateStatus.fromObject(data));
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        showError(e);
                    }
                });
    }

    /** Sends a request or its withdrawal, then reads the state back from the server. */
    private void change(Observable<ResponseBody> request, int doneText) {
        busy = true;
        request.map(BusinessService.turnData())
                .compose(N.IOMain())
                .subscribe(new NetObserver<Object>(this) {
                    @Override
                    public void onSuccess(Object data) {
                        busy = false;
                        toast(getString(doneText));
                        queryStatus();
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        busy = false;
                        showError(e);
                    }
                });
    }

    /** null (not known yet) shows the request state with both actions hidden. */
    private void render(DeactivateStatus status) {
        boolean pending = status != null && status.isDeactivating();
        if (pending) {
            view.deactivateHint.setText(R.string.deactivate_account_pending);
            String date = status.getExpireAt() > 0
                    ? DateFormat.getDateFormat(this).format(status.getExpireAt()) : "";
            view.deactivateDesc.setText(getString(R.string.deactivate_account_pending_desc, date));
        } else {
            view.deactivateHint.setText(R.string.deactivate_account);
            view.deactivateDesc.setText(R.string.deactivate_account_desc);
        }
        view.deactivateAction.setVisibility(status != null && !pending ? View.VISIBLE : View.GONE);
        view.cancelDeactivate.setVisibility(pending ? View.VISIBLE : View.GONE);
    }

    private void showError(Throwable e) {
        String message = e == null ? null : e.getMessage();
        if (!TextUtils.isEmpty(message)) toast(message);
    }
}
