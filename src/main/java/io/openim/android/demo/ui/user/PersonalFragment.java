/*
 * Renders the personal tab. The profile card comes from UserLogic's user info, with the login
 * certificate filling in a missing nickname, avatar or ID. The customer-service entry depends on a
 * capability scope, and the language label is re-read on every resume. Other rows open settings
 * screens or start a QR scan whose result is resolved to a chat. After resume it may show a
 * one-time password-setup dialog. The fragment also listens to Obs broadcasts: it registers in
 * onCreateView, unregisters in onDestroy, and rebinds the profile on certain message tags.
 */
package io.openim.android.demo.ui.user;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.lifecycle.ViewModel;

import com.alibaba.android.arouter.launcher.ARouter;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import io.openim.android.demo.R;
import io.openim.android.demo.auth.DeviceAuthManager;
import io.openim.android.demo.databinding.FragmentPersonalBinding;
import io.openim.android.demo.feedback.UserFeedbackActivity;
import io.openim.android.demo.vm.MainVM;
import io.openim.android.ouiconversation.ui.PortraitQrCaptureActivity;
import io.openim.android.ouiconversation.ui.PreviewMediaActivity;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.BaseFragment;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.openim.android.ouicore.repository.PersonalQrRepository;
import io.openim.android.ouicore.utils.Common;
import io.openim.android.ouicore.utils.Obs;
import io.openim.android.ouicore.utils.SharedPreferencesUtil;
import io.openim.android.ouicore.utils.SinkHelper;
import io.openim.android.ouicore.utils.UserExUtil;
import io.openim.android.ouicore.vm.PreviewMediaVM;
import io.openim.android.ouicore.vm.UserLogic;
import io.openim.android.ouicore.widget.AppNotice;
import io.openim.android.ouicore.widget.OngoingCallCapsuleManager;
import io.openim.android.sdk.models.UserInfo;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements java.util.Observer so Obs can push messages into update().
 */
public class PersonalFragment extends BaseFragment implements Observer {
    public FragmentPersonalBinding view;
    /**
     * Resolved once, when the fragment is constructed, through Easy.find.
     */
    private final UserLogic user = Easy.find(UserLogic.class);
    /**
     * Set only by setParentViewModel, and only when that model is a MainVM; otherwise it stays
     * null.
     */
    private MainVM mainVM = null;
    private final CustomerServiceRepository customerServiceRepository =
            CustomerServiceRepository.getInstance();
    /**
     * The password guide currently on screen, or null. Its dismiss listener and onDestroyView both
     * reset it.
     */
    private Dialog passwordSetupGuide;


