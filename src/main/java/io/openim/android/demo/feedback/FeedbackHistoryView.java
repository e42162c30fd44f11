/*
 * Builds a vertical list of feedback tickets or appeals in code: a sideways-scrolling row of
 * status filter tabs, one card per ticket JSON object, and then an empty-state message, a
 * load-more link or an end marker. Everything is built once in the constructor from the given
 * counts, tickets and selected status, so showing new data means building a new view. The busy
 * flag is captured at construction and checked when enabling views and again inside each click
 * listener, so taps made while busy never reach the callbacks. Kind decides which ticket fields,
 * titles and icons a card uses. The nested Glyph view draws the small vector icons on a 24-unit
 * grid.
 */
package io.openim.android.demo.feedback;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson2.JSONObject;

import io.openim.android.demo.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

/** History list for feedback tickets and appeals. */
public final class FeedbackHistoryView extends LinearLayout {
    /**
     * HISTORY cards show the ticket's category name as title and its category icon. The two review
     * kinds show the submitter ID as title, the category as subtitle and a person icon.
     * APPEAL_REVIEW also reads the explanation field and uses its own fallback category name.
     */
    public enum Kind {HISTORY, FEEDBACK_REVIEW, APPEAL_REVIEW}

    /**
     * MUTED is the fixed grey for the end marker and for unknown statuses; most other text takes
     * its colors from resources through ink() and muted().
     */
    private static final int INK = 0xFF111827, MUTED = 0xFF818896, BLUE = 0xFF267CFF;
    /**
     * Fixed for the life of the view; when true, cards and tabs are disabled and listeners ignore
     * taps.
     */
    private final boolean busy;
    private final Kind kind;

    /**
     * Package-private shortcut that builds the HISTORY variant.
     */
    FeedbackHistoryView(Context c, JSONObject counts, List<JSONObject> tickets, String selected,
                        boolean busy, boolean hasMore, Consumer<String> selectCallback,
                        Consumer<JSONObject> openCallback, Runnable loadMoreCallback) {
        this(c, counts, tickets, selected, busy, hasMore, selectCallback, openCallback,
                loadMoreCallback, Kind.HISTORY);
    }

