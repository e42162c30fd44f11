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
 * View binding for activity_register, the first step of password recovery (the account that gets the code). bind() throws when a view is missing rather than return a
 * binding with a null field.
 */
public final class ActivityRegisterBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView back;

    @NonNull
    public final EditText countryCode;

    @NonNull
    public final TextView description;

    @NonNull
    public final EditText phoneInput;

    @NonNull
    public final TextView submit;

    @NonNull
    public final TextView tips;

    @NonNull
    public final TextView title;

    private ActivityRegisterBinding(@NonNull LinearLayout rootView,
        @NonNull ImageView back,
        @NonNull EditText countryCode,
        @NonNull TextView description,
        @NonNull EditText phoneInput,
        @NonNull TextView submit,
        @NonNull TextView tips,
        @NonNull TextView title) {
        this.rootView = rootView;
        this.back = back;
        this.countryCode = countryCode;
        this.description = description;
        this.phoneInput = phoneInput;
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
    public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_register, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityRegisterBinding bind(@NonNull View rootView) {
        int id;
        missingId:
        {
            id = R.id.back;
            ImageView back = ViewBindings.findChildViewById(rootView, id);
            if (back == null) {break missingId;}

            id = R.id.countryCode;
            EditText countryCode = ViewBindings.findChildViewById(rootView, id);
            if (countryCode == null) {break missingId;}

            id = R.id.description;
            TextView description = ViewBindings.findChildViewById(rootView, id);
            if (description == null) {break missingId;}

            id = R.id.phoneInput;
            EditText phoneInput = ViewBindings.findChildViewById(rootView, id);
            if (phoneInput == null) {break missingId;}

            id = R.id.submit;
            TextView submit = ViewBindings.findChildViewById(rootView, id);
            if (submit == null) {break missingId;}

            id = R.id.tips;
            TextView tips = ViewBindings.findChildViewById(rootView, id);
            if (tips == null) {break missingId;}

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {break missingId;}

            return new ActivityRegisterBinding((LinearLayout) rootView, back, countryCode, description, phoneInput, submit, tips, title);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
