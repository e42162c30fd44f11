package io.openim.android.demo.update;

import android.app.Activity;
import android.app.Dialog;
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
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import io.openim.android.demo.R;
import io.openim.android.ouicore.net.AppDns;
import io.openim.android.ouicore.net.AppEndpoints;
import io.openim.android.ouicore.net.EndpointPolicy;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Drives the update banner of the main screen. On resume, at most once an hour, it reads the
 * published manifest (AppUpdateManifest.PATH on the endpoint hosts) into AppUpdateStore. When the
 * release is newer than the installed app the banner offers it, or, for a mandatory release, a
 * dialog that cannot be dismissed (dialog_mandatory_update). A tap enqueues the download worker
 * (AppUpdateDownloadWorker: resumable download, size, SHA-256 and signer checks); its progress
 * and outcome show in the banner or dialog, and a verified package is offered to install.
 */
public final class AppUpdateController {
    private static final long CHECK_INTERVAL_MS = 60 * 60 * 1000L;
    private static final int MAX_MANIFEST_BYTES = 64 * 1024;

    private final Activity activity;
    private final View banner;
    private final Surface bannerSurface;
    private final Handler main = new Handler(Looper.getMainLooper());
    private ExecutorService executor;
    private volatile boolean stopped;
    private boolean checking;
    private Dialog mandatoryDialog;
    private Surface dialogSurface;
    private LiveData<WorkInfo> watched;
    private UUID watchedId;
    private final Observer<WorkInfo> workObserver = this::onWork;

    /** The views one update is shown in: the banner's or the mandatory dialog's. */
    private static final class Surface {
        final TextView title;
        final TextView status;
        final View action;
        final ProgressBar progress;

        Surface(TextView title, TextView status, View action, ProgressBar progress) {
            this.title = title;
            this.status = status;
            this.action = action;
            this.progress = progress;
        }
    }

    public AppUpdateController(Activity activity, View banner, TextView title, TextView status,
                               View action, ProgressBar progress) {
        this.activity = activity;
        this.banner = banner;
        bannerSurface = new Surface(title, status, action, progress);
        banner.setVisibility(View.GONE);
    }

    public void onResume() {
        render();
        long last = AppUpdateStore.lastCheckAt(activity);
        if (Math.abs(System.currentTimeMillis() - last) >= CHECK_INTERVAL_MS) check();
    }

    public void onDestroy() {
        stopped = true;
        unwatch();
        if (mandatoryDialog != null) mandatoryDialog.dismiss();
        if (executor != null) executor.shutdownNow();
    }

    /** Reads the published manifest from the selected host, then the other endpoint hosts. */
    private void check() {
        if (checking) return;
        checking = true;
        if (executor == null) executor = Executors.newSingleThreadExecutor();
        Context app = activity.getApplicationContext();
        executor.execute(() -> {
            AppUpdateManifest manifest = fetchManifest();
            if (manifest != null) {
                AppUpdateStore.saveManifest(app, manifest);
                AppUpdateStore.setLastCheckAt(app, System.currentTimeMillis());
            }
            main.post(() -> {
                checking = false;
                if (!stopped && !activity.isFinishing()) render();
            });
        });
    }

