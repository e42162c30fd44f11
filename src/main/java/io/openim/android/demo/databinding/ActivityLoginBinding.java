package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.hbb20.CountryCodePicker;

import io.openim.android.demo.R;

/**
 * Typed view holder for R.layout.activity_login. The layout has no data variables, so the
 * binding looks its views up by id itself and needs no entry in DataBinderMapperImpl.
 */
public class ActivityLoginBinding extends ViewDataBinding {

  @NonNull
  public final ImageView accountIcon;

  @NonNull
  public final CheckBox agreementCheck;

  @NonNull
  public final TextView agreementEntry;

  @NonNull
  public final ImageView clearCode;

  @NonNull
  public final ImageView clearPassword;

  @NonNull
  public final ImageView clearPhone;

  @NonNull
  public final EditText codeInput;

  @NonNull
  public final LinearLayout codeInputGroup;

  @NonNull
  public final CountryCodePicker countryCode;

  @NonNull
  public final TextView firstLoginHint;

  @NonNull
  public final TextView forgotPassword;

  @NonNull
  public final TextView languageEntry;

  @NonNull
  public final ScrollView loginRoot;

  @NonNull
  public final EditText passwordInput;

  @NonNull
  public final LinearLayout passwordInputGroup;

  @NonNull
  public final CheckBox passwordToggle;

  @NonNull
  public final View phoneDivider;

  @NonNull
  public final EditText phoneInput;

  @NonNull
  public final LinearLayout phoneInputGroup;

  @NonNull
  public final TextView primaryAction;

  @NonNull
  public final TextView resendCode;

  @NonNull
  public final TextView tabOneClick;

  @NonNull
  public final TextView tabPassword;

  @NonNull
  public final TextView tabSms;

  protected ActivityLoginBinding(@Nullable Object _bindingComponent, @NonNull View root) {
    super(_bindingComponent, root, 0);
    this.accountIcon = root.findViewById(R.id.accountIcon);
    this.agreementCheck = root.findViewById(R.id.agreementCheck);
    this.agreementEntry = root.findViewById(R.id.agreementEntry);
    this.clearCode = root.findViewById(R.id.clearCode);
    this.clearPassword = root.findViewById(R.id.clearPassword);
    this.clearPhone = root.findViewById(R.id.clearPhone);
    this.codeInput = root.findViewById(R.id.codeInput);
    this.codeInputGroup = root.findViewById(R.id.codeInputGroup);
    this.countryCode = root.findViewById(R.id.countryCode);
    this.firstLoginHint = root.findViewById(R.id.firstLoginHint);
    this.forgotPassword = root.findViewById(R.id.forgotPassword);
    this.languageEntry = root.findViewById(R.id.languageEntry);
    this.loginRoot = root.findViewById(R.id.loginRoot);
    this.passwordInput = root.findViewById(R.id.passwordInput);
    this.passwordInputGroup = root.findViewById(R.id.passwordInputGroup);
    this.passwordToggle = root.findViewById(R.id.passwordToggle);
    this.phoneDivider = root.findViewById(R.id.phoneDivider);
    this.phoneInput = root.findViewById(R.id.phoneInput);
    this.phoneInputGroup = root.findViewById(R.id.phoneInputGroup);
    this.primaryAction = root.findViewById(R.id.primaryAction);
    this.resendCode = root.findViewById(R.id.resendCode);
    this.tabOneClick = root.findViewById(R.id.tabOneClick);
    this.tabPassword = root.findViewById(R.id.tabPassword);
    this.tabSms = root.findViewById(R.id.tabSms);
    setRootTag(root);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    View view = inflater.inflate(R.layout.activity_login, root, false);
    if (attachToRoot && root != null) root.addView(view);
    return bind(view);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View view) {
    return new ActivityLoginBinding(null, view);
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    return false;
  }

  @Override
  protected void executeBindings() {
  }

  @Override
  public boolean hasPendingBindings() {
    return false;
  }

  @Override
  public void invalidateAll() {
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }
}
