/*
 * Saves an image or video into the shared MediaStore collection and reports progress as an RxJava
 * stream of Event objects. save wraps saveInternal in Observable.create, so nothing runs until
 * subscription. saveInternal inserts a new row, opens its output stream, then tries sources in
 * order: a local file or content URI first, then VideoStreamCache for videos, or for images the
 * Glide disk cache and then a network download. Every copy goes through copy, which reports bytes
 * through one shared ProgressEmitter capped at 99. Only the last Event carries a Result and 100.
 * On any failure the inserted row is deleted and the error is forwarded unless the subscriber is
 * gone.
 */
package io.openim.android.ouiconversation.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.FutureTarget;

import io.openim.android.ouiconversation.widget.VideoStreamCache;
import io.openim.android.ouicore.api.OneselfService;
import io.openim.android.ouicore.diagnostics.MediaDiagnostics;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.utils.Constants;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.concurrent.ExecutionException;

import okhttp3.ResponseBody;

public final class MediaSaveManager {
    /**
     * Each copy call allocates one buffer of this size, 64 KiB.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    /**
     * While copying, progress runs from 0 to 99 and result is null. The final event has progress
     * 100 and a non-null result, which isComplete tests.
     */
    public static final class Event {
        public final int progress;
        public final Result result;

        private Event(int progress, Result result) {
            this.progress = progress;
            this.result = result;
        }

        public boolean isComplete() {
            return result != null;
        }
    }

    /**
     * uri is the inserted MediaStore item. directory is the folder relative to the public storage
     * root, such as the Movies or Pictures subfolder, not an absolute path.
     */
    public static final class Result {
        public final Uri uri;
        public final String directory;

        private Result(Uri uri, String directory) {
            this.uri = uri;
            this.directory = directory;
        }
    }

    public enum Type {IMAGE, VIDEO}

    private MediaSaveManager() {
    }

    /**
     * The application context is captured so the Observable does not hold on to an Activity. Every
     * copy path blocks on file, cache or network I/O on the subscribing thread, so the
     * subscription belongs on a background scheduler.
     */
    public static Observable<Event> save(Context context, Type type, String localPath,
                                         String sourceUrl, String displayName, String mimeType) {
        Context appContext = context.getApplicationContext();
        return Observable.create(emitter -> saveInternal(appContext, type, localPath,
                sourceUrl, displayName, mimeType, emitter));
    }

