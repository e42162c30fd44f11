/*
 * Recognises WebP files by their RIFF/WEBP header and sends other files straight to the SDK's
 * full-path factory. For WebP it first reads only the bounds and rejects images with no size, then
 * tries the SDK path. Only when that returns null or throws does it build the message from the
 * local path with hand-made picture info.
 */
package io.openim.android.ouicore.utils;

import android.graphics.BitmapFactory;

import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.models.Message;
import io.openim.android.sdk.models.PictureInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Creates image messages, falling back to explicit picture info for WebP files. */
public final class ChatImageMessageFactory {
    private ChatImageMessageFactory() {
    }

    public static Message create(String path) throws IOException {
        File file = new File(path);
        // Twelve bytes cover the container header: bytes 0–3 must read RIFF and bytes 8–11 WEBP,
        // while bytes 4–7 are skipped.
        byte[] header = new byte[12];
        int read;
        try (FileInputStream input = new FileInputStream(file)) {
            read = input.read(header);
        }
        // A file shorter than twelve bytes, or a read that returns fewer bytes, is treated as not
        // WebP.
        boolean webp = read == header.length
                && "RIFF".equals(new String(header, 0, 4, StandardCharsets.US_ASCII))
                && "WEBP".equals(new String(header, 8, 4, StandardCharsets.US_ASCII));
        if (!webp) {
            return OpenIMClient.getInstance().messageManager.createImageMessageFromFullPath(path);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            // An undecodable file fails here rather than producing a message with zero dimensions.
            throw new IOException("Invalid WebP image");
        }
        try {
            Message message = OpenIMClient.getInstance().messageManager.createImageMessageFromFullPath(path);
            if (message != null) {
                return message;
            }
        } catch (RuntimeException ignored) {
        }
        // The same dimensions serve as source, big and snapshot info, and the local path is passed
        // where a URL is expected.
        return OpenIMClient.getInstance().messageManager.createImageMessageByURL(
                path, info(file, options), info(file, options), info(file, options));
    }

    /**
     * Each call builds a new object, so the three picture infos above are separate instances.
     */
    private static PictureInfo info(File file, BitmapFactory.Options options) {
        PictureInfo info = new PictureInfo();
        info.setType("image/webp");
        info.setWidth(options.outWidth);
        info.setHeight(options.outHeight);
        info.setSize(file.length());
        info.setUrl("");
        return info;
    }
}
