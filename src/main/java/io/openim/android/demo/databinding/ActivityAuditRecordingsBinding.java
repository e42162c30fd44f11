package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import io.openim.android.demo.R;

/** View binding of layout activity_audit_recordings. */
public final class ActivityAuditRecordingsBinding implements ViewBinding {
    @NonNull private final LinearLayout rootView;
    @NonNull public final ImageView back;
    @NonNull public final TextView title;
    @NonNull public final RecyclerView list;
    @NonNull public final TextView empty;
    @NonNull public final ProgressBar loading;

    private ActivityAuditRecordingsBinding(@NonNull LinearLayout rootView, @NonNull ImageView back,
            @NonNull TextView title, @NonNull RecyclerView list, @NonNull TextView empty,
            @NonNull ProgressBar loading) {
        this.rootView = rootView;
        this.back = back;
        this.title = title;
        this.list = list;
        this.empty = empty;
        this.loading = loading;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityAuditRecordingsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityAuditRecordingsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_audit_recordings, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ActivityAuditRecordingsBinding bind(@NonNull View rootView) {
        return new ActivityAuditRecordingsBinding((LinearLayout) rootView,
                rootView.findViewById(R.id.back), rootView.findViewById(R.id.title),
                rootView.findViewById(R.id.list), rootView.findViewById(R.id.empty),
                rootView.findViewById(R.id.loading));
    }
}
