package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.demo.R;

/**
 * View binding for activity_verification_code, the second step of password recovery (the code). bind() throws when a view is missing rather than return a
 * binding with a null field.
 */
public final class ActivityVerificationCodeBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView back;

    @NonNull
    public final EditText codeInput;

    @NonNull
    public final TextView description;

    @NonNull
    public final TextView resendCode;

    @NonNull
    public final TextView submit;

    @NonNull
    public final TextView tips;

    @NonNull
    public final TextView title;

    private ActivityVerificationCodeBinding(@NonNull LinearLayout rootView,
        @NonNull ImageView back,
        @NonNull EditText codeInput,
        @NonNull TextView description,
        @NonNull TextView resendCode,
        @NonNull TextView submit,
        @NonNull TextView tips,
        @NonNull TextView title) {
        this.rootView = rootView;
        this.back = back;
        this.codeInput = codeInput;
        this.description = description;
        this.resendCode = resendCode;
        this.submit = submit;
        this.tips = tips;
        this.title = title;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityVerificationCodeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityVerificationCodeBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_verification_code, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityVerificationCodeBinding bind(@NonNull View rootView) {
        int id;
        missingId:
        {
            id = R.id.back;
            ImageView back = ViewBindings.findChildViewById(rootView, id);
            if (back == null) {break missingId;}

            id = R.id.codeInput;
            EditText codeInput = ViewBindings.findChildViewById(rootView, id);
            if (codeInput == null) {break missingId;}

            id = R.id.description;
            TextView description = ViewBindings.findChildViewById(rootView, id);
            if (description == null) {break missingId;}

            id = R.id.resendCode;
            TextView resendCode = ViewBindings.findChildViewById(rootView, id);
            if (resendCode == null) {break missingId;}

            id = R.id.submit;
            TextView submit = ViewBindings.findChildViewById(rootView, id);
            if (submit == null) {break missingId;}

            id = R.id.tips;
            TextView tips = ViewBindings.findChildViewById(rootView, id);
            if (tips == null) {break missingId;}

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {break missingId;}

            return new ActivityVerificationCodeBinding((LinearLayout) rootView, back, codeInput, description, resendCode, submit, tips, title);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
