package io.openim.android.demo.vm;

import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.openim.android.demo.model.BusinessParsers;
import io.openim.android.demo.model.LoginRecord;
import io.openim.android.demo.repository.BusinessService;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.BaseViewModel;
import io.openim.android.ouicore.base.vm.State;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.NetObserver;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;

/** Recent logins of the current account, from account/device/login_records. */
public class LoginRecordsVM extends BaseViewModel {
    public State<List<LoginRecord>> records = new State<>(new ArrayList<>());

    public void refreshList() {
        N.API(BusinessService.class)
                .getDeviceLoginRecords(new Parameter().add("limit", 100).buildJsonBody())
                .map(BusinessService.turnData())
                .compose(N.IOMain())
                .subscribe(new NetObserver<Object>(getContext()) {
                    @Override
                    public void onSuccess(Object data) {
                        List<LoginRecord> list = new ArrayList<>();
                        for (Map<String, Object> item : BusinessParsers.extractMapList(data,
                                "records", "items", "list", "data")) {
                            list.add(LoginRecord.fromObject(item));
                        }
                        records.setValue(list);
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        String msg = e == null ? null : e.getMessage();
                        if (!TextUtils.isEmpty(msg)) {
                            Toast.makeText(BaseApp.inst(), msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}