    public static PersonalFragment newInstance() {
        Bundle args = new Bundle();

        PersonalFragment fragment = new PersonalFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns this so it can be chained after newInstance(). Any other ViewModel type is ignored
     * without error.
     */
    public PersonalFragment setParentViewModel(ViewModel viewModel) {
        if (viewModel instanceof MainVM) {
            mainVM = (MainVM) viewModel;
        }
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = FragmentPersonalBinding.inflate(inflater);
        // The status bar height plus 12dp is added to the existing top padding, so the content
        // starts below the status bar.
        view.getRoot().setPadding(view.getRoot().getPaddingLeft(),
                view.getRoot().getPaddingTop() + SinkHelper.getStatusBarHeight() + Common.dp2px(12),
                view.getRoot().getPaddingRight(), view.getRoot().getPaddingBottom());
        initView();
        listener();
        // Paired with deleteObserver in onDestroy, not in onDestroyView.
        Obs.inst().addObserver(this);
        // Bound here and unbound in onDestroyView, so the capsule manager never holds a view from
        // a destroyed binding.
        OngoingCallCapsuleManager.getInstance().bind(view.ongoingCallCapsule);
        return view.getRoot();
    }

    @Override
    public void onDestroyView() {
        // The dismiss listener is removed first, so closing the dialog during teardown does not
        // mark the guide as handled. Only a dismissal by the user counts.
        if (passwordSetupGuide != null) {
            passwordSetupGuide.setOnDismissListener(null);
            passwordSetupGuide.dismiss();
            passwordSetupGuide = null;
        }
        OngoingCallCapsuleManager.getInstance().unbind(view.ongoingCallCapsule);
        super.onDestroyView();
    }

    private void initView() {
        // Both observers are tied to the view lifecycle, so they stop with this view.
        user.info.observe(getViewLifecycleOwner(), this::bindProfile);
        customerServiceRepository.capabilities.observe(getViewLifecycleOwner(),
                this::renderCustomerServiceEntry);
        // The current values are rendered at once instead of waiting for the first observer
        // callback.
        bindProfile(user.info.val());
        renderCustomerServiceEntry(customerServiceRepository.capabilities.val());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Capabilities are refetched on each resume. The result reaches the UI only through the
        // capabilities observer set in initView.
        customerServiceRepository.refreshCapabilities();
        // Re-read on each resume so a language picked in another screen shows when the user comes
        // back.
        refreshLanguage();
        if (view != null) {
            // Posted to the root view's queue, so the check runs after onResume returns. It is
            // skipped if there is no view.
            view.getRoot().post(this::showPasswordSetupGuideIfNeeded);
        }
    }

    private void showPasswordSetupGuideIfNeeded() {
        // Does nothing if the fragment is detached, has no view, or DeviceAuthManager says the
        // guide is not needed.
        if (!isAdded() || view == null || !DeviceAuthManager.shouldShowPasswordSetupGuide()) {
            return;
        }
        // Stops a second dialog from stacking on top when resume happens again while the guide is
        // still open.
        if (passwordSetupGuide != null && passwordSetupGuide.isShowing()) {
            return;
        }

        Dialog dialog = new Dialog(requireContext());
        View content = LayoutInflater.from(requireContext()).inflate(
                R.layout.dialog_password_setup_hint, null, false);
        dialog.setContentView(content);
        dialog.setCanceledOnTouchOutside(true);
        // The primary action marks the guide handled, closes it, and opens ChangePasswordActivity
        // with first_password_setup set to true.
        content.findViewById(R.id.passwordHintAction).setOnClickListener(v -> {
            DeviceAuthManager.markPasswordSetupGuideHandled();
            dialog.dismiss();
            startActivity(new Intent(requireContext(), ChangePasswordActivity.class)
                    .putExtra("first_password_setup", true));
        });
        content.findViewById(R.id.passwordHintLater).setOnClickListener(v -> dialog.dismiss());
        // Every dismissal marks the guide handled and clears the field: the Later button, a tap
        // outside, or the back key. So the guide is offered at most until the user closes it once.
        dialog.setOnDismissListener(d -> {
            DeviceAuthManager.markPasswordSetupGuideHandled();
            passwordSetupGuide = null;
        });

        // Transparent background, with a light 0.18 dim behind the dialog. This is set before
        // show().
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.18f;
            window.setAttributes(params);
        }
        passwordSetupGuide = dialog;
        dialog.show();
        // The size is set after show(). Width is capped at 352dp and at screen width minus 48dp.
        // Example: if dp2px(48) is 144 and dp2px(352) is 1056 on a 1080-pixel-wide screen, then
        // maxWidth is 936 and the width is min(1056, 936) = 936.
        if (window != null) {
            int sidePadding = Common.dp2px(48);
            int maxWidth = getResources().getDisplayMetrics().widthPixels - sidePadding;
            int width = Math.min(Common.dp2px(352), maxWidth);
            window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Reads the language_sp preference. Empty means follow the system; the Locale.CHINA language
     * code shows Chinese; any other stored value shows English.
     */
    private void refreshLanguage() {
        String lang =
                SharedPreferencesUtil.get(BaseApp.inst()).getString("language_sp");
        if (TextUtils.isEmpty(lang)) {
            view.languageValue.setText(io.openim.android.ouicore.R.string.with_system);
        } else if (Locale.CHINA.getLanguage().equals(lang)) {
            view.languageValue.setText(io.openim.android.ouicore.R.string.chinese);
        } else {
            view.languageValue.setText(io.openim.android.ouicore.R.string.english);
        }
    }

    /**
     * Hides the tools row and its divider unless capabilities exist and include the
     * auto_reply.manage scope. The view null check covers repository callbacks that arrive when
     * there is no binding.
     */
    private void renderCustomerServiceEntry(CustomerServiceRepository.Capabilities capabilities) {
        if (view == null) {
            return;
        }
        boolean visible = capabilities != null
                && capabilities.hasScope("auto_reply.manage");
        view.customerServiceTools.setVisibility(visible ? View.VISIBLE : View.GONE);
        view.customerServiceDivider.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Accepts null info. A missing nickname or avatar falls back to the login certificate's
     * values. The user ID line is only updated while a certificate exists. The badge shows only
     * when the ex string parses into badge data.
     */
    private void bindProfile(UserInfo info) {
        String nickname = info == null ? null : info.getNickname();
        String faceURL = info == null ? null : info.getFaceURL();
        String ex = info == null ? null : info.getEx();
        if (TextUtils.isEmpty(nickname) && BaseApp.inst().loginCertificate != null) {
            nickname = BaseApp.inst().loginCertificate.nickname;
        }
        if (TextUtils.isEmpty(faceURL) && BaseApp.inst().loginCertificate != null) {
            faceURL = BaseApp.inst().loginCertificate.faceURL;
        }
        view.avatar.setCircle(true);
        // The nickname is passed along with the URL, presumably so the avatar widget can draw
        // something when faceURL is empty.
        view.avatar.load(faceURL, nickname);
        view.name.setText(TextUtils.isEmpty(nickname) ? "" : nickname);
        if (BaseApp.inst().loginCertificate != null) {
            view.userIdLy.setText(getString(R.string.profile_user_id, UserExUtil.publicUserID(ex,
                    BaseApp.inst().loginCertificate.userID)));
        }
        UserExUtil.OfficialBadgeData data = UserExUtil.parseOfficialBadge(ex);
        if (data == null) {
            view.profileBadge.setVisibility(View.GONE);
        } else {
            view.profileBadge.setVisibility(View.VISIBLE);
            view.profileBadge.setText(data.profileText);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from Obs only here, when the fragment itself is destroyed.
        Obs.inst().deleteObserver(this);
    }

    private void listener() {
        // Does nothing when the avatar has no preview source. Otherwise it installs a
        // PreviewMediaVM, gives it the media, and then starts PreviewMediaActivity.
        view.avatar.setOnClickListener(v -> {
            String source = view.avatar.getPreviewSource();
            if (TextUtils.isEmpty(source)) {
                return;
            }
            PreviewMediaVM vm = Easy.installVM(PreviewMediaVM.class);
            PreviewMediaVM.MediaData mediaData = new PreviewMediaVM.MediaData(source);
            mediaData.mediaUrl = source;
            vm.preview(mediaData);
            v.getContext().startActivity(new Intent(v.getContext(), PreviewMediaActivity.class));
        });
        view.profileCard.setOnClickListener(v ->
                startActivity(new Intent(getActivity(), PersonalInfoActivity.class)));
        view.qrAction.setOnClickListener(v ->
                new PersonalQrDialog(requireContext()).show());
        // forSupportFragment routes the scan result back to this fragment's onActivityResult. It
        // scans QR only, with no beep, using the portrait capture activity with orientation
        // locked.
        view.scanAction.setOnClickListener(v -> IntentIntegrator.forSupportFragment(this)
                .setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
                .setPrompt(getString(io.openim.android.ouicore.R.string.scan_qr_card))
                .setBeepEnabled(false)
                .setCaptureActivity(PortraitQrCaptureActivity.class)
                .setOrientationLocked(true)
                .initiateScan());
        view.accountSetting.setOnClickListener(v ->
                startActivity(new Intent(getActivity(), AccountSettingActivity.class)));
        view.deviceManagement.setOnClickListener(v ->
                startActivity(new Intent(getActivity(), DeviceManagementActivity.class)));
        view.accountSecurity.setOnClickListener(v ->
                startActivity(new Intent(getActivity(), AccountSecurityActivity.class)));
        view.languageSetting.setOnClickListener(v ->
                startActivity(new Intent(getActivity(), LanguageSettingActivity.class)));
        view.customerServiceTools.setOnClickListener(v ->
                startActivity(new Intent(getActivity(), CustomerServiceToolsActivity.class)));
        view.messageNotification.setOnClickListener(v ->
                startActivity(new Intent(getActivity(),
                        MessageNotificationSettingsActivity.class)));
        view.favoritesLy.setOnClickListener(v ->
                startActivity(new Intent(getActivity(), FavoriteActivity.class)));
        view.callHistoryLy.setOnClickListener(v ->
                startActivity(new Intent(getActivity(), CallHistoryActivity.class)));
        view.displaySetting.setOnClickListener(v ->
                startActivity(new Intent(getActivity(), DisplaySettingsActivity.class)));
        view.aboutLy.setOnClickListener(v ->
                startActivity(new Intent(getActivity(), AboutUsActivity.class)));
        view.feedbackLy.setOnClickListener(v ->
                startActivity(new Intent(getActivity(), UserFeedbackActivity.class)));
        // Copies the public user ID built from the profile ex and the certificate's userID. The ID
        // is an empty string when no certificate exists, and the toast is shown either way.
        view.userIdLy.setOnClickListener(v -> {
            String id = BaseApp.inst().loginCertificate == null
                    ? "" : BaseApp.inst().loginCertificate.userID;
            Common.copy(UserExUtil.publicUserID(user.info.val() == null
                    ? null : user.info.val().getEx(), id));
            toast(getString(io.openim.android.ouicore.R.string.copy_succ));
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for results that did not come from the scan, and those
        // go to super. Empty contents, as from a cancelled scan, are ignored.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        String contents = result.getContents();
        if (TextUtils.isEmpty(contents)) {
            return;
        }
        // Resolve the scanned content to a chat target.
        PersonalQrRepository.getInstance().resolve(contents, new PersonalQrRepository.Callback<PersonalQrRepository.ResolvedTarget>() {
            @Override
            public void onSuccess(PersonalQrRepository.ResolvedTarget data) {
                // The callback can arrive after the fragment is detached, when requireContext()
                // would throw, so it returns early.
                if (!isAdded()) {
                    return;
                }
                // Only a resolved target with a non-empty userID opens ChatActivity, passing that
                // ID as "Id". Any other success shows the invalid-QR notice.
                if (data != null && !TextUtils.isEmpty(data.userID)) {
                    ARouter.getInstance().build("/conversation/ChatActivity")
                            .withString("Id", data.userID)
                            .navigation();
                    return;
                }
                AppNotice.makeText(requireContext(), R.string.personal_qr_invalid, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(int code, String error) {
                if (!isAdded()) {
                    return;
                }
                // Shows the error text from the repository, or the generic invalid-QR message when
                // that text is empty.
                AppNotice.makeText(requireContext(),
                        TextUtils.isEmpty(error) ? getString(R.string.personal_qr_invalid) : error,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void update(Observable o, Object arg) {
        // The cast assumes every Obs broadcast carries an Obs.Message. Tag 10004 always rebinds
        // the profile. Tag 10010 rebinds only when the badge update is for the logged-in user.
        Obs.Message msg = (Obs.Message) arg;
        if (msg.tag == 10004) {
            bindProfile(user.info.val());
        }
        if (msg.tag == 10010
                && msg.object instanceof UserExUtil.OfficialBadgeUpdate) {
            UserExUtil.OfficialBadgeUpdate update = (UserExUtil.OfficialBadgeUpdate) msg.object;
            if (BaseApp.inst().loginCertificate != null
                    && TextUtils.equals(update.userID, BaseApp.inst().loginCertificate.userID)) {
                bindProfile(user.info.val());
            }
        }
    }
}
