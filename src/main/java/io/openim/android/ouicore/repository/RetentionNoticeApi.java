package io.openim.android.ouicore.repository;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

public final class RetentionNoticeApi {
    public static final MutableLiveData<String[]> hints = new MutableLiveData<>();

    public static void consume(String payload) {
        String[] hint = RetentionNotice.hint(payload, DelegatedTypingApi.actor());
        if (
            hint != null
        ) {
            // LiveData.setValue must run on the main thread, so the hint is posted there from
            // whatever thread called consume.
            new Handler(Looper.getMainLooper()).post(() -> hints.setValue(hint));
        }
    }
}