    /**
     * tickets must be non-null, and selected must be non-null whenever the empty-state message is
     * built, since isEmpty is called on it. counts may be null, in which case the tabs show no
     * numbers.
     */
    public FeedbackHistoryView(Context c, JSONObject counts, List<JSONObject> tickets, String selected,
                               boolean busy, boolean hasMore, Consumer<String> selectCallback,
                               Consumer<JSONObject> openCallback, Runnable loadMoreCallback, Kind kind) {
        super(c);
        this.busy = busy;
        this.kind = kind;
        setOrientation(VERTICAL);
        LinearLayout tabs = row();
        // The empty string stands for the all-statuses tab, which never gets a count. The other
        // tabs append a space and the count when counts has that key; for example, pending with 3
        // gives the status label followed by " 3".
        for (String status : new String[]{"", "pending", "processing", "resolved"}) {
            String count = counts != null && counts.containsKey(status) ? " " + counts.getIntValue(status) : "";
            String label = status.isEmpty() ? "全部" : UserFeedback.status(status) + count;
            // The tab whose status equals selected is drawn bold in BLUE on a light blue
            // background; the others use muted text on light grey.
            TextView tab = label(label, 13, status.equals(selected) ? BLUE : muted(), status.equals(selected));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(dp(10), dp(10), dp(10), dp(10));
            // Tapping a tab only reports its status string, empty for all, to selectCallback; the
            // highlighting changes only when a new view is built with a new selected value.
            clickable(tab, status.equals(selected) ? 0xFFEAF2FF : 0xFFF6F7F9, 10, () -> selectCallback.accept(status));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.rightMargin = dp(7);
            tabs.addView(tab, params);
        }
        // The scroller lets the four tabs scroll sideways when the row is wider than the screen.
        HorizontalScrollView scroller = new HorizontalScrollView(c);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.addView(tabs);
        addView(scroller);
        // Each card is added at full width with a 10 dp gap above it, in list order.
        for (JSONObject ticket : tickets) spaced(this, ticket(ticket, openCallback), 10);
        String activity = kind == Kind.APPEAL_REVIEW ? "申诉" : "反馈";
        // The empty message is suppressed while busy, so a list that is still loading does not
        // claim to be empty. With a status selected, the message names that status.
        if (tickets.isEmpty() && !busy) {
            TextView empty = label(selected.isEmpty() ? "暂无" + activity
                    : "暂无" + UserFeedback.status(selected) + "的" + activity, 14, muted(), false);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, dp(40), 0, dp(40));
            addView(empty);
        }
        // The load-more link shows whenever hasMore is set, even while busy, but its clicks are
        // ignored then. The end marker appears only when hasMore is false, at least one ticket
        // exists and no load is running.
        if (hasMore) {
            TextView more = label("加载更多", 14, BLUE, false);
            more.setGravity(Gravity.CENTER);
            more.setPadding(0, dp(16), 0, dp(16));
            more.setOnClickListener(v -> {
                if (!busy) loadMoreCallback.run();
            });
            addView(more);
        } else if (!tickets.isEmpty() && !busy) {
            TextView end = label("没有更多了", 13, MUTED, false);
            end.setGravity(Gravity.CENTER);
            end.setPadding(0, dp(18), 0, dp(18));
            addView(end);
        }
    }

    /**
     * Builds one card: a header row with icon badge, title, subtitle and colored status chip, then
     * a two-line body excerpt, then a footer with the processor caption, creation time and a
     * chevron. Tapping the card passes the whole ticket object to the callback unless busy.
     */
    private View ticket(JSONObject t, Consumer<JSONObject> callback) {
        String category = t.getString("category"), status = t.getString("status");
        // Starts with a fallback name for the kind, then replaces it with the CATEGORY_NAMES entry
        // at the index where CATEGORIES matches the ticket's category. Unknown or missing
        // categories keep the fallback.
        String categoryName = kind == Kind.APPEAL_REVIEW ? "账号封禁申诉" : "其他问题";
        for (int i = 0; i < UserFeedback.CATEGORIES.length; i++)
            if (UserFeedback.CATEGORIES[i].equals(category)) categoryName = UserFeedback.CATEGORY_NAMES[i];
        LinearLayout card = column();
        card.setPadding(dp(13), dp(13), dp(13), dp(13));
        card.setBackgroundResource(R.drawable.bg_audit_item);
        // Disabling the card and checking busy again inside the listener both stop a ticket from
        // opening during a load.
        card.setEnabled(!busy);
        card.setOnClickListener(v -> {
            if (!busy) callback.accept(t);
        });
        LinearLayout top = row();
        top.setGravity(Gravity.CENTER_VERTICAL);
        card.addView(top);
        FrameLayout badge = new FrameLayout(getContext());
        badge.setBackground(rounded(0xFFEAF2FF, 23, 0));
        // Review lists show the person icon whatever the category. HISTORY passes the raw
        // category, and a null category is drawn as the default document icon.
        Glyph g = new Glyph(getContext(), kind == Kind.HISTORY ? category : "person", BLUE);
        badge.addView(g, new FrameLayout.LayoutParams(dp(23), dp(23), Gravity.CENTER));
        top.addView(badge, new LinearLayout.LayoutParams(dp(42), dp(42)));
        LinearLayout mid = column();
        // Zero width with weight 1 gives the title column whatever space the badge and status chip
        // leave, so long titles ellipsize instead of pushing the chip off the card.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.leftMargin = dp(9);
        lp.rightMargin = dp(8);
        top.addView(mid, lp);
        TextView title = label(kind == Kind.HISTORY ? categoryName
                : "ID：" + Objects.toString(t.getString("userID"), ""), 14, ink(), true);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        mid.addView(title);
        TextView sub = label(kind == Kind.HISTORY ? "我的反馈" : categoryName, 11, muted(), false);
        sub.setMaxLines(1);
        sub.setEllipsize(TextUtils.TruncateAt.END);
        spaced(mid, sub, 4);
        TextView badgeText = label(UserFeedback.status(status), 11, statusColor(status), false);
        badgeText.setPadding(dp(8), dp(4), dp(8), dp(4));
        // The chip background is the status color blended toward white at 12%; see tint.
        badgeText.setBackground(rounded(tint(statusColor(status), .12f), 10, 0));
        top.addView(badgeText);
        TextView bodyText = label(t.getString(kind == Kind.APPEAL_REVIEW ? "explanation" : "description"),
                13, ink(), false);
        // Shows up to two lines of the description, or of the explanation for appeals, and the
        // minimum height keeps short texts at the same box size.
        bodyText.setMaxLines(2);
        bodyText.setEllipsize(TextUtils.TruncateAt.END);
        bodyText.setGravity(Gravity.CENTER_VERTICAL);
        bodyText.setMinHeight(dp(42));
        bodyText.setPadding(dp(12), dp(8), dp(12), dp(8));
        bodyText.setBackgroundResource(R.drawable.bg_audit_search);
        spaced(card, bodyText, 11);
        LinearLayout bottom = row();
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        // Appeal reviews read processorUserID. The other kinds prefer processorName and fall back
        // to processorUserID when the name is missing or empty.
        String processor = t.getString(kind == Kind.APPEAL_REVIEW ? "processorUserID" : "processorName");
        if (processor == null || processor.isEmpty()) processor = t.getString("processorUserID");
        // With no processor, a pending ticket gets a waiting caption and any other status gets an
        // empty caption.
        String caption = processor != null && !processor.isEmpty() ? "处理人：" + processor
                : "pending".equals(status) ? "等待受理" : "";
        TextView processorText = label(caption, 11, muted(), false);
        processorText.setMaxLines(1);
        processorText.setEllipsize(TextUtils.TruncateAt.END);
        bottom.addView(processorText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // createdAt is read as epoch milliseconds and formatted in the device's default locale and
        // time zone. A missing or zero value leaves the time blank instead of printing the epoch.
        String date = t.getLongValue("createdAt") > 0 ? new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
                .format(new Date(t.getLongValue("createdAt"))) : "";
        TextView timeText = label(date, 11, muted(), false);
        timeText.setPadding(dp(8), 0, 0, 0);
        bottom.addView(timeText);
        bottom.addView(new Glyph(getContext(), "chevron", muted()),
                new LinearLayout.LayoutParams(dp(16), dp(16)));
        spaced(card, bottom, 9);
        return card;
    }

    /**
     * Reads the color from resources on each call, so it follows the current theme.
     */
    private int ink() {
        return getContext().getColor(R.color.brand_primary_text);
    }

    private int muted() {
        return getContext().getColor(R.color.brand_secondary_text);
    }

    private LinearLayout column() {
        LinearLayout v = new LinearLayout(getContext());
        v.setOrientation(VERTICAL);
        return v;
    }

    private LinearLayout row() {
        LinearLayout v = new LinearLayout(getContext());
        v.setOrientation(HORIZONTAL);
        return v;
    }

    /**
     * A null string becomes empty text. Font padding is turned off so that the dp paddings set by
     * callers alone decide the spacing.
     */
    private TextView label(String s, int sp, int color, boolean bold) {
        TextView v = new TextView(getContext());
        v.setText(s == null ? "" : s);
        v.setTextSize(sp);
        v.setTextColor(color);
        v.setIncludeFontPadding(false);
        if (bold) v.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return v;
    }

    /**
     * Adds v at full width with a top margin in dp; cards and rows get their vertical gaps this
     * way.
     */
    private void spaced(LinearLayout parent, View v, int top) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(top);
        parent.addView(v, lp);
    }

    /**
     * Converts dp to pixels and rounds; for example, 13 dp at density 2.75 is 35.75, rounded to 36
     * px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Radius is in dp. stroke is a color: a non-zero value adds a 1 dp border in that color, and 0
     * means no border.
     */
    private GradientDrawable rounded(int color, int radius, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(radius));
        if (stroke != 0) d.setStroke(dp(1), stroke);
        return d;
    }

    /**
     * Sets a ripple in BLUE's RGB at low alpha over a rounded background. A null action or the
     * busy state disables the view, and the listener checks both again before running the action.
     */
    private void clickable(View v, int color, int radius, Runnable action) {
        v.setBackground(new RippleDrawable(ColorStateList.valueOf(0x20267CFF),
                rounded(color, radius, 0), null));
        v.setEnabled(!busy && action != null);
        v.setOnClickListener(view -> {
            if (!busy && action != null) action.run();
        });
    }

    /**
     * Blends the color toward white by alpha and keeps it fully opaque: each channel becomes 255 +
     * (channel - 255) * alpha. For the resolved green 0x24AD7A at 0.12, red 36 becomes 228.72,
     * rounded to 229; green 173 becomes 245; blue 122 becomes 239.
     */
    private static int tint(int color, float alpha) {
        return Color.rgb(Math.round((Color.red(color) - 255) * alpha + 255f),
                Math.round((Color.green(color) - 255) * alpha + 255f),
                Math.round((Color.blue(color) - 255) * alpha + 255f));
    }

    /**
     * Maps the three known statuses to orange, green and BLUE; anything else, including null, gets
     * MUTED.
     */
    private static int statusColor(String status) {
        return "pending".equals(status) ? 0xFFFFA51E :
                "resolved".equals(status) ? 0xFF24AD7A :
                        "processing".equals(status) ? BLUE : MUTED;
    }

    /**
     * Draws one icon chosen by kind on a 24 by 24 coordinate grid scaled to the view's size, using
     * 2-unit round-capped strokes. The view is marked not important for accessibility.
     */
    static class Glyph extends View {
        private final String kind;
        private final int color;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        Glyph(Context c, String kind, int color) {
            super(c);
            // A null kind is replaced because a switch on a null string would throw. "other" has
            // no case of its own and falls to the default document icon.
            this.kind = kind == null ? "other" : kind;
            this.color = color;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas c) {
            super.onDraw(c);
            c.save();
            // Scaling puts all coordinates below in grid units, so the 23 dp badge icon and the 16
            // dp chevron use the same numbers; the stroke width scales with them.
            c.scale(getWidth() / 24f, getHeight() / 24f);
            // The shared Paint is reset on every draw because the call and resolved cases change
            // its style and color.
            p.setColor(color);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(2f);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
            Path path = new Path();
            switch (kind) {
                case "login":
                    c.drawArc(2, 5, 22, 22, 220, 100, false, p);
                    c.drawArc(6, 10, 18, 23, 220, 100, false, p);
                    c.drawPoint(12, 19, p);
                    break;
                case "message":
                    c.drawRoundRect(3, 3, 21, 18, 4, 4, p);
                    path.moveTo(6, 18);
                    path.lineTo(6, 22);
                    path.lineTo(11, 18);
                    c.drawPath(path, p);
                    break;
                case "call":
                    path.moveTo(7, 3);
                    path.cubicTo(0, 4, 3, 12, 9, 18);
                    path.cubicTo(15, 23, 21, 22, 21, 17);
                    path.lineTo(16, 14);
                    path.lineTo(13, 16);
                    path.quadTo(8, 13, 8, 10);
                    path.lineTo(10, 8);
                    path.close();
                    p.setStyle(Paint.Style.FILL);
                    c.drawPath(path, p);
                    break;
                case "media":
                    c.drawRoundRect(3, 3, 21, 21, 3, 3, p);
                    c.drawCircle(8, 8, 1, p);
                    path.moveTo(4, 19);
                    path.lineTo(10, 12);
                    path.lineTo(14, 16);
                    path.lineTo(17, 12);
                    path.lineTo(21, 19);
                    c.drawPath(path, p);
                    break;
                case "person":
                    c.drawCircle(12, 7, 4, p);
                    path.moveTo(4, 22);
                    path.lineTo(4, 19);
                    path.cubicTo(4, 12, 20, 12, 20, 19);
                    path.lineTo(20, 22);
                    c.drawPath(path, p);
                    break;
                case "pending":
                    c.drawCircle(12, 12, 9, p);
                    path.moveTo(12, 6);
                    path.lineTo(12, 12);
                    path.lineTo(16, 12);
                    c.drawPath(path, p);
                    break;
                case "resolved":
                    // Draws a filled disc with a white check stroked over it.
                    p.setStyle(Paint.Style.FILL);
                    c.drawCircle(12, 12, 10, p);
                    p.setColor(Color.WHITE);
                    p.setStyle(Paint.Style.STROKE);
                    path.moveTo(7, 12);
                    path.lineTo(10, 15);
                    path.lineTo(17, 8);
                    c.drawPath(path, p);
                    break;
                case "processing":
                    c.drawCircle(12, 12, 6, p);
                    // Draws eight short ticks 45 degrees apart, rotated about the center; each
                    // rotation is undone by restore, so rotations do not add up.
                    for (int i = 0; i < 8; i++) {
                        c.save();
                        c.rotate(i * 45, 12, 12);
                        c.drawLine(12, 2, 12, 5, p);
                        c.restore();
                    }
                    c.drawCircle(12, 12, 2, p);
                    break;
                case "chevron":
                    path.moveTo(9, 5);
                    path.lineTo(16, 12);
                    path.lineTo(9, 19);
                    c.drawPath(path, p);
                    break;
                case "back":
                    path.moveTo(15, 3);
                    path.lineTo(6, 12);
                    path.lineTo(15, 21);
                    c.drawPath(path, p);
                    break;
                case "edit":
                    path.moveTo(4, 16);
                    path.lineTo(16, 4);
                    path.lineTo(20, 8);
                    path.lineTo(8, 20);
                    path.lineTo(3, 21);
                    path.close();
                    c.drawPath(path, p);
                    c.drawLine(11, 21, 22, 21, p);
                    break;
                // Covers null, "other" and any kind with no case of its own.
                default:
                    c.drawRoundRect(4, 2, 20, 22, 3, 3, p);
                    c.drawLine(8, 8, 16, 8, p);
                    c.drawLine(8, 12, 16, 12, p);
                    c.drawLine(8, 16, 13, 16, p);
                    break;
            }
            c.restore();
        }
    }
}
