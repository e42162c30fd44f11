/*
 * Initializes the OpenIM SDK and keeps its endpoint in step with the app's endpoint selection.
 * initSdk repairs the local history databases, builds the config, bumps sdkEpoch and wraps the
 * connection listener so that callbacks from an older initialization are dropped. Endpoint changes
 * announced by AppEndpoints run prepareSelectedEndpoint on the main thread. Connection failures
 * reach AppEndpoints only after one second, and only if the SDK is still disconnected and the
 * epoch, account and network generations are unchanged. A recovery cancels any such pending
 * report.
 */
package io.openim.android.ouicore.im;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.diagnostics.RecoveryTrace;
import io.openim.android.ouicore.net.AppEndpoints;
import io.openim.android.ouicore.utils.Constants;
import io.openim.android.ouicore.utils.L;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnConnListener;
import io.openim.android.sdk.models.InitConfig;

import java.io.File;
import java.net.URI;

import open_im_sdk.Open_im_sdk;

public class IM {
    /**
     * Ensures the AppEndpoints listener is registered only once across repeated initSdk calls.
     */
    private static boolean listening;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * API URL the SDK was last configured for; null until initSdk runs, which keeps the failure
     * and switch paths inactive.
     */
    private static volatile String configuredApi;
    /**
     * Network generation recorded with configuredApi; it is compared to detect a network change
     * and passed on with recovery reports.
     */
    private static volatile long configuredNetworkGeneration;
    /**
     * Incremented by each initSdk; listener callbacks and delayed reports compare against it to
     * ignore an earlier SDK initialization.
     */
    private static long sdkEpoch;
    /**
     * Touched only inside runnables posted to MAIN, so it needs no locking and at most one report
     * is pending at a time.
     */
    private static Runnable pendingEndpointFailure;

    /** Reports an endpoint failure only if the connection is still down after 1s. */
    public static void onConnectionFailure(int errCode) {
        // Only error code 10_000 starts a report; other codes are ignored.
        if (errCode != 10_000) return;
        MAIN.post(() -> {
            // An outage that already has a pending report does not schedule a second one.
            if (configuredApi == null || pendingEndpointFailure != null) return;
            String selectedHost = URI.create(configuredApi).getHost();
            // The epoch, account and network values are captured now and compared after the delay,
            // and any change drops the report. The endpoint generation is only passed along with
            // the host.
            long observedGeneration = AppEndpoints.generation();
            long observedNetwork = AppEndpoints.networkGeneration();
            long observedAccount = AppEndpoints.accountGeneration();
            long observedEpoch = sdkEpoch;
            pendingEndpointFailure = () -> {
                pendingEndpointFailure = null;
                if (observedEpoch == sdkEpoch && !IMEvent.getInstance().isConnected()
                        && observedAccount == AppEndpoints.accountGeneration()
                        && observedNetwork == AppEndpoints.networkGeneration()) {
                    AppEndpoints.socketFailed(selectedHost, observedGeneration, observedNetwork, observedAccount);
                }
            };
            MAIN.postDelayed(pendingEndpointFailure, 1000);
        });
    }

    /** Reports the configured host as recovered and cancels any pending failure report. */
    public static void onConnectionRecovered() {
        // Reads the volatile field once, so the null check and the host lookup see the same URL.
        String activeApi = configuredApi;
        if (activeApi != null) {
            // Passes the network generation the SDK was configured with, not the current one.
            AppEndpoints.socketRecovered(
                    URI.create(activeApi).getHost(),
                    configuredNetworkGeneration, AppEndpoints.accountGeneration());
        }
        // Cancellation is posted to the same handler, so a failure handler queued just before it
        // still runs first and its delayed report is then removed.
        cancelPendingEndpointFailure();
    }

    private static void cancelPendingEndpointFailure() {
        MAIN.post(() -> {
            Runnable pending = pendingEndpointFailure;
            if (pending != null) MAIN.removeCallbacks(pending);
            pendingEndpointFailure = null;
        });
    }

