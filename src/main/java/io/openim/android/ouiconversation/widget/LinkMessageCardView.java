/*
 * Renders a link message as a tappable card built in code: a 44dp icon slot that stacks a
 * placeholder mark under the site icon, a title/caption column, and an optional receipt icon. bind
 * resets the card to the URL's host name and a loading caption, colours it for the message
 * direction, and requests a preview from LinkPreviewLoader. The preview callback fills in the
 * title and caption, then chains an icon request to LinkIconLoader. A generation counter, shared
 * with that callback, discards results from earlier bindings or from before a detach. Detach
 * cancels both requests and attach restarts the preview. onMeasure sizes the card to its text
 * within the bubble width limit.
 */
package io.openim.android.ouiconversation.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import io.openim.android.ouiconversation.R;
import io.openim.android.ouiconversation.utils.LinkIconLoader;
import io.openim.android.ouiconversation.utils.LinkPreviewLoader;
import io.openim.android.ouiconversation.utils.MessageBubbleLayoutPolicy;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class LinkMessageCardView extends LinearLayout {
    private final ImageView siteIcon;
    private final TextView siteMark;
    private final TextView siteTitle;
    private final TextView caption;
    private final ImageView receiptView;
    /**
     * Non-null means a preview request was started for the current binding. cancelPreview sets it
     * back to null, and onAttachedToWindow relies on that null to decide whether to restart.
     */
    private LinkPreviewLoader.Subscription<LinkPreviewLoader.Preview>
        previewSubscription;

    /**
     * Set from the preview callback when the icon load is chained, so cancelPreview can stop it
     * too.
     */
    private LinkIconLoader.Subscription iconSubscription;
    private String boundUrl;
    /**
     * Incremented by every bind and every detach. Each CardCallback keeps the value it was created
     * with and ignores results once they differ. For example, bind makes it 1 and detach makes it
     * 2, so a late preview tagged 1 is dropped.
     */
    private int bindGeneration;
    public LinkMessageCardView(Context context) {
        this(context, null);
    }

    public LinkMessageCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LinkMessageCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(14), dp(13), dp(12), dp(11));
        setClickable(true);
        setFocusable(true);
        siteMark = new TextView(context);
        siteMark.setGravity(Gravity.CENTER);
        siteMark.setText("↗");
        siteMark.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        siteMark.setTypeface(siteMark.getTypeface(), Typeface.BOLD);
        // The mark and the icon both fill this container. bind shows the mark and hides the icon
        // until a bitmap arrives.
        FrameLayout iconContainer = new FrameLayout(context);
        addView(iconContainer, new LayoutParams(dp(44), dp(44)));
        iconContainer.addView(siteMark, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        siteIcon = new ImageView(context);
        siteIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        siteIcon.setPadding(dp(4), dp(4), dp(4), dp(4));
        GradientDrawable iconSurface = new GradientDrawable();
        iconSurface.setColor(Color.WHITE);
        iconSurface.setCornerRadius(dp(9));
        siteIcon.setBackground(iconSurface);
        siteIcon.setVisibility(GONE);
        iconContainer.addView(siteIcon, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout labels = new LinearLayout(context);
        labels.setOrientation(VERTICAL);
        labels.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 lets the labels take whatever width the icon slot and receipt
        // leave.
        LayoutParams labelsParams = new LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        labelsParams.setMarginStart(dp(12));
        addView(labels, labelsParams);
        siteTitle = new TextView(context);
        siteTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        siteTitle.setTypeface(siteTitle.getTypeface(), Typeface.BOLD);
        siteTitle.setMaxLines(2);
        siteTitle.setEllipsize(TextUtils.TruncateAt.END);
        labels.addView(siteTitle, new LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        caption = new TextView(context);
        caption.setText(R.string.link_card_loading);
        caption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        caption.setMaxLines(3);
        caption.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams captionParams = new LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        captionParams.topMargin = dp(3);
        labels.addView(caption, captionParams);
        receiptView = new ImageView(context);
        receiptView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        receiptView.setImageTintList(ColorStateList.valueOf(
            color(io.openim.android.ouicore.R.color.message_text_out)));
        receiptView.setVisibility(GONE);
        LayoutParams receiptParams = new LayoutParams(dp(20), dp(12));
        receiptParams.gravity = Gravity.BOTTOM;
        receiptParams.setMarginStart(dp(6));
        addView(receiptView, receiptParams);
    }

    public void bind(String url, boolean outgoing) {
        // Old requests are cancelled before the generation bump, and the bump also rejects any
        // result already on its way for the previous binding.
        cancelPreview();
        bindGeneration++;
        boundUrl = url;
        siteIcon.setImageDrawable(null);
        siteIcon.setVisibility(GONE);
        siteMark.setVisibility(VISIBLE);
        // Hides any receipt left from a previous message, so bindMessageMeta must be called after
        // bind to show one.
        clearMessageMeta();
        siteTitle.setText(resolveSiteName(url));
        caption.setVisibility(VISIBLE);
        caption.setText(R.string.link_card_loading);

        int surface = color(outgoing
            ? io.openim.android.ouicore.R.color.message_bubble_out
            : io.openim.android.ouicore.R.color.message_bubble_in);
        int primary = color(outgoing
            ? io.openim.android.ouicore.R.color.message_text_out
            : io.openim.android.ouicore.R.color.message_text_in);
        int secondary = color(outgoing
            ? io.openim.android.ouicore.R.color.message_time_out
            : io.openim.android.ouicore.R.color.text_muted);
        int brand = outgoing ? Color.WHITE : color(io.openim.android.ouicore.R.color.theme);
        siteTitle.setTextColor(primary);
        caption.setTextColor(secondary);
        siteMark.setTextColor(brand);
        siteMark.setBackground(circleSurface(outgoing
            ? 0x28FFFFFF : 0x120070F8));
        setBackground(cardSurface(surface, outgoing));
        // Started last, so any result the loader applies lands on views that have already been
        // reset.
        loadPreview();
    }

    private void loadPreview() {
        // Replaces the field without cancelling the old subscription. Callers cancel first: bind
        // does, and onAttachedToWindow only calls this when the field is null.
        previewSubscription = LinkPreviewLoader.load(
            boundUrl, new CardCallback(this, bindGeneration));
    }

    private void cancelPreview() {
        if (previewSubscription != null) {
            previewSubscription.cancel();
        }
        previewSubscription = null;
        if (iconSubscription != null) {
            iconSubscription.cancel();
        }
        iconSubscription = null;
    }
    @Override
    protected void onDetachedFromWindow() {
        // Invalidate callbacks that are still in flight for the current binding.
        bindGeneration++;
        // Runs after the generation bump, so a result that races the cancel is still ignored. It
        // also nulls previewSubscription for the reattach check.
        cancelPreview();
        super.onDetachedFromWindow();
    }
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restart the preview request that was cancelled on detach.
        if (previewSubscription == null && boundUrl != null) {
            // The new callback carries the generation bumped on detach, so its results are
            // accepted.
            loadPreview();
        }
    }

    public void bindMessageMeta(
        long timestamp, boolean outgoing, boolean read, int sendStatus) {
        // Clearing first means a reused card never keeps an earlier receipt. Only outgoing
        // messages get one, and read selects the read drawable over the delivered one.
        clearMessageMeta();
        // No receipt icon for send statuses 1 and 3.
        if (outgoing && sendStatus != 1
            && sendStatus != 3) {
            receiptView.setImageResource(read
                ? io.openim.android.ouicore.R.drawable.ic_receipt_read
                : io.openim.android.ouicore.R.drawable.ic_receipt_delivered);
            receiptView.setVisibility(VISIBLE);
        }
    }

    public void clearMessageMeta() {
        receiptView.setVisibility(GONE);
        receiptView.setImageDrawable(null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        float density = getResources().getDisplayMetrics().density;
        // The policy limit is also capped by the parent's size unless the parent leaves width
        // unspecified.
        int maxWidth = MessageBubbleLayoutPolicy.resolveMaxWidthPx(
            screenWidth, density);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        if (widthMode != MeasureSpec.UNSPECIFIED) {
            maxWidth = Math.min(maxWidth, MeasureSpec.getSize(widthMeasureSpec));
        }
        int metaWidth = 0;
        if (receiptView.getVisibility() != GONE) {
            // Measured here because super.onMeasure has not run yet, so its measured width would
            // otherwise be stale.
            receiptView.measure(
                MeasureSpec.makeMeasureSpec(dp(20), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(dp(12), MeasureSpec.EXACTLY));
            metaWidth = receiptView.getMeasuredWidth() + dp(6);
        }
        // getDesiredWidth gives the unwrapped one-line width, so long text is clamped below and
        // then wraps or ellipsizes inside the exact width.
        float titleNaturalWidth = Layout.getDesiredWidth(
            siteTitle.getText(), siteTitle.getPaint());
        float labelNaturalWidth = titleNaturalWidth;
        if (caption.getVisibility() != GONE) {
            labelNaturalWidth = Math.max(titleNaturalWidth,
                Layout.getDesiredWidth(caption.getText(), caption.getPaint()));
        }
        // At density 2 with a 200px title, hidden caption and visible receipt: padding 28+24, icon
        // slot plus margin 112, receipt 40+12, title 200, which gives 416px.
        int desiredWidth = getPaddingLeft() + getPaddingRight()
            + dp(56) + metaWidth + (int) Math.ceil(labelNaturalWidth);
        // A 140dp floor and a maxWidth ceiling, with the ceiling applied last so it wins when
        // maxWidth is smaller. In the example, max(280, 416)=416, and a maxWidth of 400 yields
        // 400. The outer max keeps the width at least 1px.
        int bubbleWidth = Math.max(1, Math.min(maxWidth, Math.max(dp(140), desiredWidth)));
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(bubbleWidth, MeasureSpec.EXACTLY),
            heightMeasureSpec);
    }

    private String resolveSiteName(String url) {
        try {
            String host = Uri.parse(url).getHost();
            if (!TextUtils.isEmpty(host)) {
                host = host.toLowerCase(Locale.ROOT);
                return host.startsWith("www.") ? host.substring(4) : host;
            }
        } catch (RuntimeException ignored) {
        }
        return getResources().getString(R.string.link_card_fallback_title);
    }

    /**
     * The fill and the mask share the 17dp corners, so the ripple stays inside the rounded card.
     * Only incoming cards get the 1dp outline.
     */
    private RippleDrawable cardSurface(int color, boolean outgoing) {
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(color);
        fill.setCornerRadius(dp(17));
        if (!outgoing) {
            fill.setStroke(dp(1),
                color(io.openim.android.ouicore.R.color.surface_outline));
        }
        GradientDrawable mask = new GradientDrawable();
        mask.setColor(Color.WHITE);
        mask.setCornerRadius(dp(17));
        return new RippleDrawable(ColorStateList.valueOf(
            outgoing ? 0x24FFFFFF : 0x120070F8), fill, mask);
    }

    private GradientDrawable circleSurface(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    private int color(int id) {
        return ContextCompat.getColor(getContext(), id);
    }

    /**
     * Rounds to the nearest pixel. At density 2.75, dp(13) is 35.75, which becomes 36.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * One instance serves both the preview and the chained icon load, so both pass the same
     * generation check. The card is held only weakly, so the callback itself does not keep it
     * reachable.
     */
    private static final class CardCallback
        implements LinkPreviewLoader.Callback, LinkIconLoader.Callback {
        private final WeakReference<LinkMessageCardView> ref;
        private final int generation;
        CardCallback(LinkMessageCardView target, int generation) {
            ref = new WeakReference<>(target);
            this.generation = generation;
        }
        @Override
        public void onLoaded(LinkPreviewLoader.Preview preview) {
            LinkMessageCardView target = ref.get();
            if (target == null || target.bindGeneration != generation) return;
            // An empty title keeps the host name set by bind.
            if (!TextUtils.isEmpty(preview.getTitle())) {
                target.siteTitle.setText(preview.getTitle());
            }
            // Hiding the caption also removes it from the width calculation in onMeasure.
            if (TextUtils.isEmpty(preview.getDescription())) {
                target.caption.setText("");
                target.caption.setVisibility(GONE);
            } else {
                target.caption.setText(preview.getDescription());
                target.caption.setVisibility(VISIBLE);
            }
            target.iconSubscription = LinkIconLoader.load(
                preview.getIconUrls(), this);
        }
        @Override
        public void onLoaded(Bitmap icon) {
            LinkMessageCardView target = ref.get();
            // A null bitmap leaves the placeholder mark showing.
            if (target == null || target.bindGeneration != generation || icon == null) return;
            target.siteIcon.setImageBitmap(icon);
            target.siteIcon.setVisibility(VISIBLE);
            target.siteMark.setVisibility(GONE);
        }
    }
}
