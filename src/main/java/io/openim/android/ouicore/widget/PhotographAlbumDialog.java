package io.openim.android.ouicore.widget;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import io.openim.android.ouicore.R;
import io.openim.android.ouicore.utils.GlideEngine;
import io.openim.android.ouicore.utils.RallevikMediaPickerStyle;

/**
 * Bottom sheet for getting one picture (an avatar, for example): "take photo" opens the camera,
 * "choose from album" opens the picture picker, and the chosen file paths go to the
 * OnSelectResultListener. Cancelling the camera or the picker reports nothing.
 */
public class PhotographAlbumDialog extends BottomPopDialog {

    public interface OnSelectResultListener {
        /**
         * Local file paths of the chosen pictures, in selection order.
         */
        void onResult(String[] paths);
    }

    private OnSelectResultListener onSelectResultListener;

    public PhotographAlbumDialog(Context context) {
        super(context);
        getMainView().menu1.setText(R.string.take_picture);
        getMainView().menu2.setText(R.string.select_from_album);
        getMainView().menu3.setText(R.string.cancel);
        getMainView().menu1.setOnClickListener(v -> {
            dismiss();
            openCamera();
        });
        getMainView().menu2.setOnClickListener(v -> {
            dismiss();
            openAlbum();
        });
        getMainView().menu3.setOnClickListener(v -> dismiss());
    }

    public void setOnSelectResultListener(OnSelectResultListener onSelectResultListener) {
        this.onSelectResultListener = onSelectResultListener;
    }

    private void openCamera() {
        try {
            PictureSelector.create(getOwnerContext())
                .openCamera(SelectMimeType.ofImage())
                .forResult(resultListener);
        } catch (Exception e) {
            failed();
        }
    }

    private void openAlbum() {
        try {
            Context context = getOwnerContext();
            PictureSelector.create(context)
                .openGallery(SelectMimeType.ofImage())
                .setSelectorUIStyle(RallevikMediaPickerStyle.create(context))
                .setImageEngine(GlideEngine.createGlideEngine())
                .setSelectionMode(SelectModeConfig.SINGLE)
                .setMaxSelectNum(1)
                .isDirectReturnSingle(true)
                .isDisplayCamera(false)
                .isGif(false)
                .forResult(resultListener);
        } catch (Exception e) {
            failed();
        }
    }

    /**
     * The activity (or other context) the dialog was created with; the pickers start from it.
     */
    private Context getOwnerContext() {
        Context context = getContext();
        while (context instanceof android.view.ContextThemeWrapper
            && !(context instanceof android.app.Activity)) {
            context = ((android.view.ContextThemeWrapper) context).getBaseContext();
        }
        return context;
    }

    private final OnResultCallbackListener<LocalMedia> resultListener =
        new OnResultCallbackListener<LocalMedia>() {
            @Override
            public void onResult(ArrayList<LocalMedia> result) {
                List<String> paths = new ArrayList<>();
                if (result != null) {
                    for (LocalMedia media : result) {
                        String path = pathOf(media);
                        if (!TextUtils.isEmpty(path)) paths.add(path);
                    }
                }
                if (onSelectResultListener != null) {
                    onSelectResultListener.onResult(paths.toArray(new String[0]));
                }
            }

            @Override
            public void onCancel() {
            }
        };

    /**
     * An edited (cropped or compressed) copy wins over the original; a readable real path wins
     * over a content URI.
     */
    private static String pathOf(LocalMedia media) {
        if (media == null) return null;
        if (media.isCut() && !TextUtils.isEmpty(media.getCutPath())) return media.getCutPath();
        if (!TextUtils.isEmpty(media.getCompressPath())) return media.getCompressPath();
        String real = media.getRealPath();
        if (!TextUtils.isEmpty(real) && new File(real).canRead()) return real;
        return media.getAvailablePath();
    }

    private void failed() {
        AppNotice.makeText(getContext(), R.string.photo_selection_failed, Toast.LENGTH_SHORT).show();
    }
}
