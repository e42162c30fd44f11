package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import io.openim.android.demo.R;

/** View binding of layout item_audit_recording. */
public final class ItemAuditRecordingBinding implements ViewBinding {
    @NonNull private final LinearLayout rootView;
    @NonNull public final TextView title;
    @NonNull public final TextView detail;
    @NonNull public final TextView status;
    @NonNull public final ProgressBar progress;
    @NonNull public final Button play;
    @NonNull public final Button download;

    private ItemAuditRecordingBinding(@NonNull LinearLayout rootView, @NonNull TextView title,
            @NonNull TextView detail, @NonNull TextView status, @NonNull ProgressBar progress,
            @NonNull Button play, @NonNull Button download) {
        this.rootView = rootView;
        this.title = title;
        this.detail = detail;
        this.status = status;
        this.progress = progress;
        this.play = play;
        this.download = download;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemAuditRecordingBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemAuditRecordingBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_audit_recording, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ItemAuditRecordingBinding bind(@NonNull View rootView) {
        return new ItemAuditRecordingBinding((LinearLayout) rootView,
                rootView.findViewById(R.id.title), rootView.findViewById(R.id.detail),
                rootView.findViewById(R.id.status), rootView.findViewById(R.id.progress),
                rootView.findViewById(R.id.play), rootView.findViewById(R.id.download));
    }
}
