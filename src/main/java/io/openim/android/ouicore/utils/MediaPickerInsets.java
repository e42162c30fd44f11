/*
 * Turns on edge-to-edge drawing for activities whose class name starts with a PictureSelector
 * prefix. It then pads their content view by the bottom and side bar insets each time insets are
 * dispatched. The Activity overload filters and prepares the window, and the View overload can be
 * applied to any root view on its own.
 */
package io.openim.android.ouicore.utils;

import android.app.Activity;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Pads PictureSelector screens by the navigation bar and display cutout insets
 * so their content is not laid out under the system bars.
 */
public final class MediaPickerInsets {

    private MediaPickerInsets() {
    }

    public static void install(Activity activity) {
        if (!activity.getClass().getName()
                .startsWith("com.luck.picture.lib.basic.PictureSelector")) {
            return;
        }
        View root = activity.findViewById(android.R.id.content);
        if (root == null) return;
        // Lets the content draw behind the system bars, which is why the inset padding below is
        // needed.
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);

        install(root);
    }

    public static void install(View root) {
        // The padding is captured once, before the listener is set, so each inset pass adds to the
        // original values instead of stacking on the previous pass.
        int left = root.getPaddingLeft();
        int top = root.getPaddingTop();
        int right = root.getPaddingRight();
        int bottom = root.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.navigationBars()
                    | WindowInsetsCompat.Type.displayCutout());
            // Top keeps its original value, so no padding is added for the status bar.
            view.setPadding(left + bars.left, top,
                    right + bars.right, bottom + bars.bottom);
            // Children receive zero navigation-bar insets so they don't pad for the same bar
            // again; cutout insets are passed on unchanged.
            return new WindowInsetsCompat.Builder(insets)
                    .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.NONE)
                    .build();
        });
        // Asks for a fresh inset pass so the listener runs even if insets were already dispatched.
        ViewCompat.requestApplyInsets(root);
    }
}
