package io.openim.android.demo.vm;

import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.openim.android.demo.model.BusinessParsers;
import io.openim.android.demo.model.ReportRecord;
import io.openim.android.demo.repository.BusinessService;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.BaseViewModel;
import io.openim.android.ouicore.base.vm.State;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.NetObserver;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;

/** The user's own reports from mod/report/list_self, loaded page by page. */
public class ReportListVM extends BaseViewModel {
    private static final int PAGE_SIZE = 20;

    public State<List<ReportRecord>> records = new State<>(new ArrayList<>());
    public State<Boolean> hasMore = new State<>(false);
    public State<Boolean> loading = new State<>(false);
    private int pageNumber = 1;

    public void refreshList() {
        load(1);
    }

    public void loadMore() {
        if (!Boolean.TRUE.equals(hasMore.val())) return;
        load(pageNumber + 1);
    }

    private void load(int page) {
        if (Boolean.TRUE.equals(loading.val())) return;
        loading.setValue(true);
        Map<String, Object> pagination = new java.util.HashMap<>();
        pagination.put("pageNumber", page);
        pagination.put("showNumber", PAGE_SIZE);
        N.API(BusinessService.class)
                .getMyReportList(new Parameter().add("pagination", pagination)
                        .buildJsonBody())
                .map(BusinessService.turnData())
                .compose(N.IOMain())
                .subscribe(new NetObserver<Object>(getContext()) {
                    @Override
                    public void onSuccess(Object data) {
                        List<ReportRecord> list = new ArrayList<>();
                        if (page > 1 && records.val() != null) list.addAll(records.val());
                        List<Map<String, Object>> items = BusinessParsers.extractMapList(data,
                                "reports", "records", "items", "list", "data");
                        for (Map<String, Object> item : items) {
                            list.add(ReportRecord.fromObject(item));
                        }
                        pageNumber = page;
                        Map<String, Object> map = BusinessParsers.asMap(data);
                        Boolean serverMore = BusinessParsers.readBoolean(map, "hasMore");
                        int total = BusinessParsers.readInt(map, "total");
                        boolean more = serverMore != null ? serverMore
                                : total > 0 ? list.size() < total : items.size() >= PAGE_SIZE;
                        loading.setValue(false);
                        records.setValue(list);
                        hasMore.setValue(more);
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        loading.setValue(false);
                        String msg = e == null ? null : e.getMessage();
                        if (!TextUtils.isEmpty(msg)) {
                            Toast.makeText(BaseApp.inst(), msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}
