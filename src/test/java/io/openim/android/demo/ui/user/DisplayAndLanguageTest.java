package io.openim.android.demo.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import io.openim.android.demo.R;
import io.openim.android.demo.ui.main.MainActivity;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.utils.DisplayScaleManager;
import io.openim.android.ouicore.utils.SharedPreferencesUtil;
import io.openim.android.ouicore.utils.ThemeManager;
import io.openim.android.ouicore.widget.CommonDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Display and language settings are stored and applied by restarting the main screen. */
@RunWith(RobolectricTestRunner.class)
public class DisplayAndLanguageTest {
    @Test
    public void darkThemeAndLargeFontAreSavedAndTheMainScreenRestarts() {
        DisplaySettingsActivity page = Robolectric.buildActivity(DisplaySettingsActivity.class).setup().get();
        page.findViewById(R.id.themeDark).performClick();
        page.findViewById(R.id.fontLarge).performClick();
        page.findViewById(R.id.applyAction).performClick();

        assertEquals(ThemeManager.THEME_DARK, ThemeManager.getTheme(page));
        assertEquals(DisplayScaleManager.LEVEL_LARGE, DisplayScaleManager.getFontLevel(page));
        Intent restart = shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void englishIsStoredAndTheMainScreenRestarts() {
        LanguageSettingActivity page = Robolectric.buildActivity(LanguageSettingActivity.class).setup().get();
        page.findViewById(R.id.english).performClick();
        page.findViewById(R.id.submit).performClick();
        ((CommonDialog) ShadowDialog.getLatestDialog()).getMainView().confirm.performClick();

        assertEquals("en", SharedPreferencesUtil.get(BaseApp.inst()).getString("language_sp"));
        Intent restart = shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }
}
