package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.demo.R;

/**
 * View binding for activity_account_setting, the account settings screen. bind() throws when a view is missing rather than return a
 * binding with a null field.
 */
public final class ActivityAccountSettingBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView back;

    @NonNull
    public final TextView discoveryPrivacy;

    @NonNull
    public final TextView myReports;

    @NonNull
    public final TextView title;

    private ActivityAccountSettingBinding(@NonNull LinearLayout rootView,
        @NonNull ImageView back,
        @NonNull TextView discoveryPrivacy,
        @NonNull TextView myReports,
        @NonNull TextView title) {
        this.rootView = rootView;
        this.back = back;
        this.discoveryPrivacy = discoveryPrivacy;
        this.myReports = myReports;
        this.title = title;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityAccountSettingBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityAccountSettingBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_account_setting, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityAccountSettingBinding bind(@NonNull View rootView) {
        int id;
        missingId:
        {
            id = R.id.back;
            ImageView back = ViewBindings.findChildViewById(rootView, id);
            if (back == null) {break missingId;}

            id = R.id.discoveryPrivacy;
            TextView discoveryPrivacy = ViewBindings.findChildViewById(rootView, id);
            if (discoveryPrivacy == null) {break missingId;}

            id = R.id.myReports;
            TextView myReports = ViewBindings.findChildViewById(rootView, id);
            if (myReports == null) {break missingId;}

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {break missingId;}

            return new ActivityAccountSettingBinding((LinearLayout) rootView, back, discoveryPrivacy, myReports, title);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
