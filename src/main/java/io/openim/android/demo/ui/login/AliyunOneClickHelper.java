/*
 * Drives the carrier one-click phone-number login SDK (PhoneNumberAuthHelper) for a host Activity
 * and restyles the SDK's own auth page so it lines up with the host's login screen. ensureHelper
 * lazily creates and initializes the SDK; applyUiConfig builds the page configuration and five
 * registered custom views; login and preLogin start the SDK through reflection. While a login
 * runs, an application-wide lifecycle watcher finds the SDK's auth Activity and hides it. It then
 * copies text styles and sizes from host views with matching roles, moves the SDK and registered
 * views onto the host's positions, and reveals the page. Token results come back through
 * tokenResultListener and are parsed in handleTokenResult. They are reported once to the pending
 * Callback; loginInProgress and pendingCallback are shared by every path that ends a login.
 */
package io.openim.android.demo.ui.login;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.mobile.auth.gatewayauth.AuthRegisterViewConfig;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.AuthUIControlClickListener;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;

import io.openim.android.demo.BuildConfig;
import io.openim.android.demo.R;
import io.openim.android.ouicore.utils.L;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Each instance is tied to one host Activity, whose views with brand IDs serve as the layout
 * reference for every alignment step on the SDK page.
 */
public class AliyunOneClickHelper {

    /**
     * Receives the outcome of one login call. The dispatch methods read and clear the pending
     * callback before calling it, so at most one of these methods fires per login.
     */
    public interface Callback {
        /**
         * token is the payload's token field, or its accessToken field when token is empty;
         * carrier is null when the payload has no carrier field.
         */
        void onSuccess(String token, String carrier);

        void onCancel();

        /**
         * code is an SDK result code, a local code such as not_ready, in_progress, invoke_failed
         * or unknown_error, or null when the payload could not be parsed. message comes from
         * string resources or from resolveErrorMessage.
         */
        void onError(String code, String message);
    }

    private static final String TAG = "AliyunOneClickHelper";

    private static final String SUCCESS_CODE = "600000";

    /**
     * Result code that handleTokenResult treats as a non-final success callback: no Callback
     * method runs and the auth page stays open.
     */
    private static final String INTERMEDIATE_CODE = "600001";

    /**
     * Compared against the class name of every created Activity to recognise the SDK's auth page
     * among all Activities in the process.
     */
    private static final String AUTH_PAGE_CLASS =
            "com.mobile.auth.gatewayauth.LoginAuthActivity";

    private static final String AUTH_ANIM_NONE = "auth_page_no_anim";

    /**
     * Local asset pages linked from the agreement line, with the user agreement listed first and
     * the privacy policy second.
     */
    private static final String APP_PRIVACY_URL = "file:///android_asset/legal/privacy_policy.html";

    private static final String USER_AGREEMENT_URL = "file:///android_asset/legal/user_agreement.html";

    /**
     * Host Activity: its resources supply sizes and colours, and its views with brand IDs act as
     * layout references for the SDK page.
     */
    private final Activity activity;
    /**
     * Guards against overlapping logins. login sets it with compareAndSet, and each dispatch
     * method, release, openFallback and openHelp clear it.
     */
    private final AtomicBoolean loginInProgress = new AtomicBoolean(false);

    /**
     * Created lazily in ensureHelper; stays null when the SDK returns no instance or its creation
     * throws.
     */
    private PhoneNumberAuthHelper authHelper;
    /**
     * Callback of the login in flight, read and cleared by the dispatch methods so that it fires
     * once.
     */
    private Callback pendingCallback;
    /**
     * Set only after setAuthSDKInfo, applyUiConfig and bindUiClickListener all ran; a throw leaves
     * it false, so the next ensureHelper retries the setup.
     */
    private boolean sdkInitialized;
    /**
     * uiApplied and the four last* values form a cache that lets applyUiConfig skip rebuilding
     * while screen size, scale and font scale are unchanged; -1 means nothing is cached.
     */
    private boolean uiApplied;
    private int lastUiWidthPx = -1;
    private int lastUiHeightPx = -1;
    private float lastUiScale = -1f;
    private float lastUiFontScale = -1f;

    /**
     * Latest instances of the registered custom views, reassigned each time applyUiConfig rebuilds
     * them; the alignment code reads them after the auth page has been laid out.
     */
    private LinearLayout authBrandHeader;
    private TextView authHelpEntry;
    private ImageView authBrandLogo;
    private TextView authBrandTitle;
    private TextView authBrandSubtitle;
    private LinearLayout authModeTabs;
    private TextView authOneClickTab;
    private TextView authSmsTab;
    private TextView authPasswordTab;
    private LinearLayout authOneClickPrompt;
    private TextView authOneClickPromptTitle;
    private FrameLayout authFirstLoginHint;
    private TextView authFirstLoginHintText;

    public AliyunOneClickHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * True when the build-time secret is non-empty; ensureHelper checks this first, so every SDK
     * entry point depends on it.
     */
    public boolean isConfigured() {
        return !TextUtils.isEmpty(BuildConfig.ALIYUN_PNVS_SECRET);
    }

    /**
     * Returns false instead of throwing when the helper cannot be set up or the SDK check throws;
     * the VPN state is only logged here and does not affect the result.
     */
    public boolean checkEnvAvailable() {
        if (!ensureHelper()) {
            return false;
        }
        try {
            boolean available = authHelper.checkEnvAvailable();
            L.i(TAG, "checkEnvAvailable=" + available + ", vpn=" + isVpnActive());
            return available;
        } catch (Throwable throwable) {
            L.w(TAG, "checkEnvAvailable failed: " + throwable.getMessage());
            return false;
        }
    }

