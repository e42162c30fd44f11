package io.openim.android.demo.ui.main;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.openim.android.demo.R;
import io.openim.android.ouicore.vm.UserLogic;

/**
 * The placeholder the main screen shows (view_main_startup) until its tabs are built: the title of
 * the selected tab and the IM sign-in / sync state, with a retry once sign-in or sync failed.
 */
final class MainStartupContent {
    private final View root;
    private final TextView title;
    private final TextView message;
    private final ProgressBar status;
    private final TextView retry;

    MainStartupContent(View root, Runnable retryAction) {
        this.root = root;
        this.title = root.findViewById(R.id.startupTitle);
        this.message = root.findViewById(R.id.startupMessage);
        this.status = root.findViewById(R.id.startupStatus);
        this.retry = root.findViewById(R.id.startupRetry);
        retry.setOnClickListener(v -> {
            retry.setVisibility(View.GONE);
            status.setVisibility(View.VISIBLE);
            message.setText(R.string.main_startup_restoring);
            retryAction.run();
        });
    }

    /**
     * Hidden once the content is ready. Before that, a failed sign-in or a connection or sync error
     * shows the failure and the retry; anything else shows progress.
     */
    void render(boolean ready, int titleRes, UserLogic.LoginStatus loginStatus,
                UserLogic.ConnectStatus connectStatus) {
        if (ready) {
            root.setVisibility(View.GONE);
            return;
        }
        root.setVisibility(View.VISIBLE);
        title.setText(titleRes);
        boolean failed = loginStatus == UserLogic.LoginStatus.FAIL
                || connectStatus == UserLogic.ConnectStatus.CONNECT_ERR
                || connectStatus == UserLogic.ConnectStatus.SYNC_ERR;
        if (failed) {
            message.setText(R.string.main_startup_failed);
            status.setVisibility(View.GONE);
            retry.setVisibility(View.VISIBLE);
        } else {
            message.setText(connectStatus == UserLogic.ConnectStatus.SYNCING
                    ? R.string.main_startup_syncing : R.string.main_startup_restoring);
            status.setVisibility(View.VISIBLE);
            retry.setVisibility(View.GONE);
        }
    }
}
