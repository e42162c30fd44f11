/*
 * Resolves a caller's display name and a 128x128 PNG avatar, then hands them to a callback at most
 * once. If a face URL is given, Glide loads it directly. Otherwise, with a caller ID, the OpenIM
 * user lookup supplies the nickname and face URL first. Any failure, a missing URL or the 900 ms
 * timer yields an avatar drawn from the name's first character. The done flag guards every path,
 * and the Runnable returned by load() cancels the work without ever invoking the callback.
 */
package io.openim.android.ouicalling;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.models.PublicUserInfo;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

final class VivoCallerProfile {
    static final class Profile {
        final String name;
        final String faceUrl;
        final byte[] image;

        Profile(String name, String faceUrl, byte[] image) {
            this.name = name;
            this.faceUrl = faceUrl;
            this.image = image;
        }
    }

    private final Consumer<Profile> callback;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * When this timer fires, finish(null) produces the initials avatar.
     */
    private final Runnable timeout = () -> finish(null);
    private String name;
    private String faceUrl;
    private CustomTarget<Bitmap> target;
    private boolean done;

    private VivoCallerProfile(String name, String faceUrl, Consumer<Profile> callback) {
        // An empty name is replaced by a fixed default, so initials() always has a first code
        // point to draw.
        this.name = TextUtils.isEmpty(name) ? "聊往" : name;
        this.faceUrl = faceUrl;
        this.callback = callback;
    }

    static Runnable load(String caller, String name, String faceUrl, Consumer<Profile> callback) {
        VivoCallerProfile loader = new VivoCallerProfile(name, faceUrl, callback);
        // The 900 ms budget covers the whole lookup; the Glide request's own 800 ms timeout sits
        // inside it.
        loader.main.postDelayed(loader.timeout, 900L);
        if (!TextUtils.isEmpty(faceUrl)) {
            loader.loadImage();
        } else if (!TextUtils.isEmpty(caller)) {
            try {
                OpenIMClient.getInstance().userInfoManager.getUsersInfo(new OnBase<List<PublicUserInfo>>() {
                    @Override public void onError(int code, String message) {
                        loader.main.post(() -> loader.finish(null));
                    }

                    @Override public void onSuccess(List<PublicUserInfo> users) {
                        loader.main.post(() -> {
                            // A response arriving after the timeout or a cancel is ignored.
                            if (loader.done) return;
                            // The caller's own entry is matched by ID. If none matches, the
                            // original name and URL stay, and an empty URL falls back to initials
                            // in loadImage(). A matched user's face URL replaces the old one even
                            // when empty.
                            if (users != null) for (PublicUserInfo user : users) {
                                if (!caller.equals(user.getUserID())) continue;
                                if (!TextUtils.isEmpty(user.getNickname())) loader.name = user.getNickname();
                                loader.faceUrl = user.getFaceURL();
                                break;
                            }
                            loader.loadImage();
                        });
                    }
                }, Collections.singletonList(caller));
            } catch (RuntimeException ignored) {
                // A runtime exception from the SDK call falls back to the initials avatar straight
                // away on the calling thread.
                loader.finish(null);
            }
        } else {
            loader.finish(null);
        }
        return loader::cancel;
    }

    private void loadImage() {
        if (done) return;
        if (TextUtils.isEmpty(faceUrl)) {
            finish(null);
            return;
        }
        // The target is kept in a field so cancel() can clear the Glide request later.
        target = new CustomTarget<Bitmap>(128, 128) {
            @Override public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) { finish(bitmap); }
            @Override public void onLoadFailed(Drawable error) { finish(null); }
            @Override public void onLoadCleared(@Nullable Drawable placeholder) {}
        };
        try {
            Glide.with(BaseApp.inst()).asBitmap().load(faceUrl).timeout(800).override(128, 128)
                    .centerCrop().into(target);
        } catch (RuntimeException ignored) {
            finish(null);
        }
    }

    private void finish(@Nullable Bitmap bitmap) {
        if (done) return;
        // The image is encoded before cancel() sets done, and the callback runs last. Any
        // re-entrant finish during the callback is therefore ignored.
        byte[] image = encode(bitmap != null ? bitmap : initials(name));
        cancel();
        callback.accept(new Profile(name, faceUrl, image));
    }

    private void cancel() {
        done = true;
        main.removeCallbacks(timeout);
        CustomTarget<Bitmap> current = target;
        target = null;
        if (current != null) {
            // The clear is posted rather than run inline, so it runs on the main thread after any
            // Glide callback that triggered finish has returned.
            main.post(() -> Glide.with(BaseApp.inst()).clear(current));
        }
    }

    static byte[] encode(Bitmap source) {
        // Any source is rescaled to 128x128; PNG is lossless, so the quality value of 100 has no
        // effect.
        Bitmap image = Bitmap.createScaledBitmap(source, 128, 128, true);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, output);
        return output.toByteArray();
    }

    private static Bitmap initials(String name) {
        Bitmap bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(79, 111, 215));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(58);
        paint.setTextAlign(Paint.Align.CENTER);
        // Taking one code point rather than one char keeps a surrogate-pair character whole; for
        // "Ann" the text is "A".
        String text = name.substring(0, name.offsetByCodePoints(0, 1));
        // ascent is negative, so subtracting the midpoint of ascent and descent puts the glyph's
        // visual centre on y = 64.
        canvas.drawText(text, 64, 64 - (paint.ascent() + paint.descent()) / 2, paint);
        return bitmap;
    }
}