    /**
     * Switches the SDK to the selected endpoint when the API URL changed, or notifies it of a
     * network change while logged in.
     */
    public static void prepareSelectedEndpoint() {
        // Does nothing until initSdk has recorded an endpoint.
        if (configuredApi == null) return;
        long selectedNetwork = AppEndpoints.networkGeneration();
        if (!configuredApi.equals(Constants.getImApiUrl())) {
            RecoveryTrace.record("endpoint_switch", "host_changed", 0);
            // A failed selection throws before configuredApi is updated, so the old URL stays
            // recorded and the next call tries the switch again.
            if (!Open_im_sdk.selectAppEndpoint(AppEndpoints.host())) {
                throw new IllegalStateException("SDK endpoint selection failed");
            }
        } else if (configuredNetworkGeneration != selectedNetwork && IMUtil.isLogged()) {
            RecoveryTrace.record("endpoint_switch", "network_changed", 0);
            OpenIMClient.getInstance().networkChanged();
        }
        configuredApi = Constants.getImApiUrl();
        configuredNetworkGeneration = selectedNetwork;
    }

    //初始化sdk
    public static void initSdk(Application application) {
        // Drops any failure report left over from the previous SDK initialization.
        cancelPendingEndpointFailure();
        if (!listening) {
            listening = true;
            AppEndpoints.addListener(() -> MAIN.post(() -> {
                try {
                    prepareSelectedEndpoint();
                } catch (RuntimeException ignored) {

                    // Preserve the old endpoint; the next explicit login retries selection.
                    L.e("IM", "SDK endpoint switch deferred until next login");
                }
            }));
        }
        L.e("App", "---IM--initSdk");
        // Both repairs run before the SDK is initialized on the same files directory.
        ChannelHistoryCacheRepair.repairIfNeeded(application);
        HistoryPlaceholderRepair.repairIfNeeded(application);
        InitConfig config =
                new InitConfig(Constants.getImApiUrl(), Constants.getImWsUrl(), getStorageDir());
        config.isLogStandardOutput = true;
        config.logLevel = 5;
        config.logFilePath = getLogDir(application);
        // The epoch is incremented before the facade is built, so the facade captures this value;
        // any later initSdk turns all of its callbacks into no-ops.
        final long epoch = ++sdkEpoch;
        configuredApi = Constants.getImApiUrl();
        configuredNetworkGeneration = AppEndpoints.networkGeneration();
        // The downstream listener is captured once here, and every callback is forwarded to it
        // only while the epoch still matches.
        final OnConnListener downstream = IMEvent.getInstance().connListener;
        OnConnListener epochFencedFacade = new OnConnListener() {
            @Override
            public void onConnectFailed(int code, String error) {
                if (epoch == sdkEpoch) downstream.onConnectFailed(code, error);
            }

            @Override
            public void onConnectSuccess() {
                if (epoch == sdkEpoch) downstream.onConnectSuccess();
            }

            @Override
            public void onConnecting() {
                if (epoch == sdkEpoch) downstream.onConnecting();
            }

            @Override
            public void onKickedOffline() {
                if (epoch == sdkEpoch) downstream.onKickedOffline();
            }

            @Override
            public void onUserTokenExpired() {
                if (epoch == sdkEpoch) downstream.onUserTokenExpired();
            }

            @Override
            public void onUserTokenInvalid(String errMsg) {
                if (epoch == sdkEpoch) downstream.onUserTokenInvalid(errMsg);
            }
        };
        OpenIMClient.getInstance().initSDK(application, config,
               epochFencedFacade);
        IMEvent.getInstance().init();
    }


    public static String getStorageDir() {
        //文件存储目录
        return BaseApp.inst().getFilesDir().getAbsolutePath();
    }

    private static String getLogDir(Application application) {
        File directory = new File(application.getFilesDir(), "openim-logs-private-v1");
        if (!directory.exists() && !directory.mkdirs()) {
            // Best-effort; the path is returned even if the directory could not be created.
            L.e("App", "Unable to create OpenIM log directory: " + directory.getAbsolutePath());
        }
        return directory.getAbsolutePath();
    }

}
