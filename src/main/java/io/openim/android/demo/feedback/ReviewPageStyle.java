/*
 * Static helpers that build the review pages' views in code. dp turns density-independent sizes
 * into pixels, background makes rounded fills, and label is the base TextView that section, field,
 * paragraph and action all build on. insets switches an activity to edge-to-edge drawing and pads
 * one view by the bar, cutout and keyboard insets. section appends a white card to a parent and
 * returns it so callers can fill it with field rows or paragraphs. actionName maps action codes to
 * fixed display labels.
 */
package io.openim.android.demo.feedback;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

/** Shared compact chrome for customer-service review pages. */
public final class ReviewPageStyle {
    /**
     * ARGB colours that the helpers below use and that callers can also reference.
     */
    public static final int PAGE = 0xFFF5F6F8;
    public static final int INK = 0xFF111827;
    public static final int BLUE = 0xFF267CFF;
    public static final int MUTED = 0xFF818896;

    /**
     * The private constructor means the class is only a holder for static helpers.
     */
    private ReviewPageStyle() {
    }

    /**
     * Multiplies by the display density and rounds, so 16 at density 2.75 gives 44 px; a negative
     * value stays negative.
     */
    public static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The radius is in dp and converted here, so a radius of 15 at density 2 gives 30 px corners;
     * each call returns a new drawable, so callers do not share one instance.
     */
    public static GradientDrawable background(Context context, int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radius));
        return drawable;
    }

    /**
     * Clearing the translucent and no-limits flags and turning off decor fitting lets content draw
     * behind the bars, with the listener below deciding the padding instead of the window.
     */
    public static void insets(Activity activity, View view) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        activity.getWindow().setStatusBarColor(Color.WHITE);
        activity.getWindow().setNavigationBarColor(Color.WHITE);
        WindowCompat.getInsetsController(activity.getWindow(), view).setAppearanceLightStatusBars(true);
        WindowCompat.getInsetsController(activity.getWindow(), view).setAppearanceLightNavigationBars(true);
        // Replaces any padding already set on view with the combined system bar, cutout and
        // keyboard insets; returning CONSUMED keeps children from applying the same insets again.
        ViewCompat.setOnApplyWindowInsetsListener(view, (target, windowInsets) -> {
            Insets value = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());
            target.setPadding(value.left, value.top, value.right, value.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        // Asks for a new insets pass so the padding applies even if insets were dispatched before
        // the listener was attached.
        ViewCompat.requestApplyInsets(view);
    }

    /**
     * The card is added to parent before the heading; a null or empty title gives a card with no
     * heading. The card is returned so callers can add rows into it.
     */
    public static LinearLayout section(LinearLayout parent, String title) {
        Context context = parent.getContext();
        LinearLayout section = new LinearLayout(context);
        section.setOrientation(LinearLayout.VERTICAL);
        section.setPadding(dp(context, 16), dp(context, 14), dp(context, 16), dp(context, 14));
        section.setBackground(background(context, Color.WHITE, 15));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(context, 12);
        parent.addView(section, params);
        if (title != null && !title.isEmpty()) {
            TextView heading = label(context, title, 16, INK);
            heading.setTypeface(null, Typeface.BOLD);
            heading.setPadding(0, 0, 0, dp(context, 10));
            section.addView(heading);
        }
        return section;
    }

    /**
     * The size is in sp; line spacing adds 3 dp on top of the normal line height.
     */
    public static TextView label(Context context, String text, int sp, int color) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setLineSpacing(dp(context, 3), 1f);
        return view;
    }

    /**
     * A null or empty value adds nothing, so optional fields can be passed without checks. The
     * name column is fixed at 82 dp, and the value takes the remaining width through weight 1.
     */
    public static void field(LinearLayout parent, String name, String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        Context context = parent.getContext();
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.TOP);
        row.setPadding(0, dp(context, 7), 0, dp(context, 7));
        row.addView(label(context, name, 13, MUTED), new LinearLayout.LayoutParams(dp(context, 82),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView body = label(context, value, 14, INK);
        body.setTextIsSelectable(true);
        row.addView(body, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        parent.addView(row);
    }

    /**
     * Unlike field, null text still adds a view, which is empty and selectable.
     */
    public static void paragraph(LinearLayout parent, String text) {
        TextView view = label(parent.getContext(), text == null ? "" : text, 15, INK);
        view.setTextIsSelectable(true);
        parent.addView(view);
    }

    /** Full-width button; a null click leaves it dimmed and disabled. */
    public static TextView action(Context context, String text, boolean strong, Runnable click) {
        // Strong buttons get white text on a blue fill and others get blue text on a light fill;
        // the ripple is drawn over both.
        TextView button = label(context, text, 14, strong ? 0xFFFFFFFF : BLUE);
        button.setTypeface(null, Typeface.BOLD);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(context, 44));
        button.setPadding(dp(context, 14), dp(context, 10), dp(context, 14), dp(context, 10));
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22267CFF),
                background(context, strong ? BLUE : 0xFFEAF2FF, 12), null));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(context, 8);
        button.setLayoutParams(params);
        // Enabled state, alpha and focusability all follow whether click is null, so a null click
        // gives a dimmed control that takes no input.
        button.setEnabled(click != null);
        button.setAlpha(click != null ? 1f : .45f);
        button.setOnClickListener(view -> {
            if (click != null) {
                click.run();
            }
        });
        button.setFocusable(click != null);
        return button;
    }

    /**
     * A null code and an unknown code both fall to the default label, so the switch never throws
     * on null.
     */
    public static String actionName(String action) {
        switch (action == null ? "" : action) {
            case "claim":
                return "领取处理";
            case "reply":
                return "回复用户";
            case "release":
                return "释放处理";
            case "resolve":
                return "处理完成";
            case "takeover":
                return "接管处理";
            default:
                return "更新状态";
        }
    }
}
