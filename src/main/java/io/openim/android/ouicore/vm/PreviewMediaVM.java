/*
 * Holds the media item being previewed, the list it comes from and its position in that list, plus
 * an optional callback that receives the path of an edited image. Both preview overloads replace
 * the list with a new ArrayList rather than keeping the caller's list, so later changes to the
 * caller's list do not reach the preview state.
 */
package io.openim.android.ouicore.vm;

import io.openim.android.ouicore.base.vm.injection.BaseVM;
import io.openim.android.ouicore.ex.Ex;
import io.openim.android.sdk.models.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

public class PreviewMediaVM extends BaseVM {

    public static class MediaData extends Ex {
        public String mediaUrl;
        public String thumbnail;
        public String caption;
        public boolean isVideo;
        public String dateLabel;
        public long sendTime;
        public Message sourceMessage;

        public MediaData(String id) {
            super(id);
        }
    }

    public interface EditedImageSender {
        void send(String path);
    }

    public EditedImageSender editedImageSender;
    public MediaData mediaData;
    public List<MediaData> mediaDataList = new ArrayList<>();
    public int currentIndex;

    public void preview(MediaData data) {
        mediaData = data;
        // The singleton is wrapped in an ArrayList so the stored list can still be modified, and
        // the index resets to the only slot.
        mediaDataList = new ArrayList<>(Collections.singletonList(data));
        currentIndex = 0;
    }

    public void preview(List<MediaData> dataList, int index) {
        mediaDataList = dataList == null ? new ArrayList<>() : new ArrayList<>(dataList);
        // currentIndex is stored unclamped; only the lookup clamps it. With 3 items, index 5
        // selects the item at 2, and index -1 selects item 0 while currentIndex stays -1.
        currentIndex = index;
        mediaData = mediaDataList.isEmpty() ? null
                : mediaDataList.get(Math.max(0, Math.min(currentIndex, mediaDataList.size() - 1)));
    }

    /**
     * Returns false as soon as any source message fails the predicate; a null or empty list, null
     * items and items without a message all count as visible.
     */
    public static boolean sourcesVisible(List<MediaData> items, Predicate<Message> visible) {
        if (items == null) return true;
        for (MediaData item : items) {
            if (item != null && item.sourceMessage != null && !visible.test(item.sourceMessage)) return false;
        }
        return true;
    }
}
