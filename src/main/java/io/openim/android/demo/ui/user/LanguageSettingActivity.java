/*
 * Lets the user choose the app language: follow the system, Chinese or English. The saved choice
 * is marked on open, the selection is tracked in checkLocale, and after a confirmation dialog the
 * chosen language is applied through LanguageUtil.
 */
package io.openim.android.demo.ui.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import io.openim.android.demo.databinding.ActivityLanguageSettingBinding;
import io.openim.android.demo.ui.main.MainActivity;
import io.openim.android.ouicore.R;
import io.openim.android.ouicore.base.BaseActivity;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.BaseViewModel;
import io.openim.android.ouicore.utils.LanguageUtil;
import io.openim.android.ouicore.utils.SharedPreferencesUtil;
import io.openim.android.ouicore.widget.CommonDialog;

import java.util.Locale;

public class LanguageSettingActivity extends BaseActivity<BaseViewModel, ActivityLanguageSettingBinding> {
    private ViewGroup[] views;
    /**
     * A null value means "follow system". Otherwise it holds Locale.CHINA or Locale.ENGLISH,
     * assigned only in selectTab.
     */
    private Locale checkLocale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindViewDataBinding(ActivityLanguageSettingBinding.inflate(getLayoutInflater()));
        findViewById(R.id.back).setOnClickListener(v -> finish());

        // The order of this array sets what each index means in selectTab (0 system, 1 Chinese, 2
        // English). It is filled before initView, which calls selectTab.
        views = new ViewGroup[]{view.withSystem, view.chinese, view.english};
        initView();
        click();
    }

    private void initView() {
        // An empty stored value maps to the system option, and Chinese's language code to Chinese.
        // Any other value falls to English.
        String sp = SharedPreferencesUtil.get(this).getString("language_sp");
        if (TextUtils.isEmpty(sp)) selectTab(view.withSystem);
        else if (sp.equals(Locale.CHINA.getLanguage())) selectTab(view.chinese);
        else selectTab(view.english);
    }

    private void click() {
        view.withSystem.setOnClickListener(this::selectTab);
        view.chinese.setOnClickListener(this::selectTab);
        view.english.setOnClickListener(this::selectTab);

        view.submit.setOnClickListener(v -> {
            CommonDialog dialog = new CommonDialog(this);
            // The reference comparison with Locale.CHINA works because selectTab stores that
            // constant itself.
            String languageName = getString(checkLocale == null ?
                R.string.with_system : checkLocale == Locale.CHINA ? R.string.chinese : R.string.english);

            String showTxt = getString(R.string.switch_language_tips) + languageName;
            dialog.getMainView().tips.setText(showTxt);

            dialog.getMainView().cancel.setOnClickListener(v1 -> dialog.dismiss());

            dialog.getMainView().confirm.setOnClickListener(v1 -> {
                // A null choice becomes an empty string, the same value that initView reads as
                // "follow system".
                String language = checkLocale == null ? "" : checkLocale.getLanguage();
                LanguageUtil.switchLanguage(language, this, MainActivity.class);
                // Both the switch and the application-level locale update receive the same
                // language string.
                LanguageUtil.updateApplicationLocale(BaseApp.inst(), language);
            });

            dialog.show();
        });
    }

    /**
     * Serves as both click handler and initial setter. In each option row, ImageView children are
     * shown only in the tapped group and hidden elsewhere with INVISIBLE, which keeps their space.
     * checkLocale is set from the tapped group's index.
     */
    private void selectTab(View v) {
        for (int i = 0; i < views.length; i++) {
            ViewGroup viewGroup = views[i];
            for (int j = 0; j < viewGroup.getChildCount(); j++) {
                View childAt = viewGroup.getChildAt(j);
                if (childAt instanceof ImageView) {
                    boolean isSelect = v == viewGroup;
                    childAt.setVisibility(isSelect ? View.VISIBLE : View.INVISIBLE);
                    if (isSelect) {
                        checkLocale = i == 0 ? null : i == 1 ? Locale.CHINA : Locale.ENGLISH;
                    }
                }
            }
        }
    }

}
