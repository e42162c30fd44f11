/*
 * Shows a group's images and videos in a grid grouped by day. Items load page by page from a
 * group-media endpoint, and the code falls back to reading local chat history when the first
 * server page is empty or a request fails before anything is shown. Both sources add MediaData
 * entries to previewMedia, using mediaKeys to drop duplicates. publishData then sorts them newest
 * first and rebuilds displayItems, a flat list of day headers and indices into previewMedia that
 * the adapter renders. Scrolling and each publish call maybeLoadMore to prefetch the next page, a
 * pinch changes the column count, and tapping a tile opens a full-screen preview of the whole
 * list.
 */
package io.openim.android.ouiconversation.ui;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import io.openim.android.ouiconversation.R;
import io.openim.android.ouiconversation.databinding.ActivityChannelMediaBinding;
import io.openim.android.ouicore.adapter.RecyclerViewAdapter;
import io.openim.android.ouicore.api.OneselfService;
import io.openim.android.ouicore.base.BasicActivity;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.entity.RichMediaAttachment;
import io.openim.android.ouicore.entity.RichMediaPayload;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.net.RXRetrofit.Exception.RXRetrofitException;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.NetObserver;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.net.bage.Base;
import io.openim.android.ouicore.net.bage.GsonHel;
import io.openim.android.ouicore.utils.Common;
import io.openim.android.ouicore.utils.Constants;
import io.openim.android.ouicore.utils.UserErrorMessage;
import io.openim.android.ouicore.vm.PreviewMediaVM;
import io.openim.android.ouicore.widget.PlaceHolderDrawable;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.enums.ViewType;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.models.AdvancedMessage;
import io.openim.android.sdk.models.Message;
import io.openim.android.sdk.models.PictureElem;
import io.openim.android.sdk.models.VideoElem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class ChannelMediaActivity extends BasicActivity<ActivityChannelMediaBinding> {

    /**
     * Intent extra keys read in onCreate. Without a group ID, loadNextPage shows the empty state
     * at once. Without a conversation ID, the history fallback shows a load failure instead of
     * reading messages.
     */
    public static final String EXTRA_GROUP_ID = "group_id";
    public static final String EXTRA_CONVERSATION_ID = "conversation_id";
    public static final String EXTRA_TITLE = "title";

    /**
     * Server page size. resolveHasMore uses it when the server gives no total, and the history
     * fallback stops paging once this many items are collected.
     */
    private static final int PAGE_SIZE = 60;
    /**
     * Together with the next constant, this caps the fallback at 6 batches of 100 messages, so at
     * most 600 messages are scanned.
     */
    private static final int HISTORY_FALLBACK_PAGE_SIZE = 100;
    private static final int HISTORY_FALLBACK_MAX_PAGES = 6;
    /**
     * A new page is requested once the last visible row is within this many entries of the end of
     * displayItems, counting header rows.
     */
    private static final int PREFETCH_THRESHOLD = 12;
    /**
     * Column bounds for the pinch gesture, so the grid never goes below 2 or above 5 columns.
     */
    private static final int MIN_SPAN = 2;
    private static final int MAX_SPAN = 5;
    /**
     * Sent as the "types" field of the server request.
     */
    private static final List<String> REQUEST_MEDIA_TYPES =
            Arrays.asList("image", "video");

    /**
     * Master list of loaded media, re-sorted newest first on every publish. displayItems stores
     * indices into this list, so it must be rebuilt after every change here.
     */
    private final ArrayList<PreviewMediaVM.MediaData> previewMedia = new ArrayList<>();
    /**
     * Rows the adapter binds: day headers and media rows, each pointing at a previewMedia index.
     */
    private final ArrayList<ListItem> displayItems = new ArrayList<>();
    /**
     * Keys of every item already added from either source. It is never cleared, so a retry or a
     * later page cannot add the same asset twice.
     */
    private final HashSet<String> mediaKeys = new HashSet<>();
    /**
     * Gives the day label used for headers. The longer format below fills MediaData.dateLabel for
     * the preview screen.
     */
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
    private final SimpleDateFormat previewDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm",
            Locale.getDefault());
    private final MediaOverviewAdapter adapter = new MediaOverviewAdapter();

    private GridLayoutManager layoutManager;
    private ScaleGestureDetector scaleGestureDetector;
    private String groupID;
    private String conversationID;
    /**
     * Current column count, shared by the span lookup, the tile size and the pinch handler.
     */
    private int spanCount = 3;
    private boolean destroyed = false;
    /**
     * Set while a server page request is in flight, so scroll events cannot start a second
     * request.
     */
    private boolean loading = false;
    private boolean hasMore = true;
    /**
     * Last server page that loaded successfully. 0 means none yet. Pages are 1-based.
     */
    private int currentPage = 0;
    private int totalMessages = 0;
    /**
     * Guards the history fallback chain separately from loading, so it starts at most once at a
     * time.
     */
    private boolean fallbackLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewBinding(ActivityChannelMediaBinding.inflate(getLayoutInflater()));
        groupID = getIntent().getStringExtra(EXTRA_GROUP_ID);
        conversationID = getIntent().getStringExtra(EXTRA_CONVERSATION_ID);
        // initView must run first because loadNextPage toggles views and maybeLoadMore reads
        // layoutManager.
        initView();
        loadNextPage();
    }

    private void initView() {
        view.backWrap.setOnClickListener(v -> finish());
        view.title.setText(getString(R.string.channel_media));
        view.subtitle.setText(getString(R.string.channel_media_loading));

        layoutManager = new GridLayoutManager(this, spanCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Positions outside the list get the full row width rather than indexing out of
                // bounds.
                if (position < 0 || position >= displayItems.size()) {
                    return spanCount;
                }
                // A header spans the whole row, so each day starts on a new row. Each media tile
                // takes one column.
                return displayItems.get(position).type == ListItem.TYPE_HEADER ? spanCount : 1;
            }
        });
        view.recyclerView.setLayoutManager(layoutManager);
        // Only adds the spacing decoration if none is present, so it is not stacked twice.
        if (view.recyclerView.getItemDecorationCount() == 0) {
            view.recyclerView.addItemDecoration(new MediaGridSpacingDecoration(Common.dp2px(6)));
        }
        view.recyclerView.setAdapter(adapter);

        view.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls can bring the end of the list closer, so other scrolls
                // skip the check.
                if (dy <= 0) {
                    return;
                }
                maybeLoadMore();
            }
        });

        // Pinch to change the number of grid columns
        scaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            // The product of the per-event factors over one gesture. It is reset to 1 when the
            // gesture ends.
            private float scaleFactor = 1f;

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scaleFactor *= detector.getScaleFactor();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                int nextSpan = spanCount;
                // Spreading the fingers past 1.08 removes a column for bigger tiles, for example
                // going from 3 to 2. Pinching below 0.92 adds one, for example going from 3 to 4.
                // Smaller changes are ignored.
                if (scaleFactor > 1.08f) {
                    nextSpan = Math.max(MIN_SPAN, spanCount - 1);
                } else if (scaleFactor < 0.92f) {
                    nextSpan = Math.min(MAX_SPAN, spanCount + 1);
                }
                scaleFactor = 1f;
                if (nextSpan == spanCount) {
                    return;
                }
                spanCount = nextSpan;
                layoutManager.setSpanCount(spanCount);
                // Every row is rebound because tile heights from resolveTileSize and header spans
                // both depend on spanCount.
                RecyclerViewAdapter.notifyAllItemsChanged(adapter);
            }
        });

        // Returning false lets the RecyclerView still handle the touch for scrolling. The detector
        // only observes the events.
        view.recyclerView.setOnTouchListener((v, event) -> {
            scaleGestureDetector.onTouchEvent(event);
            return false;
        });
    }

    private void maybeLoadMore() {
        if (loading || !hasMore || layoutManager == null) {
            return;
        }
        // With nothing shown there is no scroll position to measure. The first page comes from
        // onCreate or from a retry.
        if (displayItems.isEmpty()) {
            return;
        }
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        // For example, with 100 rows the next page loads once row 88 or any later row is visible.
        if (lastVisible >= displayItems.size() - PREFETCH_THRESHOLD) {
            loadNextPage();
        }
    }

    private void loadNextPage() {
        if (destroyed || loading) {
            return;
        }
        if (TextUtils.isEmpty(groupID)) {
            showEmptyState();
            return;
        }
        // Stops paging after the last page. The currentPage check still lets the very first
        // request through.
        if (!hasMore && currentPage > 0) {
            return;
        }
        loading = true;
        // The first load shows a full-screen spinner. Later pages keep the grid visible and show a
        // "loading more" subtitle instead.
        if (previewMedia.isEmpty()) {
            showInitialLoadingState();
        } else {
            showContentState(true);
        }

        // currentPage only advances in onSuccess, so a failed page is requested again on the next
        // attempt.
        int requestPage = currentPage + 1;
        Parameter parameter = new Parameter()
                .add("groupID", groupID)
                .add("pageNumber", requestPage)
                .add("pageSize", PAGE_SIZE)
                .add("ascending", false)
                .add("types", REQUEST_MEDIA_TYPES);

        // Parsing happens inside the chain, so an error code in the response body reaches
        // onFailure as an RXRetrofitException.
        N.API(OneselfService.class)
                .listGroupMedia(parameter.buildJsonBody())
                .map(body -> parseGroupMediaPayload(body.string()))
                .compose(N.IOMain())
                .subscribe(new NetObserver<GroupMediaPagePayload>(this) {
                    @Override
                    public void onSuccess(GroupMediaPagePayload payload) {
                        if (destroyed) {
                            return;
                        }
                        currentPage = requestPage;
                        // The total is clamped so a negative value from the server is stored as 0.
                        totalMessages = Math.max(payload.total, 0);
                        appendServerMedia(payload.list);
                        hasMore = resolveHasMore(payload, requestPage);
                        // An empty first page hands over to the local history. loading is cleared
                        // first because the fallback tracks its own flag and ends with publishData
                        // or a failure screen.
                        if (requestPage == 1 && previewMedia.isEmpty()) {
                            loading = false;
                            loadHistoryFallback("");
                            return;
                        }
                        publishData(false);
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        if (destroyed) {
                            return;
                        }
                        loading = false;
                        // If nothing is shown yet, the fallback gets the server error so it can
                        // show that error if the fallback also fails. Otherwise the loaded grid
                        // stays and only a toast reports the error.
                        if (previewMedia.isEmpty()) {
                            loadHistoryFallback(UserErrorMessage.fromThrowable(e));
                            return;
                        }
                        showContentState(false);
                        singleInstanceToast(UserErrorMessage.fromThrowable(e));
                    }
                });
    }

    private void loadHistoryFallback(String fallbackError) {
        if (destroyed || fallbackLoading) {
            return;
        }
        // The history read needs the conversation, so without one the server error is shown
        // straight away.
        if (TextUtils.isEmpty(conversationID)) {
            showLoadFailure(fallbackError);
            return;
        }
        fallbackLoading = true;
        showInitialLoadingState();
        // A null anchor starts from the newest messages, and the batch counter starts at 0.
        loadHistoryFallbackPage(null, 0, fallbackError);
    }

    private void loadHistoryFallbackPage(@Nullable Message lastMsg, int fallbackPage, String fallbackError) {
        // Reads up to 100 messages of the conversation before the anchor message. Each successful
        // batch may start the next one, so the chain runs one request at a time.
        OpenIMClient.getInstance().messageManager.getAdvancedHistoryMessageList(new OnBase<AdvancedMessage>() {
            @Override
            public void onError(int code, String error) {
                if (destroyed) {
                    return;
                }
                fallbackLoading = false;
                // If a later batch fails after some items were found, those items are shown and
                // paging stops instead of showing a failure screen.
                if (!previewMedia.isEmpty()) {
                    hasMore = false;
                    publishData(false);
                    return;
                }
                // The earlier server error is preferred over the history error when there is one.
                showLoadFailure(!TextUtils.isEmpty(fallbackError) ? fallbackError : error);
            }

            @Override
            public void onSuccess(AdvancedMessage data) {
                if (destroyed) {
                    return;
                }
                List<Message> messages = data == null ? null : data.getMessageList();
                appendHistoryMedia(messages);
                // Continues while the history is not exhausted, the batch was non-empty, fewer
                // than 6 batches were read and fewer than 60 items were found. For example, 40
                // items after batch 2 starts batch 3.
                boolean nextLoaded = data != null
                        && !data.isEnd()
                        && messages != null
                        && !messages.isEmpty()
                        && fallbackPage + 1 < HISTORY_FALLBACK_MAX_PAGES
                        && previewMedia.size() < PAGE_SIZE;
                if (nextLoaded) {
                    // The last message of this batch anchors the next, older batch.
                    Message lastMessage = messages.get(messages.size() - 1);
                    loadHistoryFallbackPage(lastMessage, fallbackPage + 1, fallbackError);
                    return;
                }

                fallbackLoading = false;
                // The fallback is a single pass, so hasMore is cleared and scrolling does not go
                // back to the server.
                hasMore = false;
                publishData(false);
            }
        }, conversationID, lastMsg, HISTORY_FALLBACK_PAGE_SIZE, ViewType.History);
    }

    private void appendHistoryMedia(@Nullable List<Message> messages) {
        if (messages == null) {
            return;
        }
        for (Message message : messages) {
            if (message == null) {
                continue;
            }
            // The server ID is preferred and the client ID is used otherwise. Together with the
            // asset index, this key keeps one message's assets from being added twice.
            String messageKey = !TextUtils.isEmpty(message.getServerMsgID())
                    ? message.getServerMsgID()
                    : message.getClientMsgID();
            long messageTime = normalizeMessageTimeMillis(message.getSendTime());

            // 102: picture message
            if (message.getContentType() == 102) {
                // A picture message holds one image, so it uses index 0. The full picture is the
                // source and the snapshot is the thumbnail.
                PictureElem pictureElem = message.getPictureElem();
                if (pictureElem == null) {
                    continue;
                }
                String sourceUrl = pictureElem.getSourcePicture() == null ?
                        "" : safeString(pictureElem.getSourcePicture().getUrl());
                String thumbUrl = pictureElem.getSnapshotPicture() == null ?
                        "" : safeString(pictureElem.getSnapshotPicture().getUrl());
                appendHistoryAsset(messageKey, 0, sourceUrl, thumbUrl, false, "", messageTime);
                continue;
            }

            // 104: video message
            if (message.getContentType() == 104) {
                VideoElem videoElem = message.getVideoElem();
                if (videoElem == null) {
                    continue;
                }
                // A video prefers its remote URL and falls back to the local path. Its snapshot is
                // chosen the same way.
                String sourceUrl = !TextUtils.isEmpty(videoElem.getVideoUrl()) ?
                        videoElem.getVideoUrl() : videoElem.getVideoPath();
                String thumbUrl = !TextUtils.isEmpty(videoElem.getSnapshotUrl()) ?
                        videoElem.getSnapshotUrl() : videoElem.getSnapshotPath();
                appendHistoryAsset(messageKey, 0, sourceUrl, thumbUrl, true, "", messageTime);
                continue;
            }

            // Any other content type is read as rich media. Each attachment gets its own position
            // as index, so several attachments in one message keep distinct keys and all share the
            // message text as caption.
            RichMediaPayload payload = IMUtil.getRichMediaPayload(message);
            if (payload == null || payload.media == null) {
                continue;
            }
            for (int i = 0; i < payload.media.size(); i++) {
                RichMediaAttachment attachment = payload.media.get(i);
                if (attachment == null) {
                    continue;
                }
                appendHistoryAsset(
                        messageKey,
                        i,
                        attachment.url,
                        attachment.thumbnail,
                        attachment.isVideo(),
                        payload.text,
                        messageTime);
            }
        }
    }

    private void appendHistoryAsset(String messageKey,
                                    int contentIndex,
                                    String sourceUrl,
                                    String thumbnailUrl,
                                    boolean isVideo,
                                    String caption,
                                    long sendTime) {
        // When there is no source URL, the thumbnail is used as the source. An asset with neither
        // URL is skipped.
        String normalizedUrl = normalizeAssetUrl(sourceUrl);
        String normalizedThumb = normalizeAssetUrl(thumbnailUrl);
        if (TextUtils.isEmpty(normalizedUrl)) {
            normalizedUrl = normalizedThumb;
        }
        if (TextUtils.isEmpty(normalizedUrl)) {
            return;
        }
        String mediaKey = buildMediaKey(messageKey, normalizedUrl, contentIndex);
        if (!mediaKeys.add(mediaKey)) {
            return;
        }

        PreviewMediaVM.MediaData data = new PreviewMediaVM.MediaData(mediaKey);
        data.mediaUrl = normalizedUrl;
        // When there is no thumbnail, the source URL is used, so a tile always has something to
        // load.
        data.thumbnail = TextUtils.isEmpty(normalizedThumb) ? normalizedUrl : normalizedThumb;
        data.isVideo = isVideo;
        fillMediaMeta(data, normalizeCaption(caption), sendTime);
        previewMedia.add(data);
    }

    /**
     * The response is read into a Base wrapper. A non-zero errCode becomes an exception whose
     * message is errDlt, or errMsg when errDlt is empty. Missing data or a missing list become
     * empty values, so callers never get null.
     */
    private GroupMediaPagePayload parseGroupMediaPayload(String body) throws Exception {
        Base<GroupMediaPagePayload> base =
                GsonHel.dataObject(body, GroupMediaPagePayload.class);
        if (base.errCode != 0) {
            throw new RXRetrofitException(
                    base.errCode,
                    TextUtils.isEmpty(base.errDlt) ? base.errMsg : base.errDlt);
        }
        GroupMediaPagePayload payload =
                base.data == null ? new GroupMediaPagePayload() : base.data;
        if (payload.list == null) {
            payload.list = new ArrayList<>();
        }
        return payload;
    }

    private void appendServerMedia(List<GroupMediaMessageItem> messages) {
        if (messages == null || messages.isEmpty()) {
            return;
        }
        for (GroupMediaMessageItem message : messages) {
            // Messages without assets are skipped before a key is built.
            if (message == null || message.media == null || message.media.isEmpty()) {
                continue;
            }
            // Uses the send time when it is set and the creation time otherwise. Either is
            // converted to milliseconds.
            long messageTime = normalizeMessageTimeMillis(
                    message.sendTime > 0 ? message.sendTime : message.createTime);
            String caption = normalizeCaption(message.text);
            // When neither ID is present, the key is built from the time and the current list
            // size, for example "m_5000_3".
            String messageKey = !TextUtils.isEmpty(message.serverMsgID)
                    ? message.serverMsgID
                    : (!TextUtils.isEmpty(message.clientMsgID)
                    ? message.clientMsgID
                    : "m_" + messageTime + "_" + previewMedia.size());
            for (int i = 0; i < message.media.size(); i++) {
                GroupMediaAsset asset = message.media.get(i);
                // Only "image" and "video" assets are kept, compared case-insensitively.
                if (asset == null || !isSupportedMediaType(asset.type)) {
                    continue;
                }
                String mediaUrl = normalizeAssetUrl(asset.url);
                if (TextUtils.isEmpty(mediaUrl)) {
                    mediaUrl = normalizeAssetUrl(asset.thumbnail);
                }
                if (TextUtils.isEmpty(mediaUrl)) {
                    continue;
                }
                String mediaKey = buildMediaKey(messageKey, mediaUrl, i);
                if (!mediaKeys.add(mediaKey)) {
                    continue;
                }
                PreviewMediaVM.MediaData data = new PreviewMediaVM.MediaData(mediaKey);
                data.mediaUrl = mediaUrl;
                // The raw thumbnail is checked for emptiness before it is resolved. An empty one
                // falls back to the media URL.
                data.thumbnail = TextUtils.isEmpty(asset.thumbnail)
                        ? mediaUrl
                        : normalizeAssetUrl(asset.thumbnail);
                data.isVideo = isVideoType(asset.type);
                fillMediaMeta(data, caption, messageTime);
                previewMedia.add(data);
            }
        }
    }

    /**
     * An empty page means no more pages. With a known total, page 2 of size 60 against a total of
     * 130 gives 120 < 130, so there is more, and page 3 gives 180, so there is not. Without a
     * total, a full page is taken to mean more may follow.
     */
    private boolean resolveHasMore(GroupMediaPagePayload payload, int pageNumber) {
        if (payload.list == null || payload.list.isEmpty()) {
            return false;
        }
        if (payload.total > 0) {
            return pageNumber * PAGE_SIZE < payload.total;
        }
        return payload.list.size() >= PAGE_SIZE;
    }

    private void publishData(boolean appending) {
        loading = false;
        // Sorts newest first by sendTime. Items with no time have 0 and sort last.
        Collections.sort(previewMedia, new Comparator<PreviewMediaVM.MediaData>() {
            @Override
            public int compare(PreviewMediaVM.MediaData left, PreviewMediaVM.MediaData right) {
                return Long.compare(right.sendTime, left.sendTime);
            }
        });

        // The old row count is taken before the rebuild so the adapter can be told how many rows
        // were replaced.
        int oldSize = displayItems.size();
        rebuildDisplayItems();
        RecyclerViewAdapter.notifyDataReplacement(adapter, oldSize, displayItems.size());

        if (previewMedia.isEmpty()) {
            showEmptyState();
            return;
        }
        showContentState(appending);
        // The scroll listener only fires on scrolling, so a first page too short to fill the
        // screen is extended from here.
        maybeLoadMore();
    }

    private void showInitialLoadingState() {
        view.loading.setVisibility(View.VISIBLE);
        view.emptyView.setVisibility(View.GONE);
        view.recyclerView.setVisibility(View.GONE);
        view.subtitle.setText(getString(R.string.channel_media_loading));
    }

    private void showContentState(boolean appending) {
        view.loading.setVisibility(View.GONE);
        view.emptyView.setVisibility(View.GONE);
        view.recyclerView.setVisibility(View.VISIBLE);
        int count = previewMedia.size();
        int quantityRes = appending
                ? R.plurals.channel_media_subtitle_loading_more
                : R.plurals.channel_media_subtitle;
        // The count both picks the plural form and fills the number in the text.
        view.subtitle.setText(getResources().getQuantityString(quantityRes, count, count));
    }

    private void showEmptyState() {
        loading = false;
        view.loading.setVisibility(View.GONE);
        view.emptyView.setVisibility(View.VISIBLE);
        view.recyclerView.setVisibility(View.GONE);
        view.emptyTitle.setText(R.string.channel_media_empty);
        view.emptyDesc.setText(R.string.channel_media_empty_desc);
        // Removes the retry listener that showLoadFailure may have set.
        view.emptyView.setOnClickListener(null);
        view.subtitle.setText(getString(R.string.channel_media_empty));
    }

    private void showLoadFailure(String message) {
        loading = false;
        fallbackLoading = false;
        view.loading.setVisibility(View.GONE);
        view.emptyView.setVisibility(View.VISIBLE);
        view.recyclerView.setVisibility(View.GONE);
        view.emptyTitle.setText(R.string.channel_media_load_failed);
        view.emptyDesc.setText(R.string.channel_media_tap_retry);
        view.subtitle.setText(R.string.channel_media_load_failed);
        // A retry restarts paging from page 1. mediaKeys is kept, so items already added are not
        // duplicated.
        view.emptyView.setOnClickListener(v -> {
            hasMore = true;
            currentPage = 0;
            loadNextPage();
        });
        if (!TextUtils.isEmpty(message)) {
            singleInstanceToast(message);
        }
    }

    /**
     * Combines the message key, the asset index and the URL hash. For example, message "abc" with
     * its second asset gives "abc_1_" followed by the hash, so the same URL at two indices stays
     * as two items.
     */
    private String buildMediaKey(String messageKey, String mediaUrl, int contentIndex) {
        return messageKey + "_" + contentIndex + "_" + mediaUrl.hashCode();
    }

    private boolean isSupportedMediaType(String type) {
        return isImageType(type) || isVideoType(type);
    }

    private boolean isImageType(String type) {
        return TextUtils.equals("image", safeString(type).toLowerCase(Locale.ROOT));
    }

    private boolean isVideoType(String type) {
        return TextUtils.equals("video", safeString(type).toLowerCase(Locale.ROOT));
    }

    /**
     * Because previewMedia is sorted, each day forms one run and gets one header before its tiles.
     * Items with no time share a header with an empty label.
     */
    private void rebuildDisplayItems() {
        displayItems.clear();
        String currentLabel = null;
        for (int i = 0; i < previewMedia.size(); i++) {
            PreviewMediaVM.MediaData data = previewMedia.get(i);
            String dateLabel = buildDayLabel(data.sendTime);
            if (!TextUtils.equals(currentLabel, dateLabel)) {
                currentLabel = dateLabel;
                displayItems.add(ListItem.header(dateLabel));
            }
            displayItems.add(ListItem.media(i));
        }
    }

    private void fillMediaMeta(PreviewMediaVM.MediaData data, String caption, long sendTime) {
        data.caption = caption;
        data.sendTime = sendTime;
        // A time of 0 leaves the preview date label empty instead of formatting the epoch.
        data.dateLabel = sendTime > 0 ? previewDateFormat.format(new Date(sendTime)) : "";
    }

    private String buildDayLabel(long sendTime) {
        if (sendTime <= 0) {
            return "";
        }
        return dayFormat.format(new Date(sendTime));
    }

    private String normalizeCaption(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        return text.trim();
    }

    /**
     * Every URL passes through this before keys are built or comparisons made, so both sources use
     * the same resolved form.
     */
    private String normalizeAssetUrl(String url) {
        return Constants.resolveAssetUrl(url);
    }

    /**
     * Computes the tile height from the column width. Before layout the width is 0, so the screen
     * width is used instead. The result is (width − padding − 6dp × (columns − 1)) / columns, with
     * a floor of 96dp.
     */
    private int resolveTileSize() {
        int width = view.recyclerView.getWidth();
        if (width <= 0) {
            width = getResources().getDisplayMetrics().widthPixels;
        }
        int horizontalPadding = view.recyclerView.getPaddingLeft() + view.recyclerView.getPaddingRight();
        int spacing = Common.dp2px(6) * (spanCount - 1);
        return Math.max(Common.dp2px(96), (width - horizontalPadding - spacing) / spanCount);
    }

    /**
     * Hands the whole sorted list and the tapped index to PreviewMediaVM, so the preview can page
     * through every loaded item.
     */
    private void openPreview(int previewIndex) {
        if (previewIndex < 0 || previewIndex >= previewMedia.size()) {
            return;
        }
        Easy.installVM(PreviewMediaVM.class).preview(previewMedia, previewIndex);
        startActivity(new Intent(this, PreviewMediaActivity.class));
    }

    // Values below 1e11 are treated as seconds and converted to milliseconds
    private long normalizeMessageTimeMillis(long rawTime) {
        // Missing or negative times become 0. For example, 1700000000 is below the threshold and
        // becomes 1700000000000.
        if (rawTime <= 0) {
            return 0;
        }
        if (rawTime < 100000000000L) {
            return rawTime * 1000L;
        }
        return rawTime;
    }

    private String safeString(String value) {
        return value == null ? "" : value;
    }

    @Override
    protected void recycle() {
        // Network and SDK callbacks check this flag and drop their results after the screen is
        // torn down.
        destroyed = true;
    }

    private static class HeaderHolder extends RecyclerView.ViewHolder {
        private final TextView dateText;

        HeaderHolder(@NonNull View itemView) {
            super(itemView);
            dateText = itemView.findViewById(R.id.dateText);
        }
    }

    private static class MediaHolder extends RecyclerView.ViewHolder {
        private final ImageView thumbnail;
        private final ImageView videoBadge;

        MediaHolder(@NonNull View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            videoBadge = itemView.findViewById(R.id.videoBadge);
        }
    }

    /**
     * A row of the grid. Headers carry a day label and an index of -1. Media rows carry an index
     * into previewMedia and no label.
     */
    private static class ListItem {
        static final int TYPE_HEADER = 0;
        static final int TYPE_MEDIA = 1;

        final int type;
        final String dateLabel;
        final int previewIndex;

        private ListItem(int type, String dateLabel, int previewIndex) {
            this.type = type;
            this.dateLabel = dateLabel;
            this.previewIndex = previewIndex;
        }

        static ListItem header(String dateLabel) {
            return new ListItem(TYPE_HEADER, dateLabel, -1);
        }

        static ListItem media(int previewIndex) {
            return new ListItem(TYPE_MEDIA, null, previewIndex);
        }
    }

    /**
     * Headers get no side insets, 14dp above them except at the top of the list, and 10dp below.
     * Tiles get half the spacing on each inner side, none on the outer columns and the full
     * spacing below.
     */
    private static class MediaGridSpacingDecoration extends RecyclerView.ItemDecoration {
        private final int spacing;

        MediaGridSpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect,
                                   @NonNull View view,
                                   @NonNull RecyclerView parent,
                                   @NonNull RecyclerView.State state) {
            RecyclerView.Adapter<?> adapter = parent.getAdapter();
            if (adapter == null) {
                return;
            }
            int position = parent.getChildAdapterPosition(view);
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            int viewType = adapter.getItemViewType(position);
            if (viewType == ListItem.TYPE_HEADER) {
                outRect.left = 0;
                outRect.right = 0;
                outRect.top = position == 0 ? 0 : Common.dp2px(14);
                outRect.bottom = Common.dp2px(10);
                return;
            }

            // The cast relies on the grid layout manager set in initView.
            GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) view.getLayoutParams();
            int spanIndex = lp.getSpanIndex();
            GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
            int spanCount = layoutManager.getSpanCount();
            outRect.left = spanIndex == 0 ? 0 : spacing / 2;
            outRect.right = spanIndex == spanCount - 1 ? 0 : spacing / 2;
            outRect.top = 0;
            outRect.bottom = spacing;
        }
    }

    /**
     * Reads displayItems and previewMedia directly, so both must be changed together and only
     * before a notify call.
     */
    private class MediaOverviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemViewType(int position) {
            return displayItems.get(position).type;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == ListItem.TYPE_HEADER) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_channel_media_header, parent, false);
                return new HeaderHolder(view);
            }
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_channel_media_tile, parent, false);
            return new MediaHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ListItem item = displayItems.get(position);
            if (holder instanceof HeaderHolder) {
                ((HeaderHolder) holder).dateText.setText(item.dateLabel);
                return;
            }

            MediaHolder mediaHolder = (MediaHolder) holder;
            PreviewMediaVM.MediaData data = previewMedia.get(item.previewIndex);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) mediaHolder.itemView.getLayoutParams();
            if (lp != null) {
                // The height is reset on every bind so a column change from the pinch resizes
                // tiles that are already on screen.
                lp.height = resolveTileSize();
                mediaHolder.itemView.setLayoutParams(lp);
            }

            Glide.with(ChannelMediaActivity.this)
                    .load(TextUtils.isEmpty(data.thumbnail) ? data.mediaUrl : data.thumbnail)
                    .placeholder(new PlaceHolderDrawable(ChannelMediaActivity.this))
                    .error(io.openim.android.ouicore.R.mipmap.ic_chat_photo)
                    .centerCrop()
                    .into(mediaHolder.thumbnail);

            mediaHolder.videoBadge.setVisibility(data.isVideo ? View.VISIBLE : View.GONE);
            // The index is captured from the row, so a tap opens the item this row pointed at when
            // it was bound.
            mediaHolder.itemView.setOnClickListener(v -> openPreview(item.previewIndex));
        }

        @Override
        public int getItemCount() {
            return displayItems.size();
        }
    }

    /**
     * One server page, filled from JSON by field name. The list defaults to empty, and parsing
     * replaces a null list.
     */
    public static class GroupMediaPagePayload {
        public int total;
        public List<GroupMediaMessageItem> list = new ArrayList<>();
    }

    /**
     * One server message with its assets. sendTime or createTime may be in seconds or milliseconds
     * and is converted by normalizeMessageTimeMillis.
     */
    public static class GroupMediaMessageItem {
        public String clientMsgID;
        public String serverMsgID;
        public String text;
        public long createTime;
        public long sendTime;
        public List<GroupMediaAsset> media = new ArrayList<>();
    }

    /**
     * One asset. type is matched case-insensitively against "image" and "video", and url falls
     * back to thumbnail when empty.
     */
    public static class GroupMediaAsset {
        public String type;
        public String url;
        public String thumbnail;
        public Long size;
        public Integer width;
        public Integer height;
        public Double duration;
    }
}
