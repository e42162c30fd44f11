/*
 * Shows a full-screen, swipeable preview of chat images and videos taken from a shared
 * PreviewMediaVM. Each page is built by MediaPagerAdapter: a PinchImageView loaded through
 * ChatImageLoader for images, or a CachedVideoPage that wraps an ExoPlayer and a poster image for
 * videos. A single PreviewInteractionTouchListener per page routes touches to video pinch-zoom
 * (VideoZoomController), taps, a long-press save/edit prompt and swipe-down-to-dismiss. The
 * activity re-checks HistoryClearManager on create, on resume, on each history change and before
 * each action, and closes itself once the source messages are no longer kept. Saving runs through
 * MediaSaveManager behind a progress dialog, and an edited image can be handed to
 * vm.editedImageSender instead.
 */
package io.openim.android.ouiconversation.ui;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import io.openim.android.ouiconversation.R;
import io.openim.android.ouiconversation.databinding.ActivityPreviewBinding;
import io.openim.android.ouiconversation.utils.ChatImageLoader;
import io.openim.android.ouiconversation.utils.MediaSaveManager;
import io.openim.android.ouiconversation.widget.ImageActionDialog;
import io.openim.android.ouiconversation.widget.VideoStreamCache;
import io.openim.android.ouicore.base.BasicActivity;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.diagnostics.MediaDiagnostics;
import io.openim.android.ouicore.im.HistoryClearManager;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.utils.Common;
import io.openim.android.ouicore.utils.HasPermissions;
import io.openim.android.ouicore.utils.MediaFileUtil;
import io.openim.android.ouicore.utils.MediaPermissionCompat;
import io.openim.android.ouicore.vm.PreviewMediaVM;
import io.openim.android.ouicore.vm.PreviewMediaVM.MediaData;
import io.openim.android.ouicore.widget.AppNotice;
import io.openim.android.ouicore.widget.PinchImageView;
import io.openim.android.ouicore.widget.ProgressDialog;
import io.reactivex.Observable;
import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PreviewMediaActivity extends BasicActivity<ActivityPreviewBinding> implements HistoryClearManager.Listener {
    /**
     * Page dots, one per media item, whose indices match pager positions; addGuideView rebuilds
     * them and onPageSelected marks only the current one selected.
     */
    private final List<View> guideView = new ArrayList<>();
    /**
     * Converted to pixels in finishOrRestore; a drag whose translation reaches this distance
     * closes the preview, and a shorter one springs back.
     */
    private static final float SWIPE_DISMISS_THRESHOLD_DP = 140f;
    /**
     * Used twice: the touch listener posts its long-press runnable after this delay, and
     * isMediaSaveLongPressReady also requires the activity-level press to have lasted at least
     * this long.
     */
    private static final long MEDIA_SAVE_LONG_PRESS_DELAY_MS = 800L;
    /**
     * Bundle key for the pager position; initView prefers it over vm.currentIndex so a recreated
     * activity reopens on the same page.
     */
    private static final String STATE_CURRENT_INDEX = "preview_current_index";
    /**
     * Registered as a field initializer so registration happens before the activity is started, as
     * the Activity Result API requires; results arrive in onImageEdited.
     */
    private final ActivityResultLauncher<android.content.Intent> imageEditorLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onImageEdited);
    private PreviewMediaVM vm;
    private MediaPagerAdapter mediaPagerAdapter;
    private HasPermissions mediaSavePermission;
    private ProgressDialog saveDialog;
    /**
     * Shared guard for saving and sending: set when either starts and cleared on success, failure
     * or destroy, so a second save or send is ignored while one is running.
     */
    private boolean saveInProgress;
    /**
     * Sticky once set: every later mediaStillAvailable call returns false at once, without
     * repeating the teardown.
     */
    private boolean historyInvalidated;
    /**
     * Account generation captured at creation; a later generation reported by HistoryClearManager
     * makes the preview invalid even if the media itself is still kept.
     */
    private long historyGeneration;
    /**
     * Written only in dispatchTouchEvent, so it reflects the raw single-finger press across the
     * whole window, independent of any page's listener.
     */
    private boolean mediaPressActive;
    private long mediaPressStartedAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: system bars are set before the layout is inflated, and vm is looked
        // up before the history check because getMediaDataList reads it.
        super.onCreate(savedInstanceState);
        configurePreviewSystemBars();
        viewBinding(ActivityPreviewBinding.inflate(getLayoutInflater()));
        mediaSavePermission = new HasPermissions(this, MediaPermissionCompat.mediaSavePermissions());
        vm = Easy.find(PreviewMediaVM.class);
        // The listener is registered before the first check, so clears that happen after this
        // point also close the preview.
        historyGeneration = HistoryClearManager.getInstance().captureAccountGeneration();
        HistoryClearManager.getInstance().addListener(this);
        // When the check fails it has already called finish, so the pager is never built and
        // initView cannot hit an empty or stale list.
        if (mediaStillAvailable()) {
            initView(savedInstanceState);
        }
    }

    // Closes the preview once its source messages have been cleared from history.
    private boolean mediaStillAvailable() {
        // Also returns false while the activity is finishing or destroyed, so callbacks arriving
        // during teardown do nothing.
        if (historyInvalidated || isFinishing() || isDestroyed()) {
            return false;
        }
        HistoryClearManager manager = HistoryClearManager.getInstance();
        // Both conditions must hold: the account generation still matches the one captured in
        // onCreate, and PreviewMediaVM.sourcesVisible accepts the list using manager::shouldKeep
        // as its test.
        boolean visible = manager.isAccountGenerationCurrent(historyGeneration)
                && PreviewMediaVM.sourcesVisible(getMediaDataList(), manager::shouldKeep);
        if (visible) {
            return true;
        }
        // Teardown runs at most once: the flag makes every later call return early. The sender is
        // cleared so a pending editor result cannot send, then video players are released before
        // finish.
        historyInvalidated = true;
        if (vm != null) {
            vm.editedImageSender = null;
        }
        N.clearDispose(this);
        if (mediaPagerAdapter != null) {
            mediaPagerAdapter.releaseAll();
        }
        finish();
        return false;
    }

    @Override
    public void onHistoryClearsChanged(Set<String> accountKeys) {
        // runOnUiThread keeps the check, and any player release or finish it triggers, on the main
        // thread whichever thread reports the change.
        runOnUiThread(this::mediaStillAvailable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checks on return to the foreground to catch history clears that happened while the
        // activity was paused; the vm guard skips this when no view model was found.
        if (vm != null) {
            mediaStillAvailable();
        }
    }

    private void configurePreviewSystemBars() {
        // Gives opaque black status and navigation bars that the window draws itself; clearing the
        // system UI visibility flags drops any light-bar or fullscreen flags, and the keyboard is
        // kept hidden.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(android.graphics.Color.BLACK);
        getWindow().setNavigationBarColor(android.graphics.Color.BLACK);
        getWindow().getDecorView().setSystemUiVisibility(0);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Activity dispatch sees every event before the page listeners do, so the press start time
        // is recorded even when a child consumes the touch. A second finger, a cancel or a lift
        // ends the press, which stops a pinch or a lifted finger from counting as a long press.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mediaPressActive = true;
                mediaPressStartedAt = SystemClock.uptimeMillis();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mediaPressActive = false;
                break;
        }
        // The result of normal dispatch is returned unchanged; this override only observes.
        return super.dispatchTouchEvent(event);
    }

    private boolean isMediaSaveLongPressReady() {
        // Example: a press starting at uptime 1000 is ready at uptime 1800 or later, and only if
        // no second finger, cancel or lift came in between.
        return mediaPressActive
                && SystemClock.uptimeMillis() - mediaPressStartedAt >= MEDIA_SAVE_LONG_PRESS_DELAY_MS;
    }

    private void initView(Bundle savedInstanceState) {
        // An empty list means there is nothing to show, so the activity closes without building
        // the pager.
        List<MediaData> mediaDataList = getMediaDataList();
        if (mediaDataList.isEmpty()) {
            finish();
            return;
        }
        // The saved index wins over vm.currentIndex and is clamped into range; with 3 items a
        // stored 5 becomes 2, and -1 becomes 0.
        int currentIndex = Math.max(0, Math.min(savedInstanceState == null ? vm.currentIndex : savedInstanceState.getInt(STATE_CURRENT_INDEX, vm.currentIndex), mediaDataList.size() - 1));
        vm.currentIndex = currentIndex;
        // The adapter gets the starting index so that only a video on that page starts playing as
        // soon as it is built.
        mediaPagerAdapter = new MediaPagerAdapter(mediaDataList, currentIndex);
        view.pager.setAdapter(mediaPagerAdapter);
        // Jumps without animation so intermediate pages are not scrolled through on open.
        view.pager.setCurrentItem(currentIndex, false);
        addGuideView(mediaDataList, currentIndex);
        updatePageIndicator(currentIndex, mediaDataList.size());
        updateDownloadVisibility(getCurrentMediaData());
        updateMediaMeta(getCurrentMediaData());
        // Only page selection matters; scroll offsets and scroll states are ignored.
        view.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // All videos are paused before the new page's UI is updated; play then pauses
                // again and starts the selected page only if it is a video.
                vm.currentIndex = position;
                mediaPagerAdapter.pauseAll();
                updateDownloadVisibility(getCurrentMediaData());
                updatePageIndicator(position, mediaDataList.size());
                updateMediaMeta(getCurrentMediaData());
                mediaPagerAdapter.play(position);
                for (int i = 0; i < guideView.size(); i++) {
                    guideView.get(i).setSelected(i == position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The download button goes straight to saving; the close button uses toBack from the base
        // class.
        view.download.setOnClickListener(v -> downloadCurrentMedia());
        view.close.setOnClickListener(this::toBack);
    }

    public void downloadCurrentMedia() {
        // Every entry point re-checks availability first, so a tap after the history was cleared
        // closes the preview instead of saving.
        if (!mediaStillAvailable()) return;
        MediaData data = getCurrentMediaData();
        // Returns quietly while a save or send is running, or when the current item has no URL.
        if (data == null || TextUtils.isEmpty(data.mediaUrl) || saveInProgress) {
            return;
        }
        // The item is captured now, so the save targets the page shown at tap time even if the
        // user swipes before permission is settled.
        mediaSavePermission.safeGo(() -> saveCurrentMedia(data));
    }

    public void showSaveCurrentMediaConfirm() {
        // Public entry point for other classes; it only forwards to the private prompt.
        promptSaveCurrentMedia();
    }

    private void promptSaveCurrentMedia() {
        if (!mediaStillAvailable()) return;
        MediaData data = getCurrentMediaData();
        if (data == null || TextUtils.isEmpty(data.mediaUrl)) {
            return;
        }
        // Videos and animated images get a single save action; only still images also offer
        // editing.
        if (data.isVideo || ImageEditorActivity.isAnimatedSource(data.mediaUrl)) {
            ImageActionDialog.show(this, R.string.preview_image_actions,
                    R.string.preview_media_actions_hint,
                    R.string.preview_save_to_phone,
                    this::downloadCurrentMedia,
                    null,
                    null);
            return;
        }
        ImageActionDialog.show(this, R.string.preview_image_actions,
                R.string.preview_image_actions_hint,
                R.string.preview_edit_image,
                () -> imageEditorLauncher.launch(ImageEditorActivity.createPreviewIntent(this, data.mediaUrl,
                        vm != null && vm.editedImageSender != null)),
                R.string.preview_save_to_phone,
                this::downloadCurrentMedia);
    }

    private void onImageEdited(ActivityResult result) {
        if (!mediaStillAvailable()) return;
        // A cancelled editor or one that returns no data leaves the preview unchanged.
        if (result.getResultCode() != RESULT_OK || result.getData() == null) return;
        android.content.Intent data = result.getData();
        String imagePath = data.getStringExtra("image_editor_output_path");
        // A missing action extra defaults to ACTION_SAVE, which falls through to saving.
        int action = data.getIntExtra("image_editor_result_action", ImageEditorActivity.ACTION_SAVE);
        // Without an output path there is nothing to send or save, whatever action was chosen.
        if (TextUtils.isEmpty(imagePath)) return;
        // ACTION_SEND sends the edited image; anything else saves it to the phone.
        if (action == ImageEditorActivity.ACTION_SEND) {
            sendEditedImage(imagePath);
            return;
        }
        // Builds a standalone item that is not in the pager list; its timestamp key keeps it
        // distinct, and isVideo false makes the save use the IMAGE type.
        MediaData editedMedia = new MediaData("edited-" + System.currentTimeMillis());
        editedMedia.mediaUrl = imagePath;
        editedMedia.isVideo = false;
        mediaSavePermission.safeGo(() -> saveCurrentMedia(editedMedia));
    }

    private void sendEditedImage(String imagePath) {
        if (!mediaStillAvailable()) return;
        // Sending needs a sender in the view model and no other save or send running.
        if (vm == null || vm.editedImageSender == null || saveInProgress) return;
        saveInProgress = true;
        showSaveDialog();
        // The same progress dialog used for saving is reused here, with the sending text.
        saveDialog.setInfo(getString(R.string.image_editor_sending));
        // If preparation yields an empty or null path, the original editor output is sent instead.
        N.addDispose(this, Observable.fromCallable(() -> {
            String preparedPath = MediaFileUtil.prepareImageForSend(imagePath);
            return TextUtils.isEmpty(preparedPath) ? imagePath : preparedPath;
        }).compose(N.IOMain()).subscribeWith(new DisposableObserver<String>() {
            @Override
            public void onNext(String preparedPath) {
                // The state is re-checked after the background step because history may have been
                // cleared meanwhile; in that case the dialog is released and nothing is sent.
                saveInProgress = false;
                releaseSaveDialog();
                if (!mediaStillAvailable() || vm == null || vm.editedImageSender == null) return;
                vm.editedImageSender.send(preparedPath);
                // A successful send closes the preview.
                finish();
            }

            @Override
            public void onError(Throwable e) {
                // The finally block removes this observer even if the dialog or toast code throws.
                try {
                    saveInProgress = false;
                    releaseSaveDialog();
                    showSaveToast(io.openim.android.ouicore.R.string.send_failed);
                } finally {
                    dispose();
                    N.removeDispose(PreviewMediaActivity.this, this);
                }
            }

            @Override
            public void onComplete() {
                dispose();
                N.removeDispose(PreviewMediaActivity.this, this);
            }
        }));
    }

    private void updatePageIndicator(int position, int total) {
        // Hidden for zero or one item. Otherwise it is 1-based: position 0 of 3 is formatted with
        // the arguments 1 and 3.
        if (total <= 1) {
            view.pageIndex.setVisibility(View.GONE);
            return;
        }
        view.pageIndex.setVisibility(View.VISIBLE);
        view.pageIndex.setText(getString(io.openim.android.ouicore.R.string.format_page_indicator, position + 1, total));
    }

    private void updateMediaMeta(@Nullable MediaData data) {
        // A null item hides the whole meta block; otherwise the date and caption are each shown
        // only when non-empty.
        if (data == null) {
            view.mediaMetaContainer.setVisibility(View.GONE);
            return;
        }
        boolean hasDate = !TextUtils.isEmpty(data.dateLabel);
        boolean hasCaption = !TextUtils.isEmpty(data.caption);
        if (hasDate) {
            view.mediaMetaDate.setText(data.dateLabel);
            view.mediaMetaDate.setVisibility(View.VISIBLE);
        } else {
            view.mediaMetaDate.setVisibility(View.GONE);
        }
        if (hasCaption) {
            view.mediaMetaCaption.setText(data.caption);
            view.mediaMetaCaption.setVisibility(View.VISIBLE);
        } else {
            view.mediaMetaCaption.setVisibility(View.GONE);
        }
        // The container stays visible when at least one of the two lines has text.
        view.mediaMetaContainer.setVisibility(hasDate || hasCaption ? View.VISIBLE : View.GONE);
    }

    private List<MediaData> getMediaDataList() {
        // Never returns null. It returns the view model's own list when that list is non-empty,
        // otherwise a new one-item list holding the single mediaData, otherwise a new empty list.
        if (vm == null) {
            return new ArrayList<>();
        }
        if (vm.mediaDataList != null && !vm.mediaDataList.isEmpty()) {
            return vm.mediaDataList;
        }
        if (vm.mediaData != null) {
            return new ArrayList<>(Collections.singletonList(vm.mediaData));
        }
        return new ArrayList<>();
    }

    @Nullable
    private MediaData getCurrentMediaData() {
        List<MediaData> list = getMediaDataList();
        if (list.isEmpty()) {
            return null;
        }
        // Clamps the pager position to the list; with 3 items a position of 4 reads item 2.
        int index = Math.max(0, Math.min(view.pager.getCurrentItem(), list.size() - 1));
        return list.get(index);
    }

    private void updateDownloadVisibility(@Nullable MediaData data) {
        // Text and alpha are reset each time so any dimming left by applyOverlayDragState is
        // undone when the page changes.
        boolean visible = data != null && !TextUtils.isEmpty(data.mediaUrl);
        view.download.setText(R.string.preview_save_to_phone);
        view.download.setAlpha(1f);
        view.download.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void applyOverlayDragState(float translationY, float contentAlpha) {
        // The overlays follow the drag at 28% of its distance; a 200 px drag moves them 56 px.
        // They share the media's alpha.
        float overlayTranslation = translationY * 0.28f;
        view.close.setTranslationY(overlayTranslation);
        view.pageIndex.setTranslationY(overlayTranslation);
        view.download.setTranslationY(overlayTranslation);
        view.mediaMetaContainer.setTranslationY(overlayTranslation);
        view.guide.setTranslationY(overlayTranslation);

        view.close.setAlpha(contentAlpha);
        view.pageIndex.setAlpha(contentAlpha);
        view.download.setAlpha(contentAlpha);
        view.mediaMetaContainer.setAlpha(contentAlpha);
        view.guide.setAlpha(contentAlpha);
    }

    private void restoreOverlayState() {
        restoreOverlayView(view.close);
        restoreOverlayView(view.pageIndex);
        restoreOverlayView(view.download);
        restoreOverlayView(view.mediaMetaContainer);
        restoreOverlayView(view.guide);
    }

    private void restoreOverlayView(View overlayView) {
        // Animates back over 180 ms, the same duration finishOrRestore uses for the media and
        // background mask.
        overlayView.animate().translationY(0f).alpha(1f).setDuration(180L).start();
    }

    private void saveCurrentMedia(MediaData mediaData) {
        if (!mediaStillAvailable()) return;
        String mediaUrl = mediaData.mediaUrl.trim();
        saveInProgress = true;
        showSaveDialog();
        boolean remote = mediaUrl.startsWith("https://") || mediaUrl.startsWith("http://");
        // Progress events update the dialog and the completing event shows the saved directory;
        // every terminal path clears saveInProgress and releases the dialog.
        N.addDispose(this, MediaSaveManager.save(
                this,
                mediaData.isVideo ? MediaSaveManager.Type.VIDEO : MediaSaveManager.Type.IMAGE,
                remote ? "" : mediaUrl,
                remote ? mediaUrl : "",
                null,
                null
        ).compose(N.IOMain()).subscribeWith(new DisposableObserver<MediaSaveManager.Event>() {
            @Override
            public void onNext(MediaSaveManager.Event event) {
                if (event.isComplete()) {
                    finishSave(event.result);
                } else {
                    updateSaveProgress(event.progress);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                try {
                    failSave();
                } finally {
                    dispose();
                    N.removeDispose(PreviewMediaActivity.this, this);
                }
            }

            @Override
            public void onComplete() {
                dispose();
                N.removeDispose(PreviewMediaActivity.this, this);
            }
        }));
    }

    private void showSaveDialog() {
        // A new dialog is created on each call and replaces the field; touching outside cannot
        // dismiss it.
        saveDialog = new ProgressDialog(this);
        saveDialog.setInfo(getString(R.string.media_saving));
        saveDialog.setCanceledOnTouchOutside(false);
        saveDialog.show();
    }

    private void updateSaveProgress(int progress) {
        // Progress that arrives after the dialog is released is ignored.
        if (saveDialog != null && saveDialog.isShowing()) {
            saveDialog.setInfo(getString(R.string.media_saving_progress, progress));
        }
    }

    private void finishSave(MediaSaveManager.Result result) {
        saveInProgress = false;
        releaseSaveDialog();
        // The toast names the directory reported in the result.
        AppNotice.makeText(this, getString(R.string.preview_saved_to_phone, result.directory), Toast.LENGTH_SHORT).show();
    }

    private void failSave() {
        saveInProgress = false;
        releaseSaveDialog();
        showSaveToast(io.openim.android.ouicore.R.string.save_failure);
    }

    private void showSaveToast(int resId) {
        AppNotice.makeText(this, getString(resId), Toast.LENGTH_SHORT).show();
    }

    private void releaseSaveDialog() {
        // The field is nulled even if the dialog was not showing, so later progress updates become
        // no-ops.
        if (saveDialog != null && saveDialog.isShowing()) {
            saveDialog.dismiss();
        }
        saveDialog = null;
    }

    private void addGuideView(List<MediaData> mediaDataList, int currentIndex) {
        // Rebuilt from scratch each time. The row is hidden for a single item; the first dot has
        // no left margin and the others get 10 raw pixels.
        guideView.clear();
        view.guide.removeAllViews();
        view.guide.setVisibility(mediaDataList.size() > 1 ? View.VISIBLE : View.GONE);
        for (int i = 0; i < mediaDataList.size(); i++) {
            View dot = new View(this);
            dot.setBackgroundResource(io.openim.android.ouicore.R.drawable.selector_guide_bg);
            dot.setSelected(i == currentIndex);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    getResources().getDimensionPixelSize(io.openim.android.ouicore.R.dimen.gudieview_width),
                    getResources().getDimensionPixelSize(io.openim.android.ouicore.R.dimen.gudieview_heigh));
            layoutParams.setMargins(i == 0 ? 0 : 10, 0, 0, 0);
            view.guide.addView(dot, layoutParams);
            guideView.add(dot);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the foreground pauses every built video; none resumes until a page is selected
        // or played again.
        if (mediaPagerAdapter != null) {
            mediaPagerAdapter.pauseAll();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Falls back to vm.currentIndex if the binding or pager is not available.
        int index = view != null && view.pager != null ? view.pager.getCurrentItem() : vm.currentIndex;
        outState.putInt(STATE_CURRENT_INDEX, index);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void recycle() {
        // Easy.delete here pairs with the Easy.find in onCreate.
        N.clearDispose(this);
        Easy.delete(PreviewMediaVM.class);
    }

    @Override
    protected void onDestroy() {
        // The listener is removed first so no history callback reaches a destroyed activity. The
        // dialog is dismissed, players are released, and the adapter is detached before the base
        // teardown.
        HistoryClearManager.getInstance().removeListener(this);
        saveInProgress = false;
        releaseSaveDialog();
        if (mediaPagerAdapter != null) {
            mediaPagerAdapter.releaseAll();
        }
        view.pager.setAdapter(null);
        super.onDestroy();
    }

    /**
     * Holds its own copy of the items, so the page count stays fixed if the view model's list
     * changes. videoViews maps item keys to the video pages that are currently built, and
     * pauseAll, play and releaseAll only reach pages found there.
     */
    private static class MediaPagerAdapter extends PagerAdapter {
        private final List<MediaData> list = new ArrayList<>();
        private final Map<String, CachedVideoPage> videoViews = new HashMap<>();
        private final int initialIndex;

        MediaPagerAdapter(List<MediaData> mediaDataList, int initialIndex) {
            this.list.addAll(mediaDataList);
            this.initialIndex = initialIndex;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            MediaData data = list.get(position);
            // A video page autoplays only when it is the starting page and the pager is actually
            // showing it; the play is posted so it runs after the page is attached.
            if (data.isVideo) {
                Context context = container.getContext();
                CachedVideoPage videoView = new CachedVideoPage(context, data);
                videoViews.put(data.key, videoView);
                if (position == initialIndex && ((ViewPager) container).getCurrentItem() == position) {
                    videoView.post(videoView::play);
                }
                // One listener is installed on the page, the player view, the poster and the
                // surface, so a touch reaching any layer runs through the same zoom, tap and
                // dismiss logic. Dismiss is allowed only while not zoomed; a single tap toggles
                // the controls and a double tap toggles playback.
                if (container.getContext() instanceof PreviewMediaActivity) {
                    PreviewMediaActivity activity = (PreviewMediaActivity) container.getContext();
                    View videoSurface = videoView.getVideoSurface();
                    VideoZoomController videoZoomController = new VideoZoomController(activity, videoSurface, videoView.posterImageView);
                    PreviewInteractionTouchListener interactionTouchListener = new PreviewInteractionTouchListener(
                            activity,
                            videoView,
                            () -> !videoZoomController.isZoomed(),
                            videoView::toggleControls,
                            videoView::togglePlayback,
                            videoZoomController
                    );
                    videoView.setOnTouchListener(interactionTouchListener);
                    videoView.playerView.setOnTouchListener(interactionTouchListener);
                    videoView.posterImageView.setOnTouchListener(interactionTouchListener);
                    videoSurface.setOnTouchListener(interactionTouchListener);
                }
                container.addView(videoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return videoView;
            }

            // The image page is a FrameLayout whose first child is the image, which destroyItem
            // relies on, with a centered text view on top that ChatImageLoader can use for state
            // messages.
            Context context = container.getContext();
            PinchImageView imageView = new PinchImageView(context);
            imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            FrameLayout frameLayout = new FrameLayout(container.getContext());
            frameLayout.addView(imageView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            TextView stateText = new TextView(container.getContext());
            stateText.setTextColor(Color.WHITE);
            stateText.setTextSize(14f);
            stateText.setGravity(Gravity.CENTER);
            stateText.setPadding(Common.dp2px(16), Common.dp2px(12), Common.dp2px(16), Common.dp2px(12));
            stateText.setBackgroundResource(io.openim.android.ouicore.R.drawable.sty_radius_6_000000);
            frameLayout.addView(stateText, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER));
            Uri loadedUri = Uri.parse(data.mediaUrl);
            String path = loadedUri.getPath();
            // TIFF sources also get the thumbnail as a fallback.
            boolean tiffSource = path != null && (path.toLowerCase(Locale.ROOT).endsWith(".tiff")
                    || path.toLowerCase(Locale.ROOT).endsWith(".tif"));
            // The thumbnail is passed as the preview, and for TIFF paths also as the fallback
            // source.
            ChatImageLoader.load(imageView,
                    stateText,
                    data.mediaUrl,
                    data.thumbnail,
                    tiffSource ? data.thumbnail : null,
                    new RequestOptions().optionalCenterInside());
            // A tap retries a failed load when ChatImageLoader.retry accepts it; otherwise the tap
            // closes the preview.
            imageView.setOnClickListener(v -> {
                if (!ChatImageLoader.retry(imageView)) {
                    ((Activity) v.getContext()).finish();
                }
            });
            if (container.getContext() instanceof PreviewMediaActivity) {
                PreviewMediaActivity activity = (PreviewMediaActivity) container.getContext();
                // An image can start a swipe-dismiss only when it cannot scroll vertically in
                // either direction and its pinch mode is not 2.
                SwipeDismissEligibility eligibility = () -> {
                    if (imageView.canScrollVertically(-1) || imageView.canScrollVertically(1)) {
                        return false;
                    }
                    return imageView.getPinchMode() != 2;
                };
                // Image pages get no tap or zoom handlers; because the listener then returns false
                // for unhandled events, PinchImageView's own touch handling and the click listener
                // still run.
                imageView.setOnTouchListener(new PreviewInteractionTouchListener(activity, imageView, eligibility, null, null, null));
            }
            container.addView(frameLayout);
            return frameLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The map entry is removed before the page is released; the bounds check guards
            // against positions outside the copied list.
            if (position >= 0 && position < list.size()) {
                videoViews.remove(list.get(position).key);
            }
            // Video pages release their player; image pages clear their pending load.
            if (object instanceof CachedVideoPage) {
                ((CachedVideoPage) object).release();
            } else if (object instanceof FrameLayout) {
                View child = ((FrameLayout) object).getChildAt(0);
                if (child instanceof ImageView) {
                    ChatImageLoader.clear((ImageView) child);
                }
            }
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object returned by instantiateItem is the page view itself.
            return view.equals(object);
        }

        void play(int position) {
            // Out-of-range positions are ignored; for an image page every video is paused and
            // nothing starts.
            if (position < 0 || position >= list.size()) {
                return;
            }
            pauseAll();
            MediaData data = list.get(position);
            if (!data.isVideo) {
                return;
            }
            CachedVideoPage videoView = videoViews.get(data.key);
            // A video page that is not built yet is skipped; instantiateItem starts it only when
            // it is the starting page.
            if (videoView != null) {
                videoView.post(videoView::play);
            }
        }

        void pauseAll() {
            for (CachedVideoPage videoView : videoViews.values()) {
                videoView.pause();
            }
        }

        void releaseAll() {
            // Iterates over a copy of the values; release is idempotent, so calling this twice is
            // harmless.
            for (CachedVideoPage videoView : new ArrayList<>(videoViews.values())) {
                videoView.release();
            }
            videoViews.clear();
        }
    }

    /**
     * Stacks three layers: the PlayerView at the bottom, a poster image that hides it until a
     * first frame is rendered, and a loading or error pill on top. The player gets its media item
     * in the constructor but is prepared only on the first play, so pages that are never played
     * never prepare a player.
     */
    private static class CachedVideoPage extends FrameLayout {
        private final PlayerView playerView;
        private final ImageView posterImageView;
        private final LinearLayout loadingOverlay;
        private final ProgressBar loadingProgress;
        private final TextView loadingText;
        private final ExoPlayer player;
        private final String mediaUrl;
        /**
         * prepared records that prepare has been called; firstFrameRendered decides whether READY
         * hides the loading pill; released turns every later play, pause or retry into a no-op.
         */
        private boolean prepared;
        private boolean firstFrameRendered;
        private boolean released;

        CachedVideoPage(Context context, MediaData data) {
            super(context);
            mediaUrl = data.mediaUrl;
            setBackgroundColor(Color.BLACK);

            playerView = new PlayerView(context);
            // The built-in controller auto-shows and hides on touch, buffering is shown only while
            // playing, and the last frame is kept on player reset.
            playerView.setUseController(true);
            playerView.setControllerAutoShow(true);
            playerView.setControllerHideOnTouch(true);
            playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
            playerView.setKeepContentOnPlayerReset(true);
            addView(playerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            posterImageView = new ImageView(context);
            posterImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            posterImageView.setBackgroundColor(Color.BLACK);
            addView(posterImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // The poster is loaded from the item's thumbnail.
            Glide.with(context).load(data.thumbnail).into(posterImageView);

            loadingOverlay = new LinearLayout(context);
            loadingOverlay.setOrientation(LinearLayout.HORIZONTAL);
            loadingOverlay.setGravity(Gravity.CENTER);
            // Builds a translucent black rounded pill holding a small white spinner and a text
            // label, centered over the video.
            loadingOverlay.setPadding(dp(context, 14), dp(context, 9), dp(context, 14), dp(context, 9));
            GradientDrawable loadingBackground = new GradientDrawable();
            loadingBackground.setColor(0xB8000000);
            loadingBackground.setCornerRadius(dp(context, 18));
            loadingOverlay.setBackground(loadingBackground);

            loadingProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            loadingProgress.setIndeterminate(true);
            loadingProgress.getIndeterminateDrawable().setTint(Color.WHITE);
            loadingOverlay.addView(loadingProgress, new LinearLayout.LayoutParams(dp(context, 18), dp(context, 18)));

            loadingText = new TextView(context);
            loadingText.setText(R.string.video_loading);
            loadingText.setTextColor(Color.WHITE);
            loadingText.setTextSize(14f);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            textParams.leftMargin = dp(context, 8);
            loadingOverlay.addView(loadingText, textParams);
            addView(loadingOverlay, new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER));
            // Loading is shown from construction and stays up until a first frame is rendered.
            showLoading();

            @SuppressLint("UnsafeOptInUsageError")
            DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(
                    VideoStreamCache.playbackDataSourceFactory(context));
            player = new ExoPlayer.Builder(context).setMediaSourceFactory(mediaSourceFactory).build();
            playerView.setPlayer(player);
            MediaDiagnostics diagnostics = new MediaDiagnostics(mediaUrl, "video", "media_playback");
            player.addListener(new Player.Listener() {
                // Hides the poster and the pill only once a frame is actually on screen.
                @Override
                public void onRenderedFirstFrame() {
                    firstFrameRendered = true;
                    hideLoadingAndPoster();
                }

                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    // BUFFERING always shows the pill; READY hides it only after the first frame,
                    // otherwise the poster and spinner stay up; ENDED records success and hides
                    // the pill at once, without a fade.
                    if (playbackState == Player.STATE_BUFFERING) {
                        showLoading();
                    } else if (playbackState == Player.STATE_READY) {
                        if (firstFrameRendered) {
                            hideLoadingOverlay();
                        } else {
                            showLoading();
                        }
                    } else if (playbackState == Player.STATE_ENDED) {
                        diagnostics.success();
                        loadingOverlay.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onPlayerError(@NonNull PlaybackException error) {
                    diagnostics.failure("decode_failed");
                    posterImageView.setVisibility(View.VISIBLE);
                    showPlaybackError();
                }
            });
            // Only the media item is set here; prepare is deferred to play.
            player.setMediaItem(VideoStreamCache.mediaItem(mediaUrl));
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }

        View getVideoSurface() {
            // Falls back to the PlayerView when no surface view exists, so zooming transforms the
            // whole player view instead.
            View surface = playerView.getVideoSurfaceView();
            return surface == null ? playerView : surface;
        }

        void play() {
            // After an error, play restarts the whole pipeline through retryPlayback instead of
            // resuming.
            if (released) {
                return;
            }
            if (player.getPlayerError() != null) {
                retryPlayback();
                return;
            }
            // The first play prepares the player, shows loading and asks VideoStreamCache to
            // prefetch; later calls skip this.
            if (!prepared) {
                prepared = true;
                showLoading();
                player.prepare();
                VideoStreamCache.prefetch(getContext(), mediaUrl);
            }
            // A finished video restarts from the beginning.
            if (player.getPlaybackState() == Player.STATE_ENDED) {
                player.seekTo(0);
            }
            player.play();
            playerView.showController();
        }

        /**
         * Rebuilds playback from scratch: stop, clear, set the same item, prepare and play.
         * firstFrameRendered is reset so the poster and spinner stay until the new first frame.
         */
        private void retryPlayback() {
            if (released) {
                return;
            }
            firstFrameRendered = false;
            prepared = true;
            showLoading();
            player.stop();
            player.clearMediaItems();
            player.setMediaItem(VideoStreamCache.mediaItem(mediaUrl));
            player.prepare();
            player.play();
            VideoStreamCache.retry(getContext(), mediaUrl);
        }

        private void showLoading() {
            // Cancelling a running fade stops its end action, which would otherwise set the pill
            // GONE just after it is shown. The click handler from the error state is removed so a
            // tap cannot retry while loading.
            loadingOverlay.animate().cancel();
            loadingOverlay.setOnClickListener(null);
            loadingOverlay.setClickable(false);
            loadingProgress.setVisibility(View.VISIBLE);
            loadingText.setText(R.string.video_loading);
            loadingOverlay.setAlpha(1f);
            loadingOverlay.setVisibility(View.VISIBLE);
        }

        private void showPlaybackError() {
            // The spinner is hidden and the whole pill becomes a retry button.
            loadingOverlay.animate().cancel();
            loadingProgress.setVisibility(View.GONE);
            loadingText.setText(R.string.video_load_failed_retry);
            loadingOverlay.setAlpha(1f);
            loadingOverlay.setVisibility(View.VISIBLE);
            loadingOverlay.setClickable(true);
            loadingOverlay.setOnClickListener(v -> retryPlayback());
        }

        private void hideLoadingAndPoster() {
            posterImageView.animate().cancel();
            // Fades the poster over 140 ms, then hides it and resets its alpha to 1, so showing it
            // again after an error displays it fully.
            posterImageView.animate()
                    .alpha(0f)
                    .setDuration(140L)
                    .withEndAction(() -> {
                        posterImageView.setVisibility(View.GONE);
                        posterImageView.setAlpha(1f);
                    })
                    .start();
            hideLoadingOverlay();
        }

        private void hideLoadingOverlay() {
            loadingOverlay.animate().cancel();
            // The pill fades over 120 ms; its end action runs only if no later showLoading cancels
            // the fade.
            loadingOverlay.animate()
                    .alpha(0f)
                    .setDuration(120L)
                    .withEndAction(() -> {
                        loadingOverlay.setVisibility(View.GONE);
                        loadingOverlay.setAlpha(1f);
                    })
                    .start();
        }

        private static int dp(Context context, int value) {
            // Rounds dp to pixels; at density 3, 14 dp gives 42 px.
            return Math.round(value * context.getResources().getDisplayMetrics().density);
        }

        void pause() {
            // Released players are left untouched.
            if (!released) {
                player.pause();
            }
        }

        void togglePlayback() {
            // Toggling uses isPlaying, so a paused or not-yet-prepared video goes through play and
            // its first-play setup.
            if (player.isPlaying()) {
                pause();
            } else {
                play();
            }
        }

        void toggleControls() {
            // Hides the controller only when fully visible, otherwise shows it.
            if (playerView.isControllerFullyVisible()) {
                playerView.hideController();
            } else {
                playerView.showController();
            }
        }

        void release() {
            // Idempotent: the player is detached from its view before release, and later calls
            // return early.
            if (released) {
                return;
            }
            released = true;
            playerView.setPlayer(null);
            player.release();
        }
    }

    /**
     * Applies one scale and translation to both the video surface and the poster, pivoting at
     * their top-left corner, with scale kept between 1 and 4. Two fingers pinch with eased scaling
     * around a smoothed focus point, one finger pans only while zoomed, and a pinch that ends near
     * scale 1 animates back to identity.
     */
    private static class VideoZoomController {
        private static final float MIN_SCALE = 1.0f;
        private static final float MAX_SCALE = 4.0f;
        /**
         * Ending a pinch with the target or current scale at or below this value snaps back to
         * unzoomed.
         */
        private static final float RESET_SCALE_THRESHOLD = 1.06f;
        /**
         * Fraction of the remaining distance to the target scale, and to the new focus point,
         * covered on each move event.
         */
        private static final float SCALE_SMOOTHING = 0.45f;
        /**
         * Exponents applied to the span ratio: pinching out uses 1.08 and pinching in 1.12, so
         * zooming out responds a little more strongly.
         */
        private static final float ZOOM_IN_SENSITIVITY = 1.08f;
        private static final float ZOOM_OUT_SENSITIVITY = 1.12f;
        private final View surfaceView;
        private final View posterView;
        private final int touchSlop;
        private float scale = MIN_SCALE;
        private float gestureStartScale = MIN_SCALE;
        private float targetScale = MIN_SCALE;
        private float translationX;
        private float translationY;
        private float gestureStartSpan;
        private float smoothedFocusX;
        private float smoothedFocusY;
        private float lastX;
        private float lastY;
        private boolean scaling;
        private boolean dragging;
        private ValueAnimator resetAnimator;

        VideoZoomController(PreviewMediaActivity activity, View surfaceView, View posterView) {
            this.surfaceView = surfaceView;
            this.posterView = posterView;
            touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        }

        /**
         * Returns true when the event belongs to zoom or pan. A single finger on unzoomed video
         * returns false, which leaves taps and swipe-dismiss to the caller.
         */
        boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    cancelResetAnimation();
                    lastX = event.getX();
                    lastY = event.getY();
                    dragging = false;
                    return isZoomed();
                // A second finger starts a pinch from the current scale and ends any pan.
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (event.getPointerCount() >= 2) {
                        beginScaleGesture(event);
                        dragging = false;
                        return true;
                    }
                    return isZoomed();
                case MotionEvent.ACTION_MOVE:
                    if (event.getPointerCount() >= 2) {
                        updateScale(event);
                        return true;
                    }
                    if (!isZoomed()) {
                        return false;
                    }
                    // Pan starts only after moving more than the touch slop on one axis; once
                    // started, every move applies, and the last position is updated even below the
                    // slop.
                    float x = event.getX();
                    float y = event.getY();
                    float dx = x - lastX;
                    float dy = y - lastY;
                    if (dragging || Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                        dragging = true;
                        translationX += dx;
                        translationY += dy;
                        constrainTranslation();
                        applyTransform();
                    }
                    lastX = x;
                    lastY = y;
                    return true;
                case MotionEvent.ACTION_POINTER_UP:
                    // The pointer count still includes the finger being lifted, so count minus one
                    // is what remains. With fewer than two left, the pinch ends.
                    if (event.getPointerCount() - 1 < 2) {
                        finishScaleGesture();
                    }
                    // Continues panning from a finger that stays down: when pointer 0 lifts,
                    // pointer 1's position is used, which avoids a jump.
                    int pointerIndex = event.getActionIndex() == 0 && event.getPointerCount() > 1 ? 1 : 0;
                    lastX = event.getX(pointerIndex);
                    lastY = event.getY(pointerIndex);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Computed before finishScaleGesture clears the scaling flag, so the lift that
                    // ends a pinch is still reported as consumed.
                    boolean consumed = scaling || dragging || isZoomed();
                    finishScaleGesture();
                    dragging = false;
                    return consumed;
                default:
                    return scaling || dragging || isZoomed();
            }
        }

        // Eases the scale toward the pinch target and keeps the smoothed focus point fixed on screen.
        private void updateScale(MotionEvent event) {
            // A zero span, or no pinch in progress yet, only records a starting state. Example: a
            // start span of 200 and a span of 300 give a ratio of 1.5 and a target of about 1.55
            // from scale 1; the scale moves 45% of the way, to about 1.25.
            float span = pointerSpan(event);
            if (span <= 0f) {
                return;
            }
            if (!scaling || gestureStartSpan <= 0f) {
                beginScaleGesture(event);
                return;
            }
            float spanRatio = span / gestureStartSpan;
            float gestureSensitivity = spanRatio >= 1f ? ZOOM_IN_SENSITIVITY : ZOOM_OUT_SENSITIVITY;
            // The ratio is floored at 0.01 before the power, so fingers that touch cannot produce
            // a zero or undefined scale.
            float nextTargetScale = gestureStartScale * (float) Math.pow(Math.max(0.01f, spanRatio), gestureSensitivity);
            targetScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, nextTargetScale));
            float nextScale = scale + (targetScale - scale) * SCALE_SMOOTHING;
            nextScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, nextScale));
            float scaleFactor = nextScale / scale;
            float focusX = (event.getX(0) + event.getX(1)) * 0.5f;
            float focusY = (event.getY(0) + event.getY(1)) * 0.5f;
            smoothedFocusX += (focusX - smoothedFocusX) * SCALE_SMOOTHING;
            smoothedFocusY += (focusY - smoothedFocusY) * SCALE_SMOOTHING;
            // Solves for the translation that keeps the content under the smoothed focus point at
            // the same screen spot after scaling, given the top-left pivot.
            translationX = smoothedFocusX - (smoothedFocusX - translationX) * scaleFactor;
            translationY = smoothedFocusY - (smoothedFocusY - translationY) * scaleFactor;
            scale = nextScale;
            constrainTranslation();
            applyTransform();
        }

        private void beginScaleGesture(MotionEvent event) {
            cancelResetAnimation();
            gestureStartSpan = pointerSpan(event);
            gestureStartScale = scale;
            targetScale = scale;
            smoothedFocusX = (event.getX(0) + event.getX(1)) * 0.5f;
            smoothedFocusY = (event.getY(0) + event.getY(1)) * 0.5f;
            // A pinch counts as active only with a positive starting span.
            scaling = gestureStartSpan > 0f;
        }

        private void finishScaleGesture() {
            if (!scaling) {
                return;
            }
            scaling = false;
            gestureStartSpan = 0f;
            // Otherwise the zoom stays where the gesture left it.
            if (targetScale <= RESET_SCALE_THRESHOLD || scale <= RESET_SCALE_THRESHOLD) {
                animateResetTransform();
            }
        }

        private float pointerSpan(MotionEvent event) {
            // With fewer than two fingers the span is 0, which the callers treat as no pinch.
            if (event.getPointerCount() < 2) {
                return 0f;
            }
            return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
        }

        private void constrainTranslation() {
            // Uses the larger of the surface and poster sizes. Unmeasured views, or scale 1, force
            // the translation to zero.
            int width = Math.max(surfaceView.getWidth(), posterView.getWidth());
            int height = Math.max(surfaceView.getHeight(), posterView.getHeight());
            if (width <= 0 || height <= 0 || scale <= MIN_SCALE) {
                translationX = 0f;
                translationY = 0f;
                return;
            }
            float maxX = 0f;
            // Keeps the scaled content covering the view: with width 1000 and scale 2,
            // translationX stays between -1000 and 0.
            float minX = width - width * scale;
            float maxY = 0f;
            float minY = height - height * scale;
            translationX = Math.max(minX, Math.min(maxX, translationX));
            translationY = Math.max(minY, Math.min(maxY, translationY));
        }

        private void applyTransform() {
            applyTransform(surfaceView);
            applyTransform(posterView);
        }

        private void applyTransform(View target) {
            // The top-left pivot is what the focus and bounds formulas above assume.
            target.setPivotX(0f);
            target.setPivotY(0f);
            target.setScaleX(scale);
            target.setScaleY(scale);
            target.setTranslationX(translationX);
            target.setTranslationY(translationY);
        }

        private void resetTransform() {
            scale = MIN_SCALE;
            targetScale = MIN_SCALE;
            translationX = 0f;
            translationY = 0f;
            applyTransform();
        }

        /**
         * Interpolates from the current state to scale 1 and zero translation over 140 ms; from
         * scale 1.05 and translation -20, halfway gives 1.025 and -10. targetScale follows scale
         * so a pinch started mid-animation begins from the shown scale.
         */
        private void animateResetTransform() {
            cancelResetAnimation();
            float startScale = scale;
            float startTranslationX = translationX;
            float startTranslationY = translationY;
            resetAnimator = ValueAnimator.ofFloat(0f, 1f);
            resetAnimator.setDuration(140L);
            resetAnimator.setInterpolator(new DecelerateInterpolator());
            resetAnimator.addUpdateListener(animation -> {
                float progress = (float) animation.getAnimatedValue();
                scale = startScale + (MIN_SCALE - startScale) * progress;
                translationX = startTranslationX * (1f - progress);
                translationY = startTranslationY * (1f - progress);
                targetScale = scale;
                applyTransform();
            });
            resetAnimator.start();
        }

        private void cancelResetAnimation() {
            // Cancelling leaves the transform at the animation's current value, and the next
            // gesture continues from there.
            if (resetAnimator != null) {
                resetAnimator.cancel();
                resetAnimator = null;
            }
        }

        boolean isZoomed() {
            // The 0.01 tolerance treats tiny float leftovers such as 1.005 as unzoomed, so dismiss
            // and taps work again after a reset.
            return scale > MIN_SCALE + 0.01f;
        }
    }

    /**
     * Handles all touches for one page in a fixed order: the optional zoom controller first, then
     * double-tap detection, then a manual state machine for long press and swipe-down dismiss. The
     * parent ViewPager is kept from intercepting while a zoom, pinch or candidate dismiss owns the
     * gesture, and released when the gesture turns sideways or ends.
     */
    private static class PreviewInteractionTouchListener implements View.OnTouchListener {
        private final PreviewMediaActivity activity;
        private final View targetView;
        private final SwipeDismissEligibility eligibility;
        private final Runnable singleTapHandler;
        private final Runnable doubleTapHandler;
        private final VideoZoomController videoZoomController;
        private final int touchSlop;
        private final Runnable longPressRunnable;
        private final GestureDetector gestureDetector;
        private float downX;
        private float downY;
        private boolean dragging;
        /**
         * dismissCandidate marks a press that may still become a dismiss drag; longPressTriggered
         * and doubleTapTriggered make the rest of that press be consumed; multiTouchGesture blocks
         * dismiss, taps and long press once a second finger lands.
         */
        private boolean dismissCandidate;
        private boolean longPressTriggered;
        private boolean doubleTapTriggered;
        private boolean multiTouchGesture;

        PreviewInteractionTouchListener(PreviewMediaActivity activity,
                                        View targetView,
                                        SwipeDismissEligibility eligibility,
                                        @Nullable Runnable singleTapHandler,
                                        @Nullable Runnable doubleTapHandler,
                                        @Nullable VideoZoomController videoZoomController) {
            this.activity = activity;
            this.targetView = targetView;
            this.eligibility = eligibility;
            this.singleTapHandler = singleTapHandler;
            this.doubleTapHandler = doubleTapHandler;
            this.videoZoomController = videoZoomController;
            touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
            // Posted on targetView after the long-press delay. It still does nothing if the press
            // became a drag or pinch, or if the activity-level timing shows the finger was lifted
            // or a second one added.
            longPressRunnable = () -> {
                if (dragging || multiTouchGesture) {
                    return;
                }
                if (!activity.isMediaSaveLongPressReady()) {
                    return;
                }
                longPressTriggered = true;
                activity.promptSaveCurrentMedia();
            };
            // onDown returns true so the detector keeps tracking the sequence. Single taps are
            // confirmed only after the double-tap window, so a double tap never also toggles the
            // controls.
            gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    if (singleTapHandler != null && !dragging && !multiTouchGesture) {
                        singleTapHandler.run();
                        return true;
                    }
                    return false;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (doubleTapHandler != null && !dragging) {
                        doubleTapTriggered = true;
                        doubleTapHandler.run();
                        return true;
                    }
                    return false;
                }
            });
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // While the zoom controller consumes events, dismiss and long press are cancelled and
            // the pager cannot intercept; parent interception is allowed again on lift or cancel.
            if (videoZoomController != null && videoZoomController.onTouchEvent(event)) {
                cancelLongPress();
                dragging = false;
                dismissCandidate = false;
                multiTouchGesture = event.getPointerCount() > 1;
                requestParentIntercept(v, true);
                if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    requestParentIntercept(v, false);
                }
                return true;
            }

            // The detector sees every event that the zoom controller did not take, because it is
            // evaluated first; once a double tap fires, the rest of that press is consumed.
            if (gestureDetector.onTouchEvent(event) && doubleTapTriggered) {
                cancelLongPress();
                if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    doubleTapTriggered = false;
                    requestParentIntercept(v, false);
                }
                return true;
            }

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen coordinates are used because targetView itself moves during the
                    // drag, which would skew view-relative deltas.
                    downX = event.getRawX();
                    downY = event.getRawY();
                    dragging = false;
                    longPressTriggered = false;
                    doubleTapTriggered = false;
                    multiTouchGesture = false;
                    dismissCandidate = eligibility == null || eligibility.canStartDismiss();
                    // Claiming the gesture on down keeps the pager from taking the first moves
                    // before the direction is known.
                    if (dismissCandidate) {
                        requestParentIntercept(v, true);
                    }
                    cancelLongPress();
                    targetView.postDelayed(longPressRunnable, MEDIA_SAVE_LONG_PRESS_DELAY_MS);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moving beyond the touch slop on either axis cancels the pending long press.
                    float rawDeltaX = event.getRawX() - downX;
                    float rawDeltaY = event.getRawY() - downY;
                    if (Math.abs(rawDeltaX) > touchSlop || Math.abs(rawDeltaY) > touchSlop) {
                        cancelLongPress();
                    }
                    if (multiTouchGesture) {
                        break;
                    }
                    if (dragging) {
                        applyDragState(rawDeltaY);
                        return true;
                    }
                    // A fired long press, a press that was never eligible, or content that has
                    // since become scrollable or pinched ends the dismiss attempt and hands the
                    // gesture back to the pager.
                    if (longPressTriggered || !dismissCandidate
                            || (eligibility != null && !eligibility.canStartDismiss())) {
                        dismissCandidate = false;
                        requestParentIntercept(v, false);
                        break;
                    }
                    if (Math.abs(rawDeltaX) < touchSlop && Math.abs(rawDeltaY) < touchSlop) {
                        break;
                    }
                    // Only a mostly vertical downward drag starts swipe-to-dismiss.
                    if (rawDeltaY > 0 && Math.abs(rawDeltaX) <= Math.abs(rawDeltaY)) {
                        if (Math.abs(rawDeltaY) < Common.dp2px(12)) {
                            break;
                        }
                        dragging = true;
                        cancelLongPress();
                        requestParentIntercept(v, true);
                    } else {
                        dismissCandidate = false;
                        requestParentIntercept(v, false);
                        break;
                    }
                    if (dragging) {
                        applyDragState(rawDeltaY);
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // On lift or cancel the pager may intercept again. A drag finishes or springs
                    // back, and the lift after a fired long press is consumed.
                    cancelLongPress();
                    requestParentIntercept(v, false);
                    if (dragging) {
                        finishOrRestore();
                        dragging = false;
                        return true;
                    }
                    if (longPressTriggered) {
                        longPressTriggered = false;
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger rules out dismiss and long press and keeps the pager out so
                    // the pinch is not stolen.
                    multiTouchGesture = true;
                    dismissCandidate = false;
                    cancelLongPress();
                    requestParentIntercept(v, true);
                    break;
            }
            // Video pages claim every event; image pages return false so PinchImageView and its
            // click listener still see the touch.
            return videoZoomController != null;
        }

        private void cancelLongPress() {
            targetView.removeCallbacks(longPressRunnable);
        }

        private void requestParentIntercept(View v, boolean disallow) {
            if (v.getParent() != null) {
                v.getParent().requestDisallowInterceptTouchEvent(disallow);
            }
        }

        private void applyDragState(float deltaY) {
            // Upward drags are clamped to 0. Example: height 2000 and a 400 px drag give progress
            // 0.25, media alpha about 0.89 and mask alpha about 0.71; the media never drops below
            // 0.55, and the mask reaches 0 at about 87% progress.
            float translationY = Math.max(0f, deltaY);
            targetView.setTranslationY(translationY);
            float progress = Math.min(1f, translationY / Math.max(1f, targetView.getHeight() * 0.8f));
            float alpha = Math.max(0.55f, 1f - progress * 0.45f);
            targetView.setAlpha(alpha);
            float maskAlpha = Math.max(0f, 1f - progress * 1.15f);
            activity.view.backgroundMask.setAlpha(maskAlpha);
            activity.applyOverlayDragState(translationY, alpha);
        }

        private void finishOrRestore() {
            float dismissThreshold = Common.dp2px(SWIPE_DISMISS_THRESHOLD_DP);
            // Compares the view's actual translation with the threshold; finishing passes 0 and 0
            // to overridePendingTransition so no window transition animation plays.
            if (targetView.getTranslationY() >= dismissThreshold) {
                activity.finish();
                activity.overridePendingTransition(0, 0);
            } else {
                // Otherwise the media, the background mask and the overlays all animate back over
                // 180 ms.
                targetView.animate().translationY(0).alpha(1f).setDuration(180L).start();
                activity.view.backgroundMask.animate().alpha(1f).setDuration(180L).start();
                activity.restoreOverlayState();
            }
        }
    }

    /**
     * Asked on ACTION_DOWN and again on each move before a drag starts; a null eligibility counts
     * as always eligible.
     */
    private interface SwipeDismissEligibility {
        boolean canStartDismiss();
    }
}
