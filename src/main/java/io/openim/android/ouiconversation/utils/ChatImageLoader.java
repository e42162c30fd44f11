package io.openim.android.ouiconversation.utils;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import io.openim.android.ouiconversation.R;

/**
 * Loads a chat image into a preview ImageView with Glide. The thumbnail shows while the full
 * image loads; if the full image fails, the fallback (when given) is tried; if that fails too,
 * the state text asks for a tap to retry. The request is kept on the view so retry() can repeat
 * it and clear() can cancel it.
 */
public final class ChatImageLoader {

    private ChatImageLoader() {
    }

    private static final class Request {
        final TextView stateText;
        final String url;
        final String thumbnail;
        final String fallback;
        final RequestOptions options;
        boolean failed;

        Request(TextView stateText, String url, String thumbnail, String fallback, RequestOptions options) {
            this.stateText = stateText;
            this.url = url;
            this.thumbnail = thumbnail;
            this.fallback = fallback;
            this.options = options;
        }
    }

    /**
     * Starts loading url into imageView. stateText shows the loading and failure states and is
     * hidden once an image is shown; thumbnail and fallback may be null.
     */
    public static void load(@NonNull ImageView imageView, @Nullable TextView stateText,
                            @Nullable String url, @Nullable String thumbnail,
                            @Nullable String fallback, @Nullable RequestOptions options) {
        Request request = new Request(stateText, url, thumbnail, fallback,
                options == null ? new RequestOptions() : options);
        imageView.setTag(R.id.conv_chat_image_loader_request, request);
        start(imageView, request);
    }

    /**
     * Repeats the last load of imageView if it failed. Returns false when there was nothing to
     * retry (no load, or the image is already shown or loading).
     */
    public static boolean retry(@NonNull ImageView imageView) {
        Object tag = imageView.getTag(R.id.conv_chat_image_loader_request);
        if (!(tag instanceof Request) || !((Request) tag).failed) {
            return false;
        }
        start(imageView, (Request) tag);
        return true;
    }

    /** Cancels the load of imageView and forgets it. */
    public static void clear(@NonNull ImageView imageView) {
        Object tag = imageView.getTag(R.id.conv_chat_image_loader_request);
        imageView.setTag(R.id.conv_chat_image_loader_request, null);
        if (tag instanceof Request && ((Request) tag).stateText != null) {
            ((Request) tag).stateText.setVisibility(View.GONE);
        }
        try {
            Glide.with(imageView).clear(imageView);
        } catch (IllegalArgumentException ignored) {
            // The view's activity is already destroyed; Glide has released the request.
        }
    }

    private static void start(ImageView imageView, Request request) {
        request.failed = false;
        showState(request, R.string.conv_chat_image_loading);
        String source = TextUtils.isEmpty(request.url) ? request.thumbnail : request.url;
        if (TextUtils.isEmpty(source)) {
            fail(imageView, request);
            return;
        }
        RequestBuilder<Drawable> builder = Glide.with(imageView).load(source)
                .apply(request.options)
                .listener(listener(imageView, request));
        if (!TextUtils.isEmpty(request.thumbnail) && !request.thumbnail.equals(source)) {
            builder = builder.thumbnail(Glide.with(imageView).load(request.thumbnail)
                    .apply(request.options));
        }
        if (!TextUtils.isEmpty(request.fallback) && !request.fallback.equals(source)) {
            builder = builder.error(Glide.with(imageView).load(request.fallback)
                    .apply(request.options)
                    .listener(listener(imageView, request)));
        }
        builder.into(imageView);
    }

    private static RequestListener<Drawable> listener(ImageView imageView, Request request) {
        return new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                        @NonNull Target<Drawable> target, boolean isFirstResource) {
                // The error request reports its own outcome; only a failure with no fallback
                // left ends the load here.
                boolean fallbackPending = !TextUtils.isEmpty(request.fallback)
                        && !request.fallback.equals(model);
                if (!fallbackPending) {
                    fail(imageView, request);
                }
                return false;
            }

            @Override
            public boolean onResourceReady(@NonNull Drawable resource, @NonNull Object model,
                                           Target<Drawable> target, @NonNull DataSource dataSource,
                                           boolean isFirstResource) {
                if (request.stateText != null) {
                    request.stateText.setVisibility(View.GONE);
                }
                return false;
            }
        };
    }

    private static void fail(ImageView imageView, Request request) {
        // A newer load on the same view replaces this one; its state wins.
        if (imageView.getTag(R.id.conv_chat_image_loader_request) != request) {
            return;
        }
        request.failed = true;
        showState(request, R.string.conv_chat_image_failed);
    }

    private static void showState(Request request, int textRes) {
        if (request.stateText == null) {
            return;
        }
        request.stateText.setText(textRes);
        request.stateText.setVisibility(View.VISIBLE);
    }
}
