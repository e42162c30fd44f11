/*
 * Singleton that holds the folder list of the logged-in user as State, seeded from a per-user
 * SharedPreferences cache and replaced by server results. Every server call goes through
 * subscribe, which sets loading, unwraps the errCode/data envelope, and drops the result if the
 * account changed. Each change then works on a deep copy of the current list, and replaceFolders
 * sorts, publishes and caches it. loadCacheForCurrentUser reloads only when the user ID differs
 * from loadedUserID; refresh calls it first.
 */
package io.openim.android.ouicore.repository;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.vm.State;
import io.openim.android.ouicore.entity.ConversationFolder;
import io.openim.android.ouicore.net.RXRetrofit.Exception.RXRetrofitException;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.NetObserver;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.utils.L;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.ResponseBody;

/**
 * Per-account conversation-folder state.  The source state is the remote list,
 * while a local cache is retained only for the same account as a fast seed.
 */
public final class ConversationFolderRepository {
    private static final String TAG = "ConversationFolders";
    private static final String PREFERENCES = "conversation_folders";
    private static final ConversationFolderRepository INSTANCE = new ConversationFolderRepository();

    /**
     * Each update publishes a new sorted list; edits are made on a JSON deep copy, not on the
     * published one.
     */
    public final State<List<ConversationFolder>> folders = new State<>(new ArrayList<>());
    /**
     * Shared by every request, not only refresh, and reset by each response.
     */
    public final State<Boolean> loading = new State<>(false);

    /**
     * Starts empty, so a call while logged out before any load returns early and leaves the list
     * as it is.
     */
    private String loadedUserID = "";

    private ConversationFolderRepository() {
    }

    public void loadCacheForCurrentUser() {
        String userID = currentUserID();
        // Same account means the in-memory list is kept and the cache is not read again.
        if (TextUtils.equals(userID, loadedUserID)) return;
        loadedUserID = userID;
        if (TextUtils.isEmpty(userID)) {
            folders.setValue(new ArrayList<>());
            return;
        }
        String cached = preferences().getString(cacheKey(userID), "");
        try {
            // An empty cache gives an empty list; JSON that fails to parse is logged and
            // discarded.
            List<ConversationFolder> value = TextUtils.isEmpty(cached)
                ? new ArrayList<>()
                : JSON.parseArray(cached, ConversationFolder.class);
            folders.setValue(sortedCopy(value));
        } catch (Exception e) {
            L.w(TAG, "Discard invalid folder cache: " + e.getMessage());
            folders.setValue(new ArrayList<>());
        }
    }

    public void refresh() {
        loadCacheForCurrentUser();
        // Skipped when logged out or while any request has loading set.
        if (TextUtils.isEmpty(currentUserID()) || Boolean.TRUE.equals(loading.val())) {
            return;
        }
        loading.setValue(true);

        subscribe(N.API(ConversationFolderService.class).list(new Parameter().buildJsonBody()), data -> {
            // The server list replaces both the whole in-memory list and the cache.
            replaceFolders(parseFolders(data));
        }, null);
    }

    public void create(String name, CreateCallback callback) {
        // The server's folder is appended; replaceFolders then puts it in place by its sort field.
        subscribe(N.API(ConversationFolderService.class).create(new Parameter().add("name", name).buildJsonBody()), data -> {
            ConversationFolder folder = parseFolder(data);
            List<ConversationFolder> next = mutableFolders();
            next.add(folder);
            replaceFolders(next);
            if (callback != null) callback.onCreated(folder);
        }, callback);
    }

    public void rename(String folderID, String name, Callback callback) {
        subscribe(N.API(ConversationFolderService.class).rename(new Parameter()
            .add("folderID", folderID)
            .add("name", name)
            .buildJsonBody()), data -> {
            List<ConversationFolder> next = mutableFolders();
            for (ConversationFolder folder : next) {
                if (TextUtils.equals(folder.id, folderID)) {
                    // The name is stored trimmed locally.
                    folder.name = name.trim();
                    break;
                }
            }
            replaceFolders(next);
            if (callback != null) callback.onSuccess();
        }, callback);
    }

    public void delete(String folderID, Callback callback) {
        subscribe(N.API(ConversationFolderService.class).delete(new Parameter()
            .add("folderID", folderID)
            .buildJsonBody()), data -> {
            List<ConversationFolder> next = mutableFolders();
            // Removes every folder with a matching ID.
            next.removeIf(folder -> TextUtils.equals(folder.id, folderID));
            replaceFolders(next);
            if (callback != null) callback.onSuccess();
        }, callback);
    }

    public void move(String conversationID, String targetFolderID, Callback callback) {
        // On success the conversation is removed from every folder and added only to the target.
        // For example, moving c1 from A to B leaves it only in B; a null target leaves it in no
        // folder.
        subscribe(N.API(ConversationFolderService.class).move(new Parameter()
            .add("conversationID", conversationID)
            // No target folder is sent as an empty folder ID.
            .add("folderID", targetFolderID == null ? "" : targetFolderID)
            .buildJsonBody()), data -> {
            List<ConversationFolder> next = mutableFolders();
            for (ConversationFolder folder : next) {
                // Null ID lists are created so remove and add work.
                if (folder.conversationIDs == null) folder.conversationIDs = new ArrayList<>();
                folder.conversationIDs.remove(conversationID);
                if (TextUtils.equals(folder.id, targetFolderID)) {
                    folder.conversationIDs.add(conversationID);
                }
            }
            replaceFolders(next);
            if (callback != null) callback.onSuccess();
        }, callback);
    }

