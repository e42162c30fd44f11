package io.openim.android.demo.services;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import io.openim.android.ouicore.utils.L;

/**
 * Uploads the vendor push token (one-time work after a token or login change, and the daily
 * renewal). One-time work names the login session it was queued for and retires once that session
 * is gone; the periodic renewal carries no session.
 */
public class VendorPushTokenSyncWorker extends Worker {
    private static final String TAG = "VendorPush";
    /** Past this many attempts the one-time work gives up; the daily renewal takes over. */
    private static final int MAX_ATTEMPTS = 12;

    public VendorPushTokenSyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        String session = getInputData().getString(VendorPushHelper.WORK_SESSION);
        if (!TextUtils.isEmpty(session)
                && !TextUtils.equals(session, VendorPushHelper.currentSession())) {
            return Result.success();
        }
        VendorPushHelper.SyncResult result;
        try {
            result = VendorPushHelper.performScheduledSync(getApplicationContext());
        } catch (RuntimeException error) {
            L.w(TAG, "token sync work failed error=" + error.getClass().getSimpleName());
            result = VendorPushHelper.SyncResult.RETRY;
        }
        switch (result) {
            case RETRY:
                if (!TextUtils.isEmpty(session) && getRunAttemptCount() >= MAX_ATTEMPTS) {
                    return Result.failure();
                }
                // The periodic renewal is not retried with back-off; its next day's run retries.
                return TextUtils.isEmpty(session) ? Result.success() : Result.retry();
            case REGISTERED:
            case RETIRED:
            default:
                return Result.success();
        }
    }
}
