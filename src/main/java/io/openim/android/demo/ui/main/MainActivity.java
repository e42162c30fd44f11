/*
 * Hosts the app's main screen: conversation, contact, personal and message-audit tabs, each a
 * fragment kept in one container and shown or hidden by fragment transactions. onCreate sends the
 * user to the splash screen when there is no login certificate. Otherwise it restores the selected
 * tab from saved state or UiMemoryStore, then builds the bottom navigation and a startup
 * placeholder. Until initDate has shown a fragment and set mainContentReady, tab clicks and
 * external routes only record a pending tab. After that, switchFragment swaps fragments and stores
 * the tab. Notification routes and audit-monitor requests arrive in intent extras and are opened
 * by posted runnables once content is ready, the user is logged in and, for audit, the
 * capabilities allow it.
 */
package io.openim.android.demo.ui.main;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.renderscript.RSRuntimeException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;

import io.openim.android.demo.R;
import io.openim.android.demo.SplashActivity;
import io.openim.android.demo.auth.DeviceAuthManager;
import io.openim.android.demo.databinding.ActivityMainBinding;
import io.openim.android.demo.push.AppIconBadgeHelper;
import io.openim.android.demo.push.NotificationRouteStore;
import io.openim.android.demo.share.ExternalShareStore;
import io.openim.android.demo.ui.audit.AuditPlaybackCapsuleManager;
import io.openim.android.demo.ui.audit.MessageAuditFragment;
import io.openim.android.demo.ui.audit.MessageAuditInAppCoordinator;
import io.openim.android.demo.ui.login.LoginActivity;
import io.openim.android.demo.ui.share.ExternalShareActivity;
import io.openim.android.demo.ui.user.PersonalFragment;
import io.openim.android.demo.update.AppUpdateController;
import io.openim.android.demo.vm.LoginVM;
import io.openim.android.demo.vm.MainVM;
import io.openim.android.ouicalling.CallingServiceImp;
import io.openim.android.ouicontact.ui.fragment.ContactFragment;
import io.openim.android.ouiconversation.ui.fragment.ConversationListFragment;
import io.openim.android.ouicore.base.BaseActivity;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.BaseFragment;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.im.MessageNotificationRoute;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.openim.android.ouicore.services.CallingService;
import io.openim.android.ouicore.utils.ActivityManager;
import io.openim.android.ouicore.utils.Common;
import io.openim.android.ouicore.utils.L;
import io.openim.android.ouicore.utils.ThemeManager;
import io.openim.android.ouicore.utils.UiMemoryStore;
import io.openim.android.ouicore.vm.NotificationVM;
import io.openim.android.ouicore.vm.UserLogic;
import io.openim.android.ouicore.widget.OngoingCallCapsuleEmbeddedOnly;
import io.openim.android.ouicore.widget.OngoingCallCapsuleManager;

