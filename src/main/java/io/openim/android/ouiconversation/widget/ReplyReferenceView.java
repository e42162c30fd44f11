package io.openim.android.ouiconversation.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import io.openim.android.ouiconversation.R;

/**
 * The quoted message shown at the top of a reply bubble: an accent bar, the quoted sender in the
 * accent colour and one line of the quoted content, with a small thumbnail when the quoted
 * message is an image or video. Hidden until a reference is set.
 */
public class ReplyReferenceView extends LinearLayout {
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF barRect = new RectF();
    private final float barWidth;
    private final ImageView thumbnail;
    private final TextView sender;
    private final TextView content;

    public ReplyReferenceView(Context context) {
        this(context, null);
    }

    public ReplyReferenceView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReplyReferenceView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setWillNotDraw(false);
        barWidth = getResources().getDimension(R.dimen.conv_reply_reference_bar);
        int padding = getResources().getDimensionPixelSize(R.dimen.conv_reply_reference_padding);
        setPaddingRelative((int) barWidth + padding, padding / 2, padding, padding / 2);
        setBackgroundResource(R.drawable.bg_conv_reply_reference);
        int accent = ContextCompat.getColor(context, R.color.conv_reply_reference_accent);
        barPaint.setColor(accent);

        int thumbSize = getResources().getDimensionPixelSize(R.dimen.conv_reply_reference_thumb);
        thumbnail = new ImageView(context);
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumbnail.setVisibility(GONE);
        LayoutParams thumbParams = new LayoutParams(thumbSize, thumbSize);
        thumbParams.setMarginEnd(padding);
        addView(thumbnail, thumbParams);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        sender = new TextView(context);
        sender.setTextColor(accent);
        sender.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        sender.setSingleLine(true);
        sender.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(sender);
        content = new TextView(context);
        content.setTextColor(ContextCompat.getColor(context, R.color.conv_reply_reference_text));
        content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        content.setSingleLine(true);
        content.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(content);
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        if (!isInEditMode()) {
            setVisibility(GONE);
        }
    }

    /**
     * Shows the quoted message. thumbnailUrl, when not empty, is loaded into the thumbnail;
     * an empty senderName hides the sender line.
     */
    public void setReference(@Nullable CharSequence senderName, @Nullable CharSequence text,
                             @Nullable String thumbnailUrl) {
        sender.setText(senderName);
        sender.setVisibility(TextUtils.isEmpty(senderName) ? GONE : VISIBLE);
        content.setText(text);
        if (TextUtils.isEmpty(thumbnailUrl)) {
            Glide.with(thumbnail).clear(thumbnail);
            thumbnail.setVisibility(GONE);
        } else {
            thumbnail.setVisibility(VISIBLE);
            Glide.with(thumbnail).load(thumbnailUrl).centerCrop().into(thumbnail);
        }
        setVisibility(VISIBLE);
    }

    /** Hides the view and drops any thumbnail load, for a row without a quoted message. */
    public void clear() {
        Glide.with(thumbnail).clear(thumbnail);
        sender.setText(null);
        content.setText(null);
        setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        float left = rtl ? getWidth() - barWidth : 0f;
        barRect.set(left, 0f, left + barWidth, getHeight());
        canvas.drawRoundRect(barRect, barWidth / 2f, barWidth / 2f, barPaint);
    }
}