    private static AppUpdateManifest fetchManifest() {
        OkHttpClient client = new OkHttpClient.Builder()
                .dns(AppDns.INSTANCE)
                .addInterceptor(EndpointPolicy.LOCAL_TRANSPORT)
                .followRedirects(false)
                .followSslRedirects(false)
                .callTimeout(15, TimeUnit.SECONDS)
                .build();
        LinkedHashSet<String> hosts = new LinkedHashSet<>();
        String preferred = AppEndpoints.host();
        if (EndpointPolicy.allowedHost(preferred)) hosts.add(preferred);
        hosts.addAll(EndpointPolicy.HOSTS);
        for (String host : hosts) {
            Request request = new Request.Builder()
                    .url("https://" + host + AppUpdateManifest.PATH)
                    .header("Cache-Control", "no-cache")
                    .build();
            try (Response response = client.newCall(request).execute()) {
                if (response.code() != 200 || response.body() == null) continue;
                String body = response.peekBody(MAX_MANIFEST_BYTES + 1L).string();
                if (body.length() > MAX_MANIFEST_BYTES) continue;
                return AppUpdateManifest.fromJson(body);
            } catch (IOException | IllegalArgumentException unavailable) {
                // The next host may answer.
            }
        }
        return null;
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
            if (mandatoryDialog != null) mandatoryDialog.dismiss();
            unwatch();
            return;
        }
        Surface surface = surface(manifest);
        File completed = AppUpdateStore.completedFile(activity, manifest.metadata.versionCode);
        UUID work = AppUpdateStore.downloadWorkId(activity, manifest.metadata.versionCode);
        if (completed != null) {
            unwatch();
            offer(surface, R.string.app_update_download_complete, R.string.app_update_action_install,
                    v -> install(surface, completed));
        } else if (work != null) {
            watch(work);
        } else {
            unwatch();
            offer(surface, R.string.app_update_available, R.string.app_update_action_download,
                    v -> download(manifest));
        }
    }

    /** No download running: the status and the one action the surface offers. */
    private static void offer(Surface surface, int status, int action, View.OnClickListener onClick) {
        surface.progress.setVisibility(View.GONE);
        surface.action.setVisibility(View.VISIBLE);
        surface.status.setText(status);
        if (surface.action instanceof TextView) ((TextView) surface.action).setText(action);
        surface.action.setOnClickListener(onClick);
    }

    /** The banner for an ordinary release; the dialog, shown and not dismissable, for a mandatory one. */
    private Surface surface(AppUpdateManifest manifest) {
        if (!manifest.mandatory) {
            if (mandatoryDialog != null) mandatoryDialog.dismiss();
            banner.setVisibility(View.VISIBLE);
            bannerSurface.title.setText(R.string.app_update_title);
            return bannerSurface;
        }
        banner.setVisibility(View.GONE);
        if (mandatoryDialog == null) {
            mandatoryDialog = new Dialog(activity);
            mandatoryDialog.setContentView(R.layout.dialog_mandatory_update);
            mandatoryDialog.setCancelable(false);
            mandatoryDialog.setCanceledOnTouchOutside(false);
            dialogSurface = new Surface(
                    mandatoryDialog.findViewById(R.id.mandatoryUpdateTitle),
                    mandatoryDialog.findViewById(R.id.mandatoryUpdateStatus),
                    mandatoryDialog.findViewById(R.id.mandatoryUpdateAction),
                    mandatoryDialog.findViewById(R.id.mandatoryUpdateProgress));
        }
        dialogSurface.title.setText(R.string.app_update_mandatory_title);
        TextView version = mandatoryDialog.findViewById(R.id.mandatoryUpdateVersion);
        version.setText(activity.getString(R.string.app_update_version_badge,
                manifest.metadata.versionName));
        TextView message = mandatoryDialog.findViewById(R.id.mandatoryUpdateMessage);
        message.setText(R.string.app_update_mandatory_message);
        TextView notes = mandatoryDialog.findViewById(R.id.mandatoryUpdateNotes);
        notes.setText(manifest.metadata.notes);
        notes.setVisibility(manifest.metadata.notes.isEmpty() ? View.GONE : View.VISIBLE);
        if (!mandatoryDialog.isShowing()) mandatoryDialog.show();
        return dialogSurface;
    }

    /** Enqueues the download worker for this release, once a network is available. */
    private void download(AppUpdateManifest manifest) {
        Context app = activity.getApplicationContext();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(AppUpdateDownloadWorker.class)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .setInputData(new Data.Builder()
                        .putLong(AppUpdateDownloadWorker.VERSION_CODE,
                                manifest.metadata.versionCode)
                        .build())
                .build();
        WorkManager.getInstance(app).enqueueUniqueWork(AppUpdateDownloadWorker.UNIQUE_NAME,
                ExistingWorkPolicy.REPLACE, request);
        AppUpdateStore.saveDownloadWorkId(app, manifest.metadata.versionCode, request.getId());
        render();
    }

    private void watch(UUID work) {
        if (work.equals(watchedId)) return;
        unwatch();
        watchedId = work;
        watched = WorkManager.getInstance(activity.getApplicationContext())
                .getWorkInfoByIdLiveData(work);
        watched.observeForever(workObserver);
    }

    private void unwatch() {
        if (watched != null) watched.removeObserver(workObserver);
        watched = null;
        watchedId = null;
    }

    /** Shows the download's state; a finished download ends the watch and renders the result. */
    private void onWork(WorkInfo info) {
        if (stopped) return;
        AppUpdateManifest manifest = pendingUpdate();
        if (manifest == null) {
            render();
            return;
        }
        Surface surface = surface(manifest);
        if (info == null || info.getState() == WorkInfo.State.CANCELLED
                || info.getState() == WorkInfo.State.SUCCEEDED) {
            // Pruned, cancelled or done: a completed file, if any, is in the store now.
            AppUpdateStore.clearDownloadWorkId(activity);
            unwatch();
            render();
            return;
        }
        if (info.getState() == WorkInfo.State.FAILED) {
            AppUpdateStore.clearDownloadWorkId(activity);
            unwatch();
            String kind = info.getOutputData().getString(AppUpdateDownloadWorker.FAILURE);
            offer(surface, failureText(kind), R.string.app_update_action_retry, v -> download(manifest));
            return;
        }
        surface.action.setVisibility(View.GONE);
        surface.progress.setVisibility(View.VISIBLE);
        surface.progress.setMax(1000);
        long size = Math.max(1L, manifest.metadata.fileSize);
        long downloaded = info.getProgress().getLong(AppUpdateDownloadWorker.DOWNLOADED, 0L);
        surface.progress.setProgress((int) Math.min(1000L, downloaded * 1000 / size));
        surface.status.setText(info.getState() == WorkInfo.State.RUNNING
                ? R.string.app_update_downloading : R.string.app_update_waiting_network);
    }

    private static int failureText(String kind) {
        try {
            return failureText(AppUpdateTransfer.Kind.valueOf(kind));
        } catch (RuntimeException unknown) {
            return R.string.app_update_download_failed;
        }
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

    private void install(Surface surface, File apk) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            surface.status.setText(R.string.app_update_install_permission);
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
            surface.status.setText(R.string.app_update_download_failed);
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
