package io.openim.android.demo.ui.audit;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.models.PublicUserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Resolves reviewer (operator) IDs to nicknames through the IM user directory, cached in memory. */
final class AuditOperatorNameResolver {
    private static final AuditOperatorNameResolver INSTANCE = new AuditOperatorNameResolver();

    private final Map<String, String> names = new HashMap<>();
    private final Set<String> requested = new HashSet<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    static AuditOperatorNameResolver getInstance() {
        return INSTANCE;
    }

    /** The nickname when known, otherwise the ID; "审核员" for no ID at all. */
    String displayName(String userID) {
        if (TextUtils.isEmpty(userID)) return "审核员";
        String name = names.get(userID);
        return TextUtils.isEmpty(name) ? userID : name;
    }

    /** Looks up the unknown IDs once each; onResolved runs on the main thread if any name arrived. */
    void ensure(Set<String> userIDs, Runnable onResolved) {
        List<String> missing = new ArrayList<>();
        if (userIDs != null) {
            for (String id : userIDs) {
                if (!TextUtils.isEmpty(id) && !names.containsKey(id) && requested.add(id)) {
                    missing.add(id);
                }
            }
        }
        if (missing.isEmpty()) return;
        try {
            OpenIMClient.getInstance().userInfoManager.getUsersInfo(new OnBase<List<PublicUserInfo>>() {
                @Override
                public void onError(int code, String error) {
                    main.post(() -> requested.removeAll(missing));
                }

                @Override
                public void onSuccess(List<PublicUserInfo> data) {
                    main.post(() -> {
                        requested.removeAll(missing);
                        boolean changed = false;
                        if (data != null) {
                            for (PublicUserInfo info : data) {
                                if (info == null || TextUtils.isEmpty(info.getUserID())
                                        || TextUtils.isEmpty(info.getNickname())) continue;
                                names.put(info.getUserID(), info.getNickname());
                                changed = true;
                            }
                        }
                        if (changed && onResolved != null) onResolved.run();
                    });
                }
            }, missing);
        } catch (RuntimeException error) {
            requested.removeAll(missing);
        }
    }
}
