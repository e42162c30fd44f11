package io.openim.android.ouicore.voice.netWork;

import android.text.TextUtils;

import io.openim.android.ouicore.net.AppDns;
import io.openim.android.ouicore.net.AppEndpoints;
import io.openim.android.ouicore.utils.Common;
import io.openim.android.ouicore.utils.L;
import io.openim.android.ouicore.voice.cache.VoiceCacheUtils;
import io.openim.android.ouicore.voice.listener.OnDownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads voice clips into VoiceCacheUtils' cache. Transfers run on two worker threads; the
 * listener hears of progress and the result on the main thread. A clip is written to a ".part"
 * file first and renamed only when complete, so a cut transfer never looks cached.
 */
public final class VoiceDownloadUtil {
    private static final String TAG = "VoiceDownload";
    /** Voice clips are short; anything larger is refused rather than filling the cache. */
    private static final long MAX_BYTES = 50L * 1024 * 1024;
    private static final VoiceDownloadUtil INSTANCE = new VoiceDownloadUtil();

    private final ExecutorService workers = Executors.newFixedThreadPool(2);
    private OkHttpClient client;

    private VoiceDownloadUtil() {
    }

    public static VoiceDownloadUtil instance() {
        return INSTANCE;
    }

    /**
     * Fetches url with the given headers (the token for the IM host, or none). A clip already in
     * the cache is reported at once with progress 100.
     */
    public void download(String url, Map<String, String> headers, OnDownloadListener listener) {
        if (TextUtils.isEmpty(url)) {
            fail(listener, new IOException("empty voice url"));
            return;
        }
        String cached = VoiceCacheUtils.instance().hasCache(url);
        if (!TextUtils.isEmpty(cached)) {
            Common.UIHandler.post(() -> {
                if (listener == null) return;
                listener.onDownloading(100);
                listener.onDownloadSuccess(new File(cached));
            });
            return;
        }
        workers.execute(() -> transfer(url, headers, listener));
    }

    private void transfer(String url, Map<String, String> headers, OnDownloadListener listener) {
        File target = VoiceCacheUtils.instance().cacheFile(url);
        if (target == null) {
            fail(listener, new IOException("no voice cache directory"));
            return;
        }
        File part = new File(target.getPath() + "." + Thread.currentThread().getId() + ".part");
        Request.Builder request = new Request.Builder().url(url).get();
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (!TextUtils.isEmpty(header.getKey()) && header.getValue() != null) {
                    request.header(header.getKey(), header.getValue());
                }
            }
        }
        try (Response response = client().newCall(request.build()).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("voice download HTTP " + response.code());
            }
            long length = body.contentLength();
            if (length > MAX_BYTES) throw new IOException("voice clip too large");
            long received = 0;
            int lastPercent = -1;
            byte[] buffer = new byte[16 * 1024];
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    received += read;
                    if (received > MAX_BYTES) throw new IOException("voice clip too large");
                    out.write(buffer, 0, read);
                    if (length > 0) {
                        int percent = (int) Math.min(99, received * 100 / length);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            progress(listener, percent);
                        }
                    }
                }
            }
            if (received == 0) throw new IOException("empty voice clip");
            if (!part.renameTo(target)) {
                if (target.exists() && !target.delete()) throw new IOException("cache file busy");
                if (!part.renameTo(target)) throw new IOException("cache file not writable");
            }
            Common.UIHandler.post(() -> {
                if (listener == null) return;
                listener.onDownloading(100);
                listener.onDownloadSuccess(target);
            });
        } catch (Exception e) {
            if (part.exists() && !part.delete()) part.deleteOnExit();
            L.w(TAG, "voice download failed: " + e.getMessage());
            fail(listener, e);
        }
    }

    private synchronized OkHttpClient client() {
        if (client == null) {
            AppDns.initialize();
            client = new OkHttpClient.Builder()
                    .dns(AppDns.INSTANCE)
                    .addInterceptor(AppEndpoints.HTTP)
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .callTimeout(2, TimeUnit.MINUTES)
                    .build();
        }
        return client;
    }

    private static void progress(OnDownloadListener listener, int percent) {
        if (listener != null) Common.UIHandler.post(() -> listener.onDownloading(percent));
    }

    private static void fail(OnDownloadListener listener, Exception error) {
        if (listener != null) Common.UIHandler.post(() -> listener.onDownloadFailed(error));
    }
}
