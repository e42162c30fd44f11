/*
 * Shows a small cache control for one remote video and mirrors the state that VideoStreamCache
 * reports for it. setVideoUrl normalizes and stores the URL, and refreshState maps each cache
 * snapshot onto the ready, running or failed layout, or hides the view once the file is complete.
 * While a snapshot reports CACHING, a main-thread Handler reruns refreshState every 250 ms.
 * Attaching to a window restarts this loop, and detaching or a new URL stops it. A click calls
 * startDownload, and the static helpers give callers the same cache access without a view.
 */
package io.openim.android.ouiconversation.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.openim.android.ouiconversation.R;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.utils.Constants;

import java.util.Locale;

public class VideoDownloadView extends FrameLayout {
    /**
     * Polling period for the progress display; four refreshes per second is enough for a byte
     * counter without flooding the main thread.
     */
    private static final long UI_REFRESH_INTERVAL_MS = 250L;

    private final ImageView downloadIcon;
    private final TextView progressText;
    private final ProgressBar progressBar;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Self-reposting poll: after each refresh it schedules itself again only while the cache still
     * reports CACHING, so the loop ends by itself on completion, failure or a cleared URL.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshState();
            if (shouldKeepRefreshing()) {
                uiHandler.postDelayed(this, UI_REFRESH_INTERVAL_MS);
            }
        }
    };

    /**
     * An empty string means there is no usable remote video; refreshState and startDownload both
     * treat it as "hide and do nothing".
     */
    private String targetUrl = "";
    /**
     * Known total size in bytes, or -1 when unknown; it is passed to the cache so progress can be
     * computed before the server reports a length.
     */
    private long expectedContentLength = -1;

    public VideoDownloadView(Context context) {
        this(context, null);
    }

    public VideoDownloadView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoDownloadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_video_download, this, true);

        downloadIcon = findViewById(R.id.videoDownloadIcon);
        progressText = findViewById(R.id.videoDownloadProgressText);
        progressBar = findViewById(R.id.videoDownloadProgressBar);

        // This widget is strictly the remote-video cache control.
        setOnClickListener(v -> startDownload());
        // Starts in the idle layout with the download icon and the action description until a URL
        // is bound.
        showReady(0, 0, -1);
    }

    public void setVideoUrl(String videoUrl) {
        setVideoUrl(videoUrl, -1);
    }

    /**
     * Local or non-http URLs are turned into an empty target, which hides the view.
     */
    public void setVideoUrl(String videoUrl, long contentLength) {
        String normalizedUrl = Constants.resolveAssetUrl(videoUrl);
        if (!isRemoteUrl(normalizedUrl)) {
            normalizedUrl = "";
        }
        // On the same URL, a call without a length keeps the earlier length. For example,
        // setVideoUrl(u, 5000000) followed by setVideoUrl(u) still uses 5000000.
        if (!TextUtils.equals(targetUrl, normalizedUrl)) {
            targetUrl = normalizedUrl;
            expectedContentLength = contentLength > 0 ? contentLength : -1;
        } else if (contentLength > 0) {
            expectedContentLength = contentLength;
        }
        // Any running poll belongs to the previous binding, so it is cancelled before the new
        // state is read.
        stopRefreshing();
        if (TextUtils.isEmpty(targetUrl)) {
            setVisibility(GONE);
            return;
        }
        refreshState();
        if (shouldKeepRefreshing()) {
            startRefreshing();
        }
    }

    /**
     * Static lookup for callers without a view; it returns 0 when the app instance is missing or
     * the URL is not remote.
     */
    public static int getProgress(String url) {
        BaseApp app = BaseApp.inst();
        String normalizedUrl = Constants.resolveAssetUrl(url);
        if (app == null || !isRemoteUrl(normalizedUrl)) {
            return 0;
        }
        return VideoStreamCache.snapshot(app, normalizedUrl).progress;
    }

    /**
     * Click handler. A finished file only hides the control, a failed one restarts with a reset
     * retry counter, and anything else asks the cache to prefetch, which does nothing if a fill is
     * already running.
     */
    public void startDownload() {
        if (TextUtils.isEmpty(targetUrl)) {
            return;
        }
        VideoStreamCache.Snapshot snapshot = VideoStreamCache.snapshot(
            getContext(), targetUrl, expectedContentLength);
        if (snapshot.state == VideoStreamCache.State.COMPLETED) {
            handleCompleted();
            return;
        }

        if (snapshot.state == VideoStreamCache.State.FAILED) {
            VideoStreamCache.retry(getContext(), targetUrl, expectedContentLength);
        } else {
            VideoStreamCache.prefetch(getContext(), targetUrl, expectedContentLength);
        }
        // The running layout is shown at once from the snapshot taken before the start, so the tap
        // gets immediate feedback; the poll then replaces it with live numbers.
        showRunning(snapshot);
        startRefreshing();
    }

    /**
     * Fire-and-forget prefetch with no known length, for places that have no view to show
     * progress.
     */
    public static void cacheWithoutView(String videoUrl) {
        BaseApp app = BaseApp.inst();
        String normalizedUrl = Constants.resolveAssetUrl(videoUrl);
        if (app != null && isRemoteUrl(normalizedUrl)) {
            VideoStreamCache.prefetch(app, normalizedUrl);
        }
    }

    public static String getCachedPath(String videoUrl) {
        return null;
    }

    /**
     * Reads a fresh snapshot and picks exactly one layout. COMPLETED hides the view, and every
     * other state makes it visible first.
     */
    private void refreshState() {
        if (TextUtils.isEmpty(targetUrl)) {
            setVisibility(GONE);
            return;
        }
        VideoStreamCache.Snapshot snapshot = VideoStreamCache.snapshot(
            getContext(), targetUrl, expectedContentLength);
        switch (snapshot.state) {
            case COMPLETED:
                handleCompleted();
                break;
            case CACHING:
                setVisibility(VISIBLE);
                showRunning(snapshot);
                break;
            case FAILED:
                setVisibility(VISIBLE);
                showFailed();
                break;
            // READY also covers a partial cache left by an earlier run that is no longer running,
            // which showReady displays as a size instead of the icon.
            case READY:
            default:
                setVisibility(VISIBLE);
                showReady(snapshot.progress, snapshot.cachedBytes, snapshot.contentLength);
                break;
        }
    }

    /**
     * Takes a second snapshot instead of reusing refreshState's, so the decision to repost
     * reflects the latest entry state.
     */
    private boolean shouldKeepRefreshing() {
        return !TextUtils.isEmpty(targetUrl)
            && VideoStreamCache.snapshot(getContext(), targetUrl, expectedContentLength).state
                == VideoStreamCache.State.CACHING;
    }

    /**
     * Removing before posting keeps at most one pending refresh, so repeated starts never stack
     * parallel polling loops.
     */
    private void startRefreshing() {
        uiHandler.removeCallbacks(refreshRunnable);
        uiHandler.post(refreshRunnable);
    }

    private void stopRefreshing() {
        uiHandler.removeCallbacks(refreshRunnable);
    }

    private void showReady(int progress, long cachedBytes, long contentLength) {
        // Capped at 99 so an idle control never shows a full bar. Any value above 0 means partial
        // data exists, and the size replaces the icon.
        int safeProgress = Math.max(0, Math.min(99, progress));
        boolean hasPartialCache = safeProgress > 0;
        progressBar.setIndeterminate(false);
        downloadIcon.setVisibility(hasPartialCache ? GONE : VISIBLE);
        progressText.setVisibility(hasPartialCache ? VISIBLE : GONE);
        progressBar.setVisibility(hasPartialCache ? VISIBLE : GONE);

        if (hasPartialCache) {
            progressText.setText(formatCacheAmount(cachedBytes, contentLength, false));
            progressBar.setProgress(safeProgress, false);
            setContentDescription(formatCacheAmount(cachedBytes, contentLength, true));
        } else {
            setContentDescription(getResources().getString(R.string.video_download_action));
        }
    }

    /**
     * With no bytes yet, it shows the connecting text and an indeterminate bar. Once data arrives,
     * it shows the cached size and an animated determinate bar.
     */
    private void showRunning(VideoStreamCache.Snapshot snapshot) {
        int safeProgress = Math.max(0, Math.min(100, snapshot.progress));
        downloadIcon.setVisibility(GONE);
        progressText.setVisibility(VISIBLE);
        if (snapshot.cachedBytes <= 0) {
            progressText.setText(R.string.video_cache_connecting);
        } else {
            progressText.setText(formatCacheAmount(snapshot.cachedBytes, snapshot.contentLength, false));
        }
        progressBar.setVisibility(VISIBLE);
        progressBar.setIndeterminate(snapshot.cachedBytes <= 0);
        if (snapshot.cachedBytes > 0) {
            progressBar.setProgress(safeProgress, true);
        }
        setContentDescription(snapshot.cachedBytes <= 0
            ? getResources().getString(R.string.video_cache_connecting)
            : formatCacheAmount(snapshot.cachedBytes, snapshot.contentLength, true));
    }

    public static String formatCacheAmount(VideoStreamCache.Snapshot snapshot, boolean includeTotal) {
        return formatCacheAmount(snapshot.cachedBytes, snapshot.contentLength, includeTotal);
    }

    /**
     * Only the accessibility text includes the total. For example, 5242880 cached of 15728640
     * gives "5.0MB" on screen and "5.0 / 15 MB" when read aloud.
     */
    private static String formatCacheAmount(long cachedBytes,
                                            long contentLength,
                                            boolean includeTotal) {
        String cached = formatMegabytes(cachedBytes);
        if (includeTotal && contentLength > 0) {
            return cached + " / " + formatMegabytes(contentLength) + " MB";
        }
        return cached + "MB";
    }

    /**
     * Converts bytes to MiB. 52428 bytes is about 0.05, shown as "0.1" so any real data reads as
     * nonzero. 5242880 becomes "5.0", and 15728640 becomes "15" because values of 10 or more drop
     * decimals. Locale.US keeps the decimal point a dot.
     */
    private static String formatMegabytes(long bytes) {
        double megabytes = Math.max(0, bytes) / 1024.0 / 1024.0;
        if (megabytes < 0.1 && bytes > 0) {
            return "0.1";
        }
        if (megabytes < 10) {
            return String.format(Locale.US, "%.1f", megabytes);
        }
        return String.valueOf((long) Math.floor(megabytes));
    }

    private void showFailed() {
        progressBar.setIndeterminate(false);
        downloadIcon.setVisibility(GONE);
        progressText.setVisibility(VISIBLE);
        progressText.setText(R.string.video_download_retry_short);
        progressBar.setVisibility(GONE);
        setContentDescription(getResources().getString(R.string.video_download_failed));
    }

    /**
     * Completion stops polling and removes the control, since a fully cached video needs no
     * action.
     */
    private void handleCompleted() {
        stopRefreshing();
        setVisibility(GONE);
    }

    private static boolean isRemoteUrl(String videoUrl) {
        return !TextUtils.isEmpty(videoUrl)
            && (videoUrl.startsWith("https://") || videoUrl.startsWith("http://"));
    }

    /**
     * Polling stops on detach, so reattaching (for example a recycled list row) must rebuild the
     * state and resume the loop if a fill is still running.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refreshState();
        if (shouldKeepRefreshing()) {
            startRefreshing();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the poll so the main-thread Handler stops touching a view that is off screen.
        stopRefreshing();
        super.onDetachedFromWindow();
    }
}
