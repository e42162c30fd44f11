/*
 * Keeps at most one pending outside share (optional text plus file items) as JSON in
 * SecurePrefsStore under a single key, so each save replaces any earlier share. save writes the
 * payload and then confirms it by reading it back through load. load parses the JSON, rejects
 * entries older than 24 hours, drops items whose files are gone, and clears the key whenever the
 * result is empty, expired or unreadable. Payload and Item turn themselves into JSONObject and
 * back, and only the store calls those converters.
 */
package io.openim.android.demo.share;

import android.content.Context;
import android.text.TextUtils;

import io.openim.android.ouicore.utils.SecurePrefsStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ExternalShareStore {
    public static final int MAX_STREAM_COUNT = 9;
    private static final String KEY_PENDING_SHARE = "pending_external_share";
    /**
     * A stored share older than this, measured from createdAt in wall-clock milliseconds, is
     * deleted the next time load runs.
     */
    private static final long PENDING_TTL_MS = TimeUnit.HOURS.toMillis(24);

    private ExternalShareStore() {
    }

    public static boolean save(Context context, Payload payload) {
        // A payload with no text and no items erases any stored share instead of being written,
        // and save reports false.
        if (payload.isEmpty()) {
            clear(context);
            return false;
        }
        // createdAt starts at construction time, so it is only non-positive if a caller set it
        // that way; it is then stamped with now so the age check in load has a start.
        if (payload.createdAt <= 0L) payload.createdAt = System.currentTimeMillis();
        SecurePrefsStore.putString(context.getApplicationContext(), KEY_PENDING_SHARE,
                payload.toJson().toString());
        // The result comes from a full load, so false also covers a text-less payload whose files
        // are all missing, which load clears.
        return load(context) != null;
    }

    public static Payload load(Context context) {
        String raw = SecurePrefsStore.getString(context.getApplicationContext(), KEY_PENDING_SHARE);
        if (TextUtils.isEmpty(raw)) return null;
        try {
            Payload payload = Payload.fromJson(new JSONObject(raw));
            if (payload == null || payload.isEmpty()
                    || System.currentTimeMillis() - payload.createdAt > PENDING_TTL_MS) {
                clear(context);
                return null;
            }
            // Pruning affects only the returned object; the stored JSON keeps missing entries
            // until the next save or clear.
            payload.removeMissingFiles();
            if (payload.isEmpty()) {
                clear(context);
                return null;
            }
            return payload;
        } catch (Exception ignored) {
            // Malformed JSON or any other failure while rebuilding is handled like an absent share
            // and wipes the key.
            clear(context);
            return null;
        }
    }

    public static boolean hasPending(Context context) {
        return load(context) != null;
    }

    public static void clear(Context context) {
        SecurePrefsStore.remove(context.getApplicationContext(), KEY_PENDING_SHARE);
    }

    public static final class Payload {
        public long createdAt = System.currentTimeMillis();
        public String text;
        public final List<Item> items = new ArrayList<>();
        public int unreadableCount;
        public int overflowCount;

        public boolean isEmpty() {
            return TextUtils.isEmpty(text) && items.isEmpty();
        }

        private void removeMissingFiles() {
            // Walking backwards means removing index i does not shift the entries still to be
            // checked.
            for (int i = items.size() - 1; i >= 0; i--) {
                Item item = items.get(i);
                // An item is kept only when its path names an existing regular file.
                if (item == null || TextUtils.isEmpty(item.path) || !new File(item.path).isFile()) {
                    items.remove(i);
                }
            }
        }

        private JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("createdAt", createdAt);
                json.put("text", text);
                json.put("unreadableCount", unreadableCount);
                json.put("overflowCount", overflowCount);
                JSONArray array = new JSONArray();
                for (Item item : items) {
                    // Null items are skipped rather than written into the array.
                    if (item != null) array.put(item.toJson());
                }
                json.put("items", array);
            } catch (Exception ignored) {
            }
            return json;
        }

        private static Payload fromJson(JSONObject json) {
            Payload payload = new Payload();
            payload.createdAt = json.optLong("createdAt", 0L);
            // Android's JSONObject.put removes a key whose value is null, so a null text is absent
            // here and the null fallback restores it, keeping isEmpty correct.
            payload.text = json.optString("text", null);
            payload.unreadableCount = json.optInt("unreadableCount", 0);
            payload.overflowCount = json.optInt("overflowCount", 0);
            JSONArray array = json.optJSONArray("items");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    // optJSONObject gives null for entries that are not objects, and Item.fromJson
                    // returns null for those and for path-less entries; all of them are skipped.
                    Item item = Item.fromJson(array.optJSONObject(i));
                    if (item != null) payload.items.add(item);
                }
            }
            return payload;
        }
    }

    public static final class Item {
        public final String path;
        public final String mimeType;
        public final String displayName;

        public Item(String path, String mimeType, String displayName) {
            this.path = path;
            this.mimeType = mimeType;
            this.displayName = displayName;
        }

        private JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("path", path);
                json.put("mimeType", mimeType);
                json.put("displayName", displayName);
            } catch (Exception ignored) {
            }
            return json;
        }

        private static Item fromJson(JSONObject json) {
            if (json == null) return null;
            String path = json.optString("path", null);
            // An entry without a path is dropped, because the path is the only thing
            // removeMissingFiles can check.
            if (TextUtils.isEmpty(path)) return null;
            return new Item(path, json.optString("mimeType", null),
                    json.optString("displayName", null));
        }
    }
}
