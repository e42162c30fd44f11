package io.openim.android.ouicore.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A set of runtime permissions an action needs. safeGo runs the action at once when all are
 * granted, and otherwise asks the user first (through a headless fragment of the activity).
 */
public class HasPermissions {
    private static final String FRAGMENT_TAG = "io.openim.android.ouicore.HasPermissions";

    private final Context context;
    private final String[] permissions;

    public HasPermissions(Context context, String... permissions) {
        this.context = context;
        this.permissions = permissions == null ? new String[0] : permissions;
    }

    /**
     * What to do once the user answered: onGranted when every permission is granted, otherwise
     * exactly one of onGrantedPart (some granted) and onDeniedPart (none granted).
     */
    public interface OnGrantedListener {
        void onGranted();

        /** Only the listed permissions were granted. */
        default void onGrantedPart(List<String> granted) {
        }

        /**
         * None was granted; isHasFlagDenied tells that at least one was denied for good ("don't
         * ask again"), so only the system settings can grant it now.
         */
        default void onDeniedPart(List<String> denied, boolean isHasFlagDenied) {
        }
    }

    private boolean isAllGranted() {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    public void safeGo(OnGrantedListener listener) {
        if (listener == null) return;
        if (isAllGranted()) {
            listener.onGranted();
            return;
        }
        FragmentActivity activity = findActivity(context);
        if (activity == null || activity.isFinishing() || activity.isDestroyed()
                || activity.getSupportFragmentManager().isStateSaved()) {
            listener.onDeniedPart(missing(), false);
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.request = Arrays.copyOf(permissions, permissions.length);
        fragment.listener = listener;
        activity.getSupportFragmentManager().beginTransaction()
                .add(fragment, FRAGMENT_TAG)
                .commitNowAllowingStateLoss();
    }

    private List<String> missing() {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) denied.add(permission);
        }
        return denied;
    }

    private static FragmentActivity findActivity(Context context) {
        Context current = context;
        while (current != null) {
            if (current instanceof FragmentActivity) return (FragmentActivity) current;
            if (!(current instanceof ContextWrapper)) return null;
            Context base = ((ContextWrapper) current).getBaseContext();
            if (base == current) return null;
            current = base;
        }
        return null;
    }

    /** Asks for the permissions once, reports the answer and removes itself. */
    public static class RequestFragment extends Fragment {
        private String[] request;
        private OnGrantedListener listener;

        private final ActivityResultLauncher<String[]> launcher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), this::onResult);

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Recreated by the system after the request it was made for: nobody waits any more.
            if (request == null || listener == null) {
                remove();
                return;
            }
            launcher.launch(request);
        }

        private void onResult(Map<String, Boolean> result) {
            OnGrantedListener callback = listener;
            Activity activity = getActivity();
            listener = null;
            remove();
            if (callback == null || request == null) return;
            List<String> granted = new ArrayList<>();
            List<String> denied = new ArrayList<>();
            boolean deniedForGood = false;
            for (String permission : request) {
                boolean ok = Boolean.TRUE.equals(result.get(permission))
                        || (activity != null && ContextCompat.checkSelfPermission(activity, permission)
                        == PackageManager.PERMISSION_GRANTED);
                if (ok) {
                    granted.add(permission);
                } else {
                    denied.add(permission);
                    if (activity != null && !ActivityCompat
                            .shouldShowRequestPermissionRationale(activity, permission)) {
                        deniedForGood = true;
                    }
                }
            }
            if (denied.isEmpty()) callback.onGranted();
            else if (!granted.isEmpty()) callback.onGrantedPart(granted);
            else callback.onDeniedPart(denied, deniedForGood);
        }

        private void remove() {
            FragmentManager manager = isAdded() ? getParentFragmentManager() : null;
            if (manager != null) manager.beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
