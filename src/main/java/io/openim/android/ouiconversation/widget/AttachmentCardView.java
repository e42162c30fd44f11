/*
 * A reusable chat card that rebuilds its whole child tree on each bind call, for a static
 * location, a live location, a file, or a call record. Every public bind method first calls
 * resetCard, which removes all children, clears the flags and control references, and restores the
 * default width, background and elevation. The bind then builds a fresh subtree. Later calls such
 * as setFileTransferState, setFileActionClickListener, bindMessageMeta and bindAuditMessageMeta
 * act only on the views and flags the most recent bind left behind, so they must come after it.
 * The file and location backgrounds repaint a single shared GradientDrawable, while the call
 * capsule installs its own ripple background.
 */
package io.openim.android.ouiconversation.widget;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import io.openim.android.ouicore.R;
import io.openim.android.ouicore.utils.ByteUtil;
import io.openim.android.ouicore.utils.Constants;
import io.openim.android.ouicore.utils.MediaFileUtil;
import io.openim.android.ouicore.utils.ThemeManager;
import io.openim.android.ouicore.widget.PlaceHolderDrawable;

import java.io.File;

/**
 * Lightweight chat attachment card for file, location and call-record cells.
 */
public class AttachmentCardView extends LinearLayout {
    /**
     * States that setFileTransferState maps to meta text, an action glyph, and progress-bar
     * visibility. UNAVAILABLE also serves as the fallback when the state passed in is null.
     */
    public enum FileTransferState {
        READY,
        DOWNLOADING,
        PAUSED,
        FAILED,
        COMPLETE,
        UPLOADING,
        SENDING,
        UPLOAD_FAILED,
        UNAVAILABLE
    }

    /**
     * Outcome of a call record. It affects the glyph and text colour only for records that are not
     * your own, and MISSED is used when the state passed in is null.
     */
    public enum CallRecordState {
        CONNECTED,
        CANCELLED,
        MISSED
    }

    /**
     * Dimensions in dp, turned into pixels through dp(). CARD_WIDTH_DP is the default card width
     * and also the upper limit for the static location card.
     */
    private static final int CARD_WIDTH_DP = 232;
    private static final int LOCATION_CARD_WIDTH_DP = 272;
    /**
     * MAP_HEIGHT_DP sizes the live-location map. LOCATION_MAP_HEIGHT_DP is only the default height
     * inside buildMapPreview, and bindLocation replaces it with its own layout params.
     */
    private static final int MAP_HEIGHT_DP = 120;
    private static final int LOCATION_MAP_HEIGHT_DP = 168;
    /**
     * The call capsule wraps its content but never gets narrower than the minimum width. Its text
     * is capped at the detail width, so long text ellipsizes or wraps instead of widening the
     * bubble.
     */
    private static final int CALL_BUBBLE_MIN_WIDTH_DP = 112;
    private static final int CALL_BUBBLE_DETAIL_MAX_WIDTH_DP = 208;
    /**
     * A single drawable that applyCardBackground, applyLocationBackground and applyFileBackground
     * each recolour and reinstall. Its state therefore carries over between binds until one of
     * them repaints it.
     */
    private final GradientDrawable cardDrawable = new GradientDrawable();
    /**
     * Created by bindLocation, bindLiveLocation and bindFile, or lazily by bindAuditMessageMeta
     * for call records. It is null otherwise, and the meta methods do nothing while it is null.
     */
    private MessageMetaView messageMetaView;
    /**
     * These file controls are non-null only after bindFile. resetCard nulls them, which makes
     * setFileTransferState and setFileActionClickListener return early for every other kind of
     * card.
     */
    private TextView fileMetaView;
    private FrameLayout fileActionWrap;
    private ImageView fileActionView;
    private View fileProgressTrack;
    private View fileProgressFill;
    /**
     * The "TYPE · size" text built in bindFile, shown in the READY and COMPLETE states in place of
     * a status message.
     */
    private String fileBaseMeta = "";
    /**
     * Set only by bindCallRecord and cleared by resetCard. It selects the call-record branches in
     * both meta methods.
     */
    private boolean callRecordMeta;
    /** The call record is one's own, on the coloured surface. */
    private boolean callRecordOwn;
    /**
     * Set only by bindLocation. Only then does bindMessageMeta show read and send state instead of
     * the time alone.
     */
    private boolean locationRecordMeta;

    /**
     * All constructors funnel into the three-argument one, so init runs exactly once per instance.
     */
    public AttachmentCardView(@NonNull Context context) {
        this(context, (AttributeSet) null);
    }