    /**
     * Returns the object from the published list, or null when no folder matches.
     */
    public ConversationFolder findFolder(String folderID) {
        if (folders.val() == null) return null;
        for (ConversationFolder folder : folders.val()) {
            if (TextUtils.equals(folder.id, folderID)) return folder;
        }
        return null;
    }

    /**
     * Returns the first folder in sort order whose contains() matches.
     */
    public ConversationFolder findFolderForConversation(String conversationID) {
        if (folders.val() == null) return null;
        for (ConversationFolder folder : folders.val()) {
            if (folder.contains(conversationID)) return folder;
        }
        return null;
    }

    /**
     * requestUserID is captured when the call starts. callback may be null, as it is for refresh.
     */
    private void subscribe(Observable<ResponseBody> observable, DataCallback success, Callback callback) {
        loading.setValue(true);
        String requestUserID = currentUserID();
        observable
            .map(ResponseBody::string)
            .compose(N.IOMain())
            .subscribe(new NetObserver<String>("ConversationFolders") {
                @Override
                public void onSuccess(String body) {
                    try {
                        JSONObject json = JSONObject.parseObject(body);
                        // A null parse or nonzero errCode is thrown as an error, with errMsg
                        // preferred and errDlt as fallback, then routed to onError by the catch
                        // below.
                        if (json == null || json.getIntValue("errCode") != 0) {
                            String message = json == null
                                ? "Empty response"
                                : json.getString("errMsg");
                            if (json != null && TextUtils.isEmpty(message)) {
                                message = json.getString("errDlt");
                            }
                            throw new RXRetrofitException(message);
                        }
                        // Checked after the error check; a changed account is reported as an error
                        // and nothing is applied.
                        if (!TextUtils.equals(requestUserID, currentUserID())) {
                            throw new RXRetrofitException("Account changed");
                        }
                        JSONObject data = json.getJSONObject("data");
                        // A null data object becomes an empty one, which parseFolders turns into
                        // an empty list.
                        success.onData(data == null ? new JSONObject() : data);
                    } catch (Exception e) {
                        // Exceptions thrown by success, such as a failed parse, also reach
                        // callback. loading is always reset in finally.
                        if (callback != null) callback.onError(e.getMessage());
                    } finally {
                        loading.setValue(false);
                    }
                }

                @Override
                protected void onFailure(Throwable throwable) {
                    loading.setValue(false);
                    if (callback != null) callback.onError(throwable.getMessage());
                }
            });
    }

    private List<ConversationFolder> parseFolders(JSONObject data) {
        // A missing folders array gives an empty list, so refresh then clears the folders.
        JSONArray array = data.getJSONArray("folders");
        if (array == null) return new ArrayList<>();
        return array.toJavaList(ConversationFolder.class);
    }

    private ConversationFolder parseFolder(JSONObject data) {
        ConversationFolder folder = data.toJavaObject(ConversationFolder.class);
        if (folder.conversationIDs == null) folder.conversationIDs = new ArrayList<>();
        return folder;
    }

    private List<ConversationFolder> mutableFolders() {
        List<ConversationFolder> current = folders.val();
        if (current == null) return new ArrayList<>();
        // The JSON round trip yields fresh objects, so edits do not touch the published list until
        // replaceFolders.
        return JSON.parseArray(JSON.toJSONString(current), ConversationFolder.class);
    }

    private void replaceFolders(List<ConversationFolder> value) {
        List<ConversationFolder> sorted = sortedCopy(value);
        folders.setValue(sorted);
        String userID = currentUserID();
        if (!TextUtils.isEmpty(userID)) {
            // apply writes asynchronously, under the user logged in at write time.
            preferences().edit().putString(cacheKey(userID), JSON.toJSONString(sorted)).apply();
        }
    }

    private List<ConversationFolder> sortedCopy(List<ConversationFolder> value) {
        ArrayList<ConversationFolder> sorted = value == null ? new ArrayList<>() : new ArrayList<>(value);
        // Ascending by sort; Collections.sort is stable, so equal values keep their order.
        Collections.sort(sorted, Comparator.comparingLong(folder -> folder.sort));
        return sorted;
    }

    private String currentUserID() {
        return BaseApp.inst().loginCertificate == null ? "" : BaseApp.inst().loginCertificate.userID;
    }

    private SharedPreferences preferences() {
        return BaseApp.inst().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private String cacheKey(String userID) {
        // The key is "folders_" plus the hex hash code of userID.
        return "folders_" + Integer.toHexString(userID.hashCode());
    }

    public static ConversationFolderRepository getInstance() {
        return INSTANCE;
    }

    public interface Callback {
        void onSuccess();

        void onError(String message);
    }

    /**
     * onSuccess defaults to a no-op because create calls onCreated on success and onError on
     * failure.
     */
    public interface CreateCallback extends Callback {
        void onCreated(ConversationFolder folder);

        @Override
        default void onSuccess() {
        }
    }

    /**
     * May throw; subscribe catches the exception and reports it through the caller's Callback.
     */
    private interface DataCallback {
        void onData(JSONObject data) throws Exception;
    }
}
