// Stand-in for XXPermissions (com.github.getActivity:XXPermissions, package com.hjq.permissions),
// which no registry here serves. Only the member the calling module uses: a grant check that goes
// through the Android permission check.
package com.hjq.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public final class XXPermissions {
    private XXPermissions() {
    }

    /** True when every named permission is granted to the app. */
    public static boolean isGranted(Context context, String... permissions) {
        if (context == null || permissions == null) return false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
