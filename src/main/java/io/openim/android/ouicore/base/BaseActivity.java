package io.openim.android.ouicore.base;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.WindowCompat;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.ViewModelProvider;

import io.openim.android.ouicore.R;
import io.openim.android.ouicore.utils.DisplayScaleManager;
import io.openim.android.ouicore.utils.LanguageUtil;
import io.openim.android.ouicore.utils.ThemeManager;
import io.openim.android.ouicore.widget.AppNotice;

/**
 * Screen with a view model (vm) and a data-binding layout (view). The model may be bound before
 * or after super.onCreate; either way it gets this screen as its context and IView.
 */
public class BaseActivity<T extends BaseViewModel, A extends ViewDataBinding> extends AppCompatActivity
        implements IView {
    protected T vm;
    protected A view;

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

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (vm != null) attachVM();
    }

    /** Creates (or reuses) this screen's view model of the class. */
    protected void bindVM(Class<T> vmClass) {
        bindVM(vmClass, false);
    }

    /**
     * With shareVM the model is also put in the app's cache, where later screens find it with
     * bindVMByCache until it is removed (BaseApp.removeCacheVM).
     */
    protected void bindVM(Class<T> vmClass, boolean shareVM) {
        vm = new ViewModelProvider(this).get(vmClass);
        if (shareVM) BaseApp.inst().putVM(vm);
        attachVM();
    }

    /** Takes the model another screen shared; creates and shares one when there is none. */
    protected void bindVMByCache(Class<T> vmClass) {
        T cached = BaseApp.inst().getVMByCache(vmClass);
        if (cached == null) {
            bindVM(vmClass, true);
            return;
        }
        vm = cached;
        attachVM();
    }

    @SuppressWarnings("unchecked")
    private void attachVM() {
        vm.setContext(this);
        vm.setIView(this);
    }

    /** Shows the binding's layout; its LiveData bindings follow this screen's lifecycle. */
    protected void bindViewDataBinding(A binding) {
        view = binding;
        binding.setLifecycleOwner(this);
        setContentView(binding.getRoot());
    }

    /**
     * Blends the status bar into the top of the page: the bar takes the page's background colour
     * and icons that stay readable on it.
     */
    protected void sink() {
        Window window = getWindow();
        int color = getColor(R.color.page_bg);
        View root = view != null ? view.getRoot() : null;
        Drawable background = root != null ? root.getBackground() : null;
        if (background instanceof ColorDrawable) {
            color = ((ColorDrawable) background).getColor();
        }
        window.setStatusBarColor(color);
        WindowCompat.getInsetsController(window, window.getDecorView())
                .setAppearanceLightStatusBars(ColorUtils.calculateLuminance(color) > 0.5);
    }

    /**
     * Lets the page draw under a transparent status bar, with dark icons on the light theme; the
     * page keeps the bar's height free itself (SinkHelper.getStatusBarHeight).
     */
    @SuppressWarnings("deprecation")
    protected void setLightStatus() {
        Window window = getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        int flags = window.getDecorView().getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        window.getDecorView().setSystemUiVisibility(flags);
        WindowCompat.getInsetsController(window, window.getDecorView())
                .setAppearanceLightStatusBars(!ThemeManager.isDark(this));
    }

    @Override
    public void toast(String tips) {
        AppNotice.makeText(this, tips, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        BaseApp.inst().userLeaveHint.setValue(System.currentTimeMillis());
    }
}
