package io.openim.android.demo.ui.audit;

import android.content.Context;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatActivity;

import io.openim.android.ouicore.utils.DisplayScaleManager;
import io.openim.android.ouicore.utils.LanguageUtil;
import io.openim.android.ouicore.utils.ThemeManager;

/**
 * Wraps the base context with theme, display scale and locale, and keeps only the override's uiMode
 * on top of the base configuration.
 */
public abstract class AuditBaseActivity extends AppCompatActivity {
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageUtil.getNewLocalContext(
                DisplayScaleManager.wrap(ThemeManager.wrap(newBase))));
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        if (overrideConfiguration != null) {
            int uiMode = overrideConfiguration.uiMode;
            // Replaces the override with the wrapped base configuration, which carries the theme,
            // scale and locale. Only the requested uiMode is kept from the override.
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }
}
