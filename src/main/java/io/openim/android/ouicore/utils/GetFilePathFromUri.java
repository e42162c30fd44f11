package io.openim.android.ouicore.utils;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import io.openim.android.ouicore.R;
import io.openim.android.ouicore.widget.AppNotice;
import io.openim.android.sdk.models.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class GetFilePathFromUri {

    /**
     * Receives a resolved path, or null when nothing usable was found; the async methods invoke it
     * on the main thread.
     */
    public interface PathCallback {
        void onResult(@Nullable String path);
    }

    /**
     * Shared by the three async methods, so at most two resolutions or copies run at once and
     * further requests wait in the queue.
     */
    private static final ExecutorService FILE_RESOLVER_EXECUTOR =
            Executors.newFixedThreadPool(2);
    /**
     * Posts every callback back to the main looper, including the early null results, so callers
     * can touch views from onResult.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Age after which cleanupExpiredTempFiles deletes a file in cache/shared_media, measured from
     * its last-modified time.
     */
    private static final long TEMP_FILE_TTL_MS = TimeUnit.DAYS.toMillis(7);

    /**
     * Resolves the first usable entry of paths off the main thread; a null callback means nothing
     * runs, and a null context or array yields a null result.
     */
    public static void resolveSelectedMediaAsync(Context context,
                                                 String[] paths,
                                                 PathCallback callback) {
        if (callback == null) {
            return;
        }
        if (context == null || paths == null) {
            MAIN_HANDLER.post(() -> callback.onResult(null));
            return;
        }
        // The worker keeps only the application context, so a queued task does not hold a
        // reference to an Activity that was passed in.
        Context appContext = context.getApplicationContext();
        // The clone means later changes the caller makes to its array do not affect the queued
        // resolution.
        String[] pathCopy = paths.clone();
        FILE_RESOLVER_EXECUTOR.execute(() -> {
            String result;
            try {
                // A RuntimeException inside resolution becomes a null result instead of escaping
                // the worker thread, so the callback still fires.
                result = resolveSelectedMedia(appContext, pathCopy);
            } catch (RuntimeException e) {
                result = null;
                L.e("resolve selected media failed: " + e.getClass().getSimpleName());
            }
            String finalResult = result;
            MAIN_HANDLER.post(() -> callback.onResult(finalResult));
        });
    }

    @Nullable
    static String resolveSelectedMedia(Context context, String[] paths) {
        for (String path : paths) {
            File file = localFile(path);
            if (isAppOwned(context, file) && isReadableNonEmptyFile(file)) {
                return file.getAbsolutePath();
            }
        }
        for (String path : paths) {
            if (path != null && path.startsWith("content://")) {
                String result = copyContentUriToCache(context, Uri.parse(path));
                if (result != null) {
                    return result;
                }
            }
        }
        for (String path : paths) {
            File file = localFile(path);
            if (file == null) {
                continue;
            }
            String result = importLocalFile(context, file);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    @Nullable
    private static File localFile(String path) {
        if (TextUtils.isEmpty(path) || path.startsWith("content://")) {
            return null;
        }
        try {
            String value = path;
            if (value.startsWith("file://")) {
                value = Uri.parse(value).getPath();
            }
            return TextUtils.isEmpty(value) ? null : new File(value);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean isAppOwned(Context context, @Nullable File file) {
        if (file == null) {
            return false;
        }
        try {
            // Canonical paths resolve symlinks and ".." segments, so a path such as
            // files/../../other cannot pass the prefix test below.
            String filePath = file.getCanonicalPath();
            // External roots can be null when external storage is unavailable; those are skipped
            // in the loop.
            File[] roots = new File[]{
                    context.getFilesDir(),
                    context.getCacheDir(),
                    context.getExternalFilesDir(null),
                    context.getExternalCacheDir()
            };
            for (File root : roots) {
                if (root != null) {
                    // The trailing separator stops a sibling such as .../files2/x from matching
                    // the root .../files, and means the root directory itself never counts as
                    // app-owned.
                    String rootPath = root.getCanonicalPath() + File.separator;
                    if (filePath.startsWith(rootPath)) {
                        return true;
                    }
                }
            }
        } catch (IOException | RuntimeException ignored) {
        }
        return false;
    }

    /**
     * Checks that the file exists, is a regular file and has a positive length, then reads one
     * byte, since a file can report a size yet still fail to open for this process.
     */
    public static boolean isReadableNonEmptyFile(@Nullable File file) {
        try {
            if (file == null || !file.isFile() || file.length() <= 0) {
                return false;
            }
            try (InputStream inputStream = new FileInputStream(file)) {
                return inputStream.read() != -1;
            }
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Returns the source path unchanged when it already lives in app storage and is readable.
     * Otherwise it copies the file into cache/shared_media, passing its name and length, so a copy
     * that ends short of source.length() is rejected. Open or copy failures give null.
     */
    @Nullable
    private static String importLocalFile(Context context, File source) {
        if (isAppOwned(context, source) && isReadableNonEmptyFile(source)) {
            return source.getAbsolutePath();
        }
        try (InputStream inputStream = new FileInputStream(source)) {
            return copyToPrivateCache(context, inputStream, source.getName(), source.length());
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Async wrapper around getFileAbsolutePath, with the same null handling and main-thread
     * delivery as resolveSelectedMediaAsync; any Exception becomes a null result.
     */
    public static void getFileAbsolutePathAsync(Context context,
                                                Uri uri,
                                                PathCallback callback) {
        if (callback == null) {
            return;
        }
        if (context == null || uri == null) {
            MAIN_HANDLER.post(() -> callback.onResult(null));
            return;
        }
        Context appContext = context.getApplicationContext();
        FILE_RESOLVER_EXECUTOR.execute(() -> {
            String result;
            try {
                result = getFileAbsolutePath(appContext, uri);
            } catch (Exception e) {
                result = null;
                L.e("resolve content uri failed: " + e.getClass().getSimpleName());
            }
            String finalResult = result;
            MAIN_HANDLER.post(() -> callback.onResult(finalResult));
        });
    }

    /**
     * Always copies or imports rather than looking up a filesystem path. File URIs go through
     * importLocalFile, so app-owned files come back in place, and content URIs are copied. Any
     * other scheme, or a null scheme, leaves the result null.
     */
    public static void copyUriToCacheAsync(Context context,
                                           Uri uri,
                                           PathCallback callback) {
        if (callback == null) {
            return;
        }
        if (context == null || uri == null) {
            MAIN_HANDLER.post(() -> callback.onResult(null));
            return;
        }
        Context appContext = context.getApplicationContext();
        FILE_RESOLVER_EXECUTOR.execute(() -> {
            String result = null;
            try {
                if ("file".equalsIgnoreCase(uri.getScheme())) {
                    File source = localFile(uri.toString());
                    if (source != null) {
                        result = importLocalFile(appContext, source);
                    }
                } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                    result = copyContentUriToCache(appContext, uri);
                }
            } catch (Exception e) {
                L.e("copy shared uri failed: " + e.getClass().getSimpleName());
            }
            String finalResult = result;
            MAIN_HANDLER.post(() -> callback.onResult(finalResult));
        });
    }

    /**
     * 获取原文件名，带扩展名
     */
    @Nullable
    public static String getDisplayName(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        // Content URIs ask the provider for DISPLAY_NAME; a failed query, an empty cursor or a
        // null column falls through to the URI's last path segment.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(
                    uri,
                    new String[]{
                            OpenableColumns.DISPLAY_NAME,
                    },
                    null,
                    null,
                    null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int name_index = cursor.getColumnIndex(
                            OpenableColumns.DISPLAY_NAME);
                    if (name_index >= 0 && !cursor.isNull(name_index)) {
                        return cursor.getString(name_index);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        // The last segment is decoded, so a document id such as primary:Download/a.pdf yields
        // a.pdf once File.getName drops everything up to the final slash.
        String path = uri.getLastPathSegment();
        return TextUtils.isEmpty(path) ? null : new File(path).getName();
    }

    /**
     * Takes the text after the last dot of the final path component: "a.tar.gz" gives "gz", a name
     * without a dot such as "readme" gives the whole name, and "." splits to an empty array and
     * gives "".
     */
    public static String getFileSuffix(String path) {
        String[] name = new File(path).getName().split("\\.");
        return name.length > 0 ? name[name.length - 1] : "";
    }

    /**
     * Prefers the message's local path. When that path is empty or gone, it rebuilds the expected
     * download location from the source URL: Constants.File_DIR, plus Common.md5 of the URL, plus
     * a dot and the URL's suffix.
     */
    public static void openFile(Context context, Message message) {
        String filePath = message.getFileElem().getFilePath();
        if (TextUtils.isEmpty(filePath) || !fileIsExists(filePath)) {
            String url = message.getFileElem().getSourceUrl();
            // 取后缀
            String suffix = getFileSuffix(url);
            filePath = Constants.File_DIR + Common.md5(url) + "." + suffix;
        }
        openFile(context, filePath);
    }

    public static void openFile(Context context, String filePath) {
        // Shows the file_not_find notice and stops when nothing exists at the path; only an
        // existing path reaches OpenFileUtil.
        if (!fileIsExists(filePath)) {
            AppNotice.makeText(context, R.string.file_not_find,
                    android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        OpenFileUtil.openFile(context, filePath);
    }

    /**
     * True only when something, file or directory, exists at the path; a path that makes
     * construction or exists() throw, such as null, gives false.
     */
    public static boolean fileIsExists(String strFile) {
        boolean isPath;
        try {
            File f = new File(strFile);
            if (!f.exists()) {
                return false;
            }
            isPath = true;
        } catch (Exception e) {
            isPath = false;
        }
        return isPath;
    }

    /**
     * 根据不同版本，匹配获取Uri对应的文件路径
     */
    @Nullable
    public static String getFileAbsolutePath(Context context, Uri fileUri) {
        // Any non-null result lies in app-owned storage or is a fresh copy in cache/shared_media,
        // because every branch ends in importLocalFile or copyContentUriToCache.
        if (context == null || fileUri == null) {
            return null;
        }
        String scheme = fileUri.getScheme();
        // A URI without a scheme is treated as a bare filesystem path.
        if (scheme == null) {
            File source = localFile(fileUri.getPath());
            return source == null ? null : importLocalFile(context, source);
        }
        if ("file".equalsIgnoreCase(scheme)) {
            File source = localFile(fileUri.toString());
            return source == null ? null : importLocalFile(context, source);
        }
        // Schemes other than file and content, such as http, are not resolved.
        if (!"content".equalsIgnoreCase(scheme)) {
            return null;
        }
        String copied = copyContentUriToCache(context, fileUri);
        if (copied != null) {
            return copied;
        }
        // Fall back to the legacy _data path lookup only below Android 10.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // The legacy path is still imported rather than returned directly, so the caller gets
            // a copy unless the file is already app-owned.
            File source = localFile(resolveLegacyContentPath(context, fileUri));
            return source == null ? null : importLocalFile(context, source);
        }
        return null;
    }

    @Nullable
    private static String resolveLegacyContentPath(Context context, Uri uri) {
        // Picks a lookup by the URI's authority; every exception, including a non-numeric download
        // id, ends as a null result.
        try {
            // DocumentProvider
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // For example, "primary:Download/a.pdf" becomes <external storage>/Download/a.pdf;
                // ids from other volumes fall back to the _data query.
                final String[] split = docId.split(":", 2);
                if (split.length == 2 && "primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory()
                            + "/" + split[1];
                }
                return getRealFilePath(context, uri);
            }
            // DownloadsProvider
            else if (isDownloadsDocument(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);
                // "raw:" ids carry the absolute path directly after the prefix.
                if (id != null && id.startsWith("raw:")) {
                    return id.substring("raw:".length());
                }
                // Long.parseLong throws on any other non-numeric id, and the outer catch turns
                // that into null.
                final Uri contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"),
                        Long.parseLong(id));
                return getDataColumn(context, contentUri,
                        null, null);
            }
            // MediaProvider
            else if (isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // For example, "image:42" selects the Images table with _id=42; types other than
                // image, video and audio give null.
                final String[] split = docId.split(":", 2);
                if (split.length != 2) return null;
                final String type = split[0];
                Uri contentUri;
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    return null;
                }
                return getDataColumn(context, contentUri,
                        "_id=?", new String[]{
                                split[1]
                        });
            }
            // MediaStore (and general)
            else {
                return getRealFilePath(context, uri);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * 该调用方式过时
     * 根据不同版本，匹配获取Uri对应的文件路径
     *
     * @return 文件路径
     */
    private static String getRealFilePath(Context context, Uri uri) {
        if (null == uri) return null;
        final String scheme = uri.getScheme();
        String data = null;
        // Schemeless and file URIs already carry the path; content URIs need a _data lookup, and a
        // missing row or column leaves the result null.
        if (scheme == null) data = uri.getPath();

        else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            String[] proj = {MediaStore.Images.ImageColumns.DATA};
            Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                cursor.close();
            }
        }
        return data;
    }

    /**
     * URI的授权检查，判断外部存储机制
     */
    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * URI的授权检查，判断是否为下载内容提供者
     */
    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * 获取多媒体表中的某个字段数据
     */
    private static String getDataColumn(Context context, Uri uri,
                                        String selection, String[] selectionArgs) {
        // getColumnIndexOrThrow raises when the provider has no _data column; the catch turns that
        // and query failures into null, and finally closes the cursor either way.
        Cursor cursor = null;
        String column = MediaStore.Images.Media.DATA;
        String[] projection = {column};
        try {
            cursor = context.getContentResolver().query(
                    uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(columnIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * URI的授权检查，判断多媒体机制
     */
    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * URI的授权检查，判断谷歌相册
     */
    private static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    /**
     * 读取Content URI的_data列（文件路径）
     */
    @SuppressLint("Range")
    private static String getFileFromContentUri(Context context,
                                                Uri uri) {
        if (uri == null) return null;
        Cursor cursor = null;
        String data = MediaStore.Images.Media.DATA,
                name = MediaStore.Images.Media.DISPLAY_NAME;
        String[] projection = {data, name};
        cursor = context.getContentResolver().query(
                uri, projection,
                null, null,
                null);
        if (cursor != null) {
            cursor.moveToFirst();
            try {
                return cursor.getString(cursor.getColumnIndex(projection[0]));
            } catch (Exception e) {
                return "";
            } finally {
                cursor.close();
            }
        }
        return "";
    }

    @Nullable
    private static String copyContentUriToCache(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        // Defaults apply when the provider gives no metadata: the name "shared_file", and size -1,
        // which turns off the length check in copyToPrivateCache.
        String displayName = "shared_file";
        long size = -1;
        try (Cursor cursor = resolver.query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (nameIndex >= 0 && !cursor.isNull(nameIndex)) {
                    displayName = cursor.getString(nameIndex);
                }
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                    size = cursor.getLong(sizeIndex);
                }
            }
        } catch (Exception ignored) {
        }
        // openInputStream can return null, which copyToPrivateCache turns into a null result.
        try (InputStream inputStream = resolver.openInputStream(uri)) {
            return copyToPrivateCache(context, inputStream, displayName, size);
        } catch (IOException | RuntimeException e) {
            L.e("copy content uri failed: " + e.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * Streams the input into cache/shared_media and returns the new file's absolute path or null;
     * the caller owns and closes the stream.
     */
    @Nullable
    private static String copyToPrivateCache(Context context, @Nullable InputStream inputStream,
                                             String originalName, long expectedSize)
            throws IOException {
        if (inputStream == null) return null;

        File dir = new File(context.getCacheDir(), "shared_media");
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        // Pruning on every copy keeps the directory from growing with old imports and with .part
        // files left behind by a killed process.
        cleanupExpiredTempFiles(dir);

        // The random UUID prefix keeps two imports with the same display name from overwriting
        // each other, giving names like <uuid>_a.pdf.
        File target = new File(dir, UUID.randomUUID() + "_"
                + sanitizeFileName(originalName));
        // Data is written to a .part sibling and renamed into place only once complete, so the
        // target name never points at a partial file.
        File temp = new File(dir, target.getName() + ".part");
        try {
            long copied = 0;
            try (FileOutputStream outputStream = new FileOutputStream(temp)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    // An interrupted worker stops with an IOException instead of finishing the
                    // copy.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new IOException("Import cancelled");
                    }
                    outputStream.write(buffer, 0, read);
                    copied += read;
                }
                outputStream.flush();
                // The sync forces the written bytes to storage before the rename makes the file
                // visible under its final name.
                outputStream.getFD().sync();
            }
            // Rejects an empty copy, a length that differs from a known expected size (for example
            // 1000 bytes reported but 800 read), or a failed rename.
            if (copied <= 0 || (expectedSize >= 0 && copied != expectedSize)
                    || !temp.renameTo(target)) {
                return null;
            }
            return target.getAbsolutePath();
        } finally {
            // After a successful rename the temp file no longer exists, so this only removes the
            // leftovers of a failed or cancelled copy.
            if (temp.exists()) temp.delete();
        }
    }

    /**
     * Replaces each character outside A-Z, a-z, 0-9, dot, underscore and hyphen with an
     * underscore, so "my photo (1).jpg" becomes "my_photo__1_.jpg". A name over 96 characters
     * keeps its last 96, so the extension survives.
     */
    private static String sanitizeFileName(String name) {
        String value = TextUtils.isEmpty(name) ? "shared_file" : name;
        value = value.replaceAll("[^A-Za-z0-9._-]", "_");
        if (value.length() > 96) {
            value = value.substring(value.length() - 96);
        }
        return TextUtils.isEmpty(value) ? "shared_file" : value;
    }

    private static void cleanupExpiredTempFiles(File directory) {
        // listFiles returns null when the directory cannot be read. Only regular files last
        // modified more than seven days ago are deleted, and failed deletes are ignored.
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        long cutoff = System.currentTimeMillis() - TEMP_FILE_TTL_MS;
        for (File file : files) {
            if (file != null && file.isFile() && file.lastModified() < cutoff) {
                file.delete();
            }
        }
    }
}
