package io.openim.android.demo.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import io.openim.android.demo.R;
import io.openim.android.demo.ui.main.MainActivity;
import io.openim.android.demo.ui.main.SignedIn;
import io.openim.android.ouicore.LayoutCheck;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.utils.DisplayScaleManager;
import io.openim.android.ouicore.utils.SharedPreferencesUtil;
import io.openim.android.ouicore.utils.ThemeManager;
import io.openim.android.ouicore.widget.CommonDialog;
import io.openim.stub.server.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/** Display and language settings are stored and applied by restarting the main screen. */
@RunWith(RobolectricTestRunner.class)
public class DisplayAndLanguageTest {
    private static StubServer server;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @BeforeClass
    public static void startServer() {
        server = SignedIn.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Closes the screens a test opened: a change of night mode recreates every screen still open,
     * those of earlier tests included.
     */
    @After
    public void closeAll() {
        for (ActivityController<?> screen : opened) {
            if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
        }
        opened.clear();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        opened.add(screen);
        return screen.get();
    }

    @Test
    public void darkThemeAndLargeFontAreSavedAndTheMainScreenRestarts() {
        DisplaySettingsActivity page = open(DisplaySettingsActivity.class, null);
        // Its back arrow (the shared back view) says what it does.
        assertEquals(page.getString(R.string.accessibility_back), page.findViewById(R.id.back).getContentDescription());
        page.findViewById(R.id.themeDark).performClick();
        page.findViewById(R.id.fontLarge).performClick();
        page.findViewById(R.id.applyAction).performClick();

        assertEquals(ThemeManager.THEME_DARK, ThemeManager.getTheme(page));
        assertEquals(DisplayScaleManager.LEVEL_LARGE, DisplayScaleManager.getFontLevel(page));
        Intent restart = shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /** The preview's name and message read on their bubble with Light chosen and with Dark. */
    @Test
    public void thePreviewReadsInLightAndInDark() {
        DisplaySettingsActivity page = open(DisplaySettingsActivity.class, null);
        for (int theme : new int[] {R.id.themeLight, R.id.themeDark}) {
            page.findViewById(theme).performClick();
            LayoutCheck.assertReadable(page.findViewById(R.id.previewName));
            LayoutCheck.assertReadable(page.findViewById(R.id.previewMessage));
        }
    }

    /**
     * The theme the display screen applies (stored, then set as the night mode) darkens the
     * restarted main screen's Me tab; Light brings it back.
     */
    @Test
    public void darkDarkensTheMeTabAndLightBringsItBack() throws Exception {
        ShadowChoreographer.setPaused(true);
        SignedIn.as(server, "theme_tia", "Tia");
        ThemeManager.saveTheme(BaseApp.inst(), ThemeManager.THEME_DARK);
        ThemeManager.apply(BaseApp.inst());
        int darkBackground = meTabBackground(open(MainActivity.class, null));
        assertTrue(Integer.toHexString(darkBackground), Color.luminance(darkBackground) < 0.1f);
        // The restart of a device: the old screen is gone before the new theme applies.
        closeAll();

        ThemeManager.saveTheme(BaseApp.inst(), ThemeManager.THEME_LIGHT);
        ThemeManager.apply(BaseApp.inst());
        int lightBackground = meTabBackground(open(MainActivity.class, null));
        assertTrue(Integer.toHexString(lightBackground), Color.luminance(lightBackground) > 0.8f);
        SignedIn.out();
    }

    /** The colour of the Me tab's page, once the tab is chosen. */
    private static int meTabBackground(MainActivity main) throws InterruptedException {
        // Taps wait until the main screen has built its tabs.
        SignedIn.waitFor(() -> {
            main.findViewById(R.id.men3).performClick();
            View feedback = main.findViewById(R.id.feedbackLy);
            return feedback != null && feedback.isShown();
        });
        View row = main.findViewById(R.id.feedbackLy);
        while (!(row instanceof ScrollView)) row = (View) row.getParent();
        return ((ColorDrawable) row.getBackground()).getColor();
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
    private MainActivity choose(int language, String stored) {
        LanguageSettingActivity page = open(LanguageSettingActivity.class, null);
        page.findViewById(language).performClick();
        page.findViewById(R.id.submit).performClick();
        ((CommonDialog) ShadowDialog.getLatestDialog()).getMainView().confirm.performClick();

        assertEquals(stored, SharedPreferencesUtil.get(BaseApp.inst()).getString("language_sp"));
        Intent restart = shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        return open(MainActivity.class, restart);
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