    public AttachmentCardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AttachmentCardView(
            @NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Gives a fresh instance the default card look (vertical, 232-dp wide, outlined rounded
     * background, 1-dp elevation) before any bind method runs.
     */
    private void init() {
        setOrientation(VERTICAL);
        setClipToPadding(false);
        setClipToOutline(true);
        ensureCardWidth();
        applyCardBackground();
        ViewCompat.setElevation(this, dp(1));
    }

    /**
     * Renders the location payload as a compact preview card: a static map, the title and
     * address, and a bottom row with a view-map hint. The message meta sits below the card.
     */
    public void bindLocation(String title, String detail, String imageUrl) {
        // Must come first: it clears the previous content and all flags, so the flag set on the
        // next line survives.
        resetCard();
        locationRecordMeta = true;
        // Screen width in dp. For example, 1080 px at density 3.0 gives 360.
        int screenWidthDp =
                (int) (getResources().getDisplayMetrics().widthPixels
                        / getResources().getDisplayMetrics().density);
        // The width is the screen width minus 104 dp, clamped between 160 and 232. For a 360-dp
        // screen, 256 becomes 232. For a 240-dp screen, 136 is raised to 160.
        int targetWidthDp = Math.min(CARD_WIDTH_DP, Math.max(160, screenWidthDp - 104));
        ensureCardWidth(targetWidthDp);

        // The outer view draws no background; the inner map card owns the rounded panel.
        setBackground(null);
        // Clipping is turned off so the meta row added below the inner card is not cut to the
        // outer outline.
        setClipToOutline(false);
        ViewCompat.setElevation(this, 0f);

        LinearLayout mapCard = new LinearLayout(getContext());
        mapCard.setOrientation(VERTICAL);
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(color(R.color.location_surface));
        panel.setCornerRadius(dp(14));
        panel.setStroke(dp(0.5f), color(R.color.surface_outline));
        mapCard.setBackground(panel);
        mapCard.setClipToOutline(true);
        addView(mapCard, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // No status is passed, so no chip is drawn on the map. Passing false for videoStyle lets
        // the dark-mode colour filter apply.
        View map = buildMapPreview(imageUrl, false, null, false);
        // Map height follows the card width minus the 12-dp frame, at a 2.35 aspect ratio.
        LayoutParams mapParams =
                new LayoutParams(
                        LayoutParams.MATCH_PARENT, dp((targetWidthDp - 12) / 2.35f));
        mapParams.setMargins(dp(6), dp(6), dp(6), 0);
        mapCard.addView(map, mapParams);

        LinearLayout body = buildBodyContainer();
        body.setPadding(dp(10), dp(8), dp(10), dp(8));
        // The title is trimmed and may use two lines here, overriding the single-line default of
        // buildTitleView.
        TextView locationName = buildTitleView(title);
        locationName.setMaxLines(2);
        locationName.setTextSize(15);
        body.addView(locationName);
        // The address line is left out entirely when empty, so the divider follows the title
        // directly.
        if (!TextUtils.isEmpty(detail)) {
            TextView addressView = buildDetailView(detail);
            addressView.setMaxLines(2);
            addressView.setTextSize(12);
            LayoutParams addressParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            addressParams.topMargin = dp(4);
            body.addView(addressView, addressParams);
        }

        View divider = new View(getContext());
        divider.setBackgroundColor(color(R.color.surface_outline));
        LayoutParams dividerParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(0.5f));
        dividerParams.topMargin = dp(8);
        dividerParams.bottomMargin = dp(7);
        body.addView(divider, dividerParams);

        LinearLayout bottom = new LinearLayout(getContext());
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        ImageView pin = new ImageView(getContext());
        pin.setImageResource(R.drawable.ic_location_pin);
        pin.setImageTintList(ColorStateList.valueOf(color(R.color.txt_shallow)));
        bottom.addView(pin, new LayoutParams(dp(14), dp(18)));
        TextView category = buildDetailView(getContext().getString(R.string.location));
        category.setTextSize(12);
        category.setPadding(dp(5), 0, 0, 0);
        // The category label takes weight 1, which pushes the "view map" hint to the trailing edge
        // of the row.
        bottom.addView(category, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        TextView viewMap =
                buildDetailView(getContext().getString(R.string.location_view) + " ›");
        viewMap.setTextSize(12);
        bottom.addView(viewMap);
        body.addView(bottom);
        mapCard.addView(body);

        // Time and send state sit below the map card.
        addMetaRow(this);

    }

    /**
     * Live-location card; the active and ended states differ only in status text and style.
     */
    public void bindLiveLocation(
            String title,
            String detail,
            String status,
            String expiresText,
            boolean active,
            String imageUrl) {
        resetCard();
        // The live card keeps the shared outlined drawable with an 18-dp radius and a
        // state-coloured stroke. Its elevation is 3 dp when active and 2 dp when ended.
        applyLocationBackground(true, active);

        // videoStyle gives the 120-dp height and skips the dark-mode filter. With a null status,
        // no map chip or dimming is applied.
        addView(buildMapPreview(imageUrl, true, null, active));

        LinearLayout body = buildBodyContainer();
        body.addView(buildTitleView(title));
        if (!TextUtils.isEmpty(detail)) {
            TextView detailView = buildDetailView(detail);
            detailView.setMaxLines(2);
            LayoutParams params =
                    new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(4);
            body.addView(detailView, params);
        }

        LinearLayout live = new LinearLayout(getContext());
        live.setOrientation(HORIZONTAL);
        live.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams liveParams =
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        liveParams.topMargin = dp(8);
        body.addView(live, liveParams);

        TextView statusView = new TextView(getContext());
        // A null status becomes an empty string, so the chip still shows its padded background.
        statusView.setText(TextUtils.isEmpty(status) ? "" : status);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        statusView.setTypeface(Typeface.DEFAULT_BOLD);
        statusView.setTextColor(active ? Color.WHITE : color(R.color.location_card_ended));
        statusView.setBackground(buildStatusChipBackground(active));
        statusView.setPadding(dp(10), dp(4), dp(10), dp(4));
        live.addView(statusView);

        // A zero-size view with weight 1 pushes the meta view and the expiry chip to the trailing
        // edge, while the status chip stays at the start.
        View space = new View(getContext());
        live.addView(space, new LayoutParams(0, 0, 1));

        // Not added through addMetaRow, so it sits inline in the status row. locationRecordMeta
        // stays false, so bindMessageMeta shows the time only for this card.
        messageMetaView = new MessageMetaView(getContext());
        LayoutParams metaParams =
                new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        metaParams.rightMargin = dp(8);
        live.addView(messageMetaView, metaParams);

        // The expiry chip is left out when there is no text, so the meta view then ends the row.
        if (!TextUtils.isEmpty(expiresText)) {
            TextView expires = new TextView(getContext());
            expires.setText(expiresText);
            expires.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            expires.setTypeface(Typeface.DEFAULT_BOLD);
            expires.setTextColor(
                    active
                            ? color(R.color.location_card_accent)
                            : color(R.color.location_card_ended));
            expires.setBackground(buildActionChipBackground(active));
            expires.setPadding(dp(12), dp(6), dp(12), dp(6));
            live.addView(expires);
        }

        addView(body);
    }

    /**
     * Shows the file name, type and size, with an APK icon or an image/video thumbnail when
     * available, plus an action button and a transfer progress bar.
     */
    public void bindFile(
            String title,
            long size,
            int defaultDrawable,
            String path,
            boolean mine,
            FileTransferState transferState,
            int downloadProgress) {
        resetCard();
        // The own and received variants differ only in the fill and stroke colours of the shared
        // card drawable.
        applyFileBackground(mine);
        setPadding(dp(12), dp(11), dp(12), dp(10));

        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        FrameLayout iconSurface = new FrameLayout(getContext());
        iconSurface.setBackground(buildFileIconSurface());
        row.addView(iconSurface, new LayoutParams(dp(46), dp(46)));

        ImageView icon = new ImageView(getContext());
        // Icon priority: an APK's own icon, then an image or video thumbnail when a path exists,
        // and otherwise the caller's default drawable.
        Drawable apkIcon = loadApkArchiveIcon(title, path);
        if (apkIcon != null) {
            icon.setImageDrawable(apkIcon);
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            iconSurface.addView(icon, new FrameLayout.LayoutParams(dp(38), dp(38), Gravity.CENTER));
        } else if (isVisualPreviewFile(title) && !TextUtils.isEmpty(path)) {
            icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iconSurface.addView(
                    icon,
                    new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
            Object source = path.startsWith("http://") || path.startsWith("https://")
                    ? Constants.resolveAssetUrl(path)
                    : new File(path);
            // The default drawable doubles as placeholder and error image, so a failed load looks
            // the same as the plain icon case.
            Glide.with(getContext())
                    .load(source)
                    .placeholder(defaultDrawable)
                    .error(defaultDrawable)
                    .transform(new RoundedCorners(dp(12)))
                    .into(icon);
        } else {
            icon.setImageResource(defaultDrawable);
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            iconSurface.addView(
                    icon, new FrameLayout.LayoutParams(dp(32), dp(32), Gravity.CENTER));
        }

        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(VERTICAL);
        LayoutParams contentParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        contentParams.leftMargin = dp(11);
        contentParams.rightMargin = dp(8);
        row.addView(content, contentParams);

        TextView fileName = new TextView(getContext());
        // A dash stands in for a missing file name.
        fileName.setText(TextUtils.isEmpty(title) ? "-" : title);
        fileName.setTextColor(color(R.color.txt_black));
        fileName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        fileName.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        fileName.setMaxLines(2);
        fileName.setEllipsize(TextUtils.TruncateAt.END);
        content.addView(fileName);

        // For example, "report.pdf" gives "PDF · " followed by the size text from
        // ByteUtil.bytes2kb. A name without a usable extension gives "FILE · ".
        fileBaseMeta = resolveFileType(title) + " · " + ByteUtil.bytes2kb(size);
        LinearLayout meta = new LinearLayout(getContext());
        meta.setOrientation(HORIZONTAL);
        meta.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams metaParams =
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        metaParams.topMargin = dp(4);
        content.addView(meta, metaParams);

        fileMetaView = new TextView(getContext());
        fileMetaView.setTextColor(color(R.color.txt_shallow));
        fileMetaView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
        fileMetaView.setMaxLines(1);
        fileMetaView.setEllipsize(TextUtils.TruncateAt.END);
        meta.addView(fileMetaView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        // In the file card, the meta view sits to the right of the type and size text, inside the
        // same row.
        messageMetaView = new MessageMetaView(getContext());
        meta.addView(messageMetaView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        fileActionWrap = new FrameLayout(getContext());
        fileActionWrap.setBackground(buildFileActionSurface());
        // The action button is always added. setFileTransferState later decides whether it is
        // visible or hidden.
        row.addView(fileActionWrap, new LayoutParams(dp(34), dp(34)));
        fileActionView = new ImageView(getContext());
        fileActionView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        fileActionWrap.addView(fileActionView, new FrameLayout.LayoutParams(dp(17), dp(17), Gravity.CENTER));

        FrameLayout progressTrack = new FrameLayout(getContext());
        LayoutParams progressParams =
                new LayoutParams(LayoutParams.MATCH_PARENT, dp(3));
        progressParams.topMargin = dp(9);
        addView(progressTrack, progressParams);
        progressTrack.setBackground(buildProgressDrawable(R.color.file_card_progress_track));
        fileProgressTrack = progressTrack;
        // The fill matches the track's full width and is scaled on X from a left pivot. A scale of
        // 0.45 therefore shows 45% of the bar, and it starts empty.
        fileProgressFill = new View(getContext());
        fileProgressFill.setBackground(buildProgressDrawable(R.color.file_card_progress));
        fileProgressFill.setPivotX(0f);
        fileProgressFill.setScaleX(0f);
        progressTrack.addView(
                fileProgressFill,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));

        // Runs last, because setFileTransferState does nothing unless every file control field
        // above is already set.
        setFileTransferState(transferState, downloadProgress);
    }

    @Nullable
    private Drawable loadApkArchiveIcon(String title, String path) {
        // Only names ending in ".apk" (in any case) are considered, and only when the path points
        // to an existing regular file.
        if (TextUtils.isEmpty(title) || !title.toLowerCase(java.util.Locale.ROOT).endsWith(".apk")) return null;
        if (TextUtils.isEmpty(path)) return null;
        File file = new File(path);
        if (!file.isFile()) return null;
        try {
            PackageManager pm = getContext().getPackageManager();
            // Reads the archive's manifest without installing it. A null result or a missing
            // applicationInfo returns null and the caller falls back.
            PackageInfo info = pm.getPackageArchiveInfo(file.getAbsolutePath(), 0);
            ApplicationInfo appInfo = info == null ? null : info.applicationInfo;
            if (appInfo == null) return null;
            // Both source paths are pointed at the archive so that loadIcon can read the icon
            // resource from that file. Any exception along the way yields null instead of breaking
            // the bind.
            appInfo.sourceDir = file.getAbsolutePath();
            appInfo.publicSourceDir = file.getAbsolutePath();
            return appInfo.loadIcon(pm);
        } catch (Exception ignored) {
            return null;
        }
    }

    public void setFileTransferState(FileTransferState state, int progress) {
        // Does nothing unless the latest bind was bindFile, because resetCard nulls these fields
        // for every other card.
        if (fileMetaView == null || fileActionWrap == null || fileActionView == null
                || fileProgressTrack == null || fileProgressFill == null) return;
        FileTransferState resolved = state == null ? FileTransferState.UNAVAILABLE : state;
        // The progress is clamped to 0 to 100. For example, 130 becomes 100 and -5 becomes 0.
        int clampedProgress = Math.max(0, Math.min(100, progress));
        // Visibility, bar, tint, text colour and description are reset first, so nothing from a
        // previous state carries into the new one.
        fileActionWrap.setVisibility(View.VISIBLE);
        fileProgressTrack.setVisibility(View.GONE);
        fileActionView.clearColorFilter();
        fileMetaView.setTextColor(color(R.color.txt_shallow));
        fileActionView.setContentDescription(null);

        switch (resolved) {
            case READY:
                fileMetaView.setText(fileBaseMeta);
                // setFileAction tints the glyph with the normal action colour. The failure states
                // override that tint with the failure colour afterwards, so the order of the calls
                // matters.
                setFileAction(
                        io.openim.android.ouiconversation.R.drawable.ic_file_action_download,
                        io.openim.android.ouiconversation.R.string.file_action_download);
                break;
            case DOWNLOADING:
                fileMetaView.setText(
                        getResources().getString(
                                io.openim.android.ouiconversation.R.string.file_status_downloading,
                                clampedProgress));
                setFileAction(
                        io.openim.android.ouiconversation.R.drawable.ic_file_action_pause,
                        io.openim.android.ouiconversation.R.string.file_action_pause);
                showFileProgress(clampedProgress);
                break;
            case PAUSED:
                fileMetaView.setText(io.openim.android.ouiconversation.R.string.file_status_paused);
                setFileAction(
                        io.openim.android.ouiconversation.R.drawable.ic_file_action_download,
                        io.openim.android.ouiconversation.R.string.file_action_continue);
                // A paused download keeps the bar at its last progress, but offers the download
                // glyph with a "continue" label.
                showFileProgress(clampedProgress);
                break;
            case FAILED:
                fileMetaView.setText(io.openim.android.ouiconversation.R.string.file_status_download_failed);
                fileMetaView.setTextColor(color(R.color.file_card_failed));
                setFileAction(
                        io.openim.android.ouiconversation.R.drawable.ic_file_action_retry,
                        io.openim.android.ouiconversation.R.string.file_action_retry);
                fileActionView.setColorFilter(color(R.color.file_card_failed));
                break;
            case COMPLETE:
                fileMetaView.setText(fileBaseMeta);
                setFileAction(
                        io.openim.android.ouiconversation.R.drawable.ic_file_action_open,
                        io.openim.android.ouiconversation.R.string.file_action_open);
                break;
            case UPLOADING:
                fileMetaView.setText(
                        getResources().getString(
                                io.openim.android.ouiconversation.R.string.file_status_uploading,
                                clampedProgress));
                setFileAction(
                        io.openim.android.ouiconversation.R.drawable.ic_file_action_cancel,
                        io.openim.android.ouiconversation.R.string.file_action_cancel);
                showFileProgress(clampedProgress);
                break;
            case SENDING:
                // No action is offered while sending; the bar is shown full.
                fileMetaView.setText(io.openim.android.ouiconversation.R.string.file_status_sending);
                // INVISIBLE rather than GONE keeps the 34-dp slot, so the name and meta column
                // keeps the same width.
                fileActionWrap.setVisibility(View.INVISIBLE);
                showFileProgress(100);
                break;
            case UPLOAD_FAILED:
                fileMetaView.setText(io.openim.android.ouiconversation.R.string.file_status_upload_failed);
                fileMetaView.setTextColor(color(R.color.file_card_failed));
                setFileAction(
                        io.openim.android.ouiconversation.R.drawable.ic_file_action_retry,
                        io.openim.android.ouiconversation.R.string.file_action_retry);
                fileActionView.setColorFilter(color(R.color.file_card_failed));
                break;
            // A null state also arrives here, through the fallback above.
            case UNAVAILABLE:
            default:
                fileMetaView.setText(io.openim.android.ouiconversation.R.string.file_status_unavailable);
                fileActionWrap.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Sets the click listener of the file action button only.
     */
    public void setFileActionClickListener(@Nullable OnClickListener listener) {
        // The wrapper exists only after bindFile, so the listener has to be set after each rebind.
        // A null listener also makes the button non-clickable and non-focusable.
        if (fileActionWrap == null) return;
        fileActionWrap.setOnClickListener(listener);
        fileActionWrap.setClickable(listener != null);
        fileActionWrap.setFocusable(listener != null);
    }

    /**
     * Renders a call record as a rounded capsule: direction-tinted surface, a phone glyph and
     * single-line, vertically centered text.
     */
    public void bindCallRecord(
            String text, CallRecordState state, boolean fromSelf) {
        // The capsule shows single-line text with an end ellipsis.
        bindCallRecord(text, state, fromSelf, false);
    }

    /** Same capsule as {@link #bindCallRecord(String, CallRecordState, boolean)}, but the text may wrap. */
    public void bindAuditCallRecord(
            String text, CallRecordState state, boolean answeredFromSelf) {
        // Here the last argument of the shared overload is answeredFromSelf rather than fromSelf.
        bindCallRecord(text, state, answeredFromSelf, true);
    }

    private void bindCallRecord(
            String text, CallRecordState state, boolean fromSelf, boolean audit) {
        resetCard();
        callRecordMeta = true;
        // callRecordOwn is not cleared by resetCard, but it is only read together with
        // callRecordMeta, which is.
        callRecordOwn = fromSelf;
        // Switches this view from the fixed 232-dp card width to wrap-content with a 112-dp
        // minimum.
        ensureCallBubbleWidth();
        // A null state is treated as MISSED.
        if (state == null) state = CallRecordState.MISSED;
        final int contentColor;
        // Your own records always use the outgoing colour. For others, MISSED uses the missed
        // colour and CONNECTED or CANCELLED use the incoming colour. For example, an incoming
        // cancelled call is tinted with the incoming colour.
        if (fromSelf) contentColor = R.color.call_bubble_out_content;
        else if (state == CallRecordState.MISSED) contentColor = R.color.call_bubble_missed_content;
        else contentColor = R.color.call_bubble_in_content;
        // This replaces the shared card drawable with a new ripple background and drops the
        // elevation to zero.
        applyCallBubbleBackground(fromSelf);
        setMinimumHeight(dp(44));
        setPadding(dp(13), dp(9), dp(14), dp(9));

        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // No meta view is created here. Only bindAuditMessageMeta adds one for call records.
        addView(row, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView icon = new ImageView(getContext());
        icon.setImageResource(io.openim.android.ouiconversation.R.drawable.ic_call_history_phone);
        icon.setColorFilter(color(contentColor));
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        row.addView(icon, new LayoutParams(dp(23), dp(23)));

        // With empty text, the capsule shows only the phone glyph inside its minimum size.
        if (!TextUtils.isEmpty(text)) {
            TextView detail = new TextView(getContext());
            detail.setText(text);
            detail.setTextColor(color(contentColor));
            detail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.5f);
            detail.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            detail.setIncludeFontPadding(false);
            // The audit variant allows unlimited lines with no ellipsis. Both variants cap the
            // text at 208 dp, so longer audit text wraps onto new lines.
            detail.setMaxLines(audit ? Integer.MAX_VALUE : 1);
            detail.setEllipsize(audit ? null : TextUtils.TruncateAt.END);
            detail.setMaxWidth(dp(CALL_BUBBLE_DETAIL_MAX_WIDTH_DP));
            LayoutParams detailParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            detailParams.leftMargin = dp(9);
            row.addView(detail, detailParams);
        }
    }

    /**
     * Resolves a file glyph from common Office and archive extensions without loading the
     * document itself. Unknown or empty extensions use the neutral file mipmap.
     */
    @DrawableRes
    public int resolveFileIcon(String fileName) {
        // Null becomes an empty string, and the name is lower-cased before each check. The first
        // match wins, in the order PDF, PPT, Word, ZIP, then Excel.
        String lower = fileName == null ? "" : fileName.toLowerCase(java.util.Locale.ROOT);
        if (MediaFileUtil.isPDF(lower)) {
            return R.mipmap.ic_file_pdf;
        }
        if (MediaFileUtil.isPPT(lower)) {
            return R.mipmap.ic_file_ppt;
        }
        if (MediaFileUtil.isWord(lower)) {
            return R.mipmap.ic_file_word;
        }
        if (MediaFileUtil.isZIP(lower)) {
            return R.mipmap.ic_file_zip;
        }
        // Excel is matched directly by its ".xls" or ".xlsx" suffix instead of through
        // MediaFileUtil.
        if (lower.endsWith(".xls") || lower.endsWith(".xlsx")) {
            return R.mipmap.ic_file_excel;
        }
        return R.mipmap.ic_file_unknown;
    }

    /**
     * Binds the message meta: call records and other cards show the time only, location cards
     * also show read and send state.
     */
    public void bindMessageMeta(long sendTimeMillis, boolean outgoing, boolean isRead, int sendStatus) {
        // Does nothing when the current card has no meta view. For a call record, that holds until
        // bindAuditMessageMeta has added one.
        if (messageMetaView == null) return;
        if (callRecordMeta) {
            messageMetaView.bindTimeOutside(sendTimeMillis, false);
            messageMetaView.setTextColor(color(R.color.call_card_time));
        } else if (locationRecordMeta) {
            messageMetaView.bindOutside(sendTimeMillis, outgoing, isRead, sendStatus);
        } else {
            messageMetaView.bindTimeOutside(sendTimeMillis, false);
        }
    }

    /**
     * Only clears what the meta view shows; the view itself stays in place.
     */
    public void clearMessageMeta() {
        if (messageMetaView != null) messageMetaView.clear();
    }

    /**
     * Binds audit meta. Call records get a trailing meta view created on demand.
     */
    public void bindAuditMessageMeta(
            long sendTimeMillis, boolean isRead, int sendStatus, boolean withinTranscriptBubble) {
        // The meta view is added last and aligned to the end, so for call records it sits below
        // the capsule row. Other cards reuse the meta view their bind created.
        if (messageMetaView == null && callRecordMeta) {
            messageMetaView = new MessageMetaView(getContext());
            LayoutParams params = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.END;
            params.topMargin = dp(2);
            addView(messageMetaView, params);
        }
        if (messageMetaView != null) {
            // The fourth argument is true only for call records that are your own or shown inside
            // a transcript bubble.
            messageMetaView.bindAuditOnBubble(
                    sendTimeMillis,
                    isRead,
                    sendStatus,
                    (withinTranscriptBubble || callRecordOwn) && callRecordMeta,
                    false);
        }
    }

    /**
     * Examples: "a.pdf" gives "PDF". "README", "name." and a null title give "FILE". ".bashrc"
     * gives "BASHRC". An extension longer than eight characters, such as "verylongext", also gives
     * "FILE".
     */
    private String resolveFileType(String title) {
        if (TextUtils.isEmpty(title)) return "FILE";
        int dot = title.lastIndexOf('.');
        if (dot < 0 || dot >= title.length() - 1) return "FILE";
        // The text after the dot is trimmed, so "a. " leaves an empty string and falls back to
        // "FILE".
        String type = title.substring(dot + 1).trim();
        if (type.isEmpty() || type.length() > 8) return "FILE";
        return type.toUpperCase(java.util.Locale.ROOT);
    }


    /**
     * The decision rests on the file-name extension alone, ignoring case. The file's content is
     * never inspected.
     */
    private boolean isVisualPreviewFile(String title) {
        if (TextUtils.isEmpty(title)) return false;
        String lower = title.toLowerCase(java.util.Locale.ROOT);
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")
                || lower.endsWith(".webp") || lower.endsWith(".gif") || lower.endsWith(".bmp")
                || lower.endsWith(".heic") || lower.endsWith(".heif")
                || lower.endsWith(".mp4") || lower.endsWith(".mov")
                || lower.endsWith(".mkv") || lower.endsWith(".webm")
                || lower.endsWith(".avi") || lower.endsWith(".m4v");
    }

    /**
     * Callers that override the tint must do so after this call, because it always resets the
     * glyph tint to the normal action colour.
     */
    private void setFileAction(@DrawableRes int icon, @StringRes int label) {
        fileActionView.setImageResource(icon);
        fileActionView.setColorFilter(color(R.color.file_card_action_icon));
        fileActionView.setContentDescription(getResources().getString(label));
    }

    /**
     * The bar becomes visible, then its fill animates to the new fraction. For example, 45 gives a
     * scale of 0.45.
     */
    private void showFileProgress(int percent) {
        fileProgressTrack.setVisibility(View.VISIBLE);
        float scale = Math.max(0f, Math.min(1f, percent / 100f));
        // The running animation is cancelled first, so rapid progress updates always end at the
        // newest value and not an older target.
        fileProgressFill.animate().cancel();
        fileProgressFill.animate().scaleX(scale).setDuration(220).start();
    }

    private GradientDrawable buildFileIconSurface() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color(R.color.file_card_icon_surface));
        drawable.setCornerRadius(dp(12));
        return drawable;
    }

    private GradientDrawable buildFileActionSurface() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color(R.color.file_card_action_surface));
        drawable.setCornerRadius(dp(17));
        return drawable;
    }

    /**
     * Track and fill share the same 2-dp radius and differ only in colour.
     */
    private GradientDrawable buildProgressDrawable(int colorRes) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color(colorRes));
        drawable.setCornerRadius(dp(2));
        return drawable;
    }

