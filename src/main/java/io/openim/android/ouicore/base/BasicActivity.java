package io.openim.android.ouicore.base;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewbinding.ViewBinding;

import io.openim.android.ouicore.utils.DisplayScaleManager;
import io.openim.android.ouicore.utils.LanguageUtil;
import io.openim.android.ouicore.utils.ThemeManager;
import io.openim.android.ouicore.widget.AppNotice;

/**
 * Screen with a binding (view) and no view model of its own. recycle runs once when the screen
 * goes away: as soon as it pauses while finishing, at the latest on destroy.
 */
public class BasicActivity<T extends ViewBinding> extends AppCompatActivity {
    protected T view;
    private boolean recycled;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageUtil.getNewLocalContext(
                DisplayScaleManager.wrap(ThemeManager.wrap(newBase))));
    }

    /** Keeps the theme, scale and locale of the wrapped base; only the requested uiMode is taken. */
    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        if (overrideConfiguration != null) {
            int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    /** Shows the binding's layout. */
    protected void viewBinding(T binding) {
        view = binding;
        setContentView(binding.getRoot());
    }

    /** Closes the screen; a click handler for back buttons. */
    public void toBack(View view) {
        finish();
    }

    /** Shows a notice that replaces the one shown before, instead of queueing after it. */
    public void singleInstanceToast(String tips) {
        AppNotice.makeText(this, tips, Toast.LENGTH_SHORT).show();
    }

    /** Frees what the screen holds (subscriptions, shared models); called once. */
    protected void recycle() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) recycleOnce();
    }

    @Override
    protected void onDestroy() {
        recycleOnce();
        super.onDestroy();
    }

    private void recycleOnce() {
        if (recycled) return;
        recycled = true;
        recycle();
    }
}
