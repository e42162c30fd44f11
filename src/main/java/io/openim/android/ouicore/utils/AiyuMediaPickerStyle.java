/*
 * Builds a PictureSelector style from the app's color, string and drawable resources each time
 * create is called. It reads six theme colors once, then fills four sub-styles in turn: the title
 * bar, the main grid and selection, the bottom bar and the album popup. Each sub-style is attached
 * to one PictureSelectorStyle, which is returned. Pixel dimensions go through dp, while text sizes
 * are passed through unconverted. Status-bar icon contrast follows the context's current
 * night-mode setting.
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

/** Keeps PictureSelector's UI on the app's page and surface tokens. */
public final class AiyuMediaPickerStyle {
  /**
   * The private constructor prevents instances; the class is used only through its static create
   * method.
   */
  private AiyuMediaPickerStyle() {
  }

  /**
   * Returns a new style on every call, resolving colors and strings from the given context at that
   * moment. A style built before a night-mode or locale change keeps the old values.
   */
  public static PictureSelectorStyle create(Context context) {
    int primary = ContextCompat.getColor(context, R.color.theme);
    int text = ContextCompat.getColor(context, R.color.txt_black);
    int secondText = ContextCompat.getColor(context, R.color.txt_shallow);
    int surface = ContextCompat.getColor(context, R.color.surface_elevated);
    int pageColor = ContextCompat.getColor(context, R.color.page_bg);
    int divider = ContextCompat.getColor(context, R.color.txt_grey);

    PictureSelectorStyle style = new PictureSelectorStyle();

    TitleBarStyle titleBarStyle = new TitleBarStyle();
    // Converts dp to pixels for the current screen; for example, 56 at density 2.75 gives 154 px.
    titleBarStyle.setTitleBarHeight(dp(context, 56));
    titleBarStyle.setTitleBackgroundColor(surface);
    titleBarStyle.setPreviewTitleBackgroundColor(surface);
    titleBarStyle.setTitleTextColor(text);
    // Text sizes here and below are plain numbers handed to the library unchanged, unlike heights
    // and spacings, which go through dp.
    titleBarStyle.setTitleTextSize(17);
    titleBarStyle.setTitleDefaultText(context.getString(R.string.media_picker_recent));
    titleBarStyle.setTitleLeftBackResource(R.drawable.ic_media_picker_back);
    titleBarStyle.setPreviewTitleLeftBackResource(R.drawable.ic_media_picker_back);
    titleBarStyle.setTitleDrawableRightResource(R.drawable.ic_media_picker_chevron);
    titleBarStyle.setTitleAlbumBackgroundResource(R.drawable.bg_media_picker_album_title);
    titleBarStyle.setTitleCancelText(context.getString(R.string.cancel));
    titleBarStyle.setTitleCancelTextColor(secondText);
    titleBarStyle.setTitleCancelTextSize(16);
    titleBarStyle.setHideCancelButton(false);
    titleBarStyle.setDisplayTitleBarLine(true);
    titleBarStyle.setTitleBarLineColor(divider);
    style.setTitleBarStyle(titleBarStyle);

    SelectMainStyle mainStyle = new SelectMainStyle();
    mainStyle.setStatusBarColor(surface);
    mainStyle.setNavigationBarColor(surface);
    // Masking uiMode keeps only the night bits, and only UI_MODE_NIGHT_YES counts as dark. The NO
    // and UNDEFINED modes both fall through to the light branch.
    boolean darkTheme = (context.getResources().getConfiguration().uiMode
        & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
        == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    // Passes true only outside night mode, requesting dark status-bar content against the light
    // surface color; in night mode the flag is false.
    mainStyle.setDarkStatusBarBlack(!darkTheme);
    mainStyle.setMainListBackgroundColor(pageColor);
    // The preview background is fixed to black rather than a theme token, so it stays dark in both
    // modes; the white preview select text at 190 relies on this.
    mainStyle.setPreviewBackgroundColor(Color.BLACK);
    mainStyle.setSelectNumberStyle(true);
    mainStyle.setPreviewSelectNumberStyle(true);
    mainStyle.setSelectBackground(R.drawable.bg_media_picker_select_badge);
    mainStyle.setPreviewSelectBackground(R.drawable.bg_media_picker_select_badge);
    mainStyle.setAdapterSelectTextColor(Color.WHITE);
    mainStyle.setAdapterSelectTextSize(12);
    // Sets a 44 dp touch area for the selection badge, converted to pixels like the other
    // dimensions.
    mainStyle.setAdapterSelectClickArea(dp(context, 44));
    mainStyle.setAdapterItemSpacingSize(dp(context, 2));
    mainStyle.setAdapterItemIncludeEdge(false);
    mainStyle.setAdapterDurationTextColor(Color.WHITE);
    mainStyle.setAdapterDurationTextSize(11);
    mainStyle.setCompleteSelectRelativeTop(false);
    // The normal text, color and background apply to the send button when nothing is selected. The
    // select values set next use a separate count string and the enabled background.
    mainStyle.setSelectNormalText(context.getString(R.string.media_picker_send));
    mainStyle.setSelectNormalTextColor(secondText);
    mainStyle.setSelectNormalTextSize(14);
    mainStyle.setSelectNormalBackgroundResources(R.drawable.bg_media_picker_send_disabled);
    mainStyle.setSelectText(context.getString(R.string.media_picker_send_count));
    mainStyle.setSelectTextColor(ContextCompat.getColor(context, R.color.primary_action_text));
    mainStyle.setSelectTextSize(14);
    mainStyle.setSelectBackgroundResources(R.drawable.bg_media_picker_send_enabled);
    mainStyle.setPreviewSelectText(context.getString(R.string.media_picker_select));
    mainStyle.setPreviewSelectTextColor(Color.WHITE);
    mainStyle.setPreviewSelectTextSize(14);
    mainStyle.setPreviewDisplaySelectGallery(true);
    mainStyle.setAdapterPreviewGalleryItemSize(dp(context, 56));
    style.setSelectMainStyle(mainStyle);

    BottomNavBarStyle bottomNavBarStyle = new BottomNavBarStyle();
    bottomNavBarStyle.setBottomNarBarHeight(dp(context, 64));
    bottomNavBarStyle.setBottomNarBarBackgroundColor(surface);
    bottomNavBarStyle.setBottomPreviewNarBarBackgroundColor(surface);
    bottomNavBarStyle.setBottomPreviewNormalText(context.getString(R.string.media_picker_preview));
    bottomNavBarStyle.setBottomPreviewNormalTextSize(15);
    bottomNavBarStyle.setBottomPreviewNormalTextColor(secondText);
    bottomNavBarStyle.setBottomPreviewSelectText(context.getString(R.string.media_picker_preview_count));
    bottomNavBarStyle.setBottomPreviewSelectTextColor(primary);
    bottomNavBarStyle.setBottomOriginalText(context.getString(R.string.media_picker_original));
    bottomNavBarStyle.setBottomOriginalTextSize(14);
    bottomNavBarStyle.setBottomOriginalTextColor(text);
    // Turns off the library's completion count tip on the bottom bar.
    bottomNavBarStyle.setCompleteCountTips(false);
    style.setBottomBarStyle(bottomNavBarStyle);

    AlbumWindowStyle albumWindowStyle = new AlbumWindowStyle();
    albumWindowStyle.setAlbumAdapterItemBackground(R.drawable.bg_media_picker_album_item);
    albumWindowStyle.setAlbumAdapterItemSelectStyle(R.drawable.ic_media_picker_album_check);
    albumWindowStyle.setAlbumAdapterItemTitleColor(text);
    albumWindowStyle.setAlbumAdapterItemTitleSize(16);
    style.setAlbumWindowStyle(albumWindowStyle);

    return style;
  }

  private static int dp(Context context, int value) {
    // Rounds to the nearest whole pixel, so small values scale predictably; for example, 2 dp at
    // density 1.5 gives 3 px, and 0 stays 0.
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }
}