    /**
     * Reports whether the active network carries the VPN transport. A missing service, missing
     * capabilities or any throwable all give false.
     */
    public boolean isVpnActive() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        try {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            NetworkCapabilities capabilities =
                    connectivityManager.getNetworkCapabilities(activeNetwork);
            return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        } catch (Throwable throwable) {
            L.w(TAG, "VPN detection failed: " + throwable.getMessage());
            return false;
        }
    }

    /**
     * Warms up the SDK page ahead of login. resetUiCache forces applyUiConfig to rebuild even when
     * ensureHelper has just applied the configuration, so the page picks up current sizes. The
     * reflective call's result is not used here; a failure is only logged.
     */
    public void preLogin(int timeoutMs) {
        if (!ensureHelper()) {
            return;
        }
        resetUiCache();
        applyUiConfig();
        invokeAccelerateLogin(timeoutMs);
    }

    /**
     * Starts one login. Both early errors go straight to the passed callback without touching
     * pendingCallback, so a login already in progress keeps its own callback. Otherwise the
     * callback is stored before the SDK call, because the token listener reports through the
     * dispatch methods at any later point.
     */
    public void login(int timeoutMs, Callback callback) {
        if (!ensureHelper()) {
            callback.onError("not_ready", activity.getString(R.string.one_click_not_configured));
            return;
        }
        if (!loginInProgress.compareAndSet(false, true)) {
            callback.onError("in_progress", activity.getString(R.string.one_click_in_progress));
            return;
        }
        pendingCallback = callback;
        // The watcher must be registered before the SDK opens its auth Activity; otherwise
        // onActivityCreated would miss the page, and the page would be neither hidden nor aligned.
        ensureAuthPageAlignmentWatcher();
        resetUiCache();
        applyUiConfig();
        // When no getLoginToken overload could be invoked, dispatchError reports through the
        // stored callback and clears loginInProgress.
        if (!invokeGetLoginToken(timeoutMs)) {
            dispatchError(
                    "invoke_failed",
                    activity.getString(R.string.one_click_failed_try_password)
            );
        }
    }

    /**
     * Ends any login without notifying the pending callback, stops watching Activities and closes
     * the auth page. Each step returns early when there is nothing to undo.
     */
    public void release() {
        pendingCallback = null;
        loginInProgress.set(false);
        removeAuthPageAlignmentWatcher();
        dismissLoginPage();
    }

    /**
     * Registers at most one application-wide lifecycle watcher; a second call while one is
     * registered does nothing.
     */
    private void ensureAuthPageAlignmentWatcher() {
        if (authPageLifecycleCallbacks != null) {
            return;
        }
        authPageLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity authActivity, Bundle savedInstanceState) {
                if (!isAuthPage(authActivity)) {
                    return;
                }
                currentAuthPage = authActivity;
                currentAuthPageAligned = false;
                currentAuthPageAligning = false;
                authActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                authActivity.getWindow().setDimAmount(0f);
                authActivity.getWindow().setWindowAnimations(0);
                authActivity.getWindow().setBackgroundDrawable(LoginBubbleDrawable.create(authActivity));
                authActivity.getWindow().getDecorView().setAlpha(0f);
                // Suppresses the opening transition for the auth Activity itself.
                authActivity.overridePendingTransition(0, 0);
                alignAuthPage(authActivity, 0);
            }

            @Override
            public void onActivityStarted(Activity authActivity) {
            }

            @Override
            public void onActivityResumed(Activity authActivity) {
                if (isAuthPage(authActivity) && !currentAuthPageAligned && !currentAuthPageAligning) {
                    alignAuthPage(authActivity, 0);
                }
            }

            @Override
            public void onActivityPaused(Activity authActivity) {
            }

            @Override
            public void onActivityStopped(Activity authActivity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity authActivity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity authActivity) {
                if (authActivity == currentAuthPage) {
                    currentAuthPage = null;
                    currentAuthPageAligned = false;
                    currentAuthPageAligning = false;
                }
            }
        };
        // Registered on the Application so that the SDK's own Activity is observed, not just the
        // host.
        activity.getApplication().registerActivityLifecycleCallbacks(authPageLifecycleCallbacks);
    }

    /**
     * Unregisters and drops the watcher, so ensureAuthPageAlignmentWatcher registers a fresh one
     * on the next login.
     */
    private void removeAuthPageAlignmentWatcher() {
        if (authPageLifecycleCallbacks == null) {
            return;
        }
        activity.getApplication().unregisterActivityLifecycleCallbacks(authPageLifecycleCallbacks);
        authPageLifecycleCallbacks = null;
    }

    /**
     * Matches the exact class name. A finishing auth Activity no longer counts, which stops queued
     * alignment work on a page that is closing.
     */
    private boolean isAuthPage(Activity authActivity) {
        return authActivity != null
                && !authActivity.isFinishing()
                && AUTH_PAGE_CLASS.equals(authActivity.getClass().getName());
    }

    /**
     * Aligns the SDK page in two phases. A posted task waits for the SDK number view, shifts the
     * content, copies text styles and sizes, and requests layout. A one-shot pre-draw listener
     * then positions the views from real screen coordinates and reveals the page.
     */
    private void alignAuthPage(Activity authActivity, int attempt) {
        if (!isAuthPage(authActivity) || currentAuthPageAligning) {
            return;
        }
        // Set before posting so that a resume callback arriving in the meantime does not start a
        // parallel run. Each exit of the posted task, or the pre-draw listener, resets it.
        currentAuthPageAligning = true;
        View decorView = authActivity.getWindow().getDecorView();
        decorView.post(() -> {
            // The page may have finished, or been replaced by another auth page, between posting
            // and running.
            if (!isAuthPage(authActivity) || authActivity != currentAuthPage) {
                currentAuthPageAligning = false;
                return;
            }
            // SDK views are looked up by resource name in the auth Activity's package;
            // getIdentifier returns 0 for an unknown name, which is treated as a missing view.
            int numberId = authActivity.getResources().getIdentifier(
                    "authsdk_number_view",
                    "id",
                    authActivity.getPackageName()
            );
            View numberView = numberId == 0 ? null : authActivity.findViewById(numberId);
            if (numberView == null) {
                currentAuthPageAligning = false;
                // attempt counts from 0, so the page gets at most nine lookups spaced about 40 ms
                // apart. After that it is revealed without alignment.
                if (attempt < 8) {
                    decorView.postDelayed(() -> alignAuthPage(authActivity, attempt + 1), 40L);
                } else {
                    decorView.setAlpha(1f);
                }
                return;
            }
            ViewParent parent = numberView.getParent();
            // A number view without a View parent leaves nothing to translate, so the page is
            // revealed as the SDK laid it out.
            if (!(parent instanceof View)) {
                currentAuthPageAligning = false;
                decorView.setAlpha(1f);
                return;
            }
            // Shift the SDK content up by the status bar height.
            int statusId = authActivity.getResources().getIdentifier(
                    "status_bar_height", "dimen", "android");
            // 0 when the platform dimension cannot be resolved, which leaves the content where it
            // is.
            int statusBarHeight = statusId == 0
                    ? 0
                    : authActivity.getResources().getDimensionPixelSize(statusId);
            ((View) parent).setTranslationY(-statusBarHeight);
            // Size and typeface copies run before requestLayout so that the next layout pass
            // measures the new sizes. The position work waits for onPreDraw because it reads
            // getLocationOnScreen, which needs a finished layout.
            copyRegisteredTextAppearances(authActivity);
            configureProtocolAppearance(authActivity);
            // The tabs and the SDK button take the laid-out pixel size of the host's tabs and
            // primary button; resizeToReference does nothing while a reference has no size yet.
            resizeToReference(authModeTabs, R.id.modeTabs);
            resizeToReference(findSdkView(authActivity, "authsdk_login_view"), R.id.primaryAction);
            decorView.requestLayout();
            decorView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removed first so that the alignment runs once instead of before every frame.
                    if (decorView.getViewTreeObserver().isAlive()) {
                        decorView.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    alignRegisteredViews(authActivity);
                    currentAuthPageAligned = true;
                    currentAuthPageAligning = false;
                    // Reveal only after our first aligned layout pass is committed.
                    decorView.setAlpha(1f);
                    return true;
                }
            });
        });
    }

    /**
     * Resolves an SDK view by its resource name in the auth page; null when the name or the view
     * does not exist.
     */
    private View findSdkView(Activity authActivity, String idName) {
        int id = authActivity.getResources().getIdentifier(
                idName, "id", authActivity.getPackageName());
        return id == 0 ? null : authActivity.findViewById(id);
    }

    /**
     * Sources are the host Activity's views with the same roles, so the SDK page matches the host
     * login screen at the current font scale. The prompt title takes the host button's typeface at
     * 18/17 of its text size; a 51 px button text gives a 54 px title.
     */
    private void copyRegisteredTextAppearances(Activity authActivity) {
        copyImageAppearance(authBrandLogo, R.id.brandLogo);
        copyTextAppearance(authHelpEntry, R.id.languageEntry);
        copyTextAppearance(authBrandTitle, R.id.brandTitle);
        copyTextAppearance(authBrandSubtitle, R.id.brandSubtitle);
        copyTextAppearance(authOneClickTab, R.id.tabOneClick);
        copyTextAppearance(authSmsTab, R.id.tabSms);
        copyTextAppearance(authPasswordTab, R.id.tabPassword);
        copyTextAppearance(authFirstLoginHintText, R.id.firstLoginHint);
        copySdkTextAppearance(authActivity, "authsdk_number_view", R.id.phoneInput);
        copySdkTextAppearance(authActivity, "authsdk_login_view", R.id.primaryAction);
        copySdkTextAppearance(authActivity, "authsdk_protocol_view", R.id.agreementEntry);
        TextView brandButton = activity.findViewById(R.id.primaryAction);
        if (authOneClickPromptTitle != null && brandButton != null) {
            authOneClickPromptTitle.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX, brandButton.getTextSize() * 18f / 17f);
            authOneClickPromptTitle.setTypeface(brandButton.getTypeface());
        }
    }

    /**
     * The SDK may wrap its text in a container, so findTextView takes the first TextView at or
     * below the SDK view.
     */
    private void copySdkTextAppearance(Activity authActivity, String sdkIdName, int brandViewId) {
        copyTextAppearance(findTextView(findSdkView(authActivity, sdkIdName)), brandViewId);
    }

    /**
     * Turns the SDK agreement text into a single line as wide as the host primary button minus a
     * 38 dp icon reserve, never narrower than 220 dp. Its text shrinks between 9 and 11 sp in 1 sp
     * steps. At density 2.75 with a 990 px button, the width is max(605, 990 - 105) = 885 px.
     * Nothing changes before the button has a width.
     */
    private void configureProtocolAppearance(Activity authActivity) {
        int protocolId = authActivity.getResources().getIdentifier(
                "pns_protocol_textview",
                "id",
                authActivity.getPackageName()
        );
        TextView protocol = protocolId == 0 ? null : authActivity.findViewById(protocolId);
        View button = activity.findViewById(R.id.primaryAction);
        if (protocol == null || button == null || button.getWidth() <= 0) {
            return;
        }
        int iconReserve = dp(38);
        int width = Math.max(dp(220), button.getWidth() - iconReserve);
        ViewGroup.LayoutParams params = protocol.getLayoutParams();
        params.width = width;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        protocol.setLayoutParams(params);
        protocol.setSingleLine(true);
        protocol.setGravity(Gravity.CENTER_VERTICAL);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                protocol,
                9,
                11,
                1,
                TypedValue.COMPLEX_UNIT_SP
        );
    }

    /**
     * Copies pixel text size, typeface, fake-bold, font padding and letter spacing. Colours are
     * not copied, so each view keeps the colour it was built with. A missing target or source
     * skips the copy.
     */
    private void copyTextAppearance(TextView target, int brandViewId) {
        TextView source = activity.findViewById(brandViewId);
        if (target == null || source == null) {
            return;
        }
        target.setTextSize(TypedValue.COMPLEX_UNIT_PX, source.getTextSize());
        target.setTypeface(source.getTypeface());
        target.getPaint().setFakeBoldText(source.getPaint().isFakeBoldText());
        target.setIncludeFontPadding(source.getIncludeFontPadding());
        target.setLetterSpacing(source.getLetterSpacing());
    }

    /**
     * Mirrors the host logo's scale type and draw scale, then its laid-out size.
     */
    private void copyImageAppearance(ImageView target, int brandViewId) {
        ImageView source = activity.findViewById(brandViewId);
        if (target == null || source == null) {
            return;
        }
        target.setScaleType(source.getScaleType());
        target.setScaleX(source.getScaleX());
        target.setScaleY(source.getScaleY());
        resizeToReference(target, brandViewId);
    }

    /**
     * Depth-first pre-order search that returns the first TextView found; null input, and
     * non-container views that are not TextViews, give null.
     */
    private TextView findTextView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (!(view instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            TextView textView = findTextView(group.getChildAt(i));
            if (textView != null) {
                return textView;
            }
        }
        return null;
    }

    /**
     * Sets the target's layout size to the reference's measured pixel size. The new size only
     * takes effect after a layout pass, and nothing happens while the reference still has zero
     * width or height.
     */
    private void resizeToReference(View target, int brandViewId) {
        View source = activity.findViewById(brandViewId);
        if (target == null || source == null || source.getWidth() <= 0 || source.getHeight() <= 0) {
            return;
        }
        ViewGroup.LayoutParams params = target.getLayoutParams();
        params.width = source.getWidth();
        params.height = source.getHeight();
        target.setLayoutParams(params);
    }

    private void alignRegisteredViews(Activity authActivity) {
        alignUsingAnchor(authHelpEntry, authHelpEntry, R.id.languageEntry, true, true);
        // The whole brand header moves by the offset between its logo and the host logo, so the
        // title and subtitle follow the logo.
        alignUsingAnchor(authBrandHeader, authBrandLogo, R.id.brandLogo, true, true);
        alignUsingAnchor(authModeTabs, authModeTabs, R.id.modeTabs, true, true);

        View numberView = findSdkView(authActivity, "authsdk_number_view");
        TextView slogan = findOneClickSlogan(authActivity);
        // The chain only starts when both the prompt title and the number view exist; otherwise
        // the number view and slogan stay where the SDK put them.
        if (authOneClickPromptTitle != null && numberView != null) {
            int promptTop = topOnScreen(authOneClickPromptTitle);
            int numberSpacing = dp(2);
            int numberTop = promptTop + authOneClickPromptTitle.getHeight() + numberSpacing;
            moveToScreenTop(numberView, numberTop);
            if (slogan != null) {
                int sloganSpacing = dp(7);
                moveToScreenTop(slogan, numberTop + numberView.getHeight() + sloganSpacing);
            }
        }

        View button = findSdkView(authActivity, "authsdk_login_view");
        // Width is matched by scaling, not by layout. Only the horizontal position comes from the
        // host button here; its vertical position comes from the slogan below.
        matchReferenceWidth(button, R.id.primaryAction);
        alignUsingAnchor(button, button, R.id.primaryAction, true, false);
        if (button != null && slogan != null) {
            int loginSpacing = dp(8);
            moveToScreenTop(button, topOnScreen(slogan) + slogan.getHeight() + loginSpacing);
        }

        View protocol = findSdkView(authActivity, "authsdk_protocol_view");
        // Applied again here in case the earlier call in alignAuthPage returned early because the
        // button had no width yet.
        configureProtocolAppearance(authActivity);
        fitAndCenterOnReference(protocol, R.id.primaryAction);
        if (protocol != null && button != null) {
            int protocolSpacing = dp(14);
            moveToScreenTop(protocol, topOnScreen(button) + button.getHeight() + protocolSpacing);
        }

        // First moves the hint text onto the host hint on both axes;
        // placeFirstLoginHintBelowProtocol may then push it lower.
        alignUsingAnchor(authFirstLoginHint, authFirstLoginHintText, R.id.firstLoginHint, true, true);
        placeFirstLoginHintBelowProtocol(protocol);
    }

    /**
     * Only ever moves the hint down: when its top is above the point 10 dp below the agreement
     * line, it is shifted by the difference. With the agreement bottom at 1500 px, 10 dp = 28 px
     * at density 2.75 and the hint top at 1490 px, the hint moves down 38 px.
     */
    private void placeFirstLoginHintBelowProtocol(View protocol) {
        if (protocol == null || authFirstLoginHint == null || authFirstLoginHintText == null) {
            return;
        }
        int protocolBottom = topOnScreen(protocol) + protocol.getHeight();
        int hintTop = topOnScreen(authFirstLoginHintText);
        int desiredTop = protocolBottom + dp(10);
        if (hintTop < desiredTop) {
            authFirstLoginHint.setTranslationY(authFirstLoginHint.getTranslationY()
                    + desiredTop - hintTop);
        }
    }

    /**
     * Top edge in screen pixels, including any translation already applied.
     */
    private int topOnScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[1];
    }

    /**
     * Adds the gap to translationY so that the view's top lands on screenTop. A view at 900 px
     * with translation 0, sent to 860 px, gets translation -40. Repeated calls with the same
     * target leave it in place.
     */
    private void moveToScreenTop(View view, int screenTop) {
        view.setTranslationY(view.getTranslationY() + screenTop - topOnScreen(view));
    }

    /**
     * Scales the view horizontally around its centre to the reference width, then shifts it so
     * that both centres share one screen x. A 300 px view matched to a 330 px reference gets
     * scaleX 1.1.
     */
    private void matchReferenceWidth(View source, int brandViewId) {
        View reference = activity.findViewById(brandViewId);
        if (source == null || reference == null || source.getWidth() <= 0 || reference.getWidth() <= 0) {
            return;
        }
        source.setPivotX(source.getWidth() / 2f);
        source.setScaleX((float) reference.getWidth() / source.getWidth());
        int[] sourceLocation = new int[2];
        int[] referenceLocation = new int[2];
        source.getLocationOnScreen(sourceLocation);
        reference.getLocationOnScreen(referenceLocation);
        float sourceCenter = sourceLocation[0] + source.getWidth() / 2f;
        float referenceCenter = referenceLocation[0] + reference.getWidth() / 2f;
        source.setTranslationX(source.getTranslationX() + referenceCenter - sourceCenter);
    }

    /**
     * Like matchReferenceWidth, but the scale is capped at 1: a narrower view keeps its width and
     * is only centred, while a 1000 px view on a 900 px reference is scaled to 0.9.
     */
    private void fitAndCenterOnReference(View source, int brandViewId) {
        View reference = activity.findViewById(brandViewId);
        if (source == null || reference == null
                || source.getWidth() <= 0
                || reference.getWidth() <= 0) {
            return;
        }
        float scale = Math.min(1f, (float) reference.getWidth() / source.getWidth());
        source.setPivotX(source.getWidth() / 2f);
        source.setScaleX(scale);
        int[] sourceLocation = new int[2];
        int[] referenceLocation = new int[2];
        source.getLocationOnScreen(sourceLocation);
        reference.getLocationOnScreen(referenceLocation);
        float sourceCenter = sourceLocation[0] + source.getWidth() / 2f;
        float referenceCenter = referenceLocation[0] + reference.getWidth() / 2f;
        source.setTranslationX(source.getTranslationX() + referenceCenter - sourceCenter);
    }

    /**
     * Prefers the SDK slogan view. Without it, the whole auth window is scanned for the first
     * TextView whose text contains a fixed fragment, so the result depends on the text the SDK
     * shows.
     */
    private TextView findOneClickSlogan(Activity authActivity) {
        View root = findSdkView(authActivity, "authsdk_slogan_view");
        TextView slogan = findTextView(root);
        if (slogan != null) {
            return slogan;
        }
        root = authActivity.getWindow().getDecorView();
        return findTextViewContaining(root, "认证服务");
    }

    /**
     * Depth-first pre-order search for the first TextView whose text contains fragment; null when
     * nothing matches.
     */
    private TextView findTextViewContaining(View view, CharSequence fragment) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (textView.getText() != null
                    && textView.getText().toString().contains(fragment)) {
                return textView;
            }
        }
        if (!(view instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            TextView textView = findTextViewContaining(group.getChildAt(i), fragment);
            if (textView != null) {
                return textView;
            }
        }
        return null;
    }

    /**
     * Moves source by the screen offset between anchor and the host reference view, on each
     * requested axis, adding it to the existing translation. The anchor may differ from the
     * source, so a container can be positioned by one of its children.
     */
    private void alignUsingAnchor(View source,
                                  View anchor,
                                  int brandViewId,
                                  boolean alignHorizontally,
                                  boolean alignVertically) {
        View reference = activity.findViewById(brandViewId);
        if (source == null || anchor == null || reference == null) {
            return;
        }
        int[] anchorLocation = new int[2];
        int[] referenceLocation = new int[2];
        anchor.getLocationOnScreen(anchorLocation);
        reference.getLocationOnScreen(referenceLocation);
        if (alignHorizontally) {
            source.setTranslationX(source.getTranslationX()
                    + referenceLocation[0] - anchorLocation[0]);
        }
        if (alignVertically) {
            source.setTranslationY(source.getTranslationY()
                    + referenceLocation[1] - anchorLocation[1]);
        }
    }

    /**
     * Lazily creates the SDK helper with the token listener, then runs a one-time setup: secret,
     * UI configuration and click listener. A missing secret, a null instance or any throwable
     * returns false.
     */
    private boolean ensureHelper() {
        if (!isConfigured()) {
            L.w(TAG, "ALIYUN_PNVS_SECRET missing");
            return false;
        }
        if (authHelper == null) {
            try {
                // tokenResultListener is a field initialized before the constructor body runs, so
                // it is already non-null here.
                authHelper = PhoneNumberAuthHelper.getInstance(activity, tokenResultListener);
                if (authHelper == null) {
                    L.w(TAG, "PhoneNumberAuthHelper unavailable on this device");
                    return false;
                }
                authHelper.setAuthListener(tokenResultListener);
            } catch (Throwable throwable) {
                // Reset so that a later call tries getInstance again.
                authHelper = null;
                L.w(TAG, "PhoneNumberAuthHelper initialization failed: " + throwable.getMessage());
                return false;
            }
        }
        if (sdkInitialized) {
            return true;
        }
        try {
            authHelper.setAuthSDKInfo(BuildConfig.ALIYUN_PNVS_SECRET);
            applyUiConfig();
            bindUiClickListener();
            sdkInitialized = true;
            return true;
        } catch (Throwable throwable) {
            L.w(TAG, "setAuthSDKInfo failed: " + throwable.getMessage());
            return false;
        }
    }

    /**
     * Only the SDK switch control is handled; every other control code is ignored.
     */
    private void bindUiClickListener() {
        if (authHelper == null) {
            return;
        }
        try {
            authHelper.setUIClickListener(new AuthUIControlClickListener() {
                @Override
                public void onClick(String code, Context context, String jsonObj) {
                    if (".authpage.switch".equals(code)) {
                        // Switch button: cancel and close the one-click page.
                        dispatchCancel();
                        dismissLoginPage();
                    }
                }
            });
        } catch (Throwable throwable) {
            L.w(TAG, "bindUiClickListener failed: " + throwable.getMessage());
        }
    }

    /**
     * Builds the auth page configuration and registers the five custom views. scale is the screen
     * height in dp divided by 840, clamped to 0.88..1.04, and it drives every vertical offset. A
     * 2400 px screen at density 3 is 800 dp, giving 0.952. The method returns early when size,
     * scale and font scale match the last applied values within 0.01. Any throwable is only
     * logged.
     */
    private void applyUiConfig() {
        if (activity == null || authHelper == null) {
            return;
        }
        try {
            float density = activity.getResources().getDisplayMetrics().density;
            int widthPx = activity.getResources().getDisplayMetrics().widthPixels;
            int heightPx = activity.getResources().getDisplayMetrics().heightPixels;
            float heightDp = heightPx / density;
            float scale = clamp(heightDp / 840f, 0.88f, 1.04f);
            float fontScale = activity.getResources().getConfiguration().fontScale;
            if (uiApplied
                    && widthPx == lastUiWidthPx
                    && heightPx == lastUiHeightPx
                    && Math.abs(scale - lastUiScale) < 0.01f
                    && Math.abs(fontScale - lastUiFontScale) < 0.01f) {
                return;
            }
            lastUiWidthPx = widthPx;
            lastUiHeightPx = heightPx;
            lastUiScale = scale;
            lastUiFontScale = fontScale;
            uiApplied = true;
            // Night mode only selects the status bar flags and the light-colour setting below.
            boolean darkMode =
                    (activity.getResources().getConfiguration().uiMode
                            & Configuration.UI_MODE_NIGHT_MASK)
                            == Configuration.UI_MODE_NIGHT_YES;
            int primaryTextColor = color(R.color.brand_primary_text);
            int secondaryTextColor = color(R.color.brand_secondary_text);
            int accentColor = color(R.color.login_accent);
            int numberSize = 14;
            int sloganSize = 12;
            int buttonTextSize = 15;
            float helpTextSize = 14f;
            // At scale 1 the help top margin is -4 dp; buildHelpEntry adds 4 dp to it, which gives
            // 0 dp.
            float helpTopMargin = -4f * scale;
            float helpRightMargin = 22f;

            // The offsets below stack from tabTopMargin. At scale 1 the tabs sit at 244 dp, the
            // prompt icon at 314, the number at 364, the slogan at 388, the 48 dp button at 420,
            // the agreement line at 482 and the first-login hint at 604.
            float brandLogoSize = 150f * scale;
            float brandTopMargin = 42f * scale;
            float tabTopMargin = 244f * scale;
            float tabHeight = 52f * scale;
            float oneClickIconTop = tabTopMargin + tabHeight + 18f * scale;
            float numberOffsetY = oneClickIconTop + 50f * scale;
            float sloganOffsetY = numberOffsetY + 24f * scale;
            float buttonHeight = 48f * scale;
            float buttonOffsetY = sloganOffsetY + 32f * scale;
            float privacyOffsetY = buttonOffsetY + buttonHeight + 14f * scale;
            float firstHintTopMargin = privacyOffsetY + 122f * scale;
            // Layout flags: stable + hide navigation + fullscreen; light bars in light mode.
            int statusBarStyle = darkMode
                    ? 0x0700
                    : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? 0x2710
                            : 0x2700);
            // Offsets are rounded to whole dp for the builder. The page background is the same
            // bubble drawable that onActivityCreated sets on the auth window.
            AuthUIConfig.Builder builder = new AuthUIConfig.Builder()
                    .setNavHidden(true)
                    .setStatusBarColor(Color.TRANSPARENT)
                    .setBottomNavColor(Color.TRANSPARENT)
                    .setStatusBarUIFlag(statusBarStyle)
                    .setLightColor(!darkMode)
                    .setPageBackgroundDrawable(LoginBubbleDrawable.create(activity))
                    .setAuthPageActIn(AUTH_ANIM_NONE, AUTH_ANIM_NONE)
                    .setAuthPageActOut(AUTH_ANIM_NONE, AUTH_ANIM_NONE)
                    .setLogoHidden(true)
                    .setNumberColor(primaryTextColor)
                    .setNumberSizeDp(numberSize)
                    .setNumFieldOffsetY(Math.round(numberOffsetY))
                    .setNumberLayoutGravity(Gravity.CENTER_HORIZONTAL)
                    .setSloganHidden(false)
                    .setSloganTextColor(secondaryTextColor)
                    .setSloganTextSizeDp(sloganSize)
                    .setSloganOffsetY(Math.round(sloganOffsetY))
                    .setSwitchAccHidden(true)
                    .setLogBtnText(activity.getString(R.string.login_one_click_action))
                    .setLogBtnTextColor(color(io.openim.android.ouicore.R.color.primary_action_text))
                    .setLogBtnTextSizeDp(buttonTextSize)
                    .setLogBtnHeight(Math.round(buttonHeight))
                    .setLogBtnMarginLeftAndRight(19)
                    .setLogBtnLayoutGravity(Gravity.CENTER_HORIZONTAL)
                    .setLogBtnOffsetY(Math.round(buttonOffsetY))
                    .setLogBtnBackgroundDrawable(createButtonBackground(28))
                    .setPrivacyTextSizeDp(12)
                    .setPrivacyOffsetY(Math.round(privacyOffsetY))
                    .setPrivacyMargin(19)
                    .setProtocolGravity(Gravity.CENTER_HORIZONTAL)
                    .setProtocolLayoutGravity(Gravity.CENTER_HORIZONTAL)
                    .setPrivacyBefore(activity.getString(R.string.one_click_privacy_prefix))
                    .setPrivacyEnd("")
                    .setVendorPrivacyPrefix(" ")
                    .setVendorPrivacySuffix(" ")
                    .setPrivacyOperatorColor(accentColor)
                    .setCheckboxHidden(false)
                    .setPrivacyState(false)
                    .setPrivacyAlertIsNeedShow(true)
                    .setPrivacyAlertIsNeedAutoLogin(true)
                    .setTapPrivacyAlertMaskCloseAlert(false)
                    .setPrivacyAlertAlignment(Gravity.CENTER)
                    .setPrivacyAlertMaskAlpha(0.42f)
                    .setPrivacyAlertBackgroundColor(color(R.color.brand_surface))
                    .setPrivacyAlertCornerRadiusArray(new int[]{18, 18, 18, 18})
                    .setPrivacyAlertTitleContent(activity.getString(R.string.login_agreement_title))
                    .setPrivacyAlertTitleColor(primaryTextColor)
                    .setPrivacyAlertContentBaseColor(primaryTextColor)
                    .setPrivacyAlertContentColor(accentColor)
                    .setPrivacyAlertBtnBackgroundImgDrawable(new ColorDrawable(color(R.color.brand_surface)))
                    .setPrivacyAlertBtnTextColor(accentColor)
                    .setPrivacyAlertBtnContent(activity.getString(R.string.login_agreement_continue))
                    .setAppPrivacyOne(activity.getString(R.string.user_agreement_label), USER_AGREEMENT_URL)
                    .setAppPrivacyTwo(activity.getString(R.string.privacy_policy_label), APP_PRIVACY_URL);
            // Earlier registered views are removed before the new set is added, so rebuilding does
            // not stack duplicates.
            authHelper.removeAuthRegisterViewConfig();
            authHelper.setAuthUIConfig(builder.create());
            // Each registered view is built fresh here, which also reassigns the matching auth*
            // field that the alignment code reads.
            AuthRegisterViewConfig helpConfig = new AuthRegisterViewConfig.Builder()
                    .setView(buildHelpEntry(helpTopMargin, helpRightMargin, helpTextSize))
                    .setRootViewId(0)
                    .build();
            authHelper.addAuthRegistViewConfig("help_entry", helpConfig);
            AuthRegisterViewConfig brandConfig = new AuthRegisterViewConfig.Builder()
                    .setView(buildBrandHeader(brandTopMargin, brandLogoSize, scale))
                    .setRootViewId(0)
                    .build();
            authHelper.addAuthRegistViewConfig("brand_header", brandConfig);
            AuthRegisterViewConfig modeConfig = new AuthRegisterViewConfig.Builder()
                    .setView(buildModeTabs(tabTopMargin, tabHeight))
                    .setRootViewId(0)
                    .build();
            authHelper.addAuthRegistViewConfig("login_mode_tabs", modeConfig);
            AuthRegisterViewConfig promptConfig = new AuthRegisterViewConfig.Builder()
                    .setView(buildOneClickPrompt(oneClickIconTop, scale))
                    .setRootViewId(0)
                    .build();
            authHelper.addAuthRegistViewConfig("one_click_prompt", promptConfig);
            AuthRegisterViewConfig firstHintConfig = new AuthRegisterViewConfig.Builder()
                    .setView(buildFirstLoginHint(firstHintTopMargin))
                    .setRootViewId(0)
                    .build();
            authHelper.addAuthRegistViewConfig("first_login_hint", firstHintConfig);
        } catch (Throwable throwable) {
            L.w(TAG, "applyUiConfig failed: " + throwable.getMessage());
        }
    }

    /**
     * Help chip anchored top-end in a RelativeLayout. A click ends the pending login without
     * notifying the callback and asks the host to show help.
     */
    private TextView buildHelpEntry(float topMarginDp,
                                    float rightMarginDp,
                                    float textSizeSp) {
        TextView helpEntry = new TextView(activity);
        authHelpEntry = helpEntry;
        helpEntry.setText(R.string.login_help);
        helpEntry.setTextColor(color(R.color.login_icon));
        helpEntry.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        helpEntry.getPaint().setFakeBoldText(true);
        helpEntry.setIncludeFontPadding(false);
        helpEntry.setGravity(Gravity.CENTER);
        helpEntry.setMinWidth(dp(76));
        helpEntry.setBackgroundResource(R.drawable.bg_login_help_entry);
        Drawable icon = activity.getDrawable(R.drawable.ic_login_help);
        helpEntry.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
        helpEntry.setCompoundDrawablePadding(dp(5));
        int horizontalPadding = dpFloat(10f);
        helpEntry.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        helpEntry.setOnClickListener(v -> openHelp());
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        dp(36));
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        params.topMargin = dpFloat(topMarginDp + 4f);
        params.rightMargin = dpFloat(rightMarginDp);
        helpEntry.setLayoutParams(params);
        return helpEntry;
    }

    /**
     * Vertical stack of logo, title and subtitle, placed by topMarginDp. The logo box is a fixed
     * 152 dp square drawn at 1.35 times that size, and the title's -24 dp top margin pulls it up
     * into the enlarged artwork. Child clipping is off, so the scaled logo is not cut.
     */
    private LinearLayout buildBrandHeader(float topMarginDp,
                                          float logoSizeDp,
                                          float scale) {
        LinearLayout container = new LinearLayout(activity);
        authBrandHeader = container;
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_HORIZONTAL);
        container.setClipChildren(false);

        ImageView logo = new ImageView(activity);
        authBrandLogo = logo;
        logo.setImageResource(R.drawable.ic_brand_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Draw the logo artwork larger than its layout bounds.
        logo.setScaleX(1.35f);
        logo.setScaleY(1.35f);
        int logoSize = dp(152);
        container.addView(logo, new LinearLayout.LayoutParams(logoSize, logoSize));

        TextView title = new TextView(activity);
        authBrandTitle = title;
        title.setText(R.string.app_name);
        title.setTextColor(color(R.color.brand_primary_text));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        title.setIncludeFontPadding(false);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = -dp(24);
        container.addView(title, titleParams);

        TextView subtitle = new TextView(activity);
        authBrandSubtitle = subtitle;
        subtitle.setText(R.string.one_click_login_subtitle);
        subtitle.setTextColor(color(R.color.brand_secondary_text));
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setIncludeFontPadding(false);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        subtitleParams.topMargin = dp(2);
        container.addView(subtitle, subtitleParams);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.topMargin = dpFloat(topMarginDp);
        container.setLayoutParams(params);
        return container;
    }

    /**
     * Pill-shaped track holding three equal-width tabs. The one-click tab is shown as selected and
     * has no click listener; the SMS and password tabs hand over to the host through openFallback.
     */
    private LinearLayout buildModeTabs(float topMarginDp, float tabHeightDp) {
        LinearLayout tabs = new LinearLayout(activity);
        authModeTabs = tabs;
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.setGravity(Gravity.CENTER_VERTICAL);
        tabs.setPadding(dp(3), dp(3), dp(3), dp(3));
        GradientDrawable tabsBackground = new GradientDrawable();
        tabsBackground.setColor(color(R.color.login_tab_track));
        tabsBackground.setCornerRadius(dp(26));
        tabsBackground.setStroke(dp(1), color(R.color.login_input_outline));
        tabs.setBackground(tabsBackground);
        tabs.setElevation(dp(3));

        TextView oneClick = buildModeTab(R.string.login_mode_one_click, true);
        TextView sms = buildModeTab(R.string.login_mode_sms, false);
        TextView password = buildModeTab(R.string.login_mode_password, false);
        authOneClickTab = oneClick;
        authSmsTab = sms;
        authPasswordTab = password;
        sms.setOnClickListener(v -> openFallback(false));
        password.setOnClickListener(v -> openFallback(true));

        LinearLayout.LayoutParams oneClickParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        LinearLayout.LayoutParams smsParams = new LinearLayout.LayoutParams(oneClickParams);
        LinearLayout.LayoutParams passwordParams = new LinearLayout.LayoutParams(oneClickParams);
        tabs.addView(oneClick, oneClickParams);
        tabs.addView(sms, smsParams);
        tabs.addView(password, passwordParams);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpFloat(tabHeightDp));
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.leftMargin = dp(22);
        params.rightMargin = dp(22);
        params.topMargin = dpFloat(topMarginDp);
        tabs.setLayoutParams(params);
        return tabs;
    }

    /**
     * selected picks the accent text colour and a rounded highlight; unselected tabs have no
     * background and show the track behind them.
     */
    private TextView buildModeTab(int textRes, boolean selected) {
        TextView tab = new TextView(activity);
        tab.setText(textRes);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine(true);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tab.getPaint().setFakeBoldText(true);
        tab.setTextColor(color(selected
                ? R.color.login_accent
                : R.color.login_tab_inactive_text));
        if (selected) {
            GradientDrawable selectedBackground = new GradientDrawable();
            selectedBackground.setColor(color(R.color.login_glass_surface_strong));
            selectedBackground.setCornerRadius(dp(23));
            tab.setBackground(selectedBackground);
        }
        return tab;
    }

    /**
     * Phone icon in a circle, sized 66 dp times scale, above the title that the number view is
     * later placed under.
     */
    private LinearLayout buildOneClickPrompt(float topMarginDp, float scale) {
        LinearLayout prompt = new LinearLayout(activity);
        authOneClickPrompt = prompt;
        prompt.setOrientation(LinearLayout.VERTICAL);
        prompt.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView icon = new ImageView(activity);
        icon.setImageResource(R.drawable.ic_login_phone_device);
        icon.setPadding(dp(15), dp(15), dp(15), dp(15));
        GradientDrawable iconBackground = new GradientDrawable();
        iconBackground.setColor(color(R.color.login_glass_surface));
        iconBackground.setShape(GradientDrawable.OVAL);
        iconBackground.setStroke(dp(1), color(R.color.login_input_outline));
        icon.setBackground(iconBackground);
        int iconSize = dpFloat(66f * scale);
        prompt.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));

        TextView title = new TextView(activity);
        authOneClickPromptTitle = title;
        title.setText(R.string.login_one_click_title);
        title.setTextColor(color(R.color.brand_primary_text));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.getPaint().setFakeBoldText(true);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dpFloat(10f * scale);
        prompt.addView(title, titleParams);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.leftMargin = dp(22);
        params.rightMargin = dp(22);
        params.topMargin = dpFloat(topMarginDp);
        prompt.setLayoutParams(params);
        return prompt;
    }

    /**
     * Full-width holder with the hint centred inside, so alignUsingAnchor can move the holder by
     * the text's offset.
     */
    private FrameLayout buildFirstLoginHint(float topMarginDp) {
        FrameLayout holder = new FrameLayout(activity);
        authFirstLoginHint = holder;
        TextView hint = new TextView(activity);
        authFirstLoginHintText = hint;
        hint.setText(R.string.login_first_use_account_hint);
        hint.setTextColor(color(R.color.login_first_hint_text));
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        hint.getPaint().setFakeBoldText(true);
        hint.setGravity(Gravity.CENTER);
        hint.setIncludeFontPadding(false);
        hint.setCompoundDrawablesRelativeWithIntrinsicBounds(
                R.drawable.ic_login_first_use_hint, 0, 0, 0);
        hint.setCompoundDrawablePadding(dp(6));
        hint.setPadding(dp(12), dp(7), dp(12), dp(7));
        GradientDrawable hintBackground = new GradientDrawable();
        hintBackground.setColor(color(R.color.login_first_hint_surface));
        hintBackground.setCornerRadius(dp(18));
        hintBackground.setStroke(dp(1), color(R.color.login_first_hint_outline));
        hint.setBackground(hintBackground);
        FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        hintParams.gravity = Gravity.CENTER;
        holder.addView(hint, hintParams);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP;
        params.topMargin = dpFloat(topMarginDp);
        holder.setLayoutParams(params);
        return holder;
    }

    /**
     * Left-to-right two-colour gradient with rounded corners, used as the SDK login button
     * background.
     */
    private GradientDrawable createButtonBackground(int cornerDp) {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{
                        color(R.color.login_button_start),
                        color(R.color.login_button_end)
                }
        );
        drawable.setCornerRadius(dp(cornerDp));
        return drawable;
    }

    private int color(int resId) {
        return ContextCompat.getColor(activity, resId);
    }

    /**
     * Both SDK result paths feed handleTokenResult; the boolean tells it which one fired.
     */
    private final TokenResultListener tokenResultListener = new TokenResultListener() {
        @Override
        public void onTokenSuccess(String content) {
            handleTokenResult(content, true);
        }

        @Override
        public void onTokenFailed(String content) {
            handleTokenResult(content, false);
        }
    };

    /**
     * Leaves one-click login for SMS or password mode. The pending login is ended silently. Then,
     * on the UI thread, the host switches mode before the auth page closes; a host that is not
     * LoginActivity only gets the page closed.
     */
    private void openFallback(boolean passwordMode) {
        // Cleared first so that a late SDK result after the switch has no callback to notify.
        pendingCallback = null;
        loginInProgress.set(false);
        activity.runOnUiThread(() -> {
            if (!(activity instanceof LoginActivity)) {
                dismissLoginPage();
                return;
            }
            LoginActivity loginActivity = (LoginActivity) activity;
            if (passwordMode) {
                loginActivity.showPasswordModeFromOneClick();
            } else {
                loginActivity.showSmsModeFromOneClick();
            }
            dismissLoginPage();
            activity.overridePendingTransition(0, 0);
        });
    }

    /**
     * Ends the pending login silently and closes the auth page at once, then asks the host on the
     * UI thread to show help.
     */
    private void openHelp() {
        pendingCallback = null;
        loginInProgress.set(false);
        dismissLoginPage();
        activity.runOnUiThread(() -> {
            if (activity instanceof LoginActivity) {
                ((LoginActivity) activity).showHelpFromOneClick();
            }
        });
    }

    /**
     * Calls accelerateLoginPage through reflection, trying a timeout-only signature first. Next
     * come a form with an Object listener and one with the SDK's PreLoginResultListener type, both
     * passed null. Any throwable moves on to the next form; true means one invocation returned
     * without throwing.
     */
    private boolean invokeAccelerateLogin(int timeoutMs) {
        try {
            PhoneNumberAuthHelper.class.getMethod("accelerateLoginPage", int.class)
                    .invoke(authHelper, timeoutMs);
            return true;
        } catch (Throwable first) {
            try {
                PhoneNumberAuthHelper.class.getMethod(
                                "accelerateLoginPage",
                                int.class,
                                Object.class)
                        .invoke(authHelper, timeoutMs, null);
                return true;
            } catch (Throwable second) {
                try {
                    PhoneNumberAuthHelper.class.getMethod(
                                    "accelerateLoginPage",
                                    int.class,
                                    Class.forName(
                                            "com.mobile.auth.gatewayauth.PreLoginResultListener"))
                            .invoke(authHelper, timeoutMs, null);
                    return true;
                } catch (Throwable third) {
                    L.w(TAG, "accelerateLoginPage failed: " + third.getMessage());
                    return false;
                }
            }
        }
    }

    /**
     * Opens the SDK auth page through reflection, trying getLoginToken with Activity, Context and
     * timeout-only signatures in turn. After a successful call the host's pending transition is
     * cleared, so no animation plays as the page opens. Returns false only when all three attempts
     * throw.
     */
    private boolean invokeGetLoginToken(int timeoutMs) {
        try {
            PhoneNumberAuthHelper.class.getMethod(
                            "getLoginToken",
                            Activity.class,
                            int.class)
                    .invoke(authHelper, activity, timeoutMs);
            activity.overridePendingTransition(0, 0);
            return true;
        } catch (Throwable first) {
            // Fall back to the other getLoginToken overloads.
            try {
                PhoneNumberAuthHelper.class.getMethod(
                                "getLoginToken",
                                Context.class,
                                int.class)
                        .invoke(authHelper, activity, timeoutMs);
                activity.overridePendingTransition(0, 0);
                return true;
            } catch (Throwable second) {
                try {
                    PhoneNumberAuthHelper.class.getMethod("getLoginToken", int.class)
                            .invoke(authHelper, timeoutMs);
                    activity.overridePendingTransition(0, 0);
                    return true;
                } catch (Throwable third) {
                    L.w(TAG, "getLoginToken failed: " + third.getMessage());
                    return false;
                }
            }
        }
    }

    /**
     * Shared between the lifecycle watcher and alignAuthPage: the auth Activity being tracked,
     * whether its alignment finished, and whether a run is queued. All three are reset when that
     * Activity is destroyed.
     */
    private Activity currentAuthPage;
    private boolean currentAuthPageAligned;
    private boolean currentAuthPageAligning;
    /**
     * Non-null exactly while the watcher is registered.
     */
    private Application.ActivityLifecycleCallbacks authPageLifecycleCallbacks;

    /**
     * Closes the auth page through quitLoginPage by reflection and clears transitions on both the
     * auth page and the host. The page reference is read before quitting because
     * onActivityDestroyed clears that field. Failures are swallowed; the UI cache is reset either
     * way, so the next applyUiConfig rebuilds the views.
     */
    private void dismissLoginPage() {
        if (authHelper == null) {
            return;
        }
        try {
            Activity authPage = currentAuthPage;
            PhoneNumberAuthHelper.class.getMethod("quitLoginPage").invoke(authHelper);
            if (authPage != null) {
                authPage.overridePendingTransition(0, 0);
            }
            activity.overridePendingTransition(0, 0);
        } catch (Throwable ignore) {
        }
        resetUiCache();
    }

    /**
     * Parses the SDK JSON, accepting code or resultCode, msg or message, and token or accessToken.
     * A success callback carrying a token reports success, and one with the intermediate code is
     * ignored. Anything else becomes a cancel or an error and closes the page. For example, a
     * failure with code 700001, or with a message containing close, reports onCancel.
     */
    private void handleTokenResult(String content, boolean successCallback) {
        // A null payload on the success path is only logged, and the auth page stays open.
        if (content == null) {
            L.w(TAG, "tokenResult empty payload, successCallback=" + successCallback);
            if (!successCallback) {
                dispatchError("unknown_error",
                        activity.getString(R.string.one_click_failed_try_password));
            }
            return;
        }
        String code = null;
        String message = null;
        String token = null;
        String carrier = null;
        try {
            JSONObject json = new JSONObject(content);
            code = optString(json, "code");
            if (TextUtils.isEmpty(code)) {
                code = optString(json, "resultCode");
            }
            message = optString(json, "msg");
            if (TextUtils.isEmpty(message)) {
                message = optString(json, "message");
            }
            token = optString(json, "token");
            if (TextUtils.isEmpty(token)) {
                token = optString(json, "accessToken");
            }
            carrier = optString(json, "carrier");
        } catch (Throwable throwable) {
            message = throwable.getMessage();
        }
        L.w(TAG, "tokenResult successCallback=" + successCallback
                + ", code=" + code
                + ", message=" + message
                + ", hasToken=" + !TextUtils.isEmpty(token)
                + ", carrier=" + carrier);

        // The callback hears of the success before the auth page is closed.
        if (successCallback && !TextUtils.isEmpty(token)) {
            dispatchSuccess(token, carrier);
            dismissLoginPage();
            return;
        }
        if (successCallback && INTERMEDIATE_CODE.equals(code)) {
            // Intermediate callback: wait for final token result.
            return;
        }
        // A message containing cancel, close or switch counts as a user cancel, even when an error
        // code is present.
        if (isUserCancelCode(code) || isUserCancelText(message)) {
            dispatchCancel();
        } else {
            dispatchError(code, resolveErrorMessage(code, message));
        }
        dismissLoginPage();
    }

    /**
     * Maps SDK failures to user-facing text. Code 600012 picks between two resources by the
     * current VPN state, and an empty message gives the generic fallback. A message with a fixed
     * fragment, or with network, timeout or socket in any case, gets a fixed localized message.
     * Anything else is shown as the SDK wrote it.
     */
    private String resolveErrorMessage(String code, String sdkMessage) {
        if ("600012".equals(code)) {
            return activity.getString(isVpnActive()
                    ? R.string.one_click_vpn_unavailable
                    : R.string.one_click_prefetch_failed);
        }
        if (TextUtils.isEmpty(sdkMessage)) {
            return activity.getString(R.string.one_click_failed_try_password);
        }
        String normalized = sdkMessage.toLowerCase(Locale.ROOT);
        if (sdkMessage.contains("网络异常")
                || normalized.contains("network")
                || normalized.contains("timeout")
                || normalized.contains("socket")) {
            return "本机号码一键登录需要可用的SIM卡和蜂窝数据网络，请关闭Wi-Fi/VPN后重试，或改用验证码登录";
        }
        return sdkMessage;
    }

    /**
     * Returns null for a missing or empty value, so callers can fall back to an alternative key
     * with a single isEmpty check.
     */
    private String optString(JSONObject json, String key) {
        if (json == null || key == null) {
            return null;
        }
        String value = json.optString(key, null);
        return TextUtils.isEmpty(value) ? null : value;
    }

    /**
     * SDK code 700001 and the local codes cancelled and user_switch count as user cancels.
     */
    private boolean isUserCancelCode(String code) {
        return "700001".equals(code)
                || "cancelled".equals(code)
                || "user_switch".equals(code);
    }

    /**
     * Case-insensitive substring match; for example, a message reading User Switch Account matches
     * switch.
     */
    private boolean isUserCancelText(String message) {
        if (TextUtils.isEmpty(message)) {
            return false;
        }
        String normalized = message.toLowerCase(Locale.ROOT);
        return normalized.contains("cancel")
                || normalized.contains("close")
                || normalized.contains("switch");
    }

    /**
     * The callback is taken and cleared, and the flag dropped, before it runs, so it fires once
     * and may start a new login from inside onSuccess.
     */
    private void dispatchSuccess(String token, String carrier) {
        Callback callback = pendingCallback;
        pendingCallback = null;
        loginInProgress.set(false);
        if (callback != null) {
            callback.onSuccess(token, carrier);
        }
    }

    /**
     * Same read, clear, then notify order as dispatchSuccess.
     */
    private void dispatchCancel() {
        Callback callback = pendingCallback;
        pendingCallback = null;
        loginInProgress.set(false);
        if (callback != null) {
            callback.onCancel();
        }
    }

    /**
     * Same read, clear, then notify order as dispatchSuccess.
     */
    private void dispatchError(String code, String message) {
        Callback callback = pendingCallback;
        pendingCallback = null;
        loginInProgress.set(false);
        if (callback != null) {
            callback.onError(code, message);
        }
    }

    /**
     * Rounds value times density to the nearest pixel; at density 2.75, dp(38) = round(104.5) =
     * 105.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Float variant of dp for scaled sizes: 66 dp times scale 0.952 at density 3 is round(188.5) =
     * 188 px.
     */
    private int dpFloat(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Keeps value within [min, max]; a 700 dp screen gives 700 / 840 = 0.833, which becomes 0.88.
     */
    private float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Sets values that cannot match real metrics and clears uiApplied, so the next applyUiConfig
     * always rebuilds.
     */
    private void resetUiCache() {
        uiApplied = false;
        lastUiWidthPx = -1;
        lastUiHeightPx = -1;
        lastUiScale = -1f;
        lastUiFontScale = -1f;
    }
}
