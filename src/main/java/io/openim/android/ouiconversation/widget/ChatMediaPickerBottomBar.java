/*
 * Extends the picture library's bottom navigation bar so its image-editor button opens an in-app
 * editor. After the base layout is built, the button is moved next to the original-quality
 * checkbox, and its enabled state is recomputed on each selection change. The button stays visible
 * but is enabled only for exactly one static image. A tap re-checks the selection and shows a
 * notice for each rejected case. Otherwise it hands the media to a headless fragment, found or
 * added under a fixed tag in the enclosing fragment's child manager.
 */
package io.openim.android.ouiconversation.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.luck.picture.lib.R;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.widget.BottomNavBar;

import io.openim.android.ouiconversation.ui.fragment.PickerImageEditResultFragment;
import io.openim.android.ouicore.widget.AppNotice;

import java.util.ArrayList;
import java.util.Locale;

public final class ChatMediaPickerBottomBar extends BottomNavBar {

    public ChatMediaPickerBottomBar(Context context) {
        super(context);
    }

    public ChatMediaPickerBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatMediaPickerBottomBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void handleLayoutUI() {
        // The base call must run first, because the editor view and its layout params are used
        // right after it.
        super.handleLayoutUI();
        tvImageEditor.setOnClickListener(this::openSelectedImageEditor);
        positionEditorBeforeOriginal();
        refreshEditorState();
    }

    @Override
    public void setSelectedChange() {
        super.setSelectedChange();
        refreshEditorState();
    }

    public void refreshEditorState() {
        // Does nothing until both the editor view and config exist.
        if (tvImageEditor == null || config == null) {
            return;
        }
        tvImageEditor.setVisibility(VISIBLE);
        boolean enabled = isSingleStaticImageSelected();
        tvImageEditor.setEnabled(enabled);
        // A disabled button is dimmed to 38% opacity rather than hidden.
        tvImageEditor.setAlpha(enabled ? 1f : 0.38f);
    }

    private void positionEditorBeforeOriginal() {
        CheckBox original = findViewById(R.id.cb_original);
        if (original == null || tvImageEditor == null) {
            return;
        }
        // The cast requires the editor's parent to be a RelativeLayout. The editor is centered
        // vertically to the left of the original checkbox, with a 6 dp end margin and padding that
        // enlarges its touch area.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvImageEditor.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.LEFT_OF, original.getId());
        params.setMarginEnd(dp(6));
        tvImageEditor.setLayoutParams(params);
        tvImageEditor.setPadding(dp(12), dp(10), dp(12), dp(10));
    }

    private boolean isSingleStaticImageSelected() {
        ArrayList<LocalMedia> selected = config.getSelectedResult();
        // True only when the selection holds exactly one item and that item passes isStaticImage.
        return selected.size() == 1 && isStaticImage(selected.get(0));
    }

    /**
     * Checks the selection again at tap time and shows one notice per failure: nothing selected,
     * more than one item, or an item that is not a static image.
     */
    private void openSelectedImageEditor(View view) {
        ArrayList<LocalMedia> selected = config.getSelectedResult();
        if (selected.isEmpty()) {
            toast(io.openim.android.ouiconversation.R.string.image_picker_edit_select_one);
            return;
        }
        if (selected.size() != 1) {
            toast(io.openim.android.ouiconversation.R.string.image_picker_edit_single_only);
            return;
        }
        LocalMedia media = selected.get(0);
        if (!isStaticImage(media)) {
            toast(io.openim.android.ouiconversation.R.string.image_picker_edit_static_only);
            return;
        }
        try {
            // findFragment throws when the bar is not hosted inside a fragment, and the cast or
            // commit can also fail. Any RuntimeException here becomes a loading-failed notice.
            FragmentManager fragmentManager = FragmentManager.findFragment(this)
                    .getChildFragmentManager();
            PickerImageEditResultFragment fragment =
                (PickerImageEditResultFragment) fragmentManager.findFragmentByTag("chat_media_picker_image_editor");
            // Reusing the fragment stored under the tag avoids adding a second one on repeated
            // taps. commitNow attaches it before edit is called.
            if (fragment == null) {
                fragment = new PickerImageEditResultFragment();
                fragmentManager.beginTransaction().add(fragment, "chat_media_picker_image_editor").commitNow();
            }
            fragment.edit(media);
        } catch (RuntimeException exception) {
            toast(io.openim.android.ouiconversation.R.string.image_editor_loading_failed);
        }
    }

    private boolean isStaticImage(LocalMedia media) {
        // Rejects non-images and any GIF or WebP, judged by MIME type or file extension without
        // regard to case. For example, image/png stored at photo.WEBP is rejected.
        if (media == null || !PictureMimeType.isHasImage(media.getMimeType())) {
            return false;
        }
        String mime = media.getMimeType() == null ? "" : media.getMimeType().toLowerCase(Locale.ROOT);
        String path = media.getAvailablePath() == null ? "" : media.getAvailablePath().toLowerCase(Locale.ROOT);
        return !(mime.contains("gif") || mime.contains("webp") || path.endsWith(".gif") || path.endsWith(".webp"));
    }

    private void toast(int resource) {
        AppNotice.makeText(getContext(), resource, Toast.LENGTH_SHORT).show();
    }

    private int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
