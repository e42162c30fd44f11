package io.openim.android.demo.ui.login;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

/**
 * Views built in code for the ban notice and the account-appeal screens, so those screens need
 * no layout resources. Sizes are in dp, text sizes in sp, colours are ARGB.
 */
public final class AccountBanViews {
    private static final int ACCENT = 0xFF1677FF;
    private static final int SECONDARY = 0xFF7C8498;

    private AccountBanViews() {
    }

    public static int dp(Context context, float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }

    /** A vertical LinearLayout with the same padding on every side. */
    public static LinearLayout column(Context context, int paddingDp) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(context, paddingDp);
        column.setPadding(padding, padding, padding, padding);
        return column;
    }

    public static TextView text(Context context, CharSequence value, float sizeSp, int color, boolean bold) {
        TextView text = new TextView(context);
        text.setText(value == null ? "" : value);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        text.setTextColor(color);
        text.setLineSpacing(0, 1.15f);
        if (bold) text.setTypeface(Typeface.DEFAULT_BOLD);
        return text;
    }

    /**
     * A tappable label: primary actions are filled with the accent colour, the others are plain
     * accent-coloured text. A null listener shows the action disabled.
     */
    public static TextView action(Context context, CharSequence label, boolean primary, View.OnClickListener listener) {
        TextView action = text(context, label, primary ? 16 : 15, primary ? 0xFFFFFFFF : ACCENT, primary);
        action.setGravity(Gravity.CENTER);
        action.setMinHeight(dp(context, primary ? 48 : 40));
        action.setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8));
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(context, primary ? 24 : 8));
        if (primary) {
            background.setColor(ACCENT);
        } else {
            background.setColor(0x00000000);
        }
        action.setBackground(background);
        action.setClickable(listener != null);
        action.setEnabled(listener != null);
        action.setAlpha(listener != null ? 1f : 0.45f);
        action.setOnClickListener(listener);
        return action;
    }

    /** A rounded vertical card; the highlighted one has a light accent tint. */
    public static LinearLayout card(Context context, boolean highlighted) {
        LinearLayout card = column(context, 16);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(context, 12));
        background.setColor(highlighted ? 0xFFEFF5FF : 0xFFFFFFFF);
        background.setStroke(dp(context, 1), highlighted ? 0xFFCFE0FF : 0xFFE5E7EB);
        card.setBackground(background);
        return card;
    }

    /** Adds an empty vertical space of the given height to the group. */
    public static void gap(ViewGroup group, int heightDp) {
        Space space = new Space(group.getContext());
        group.addView(space, new ViewGroup.LayoutParams(1, dp(group.getContext(), heightDp)));
    }

    /**
     * Adds a label / value line to the group: the label on the left in the secondary colour, the
     * value on the right in valueColor. A selectable value can be long-pressed and copied.
     */
    public static void row(LinearLayout group, String label, String value, int valueColor, boolean selectable) {
        Context context = group.getContext();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.TOP);
        row.setPadding(0, dp(context, 6), 0, dp(context, 6));
        TextView name = text(context, label, 14, SECONDARY, false);
        row.addView(name, new LinearLayout.LayoutParams(dp(context, 88), ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView content = text(context, value == null ? "" : value, 14, valueColor, false);
        content.setGravity(Gravity.END);
        content.setTextIsSelectable(selectable);
        row.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        group.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The account shown on the ban and appeal screens: the middle of a longer ID is masked, e.g.
     * "1234567890" becomes "123****890"; IDs of up to six characters are shown whole.
     */
    public static String account(String userID) {
        if (TextUtils.isEmpty(userID)) return "";
        String id = userID.trim();
        if (id.length() <= 6) return id;
        return id.substring(0, 3) + "****" + id.substring(id.length() - 3);
    }
}
