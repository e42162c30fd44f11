/*
 * Builds a feedback form as a vertical stack of rounded cards: a notice, a category grid, a
 * details editor with a character counter and an occurred-time line, screenshot thumbnails with an
 * add tile, a contact field, a submit button and a privacy note. All shown state comes in through
 * the constructor, and there are no setters, so a new view must be built to show a new category,
 * screenshot list or time. Taps only forward to the caller's callbacks, and the busy flag turns
 * every click handler into a no-op. The caller reads the typed text from the two exposed editors
 * and can join it with submissionText.
 */
package io.openim.android.demo.feedback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.function.IntConsumer;

final class FeedbackFormView extends LinearLayout {

    private static final int INK = 0xFF111827;
    private static final int MUTED = 0xFF8A93A3;
    private static final int BLUE = 0xFF267CFF;
    /**
     * Exposed so the caller can read the current details text at submit time; the view itself
     * never reads it back.
     */
    final EditText details;
    /**
     * Exposed for the same reason as details; holds the optional contact text.
     */
    final EditText contact;
    private final boolean busy;

    FeedbackFormView(
            Context context,
            int category,
            String savedDetails,
            String savedContact,
            boolean busy,
            List<byte[]> screenshots,
            IntConsumer selectCategory,
            Runnable pickImage,
            IntConsumer removeImage,
            Runnable submit,
            String occurredWhen,
            Runnable pickDateTime
    ) {
        super(context);
        this.busy = busy;
        setOrientation(VERTICAL);

        LinearLayout notice = row();
        notice.setPadding(dp(14), dp(16), dp(14), dp(16));
        notice.setGravity(Gravity.TOP);
        notice.setBackground(round(0xFFEDF5FF, 14, 0));
        TextView info = text("i", 20, BLUE, true);
        info.setGravity(Gravity.CENTER);
        info.setBackground(round(0xFFDDEBFF, 20, 0));
        notice.addView(info, new LayoutParams(dp(34), dp(34)));
        LinearLayout noticeText = column();
        // Zero width with weight 1 gives the text column whatever width is left after the 34dp
        // icon and its margin, so long lines wrap instead of pushing the icon off.
        LayoutParams noticeTextParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        noticeTextParams.leftMargin = dp(12);
        notice.addView(noticeText, noticeTextParams);
        noticeText.addView(text("我们会尽快为你处理，一般 1–3 个工作日回复", 15, INK, true));
        TextView noticeHint = text("感谢你的反馈，这将帮助我们做得更好。", 13, MUTED, false);
        noticeHint.setPadding(0, dp(6), 0, 0);
        noticeText.addView(noticeHint);
        addView(notice);

        LinearLayout categorySection = section("问题分类", "请选择一个与问题相关的分类");
        String[] titles = {"功能异常", "图片/文件", "语音通话", "账号问题", "建议反馈"};
        String[] icons = {"message", "media", "call", "account", "other"};
        // Category codes reported for each option, in display order.
        int[] categories = {1, 3, 2, 0, 4};
        // Three columns normally, two when the font scale is above 1.2. With 3 columns the five
        // options fill rows starting at 0 and 3, leaving one empty cell. With 2 columns the rows
        // start at 0, 2 and 4, and the last row also ends in an empty cell.
        int columns = getResources().getConfiguration().fontScale > 1.2f ? 2 : 3;
        for (int rowStart = 0; rowStart < titles.length; rowStart += columns) {
            LinearLayout rowView = row();
            LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            if (rowStart > 0) rowParams.topMargin = dp(8);
            categorySection.addView(rowView, rowParams);
            for (int column = 0; column < columns; column++) {
                int index = rowStart + column;
                LinearLayout option = row();
                option.setGravity(Gravity.CENTER);
                option.setPadding(dp(6), dp(12), dp(6), dp(12));
                LayoutParams optionParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
                if (column > 0) optionParams.leftMargin = dp(7);
                rowView.addView(option, optionParams);
                // The empty trailing cell is still added with weight 1 before skipping, so cells
                // in a short row stay the same width as the cells above. It gets no background,
                // icon or listener.
                if (index >= titles.length) continue;
                // Selection is matched by category code, not by position: category 0 highlights
                // the fourth option, at index 3. A code that matches no entry leaves every option
                // unselected.
                boolean selected = categories[index] == category;
                int foreground = selected ? BLUE : 0xFF343C49;
                option.setBackground(round(selected ? 0xFFEDF5FF : 0xFFF4F5F8, 9,
                        selected ? BLUE : 0));
                option.addView(new FeedbackHistoryView.Glyph(context, icons[index], foreground),
                        new LayoutParams(dp(17), dp(17)));
                TextView label = text(titles[index], 13, foreground, selected);
                label.setPadding(dp(5), 0, 0, 0);
                option.addView(label);
                // The listener reports the category code for this cell, not its display index.
                int selectedCategory = categories[index];
                option.setOnClickListener(v -> {
                    if (!busy) selectCategory.accept(selectedCategory);
                });
            }
        }

        LinearLayout detailsSection = section("问题详情", "请尽量提供详细信息，便于我们快速定位问题");
        LinearLayout detailsBox = column();
        detailsBox.setPadding(dp(12), dp(10), dp(12), dp(8));
        detailsBox.setBackground(round(0xFFF8F9FC, 9, 0xFFE3E8F0));
        detailsSection.addView(detailsBox);
        details = new EditText(context);
        details.setText(savedDetails);
        details.setHint("请详细描述问题现象、出现频率、复现步骤");
        details.setTextSize(14);
        details.setTextColor(INK);
        details.setHintTextColor(MUTED);
        details.setBackgroundColor(0);
        details.setPadding(0, 0, 0, 0);
        details.setGravity(Gravity.TOP);
        details.setMinLines(4);
        details.setMaxLines(7);
        details.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Caps typed input at 500 characters, the same limit the counter shows as its denominator.
        details.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(500)});
        details.setEnabled(!busy);
        detailsBox.addView(details);
        // Seeded from the restored text, so saved details of 37 characters show "37/500" before
        // any edit.
        TextView counter = text(details.length() + "/500", 12, MUTED, false);
        counter.setGravity(Gravity.END);
        detailsBox.addView(counter);
        // Attached after setText, so the initial text fires no callback; that is why the counter
        // is seeded above.
        details.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // s is the whole new text, so its length is the new total, not the size of the
                // change.
                counter.setText(s.length() + "/500");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        TextView time = text("发生时间：" + occurredWhen, 12, MUTED, false);
        time.setPadding(0, dp(12), 0, 0);
        time.setOnClickListener(v -> {
            // The time text is shown exactly as passed in. Tapping only asks the caller to pick a
            // new one; the label itself is not updated here.
            if (!busy) pickDateTime.run();
        });
        detailsSection.addView(time);

        LinearLayout uploadSection = section("上传截图", "支持 JPG / PNG，最多 3 张，每张 2 MB");
        // The thumbnail row is created only when there is at least one screenshot, so an empty
        // list adds no empty row.
        if (!screenshots.isEmpty()) {
            LinearLayout thumbs = row();
            uploadSection.addView(thumbs);
            for (int index = 0; index < screenshots.size(); index++) {
                FrameLayout thumb = new FrameLayout(context);
                LayoutParams thumbParams = new LayoutParams(dp(72), dp(72));
                thumbParams.rightMargin = dp(8);
                thumbParams.bottomMargin = dp(10);
                thumbs.addView(thumb, thumbParams);
                ImageView image = new ImageView(context);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes at a quarter of the width and height, a sixteenth of the pixels. A
                // 1080×2400 image becomes 270×600, enough for a 72dp tile. Bytes that cannot be
                // decoded give a null bitmap, which leaves the tile blank.
                options.inSampleSize = 4;
                Bitmap bitmap = BitmapFactory.decodeByteArray(screenshots.get(index), 0,
                        screenshots.get(index).length, options);
                image.setImageBitmap(bitmap);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                thumb.addView(image, new FrameLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                TextView remove = text("×", 20, Color.WHITE, false);
                remove.setGravity(Gravity.CENTER);
                remove.setBackground(round(0x99000000, 14, 0));
                remove.setContentDescription("移除截图 " + (index + 1));
                thumb.addView(remove, new FrameLayout.LayoutParams(dp(28), dp(28), Gravity.TOP | Gravity.END));
                // Captures the list position so the caller removes the matching entry from its
                // list.
                int imageIndex = index;
                remove.setOnClickListener(v -> {
                    if (!busy) removeImage.accept(imageIndex);
                });
            }
        }
        // The add tile is shown only while fewer than three screenshots are present. Hiding it is
        // the only place this view applies that count.
        if (screenshots.size() < 3) {
            LinearLayout add = column();
            add.setGravity(Gravity.CENTER);
            GradientDrawable dashed = round(Color.WHITE, 9, 0);
            // Replaces the plain background with a 1dp dashed border, using 5dp dashes and 4dp
            // gaps.
            dashed.setStroke(dp(1), 0xFFD1DFF1, dp(5), dp(4));
            add.setBackground(dashed);
            TextView plus = text("+", 30, BLUE, false);
            plus.setGravity(Gravity.CENTER);
            add.addView(plus);
            TextView label = text("添加图片", 13, 0xFF596374, false);
            label.setGravity(Gravity.CENTER);
            add.addView(label);
            uploadSection.addView(add, new LayoutParams(LayoutParams.MATCH_PARENT, dp(70)));
            add.setOnClickListener(v -> {
                if (!busy) pickImage.run();
            });
        }

        LinearLayout contactSection = section("联系方式", "如有需要，我们将通过此方式与你联系");
        contact = new EditText(context);
        contact.setSingleLine(true);
        contact.setText(savedContact);
        contact.setTextSize(14);
        contact.setTextColor(INK);
        contact.setHintTextColor(MUTED);
        contact.setHint("请输入手机号或邮箱（选填）");
        contact.setPadding(dp(12), dp(12), dp(12), dp(12));
        contact.setBackground(round(Color.WHITE, 9, 0xFFE3E8F0));
        contact.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(100)});
        contact.setEnabled(!busy);
        contactSection.addView(contact);

        TextView submitButton = text("提交反馈", 17, Color.WHITE, true);
        submitButton.setGravity(Gravity.CENTER);
        submitButton.setBackground(round(BLUE, 11, 0));
        LayoutParams submitParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(50));
        submitParams.topMargin = dp(12);
        addView(submitButton, submitParams);
        // While busy the button is dimmed but still clickable; its handler below ignores the tap.
        submitButton.setAlpha(busy ? 0.5f : 1);
        submitButton.setOnClickListener(v -> {
            if (!busy) submit.run();
        });

        TextView privacy = text("提交时会附带设备版本、必要错误记录及近期运行日志，帮助排查问题，不包含聊天正文或密码。离线反馈将在回到应用后继续提交。",
                11, MUTED, false);
        privacy.setPadding(0, dp(12), 0, dp(8));
        addView(privacy);
    }

    static String submissionText(String userDetails, String contactText) {
        return contactText.trim().isEmpty()
                ? userDetails.trim()
                : userDetails.trim() + "\n\n联系方式：" + contactText.trim();
    }

    /**
     * Each section adds itself to this view as soon as it is made, so sections appear in call
     * order. It is returned so the caller can fill it below the title and hint.
     */
    private LinearLayout section(String title, String hint) {
        LinearLayout section = column();
        section.setPadding(dp(14), dp(14), dp(14), dp(14));
        section.setBackground(round(Color.WHITE, 14, 0));
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(12);
        addView(section, params);
        section.addView(text(title, 17, INK, true));
        TextView description = text(hint, 11, MUTED, false);
        description.setPadding(0, dp(5), 0, dp(13));
        section.addView(description);
        return section;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(VERTICAL);
        return layout;
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(HORIZONTAL);
        return layout;
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel: 14dp at density 2.75 is 38.5, which
     * becomes 39.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * size is passed to setTextSize, which reads it in scaled pixels, so text follows the user's
     * font scale. Font padding is turned off and 2dp of line spacing is added to every label.
     */
    private TextView text(String value, int size, int color, boolean strong) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        view.setLineSpacing(dp(2), 1);
        if (strong) view.setTypeface(null, android.graphics.Typeface.BOLD);
        return view;
    }

    /**
     * A stroke color of 0 means no border, so a fully transparent border cannot be requested.
     * round(BLUE, 11, 0) therefore gives a filled shape with 11dp corners and no outline.
     */
    private GradientDrawable round(int color, int radiusDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        if (strokeColor != 0) drawable.setStroke(dp(1), strokeColor);
        return drawable;
    }
}
