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
 * View binding for activity_reset_password, the last step of password recovery (the new password). bind() throws when a view is missing rather than return a
 * binding with a null field.
 */
public final class ActivityResetPasswordBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView back;

    @NonNull
    public final EditText confirmPassword;

    @NonNull
    public final TextView description;

    @NonNull
    public final EditText newPassword;

    @NonNull
    public final TextView resetAction;

    @NonNull
    public final TextView summary;

    @NonNull
    public final TextView tips;

    @NonNull
    public final TextView title;

    private ActivityResetPasswordBinding(@NonNull LinearLayout rootView,
        @NonNull ImageView back,
        @NonNull EditText confirmPassword,
        @NonNull TextView description,
        @NonNull EditText newPassword,
        @NonNull TextView resetAction,
        @NonNull TextView summary,
        @NonNull TextView tips,
        @NonNull TextView title) {
        this.rootView = rootView;
        this.back = back;
        this.confirmPassword = confirmPassword;
        this.description = description;
        this.newPassword = newPassword;
        this.resetAction = resetAction;
        this.summary = summary;
        this.tips = tips;
        this.title = title;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityResetPasswordBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityResetPasswordBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_reset_password, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityResetPasswordBinding bind(@NonNull View rootView) {
        int id;
        missingId:
        {
            id = R.id.back;
            ImageView back = ViewBindings.findChildViewById(rootView, id);
            if (back == null) {break missingId;}

            id = R.id.confirmPassword;
            EditText confirmPassword = ViewBindings.findChildViewById(rootView, id);
            if (confirmPassword == null) {break missingId;}

            id = R.id.description;
            TextView description = ViewBindings.findChildViewById(rootView, id);
            if (description == null) {break missingId;}

            id = R.id.newPassword;
            EditText newPassword = ViewBindings.findChildViewById(rootView, id);
            if (newPassword == null) {break missingId;}

            id = R.id.resetAction;
            TextView resetAction = ViewBindings.findChildViewById(rootView, id);
            if (resetAction == null) {break missingId;}

            id = R.id.summary;
            TextView summary = ViewBindings.findChildViewById(rootView, id);
            if (summary == null) {break missingId;}

            id = R.id.tips;
            TextView tips = ViewBindings.findChildViewById(rootView, id);
            if (tips == null) {break missingId;}

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {break missingId;}

            return new ActivityResetPasswordBinding((LinearLayout) rootView, back, confirmPassword, description, newPassword, resetAction, summary, tips, title);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