public class MainActivity extends BaseActivity<MainVM, ActivityMainBinding>
        implements LoginVM.ViewAction,
                OngoingCallCapsuleEmbeddedOnly,
                ConversationListFragment.BottomNavigationHost {

    /**
     * Tab ids start at 1, so 0 means "no tab": requestedHomeTab returns 0 by default and
     * onSaveInstanceState maps 0 to the conversation tab. ensureMainFragments stores these ids on
     * each fragment with setPage, and switchFragment reads the current tab back with getPage.
     */
    public static final int TAB_CONVERSATION = 1;
    public static final int TAB_CONTACT = 2;
    public static final int TAB_PERSONAL = 3;
    public static final int TAB_AUDIT = 4;
    /**
     * Set when the restored or pending tab is audit. The audit tab only appears after capabilities
     * arrive, so renderAuditTab switches to it later, once, and then clears this flag.
     */
    private boolean restoreAuditWhenAuthorized;

    /**
     * Used as the key both in the saved-state Bundle and in UiMemoryStore under the "main" scope.
     * The memory-store value survives a fresh start of this activity, while the Bundle value only
     * survives recreation.
     */
    private static final String STATE_SELECTED_TAB = "main_selected_tab";
    /**
     * Fragment tags let ensureMainFragments find the fragments the FragmentManager re-added after
     * recreation, instead of adding a second copy of each.
     */
    private static final String TAG_CONVERSATION = "main_conversation";
    private static final String TAG_CONTACT = "main_contact";
    private static final String TAG_PERSONAL = "main_personal";
    private static final String TAG_AUDIT = "main_audit";

    /**
     * The fragment currently shown in the container, or null until ensureMainFragments or
     * switchFragment resolves it from the FragmentManager.
     */
    private BaseFragment lastFragment;

    /**
     * mCurrentTabIndex is the tab shown or highlighted now. restoredTabIndex is the tab initDate
     * should open first, and pending clicks update it before content is ready.
     */
    private int mCurrentTabIndex = TAB_CONVERSATION;
    private int restoredTabIndex = TAB_CONVERSATION;
    private BaseFragment conversationListFragment;
    private BaseFragment contactFragment;
    private BaseFragment auditFragment;
    private BaseFragment personalFragment;
    /**
     * True only between onResume and onPause; the external-share and notification-permission steps
     * wait for it so they never start while the activity is in the background.
     */
    private boolean mainPageResumed;
    private boolean pendingExternalShareOpened;
    /**
     * offlineNotificationInitialized limits offline notification setup to once per activity
     * instance. notificationPermissionRequested limits the permission prompt to once.
     * notificationPermissionPending marks a prompt waiting for the page to be resumed.
     */
    private boolean offlineNotificationInitialized;
    private boolean notificationPermissionRequested;
    private boolean notificationPermissionPending;
    /**
     * False until initDate has switched to the first fragment. While false, clicks and routes only
     * change the pending tab, and the notification and audit openers return early.
     */
    private boolean mainContentReady;
    private boolean auditTabVisible;
    private AppUpdateController appUpdateController;
    private MainStartupContent startupContent;
    private final CustomerServiceRepository customerServiceRepository =
            CustomerServiceRepository.getInstance();
    /**
     * Held in a field so that removeListener in onPause gets the same object that addListener got
     * in onResume; a new method reference each time would not match.
     */
    private final MessageAuditInAppCoordinator.Listener auditUnreadListener =
            this::renderAuditUnread;

    /**
     * Hooks for subclasses. When this is true, onCreate loads the cached user, the VM is told it
     * owns the session, and a notification permission prompt is queued.
     */
    protected boolean ownsLoginSession() {
        return true;
    }

    /**
     * Only values from TAB_CONVERSATION to TAB_PERSONAL are honoured, and only on a fresh start,
     * so the audit tab cannot be requested this way.
     */
    protected int requestedHomeTab() {
        return 0;
    }

    /**
     * When true, a click on the visible audit tab is consumed here and no fragment switch happens.
     */
    protected boolean returnToAuditConversation() {
        return false;
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Checked first, so the hook can take over the audit click even before main content is
            // ready.
            if (v == view.navigation.menAudit
                    && auditTabVisible
                    && returnToAuditConversation()) {
                return;
            }
            // Before initDate runs, the click only records the tab. For example, tapping men3
            // stores TAB_PERSONAL, and initDate later opens that tab. An audit click while the
            // audit tab is hidden falls back to TAB_CONVERSATION.
            if (!mainContentReady) {
                selectPendingTab(v == view.navigation.men2
                        ? TAB_CONTACT
                        : v == view.navigation.men3 ? TAB_PERSONAL
                        : v == view.navigation.menAudit && auditTabVisible
                        ? TAB_AUDIT : TAB_CONVERSATION);
                return;
            }
            // Fragment references are resolved again before each switch, because after recreation
            // the FragmentManager may hold other instances than the fields.
            ensureMainFragments();
            if (v == view.navigation.men1) {
                switchFragment(conversationListFragment, false);
            }
            if (v == view.navigation.men2) {
                switchFragment(contactFragment, false);
            }
            if (v == view.navigation.men3) {
                switchFragment(personalFragment, false);
            }
            if (v == view.navigation.menAudit && auditTabVisible) {
                switchFragment(auditFragment, false);
            }
            // Checks are set again from mCurrentTabIndex rather than from the clicked button. If
            // the switch was a no-op or failed, the highlight still matches the fragment actually
            // shown.
            selectBottomMenu(mCurrentTabIndex);
            refreshBottomNavIcons();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before the login check, so a notification route in the launch intent is kept in
        // NotificationRouteStore even when the user is redirected to the splash screen.
        captureMessageNavigation(getIntent());
        if (BaseApp.inst().loginCertificate == null ||
                TextUtils.isEmpty(BaseApp.inst().loginCertificate.userID)) {
            // super.onCreate is still called before finish because Activity requires it. The
            // binding is never created on this path.
            super.onCreate(savedInstanceState);
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }
        if (ownsLoginSession()) {
            Easy.find(UserLogic.class).loginCacheUser(null);
        }
        // Saved state wins over the memory store. For example, a Bundle holding 4 restores the
        // audit tab and sets restoreAuditWhenAuthorized, because the audit tab is hidden until
        // capabilities arrive.
        if (savedInstanceState != null) {
            mCurrentTabIndex =
                    restoredTabIndex = savedInstanceState.getInt(STATE_SELECTED_TAB, TAB_CONVERSATION);
        } else {
            mCurrentTabIndex = restoredTabIndex =
                    UiMemoryStore.getInt("main", STATE_SELECTED_TAB, TAB_CONVERSATION);
        }
        restoreAuditWhenAuthorized = restoredTabIndex == TAB_AUDIT;
        // An intent asking to return to the conversation list overrides any restored tab,
        // including a pending audit restore.
        if (getIntent().getBooleanExtra("return_to_conversation_list", false)) {
            restoreAuditWhenAuthorized = false;
            mCurrentTabIndex = restoredTabIndex = TAB_CONVERSATION;
        }
        int requestedTab = requestedHomeTab();
        // A requested home tab applies only on a fresh start, so recreation keeps the tab the user
        // last had.
        if (savedInstanceState == null
                && requestedTab >= TAB_CONVERSATION
                && requestedTab <= TAB_PERSONAL) {
            mCurrentTabIndex = restoredTabIndex = requestedTab;
            restoreAuditWhenAuthorized = false;
        }
        bindVM(MainVM.class);
        vm.setOwnsLoginSession(ownsLoginSession());
        init(getIntent());
        // The binding has to exist before selectBottomMenu and applyMainSurfaceForTab below,
        // because both dereference view.
        bindViewDataBinding(ActivityMainBinding.inflate(getLayoutInflater()));
        super.onCreate(savedInstanceState);
        setLightStatus();
        applyMainSurfaceForTab(restoredTabIndex);
        configureBottomBarSurface();
        appUpdateController = new AppUpdateController(
                this,
                view.appUpdateBanner,
                view.appUpdateTitle,
                view.appUpdateStatus,
                view.appUpdateAction,
                view.appUpdateProgress);
        view.setMainVM(vm);
        resizeBottomNavIcons();
        click();
        listener();
        // Only queues the prompt. maybeRequestNotificationPermission runs it once onResume has set
        // mainPageResumed.
        notificationPermissionPending = ownsLoginSession();
        selectBottomMenu(restoredTabIndex);
        refreshBottomNavIcons();
        // The startup placeholder's retry action asks UserLogic to sync messages again. Both
        // status observers below re-render the placeholder whenever login or connection state
        // changes.
        startupContent = new MainStartupContent(
                view.getRoot().findViewById(R.id.startupContent),
                () -> Easy.find(UserLogic.class).retryMessageSync());
        UserLogic userLogic = Easy.find(UserLogic.class);
        userLogic.loginStatus.observe(this, v -> renderStartupContent());
        userLogic.connectStatus.observe(this, v -> renderStartupContent());
        renderStartupContent();
        // Posted so they run after the first layout pass. Both return early until content is ready
        // and the user is logged in; initDate and the login-success observer post them again.
        view.getRoot().post(this::openPendingNotificationRoute);
        view.getRoot().post(this::openAuditMonitorIfRequested);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed because openAuditMonitorIfRequested reads its extra through
        // getIntent, not from the argument.
        setIntent(intent);
        captureMessageNavigation(intent);
        if (intent.getBooleanExtra("return_to_conversation_list", false)) {
            view.getRoot().post(this::showConversationListFromExternalRoute);
        }
        view.getRoot().post(this::openPendingNotificationRoute);
        view.getRoot().post(this::openAuditMonitorIfRequested);
    }

    /**
     * Shows the conversation list for routes that must land there. Before content is ready it only
     * makes conversation the pending tab.
     */
    private void showConversationListFromExternalRoute() {
        if (!mainContentReady) {
            selectPendingTab(TAB_CONVERSATION);
            return;
        }
        ensureMainFragments();
        switchFragment(conversationListFragment, false);
        selectBottomMenu(TAB_CONVERSATION);
        refreshBottomNavIcons();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A tab of 0 is stored as TAB_CONVERSATION, so a restore never reads back a value that
        // matches no tab.
        outState.putInt(STATE_SELECTED_TAB,
                mCurrentTabIndex == 0 ? TAB_CONVERSATION : mCurrentTabIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before the helper calls below, because maybeRequestNotificationPermission and
        // maybeOpenPendingExternalShare both check it.
        mainPageResumed = true;
        maybeResumeIncomingCallUi();
        maybeRequestNotificationPermission();
        maybeOpenPendingExternalShare();
        if (appUpdateController != null) {
            appUpdateController.onResume();
        }
        customerServiceRepository.refreshCapabilities();
        vm.refreshTotalUnreadMsgCount();
        MessageAuditInAppCoordinator auditCoordinator =
                MessageAuditInAppCoordinator.getInstance();
        // The listener is attached only while resumed. The current total is rendered at once
        // because changes made while paused were not delivered.
        auditCoordinator.addListener(auditUnreadListener);
        renderAuditUnread(auditCoordinator.totalUnread());
    }

    @Override
    protected void onPause() {
        // Clearing this flag stops a permission prompt or share screen from starting while the
        // page is in the background.
        mainPageResumed = false;
        MessageAuditInAppCoordinator.getInstance().removeListener(auditUnreadListener);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        vm.onPermissionsAnswered(this, requestCode, grantResults);
    }

    @Override
    protected void onDestroy() {
        if (appUpdateController != null) {
            appUpdateController.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back moves the whole task to the background instead of finishing, so the main screen and
        // its fragments stay alive.
        moveTaskToBack(true);
    }

    /**
     * Decodes the push-route extra and removes it from the intent, so a later pass over the same
     * intent cannot store the route again. A route that fails to decode is dropped. A valid one is
     * saved with the optional search_message extra for openPendingNotificationRoute.
     */
    private void captureMessageNavigation(Intent intent) {
        if (intent == null) {
            return;
        }
        MessageNotificationRoute route = MessageNotificationRoute.decode(
                intent.getStringExtra("aiyu_push"));
        intent.removeExtra("aiyu_push");
        if (route == null) {
            return;
        }
        NotificationRouteStore.saveMessageRoute(this, route,
                intent.getStringExtra("search_message"));
    }

    private void listener() {
        // Capability updates decide whether the audit tab shows; see renderAuditTab.
        customerServiceRepository.capabilities.observe(this, this::renderAuditTab);
        Easy.find(UserLogic.class).loginStatus.observe(this, status -> {
            // Each successful login refreshes capabilities and retries any share or notification
            // route that was waiting for IMUtil.isLogged.
            if (status == UserLogic.LoginStatus.SUCCESS) {
                customerServiceRepository.refreshCapabilities();
                view.getRoot().post(this::maybeOpenPendingExternalShare);
                view.getRoot().post(this::openPendingNotificationRoute);
            }
        });
        vm.totalUnreadMsgCount.observe(this, unread -> {
            // A null count is treated as 0, which hides the badge. Counts of 100 or more show
            // "99+"; for example, 150 is shown as "99+" and 7 as "7".
            int count = unread == null ? 0 : unread;
            view.navigation.messageBadge.badge.setVisibility(count <= 0 ? ViewGroup.GONE : ViewGroup.VISIBLE);
            view.navigation.messageBadge.badge.setText(count >= 100 ? "99+" : String.valueOf(count));
        });
        BaseApp.inst().visibleConversationUnreadCount.observe(this, visibleUnread -> {
            // The unread count of the visible conversation list replaces the VM total, clamped at
            // 0; null values are ignored.
            if (visibleUnread != null) {
                vm.totalUnreadMsgCount.setValue(Math.max(0, visibleUnread));
            }
        });
        vm.offlineNotificationReady.observe(this, ready -> {
            if (!Boolean.TRUE.equals(ready)) {
                return;
            }
            // The pending route is retried on every ready signal. The setup below runs at most
            // once and needs a user ID.
            view.getRoot().post(this::openPendingNotificationRoute);
            if (offlineNotificationInitialized) return;
            if (BaseApp.inst().loginCertificate == null ||
                    TextUtils.isEmpty(BaseApp.inst().loginCertificate.userID)) {
                return;
            }
            offlineNotificationInitialized = true;
            vm.initOfflineNotificationConfig(MainActivity.this,
                    BaseApp.inst().loginCertificate.userID);
            // The permission prompt is queued only if it has not been requested yet, and it still
            // waits for the page to be resumed.
            if (!notificationPermissionRequested) {
                notificationPermissionPending = true;
                maybeRequestNotificationPermission();
            }
        });
    }

    private void maybeOpenPendingExternalShare() {
        // Opens the resume screen for a stored external share at most once per activity instance,
        // and only while resumed, logged in and with a share pending.
        if (!mainPageResumed || pendingExternalShareOpened || !IMUtil.isLogged()
                || !ExternalShareStore.hasPending(this)) {
            return;
        }
        pendingExternalShareOpened = true;
        startActivity(ExternalShareActivity.createResumeIntent(this));
    }

    private void maybeRequestNotificationPermission() {
        if (!notificationPermissionPending || notificationPermissionRequested
                || !mainPageResumed) {
            return;
        }
        notificationPermissionRequested = true;
        notificationPermissionPending = false;
        // The 350 ms delay lets the resumed screen settle first. The prompt is skipped if the
        // activity is finishing or destroyed by then.
        view.getRoot().postDelayed(() -> {
            if (!isFinishing() && !isDestroyed()) {
                vm.requestNotificationPermissionIfNeeded(this);
            }
        }, 350L);
    }

    private void maybeResumeIncomingCallUi() {
        // Looks up the calling service through the router and acts only on the concrete
        // CallingServiceImp. Nothing happens when the device is locked or a call screen is already
        // shown, so a second incoming-call dialog is never stacked.
        CallingService service = (CallingService) ARouter.getInstance()
                .build("/CallingService/CallingServiceImp")
                .navigation();
        if (!(service instanceof CallingServiceImp)) {
            return;
        }
        if (isDeviceLocked()) {
            L.i("MainActivity", "maybeResumeIncomingCallUi skipped: device locked");
            return;
        }
        CallingServiceImp callingService = (CallingServiceImp) service;
        if (callingService.isCallScreenVisible()) {
            L.i("MainActivity", "maybeResumeIncomingCallUi skipped: call screen already active");
            return;
        }
        L.i("MainActivity", "maybeResumeIncomingCallUi");
        callingService.showIncomingCallDialogIfNeeded(this);
    }

    private boolean isDeviceLocked() {
        KeyguardManager keyguardManager =
                (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // If no KeyguardManager is available, the device is treated as unlocked.
        return keyguardManager != null && keyguardManager.isDeviceLocked();
    }

    /**
     * Both observers recompute the combined hasDot, so a change to either friend or group requests
     * updates the single contact dot.
     */
    private void bindDot() {
        NotificationVM notificationVM = Easy.find(NotificationVM.class);
        notificationVM.friendDot.observe(this, v -> updateContactDot(notificationVM.hasDot()));
        notificationVM.groupDot.observe(this, v -> updateContactDot(notificationVM.hasDot()));
    }

    private void updateContactDot(boolean show) {
        view.navigation.contactDotBadge.badge.setVisibility(show ? ViewGroup.VISIBLE : ViewGroup.GONE);
        // The text is cleared so the badge shows as a plain dot without a count.
        view.navigation.contactDotBadge.badge.setText("");
    }

    /**
     * Used while main content is not ready. The tab is stored in both indexes so initDate opens
     * it, and an audit choice is remembered until the audit tab becomes visible.
     */
    private void selectPendingTab(int tab) {
        mCurrentTabIndex = restoredTabIndex = tab;
        restoreAuditWhenAuthorized = tab == TAB_AUDIT;
        selectBottomMenu(tab);
        refreshBottomNavIcons();
        renderStartupContent();
    }

    /**
     * Returns early until onCreate has built startupContent, because observers and renderAuditTab
     * can call it sooner. The title follows the current tab, and render receives the ready flag
     * with the login and connection states.
     */
    private void renderStartupContent() {
        if (startupContent == null) {
            return;
        }
        UserLogic userLogic = Easy.find(UserLogic.class);
        int title;
        if (mCurrentTabIndex == TAB_CONTACT) {
            title = io.openim.android.ouicore.R.string.address_book;
        } else if (mCurrentTabIndex == TAB_PERSONAL) {
            title = io.openim.android.ouicore.R.string.my;
        } else if (mCurrentTabIndex == TAB_AUDIT) {
            title = R.string.message_audit_tab;
        } else {
            title = io.openim.android.ouiconversation.R.string.conversation_header_title;
        }
        startupContent.render(
                mainContentReady,
                title,
                userLogic.loginStatus.val(),
                userLogic.connectStatus.val());
    }

    private void click() {
        view.navigation.men1.setOnClickListener(clickListener);
        view.navigation.men2.setOnClickListener(clickListener);
        view.navigation.men3.setOnClickListener(clickListener);
        view.navigation.menAudit.setOnClickListener(clickListener);
    }

    @Override
    public void err(String msg) {

    }

    @Override
    public void succ(Object o) {

    }

    private void resizeBottomNavIcons() {
        refreshBottomNavIcons();
    }

    /**
     * Each icon is tinted from its button's checked state, so this must run after every change
     * made by selectBottomMenu. The audit icon is skipped while that tab is hidden.
     */
    private void refreshBottomNavIcons() {
        applyBottomIcon(view.navigation.men1, R.drawable.ic_nav_messages, R.drawable.ic_nav_messages);
        applyBottomIcon(view.navigation.men2, R.drawable.ic_nav_contacts, R.drawable.ic_nav_contacts);
        applyBottomIcon(view.navigation.men3, R.drawable.ic_nav_profile, R.drawable.ic_nav_profile);
        if (auditTabVisible) {
            applyBottomIcon(view.navigation.menAudit, R.drawable.ic_nav_audit, R.drawable.ic_nav_audit);
        }
    }

    @Override
    public View conversationBottomNavigation() {
        return view.bottomArea;
    }

    private void configureBottomBarSurface() {
        // Sets up a blurred navigation background over the fragment container. If RenderScript
        // fails or a class cannot be linked, blur is turned off and the bar stays translucent.
        try {
            view.navigation.menuGroup
                    .setupWith(view.fragmentContainer)
                    .setFrameClearDrawable(view.getRoot().getBackground())
                    .setBlurRadius(12f);
        } catch (RSRuntimeException | LinkageError e) {
            view.navigation.menuGroup.setBlurEnabled(false);
            Log.w("MainNavigation", "Using translucent navigation without blur");
        }
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().setNavigationBarDividerColor(Color.TRANSPARENT);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setNavigationBarContrastEnforced(false);
        }
        // LAYOUT_STABLE with LAYOUT_HIDE_NAVIGATION lets content draw behind the transparent
        // navigation bar; the inset listener below then keeps the bottom area clear of it.
        int systemUiVisibility = getWindow().getDecorView().getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        // From API 26, the light-navigation flag follows the theme, giving dark nav icons on a
        // light theme and light icons on a dark theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (ThemeManager.isDark(this)) {
                systemUiVisibility &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            } else {
                systemUiVisibility |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
        }
        getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
        ViewCompat.setOnApplyWindowInsetsListener(view.bottomArea, (bottomView, insets) -> {
            // The bottom padding of the bottom area matches the system bar inset. For example, a
            // 48 px gesture or button bar gives 48 px of padding, so the tabs sit above it.
            int bottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
            bottomView.setPadding(
                    bottomView.getPaddingLeft(),
                    bottomView.getPaddingTop(),
                    bottomView.getPaddingRight(),
                    bottom);
            return insets;
        });
        // Requests a fresh inset pass so the listener runs even when insets were already
        // dispatched.
        ViewCompat.requestApplyInsets(view.bottomArea);
    }

    /**
     * Icons are sized at 24 dp; at density 2.75 that is round(66.0) = 66 px, and the 3 dp gap
     * becomes round(8.25) = 8 px. The drawable is wrapped and mutated before tinting, so the tint
     * does not spread to other users of the same drawable resource. setBounds is required because
     * setCompoundDrawables uses the bounds as given.
     */
    private void applyBottomIcon(RadioButton button, int normalDrawableRes, int activeDrawableRes) {
        float density = button.getResources().getDisplayMetrics().density;
        int size = Math.round(24 * density);
        int color = ContextCompat.getColor(this,
                button.isChecked() ? R.color.bottom_tab_selected : R.color.bottom_tab_unselected);
        Drawable drawable = AppCompatResources.getDrawable(this,
                button.isChecked() ? activeDrawableRes : normalDrawableRes);
        if (drawable == null) {
            return;
        }
        Drawable wrapped = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTint(wrapped, color);
        wrapped.setBounds(0, 0, size, size);
        button.setCompoundDrawablePadding(Math.round(3 * density));
        button.setCompoundDrawables(null, wrapped, null, null);
    }

    @Override
    public void jump() {
        if (vm != null) {
            vm.clearOfflineNotificationConfig(ActivityManager.getActivityStack().pop(),
                    BaseApp.inst().loginCertificate.userID);
        }
        DeviceAuthManager.clearAllAuthState();
        AppIconBadgeHelper.clear(this);
        IMUtil.logout(this, LoginActivity.class);
    }

    @Override
    public void initDate() {
        // Fragment choice: first the fragment the FragmentManager still shows after recreation,
        // then the fragment for restoredTabIndex, then the first fragment that is not null. It is
        // committed with commitNow so it is attached before mainContentReady becomes true and the
        // posted openers run.
        mainContentReady = false;
        ensureMainFragments();
        BaseFragment target = lastFragment != null
                ? lastFragment
                : resolveFragmentForTab(restoredTabIndex);
        if (target == null) {
            target = conversationListFragment != null
                    ? conversationListFragment
                    : contactFragment != null ? contactFragment : personalFragment;
        }
        switchFragment(target, true);
        mainContentReady = true;
        renderStartupContent();
        // Dot observers are bound 500 ms later through the shared UI handler rather than at once.
        Common.UIHandler.postDelayed(this::bindDot, 500);
        view.getRoot().post(this::openPendingNotificationRoute);
        view.getRoot().post(this::openAuditMonitorIfRequested);
    }

    private void init(Intent intent) {
    }

    /**
     * Each fragment is taken from the FragmentManager by tag when present, otherwise created anew.
     * A fragment that has not been added yet, such as a hidden audit tab, is therefore replaced by
     * a new instance on every call. Pages are set so getPage maps back to tab ids, then
     * lastFragment and mCurrentTabIndex are taken from whichever fragment is visible.
     */
    private void ensureMainFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        conversationListFragment = resolveConversationFragment(fragmentManager);
        contactFragment = resolveContactFragment(fragmentManager);
        personalFragment = resolvePersonalFragment(fragmentManager);
        auditFragment = resolveAuditFragment(fragmentManager);

        if (conversationListFragment != null) {
            conversationListFragment.setPage(TAB_CONVERSATION);
        }
        if (contactFragment != null) {
            contactFragment.setPage(TAB_CONTACT);
        }
        if (personalFragment != null) {
            personalFragment.setPage(TAB_PERSONAL);
        }
        if (auditFragment != null) {
            auditFragment.setPage(TAB_AUDIT);
        }

        lastFragment = resolveCurrentVisibleFragment();
        mCurrentTabIndex = lastFragment != null ? lastFragment.getPage() : mCurrentTabIndex;
    }

    private BaseFragment resolveConversationFragment(FragmentManager fragmentManager) {
        // The instance restored under its tag is preferred; otherwise a new fragment comes from
        // the router and is cast to the conversation list type.
        Fragment fragment = fragmentManager.findFragmentByTag(TAG_CONVERSATION);
        if (fragment instanceof ConversationListFragment) {
            return (ConversationListFragment) fragment;
        }
        return (ConversationListFragment) ARouter.getInstance()
                .build("/conversation/ContactListFragment")
                .navigation();
    }

    private BaseFragment resolveContactFragment(FragmentManager fragmentManager) {
        Fragment fragment = fragmentManager.findFragmentByTag(TAG_CONTACT);
        if (fragment instanceof ContactFragment) {
            return (ContactFragment) fragment;
        }
        return (ContactFragment) ARouter.getInstance()
                .build("/contact/ContactFragment")
                .navigation();
    }

    private BaseFragment resolvePersonalFragment(FragmentManager fragmentManager) {
        Fragment fragment = fragmentManager.findFragmentByTag(TAG_PERSONAL);
        if (fragment instanceof PersonalFragment) {
            // The parent VM is set on restored instances too, so a fragment kept across recreation
            // points to this activity's VM rather than the old one.
            return ((PersonalFragment) fragment).setParentViewModel(vm);
        }
        return PersonalFragment.newInstance().setParentViewModel(vm);
    }

    private BaseFragment resolveAuditFragment(FragmentManager fragmentManager) {
        Fragment fragment = fragmentManager.findFragmentByTag(TAG_AUDIT);
        return fragment instanceof MessageAuditFragment
                ? (MessageAuditFragment) fragment
                : MessageAuditFragment.newInstance();
    }

    private BaseFragment resolveCurrentVisibleFragment() {
        // Fragments are checked in tab order, so if more than one is added and not hidden, the
        // earliest one wins. Null means nothing has been added yet, as on a fresh start.
        BaseFragment[] orderedFragments = new BaseFragment[]{
                conversationListFragment,
                contactFragment,
                personalFragment,
                auditFragment
        };
        for (BaseFragment fragment : orderedFragments) {
            if (fragment != null && fragment.isAdded() && !fragment.isHidden()) {
                return fragment;
            }
        }
        return null;
    }

    private void openPendingNotificationRoute() {
        // Does nothing until content is ready and the user is logged in. The route stays in the
        // store, and the next call reads it.
        if (!mainContentReady || !IMUtil.isLogged()) {
            return;
        }
        NotificationRouteStore.ChatRoute route =
                NotificationRouteStore.consumeChatRoute(this);
        if (route == null) {
            return;
        }
        // The conversation list is shown first, so leaving the chat returns to that list.
        showConversationListFromExternalRoute();
        Postcard postcard = ARouter.getInstance()
                .build("/conversation/ChatActivity")
                .withBoolean("from_notification", true)
                .withBoolean("return_to_conversation_list", true);
        // A group id takes priority over a user id. If the route has neither, it has already been
        // consumed, so it is dropped without opening a chat.
        if (!TextUtils.isEmpty(route.groupId)) {
            postcard.withString("group_id", route.groupId);
        } else if (!TextUtils.isEmpty(route.userId)) {
            postcard.withString("Id", route.userId);
        } else {
            return;
        }
        if (!TextUtils.isEmpty(route.conversationId)) {
            postcard.withString("conversation_id", route.conversationId);
        }
        // A full message-route JSON takes priority over a plain message JSON for positioning
        // inside the chat; only one of them is passed.
        if (!TextUtils.isEmpty(route.messageRouteJson)) {
            postcard.withString("notification_message_route", route.messageRouteJson);
        } else if (!TextUtils.isEmpty(route.messageJson)) {
            postcard.withString("search_message", route.messageJson);
        }
        postcard.navigation(this);
    }

    private void switchFragment(BaseFragment fragment, boolean allowCommitNow) {
        // Does nothing when asked to show the fragment already visible, apart from syncing the tab
        // index. The first real switch adds every fragment hidden in one transaction, so later
        // switches only hide and show. Afterwards the tab is stored in UiMemoryStore, the menu is
        // re-checked, and the call and audit capsules refresh on the next frame. Any exception is
        // logged and the switch is dropped, leaving the previous fragment and indexes in place.
        if (fragment == null) {
            return;
        }
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Fills in lastFragment after recreation so the no-op check below compares against the
            // fragment really shown.
            if (lastFragment == null) {
                lastFragment = resolveCurrentVisibleFragment();
                mCurrentTabIndex = lastFragment != null ? lastFragment.getPage() : mCurrentTabIndex;
            }
            if (lastFragment == fragment && fragment.isAdded() && !fragment.isHidden()) {
                mCurrentTabIndex = fragment.getPage();
                return;
            }

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setReorderingAllowed(true);
            addFragmentIfNeeded(transaction, conversationListFragment, TAG_CONVERSATION);
            addFragmentIfNeeded(transaction, contactFragment, TAG_CONTACT);
            addFragmentIfNeeded(transaction, personalFragment, TAG_PERSONAL);
            // The audit fragment is added only while its tab is visible, or kept in the
            // transaction once added, so an unauthorised user never gets it attached.
            if (auditTabVisible || auditFragment.isAdded()) {
                addFragmentIfNeeded(transaction, auditFragment, TAG_AUDIT);
            }
            hideFragmentIfNeeded(transaction, conversationListFragment, fragment);
            hideFragmentIfNeeded(transaction, contactFragment, fragment);
            hideFragmentIfNeeded(transaction, personalFragment, fragment);
            hideFragmentIfNeeded(transaction, auditFragment, fragment);
            transaction.show(fragment);
            commitFragmentTransaction(fragmentManager, transaction, allowCommitNow);

            lastFragment = fragment;
            mCurrentTabIndex = fragment.getPage();
            // Keeping restoredTabIndex in step means a later initDate or a restore reopens the tab
            // the user last picked.
            restoredTabIndex = mCurrentTabIndex;
            UiMemoryStore.putInt("main", STATE_SELECTED_TAB, mCurrentTabIndex);
            selectBottomMenu(mCurrentTabIndex);
            refreshBottomNavIcons();
            view.getRoot().post(
                    () -> OngoingCallCapsuleManager.getInstance().refreshActivity(MainActivity.this));
            view.getRoot().post(
                    () -> AuditPlaybackCapsuleManager.refreshActivity(MainActivity.this));
        } catch (Exception e) {
            L.e("MainActivity switchFragment failed: " + e.getMessage());
        }
    }

    /**
     * Returns early while the binding is not set. The audit button is never checked while that tab
     * is hidden, even if index is TAB_AUDIT. The page background also changes with the tab.
     */
    private void selectBottomMenu(int index) {
        if (view == null) {
            return;
        }
        view.navigation.men1.setChecked(index == TAB_CONVERSATION);
        view.navigation.men2.setChecked(index == TAB_CONTACT);
        view.navigation.men3.setChecked(index == TAB_PERSONAL);
        view.navigation.menAudit.setChecked(
                index == TAB_AUDIT && auditTabVisible);
        applyMainSurfaceForTab(index);
    }

    private void renderAuditTab(CustomerServiceRepository.Capabilities capabilities) {
        // A null capability set counts as no audit rights. The method returns early when both the
        // flag and the container visibility already match, so repeated updates do no work.
        boolean canAudit = capabilities != null && capabilities.canAuditMessages();
        if (auditTabVisible == canAudit
                && view.navigation.auditTabContainer.getVisibility()
                        == (canAudit ? ViewGroup.VISIBLE : ViewGroup.GONE)) {
            return;
        }
        auditTabVisible = canAudit;
        view.navigation.auditTabContainer.setVisibility(
                canAudit ? ViewGroup.VISIBLE : ViewGroup.GONE);
        if (canAudit) {
            // Gaining audit rights retries an audit-monitor request that was kept waiting because
            // the tab was hidden.
            openAuditMonitorIfRequested();
        }
        // Losing audit rights while on the audit tab moves to the conversation list. Before
        // content is ready only the index changes, and initDate then opens the conversation list.
        if (!canAudit && mCurrentTabIndex == TAB_AUDIT) {
            if (mainContentReady) {
                switchFragment(conversationListFragment, false);
            } else {
                mCurrentTabIndex = TAB_CONVERSATION;
            }
            selectBottomMenu(TAB_CONVERSATION);
        } else if (canAudit && restoreAuditWhenAuthorized && mainContentReady) {
            restoreAuditWhenAuthorized = false;
            ensureMainFragments();
            switchFragment(auditFragment, false);
        }
        refreshBottomNavIcons();
        renderAuditUnread(MessageAuditInAppCoordinator.getInstance().totalUnread());
        renderStartupContent();
    }

    private void renderAuditUnread(int totalUnread) {
        if (view == null || view.navigation.auditBadge == null) {
            return;
        }
        // Negative totals are clamped to 0. The badge shows only while the audit tab is visible
        // and unread is above 0, and values of 100 or more show "99+".
        int unread = Math.max(0, totalUnread);
        view.navigation.auditBadge.badge.setVisibility(
                auditTabVisible && unread > 0 ? ViewGroup.VISIBLE : ViewGroup.GONE);
        view.navigation.auditBadge.badge.setText(unread >= 100 ? "99+" : String.valueOf(unread));
    }

    private void openAuditMonitorIfRequested() {
        Intent intent = getIntent();
        // The extra is kept until content is ready and the audit tab is visible. It is then
        // removed, so one intent opens the audit tab at most once, whether through initDate,
        // onNewIntent or renderAuditTab.
        if (!mainContentReady || !auditTabVisible || intent == null
                || !intent.getBooleanExtra("open_audit_monitor", false)) {
            return;
        }
        intent.removeExtra("open_audit_monitor");
        ensureMainFragments();
        switchFragment(auditFragment, false);
        selectBottomMenu(TAB_AUDIT);
    }

    private void applyMainSurfaceForTab(int index) {
        // The conversation tab uses its own surface colour and every other tab uses the page
        // background. The status bar takes the same colour so the top edge matches the content.
        int backgroundRes = index == TAB_CONVERSATION
                ? io.openim.android.ouiconversation.R.color.conversation_list_surface
                : io.openim.android.ouicore.R.color.page_bg;
        int background = ContextCompat.getColor(this, backgroundRes);
        view.getRoot().setBackgroundColor(background);
        getWindow().setStatusBarColor(background);
    }

    private void addFragmentIfNeeded(FragmentTransaction transaction,
                                     BaseFragment targetFragment,
                                     String tag) {
        // A new fragment is added and hidden in the same transaction, so it never flashes on
        // screen before the show call for the target.
        if (targetFragment != null && !targetFragment.isAdded()) {
            transaction.add(R.id.fragment_container, targetFragment, tag);
            transaction.hide(targetFragment);
        }
    }

    private void hideFragmentIfNeeded(FragmentTransaction transaction,
                                      BaseFragment targetFragment,
                                      BaseFragment visibleFragment) {
        // Every added fragment except the target is hidden; fragments that were never added are
        // skipped.
        if (targetFragment != null && targetFragment != visibleFragment
                && targetFragment.isAdded()) {
            transaction.hide(targetFragment);
        }
    }

    private void commitFragmentTransaction(FragmentManager fragmentManager,
                                           FragmentTransaction transaction,
                                           boolean allowCommitNow) {
        // Once state is saved, commit would throw IllegalStateException, so the switch is
        // committed allowing state loss instead. commitNow is used only when the caller needs the
        // fragment attached synchronously, as initDate does.
        if (fragmentManager.isStateSaved()) {
            transaction.commitAllowingStateLoss();
        } else if (allowCommitNow) {
            transaction.commitNow();
        } else {
            transaction.commit();
        }
    }

    private BaseFragment resolveFragmentForTab(int tabIndex) {
        // TAB_AUDIT maps to the audit fragment only while that tab is visible. Any other value,
        // including 0, falls back to the conversation list.
        if (tabIndex == TAB_CONTACT) {
            return contactFragment;
        }
        if (tabIndex == TAB_PERSONAL) {
            return personalFragment;
        }
        if (tabIndex == TAB_AUDIT && auditTabVisible) {
            return auditFragment;
        }
        return conversationListFragment;
    }

}
