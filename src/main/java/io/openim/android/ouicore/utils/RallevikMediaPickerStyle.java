/*
 * Builds a PictureSelectorStyle for the media picker from the app's color, string and drawable
 * resources. It fills in the title bar, main grid and preview, bottom bar and album list
 * sub-styles and attaches each to the style. Colors are resolved once at the start and shared
 * across the sub-styles. Sizes given in dp are converted to pixels with the screen density, while
 * text sizes are passed as plain numbers. Each call builds a new object, so the status-bar choice
 * follows the context's night mode at that moment.
 */
package io.openim.android.ouicore.utils;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.luck.picture.lib.style.AlbumWindowStyle;
import com.luck.picture.lib.style.BottomNavBarStyle;
import com.luck.picture.lib.style.PictureSelectorStyle;
import com.luck.picture.lib.style.SelectMainStyle;
import com.luck.picture.lib.style.TitleBarStyle;

import io.openim.android.ouicore.R;

public final class RallevikMediaPickerStyle {

    private RallevikMediaPickerStyle() {}

    public static PictureSelectorStyle create(Context context) {
        int theme = ContextCompat.getColor(context, R.color.theme);
        int title = ContextCompat.getColor(context, R.color.txt_black);
        int body = ContextCompat.getColor(context, R.color.txt_shallow);
        // The same panel color backs the title bar, both system bars and the bottom bar, so those
        // areas share one surface color.
        int panel = ContextCompat.getColor(context, R.color.surface_elevated);
        int background = ContextCompat.getColor(context, R.color.page_bg);
        int hairline = ContextCompat.getColor(context, R.color.txt_grey);
        PictureSelectorStyle style = new PictureSelectorStyle();

        TitleBarStyle titleBar = new TitleBarStyle();
        titleBar.setTitleBarHeight(dp(context, 56));
        titleBar.setTitleBackgroundColor(panel);
        titleBar.setPreviewTitleBackgroundColor(panel);
        titleBar.setTitleTextColor(title);
        titleBar.setTitleTextSize(17);
        // Title text shown before an album is chosen.
        titleBar.setTitleDefaultText(context.getString(R.string.media_picker_recent));
        titleBar.setTitleLeftBackResource(R.drawable.ic_media_picker_back);
        titleBar.setPreviewTitleLeftBackResource(R.drawable.ic_media_picker_back);
        titleBar.setTitleDrawableRightResource(R.drawable.ic_media_picker_chevron);
        titleBar.setTitleAlbumBackgroundResource(R.drawable.bg_media_picker_album_title);
        titleBar.setTitleCancelText(context.getString(R.string.cancel));
        titleBar.setTitleCancelTextColor(body);
        titleBar.setTitleCancelTextSize(16);
        // Keeps the cancel button shown in the title bar.
        titleBar.setHideCancelButton(false);
        titleBar.setDisplayTitleBarLine(true);
        titleBar.setTitleBarLineColor(hairline);
        style.setTitleBarStyle(titleBar);

        SelectMainStyle mainStyle = new SelectMainStyle();
        mainStyle.setStatusBarColor(panel);
        mainStyle.setNavigationBarColor(panel);
        // Asks for dark status-bar icons only when the configuration is not in night mode.
        mainStyle.setDarkStatusBarBlack((context.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                != android.content.res.Configuration.UI_MODE_NIGHT_YES);
        mainStyle.setMainListBackgroundColor(background);
        // The preview screen always uses opaque black, whatever the theme.
        mainStyle.setPreviewBackgroundColor(0xFF000000);
        mainStyle.setSelectNumberStyle(true);
        mainStyle.setPreviewSelectNumberStyle(true);
        mainStyle.setSelectBackground(R.drawable.bg_media_picker_select_badge);
        mainStyle.setPreviewSelectBackground(R.drawable.bg_media_picker_select_badge);
        mainStyle.setAdapterSelectTextColor(Color.WHITE);
        mainStyle.setAdapterSelectTextSize(12);
        // The tap area for the selection badge is converted from 44dp, so at density 3 it is 132
        // pixels.
        mainStyle.setAdapterSelectClickArea(dp(context, 44));
        mainStyle.setAdapterItemSpacingSize(dp(context, 2));
        // Items are spaced 2dp apart, with no spacing added at the outer edges of the grid.
        mainStyle.setAdapterItemIncludeEdge(false);
        mainStyle.setAdapterDurationTextColor(Color.WHITE);
        mainStyle.setAdapterDurationTextSize(11);
        mainStyle.setCompleteSelectRelativeTop(false);
        // Send button text, color and background used in the normal state; the setSelect calls
        // below set the enabled look with the count string.
        mainStyle.setSelectNormalText(context.getString(R.string.media_picker_send));
        mainStyle.setSelectNormalTextColor(body);
        mainStyle.setSelectNormalTextSize(14);
        mainStyle.setSelectNormalBackgroundResources(R.drawable.bg_media_picker_send_disabled);
        mainStyle.setSelectText(context.getString(R.string.media_picker_send_count));
        mainStyle.setSelectTextColor(ContextCompat.getColor(context, R.color.primary_action_text));
        mainStyle.setSelectTextSize(14);
        mainStyle.setSelectBackgroundResources(R.drawable.bg_media_picker_send_enabled);
        mainStyle.setPreviewSelectText(context.getString(R.string.media_picker_select));
        mainStyle.setPreviewSelectTextColor(Color.WHITE);
        mainStyle.setPreviewSelectTextSize(14);
        // Shows the strip of selected items in preview, with thumbnails 56dp in size.
        mainStyle.setPreviewDisplaySelectGallery(true);
        mainStyle.setAdapterPreviewGalleryItemSize(dp(context, 56));
        style.setSelectMainStyle(mainStyle);

        BottomNavBarStyle bottom = new BottomNavBarStyle();
        bottom.setBottomNarBarHeight(dp(context, 64));
        bottom.setBottomNarBarBackgroundColor(panel);
        bottom.setBottomPreviewNarBarBackgroundColor(panel);
        bottom.setBottomPreviewNormalText(context.getString(R.string.media_picker_preview));
        bottom.setBottomPreviewNormalTextSize(15);
        bottom.setBottomPreviewNormalTextColor(body);
        bottom.setBottomPreviewSelectText(context.getString(R.string.media_picker_preview_count));
        bottom.setBottomPreviewSelectTextColor(theme);
        // Labels for the original-quality toggle and the edit action share the 14 text size, but
        // the toggle uses the title color and the edit action uses the theme color.
        bottom.setBottomOriginalText(context.getString(R.string.media_picker_original));
        bottom.setBottomOriginalTextSize(14);
        bottom.setBottomOriginalTextColor(title);
        bottom.setBottomEditorText(context.getString(R.string.media_picker_edit));
        bottom.setBottomEditorTextSize(14);
        bottom.setBottomEditorTextColor(theme);
        bottom.setCompleteCountTips(false);
        style.setBottomBarStyle(bottom);

        AlbumWindowStyle album = new AlbumWindowStyle();
        // Album list rows use their own background and check drawables, and their titles use the
        // main title color.
        album.setAlbumAdapterItemBackground(R.drawable.bg_media_picker_album_item);
        album.setAlbumAdapterItemSelectStyle(R.drawable.ic_media_picker_album_check);
        album.setAlbumAdapterItemTitleColor(title);
        album.setAlbumAdapterItemTitleSize(16);
        style.setAlbumWindowStyle(album);

        return style;
    }

    /**
     * Rounds dp times density to whole pixels; for example, 56 at density 2.75 gives 154.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
