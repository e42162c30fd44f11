package io.openim.android.ouicore.utils;

import java.util.Locale;

public class ByteUtil {
    /** A byte count for display: "512 B", "1.5 KB", "2.3 MB", "1.1 GB". */
    public static String bytes2kb(long bytes) {
        if (bytes < 1024) return Math.max(0, bytes) + " B";
        double kb = bytes / 1024.0;
        if (kb < 1024) return String.format(Locale.ROOT, "%.1f KB", kb);
        double mb = kb / 1024.0;
        if (mb < 1024) return String.format(Locale.ROOT, "%.1f MB", mb);
        return String.format(Locale.ROOT, "%.1f GB", mb / 1024.0);
    }
}
