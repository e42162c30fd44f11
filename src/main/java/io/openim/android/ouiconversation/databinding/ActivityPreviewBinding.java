package io.openim.android.ouiconversation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import io.openim.android.ouiconversation.R;

/**
 * View binding for the full-screen media preview (activity_preview): the pager, the black mask
 * behind it and the overlays (close, page index, dots, date and caption, save).
 */
public final class ActivityPreviewBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final View backgroundMask;

    @NonNull
    public final ImageView close;

    @NonNull
    public final TextView download;

    @NonNull
    public final LinearLayout guide;

    @NonNull
    public final TextView mediaMetaCaption;

    @NonNull
    public final LinearLayout mediaMetaContainer;

    @NonNull
    public final TextView mediaMetaDate;

    @NonNull
    public final TextView pageIndex;

    @NonNull
    public final ViewPager pager;

    private ActivityPreviewBinding(@NonNull FrameLayout rootView, @NonNull View backgroundMask,
        @NonNull ImageView close, @NonNull TextView download, @NonNull LinearLayout guide,
        @NonNull TextView mediaMetaCaption, @NonNull LinearLayout mediaMetaContainer,
        @NonNull TextView mediaMetaDate, @NonNull TextView pageIndex, @NonNull ViewPager pager) {
        this.rootView = rootView;
        this.backgroundMask = backgroundMask;
        this.close = close;
        this.download = download;
        this.guide = guide;
        this.mediaMetaCaption = mediaMetaCaption;
        this.mediaMetaContainer = mediaMetaContainer;
        this.mediaMetaDate = mediaMetaDate;
        this.pageIndex = pageIndex;
        this.pager = pager;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityPreviewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityPreviewBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_preview, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityPreviewBinding bind(@NonNull View rootView) {
        int id;
        missingId:
        {
            id = R.id.backgroundMask;
            View backgroundMask = ViewBindings.findChildViewById(rootView, id);
            if (backgroundMask == null) {break missingId;}

            id = R.id.close;
            ImageView close = ViewBindings.findChildViewById(rootView, id);
            if (close == null) {break missingId;}

            id = R.id.download;
            TextView download = ViewBindings.findChildViewById(rootView, id);
            if (download == null) {break missingId;}

            id = R.id.guide;
            LinearLayout guide = ViewBindings.findChildViewById(rootView, id);
            if (guide == null) {break missingId;}

            id = R.id.mediaMetaCaption;
            TextView mediaMetaCaption = ViewBindings.findChildViewById(rootView, id);
            if (mediaMetaCaption == null) {break missingId;}

            id = R.id.mediaMetaContainer;
            LinearLayout mediaMetaContainer = ViewBindings.findChildViewById(rootView, id);
            if (mediaMetaContainer == null) {break missingId;}

            id = R.id.mediaMetaDate;
            TextView mediaMetaDate = ViewBindings.findChildViewById(rootView, id);
            if (mediaMetaDate == null) {break missingId;}

            id = R.id.pageIndex;
            TextView pageIndex = ViewBindings.findChildViewById(rootView, id);
            if (pageIndex == null) {break missingId;}

            id = R.id.pager;
            ViewPager pager = ViewBindings.findChildViewById(rootView, id);
            if (pager == null) {break missingId;}

            return new ActivityPreviewBinding((FrameLayout) rootView, backgroundMask, close,
                download, guide, mediaMetaCaption, mediaMetaContainer, mediaMetaDate, pageIndex,
                pager);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
