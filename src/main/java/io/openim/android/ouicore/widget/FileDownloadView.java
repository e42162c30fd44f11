package io.openim.android.ouicore.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import io.openim.android.ouicore.R;
import io.openim.android.ouicore.utils.Constants;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Download button of a file message. It downloads the file at url into a target path and shows
 * the state: an arrow to start, a progress ring with a pause sign while downloading, the ring with
 * the arrow again when paused or failed (a tap resumes where it stopped), and a check mark when
 * the file is there. Downloads belong to the target path, not to the view, so a recycled row that
 * binds the same file again picks up the running download.
 */
public class FileDownloadView extends View {
    public interface OnDownloadListener {
        void onProgress(int percent);

        void onComplete(File file);

        void onFailed(Exception e);
    }

    private enum State { IDLE, DOWNLOADING, PAUSED, FAILED, DONE }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "file-download");
        thread.setDaemon(true);
        return thread;
    });
    private static OkHttpClient client;
    /**
     * Running or paused downloads by absolute target path. Only touched on the main thread.
     */
    private static final Map<String, Task> TASKS = new HashMap<>();

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint signPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint donePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final Path path = new Path();
    private final float density;

    private String url;
    private File target;
    private Task task;
    private State state = State.IDLE;
    private int progress;
    private OnDownloadListener onDownloadListener;

    private final Task.Observer observer = new Task.Observer() {
        @Override
        public void onUpdate(Task source) {
            if (source != task) return;
            applyTask();
            if (onDownloadListener == null) return;
            if (source.state == State.DONE) {
                onDownloadListener.onComplete(source.target);
            } else if (source.state == State.FAILED) {
                onDownloadListener.onFailed(source.error);
            } else if (source.state == State.DOWNLOADING) {
                onDownloadListener.onProgress(source.percent);
            }
        }
    };

    public FileDownloadView(Context context) {
        this(context, null);
    }

    public FileDownloadView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FileDownloadView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = getResources().getDisplayMetrics().density;
        int theme = context.getColor(R.color.theme);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(2f * density);
        trackPaint.setColor(0xFFC9CDD4);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(2f * density);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(theme);
        signPaint.setStyle(Paint.Style.STROKE);
        signPaint.setStrokeWidth(2f * density);
        signPaint.setStrokeCap(Paint.Cap.ROUND);
        signPaint.setStrokeJoin(Paint.Join.ROUND);
        signPaint.setColor(theme);
        donePaint.setColor(theme);
        setClickable(true);
        setOnClickListener(v -> toggle());
        updateDescription();
    }

    /**
     * Binds the view to a file: url to download from, targetPath to save to. An existing file at
     * targetPath counts as downloaded.
     */
    public void setRes(@Nullable String url, @Nullable String targetPath) {
        detachTask();
        this.url = url;
        this.target = TextUtils.isEmpty(targetPath) ? null : new File(targetPath);
        progress = 0;
        state = target != null && target.isFile() ? State.DONE : State.IDLE;
        if (target != null) {
            task = TASKS.get(target.getAbsolutePath());
            if (task != null) {
                task.observers.add(observer);
                applyTask();
            }
        }
        updateDescription();
        invalidate();
    }

    public void setOnDownloadListener(@Nullable OnDownloadListener onDownloadListener) {
        this.onDownloadListener = onDownloadListener;
    }

    public boolean isDownloaded() {
        return target != null && target.isFile();
    }

    @Nullable
    public File getTarget() {
        return target;
    }

    /**
     * Starts or resumes the download; does nothing when the file is already there.
     */
    public void start() {
        if (target == null || TextUtils.isEmpty(url)) return;
        if (target.isFile()) {
            state = State.DONE;
            invalidate();
            return;
        }
        if (task == null) {
            task = TASKS.get(target.getAbsolutePath());
            if (task == null) {
                task = new Task(resolveUrl(url), target);
                TASKS.put(target.getAbsolutePath(), task);
            }
            task.observers.add(observer);
        }
        task.start();
        applyTask();
    }

    /**
     * Stops a running download; what arrived so far is kept and a later start resumes it.
     */
    public void pause() {
        if (task != null) task.pause();
    }

    private void toggle() {
        if (state == State.DOWNLOADING) {
            pause();
        } else if (state != State.DONE) {
            start();
        }
    }

    private void applyTask() {
        if (task == null) return;
        state = task.state;
        progress = task.percent;
        updateDescription();
        invalidate();
    }

    private void detachTask() {
        if (task != null) {
            task.observers.remove(observer);
            task = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (task == null && target != null) {
            task = TASKS.get(target.getAbsolutePath());
            if (task != null) task.observers.add(observer);
        }
        applyTask();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The download goes on without the view; the view only stops listening.
        detachTask();
        super.onDetachedFromWindow();
    }

    private void updateDescription() {
        int text;
        switch (state) {
            case DOWNLOADING:
                text = R.string.downloading;
                break;
            case DONE:
                text = R.string.file_download;
                break;
            default:
                text = R.string.start_download;
                break;
        }
        setContentDescription(getContext().getString(text));
    }

    private static String resolveUrl(String url) {
        String lower = url.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://")
            ? Constants.resolveAssetUrl(url) : url;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desired = Math.round(32f * density);
        setMeasuredDimension(resolveSize(desired, widthMeasureSpec),
            resolveSize(desired, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(width, height);
        if (size <= 0) return;
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        float radius = size / 2f - trackPaint.getStrokeWidth();
        if (state == State.DONE) {
            canvas.drawCircle(cx, cy, size / 2f, donePaint);
            signPaint.setColor(0xFFFFFFFF);
            path.reset();
            path.moveTo(cx - radius * 0.42f, cy + radius * 0.02f);
            path.lineTo(cx - radius * 0.1f, cy + radius * 0.34f);
            path.lineTo(cx + radius * 0.45f, cy - radius * 0.3f);
            canvas.drawPath(path, signPaint);
            signPaint.setColor(donePaint.getColor());
            return;
        }
        canvas.drawCircle(cx, cy, radius, trackPaint);
        arcPaint.setColor(state == State.FAILED ? 0xFFE5484D : donePaint.getColor());
        if (progress > 0) {
            oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
            canvas.drawArc(oval, -90f, 3.6f * progress, false, arcPaint);
        }
        if (state == State.DOWNLOADING) {
            // Pause sign: two short bars.
            float bar = radius * 0.5f;
            float gap = radius * 0.22f;
            canvas.drawLine(cx - gap, cy - bar / 2f * 1.2f, cx - gap, cy + bar / 2f * 1.2f, signPaint);
            canvas.drawLine(cx + gap, cy - bar / 2f * 1.2f, cx + gap, cy + bar / 2f * 1.2f, signPaint);
        } else {
            // Download sign: an arrow down onto a line.
            float arm = radius * 0.32f;
            float top = cy - radius * 0.45f;
            float tip = cy + radius * 0.2f;
            canvas.drawLine(cx, top, cx, tip, signPaint);
            path.reset();
            path.moveTo(cx - arm, tip - arm);
            path.lineTo(cx, tip);
            path.lineTo(cx + arm, tip - arm);
            canvas.drawPath(path, signPaint);
            canvas.drawLine(cx - radius * 0.42f, cy + radius * 0.45f,
                cx + radius * 0.42f, cy + radius * 0.45f, signPaint);
        }
    }

    private static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        }
        return client;
    }

    /**
     * One download into target. It writes to target + ".part" and renames when complete, so a
     * file at target is always whole. A resumed download asks for the rest with a Range header;
     * a server that ignores it sends the whole file, which then replaces the partial one.
     */
    private static final class Task {
        interface Observer {
            void onUpdate(Task task);
        }

        final String url;
        final File target;
        final File part;
        final CopyOnWriteArraySet<Observer> observers = new CopyOnWriteArraySet<>();
        volatile State state = State.IDLE;
        volatile int percent;
        Exception error;
        /**
         * Raised by every start and pause; a worker whose number is no longer current stops and
         * reports nothing, so a paused run cannot overwrite the state of a resumed one.
         */
        private volatile int generation;
        private volatile Call call;

        Task(String url, File target) {
            this.url = url;
            this.target = target;
            this.part = new File(target.getPath() + ".part");
        }

        void start() {
            if (state == State.DOWNLOADING || state == State.DONE) return;
            int run = ++generation;
            error = null;
            state = State.DOWNLOADING;
            notifyObservers();
            EXECUTOR.execute(() -> run(run));
        }

        void pause() {
            if (state != State.DOWNLOADING) return;
            generation++;
            Call running = call;
            if (running != null) running.cancel();
            state = State.PAUSED;
            notifyObservers();
        }

        private void run(int run) {
            try {
                File dir = target.getParentFile();
                if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("cannot create " + dir);
                }
                long existing = part.isFile() ? part.length() : 0L;
                Request.Builder request = new Request.Builder().url(url);
                if (existing > 0) request.header("Range", "bytes=" + existing + "-");
                Call current = client().newCall(request.build());
                call = current;
                if (run != generation) return;
                try (Response response = current.execute()) {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    ResponseBody body = response.body();
                    if (body == null) throw new IOException("empty body");
                    boolean partial = response.code() == 206;
                    long offset = partial ? existing : 0L;
                    long length = body.contentLength();
                    long total = length < 0 ? -1L : offset + length;
                    try (InputStream in = body.byteStream();
                         RandomAccessFile out = new RandomAccessFile(part, "rw")) {
                        out.setLength(offset);
                        out.seek(offset);
                        byte[] buffer = new byte[16 * 1024];
                        long written = offset;
                        int lastPercent = -1;
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            if (run != generation) return;
                            out.write(buffer, 0, read);
                            written += read;
                            int now = total > 0 ? (int) (written * 100 / total) : 0;
                            if (now != lastPercent) {
                                lastPercent = now;
                                percent = Math.min(99, now);
                                post(run, State.DOWNLOADING, null);
                            }
                        }
                    }
                }
                if (run != generation) return;
                if (target.exists() && !target.delete()) throw new IOException("cannot replace " + target);
                if (!part.renameTo(target)) throw new IOException("cannot move " + part);
                percent = 100;
                post(run, State.DONE, null);
            } catch (Exception e) {
                if (run != generation) return;
                post(run, State.FAILED, e);
            }
        }

        private void post(int run, State newState, @Nullable Exception e) {
            MAIN.post(() -> {
                if (run != generation) return;
                state = newState;
                error = e;
                if (newState == State.DONE) {
                    TASKS.remove(target.getAbsolutePath());
                }
                notifyObservers();
            });
        }

        private void notifyObservers() {
            for (Observer observer : observers) observer.onUpdate(this);
        }
    }
}