    /**
     * Every bind method starts here. Clearing the flags and nulling the control references turns
     * the meta and file setters into no-ops until a new bind sets them again.
     */
    private void resetCard() {
        locationRecordMeta = false;
        removeAllViews();
        // Drop any layer type left over from a previous bind.
        setLayerType(View.LAYER_TYPE_NONE, null);
        fileMetaView = null;
        fileActionWrap = null;
        fileActionView = null;
        fileProgressTrack = null;
        fileProgressFill = null;
        fileBaseMeta = "";
        messageMetaView = null;
        callRecordMeta = false;
        // The default state also restores vertical orientation, the 1-dp elevation and outline
        // clipping, which earlier binds may have changed.
        setOrientation(VERTICAL);
        // The call capsule sets a minimum size and padding; clear them before reuse.
        setMinimumWidth(0);
        setMinimumHeight(0);
        setPadding(0, 0, 0, 0);
        ViewCompat.setElevation(this, dp(1));
        // Shadow colours can only be set from API 28 (Android P) onward. On older versions the
        // platform defaults stay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setOutlineAmbientShadowColor(0x22000000);
            setOutlineSpotShadowColor(0x33000000);
        }
        setClipToOutline(true);
        // This undoes the wrap-content width set by a call capsule, bringing back the fixed 232-dp
        // card width and the shared outlined background.
        ensureCardWidth();
        applyCardBackground();
    }

    private void ensureCardWidth() {
        ensureCardWidth(CARD_WIDTH_DP);
    }

    /**
     * When the view has no layout params yet, new LinearLayout params are created. Otherwise only
     * the width and height of the existing params are changed, so any margins the parent set are
     * kept.
     */
    private void ensureCardWidth(int widthDp) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            params = new LayoutParams(dp(widthDp), LayoutParams.WRAP_CONTENT);
        } else {
            params.width = dp(widthDp);
            params.height = LayoutParams.WRAP_CONTENT;
        }
        setLayoutParams(params);
    }

    /**
     * The bubble width follows its content, with a 112-dp floor enforced through the minimum width
     * instead of the layout params. resetCard clears that floor again.
     */
    private void ensureCallBubbleWidth() {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            params = new LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        setLayoutParams(params);
        setMinimumWidth(dp(CALL_BUBBLE_MIN_WIDTH_DP));
    }

    /**
     * The default look is an elevated surface colour, a 1-dp outline and a 12-dp radius, painted
     * onto the shared drawable.
     */
    private void applyCardBackground() {
        cardDrawable.setColor(color(R.color.surface_elevated));
        cardDrawable.setStroke(dp(1), color(R.color.surface_outline));
        cardDrawable.setCornerRadius(dp(12));
        setBackground(cardDrawable);
    }

    /**
     * A static card would use the plain outline colour. A live card uses the active or ended
     * outline colour. The radius is always 18 dp.
     */
    private void applyLocationBackground(boolean live, boolean active) {
        cardDrawable.setColor(color(R.color.surface_elevated));
        int outline =
                live
                        ? color(
                                active
                                        ? R.color.location_card_active_outline
                                        : R.color.location_card_ended_outline)
                        : color(R.color.surface_outline);
        cardDrawable.setStroke(dp(1), outline);
        cardDrawable.setCornerRadius(dp(18));
        setBackground(cardDrawable);
        ViewCompat.setElevation(this, dp(live && active ? 3 : 2));
    }

    /**
     * Only the fill and stroke colours depend on mine. The radius is 14 dp in both cases.
     */
    private void applyFileBackground(boolean mine) {
        cardDrawable.setColor(
                color(mine ? R.color.file_card_own_surface : R.color.file_card_surface));
        cardDrawable.setStroke(
                dp(1), color(mine ? R.color.file_card_own_outline : R.color.file_card_outline));
        cardDrawable.setCornerRadius(dp(14));
        setBackground(cardDrawable);
    }

    /**
     * Your own capsules use a fixed translucent white ripple. Other capsules use the incoming
     * ripple colour resource.
     */
    private void applyCallBubbleBackground(boolean mine) {
        // Rounded surface with a ripple masked to the same rounded shape.
        final GradientDrawable surface = new GradientDrawable();
        surface.setColor(color(mine
                ? R.color.call_bubble_out_surface
                : R.color.call_bubble_in_surface));
        surface.setCornerRadius(dp(18));

        final GradientDrawable mask = new GradientDrawable();
        mask.setColor(Color.WHITE);
        mask.setCornerRadius(dp(18));
        final int ripple = mine
                ? 0x24FFFFFF
                : color(R.color.call_bubble_in_ripple);
        setBackground(new RippleDrawable(ColorStateList.valueOf(ripple), surface, mask));
        ViewCompat.setElevation(this, 0f);
    }

    private View buildMapPreview(
            String imageUrl, boolean videoStyle, String status, boolean active) {
        FrameLayout map =
                new FrameLayout(getContext());
        // The map view sets its own height here, but a caller that adds it with other layout
        // params (as bindLocation does) overrides it.
        LayoutParams params =
                new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        dp(videoStyle ? MAP_HEIGHT_DP : LOCATION_MAP_HEIGHT_DP));
        map.setLayoutParams(params);

        ImageView image = new ImageView(getContext());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // In dark mode the static map image is inverted toward dark tones.
        if (!videoStyle && ThemeManager.isDark(getContext())) {
            // Each colour channel becomes 0.72 times its negated value plus a fixed offset, and
            // alpha is kept. For example, a pure white pixel's red channel goes from 255 to about
            // 26, and black's goes to 210.
            image.setColorFilter(new ColorMatrixColorFilter(new float[] {
                    -0.72f, 0f, 0f, 0f, 210f,
                    0f, -0.72f, 0f, 0f, 216f,
                    0f, 0f, -0.72f, 0f, 224f,
                    0f, 0f, 0f, 1f, 0f
            }));
        }
        map.addView(image, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // With no URL, Glide is not called, and the frame just shows a muted background behind the
        // empty image.
        if (TextUtils.isEmpty(imageUrl)) {
            map.setBackgroundColor(color(R.color.surface_muted));
        } else {
            Glide.with(getContext())
                    .load(imageUrl)
                    .placeholder(new PlaceHolderDrawable(getContext()))
                    .error(new ColorDrawable(color(R.color.surface_muted)))
                    .transform(new RoundedCorners(dp(12)))
                    .into(image);
        }

        // The status chip and the dimming of an ended map appear only when videoStyle is set and a
        // status is given. The current callers pass a null status, so this path is not taken by
        // them.
        if (videoStyle && !TextUtils.isEmpty(status)) {
            TextView chip = new TextView(getContext());
            chip.setText(status);
            chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
            chip.setTypeface(Typeface.DEFAULT_BOLD);
            chip.setTextColor(active ? Color.WHITE : color(R.color.location_card_ended));
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(dp(10), dp(5), dp(10), dp(5));
            chip.setBackground(buildMapBadgeBackground(active));
            FrameLayout.LayoutParams chipParams =
                    new FrameLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT,
                            Gravity.TOP | Gravity.START);
            chipParams.leftMargin = dp(10);
            chipParams.topMargin = dp(10);
            map.addView(chip, chipParams);
            if (!active) {
                image.setAlpha(0.72f);
            }
        }
        return map;
    }

    /**
     * Builds a body with a title in up to three lines and added line spacing, using the detail
     * style recoloured to the primary text colour and 14 sp.
     */
    private LinearLayout buildLocationBody(String title) {
        LinearLayout body = buildBodyContainer();
        TextView titleView = buildDetailView(title);
        titleView.setTextColor(color(R.color.txt_black));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        titleView.setMaxLines(3);
        titleView.setLineSpacing(dp(2), 1f);
        body.addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return body;
    }

    /**
     * Builds a row with a tinted location glyph in a rounded square and a column beside it holding
     * the title and, when present, a status line. The colours follow whether the location is
     * active.
     */
    private LinearLayout buildLocationHeader(String title, String status, boolean active) {
        LinearLayout header = new LinearLayout(getContext());
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        FrameLayout iconWrap = new FrameLayout(getContext());
        iconWrap.setBackground(buildLocationIconBackground(active));
        header.addView(iconWrap, new LayoutParams(dp(34), dp(34)));

        ImageView icon = new ImageView(getContext());
        icon.setImageResource(io.openim.android.ouiconversation.R.mipmap.ic_chat_location);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        icon.setColorFilter(color(active
                ? R.color.location_card_accent
                : R.color.location_card_ended));
        iconWrap.addView(icon, new FrameLayout.LayoutParams(dp(19), dp(19), Gravity.CENTER));

        LinearLayout copy = new LinearLayout(getContext());
        copy.setOrientation(VERTICAL);
        LayoutParams copyParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        copyParams.leftMargin = dp(10);
        header.addView(copy, copyParams);
        copy.addView(buildTitleView(title));

        if (!TextUtils.isEmpty(status)) {
            TextView statusView = buildDetailView(status);
            LayoutParams statusParams =
                    new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            statusParams.topMargin = dp(2);
            copy.addView(statusView, statusParams);
        }
        return header;
    }

    /**
     * Storing the new view in messageMetaView is what lets bindMessageMeta reach it later.
     */
    private void addMetaRow(LinearLayout host) {
        // Meta view aligned to the trailing edge, just below the card content.
        messageMetaView = new MessageMetaView(getContext());
        LayoutParams metaParams =
                new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        metaParams.gravity = Gravity.END;
        metaParams.topMargin = dp(4);
        host.addView(messageMetaView, metaParams);
    }

    /**
     * Shared padding and full-width params for card bodies. bindLocation overrides the padding
     * with a tighter one.
     */
    private LinearLayout buildBodyContainer() {
        LinearLayout body = new LinearLayout(getContext());
        body.setOrientation(VERTICAL);
        body.setPadding(dp(13), dp(11), dp(13), dp(11));
        body.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return body;
    }

    /**
     * Null or empty text becomes an empty string, other text is trimmed, and the title is cut to
     * one ellipsized line unless a caller raises the limit.
     */
    private TextView buildTitleView(String text) {
        TextView title = new TextView(getContext());
        title.setText(TextUtils.isEmpty(text) ? "" : text.trim());
        title.setTextColor(color(R.color.txt_black));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        return title;
    }

    /**
     * Unlike the title, the text is not trimmed. It wraps to at most two lines before ellipsizing.
     */
    private TextView buildDetailView(String text) {
        TextView detail = new TextView(getContext());
        detail.setText(text);
        detail.setTextColor(color(R.color.txt_shallow));
        detail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        detail.setMaxLines(2);
        detail.setEllipsize(TextUtils.TruncateAt.END);
        return detail;
    }

    /**
     * Active chips are a solid accent fill. Ended chips get a soft fill plus an outline. The other
     * chip builders below follow the same active and ended pattern with different radii and fills.
     */
    private GradientDrawable buildStatusChipBackground(boolean active) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dp(8));
        if (active) {
            drawable.setColor(color(R.color.location_card_accent));
        } else {
            drawable.setColor(color(R.color.location_card_ended_soft));
            drawable.setStroke(dp(1), color(R.color.location_card_ended_outline));
        }
        return drawable;
    }

    private GradientDrawable buildActionChipBackground(boolean active) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dp(10));
        if (active) {
            drawable.setColor(color(R.color.location_card_accent_soft));
        } else {
            drawable.setColor(color(R.color.location_card_ended_soft));
            drawable.setStroke(dp(1), color(R.color.location_card_ended_outline));
        }
        return drawable;
    }

    private GradientDrawable buildMapBadgeBackground(boolean active) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dp(12));
        drawable.setColor(
                color(active ? R.color.location_card_accent : R.color.location_card_ended_soft));
        if (!active) {
            drawable.setStroke(dp(1), color(R.color.location_card_ended_outline));
        }
        return drawable;
    }

    private GradientDrawable buildLocationIconBackground(boolean active) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dp(11));
        drawable.setColor(
                color(active
                        ? R.color.location_card_accent_soft
                        : R.color.location_card_ended_soft));
        return drawable;
    }

    /**
     * The value is multiplied by the screen density and rounded to the nearest pixel. At density
     * 2.75, dp(14) is 38.5, which rounds to 39, and dp(0.5f) is 1.375, which rounds to 1.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Colours are resolved through ContextCompat against this view's context, so theme-specific
     * colour resources apply.
     */
    private int color(@ColorRes int colorRes) {
        return ContextCompat.getColor(getContext(), colorRes);
    }
}
