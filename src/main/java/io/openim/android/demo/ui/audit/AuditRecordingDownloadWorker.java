package io.openim.android.demo.ui.audit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import io.openim.android.ouicore.repository.MessageAuditRepository;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads one recording. Input: recording_id, expected_sha256, expected_size, expires_at.
 * Progress: "progress" 0–100. The file is written to a part file, checked against the expected
 * size and SHA-256, and only then renamed to the completed file.
 */
public final class AuditRecordingDownloadWorker extends Worker {
    public AuditRecordingDownloadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data input = getInputData();
        String recordingID = input.getString("recording_id");
        String sha256 = input.getString("expected_sha256");
        long size = input.getLong("expected_size", 0L);
        long expiresAt = input.getLong("expires_at", 0L);
        if (TextUtils.isEmpty(recordingID) || expiresAt > 0 && expiresAt <= System.currentTimeMillis()) {
            return Result.failure();
        }
        File done = AuditRecordingDownloadStore.completedFile(getApplicationContext(), recordingID);
        if (done.isFile()) return Result.success();
        MessageAuditRepository.DownloadAuthorization authorization = authorize(recordingID);
        if (authorization == null || TextUtils.isEmpty(authorization.downloadURL)
                || TextUtils.isEmpty(authorization.downloadToken)) {
            return Result.retry();
        }
        File part = AuditRecordingDownloadStore.partialFile(getApplicationContext(), recordingID);
        Request request = new Request.Builder().url(authorization.downloadURL)
                .header("token", authorization.downloadToken).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                return response.code() >= 500 ? Result.retry() : Result.failure();
            }
            long total = size > 0 ? size : body.contentLength();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long read = 0;
            int lastPercent = -1;
            try (InputStream in = body.byteStream(); FileOutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (isStopped()) return Result.failure();
                    out.write(buffer, 0, n);
                    digest.update(buffer, 0, n);
                    read += n;
                    if (total > 0) {
                        int percent = (int) Math.min(99, read * 100 / total);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            setProgressAsync(new Data.Builder().putInt("progress", percent).build());
                        }
                    }
                }
            }
            if (size > 0 && read != size || !TextUtils.isEmpty(sha256)
                    && !sha256.equalsIgnoreCase(hex(digest.digest()))) {
                part.delete();
                return Result.failure();
            }
            if (!part.renameTo(done)) {
                part.delete();
                return Result.failure();
            }
            setProgressAsync(new Data.Builder().putInt("progress", 100).build());
            return Result.success();
        } catch (Exception error) {
            part.delete();
            return Result.retry();
        }
    }

    /** Asks for a download token on the main thread and waits for it (at most 30 s). */
    private static MessageAuditRepository.DownloadAuthorization authorize(String recordingID) {
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<MessageAuditRepository.DownloadAuthorization> result = new AtomicReference<>();
        new Handler(Looper.getMainLooper()).post(() -> MessageAuditRepository.getInstance()
                .authorizeDownload(recordingID,
                        new MessageAuditRepository.Callback<MessageAuditRepository.DownloadAuthorization>() {
                            @Override public void onSuccess(MessageAuditRepository.DownloadAuthorization value) {
                                result.set(value);
                                latch.countDown();
                            }

                            @Override public void onError(int code, String message) {
                                latch.countDown();
                            }
                        }));
        try {
            latch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return result.get();
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) builder.append(String.format("%02x", b));
        return builder.toString();
    }
}
