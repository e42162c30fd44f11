package io.openim.android.demo.update;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.openim.android.demo.R;
import io.openim.android.ouicore.net.AppDns;
import io.openim.android.ouicore.net.AppEndpoints;
import okhttp3.OkHttpClient;

/**
 * Drives the update banner of the main screen from the stored manifest (AppUpdateStore): it shows
 * when the published release is newer than the installed app, downloads it on tap
 * (AppUpdateTransfer, resumable), checks it (AppUpdatePackageVerifier) and offers to install it.
 */
public final class AppUpdateController {
    private final Activity activity;
    private final View banner;
    private final TextView title;
    private final TextView status;
    private final View action;
    private final ProgressBar progress;
    private final Handler main = new Handler(Looper.getMainLooper());
    private ExecutorService executor;
    private volatile boolean stopped;
    private AppUpdateTransfer transfer;
    private boolean downloading;

    public AppUpdateController(Activity activity, View banner, TextView title, TextView status,
                               View action, ProgressBar progress) {
        this.activity = activity;
        this.banner = banner;
        this.title = title;
        this.status = status;
        this.action = action;
        this.progress = progress;
        banner.setVisibility(View.GONE);
    }

    public void onResume() {
        if (!downloading) render();
    }

    public void onDestroy() {
        stopped = true;
        AppUpdateTransfer running = transfer;
        if (running != null) running.cancel();
        if (executor != null) executor.shutdownNow();
    }

    /** The stored manifest, when it is the published release and newer than this install. */
    private AppUpdateManifest pendingUpdate() {
        AppUpdateManifest manifest = AppUpdateStore.manifest(activity);
        if (manifest == null || !manifest.latest) return null;
        if (!manifest.metadata.packageName.isEmpty()
                && !activity.getPackageName().equals(manifest.metadata.packageName)) {
            return null;
        }
        return manifest.metadata.versionCode > installedVersionCode() ? manifest : null;
    }

    private void render() {
        AppUpdateManifest manifest = pendingUpdate();
        if (manifest == null) {
            banner.setVisibility(View.GONE);
            return;
        }
        banner.setVisibility(View.VISIBLE);
        title.setText(R.string.app_update_title);
        progress.setVisibility(View.GONE);
        action.setVisibility(View.VISIBLE);
        File completed = AppUpdateStore.completedFile(activity, manifest.metadata.versionCode);
        if (completed != null) {
            status.setText(R.string.app_update_download_complete);
            setActionText(R.string.app_update_action_install);
            action.setOnClickListener(v -> install(completed));
        } else {
            status.setText(R.string.app_update_available);
            setActionText(R.string.app_update_action_download);
            action.setOnClickListener(v -> download(manifest));
        }
    }

    private void setActionText(int text) {
        if (action instanceof TextView) ((TextView) action).setText(text);
    }

    private void download(AppUpdateManifest manifest) {
        if (downloading) return;
        downloading = true;
        action.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        progress.setMax(1000);
        progress.setProgress(0);
        status.setText(R.string.app_update_downloading);
        if (executor == null) executor = Executors.newSingleThreadExecutor();
        Context app = activity.getApplicationContext();
        String name = "aiyu-" + manifest.metadata.versionCode + ".apk";
        File directory = new File(app.getFilesDir(), "app-updates");
        OkHttpClient client = new OkHttpClient.Builder()
                .dns(AppDns.INSTANCE)
                .build();
        AppUpdateTransfer running = new AppUpdateTransfer(client, () -> stopped);
        transfer = running;
        long size = Math.max(1L, manifest.metadata.fileSize);
        executor.execute(() -> {
            int failure = 0;
            File file = new File(directory, name);
            try {
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new AppUpdateTransfer.Failure(AppUpdateTransfer.Kind.STORAGE);
                }
                AppUpdateStore.cleanupUpdateFiles(app, name);
                running.download(manifest, file, AppEndpoints.host(), downloaded -> main.post(
                        () -> progress.setProgress((int) (downloaded * 1000 / size))));
                AppUpdatePackageVerifier.verify(app, file, manifest);
                if (!AppUpdateStore.markCompleted(app, manifest, file.getAbsolutePath())) {
                    failure = R.string.app_update_version_changed;
                }
            } catch (AppUpdateTransfer.Failure error) {
                failure = failureText(error.kind);
            } catch (Exception error) {
                failure = R.string.app_update_download_failed;
            }
            int result = failure;
            main.post(() -> finishDownload(manifest, result));
        });
    }

    private void finishDownload(AppUpdateManifest manifest, int failure) {
        downloading = false;
        transfer = null;
        if (stopped || activity.isFinishing()) return;
        if (failure == 0) {
            render();
            return;
        }
        progress.setVisibility(View.GONE);
        action.setVisibility(View.VISIBLE);
        status.setText(failure);
        setActionText(R.string.app_update_action_retry);
        action.setOnClickListener(v -> download(manifest));
    }

    private static int failureText(AppUpdateTransfer.Kind kind) {
        switch (kind) {
            case DNS: case TLS: case TIMEOUT: case HTTP: case TRUNCATED:
                return R.string.app_update_network_failed;
            case STORAGE:
                return R.string.app_update_storage_failed;
            case CERTIFICATE: case INSTALLED_SIGNATURE: case PACKAGE:
                return R.string.app_update_signature_failed;
            case VALIDATION: case CHECKSUM: case RANGE:
                return R.string.app_update_validation_failed;
            case VERSION_CHANGED:
                return R.string.app_update_version_changed;
            default:
                return R.string.app_update_download_failed;
        }
    }

    private void install(File apk) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            status.setText(R.string.app_update_install_permission);
            try {
                activity.startActivity(new Intent(
                        android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
            } catch (ActivityNotFoundException ignored) {
            }
            return;
        }
        Uri uri = FileProvider.getUriForFile(activity,
                activity.getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            status.setText(R.string.app_update_download_failed);
        }
    }

    private long installedVersionCode() {
        try {
            PackageInfo info = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return Long.MAX_VALUE;
        }
    }
}
