/*
 * Opens an image editor for one picked media item and writes the edited result back into that
 * item. edit stores the item in pendingMedia before launching the editor. The result callback
 * reads it, applies the output path and size, clears it, then refreshes the parent picker's list
 * and bottom bar. pendingMedia is the only state shared between the launch and the callback, so
 * only one edit is tracked at a time.
 */
package io.openim.android.ouiconversation.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.luck.picture.lib.R;
import com.luck.picture.lib.config.Crop;
import com.luck.picture.lib.entity.LocalMedia;

import io.openim.android.ouiconversation.ui.ImageEditorActivity;
import io.openim.android.ouiconversation.widget.ChatMediaPickerBottomBar;

public final class PickerImageEditResultFragment extends Fragment {

    public static final String TAG = "chat_media_picker_image_editor";

    /**
     * Set by edit and cleared on every result, whether or not it succeeded.
     */
    private LocalMedia pendingMedia;

    private final ActivityResultLauncher<Intent> editorLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() != Activity.RESULT_OK
                        || result.getData() == null
                        || pendingMedia == null) {
                    // Cancelled, empty or untracked results still clear the item, so a later
                    // result cannot be applied to it.
                    pendingMedia = null;
                    return;
                }
                applyResult(pendingMedia, result.getData());
                pendingMedia = null;
                refreshPicker();
            });

    public void edit(LocalMedia media) {
        if (media == null || getContext() == null) {
            return;
        }
        pendingMedia = media;
        editorLauncher.launch(ImageEditorActivity.createPickerIntent(requireContext(), media.getAvailablePath()));
    }

    private void applyResult(LocalMedia media, Intent data) {
        // An empty or missing path leaves the item unchanged.
        String path = data.getStringExtra("image_editor_output_path");
        if (TextUtils.isEmpty(path)) {
            return;
        }
        media.setCutPath(path);
        media.setSandboxPath(path);
        media.setCut(true);
        media.setEditorImage(true);
        int width = Crop.getOutputImageWidth(data);
        int height = Crop.getOutputImageHeight(data);
        // A non-positive width or height is skipped, which keeps the item's existing dimension.
        if (width > 0) {
            media.setWidth(width);
            media.setCropImageWidth(width);
        }
        if (height > 0) {
            media.setHeight(height);
            media.setCropImageHeight(height);
        }
    }

    private void refreshPicker() {
        Fragment parentFragment = getParentFragment();
        View root = parentFragment == null ? null : parentFragment.getView();
        // There is nothing to refresh when there is no parent fragment or its view is gone.
        if (root == null) {
            return;
        }
        RecyclerView recyclerView = root.findViewById(R.id.recycler);
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            // Redraws all items, since the edited item's position is not known here.
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        View bottomBar = root.findViewById(R.id.bottom_nar_bar);
        if (bottomBar instanceof ChatMediaPickerBottomBar) {
            ((ChatMediaPickerBottomBar) bottomBar).refreshEditorState();
        }
    }
}
