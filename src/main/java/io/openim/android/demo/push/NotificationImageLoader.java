package io.openim.android.demo.push;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

final class NotificationImageLoader {
    /**
     * Applied three times: to the declared Content-Length, to the bytes actually read, and to the
     * array decode accepts.
     */
    static final int MAX_BYTES = 2 * 1024 * 1024;

    // Refuses hosts that resolve to any non-public address.
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(2, TimeUnit.SECONDS)
            .readTimeout(2, TimeUnit.SECONDS)
            .callTimeout(3, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .dns(hostname -> {
                List<InetAddress> addresses = Dns.SYSTEM.lookup(hostname);
                for (InetAddress address : addresses) {
                    if (!publicAddress(address)) {
                        throw new UnknownHostException("Non-public thumbnail host");
                    }
                }
                return addresses;
            })
            .build();

    static boolean publicAddress(InetAddress address) {
        byte[] bytes = address.getAddress();
        boolean carrierGradeNat = bytes.length == 4
                && (bytes[0] & 0xff) == 100
                && (bytes[1] & 0xc0) == 64;
        // Matches fc00::/7, meaning a first byte of 0xfc or 0xfd.
        boolean ipv6UniqueLocal = bytes.length == 16 && (bytes[0] & 0xfe) == 0xfc;
        return !carrierGradeNat && !ipv6UniqueLocal
                && !address.isAnyLocalAddress() && !address.isLoopbackAddress()
                && !address.isLinkLocalAddress() && !address.isSiteLocalAddress()
                && !address.isMulticastAddress();
    }

    static Bitmap load(String value, int maximumEdge) {
        String url = RichNotificationContent.remoteImage(value);
        if (url.isEmpty()) return null;
        try (Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
            // An unknown length is reported as -1 and passes this check, so the read loop below
            // still enforces the cap.
            if (!response.isSuccessful() || response.body() == null
                    || response.body().contentLength() > MAX_BYTES) return null;
            // A missing header defaults to the empty string, which fails the image/ prefix test.
            if (!response.header("Content-Type", "").toLowerCase(Locale.ROOT)
                    .startsWith("image/")) return null;
            try (InputStream input = response.body().byteStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[8192];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    // The check runs before writing, so the buffer never grows past MAX_BYTES.
                    if (output.size() + read > MAX_BYTES) {
                        return null;
                    }
                    output.write(chunk, 0, read);
                }
                return decode(output.toByteArray(), maximumEdge);
            }
        } catch (Exception ignored) {
            // Any exception returns null, including the UnknownHostException thrown by the
            // resolver for a non-public host.
            return null;
        }
    }

    static Bitmap decode(byte[] bytes, int maximumEdge) {
        if (bytes == null || bytes.length > MAX_BYTES || maximumEdge < 1 || maximumEdge > 512) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // A bounds-only decode allocates no pixels; bytes that cannot be decoded leave the
        // dimensions non-positive, which the next check rejects.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                || bounds.outWidth > 16_000 || bounds.outHeight > 16_000) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Integer division; for a 4000x3000 image with maximumEdge 256, the sample size goes 1, 2,
        // 4, 8, 16, stopping at 4000/16 = 250.
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > maximumEdge) {
            options.inSampleSize *= 2;
        }
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }
}
