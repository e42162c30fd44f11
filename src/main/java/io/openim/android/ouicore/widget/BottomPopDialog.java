/*
 * Dialog pinned to the bottom of the screen at full width with a transparent window background. It
 * shows either the inflated album binding layout or a view supplied by the caller. The binding is
 * inflated in both cases, so getMainView returns it even when a custom view is the content.
 */
package io.openim.android.ouicore.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import io.openim.android.ouicore.R;
import io.openim.android.ouicore.base.BaseDialog;
import io.openim.android.ouicore.databinding.DialogPhotographAlbumBinding;

public class BottomPopDialog extends BaseDialog {

    private View customMainView;
    private DialogPhotographAlbumBinding mainView;

    public BottomPopDialog(Context context, View customMainView) {
        super(context);
        // Must be assigned before initView, which chooses the content view based on this field.
        this.customMainView = customMainView;
        initView();
    }

    public BottomPopDialog(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        mainView = DialogPhotographAlbumBinding.inflate(getLayoutInflater());
        // Clip the rounded action groups to their outlines.
        mainView.albumActionCard.setClipToOutline(true);
        mainView.menu3.setClipToOutline(true);
        if (null == customMainView) {
            setContentView(mainView.getRoot());
        } else setContentView(customMainView);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM;
        // Height wraps the content while the width spans the screen.
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.windowAnimations = R.style.dialog_animation;

        getWindow().setAttributes(params);
        // A transparent window background lets the layout's own rounded background show without
        // the default dialog frame.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    public View getCustomMainView() {
        return customMainView;
    }

    public DialogPhotographAlbumBinding getMainView() {
        return mainView;
    }
}