    private static void saveInternal(Context context, Type type, String localPath,
                                     String sourceUrl, String displayName, String mimeType,
                                     ObservableEmitter<Event> emitter) {
        // Later checks treat diagnostics.current() returning false the same as disposal: the save
        // is abandoned and not reported as a failure.
        final MediaDiagnostics diagnostics = new MediaDiagnostics(sourceUrl,
            type == Type.VIDEO ? "video" : "image", "media_save");
        ContentResolver resolver = context.getContentResolver();
        // On Android Q and later this goes into RELATIVE_PATH. Older versions turn it into an
        // absolute folder under external storage in buildSaveValues.
        String relativePath = type == Type.VIDEO
            ? Environment.DIRECTORY_MOVIES + File.separator + "聊往"
            : Environment.DIRECTORY_PICTURES + File.separator + "聊往";
        Uri item = null;
        try {
            // A null URL becomes "" and surrounding spaces are trimmed before resolving. The
            // resolved URL then drives naming, MIME guessing and the remote fetch.
            sourceUrl = Constants.resolveAssetUrl(value(sourceUrl));
            String finalName = resolveDisplayName(displayName, localPath, sourceUrl, type);
            String finalMime = resolveMimeType(mimeType, finalName, sourceUrl, type);
            Uri collection = type == Type.VIDEO
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // On Q and later the row is created with IS_PENDING set to 1, so other apps cannot see
            // a partial file until the flag is cleared below.
            item = resolver.insert(collection, buildSaveValues(finalName, finalMime, relativePath));
            if (item == null) {
                throw new IOException("Unable to create MediaStore item");
            }

            // One emitter is shared by whichever source path runs, so a repeated percentage is
            // never sent twice.
            ProgressEmitter progressEmitter = new ProgressEmitter(emitter);
            try (OutputStream output = resolver.openOutputStream(item, "w")) {
                if (output == null) {
                    throw new IOException("Unable to open MediaStore output");
                }
                // false means the local path is absent or unusable, not that the copy failed. A
                // broken copy throws instead and aborts the save without a fallback.
                boolean copied = copyLocalSource(context, localPath, output, progressEmitter);
                if (!copied) {
                    // With no usable local copy and no http or https URL, nothing remains to try.
                    // Throwing here sends control to the catch, which deletes the empty row.
                    if (!isRemoteUrl(sourceUrl)) {
                        throw new IOException("Media source is unavailable");
                    }
                    if (type == Type.VIDEO) {
                        VideoStreamCache.copyTo(context, sourceUrl, output,
                            progressEmitter::emitBytes);
                    } else if (!copyCachedImage(context, sourceUrl, output, progressEmitter)) {
                        copyRemoteImage(sourceUrl, output, progressEmitter);
                    }
                }
                // Flushing inside the try block makes buffered bytes reach the MediaStore stream
                // before it is closed.
                output.flush();
            }
            // The copy loops never check disposal, so a save cancelled mid-copy still finishes
            // writing. This check then throws, and the catch deletes the row instead of publishing
            // it.
            if (emitter.isDisposed() || !diagnostics.current()) {
                throw new IOException("Media save cancelled");
            }
            // Clearing IS_PENDING publishes the finished file to other apps.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(item, done, null, null);
            }
            // Success is recorded before emitting. If the subscriber disposes in between, the file
            // is kept but no final event is sent.
            diagnostics.success();
            if (!emitter.isDisposed()) {
                emitter.onNext(new Event(100, new Result(item, relativePath)));
                emitter.onComplete();
            }
        } catch (Throwable e) {
            if (!emitter.isDisposed() && diagnostics.current()) {
                diagnostics.failure("unknown");
            }
            if (item != null) {
                // Deletion is best effort. A RuntimeException here is swallowed so the original
                // error still reaches onError.
                try {
                    resolver.delete(item, null, null);
                } catch (RuntimeException ignored) {
                }
            }
            if (!emitter.isDisposed()) {
                emitter.onError(e);
            }
        }
    }

    /**
     * Returns true only after a complete copy. null, empty and http(s) paths return false at once
     * so the caller can fall back to a remote source.
     */
    private static boolean copyLocalSource(Context context, String localPath, OutputStream output,
                                           ProgressEmitter progress) throws IOException {
        if (TextUtils.isEmpty(localPath) || isRemoteUrl(localPath)) {
            return false;
        }
        Uri sourceUri = Uri.parse(localPath);
        String scheme = sourceUri.getScheme();
        if ("content".equalsIgnoreCase(scheme)) {
            AssetFileDescriptor opened;
            try {
                // A content URI that cannot be opened counts as unavailable rather than as an
                // error.
                opened = context.getContentResolver().openAssetFileDescriptor(sourceUri, "r");
            } catch (FileNotFoundException e) {
                return false;
            }
            try (AssetFileDescriptor descriptor = opened) {
                if (descriptor == null) {
                    return false;
                }
                try (InputStream input = descriptor.createInputStream()) {
                    // getLength can report an unknown length (-1). copy then skips both progress
                    // events and the length check.
                    copy(input, output, descriptor.getLength(), progress);
                    return true;
                }
            }
        }

        // Only file URIs are unwrapped to their path. A plain path such as "/sdcard/a.jpg" has no
        // scheme and is used exactly as given.
        String filePath = "file".equalsIgnoreCase(scheme) ? sourceUri.getPath() : localPath;
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        File file = new File(filePath);
        // An empty file is treated as unavailable, so the remote source is tried instead of saving
        // zero bytes.
        if (!file.isFile() || file.length() <= 0L) {
            return false;
        }
        try (InputStream input = new FileInputStream(file)) {
            copy(input, output, file.length(), progress);
            return true;
        }
    }

    private static boolean copyCachedImage(Context context, String url, OutputStream output,
                                           ProgressEmitter progress) throws IOException {
        RequestManager manager = Glide.with(context);
        // onlyRetrieveFromCache stops Glide from touching the network. A cache miss then surfaces
        // as an ExecutionException from get.
        RequestBuilder<File> request = manager.downloadOnly().load(url).onlyRetrieveFromCache(true);
        FutureTarget<File> target = request.submit();
        try {
            File file = target.get();
            if (file == null || !file.isFile() || file.length() <= 0L) {
                return false;
            }
            try (InputStream input = new FileInputStream(file)) {
                copy(input, output, file.length(), progress);
                return true;
            }
        } catch (ExecutionException ignored) {
            // A cache miss or load error returns false, which makes the caller download the image
            // instead.
            return false;
        } catch (InterruptedException e) {
            // The interrupt flag is restored before failing, so code further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Image cache lookup interrupted", e);
        } finally {
            // Clearing the target releases Glide's hold on the request whatever the outcome.
            manager.clear(target);
        }
    }

    /**
     * Downloads synchronously through blockingFirst. Network errors propagate as exceptions and
     * fail the whole save.
     */
    private static void copyRemoteImage(String url, OutputStream output,
                                        ProgressEmitter progress) throws IOException {
        ResponseBody body = N.API(OneselfService.class)
            .downloadFileWithDynamicUrlSync(url)
            .blockingFirst();
        if (body == null) {
            throw new IOException("Empty image response");
        }
        try (ResponseBody response = body; InputStream input = response.byteStream()) {
            // contentLength is -1 when the server sends no length. Progress then stays silent and
            // only the zero-byte check applies.
            copy(input, output, response.contentLength(), progress);
        }
    }

    /**
     * Progress is reported after every buffer written. Example: with totalBytes 1000, an end of
     * stream after 600 bytes throws. With totalBytes -1, any non-zero amount is accepted.
     */
    private static void copy(InputStream input, OutputStream output, long totalBytes,
                             ProgressEmitter progress) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long copied = 0;
        int size;
        while ((size = input.read(buffer)) != -1) {
            output.write(buffer, 0, size);
            copied += size;
            progress.emitBytes(copied, totalBytes);
        }
        if (copied <= 0 || (totalBytes >= 0 && copied != totalBytes)) {
            throw new IOException("Incomplete media save");
        }
    }

    /**
     * Two layouts: Q and later sets the relative folder plus the pending flag. Older versions
     * store an absolute DATA path under the external storage root and create the folder first.
     */
    private static ContentValues buildSaveValues(String name, String mimeType,
                                                 String relativePath) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        } else {
            File directory = new File(Environment.getExternalStorageDirectory(), relativePath);
            if (!directory.exists()) {
                directory.mkdirs();
            }
            values.put(MediaStore.MediaColumns.DATA, new File(directory, name).getAbsolutePath());
        }
        return values;
    }

    /**
     * Takes the first non-empty file name from displayName, localPath and sourceUrl, in that
     * order, and falls back to a timestamped name. An extension is added only when the name has no
     * dot at all: "clip" becomes "clip.mp4", while "a.b" is kept as is.
     */
    private static String resolveDisplayName(String displayName, String localPath,
                                             String sourceUrl, Type type) {
        String name = fileName(displayName);
        if (TextUtils.isEmpty(name)) {
            name = fileName(localPath);
        }
        if (TextUtils.isEmpty(name)) {
            name = fileName(sourceUrl);
        }
        if (TextUtils.isEmpty(name)) {
            name = "rallevik-" + System.currentTimeMillis();
        }
        if (!name.contains(".")) {
            name += type == Type.VIDEO ? ".mp4" : ".jpg";
        }
        return name;
    }

    /**
     * An explicit MIME type always wins. Otherwise the final name is guessed first, and it always
     * has an extension by now: "photo.jpg" gives "image/jpeg". Then the URL is guessed, then a
     * default for the type.
     */
    private static String resolveMimeType(String mimeType, String displayName,
                                          String sourceUrl, Type type) {
        if (!TextUtils.isEmpty(mimeType)) {
            return mimeType;
        }
        String guessed = URLConnection.guessContentTypeFromName(displayName);
        if (TextUtils.isEmpty(guessed)) {
            guessed = URLConnection.guessContentTypeFromName(sourceUrl);
        }
        if (TextUtils.isEmpty(guessed)) {
            guessed = type == Type.VIDEO ? "video/mp4" : "image/jpeg";
        }
        return guessed;
    }

    private static String fileName(String locationOrName) {
        if (TextUtils.isEmpty(locationOrName)) {
            return "";
        }
        int query = locationOrName.indexOf('?');
        if (query >= 0) {
            locationOrName = locationOrName.substring(0, query);
        }
        Uri uri = Uri.parse(locationOrName);
        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            path = locationOrName;
        }
        String result = new File(path).getName();
        return TextUtils.isEmpty(result) || ".".equals(result) ? "" : result;
    }

    private static boolean isRemoteUrl(String source) {
        return !TextUtils.isEmpty(source) && (source.startsWith("https://")
            || source.startsWith("http://"));
    }

    private static String value(String input) {
        return input == null ? "" : input.trim();
    }

    /**
     * Turns byte counts into de-duplicated percentage events. lastProgress starts at -1 so the
     * first value, even 0, is sent.
     */
    private static final class ProgressEmitter {
        private final ObservableEmitter<Event> emitter;
        private int lastProgress = -1;

        private ProgressEmitter(ObservableEmitter<Event> emitter) {
            this.emitter = emitter;
        }

        /**
         * Does nothing when the total is unknown or zero. Example: 512 of 2048 bytes gives 25.
         */
        private void emitBytes(long current, long total) {
            if (total <= 0) {
                return;
            }
            emit((int) Math.min(99, current * 100 / total));
        }

        private void emit(int progress) {
            // The cap of 99 keeps 100 for the completed event, which carries the Result.
            progress = Math.max(0, Math.min(99, progress));
            if (progress == lastProgress || emitter.isDisposed()) {
                return;
            }
            lastProgress = progress;
            emitter.onNext(new Event(progress, null));
        }
    }
}
