package io.openim.android.demo.vm;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.openim.android.demo.model.BusinessParsers;
import io.openim.android.demo.model.DeviceSession;
import io.openim.android.demo.repository.BusinessService;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.BaseViewModel;
import io.openim.android.ouicore.base.vm.State;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.NetObserver;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;

/**
 * Login devices of the current account: loads account/device/list and kicks one device or every
 * other device through account/device/kick.
 */
public class DeviceManagementVM extends BaseViewModel {
    public State<List<DeviceSession>> devices = new State<>(new ArrayList<>());
    public State<Boolean> kicking = new State<>(false);

    public void refreshList() {
        N.API(BusinessService.class)
                .getDeviceList(new Parameter().buildJsonBody())
                .map(BusinessService.turnData())
                .compose(N.IOMain())
                .subscribe(new NetObserver<Object>(getContext()) {
                    @Override
                    public void onSuccess(Object data) {
                        List<DeviceSession> list = new ArrayList<>();
                        for (Map<String, Object> item : BusinessParsers.extractMapList(data,
                                "devices", "items", "list", "data")) {
                            list.add(DeviceSession.fromObject(item, null));
                        }
                        devices.setValue(list);
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        toastError(e);
                    }
                });
    }

    /** True when the list holds at least one device other than this one. */
    public boolean hasOtherDevices() {
        List<DeviceSession> list = devices.val();
        if (list == null) return false;
        for (DeviceSession device : list) {
            if (!device.isCurrent()) return true;
        }
        return false;
    }

    /**
     * Kicks one device, or with all set every device except this one. onDone runs after a
     * successful kick only.
     */
    public void kickDevice(DeviceSession device, boolean all, Runnable onDone) {
        if (Boolean.TRUE.equals(kicking.val())) return;
        if (!all && (device == null || TextUtils.isEmpty(device.getDeviceID()))) return;
        Parameter parameter = new Parameter().add("all", all);
        if (!all) parameter.add("deviceID", device.getDeviceID());
        kicking.setValue(true);
        N.API(BusinessService.class)
                .kickDevice(parameter.buildJsonBody())
                .map(BusinessService.turnData())
                .compose(N.IOMain())
                .subscribe(new NetObserver<Object>(getContext()) {
                    @Override
                    public void onSuccess(Object data) {
                        kicking.setValue(false);
                        if (onDone != null) onDone.run();
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        kicking.setValue(false);
                        toastError(e);
                    }
                });
    }

    private void toastError(Throwable e) {
        String msg = e == null ? null : e.getMessage();
        if (!TextUtils.isEmpty(msg)) {
            android.widget.Toast.makeText(BaseApp.inst(), msg, android.widget.Toast.LENGTH_SHORT).show();
        }
    }
}
