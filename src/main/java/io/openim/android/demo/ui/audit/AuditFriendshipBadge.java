/*
 * Shows the audit relation indicators for one user pair as a small pill-shaped label. It reads
 * only the snapshot already held in AuditFriendshipController's shared cache and starts no
 * requests. bind sets the pair and draws from the cache. While the view is attached, a listener on
 * the controller redraws it whenever a change is reported for its pair. showSnapshot hides the
 * label when there is nothing to show; otherwise it builds the text, background and icon from the
 * relation's tone and the current theme.
 */
package io.openim.android.demo.ui.audit;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import io.openim.android.demo.R;
import io.openim.android.ouicore.entity.AuditFriendship;
import io.openim.android.ouicore.utils.ThemeManager;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/** UI 投影：显示缓存中的最新关系，不初始化 repository 或启动轮询。 */
public final class AuditFriendshipBadge extends AppCompatTextView {
    private String firstUserId = "";
    private String secondUserId = "";
    /**
     * Signature of the last drawn snapshot. It is reset to null whenever the badge is hidden, so
     * the next visible snapshot is always drawn in full.
     */
    private String rendered;
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            // Drawing is skipped while detached; onAttachedToWindow renders again anyway.
            if (!isAttachedToWindow()) return;
            render();
        }
    };
    private final Consumer<Set<List<String>>> changes = pairs -> {
        // Keys do not depend on argument order, so a change reported for (B, A) also matches a
        // badge bound to (A, B).
        if (pairs.contains(AuditFriendshipController.key(firstUserId, secondUserId))) {
            refresh.run();
        }
    };

    public AuditFriendshipBadge(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setTextSize(10);
        setSingleLine(true);
        setGravity(Gravity.CENTER);
        setMinHeight(0);
        setMinimumHeight(0);
        setMinWidth(0);
        setMinimumWidth(0);
        setEllipsize(TextUtils.TruncateAt.END);
        setIncludeFontPadding(false);
        setPadding(dp(7), dp(5), dp(7), dp(5));
        setCompoundDrawablePadding(dp(4));
        setVisibility(GONE);
    }

    /**
     * Converts dp to whole pixels by rounding; at density 2.75, 7dp is 19.25 and becomes 19 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Idempotent UI binder: row recycling may call it without implying another request. */
    public void bind(String firstUserId, String secondUserId) {
        this.firstUserId = firstUserId;
        this.secondUserId = secondUserId;
        render();
    }

    private void render() {
        showSnapshot(AuditFriendshipController.cached(firstUserId, secondUserId));
    }

    void showSnapshot(AuditFriendship relation) {
        if (relation == null || !relation.hasAuditIndicators()) {
            // Clearing the signature makes the next visible snapshot redraw, even if its facts
            // match the ones shown before hiding.
            rendered = null;
            setVisibility(GONE);
            setText(null);
            setContentDescription(null);
            setCompoundDrawablesRelative(null, null, null, null);
            setBackground(null);
            return;
        }
        setVisibility(VISIBLE);
        // isDark is a dynamic accessor. Include it in the signature so theme switches
        // update colors even when relation facts and text are unchanged.
        boolean dark = ThemeManager.isDark(getContext());
        String tone = relation.tone();
        String signature = dark + "|" + tone + "|" + relation.auditIndicators();
        // Skips rebuilding the drawables when theme, tone and text are all unchanged.
        if (signature.equals(rendered)) return;
        rendered = signature;
        // A tone outside the three named values, including null, falls through to the last light
        // and dark pair.
        int color = Color.parseColor("red".equals(tone)
            ? (dark ? "#FF7770" : "#D54545")
            : "orange".equals(tone) ? (dark ? "#FFBB55" : "#B56B05")
            : "blue".equals(tone) ? (dark ? "#80B7FF" : "#2475DC")
            : (dark ? "#B5C0D0" : "#65748B"));

        setText(relation.auditIndicators());
        setContentDescription(relation.auditIndicators());
        setTextColor(color);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(20));
        // Keeps the tone's RGB and replaces its alpha byte: 0x21 in dark mode, 0x12 in light mode.
        background.setColor((dark ? 0x21 : 0x12) << 24 | (color & 0x00FFFFFF));
        // The stroke uses the same RGB with a fixed alpha of 0xA6.
        background.setStroke(dp(0.8f), 0xA6000000 | (color & 0x00FFFFFF));
        setBackground(background);
        // mutate() gives this badge its own drawable state, so the tint does not spread to other
        // drawables loaded from the same resource.
        Drawable icon = ContextCompat.getDrawable(getContext(), relation.hasBlacklist()
            ? R.drawable.ic_audit_relation_block
            : R.drawable.ic_audit_relation_people).mutate();
        DrawableCompat.setTint(icon, color);
        icon.setBounds(0, 0, dp(12), dp(12));
        setCompoundDrawablesRelative(icon, null, null, null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers before rendering so that a change reported after this render still triggers a
        // redraw.
        AuditFriendshipController.addListener(changes);
        render();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes this view from the static listener set, so the controller stops calling it and
        // no longer holds a reference to it.
        AuditFriendshipController.removeListener(changes);
        removeCallbacks(refresh);
        super.onDetachedFromWindow();
    }
}
