package io.openim.android.demo.vm;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;

import io.openim.android.ouicore.base.BaseViewModel;
import io.openim.android.ouicore.base.vm.State;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.im.IMEvent;
import io.openim.android.ouicore.utils.Common;
import io.openim.android.ouicore.utils.NotificationUtil;
import io.openim.android.ouicore.vm.UserLogic;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.listener.OnConversationListener;

/**
 * State of the main screen: the total unread count for the conversation tab badge, and the
 * offline notification setup, which becomes possible once the IM login has succeeded.
 */
public class MainVM extends BaseViewModel<LoginVM.ViewAction> {
    private static final String PREFS = "offline_notification_config";
    private static final String KEY_USER = "configured_user";
    private static final String MESSAGE_CHANNEL = "msg_notification";
    private static final int NOTIFICATION_PERMISSION_REQUEST = 0x4e01;

    public State<Integer> totalUnreadMsgCount = new State<>(0);
    /** True once the IM login succeeded, so notification routes and setup may run. */
    public State<Boolean> offlineNotificationReady = new State<>(false);

    private boolean ownsLoginSession = true;
    private boolean contentRequested;
    private final Observer<UserLogic.LoginStatus> loginObserver = status -> {
        boolean ready = status == UserLogic.LoginStatus.SUCCESS;
        if (!ready && !ownsLoginSession) return;
        if (!Boolean.valueOf(ready).equals(offlineNotificationReady.val())) {
            offlineNotificationReady.setValue(ready);
        }
        if (ready) refreshTotalUnreadMsgCount();
        // The tabs are built once the IM login has succeeded; posted, because the first status
        // can arrive while the screen is still binding its views.
        if (ready && !contentRequested && getIView() != null) {
            contentRequested = true;
            Common.UIHandler.post(() -> {
                if (getIView() != null) getIView().initDate();
            });
        }
    };
    private UserLogic userLogic;
    /** The SDK's total follows new messages and reads while the screen lives. */
    private final OnConversationListener totalUnreadListener = new OnConversationListener() {
        @Override
        public void onTotalUnreadMessageCountChanged(int count) {
            totalUnreadMsgCount.setValue(Math.max(0, count));
        }
    };

    @Override
    protected void viewCreate() {
        IMEvent.getInstance().addConversationListener(totalUnreadListener);
    }

    @Override
    protected void releaseRes() {
        IMEvent.getInstance().removeConversationListener(totalUnreadListener);
    }

    /**
     * Whether this screen owns the IM login: when false, a failed or pending login elsewhere does
     * not take the ready flag back.
     */
    public void setOwnsLoginSession(boolean ownsLoginSession) {
        this.ownsLoginSession = ownsLoginSession;
        if (userLogic == null) {
            userLogic = Easy.find(UserLogic.class);
            if (userLogic != null) userLogic.loginStatus.observeForever(loginObserver);
        }
    }

    /** Asks the IM SDK for the total unread count; failures keep the last value. */
    public void refreshTotalUnreadMsgCount() {
        OpenIMClient.getInstance().conversationManager.getTotalUnreadMsgCount(new OnBase<Integer>() {
            @Override
            public void onSuccess(Integer data) {
                totalUnreadMsgCount.postValue(data == null ? 0 : Math.max(0, data));
            }
        });
    }

    /**
     * Prepares message notifications for the signed-in user: makes sure the message channel
     * exists and remembers which user it was set up for.
     */
    public void initOfflineNotificationConfig(Activity activity, String userID) {
        if (activity == null || TextUtils.isEmpty(userID)) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = activity.getSystemService(NotificationManager.class);
            if (manager != null && manager.getNotificationChannel(MESSAGE_CHANNEL) == null) {
                manager.createNotificationChannel(new NotificationChannel(MESSAGE_CHANNEL,
                        activity.getString(io.openim.android.ouicore.R.string.msg_notification),
                        NotificationManager.IMPORTANCE_HIGH));
            }
        }
        prefs(activity).edit().putString(KEY_USER, userID).apply();
    }

    /** Forgets the notification setup of userID (on logout). */
    public void clearOfflineNotificationConfig(Context context, String userID) {
        if (context == null) return;
        SharedPreferences prefs = prefs(context);
        String configured = prefs.getString(KEY_USER, null);
        if (TextUtils.isEmpty(userID) || TextUtils.equals(configured, userID)) {
            prefs.edit().remove(KEY_USER).apply();
        }
        offlineNotificationReady.setValue(false);
        totalUnreadMsgCount.setValue(0);
    }

    /**
     * Asks for POST_NOTIFICATIONS on Android 13+ when it is not granted yet. Where no request is
     * needed the prompt counts as handled, so the list can hint when notifications are off.
     */
    public void requestNotificationPermissionIfNeeded(Activity activity) {
        if (activity == null) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            NotificationUtil.markNotificationPermissionPromptHandled(activity);
            return;
        }
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_REQUEST);
    }

    /** The answer to the request above, either way (an interrupted request has no results). */
    public void onPermissionsAnswered(Context context, int requestCode, int[] grantResults) {
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST && grantResults.length > 0) {
            NotificationUtil.markNotificationPermissionPromptHandled(context);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override
    protected void onCleared() {
        if (userLogic != null) userLogic.loginStatus.removeObserver(loginObserver);
        super.onCleared();
    }
}
