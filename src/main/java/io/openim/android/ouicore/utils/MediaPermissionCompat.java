package io.openim.android.ouicore.utils;

import android.Manifest;
import android.os.Build;

/**
 * The runtime permissions each media action needs on the running Android version.
 */
public class MediaPermissionCompat {

    /**
     * Reading photos and videos for the picker: from API 34 the partial "selected photos" grant
     * counts too, from 33 the two media permissions, before that external storage.
     */
    public static String[] allMediaPickerPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED};
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    /** Scanning a QR code with the camera. */
    public static String[] scanPermissions() {
        return new String[]{Manifest.permission.CAMERA};
    }

    /**
     * Saving to the gallery: nothing from API 29, where the app writes its own MediaStore rows;
     * before that external storage.
     */
    public static String[] mediaSavePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return new String[0];
        return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }
}
