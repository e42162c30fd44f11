/*
 * Lets the user pick a font scale level, an interface scale level and a theme, previews the choice
 * on sample views, and stores it only when Apply is pressed. The applied values are the stored
 * ones read at creation; the selected values change with each tap, and every tap calls render.
 * render marks the chosen options, enables Apply only when some selection differs from the applied
 * one, and redraws the preview. The preview scales sizes captured once from the freshly inflated
 * views, relative to the applied levels. Applying saves levels and theme, applies the theme and
 * restarts MainActivity in a cleared task.
 */
package io.openim.android.demo.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import io.openim.android.demo.R;
import io.openim.android.demo.databinding.ActivityDisplaySettingsBinding;
import io.openim.android.demo.ui.main.MainActivity;
import io.openim.android.ouicore.base.BaseActivity;
import io.openim.android.ouicore.base.BaseViewModel;
import io.openim.android.ouicore.utils.DisplayScaleManager;
import io.openim.android.ouicore.utils.ThemeManager;

public class DisplaySettingsActivity
        extends BaseActivity<BaseViewModel, ActivityDisplaySettingsBinding> {
    /**
     * Four option views each, indexed by scale level so that array index, level number and
     * levelLabels entry all line up.
     */
    private TextView[] fontOptions;
    private TextView[] interfaceOptions;
    /**
     * applied* hold the stored values read in onCreate and stay fixed for the screen's lifetime;
     * selected* hold the pending choices compared against them.
     */
    private int appliedFontLevel;
    private int appliedInterfaceLevel;
    private int appliedTheme;
    private int selectedFontLevel;
    private int selectedInterfaceLevel;
    private int selectedTheme;
    /**
     * Pixel sizes and paddings read from the views before any preview scaling, so every redraw
     * scales from these originals instead of compounding earlier scaling.
     */
    private float previewNameTextSize;
    private float previewMessageTextSize;
    private float previewActionTextSize;
    private int previewAvatarSize;
    private int previewBubblePaddingHorizontal;
    private int previewBubblePaddingVertical;
    private int previewActionPaddingHorizontal;
    private int previewActionPaddingVertical;

    /**
     * Indexed by level; optionText reads levelLabels[level], so the list needs one entry per
     * option view.
     */
    private final int[] levelLabels = {
            R.string.display_scale_small,
            R.string.display_scale_smaller,
            R.string.display_scale_standard,
            R.string.display_scale_large
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindViewDataBinding(ActivityDisplaySettingsBinding.inflate(getLayoutInflater()));
        // The order here is the level order: bindOptions and render use the array index as the
        // level.
        fontOptions = new TextView[]{view.fontSmall, view.fontSmaller, view.fontStandard, view.fontLarge};
        interfaceOptions = new TextView[]{
                view.interfaceSmall, view.interfaceSmaller, view.interfaceStandard, view.interfaceLarge
        };
        appliedFontLevel = DisplayScaleManager.getFontLevel(this);
        appliedInterfaceLevel = DisplayScaleManager.getInterfaceLevel(this);
        selectedFontLevel = appliedFontLevel;
        selectedInterfaceLevel = appliedInterfaceLevel;
        appliedTheme = ThemeManager.getTheme(this);
        selectedTheme = appliedTheme;
        // Must run before the first render, because updatePreview overwrites text sizes, avatar
        // size and paddings; capturing afterwards would take already-scaled values as the
        // baseline.
        capturePreviewBaseline();
        bindOptions();
        render();

        view.back.back.setOnClickListener(v -> finish());
        // Theme values: 0 = light, 1 = dark, 2 = follow system; level 2 is the standard scale
        view.resetAction.setOnClickListener(v -> {
            // Reset changes only the selection; nothing is stored until Apply, and if the stored
            // values are already standard and system, Apply stays disabled.
            selectedFontLevel = DisplayScaleManager.LEVEL_STANDARD;
            selectedInterfaceLevel = DisplayScaleManager.LEVEL_STANDARD;
            selectedTheme = ThemeManager.THEME_SYSTEM;
            render();
        });
        view.themeSystem.setOnClickListener(v -> {
            selectedTheme = ThemeManager.THEME_SYSTEM;
            render();
        });
        view.themeLight.setOnClickListener(v -> {
            selectedTheme = ThemeManager.THEME_LIGHT;
            render();
        });
        view.themeDark.setOnClickListener(v -> {
            selectedTheme = ThemeManager.THEME_DARK;
            render();
        });
        view.applyAction.setOnClickListener(v -> applySettings());
    }

    private void bindOptions() {
        // One loop fills both arrays using fontOptions.length, which relies on both arrays having
        // four entries.
        for (int i = 0; i < fontOptions.length; i++) {
            // A final copy of the index for the click lambdas to capture.
            final int level = i;
            fontOptions[i].setText(optionText(i, DisplayScaleManager.getFontScale(i)));
            fontOptions[i].setOnClickListener(v -> {
                selectedFontLevel = level;
                render();
            });
            interfaceOptions[i].setText(optionText(i, DisplayScaleManager.getInterfaceScale(i)));
            interfaceOptions[i].setOnClickListener(v -> {
                selectedInterfaceLevel = level;
                render();
            });
        }
    }

    private String optionText(int level, float scale) {
        // Builds a two-line label: the level name, then the scale as a rounded percentage, so a
        // scale of 0.9 gives "90%".
        return getString(levelLabels[level]) + "\n" + Math.round(scale * 100f) + "%";
    }

    private void render() {
        for (int i = 0; i < fontOptions.length; i++) {
            fontOptions[i].setSelected(i == selectedFontLevel);
            interfaceOptions[i].setSelected(i == selectedInterfaceLevel);
        }
        view.themeSystem.setSelected(selectedTheme == ThemeManager.THEME_SYSTEM);
        view.themeLight.setSelected(selectedTheme == ThemeManager.THEME_LIGHT);
        view.themeDark.setSelected(selectedTheme == ThemeManager.THEME_DARK);
        // Choosing back the applied value for every setting disables Apply again.
        boolean hasChanges = selectedFontLevel != appliedFontLevel
                || selectedInterfaceLevel != appliedInterfaceLevel
                || selectedTheme != appliedTheme;
        view.applyAction.setEnabled(hasChanges);
        updatePreview();
    }

    private void capturePreviewBaseline() {
        previewNameTextSize = view.previewName.getTextSize();
        previewMessageTextSize = view.previewMessage.getTextSize();
        previewActionTextSize = view.previewAction.getTextSize();
        previewAvatarSize = view.previewAvatar.getLayoutParams().width;
        previewBubblePaddingHorizontal = view.previewBubble.getPaddingLeft();
        previewBubblePaddingVertical = view.previewBubble.getPaddingTop();
        previewActionPaddingHorizontal = view.previewAction.getPaddingLeft();
        previewActionPaddingVertical = view.previewAction.getPaddingTop();
    }

    private void updatePreview() {
        // The preview is dark when dark is chosen, or when follow-system is chosen and the device
        // is currently in dark mode.
        boolean dark = selectedTheme == ThemeManager.THEME_DARK
                || (selectedTheme == ThemeManager.THEME_SYSTEM && ThemeManager.isSystemDark(this));
        view.previewSurface.setBackgroundResource(dark
                ? R.drawable.bg_display_preview_dark
                : R.drawable.bg_display_preview);
        view.previewBubble.setBackgroundResource(dark
                ? R.drawable.bg_display_preview_bubble_dark
                : R.drawable.bg_display_preview_bubble);
        // Fixed colours, not the screen's own: the preview shows the chosen theme in either mode.
        view.previewName.setTextColor(ContextCompat.getColor(this,
                dark ? android.R.color.white : R.color.display_preview_name_light));
        view.previewMessage.setTextColor(ContextCompat.getColor(this,
                dark ? R.color.display_preview_message_dark
                        : R.color.display_preview_message_light));

        // The ratio treats the captured sizes as drawn at the applied level: applied scale 1.0 and
        // selected 1.2 give 1.2, turning a 40px name into 48px. Selecting the applied level gives
        // 1.0 and restores the originals.
        float fontScale = DisplayScaleManager.getFontScale(selectedFontLevel)
                / DisplayScaleManager.getFontScale(appliedFontLevel);
        view.previewName.setTextSize(TypedValue.COMPLEX_UNIT_PX, previewNameTextSize * fontScale);
        view.previewMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, previewMessageTextSize * fontScale);
        view.previewAction.setTextSize(TypedValue.COMPLEX_UNIT_PX, previewActionTextSize * fontScale);

        float interfaceScale = DisplayScaleManager.getInterfaceScale(selectedInterfaceLevel)
                / DisplayScaleManager.getInterfaceScale(appliedInterfaceLevel);
        // The avatar is kept square using the captured width for both sides, and its LayoutParams
        // are set back so the view is laid out again.
        ViewGroup.LayoutParams avatarParams = view.previewAvatar.getLayoutParams();
        avatarParams.width = Math.round(previewAvatarSize * interfaceScale);
        avatarParams.height = Math.round(previewAvatarSize * interfaceScale);
        view.previewAvatar.setLayoutParams(avatarParams);
        // The captured left and top paddings stand for both horizontal sides and both vertical
        // sides.
        view.previewBubble.setPadding(
                Math.round(previewBubblePaddingHorizontal * interfaceScale),
                Math.round(previewBubblePaddingVertical * interfaceScale),
                Math.round(previewBubblePaddingHorizontal * interfaceScale),
                Math.round(previewBubblePaddingVertical * interfaceScale)
        );
        view.previewAction.setPadding(
                Math.round(previewActionPaddingHorizontal * interfaceScale),
                Math.round(previewActionPaddingVertical * interfaceScale),
                Math.round(previewActionPaddingHorizontal * interfaceScale),
                Math.round(previewActionPaddingVertical * interfaceScale)
        );
    }

    private void applySettings() {
        // saveTheme runs only after saveLevels returns true; either returning false shows the
        // failure toast and keeps the screen open with the selection intact.
        if (!DisplayScaleManager.saveLevels(this, selectedFontLevel, selectedInterfaceLevel)
                || !ThemeManager.saveTheme(this, selectedTheme)) {
            toast(getString(R.string.display_scale_save_failed));
            return;
        }
        ThemeManager.apply(this);
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK starts MainActivity in a fresh task and removes the existing
        // activities, this one included, so screens are rebuilt under the new settings.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(io.openim.android.ouicore.R.anim.anim_fade_in,
                io.openim.android.ouicore.R.anim.anim_fade_out);
    }
}
