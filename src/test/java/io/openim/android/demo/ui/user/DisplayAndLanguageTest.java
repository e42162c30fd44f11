package io.openim.android.demo.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.widget.TextView;

import io.openim.android.demo.R;
import io.openim.android.demo.ui.main.MainActivity;
import io.openim.android.demo.ui.main.SignedIn;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.utils.DisplayScaleManager;
import io.openim.android.ouicore.utils.SharedPreferencesUtil;
import io.openim.android.ouicore.utils.ThemeManager;
import io.openim.android.ouicore.widget.CommonDialog;
import io.openim.stub.server.StubServer;

import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/** Display and language settings are stored and applied by restarting the main screen. */
@RunWith(RobolectricTestRunner.class)
public class DisplayAndLanguageTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = SignedIn.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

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

    /** 中文 shows the main screen in Chinese after its restart; English brings English back. */
    @Test
    public void chineseAndEnglishAreStoredAndTheRestartedMainScreenShowsThem() throws Exception {
        ShadowChoreographer.setPaused(true);
        SignedIn.as(server, "language_lin", "Lin");
        String chinese = text(Locale.CHINA);
        String english = text(Locale.ENGLISH);
        assertNotEquals(english, chinese);

        assertEquals(chinese, meTabLabel(choose(R.id.chinese, "zh")));
        assertEquals(english, meTabLabel(choose(R.id.english, "en")));
        SignedIn.out();
    }

    /** Chooses a language on the language screen, confirms it and starts what the screen starts. */
    private static MainActivity choose(int language, String stored) {
        LanguageSettingActivity page = Robolectric.buildActivity(LanguageSettingActivity.class).setup().get();
        page.findViewById(language).performClick();
        page.findViewById(R.id.submit).performClick();
        ((CommonDialog) ShadowDialog.getLatestDialog()).getMainView().confirm.performClick();

        assertEquals(stored, SharedPreferencesUtil.get(BaseApp.inst()).getString("language_sp"));
        Intent restart = shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, restart).setup().get();
    }

    private static String meTabLabel(MainActivity main) {
        return ((TextView) main.findViewById(R.id.men3)).getText().toString();
    }

    /** The main screen's "me" tab label in that language's resources. */
    private static String text(Locale locale) {
        Configuration configuration = new Configuration(BaseApp.inst().getResources().getConfiguration());
        configuration.setLocale(locale);
        return BaseApp.inst().createConfigurationContext(configuration).getString(R.string.main_tab_me);
    }
}
