package io.openim.android.ouicore.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.core.LogisticsCenter;
import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;

import io.openim.android.ouicore.R;
import io.openim.android.ouicore.base.BaseApp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class Common {
    /** Handler of the main thread. */
    public static final Handler UIHandler = new Handler(Looper.getMainLooper());

    /**
     * Set by smoothMoveToPosition when the target row was below the visible ones: the list first
     * scrolls it into view, and the scroll listener finishes the move to mToPosition once idle.
     */
    public static boolean mShouldScroll;
    public static int mToPosition;

    private static final long WAKE_UP_MS = 10_000L;

    /** dp to pixels with the display density, rounded to the nearest pixel. */
    public static int dp2px(float dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /** Lower-case hex MD5 of the UTF-8 bytes; null gives "". */
    public static String md5(String text) {
        if (text == null) return "";
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Puts plain text on the clipboard. */
    public static void copy(String text) {
        ClipboardManager clipboard = (ClipboardManager) BaseApp.inst()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) return;
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text == null ? "" : text));
    }

    /**
     * The completed postcard of an ARouter path (its destination class set), or null when no
     * route carries the path.
     */
    public static Postcard routeExist(String path) {
        if (TextUtils.isEmpty(path)) return null;
        try {
            Postcard postcard = ARouter.getInstance().build(path);
            LogisticsCenter.completion(postcard);
            return postcard;
        } catch (RuntimeException noRoute) {
            return null;
        }
    }

    /**
     * Scrolls the list so the row at position comes to the top. A row above the first visible one
     * and a visible row are reached at once; a row below the last visible one is first scrolled
     * into view, and the list's idle scroll listener calls this again (mShouldScroll).
     */
    public static void smoothMoveToPosition(RecyclerView recyclerView, int position) {
        if (recyclerView == null || recyclerView.getChildCount() == 0) return;
        int firstItem = recyclerView.getChildLayoutPosition(recyclerView.getChildAt(0));
        int lastItem = recyclerView.getChildLayoutPosition(
                recyclerView.getChildAt(recyclerView.getChildCount() - 1));
        if (position < firstItem) {
            recyclerView.smoothScrollToPosition(position);
        } else if (position <= lastItem) {
            int movePosition = position - firstItem;
            if (movePosition >= 0 && movePosition < recyclerView.getChildCount()) {
                int top = recyclerView.getChildAt(movePosition).getTop();
                recyclerView.smoothScrollBy(0, top);
            }
        } else {
            recyclerView.smoothScrollToPosition(position);
            mToPosition = position;
            mShouldScroll = true;
        }
    }

    public static void hideKeyboard(Context context, View view) {
        if (context == null || view == null) return;
        InputMethodManager manager =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** True for null, empty and text made only of whitespace (including full-width spaces). */
    public static boolean isBlank(CharSequence text) {
        if (text == null) return true;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) return false;
        }
        return true;
    }

    /**
     * Shows text in the view with every occurrence of keyword (ignoring case) in the theme colour.
     */
    public static void stringBindForegroundColorSpan(TextView view, String text, String keyword) {
        if (view == null) return;
        String content = text == null ? "" : text;
        if (TextUtils.isEmpty(keyword) || content.isEmpty()) {
            view.setText(content);
            return;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(content);
        String lowerContent = content.toLowerCase(Locale.ROOT);
        String lowerKeyword = keyword.toLowerCase(Locale.ROOT);
        int color = view.getContext().getColor(R.color.theme);
        int from = 0;
        int index;
        while ((index = lowerContent.indexOf(lowerKeyword, from)) >= 0) {
            builder.setSpan(new ForegroundColorSpan(color), index, index + keyword.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            from = index + keyword.length();
        }
        view.setText(builder);
    }

    /** Turns the screen on for a moment, as for an incoming call on a locked device. */
    @SuppressWarnings("deprecation")
    public static void wakeUp(Context context) {
        if (context == null) return;
        PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (manager == null || manager.isInteractive()) return;
        PowerManager.WakeLock wakeLock = manager.newWakeLock(
                PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.ON_AFTER_RELEASE, "openim:wakeUp");
        wakeLock.acquire(WAKE_UP_MS);
    }
}
