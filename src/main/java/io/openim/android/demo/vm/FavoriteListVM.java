package io.openim.android.demo.vm;

import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.openim.android.demo.model.BusinessParsers;
import io.openim.android.demo.model.FavoriteItem;
import io.openim.android.demo.repository.BusinessService;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.BaseViewModel;
import io.openim.android.ouicore.base.vm.State;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.NetObserver;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;

/** Favorite messages of the current account: account/favorite/{list,remove,clear}. */
public class FavoriteListVM extends BaseViewModel {
    public State<List<FavoriteItem>> favorites = new State<>(new ArrayList<>());
    public State<Boolean> loading = new State<>(false);

    public void refreshList() {
        loading.setValue(true);
        N.API(BusinessService.class)
                .listFavorites(new Parameter().add("limit", 500).buildJsonBody())
                .map(BusinessService.turnData())
                .compose(N.IOMain())
                .subscribe(new NetObserver<Object>(getContext()) {
                    @Override
                    public void onSuccess(Object data) {
                        List<FavoriteItem> list = new ArrayList<>();
                        for (Map<String, Object> item : BusinessParsers.extractMapList(data,
                                "items", "list", "data")) {
                            FavoriteItem favorite = FavoriteItem.fromObject(item);
                            if (!TextUtils.isEmpty(favorite.getId())) list.add(favorite);
                        }
                        loading.setValue(false);
                        favorites.setValue(list);
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        loading.setValue(false);
                        toastError(e);
                    }
                });
    }

    /** Removes one favorite; onDone runs after the server accepted it. */
    public void removeById(String id, Runnable onDone) {
        if (TextUtils.isEmpty(id)) return;
        N.API(BusinessService.class)
                .removeFavorite(new Parameter().add("id", id).buildJsonBody())
                .map(BusinessService.turnData())
                .compose(N.IOMain())
                .subscribe(new NetObserver<Object>(getContext()) {
                    @Override
                    public void onSuccess(Object data) {
                        if (onDone != null) onDone.run();
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        toastError(e);
                    }
                });
    }

    /** Removes every favorite; onDone runs after the server accepted it. */
    public void clearAll(Runnable onDone) {
        loading.setValue(true);
        N.API(BusinessService.class)
                .clearFavorites(new Parameter().buildJsonBody())
                .map(BusinessService.turnData())
                .compose(N.IOMain())
                .subscribe(new NetObserver<Object>(getContext()) {
                    @Override
                    public void onSuccess(Object data) {
                        loading.setValue(false);
                        if (onDone != null) onDone.run();
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        loading.setValue(false);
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
