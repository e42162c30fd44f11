package io.openim.android.demo.update;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;

import io.openim.android.ouicore.net.AppDns;
import io.openim.android.ouicore.net.AppEndpoints;
import io.openim.android.ouicore.net.EndpointPolicy;
import okhttp3.OkHttpClient;

/**
 * Downloads the update the stored manifest names (AppUpdateTransfer, resumable across hosts),
 * checks it (AppUpdatePackageVerifier) and records it as completed (AppUpdateStore). Enqueued by
 * AppUpdateController as unique work. Input VERSION_CODE (the release it was started for);
 * progress DOWNLOADED (bytes); on failure the output FAILURE names the AppUpdateTransfer.Kind.
 */
public final class AppUpdateDownloadWorker extends Worker {
    static final String UNIQUE_NAME = "app_update_download";
    static final String VERSION_CODE = "version_code";
    static final String DOWNLOADED = "downloaded";
    static final String FAILURE = "failure";

    private long reported = -1;

    public AppUpdateDownloadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context app = getApplicationContext();
        AppUpdateManifest manifest = AppUpdateStore.manifest(app);
        long versionCode = getInputData().getLong(VERSION_CODE, -1L);
        // The release changed since the download was asked for.
        if (manifest == null || !manifest.latest || manifest.metadata.versionCode != versionCode) {
            return failed(AppUpdateTransfer.Kind.VERSION_CHANGED);
        }
        String name = "aiyu-" + versionCode + ".apk";
        File directory = new File(app.getFilesDir(), "app-updates");
        File file = new File(directory, name);
        OkHttpClient client = new OkHttpClient.Builder()
                .dns(AppDns.INSTANCE)
                .addInterceptor(EndpointPolicy.LOCAL_TRANSPORT)
                .build();
        long size = Math.max(1L, manifest.metadata.fileSize);
        try {
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new AppUpdateTransfer.Failure(AppUpdateTransfer.Kind.STORAGE);
            }
            AppUpdateStore.cleanupUpdateFiles(app, name);
            new AppUpdateTransfer(client, this::isStopped).download(manifest, file,
                    AppEndpoints.host(), downloaded -> {
                        // One progress report per permille, not one per buffer.
                        long permille = downloaded * 1000 / size;
                        if (permille == reported) return;
                        reported = permille;
                        setProgressAsync(new Data.Builder().putLong(DOWNLOADED, downloaded).build());
                    });
            AppUpdatePackageVerifier.verify(app, file, manifest);
            if (!AppUpdateStore.markCompleted(app, manifest, file.getAbsolutePath())) {
                return failed(AppUpdateTransfer.Kind.VERSION_CHANGED);
            }
            return Result.success();
        } catch (AppUpdateTransfer.Failure error) {
            return failed(error.kind);
        } catch (Exception error) {
            return failed(AppUpdateTransfer.Kind.UNKNOWN);
        }
    }

    private static Result failed(AppUpdateTransfer.Kind kind) {
        return Result.failure(new Data.Builder().putString(FAILURE, kind.name()).build());
    }
}
