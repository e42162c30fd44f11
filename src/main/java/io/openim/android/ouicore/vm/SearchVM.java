/*
 * Runs the search screens' user, friend, group, group-member and message searches against the IM
 * SDK and the app's HTTP API, and publishes each result list into a State field for the UI. Every
 * search registers a request in requestFence, keyed by its target State or by an owner object, and
 * captures the account generation from HistoryClearManager. Callbacks re-check both before they
 * write, so results that arrive after the keyword, account or scope changed are dropped. Message
 * results pass through one filter-and-sort step that removes retired, cleared or rejected messages
 * before publishing. Retirement and history-clear events run that same filter again over what is
 * already shown.
 */
package io.openim.android.ouicore.vm;

import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.R;
import io.openim.android.ouicore.api.OneselfService;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.BaseViewModel;
import io.openim.android.ouicore.base.vm.State;
import io.openim.android.ouicore.entity.RichMediaPayload;
import io.openim.android.ouicore.entity.UserList;
import io.openim.android.ouicore.identity.IdentityRetirementManager;
import io.openim.android.ouicore.identity.RetiredMessageGuard;
import io.openim.android.ouicore.im.AccountRecoveryCoordinator;
import io.openim.android.ouicore.im.HistoryClearManager;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.im.MessageMutationManager;
import io.openim.android.ouicore.net.RXRetrofit.Exception.RXRetrofitException;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.NetObserver;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.net.bage.Base;
import io.openim.android.ouicore.net.bage.GsonHel;
import io.openim.android.ouicore.utils.Common;
import io.openim.android.ouicore.utils.L;
import io.openim.android.ouicore.utils.UserErrorMessage;
import io.openim.android.ouicore.widget.AppNotice;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.enums.ViewType;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.models.AdvancedMessage;
import io.openim.android.sdk.models.ConversationInfo;
import io.openim.android.sdk.models.CustomElem;
import io.openim.android.sdk.models.FriendshipInfo;
import io.openim.android.sdk.models.GroupInfo;
import io.openim.android.sdk.models.GroupMembersInfo;
import io.openim.android.sdk.models.Message;
import io.openim.android.sdk.models.PublicUserInfo;
import io.openim.android.sdk.models.SearchResult;
import io.openim.android.sdk.models.SearchResultItem;
import io.openim.android.sdk.models.UserInfo;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import kotlin.Pair;

/**
 * Implements HistoryClearManager.Listener so that clears reported by that manager reach
 * onHistoryClearsChanged. Registration happens in viewCreate and removal in releaseRes, so those
 * two calls must stay paired.
 */
public class SearchVM extends BaseViewModel implements HistoryClearManager.Listener {
    /**
     * Filled by searchGroup and searchGroupV2. The session it was published under is kept in
     * publishedSessions, and refilterPublishedResults empties the list once that session is no
     * longer current.
     */
    public State<List<GroupInfo>> groupsInfo = new State<>(new ArrayList<>());
    public State<List<UserInfo>> userInfo = new State<>(new ArrayList<>());
    /**
     * Holds the non-file message hits from local search, the single-chat server search, the
     * conversation history scan or the group server search. Apart from direct clears, every write
     * goes through finishRemoteSearch, so the list is always filtered and ordered newest first by
     * send time.
     */
    public State<List<MessageSearchResult>> messageInfo = new State<>(new ArrayList<>());
    /**
     * Works like messageInfo but for file messages (content type 105). The group server search
     * splits each page between this list and messageInfo by content type.
     */
    public State<List<MessageSearchResult>> fileMessageInfo = new State<>(new ArrayList<>());
    public State<List<FriendshipInfo>> friendshipInfo = new State<>(new ArrayList<>());
    /**
     * Appended to by searchGroupMemberByNickname while the session is unchanged.
     * refilterPublishedResults clears it only on a session change, not on retirement.
     */
    public State<List<GroupMembersInfo>> groupMembersInfo = new State<>(new ArrayList<>());
    /**
     * Progress flags for the group server search. Loading covers a first page and LoadingMore
     * covers a later page. HasMore says whether another page may be requested. Total is the larger
     * of the server total and the merged list size. Error holds the last failure text, or "" when
     * there is none. loadMoreGroupServerMessages reads the first three to refuse overlapping or
     * pointless requests.
     */
    public State<Boolean> groupServerSearchLoading = new State<>(false);
    public State<Boolean> groupServerSearchLoadingMore = new State<>(false);
    public State<Boolean> groupServerSearchHasMore = new State<>(false);
    public State<Integer> groupServerSearchTotal = new State<>(0);
    public State<String> groupServerSearchError = new State<>("");
    /**
     * Stays null until the first stage of getUserData reports friendship. It becomes false when
     * the SDK friend lookup fails or returns nothing.
     */
    public State<Boolean> isFriend = new State<>(null);
    //验证语
    public State<String> hail = new State<>();
    /**
     * Every search reads this keyword when it starts, and every result is compared with it when it
     * returns; a mismatch drops the result. The debounced text watcher sets it, and addFriend
     * reads it as the target ID.
     */
    public State<String> searchContent = new State<>("");
    private static final int GLOBAL_REMOTE_SEARCH_CONVERSATION_LIMIT = 20;
    /**
     * The conversation history scan in searchRemoteConversationMessages stops after this many
     * pages, even if fewer than REMOTE_SEARCH_PAGE_SIZE matches were found.
     */
    private static final int REMOTE_SEARCH_MAX_PAGES = 4;
    /**
     * Serves as the page size of each history request, as the cap on collected remote matches, and
     * as the default for pageSize. The single-chat server search uses its own limit of 100.
     */
    private static final int REMOTE_SEARCH_PAGE_SIZE = 50;
    /**
     * Read by local message search as max(page, 1), by searchFriendV2 and searchGroupV2, and
     * passed unchanged to the member search. The text watcher resets it to 0, which the first
     * three treat like page 1.
     */
    public int page;
    public int pageSize = REMOTE_SEARCH_PAGE_SIZE;
    /**
     * Chooses what addFriend does with searchContent. When true it sends a friend request to that
     * user ID; when false it asks to join the group with that ID.
     */
    public boolean isPerson = false;
    /**
     * Used only to debounce text changes. removeCallbacksAndMessages(null), called in the watcher
     * and in releaseRes, drops any pending keyword update.
     */
    private final android.os.Handler handler = new android.os.Handler();
    /**
     * Tracks the current request for each key (a State or an owner object). The version, session
     * and keyword recorded by begin are what every callback later checks with isCurrent before it
     * touches state.
     */
    private final SearchRequestFence requestFence = new SearchRequestFence();
    /**
     * Plain objects used as fence and recovery keys for work that has no State of its own.
     * groupSearchOwner serves the group server search. profileSearchOwner is shared by
     * getUserData, queryRealUserInfo and queryUserForFriendSearch.
     */
    private final Object groupSearchOwner = new Object();
    private final Object profileSearchOwner = new Object();
    /**
     * Maps each published State to the account generation its current list was written under.
     * Because the keys are compared by identity, lookups do not depend on State.equals. Append
     * paths extend a list only when its recorded session matches the request, and
     * refilterPublishedResults empties lists whose session is stale.
     */
    private final Map<Object, Long> publishedSessions = new IdentityHashMap<>();
    /**
     * Kept in a field so that the exact instance added in viewCreate is the one passed to
     * removeListener in releaseRes.
     */
    private final Runnable retirementListener = this::refilterPublishedResults;
    /**
     * Disposable of the group server request currently in flight. doOnSubscribe sets it, and it is
     * cleared on completion or by cancelGroupServerSearchRequest.
     */
    private Disposable groupServerSearchRequest;
    /**
     * Page size sent to the group server search; page numbers there start at 1.
     */
    private static final int GROUP_SEARCH_PAGE_SIZE = 20;
    /**
     * The last group server page applied, and the running count of raw entries received across
     * pages, counted before de-duplication. applyGroupServerSearchResult compares that count with
     * the server total to decide HasMore.
     */
    private int groupServerSearchPageNumber = 0;
    private int groupServerSearchLoadedCount = 0;
    /**
     * Keyword of the group search being run, set only on a fresh request. A load-more whose
     * keyword differs from it is abandoned.
     */
    private String groupServerSearchKeyword = "";
    /**
     * Keyword whose group results are currently in the message lists. It is set only after a page
     * is applied and cleared when the lists are wiped, which lets hasGroupServerResultsForKeyword
     * tell whether the shown lists still belong to a keyword.
     */
    private String groupServerSearchResultKeyword = "";
    /**
     * When true, a group server failure is reported only through groupServerSearchError and no
     * toast is shown.
     */
    public boolean suppressGroupServerSearchFailureToast = false;

    /**
     * Registers for history-clear and retirement events. releaseRes removes both, so the lists
     * stop being refiltered once the view is released.
     */
    @Override
    protected void viewCreate() {
        super.viewCreate();
        HistoryClearManager.getInstance().addListener(this);
        IdentityRetirementManager.getInstance().addListener(retirementListener);
    }

    /**
     * Undoes what viewCreate and the searches leave behind: both listeners, all fence entries, the
     * pending debounce, the in-flight group request, and the recovery display for each key ever
     * passed to beforeDisplay. super.releaseRes runs last.
     */
    @Override
    protected void releaseRes() {
        HistoryClearManager.getInstance().removeListener(this);
        IdentityRetirementManager.getInstance().removeListener(retirementListener);
        requestFence.clear();
        handler.removeCallbacksAndMessages(null);
        cancelGroupServerSearchRequest();
        AccountRecoveryCoordinator.getInstance().cancelDisplay(messageInfo);
        AccountRecoveryCoordinator.getInstance().cancelDisplay(fileMessageInfo);
        AccountRecoveryCoordinator.getInstance().cancelDisplay(groupSearchOwner);
        super.releaseRes();
    }

    /**
     * Captures the account generation on the calling thread, then refilters on the UI thread only
     * if that generation is unchanged. A clear reported just before an account switch therefore
     * does not touch the new account's lists. The set of conversation IDs is not read; every list
     * is refiltered.
     */
    @Override
    public void onHistoryClearsChanged(Set<String> conversationIDs) {
        long session = currentSearchSession();
        Common.UIHandler.post(() -> {
            if (isSearchSessionCurrent(session)) refilterPublishedResults();
        });
    }

    /**
     * Returns -1 when there is no logged-in user ID, and otherwise the account generation from
     * HistoryClearManager. isSearchSessionCurrent never accepts -1, so a request started while
     * logged out can never publish.
     */
    private long currentSearchSession() {
        if (BaseApp.inst() == null || BaseApp.inst().loginCertificate == null
                || TextUtils.isEmpty(BaseApp.inst().loginCertificate.userID)) return -1L;
        return HistoryClearManager.getInstance().captureAccountGeneration();
    }

    /**
     * A captured session counts as current only while the view model is alive, the value is not
     * -1, and the account generation has not moved on.
     */
    private boolean isSearchSessionCurrent(long session) {
        return !isDestroy && session >= 0L && session == currentSearchSession();
    }

    /**
     * Fence check for lookups that have no conversation scope. It passes false as the retired
     * flag, unlike isSearchVersionValid.
     */
    private boolean isLookupCurrent(Object owner, SearchRequestFence.Request request) {
        return requestFence.isCurrent(owner, request.version, currentSearchSession(),
                request.keyword, isDestroy, false);
    }

    /**
     * Adds a retirement check on the looked-up user to the fence check, so a profile lookup stops
     * once that user is retired.
     */
    private boolean isProfileCurrent(SearchRequestFence.Request request, String userID) {
        return isLookupCurrent(profileSearchOwner, request)
                && !IdentityRetirementManager.getInstance().isRetiredUser(userID);
    }

    /**
     * Gate used at every step of the profile observables. True means continue. Otherwise the
     * emitter is completed without a value, unless it is already disposed, so a stale or retired
     * lookup ends quietly rather than with an error.
     */
    private boolean continueProfile(ObservableEmitter<?> emitter, SearchRequestFence.Request request,
                                    String userID) {
        if (!emitter.isDisposed() && isProfileCurrent(request, userID)) return true;
        if (!emitter.isDisposed()) emitter.onComplete();
        return false;
    }

    /**
     * Replaces userInfo with a copy that has null and retired users removed; it never appends. The
     * fence is checked before and after the filter, so a request that went stale during the
     * retirement checks does not overwrite newer results. The session is recorded for later
     * refiltering.
     */
    private void publishUsers(SearchRequestFence.Request request, List<UserInfo> users) {
        if (!isLookupCurrent(userInfo, request)) return;
        List<UserInfo> safe = new ArrayList<>(users == null ? Collections.emptyList() : users);
        safe.removeIf(user -> user == null
                || IdentityRetirementManager.getInstance().isRetiredUser(user.getUserID()));
        if (!isLookupCurrent(userInfo, request)) return;
        publishedSessions.put(userInfo, request.session);
        userInfo.setValue(safe);
    }

    private void refilterPublishedResults() {
        if (isDestroy) return;
        // For each message list: if it was published under the current session, its own contents
        // go back through finishRemoteSearch, which drops messages that are now retired, cleared
        // or rejected. Otherwise the list is emptied.
        for (State<List<MessageSearchResult>> state : Arrays.asList(messageInfo, fileMessageInfo)) {
            Long session = publishedSessions.get(state);
            if (session != null && isSearchSessionCurrent(session)) {
                finishRemoteSearch(state, new ArrayList<>(state.val()), session);
            } else {
                state.setValue(new ArrayList<>());
            }
            // A pending search scoped to a conversation that has since been retired is
            // invalidated, so its callbacks stop publishing.
            SearchRequestFence.Request request = requestFence.get(state);
            if (request != null && IdentityRetirementManager.getInstance()
                    .isRetiredConversation(request.conversationID)) {
                requestFence.invalidate(state);
            }
        }
        // Users are filtered for retirement only while their recorded session is current. A list
        // from an older session, or one that was never recorded, is replaced by an empty list.
        Long userSession = publishedSessions.get(userInfo);
        List<UserInfo> safeUsers = new ArrayList<>();
        if (userSession != null && isSearchSessionCurrent(userSession)) {
            safeUsers.addAll(userInfo.val());
            safeUsers.removeIf(user -> user == null
                    || IdentityRetirementManager.getInstance().isRetiredUser(user.getUserID()));
        }
        userInfo.setValue(safeUsers);
        // Group and member lists are cleared only on a session change; retirement does not filter
        // them here.
        Long groupSession = publishedSessions.get(groupsInfo);
        if (groupSession != null && !isSearchSessionCurrent(groupSession)) {
            groupsInfo.setValue(new ArrayList<>());
        }
        Long memberSession = publishedSessions.get(groupMembersInfo);
        if (memberSession != null && !isSearchSessionCurrent(memberSession)) {
            groupMembersInfo.setValue(new ArrayList<>());
        }
        // A group server search started under an older session is fully reset, which also disposes
        // its HTTP request.
        SearchRequestFence.Request groupRequest = requestFence.get(groupSearchOwner);
        if (groupRequest != null && !isSearchSessionCurrent(groupRequest.session)) {
            resetGroupServerSearchState();
        }
    }

    /**
     * 更新缓存新数据
     *
     * @param userFull 用户缓存对象
     * @param net      新拉取到的数据
     * @return 新用户信息
     */
    public UserInfo updateUserInfo(UserInfo userFull, Object net) {
        // Turns the fresh record into a UserInfo. A PublicUserInfo supplies only ID, nickname,
        // face URL, ex and create time; anything else is cast, so a value of another type ends in
        // the catch and userFull is returned unchanged.
        try {
            UserInfo serverUserInfo = new UserInfo();
            if (net instanceof PublicUserInfo) {
                serverUserInfo.setUserID(((PublicUserInfo) net).getUserID());
                serverUserInfo.setNickname(((PublicUserInfo) net).getNickname());
                serverUserInfo.setFaceURL(((PublicUserInfo) net).getFaceURL());
                serverUserInfo.setEx(((PublicUserInfo) net).getEx());
                serverUserInfo.setCreateTime(((PublicUserInfo) net).getCreateTime());
            } else
                serverUserInfo = (UserInfo) net;
            // 合并server对象
            if (userFull == null) return serverUserInfo;
            // Merges by converting both objects to JSON maps. Keys present in the server JSON
            // overwrite the cached ones, and keys it lacks keep their cached values; fastjson2
            // leaves out null fields by default, so a null server field does not erase cached
            // data. Example: cached nickname A with remark R, merged with server nickname B, gives
            // nickname B and remark R.
            Map merged = JSONObject.parseObject(JSONObject.toJSONString(userFull), Map.class);
            merged.putAll(JSONObject.parseObject(JSONObject.toJSONString(serverUserInfo),
                    Map.class));

            return JSONObject.parseObject(GsonHel.toJson(merged), UserInfo.class);
        } catch (Exception e) {
        }
        return userFull;
    }


    /**
     * Builds a two-stage profile lookup for uid. The fence request is registered when this method
     * is called, not when the Observable is subscribed, and every later step checks it through
     * continueProfile.
     */
    public Observable<UserInfo> getUserData(String uid) {
        SearchRequestFence.Request request =
                requestFence.begin(profileSearchOwner, currentSearchSession(), uid, uid);

        List<String> userIDList = new ArrayList<>();
        userIDList.add(uid);
        return Observable
                .create((ObservableOnSubscribe<Pair<UserInfo, Boolean>>) emitter -> {
                    // Stage one asks the SDK friend list for uid and emits a pair of record and
                    // friendship. An error or an empty result becomes an empty UserInfo paired
                    // with false, so stage two always runs.
                    if (!continueProfile(emitter, request, uid)) return;
                    OpenIMClient.getInstance().friendshipManager.getFriendsInfo(new OnBase<List<UserInfo>>() {
                        @Override
                        public void onError(int code, String error) {
                            if (!continueProfile(emitter, request, uid)) return;
                            emitter.onNext(new Pair<>(new UserInfo(), false));
                            emitter.onComplete();
                        }

                        @Override
                        public void onSuccess(List<UserInfo> data) {
                            if (!continueProfile(emitter, request, uid)) return;
                            if (data != null && !data.isEmpty())
                                emitter.onNext(new Pair(data.get(0), true));
                            else
                                emitter.onNext(new Pair(new UserInfo(), false));

                            emitter.onComplete();
                        }
                    }, userIDList, false);
                })
                .concatMap(pair -> Observable.create(emitter -> {
                    if (!continueProfile(emitter, request, uid)) return;
                    // isFriend is published as soon as stage one finishes, however the server call
                    // later ends.
                    isFriend.setValue(pair.getSecond());
                    if (!continueProfile(emitter, request, uid)) return;
                    UserInfo userFull = pair.getFirst();
                    List<String> fullInfoUserIDs = new ArrayList<>();
                    fullInfoUserIDs.add(uid);
                    Parameter parameter = new Parameter().add("userIDs", fullInfoUserIDs);

                    // Stage two fetches the server's full profile for uid and merges it over the
                    // SDK record with updateUserInfo.
                    N.API(OneselfService.class)
                            .getUsersFullInfo(parameter.buildJsonBody())
                            .map(OneselfService.turn(HashMap.class))
                            .compose(N.IOMain())
                            .subscribe(new NetObserver<HashMap>(getContext()) {
                                @Override
                                protected void onFailure(Throwable e) {
                                    // On failure the SDK record is still emitted if it has a user
                                    // ID, which is only the case when stage one found a friend. An
                                    // empty record makes the stream fail instead.
                                    if (!continueProfile(emitter, request, uid)) return;
                                    if (!TextUtils.isEmpty(userFull.getUserID())) {
                                        emitter.onNext(userFull);
                                        emitter.onComplete();
                                    } else
                                        emitter.onError(e);
                                }

                                @Override
                                public void onSuccess(HashMap o) {
                                    if (!continueProfile(emitter, request, uid)) return;

                                    try {
                                        ArrayList<Object> users = (ArrayList<Object>) o.get("users");
                                        // An empty server reply emits the SDK record when it has
                                        // an ID and nothing otherwise. The return still runs the
                                        // finally block, so the stream completes either way.
                                        if (users == null || users.isEmpty()) {
                                            if (!TextUtils.isEmpty(userFull.getUserID()))
                                                emitter.onNext(userFull);
                                            return;
                                        }

                                        // 将Map转换为UserInfo对象
                                        UserInfo sUser =
                                                GsonHel.getGson().fromJson(users.get(0).toString(),
                                                        UserInfo.class);
                                        emitter.onNext(updateUserInfo(userFull, sUser));
                                    } catch (Exception e) {
                                        emitter.onError(e);
                                    } finally {
                                        emitter.onComplete();
                                    }
                                }
                            });
                }));
    }


    /**
     * Server keyword search for users, asking for page 1 with up to 100 entries. Each call
     * replaces userInfo through publishUsers, and a failure leaves the current list unchanged.
     */
    public void searchUser(String searchContent) {
        SearchRequestFence.Request request =
                requestFence.begin(userInfo, currentSearchSession(), searchContent, "");
        if (!isLookupCurrent(userInfo, request)) return;
        Parameter parameter = new Parameter();
        parameter.add("keyword", searchContent);

        Map<String, Integer> pagination = new HashMap<>();
        pagination.put("pageNumber", 1);
        pagination.put("showNumber", 100);
        parameter.add("pagination", pagination);
        parameter.add("keyword", searchContent);
        parameter.add("keyword", searchContent);

        N.API(OneselfService.class)
                .searchUser(parameter.buildJsonBody())
                .map(OneselfService.turn(UserList.class))
                .compose(N.IOMain())
                .subscribe(new NetObserver<UserList>("") {
                    @Override
                    public void onSuccess(UserList userList) {
                        publishUsers(request, userList == null ? null : userList.users);
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                    }
                });
    }

    /**
     * search member from group
     *
     * @param groupID
     * @param searchContent openim用户昵称或备注
     */
    public void searchGroupMemberByNickname(String groupID, String searchContent) {
        // The fence scope here is the group ID. page and pageSize go to the SDK as they stand,
        // without the max(page, 1) used by other searches.
        SearchRequestFence.Request request = requestFence.begin(groupMembersInfo,
                currentSearchSession(), searchContent, groupID);
        if (!isLookupCurrent(groupMembersInfo, request)) return;
        List<String> keywordList = new ArrayList<>();
        keywordList.add(searchContent);
        OpenIMClient.getInstance().groupManager.searchGroupMembers(new OnBase<List<GroupMembersInfo>>() {
                                                                      @Override
                                                                      public void onError(int code, String error) {
                                                                          if (!isLookupCurrent(groupMembersInfo,
                                                                                  request)) return;
                                                                          // An SDK error becomes a user-facing toast, but only
                                                                          // while this lookup is still current.
                                                                          getIView().toast(io.openim.android.ouicore.utils.UserErrorMessage.fromError(code, error));
                                                                      }

                                                                      @Override
                                                                      public void onSuccess(List<GroupMembersInfo> data) {
                                                                          // Results for an empty keyword are discarded.
                                                                          // Otherwise the new hits are appended to the current
                                                                          // list whenever it was published under the same
                                                                          // session, whatever the page number, so earlier
                                                                          // members stay until something empties the list.
                                                                          if (searchContent.isEmpty()
                                                                                  || !isLookupCurrent(groupMembersInfo,
                                                                                  request)) return;
                                                                          Long session = publishedSessions
                                                                                  .get(groupMembersInfo);
                                                                          List<GroupMembersInfo> values =
                                                                                  session != null
                                                                                          && session
                                                                                          == request.session
                                                                                          ? new ArrayList<>(groupMembersInfo.val())
                                                                                          : new ArrayList<>();
                                                                          if (data != null)
                                                                              values.addAll(data);
                                                                          publishedSessions.put(groupMembersInfo, request.session);
                                                                          groupMembersInfo.setValue(values);
                                                                      }
                                                                  }


                , groupID, keywordList, false, true, page, pageSize);
    }

    /**
     * Sends a friend request (isPerson) or a group join request for the ID in searchContent, with
     * hail as the accompanying text. searchContent and isPerson are read once, up front, so edits
     * made while the call is out do not change which ID the retirement check looks at.
     */
    public void addFriend() {
        long session = currentSearchSession();
        String identifier = searchContent.getValue();
        boolean person = isPerson;
        // Valid while the account generation is unchanged and, for a person, while the target is
        // not retired. It is checked before sending and again in each callback.
        java.util.function.BooleanSupplier valid = () ->
                isSearchSessionCurrent(session)
                        && (!person || !IdentityRetirementManager.getInstance().isRetiredUser(identifier));
        if (!valid.getAsBoolean()) return;
        OnBase<String> base = new OnBase<String>() {
            @Override
            public void onError(int code, String error) {
                if (!valid.getAsBoolean()) return;
                if (getIView() != null) getIView().toast(
                        io.openim.android.ouicore.utils.UserErrorMessage.fromError(code, error)
                );
            }

            @Override
            public void onSuccess(String data) {
                if (!valid.getAsBoolean()) return;
                AppNotice.makeText(getContext(), BaseApp.inst().getString(R.string.send_succ),
                                Toast.LENGTH_SHORT)
                        .show();
                // On success the view is told with an empty payload after the toast, only while
                // the captured session is still current.
                getIView().onSuccess("");

            }
        };
        if (person)
            OpenIMClient.getInstance().friendshipManager.addFriend(base, identifier, hail.getValue());
        else
            OpenIMClient.getInstance().groupManager.joinGroup(base, identifier,
                    hail.getValue(), 2);
    }

    /**
     * Looks up a group whose ID equals the keyword exactly, so this is not a name search. The
     * SDK's list is published as returned, including null, with no retirement filter.
     */
    public void searchGroup(String keyword) {
        SearchRequestFence.Request request =
                requestFence.begin(groupsInfo, currentSearchSession(), keyword, keyword);
        if (!isLookupCurrent(groupsInfo, request)) return;
        List<String> groupIDs = new ArrayList<>();

        groupIDs.add(keyword);
        OpenIMClient.getInstance().groupManager.getGroupsInfo(new IMUtil.IMCallBack<List<GroupInfo>>() {
                                                                  @Override
                                                                  public void onSuccess(List<GroupInfo> data) {
                                                                      if (!isLookupCurrent(groupsInfo, request)) return;
                                                                      publishedSessions.put(groupsInfo, request.session);
                                                                      groupsInfo.setValue(data);
                                                                  }
                                                              }


                , groupIDs);
    }

    /**
     * Page 1 or below starts a fresh list. Other pages append to the list published under the same
     * session. A result is dropped if the search text changed while the request was out.
     */
    public void searchFriendV2() {
        String searchContent = this.searchContent.getValue();
        int requestPage = page;
        SearchRequestFence.Request request =
                requestFence.begin(userInfo, currentSearchSession(), searchContent, "");
        if (!isLookupCurrent(userInfo, request)) return;
        Parameter parameter = new Parameter();

        Map<String, Integer> pagination = new HashMap<>();
        // The server is asked for page max(page, 1) with 100 entries, so the page 0 set by the
        // text watcher fetches page 1.
        pagination.put("pageNumber", Math.max(requestPage, 1));
        pagination.put("showNumber", 100);
        parameter.add("pagination", pagination);
        parameter.add("keyword", searchContent);
        N.API(OneselfService.class)
                .searchFriends(parameter.buildJsonBody())
                .map(OneselfService.turn(UserList.class))
                .compose(N.IOMain())
                .subscribe(new NetObserver<UserList>("") {
                    @Override
                    public void onSuccess(UserList userList) {
                        if (!isLookupCurrent(userInfo, request)
                                || !TextUtils.equals(searchContent,
                                SearchVM.this.searchContent.getValue())) return;
                        List<UserInfo> users;
                        Long session = publishedSessions.get(userInfo);
                        // Example: page 2 arriving under the same session as the shown list is
                        // appended to it. Page 0 or 1, or a shown list from another session,
                        // starts from empty. The merged list still goes through publishUsers, so
                        // retired users are removed from the older part too.
                        if (requestPage <= 1 || session == null || session != request.session)
                            users = new ArrayList<>();
                        else users = new ArrayList<>(userInfo.val());
                        if (userList != null && userList.users != null) {
                            users.addAll(userList.users);
                        }
                        publishUsers(request, users);
                    }
                });
    }

    /**
     * Follows the same paging and staleness rules as searchFriendV2, but uses the SDK group search
     * with buildKeyWord(), which reads searchContent again when the call is made. Groups are
     * published without a retirement filter.
     */
    public void searchGroupV2() {
        String searchContent = this.searchContent.getValue();
        int requestPage = page;
        SearchRequestFence.Request request =
                requestFence.begin(groupsInfo, currentSearchSession(), searchContent, "");
        if (!isLookupCurrent(groupsInfo, request)) return;
        OpenIMClient.getInstance().groupManager.searchGroups(new IMUtil.IMCallBack<List<GroupInfo>>() {
                                                                 @Override
                                                                 public void onSuccess(List<GroupInfo> data) {
                                                                     if (!isLookupCurrent(groupsInfo, request)
                                                                             || !TextUtils.equals(searchContent,
                                                                             SearchVM.this.searchContent.getValue())) return;
                                                                     List<GroupInfo> groups;
                                                                     Long session = publishedSessions
                                                                             .get(groupsInfo);
                                                                     if (requestPage <= 1
                                                                             || session == null || session
                                                                             != request.session)
                                                                         groups = new ArrayList<>();
                                                                     else
                                                                         groups = new ArrayList<>(groupsInfo.val());
                                                                     if (data != null) {
                                                                         groups.addAll(data);
                                                                     }
                                                                     publishedSessions.put(groupsInfo, request.session);
                                                                     groupsInfo.setValue(groups);
                                                                 }
                                                             }
                , buildKeyWord(), true, true);
    }

    /**
     * The four message entry points differ only in scope (all conversations when the conversation
     * ID is empty) and in type list (text-like types or files). Each of them allows the remote
     * fallback.
     */
    public void searchMessages() {
        searchMessages("", buildTextMessageType(), messageInfo, true);
    }

    public void searchConversationMessages(String conversationID) {
        searchMessages(conversationID, buildTextMessageType(), messageInfo, true);
    }

    public void searchFileMessages() {
        searchMessages("", buildFileMessageType(), fileMessageInfo, true);
    }

    public void searchConversationFileMessages(String conversationID) {
        searchMessages(conversationID, buildFileMessageType(), fileMessageInfo, true);
    }

    public void searchGroupServerMessages(String groupID) {
        requestGroupServerMessages(groupID, false);
    }

    /**
     * Ignored when there is no group ID, while either page is loading, or when the last page
     * reported no more. requestGroupServerMessages additionally requires the same keyword and
     * group as the previous request.
     */
    public void loadMoreGroupServerMessages(String groupID) {
        if (TextUtils.isEmpty(groupID) || Boolean.TRUE.equals(groupServerSearchLoading.getValue())
                || Boolean.TRUE.equals(groupServerSearchLoadingMore.getValue())
                || !Boolean.TRUE.equals(groupServerSearchHasMore.getValue())) {
            return;
        }
        requestGroupServerMessages(groupID, true);
    }


    /**
     * Starts a message search into targetState. Any group server search is reset first, because
     * both kinds write messageInfo and fileMessageInfo. The keyword is captured now; the search
     * body runs through AccountRecoveryCoordinator.beforeDisplay and is skipped if the keyword or
     * fence has moved on by then.
     */
    private void searchMessages(String conversationID,
                                List<Integer> contentTypeList,
                                State<List<MessageSearchResult>> targetState,
                                boolean searchRemoteListWhenLocalEmpty) {
        if (requestFence.get(groupSearchOwner) != null) resetGroupServerSearchState();
        String keyword = this.searchContent.getValue();
        SearchRequestFence.Request request =
                requestFence.begin(targetState, currentSearchSession(), keyword, conversationID);
        AccountRecoveryCoordinator.getInstance().beforeDisplay(targetState, () -> {
            if (!isSearchVersionValid(targetState, request.version, keyword)) return;
            searchMessagesAfterRecovery(conversationID, contentTypeList, targetState,
                    searchRemoteListWhenLocalEmpty, request.version, keyword);
        });
    }

    private void searchMessagesAfterRecovery(String conversationID,
                                             List<Integer> contentTypeList,
                                             State<List<MessageSearchResult>> targetState,
                                             boolean searchRemoteListWhenLocalEmpty,
                                             int searchVersion,
                                             String keyword) {
        // A retired conversation empties the list directly, without recording a session in
        // publishedSessions.
        if (IdentityRetirementManager.getInstance().isRetiredConversation(conversationID)) {
            targetState.setValue(new ArrayList<>());
            return;
        }
        // An empty keyword publishes an empty list through the normal path, so the session is
        // still recorded.
        if (TextUtils.isEmpty(keyword)) {
            publishSearchResults(targetState, searchVersion, keyword, new ArrayList<>());
            return;
        }
        OpenIMClient.getInstance().messageManager
                .searchLocalMessages(new OnBase<SearchResult>() {
                                         @Override
                                         public void onError(int i, String s) {
                                             // On local search failure, a conversation scope falls
                                             // back to scanning that conversation's history, and
                                             // the global scope falls back to the single-chat
                                             // server search with no local hits. With the remote
                                             // flag off, an empty list is published.
                                             if (!isSearchVersionValid(targetState, searchVersion, keyword)) return;
                                             if (searchRemoteListWhenLocalEmpty) {
                                                 if (!TextUtils.isEmpty(conversationID)) {
                                                     searchRemoteConversationMessages(
                                                             conversationID,
                                                             keyword,
                                                             contentTypeList,
                                                             targetState,
                                                             searchVersion,
                                                             null,
                                                             new ArrayList<>(),
                                                             new HashSet<>(),
                                                             0);
                                                 } else {
                                                     searchSingleServerMessages(keyword, targetState,
                                                             searchVersion, new ArrayList<>());
                                                 }
                                             } else {
                                                 publishSearchResults(targetState, searchVersion,
                                                         keyword, new ArrayList<>());
                                             }
                                         }

                                         @Override
                                         public void onSuccess(SearchResult data) {
                                             if (!isSearchVersionValid(targetState, searchVersion, keyword)) return;
                                             List<MessageSearchResult> results = flattenMessageResults(data);
                                             if (!searchRemoteListWhenLocalEmpty) {
                                                 publishSearchResults(targetState, searchVersion, keyword, results);
                                                 return;
                                             }

                                             // A conversation scope uses the remote history scan
                                             // only when local search found nothing. The global
                                             // scope always merges server single-chat hits into
                                             // the local ones.
                                             if (!TextUtils.isEmpty(conversationID)) {
                                                 if (!results.isEmpty()) {
                                                     publishSearchResults(targetState, searchVersion, keyword, results);
                                                     return;
                                                 }
                                                 searchRemoteConversationMessages(
                                                         conversationID,
                                                         keyword,
                                                         contentTypeList,
                                                         targetState,
                                                         searchVersion,
                                                         null,
                                                         new ArrayList<>(),
                                                         new HashSet<>(),
                                                         0);
                                             } else {
                                                 searchSingleServerMessages(keyword, targetState, searchVersion, results);
                                             }
                                         }

                                     }, TextUtils.isEmpty(conversationID) ? "" : conversationID
                        , buildKeyWord(), 0, new ArrayList<>(), contentTypeList, 0, 0, Math.max(page, 1),
                        pageSize);
    }

    /**
     * Asks the server for up to 100 single-chat hits for keyword and adds the ones not already
     * found locally. A server failure publishes only the local results.
     */
    private void searchSingleServerMessages(String keyword,
                                            State<List<MessageSearchResult>> targetState,
                                            int searchVersion,
                                            List<MessageSearchResult> local) {
        if (!isSearchVersionValid(targetState, searchVersion, keyword)) return;
        Parameter parameter = new Parameter()
                .add("keyword", keyword)
                .add("limit", 100);
        N.API(OneselfService.class)
                .searchSingleMessages(parameter.buildJsonBody())
                .map(OneselfService.turn(SingleMessageSearchPayload.class))
                .compose(N.IOMain())
                .subscribe(new NetObserver<SingleMessageSearchPayload>("single-message-search") {
                    @Override
                    protected void onFailure(Throwable e) {
                        if (!isSearchVersionValid(targetState, searchVersion, keyword)) return;
                        publishSearchResults(targetState, searchVersion, keyword, new ArrayList<>(local));
                    }

                    @Override
                    public void onSuccess(SingleMessageSearchPayload payload) {
                        if (!isSearchVersionValid(targetState, searchVersion, keyword)) return;
                        List<MessageSearchResult> results = new ArrayList<>(local);
                        // Seeding the key set with the local hits means a message found both
                        // locally and on the server appears once, in its local form.
                        Set<String> seenMessageKeys = new HashSet<>();
                        for (MessageSearchResult result : results) {
                            if (result == null || result.getMessage() == null) continue;
                            seenMessageKeys.add(getMessageKey(result.getMessage()));
                        }
                        if (payload != null && payload.getMessages() != null) {
                            for (HashMap<String, Object> rawMessage : payload.getMessages()) {
                                Message message = buildServerSearchMessage(rawMessage);
                                // Group messages and entries that fail to parse are skipped. The
                                // conversation ID comes from the raw entry, and show name and face
                                // URL are left empty.
                                if (message == null || !TextUtils.isEmpty(message.getGroupID())) continue;
                                if (!seenMessageKeys.add(getMessageKey(message))) continue;
                                results.add(new MessageSearchResult(
                                        serverConversationID(rawMessage), "", "", message));
                            }
                        }
                        publishSearchResults(targetState, searchVersion, keyword, results);
                    }
                });
    }

    /**
     * Starts or continues the paged server search of one group's messages. Order matters: scope is
     * decided from the previous request before a new one is begun. The local message searches are
     * then invalidated so they cannot publish into the shared lists afterwards.
     */
    private void requestGroupServerMessages(String groupID, boolean loadMore) {
        if (!isSearchSessionCurrent(currentSearchSession())) return;
        String keyword = this.searchContent.getValue();
        if (TextUtils.isEmpty(groupID) || TextUtils.isEmpty(keyword)) {
            resetGroupServerSearchState();
            return;
        }

        SearchRequestFence.Request previous = requestFence.get(groupSearchOwner);
        // sameScope holds when the previous group request is still valid for the current keyword
        // and targeted the same group; a load-more needs it.
        boolean sameScope = previous != null && isGroupSearchVersionValid(previous.version, keyword)
                && TextUtils.equals(previous.conversationID, groupID);
        if (loadMore && !sameScope) return;
        // hasCachedResults lets a fresh request for the same keyword and group keep the current
        // lists on screen until its first page arrives.
        boolean hasCachedResults = sameScope && hasGroupServerResultsForKeyword(keyword);
        SearchRequestFence.Request request =
                requestFence.begin(groupSearchOwner, currentSearchSession(), keyword, groupID);
        requestFence.invalidate(messageInfo);
        requestFence.invalidate(fileMessageInfo);
        AccountRecoveryCoordinator.getInstance().cancelDisplay(messageInfo);
        AccountRecoveryCoordinator.getInstance().cancelDisplay(fileMessageInfo);
        if (loadMore && !TextUtils.equals(groupServerSearchKeyword, keyword)) return;
        if (loadMore) {
            groupServerSearchError.setValue("");
        } else {
            // A fresh request resets paging and status flags, and cancels any request still in
            // flight. The lists and total are cleared only when no results for this keyword are
            // already shown.
            groupServerSearchPageNumber = 0;
            groupServerSearchLoadedCount = 0;
            groupServerSearchKeyword = keyword;
            groupServerSearchLoading.setValue(true);
            groupServerSearchLoadingMore.setValue(false);
            groupServerSearchHasMore.setValue(false);
            groupServerSearchError.setValue("");
            if (!hasCachedResults) {
                groupServerSearchTotal.setValue(0);
                // The version is re-checked between publishes. If anything run by a publish
                // changed the text or started another request, the remaining writes are skipped.
                if (!isGroupSearchVersionValid(request.version, keyword)) return;
                messageInfo.setValue(new ArrayList<>());
                if (!isGroupSearchVersionValid(request.version, keyword)) return;
                fileMessageInfo.setValue(new ArrayList<>());
                groupServerSearchResultKeyword = "";
            }
            cancelGroupServerSearchRequest();
        }

        int requestVersion = request.version;
        // Example: after pages 1 and 2 were applied, groupServerSearchPageNumber is 2, so a
        // load-more asks for page 3. A fresh request always asks for page 1.
        int pageNumber = loadMore ? groupServerSearchPageNumber + 1 : 1;
        if (loadMore) groupServerSearchLoadingMore.setValue(true);
        if (!isGroupSearchVersionValid(requestVersion, keyword)) return;
        // The request is sent from beforeDisplay under groupSearchOwner and is dropped if the
        // version went stale before it runs. The page number was fixed here, not at that later
        // point.
        AccountRecoveryCoordinator.getInstance().beforeDisplay(groupSearchOwner,
                () -> {
                    if (!isGroupSearchVersionValid(requestVersion, keyword)) return;
                    requestGroupServerMessagesAfterRecovery(
                            groupID, loadMore, keyword, requestVersion, pageNumber);
                });
    }

    private void requestGroupServerMessagesAfterRecovery(String groupID,
                                                         boolean loadMore,
                                                         String keyword,
                                                         int requestVersion,
                                                         int requestPage) {
        // Requests one page of GROUP_SEARCH_PAGE_SIZE entries in descending order (ascending
        // false). Any request still in flight is disposed first, and doOnSubscribe records the new
        // disposable so cancelGroupServerSearchRequest can stop it.
        Parameter parameter = new Parameter()
                .add("groupID", groupID)
                .add("keyword", keyword)
                .add("pageNumber", requestPage)
                .add("pageSize", GROUP_SEARCH_PAGE_SIZE)
                .add("ascending", false);
        cancelGroupServerSearchRequest();
        N.API(OneselfService.class)
                .searchGroupMessages(parameter.buildJsonBody())
                .map(body -> parseGroupServerSearchPayload(body.string()))
                .compose(N.IOMain())
                .doOnSubscribe(disposable -> groupServerSearchRequest = disposable)
                .subscribe(new NetObserver<GroupMessageSearchPayload>("") {
                    @Override
                    public void onSuccess(GroupMessageSearchPayload payload) {
                        if (!isGroupSearchVersionValid(requestVersion, keyword)) return;
                        groupServerSearchError.setValue("");
                        applyGroupServerSearchResult(payload, requestPage, loadMore,
                                requestVersion, keyword);
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        if (!isGroupSearchVersionValid(requestVersion, keyword)) return;
                        // A failed first page empties both lists and clears HasMore and Total; a
                        // failed later page keeps what was loaded. Either way the error text is
                        // published. The toast is skipped when suppressed or when there is no
                        // view.
                        if (!loadMore) {
                            messageInfo.setValue(new ArrayList<>());
                            if (!isGroupSearchVersionValid(requestVersion, keyword)) return;
                            fileMessageInfo.setValue(new ArrayList<>());
                            if (!isGroupSearchVersionValid(requestVersion, keyword)) return;
                            groupServerSearchHasMore.setValue(false);
                            if (!isGroupSearchVersionValid(requestVersion, keyword)) return;
                            groupServerSearchTotal.setValue(0);
                        }
                        if (!isGroupSearchVersionValid(requestVersion, keyword)) return;
                        groupServerSearchError.setValue(
                                io.openim.android.ouicore.utils.UserErrorMessage.fromThrowable(e));
                        if (!isGroupSearchVersionValid(requestVersion, keyword)
                                || suppressGroupServerSearchFailureToast || getIView() == null) return;
                        getIView().toast(
                                io.openim.android.ouicore.utils.UserErrorMessage.fromThrowable(e));
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        // Loading flags are cleared only while this request is still current, so a
                        // stale request that finishes late cannot clear the flags of the request
                        // that replaced it.
                        if (!isGroupSearchVersionValid(requestVersion, keyword)) return;
                        groupServerSearchRequest = null;
                        groupServerSearchLoading.setValue(false);
                        if (!isGroupSearchVersionValid(requestVersion, keyword)) return;
                        groupServerSearchLoadingMore.setValue(false);
                    }
                });
    }

    /**
     * Disposes the request only if it is still live, and always nulls the field; when nothing is
     * running it only clears the field.
     */
    private void cancelGroupServerSearchRequest() {
        if (groupServerSearchRequest != null && !groupServerSearchRequest.isDisposed()) {
            groupServerSearchRequest.dispose();
        }
        groupServerSearchRequest = null;
    }

    /**
     * A group request is current only while its keyword still equals searchContent and the fence
     * accepts its version, session and keyword. Retirement is not checked here.
     */
    private boolean isGroupSearchVersionValid(int requestVersion, String requestKeyword) {
        return TextUtils.equals(requestKeyword, searchContent.getValue())
                && requestFence.isCurrent(groupSearchOwner, requestVersion,
                currentSearchSession(), requestKeyword, isDestroy, false);
    }

    /**
     * Turns the raw response into a payload. A non-zero errCode throws RXRetrofitException
     * carrying errDlt, or errMsg when errDlt is empty. Missing data becomes an empty payload and a
     * missing message list an empty list, so callers never see null messages.
     */
    private GroupMessageSearchPayload parseGroupServerSearchPayload(String raw) throws Exception {
        Base<GroupMessageSearchPayload> response = GsonHel.dataObject(raw, GroupMessageSearchPayload.class);
        if (response.errCode != 0)
            throw new RXRetrofitException(response.errCode, TextUtils.isEmpty(response.errDlt) ? response.errMsg : response.errDlt);
        GroupMessageSearchPayload payload = response.data == null ? new GroupMessageSearchPayload() : response.data;
        if (payload.getMessages() == null) payload.setMessages(new ArrayList<>());
        return payload;
    }

    private void applyGroupServerSearchResult(GroupMessageSearchPayload payload,
                                              int pageNumber,
                                              boolean loadMore,
                                              int requestVersion,
                                              String requestKeyword) {
        if (!isGroupSearchVersionValid(requestVersion, requestKeyword)) return;
        long session = requestFence.get(groupSearchOwner).session;
        // A load-more starts from the current lists and a first page from empty ones. Keys from
        // both lists go into one set, so a message already shown in either list is not added
        // again.
        List<MessageSearchResult> nextMessageList = loadMore ? new ArrayList<>(messageInfo.getValue()) : new ArrayList<>();
        List<MessageSearchResult> nextFileList = loadMore ? new ArrayList<>(fileMessageInfo.getValue()) : new ArrayList<>();
        Set<String> existingKeys = new HashSet<>();
        for (MessageSearchResult result : nextMessageList) {
            if (result != null && result.getMessage() != null) existingKeys.add(getMessageKey(result.getMessage()));
        }
        for (MessageSearchResult result : nextFileList) {
            if (result != null && result.getMessage() != null) existingKeys.add(getMessageKey(result.getMessage()));
        }
        // batchCount counts raw entries, including those later dropped as unparseable or
        // duplicate, and it is what groupServerSearchLoadedCount accumulates.
        int batchCount = payload.getMessages() == null ? 0 : payload.getMessages().size();
        if (payload.getMessages() != null) {
            for (HashMap<String, Object> rawMessage : payload.getMessages()) {
                Message message = buildServerSearchMessage(rawMessage);
                if (message == null) continue;
                if (!existingKeys.add(getMessageKey(message))) continue;
                MessageSearchResult result = new MessageSearchResult(
                        serverConversationID(rawMessage), "", "", message);
                if (isFileSearchMessage(message)) nextFileList.add(result);
                else nextMessageList.add(result);
            }
        }

        Collections.sort(nextMessageList,
                (o1, o2) -> Long.compare(o2.getMessage().getSendTime(), o1.getMessage().getSendTime()));
        Collections.sort(nextFileList,
                (o1, o2) -> Long.compare(o2.getMessage().getSendTime(), o1.getMessage().getSendTime()));
        groupServerSearchPageNumber = pageNumber;
        groupServerSearchLoadedCount = loadMore ? groupServerSearchLoadedCount + batchCount : batchCount;
        groupServerSearchResultKeyword = groupServerSearchKeyword;
        // Example with a server total of 45: pages of 20, 20 and 5 give loaded counts of 20, 40
        // and 45, so HasMore reads true, true, then false. An empty page also sets it to false.
        groupServerSearchTotal.setValue(Math.max(payload.getTotal(), nextMessageList.size() + nextFileList.size()));
        if (!isGroupSearchVersionValid(requestVersion, requestKeyword)) return;
        groupServerSearchHasMore.setValue(batchCount > 0
                && groupServerSearchLoadedCount < payload.getTotal());
        // Both lists are published through finishRemoteSearch with the group version check, so
        // retired, cleared or rejected messages are still removed and each list is ordered newest
        // first.
        java.util.function.BooleanSupplier valid =
                () -> isGroupSearchVersionValid(requestVersion, requestKeyword);
        finishRemoteSearch(messageInfo, nextMessageList, session, valid);
        finishRemoteSearch(fileMessageInfo, nextFileList, session, valid);
    }

    /**
     * True only when the shown lists were produced for this exact keyword and at least one of them
     * is non-empty; an empty or null list counts as no results.
     */
    public boolean hasGroupServerResultsForKeyword(String keyword) {
        if (!TextUtils.equals(groupServerSearchResultKeyword, keyword)) return false;
        List<MessageSearchResult> messages = messageInfo.getValue();
        if (messages != null && !messages.isEmpty()) return true;
        List<MessageSearchResult> files = fileMessageInfo.getValue();
        return files != null && !files.isEmpty();
    }

    private boolean isFileSearchMessage(Message message) {
        return message != null && message.getContentType() == 105;
    }

    /**
     * Converts one raw server hit into an SDK Message. It returns null when the hit is empty,
     * fails to parse, or cannot be shown even as plain text. Any exception is logged and yields
     * null.
     */
    private Message buildServerSearchMessage(HashMap<String, Object> rawMessage) {
        if (rawMessage == null || rawMessage.isEmpty()) return null;
        try {
            HashMap<String, Object> parsedMessage = new HashMap<>(rawMessage);
            // Content comes from rawContent or content, is trimmed, and is base64-decoded when it
            // does not look like JSON.
            String normalizedContent = normalizeServerContent(resolveServerContent(rawMessage));
            HashMap<String, Object> customPayload =
                    resolveServerRichMediaCustomPayload(rawMessage, normalizedContent);
            // When a rich-media payload is found, the hit is rebuilt as a custom message. Its
            // content becomes the payload JSON, contentType becomes the original custom type, and
            // a customElem map carries that JSON as data.
            if (customPayload != null) {
                normalizedContent = GsonHel.toJson(customPayload);
                parsedMessage.put("contentType", resolveOriginalCustomContentType(rawMessage));
                parsedMessage.put("customElem", buildCustomElemMap(normalizedContent));
            }
            if (customPayload == null) {
                // Otherwise, JSON-like content is parsed as a map. Its keys are merged over the
                // raw fields, so element objects in the content become part of the Message; in the
                // rich-media case the payload keys are merged as well.
                customPayload = parseServerPayloadMap(normalizedContent);
            }
            if (customPayload != null) parsedMessage.putAll(customPayload);
            ensurePlainTextPayload(parsedMessage, normalizedContent);
            Message message = GsonHel.getGson().fromJson(GsonHel.toJson(parsedMessage), Message.class);
            // The checks below run only when there was content; a hit with empty content is
            // returned exactly as Gson built it.
            if (message != null && !TextUtils.isEmpty(normalizedContent)) {
                // For custom types, missing custom data is filled with the content, and a missing
                // ex is filled with the parsed payload, or with the content when there is no
                // payload or it is empty.
                if (IMUtil.isCustomMessageContentType(message.getContentType())) {
                    CustomElem customElem = message.getCustomElem();
                    if (customElem == null) {
                        customElem = new CustomElem();
                        message.setCustomElem(customElem);
                    }
                    if (TextUtils.isEmpty(customElem.getData())) {
                        customElem.setData(normalizedContent);
                    }
                    if (message.getEx() == null) {
                        message.setEx(customPayload == null || customPayload.isEmpty()
                                ? normalizedContent
                                : customPayload);
                    }
                }
                // If Gson produced no content element at all, elements are copied over from the
                // parsed payload.
                if (!hasContentElem(message)) {
                    if (customPayload != null) {
                        hydrateServerMessage(message, customPayload, normalizedContent);
                    }
                }
                // A message that still cannot be rendered is retried as a plain text message built
                // from its display text. If that text is empty as well, the hit is dropped.
                if (!isRenderableSearchMessage(message)) {
                    Message fallback = buildSearchFallbackMessage(parsedMessage, message);
                    if (fallback != null) return fallback;
                    return null;
                }
            }
            return message;
        } catch (Exception e) {
            L.e("buildServerSearchMessage error", e.getMessage());
            return null;
        }
    }

    /**
     * Prefers rawContent over content. Either one counts only if it is a string that is not blank;
     * otherwise the result is "".
     */
    private String resolveServerContent(HashMap<String, Object> raw) {
        if (raw == null || raw.isEmpty()) return "";
        Object rawContent = raw.get("rawContent");
        if (rawContent instanceof String && !TextUtils.isEmpty(((String) rawContent).trim())) {
            return (String) rawContent;
        }
        Object content = raw.get("content");
        if (content instanceof String && !TextUtils.isEmpty(((String) content).trim())) {
            return (String) content;
        }
        return "";
    }

    /**
     * Parses only text that starts with { or [ into a map. Anything else, and any parse failure,
     * yields null.
     */
    private HashMap<String, Object> parseServerPayloadMap(String content) {
        if (TextUtils.isEmpty(content)) return null;
        if (!content.startsWith("{") && !content.startsWith("[")) return null;
        try {
            return JSONObject.parseObject(content, HashMap.class);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * First tries the content itself as a rich-media payload. Failing that, it builds one from the
     * raw fields, but only when the hit's original type passes the IMUtil custom check.
     */
    private HashMap<String, Object> resolveServerRichMediaCustomPayload(HashMap<String, Object> raw,
                                                                        String content) {
        HashMap<String, Object> telegramPayload = parseTelegramRichMediaCustomPayload(content);
        if (telegramPayload != null) return telegramPayload;
        if (!IMUtil.isCustomMessageContentType(resolveOriginalCustomContentType(raw))) return null;
        return buildTelegramRichMediaPayload(raw);
    }

    /**
     * Prefers originalContentType over contentType. Each must pass
     * IMUtil.isCustomMessageContentType, and if neither does, 110 is returned.
     */
    private int resolveOriginalCustomContentType(HashMap<String, Object> raw) {
        int originalContentType = parseContentType(raw == null ? null : raw.get("originalContentType"));
        if (IMUtil.isCustomMessageContentType(originalContentType)) return originalContentType;
        int contentType = parseContentType(raw == null ? null : raw.get("contentType"));
        if (IMUtil.isCustomMessageContentType(contentType)) return contentType;
        return 110;
    }

    /**
     * Builds a customElem map with the given data and empty extension and description, in the
     * field layout Gson maps onto CustomElem.
     */
    private HashMap<String, Object> buildCustomElemMap(String content) {
        HashMap<String, Object> customElem = new HashMap<>();
        customElem.put("data", content);
        customElem.put("extension", "");
        customElem.put("description", "");
        return customElem;
    }

    /**
     * Accepts parsed content only when customType, or viewType when customType is 0, equals
     * IMUtil.CUSTOM_RICH_MEDIA and data is a map. The returned payload holds just those two keys,
     * with data normalized.
     */
    private HashMap<String, Object> parseTelegramRichMediaCustomPayload(String content) {
        HashMap<String, Object> parsed = parseServerPayloadMap(content);
        if (parsed == null || parsed.isEmpty()) return null;
        int customType = parseContentType(parsed.get("customType"));
        if (customType == 0) {
            customType = parseContentType(parsed.get("viewType"));
        }
        if (customType != IMUtil.CUSTOM_RICH_MEDIA) return null;
        Object data = parsed.get("data");
        if (!(data instanceof Map)) return null;
        HashMap<String, Object> normalized = new HashMap<>();
        normalized.put("customType", IMUtil.CUSTOM_RICH_MEDIA);
        normalized.put("data", normalizeTelegramRichMediaData((Map<?, ?>) data));
        return normalized;
    }

    /**
     * Builds a rich-media payload from the raw hit's own fields. It returns null when the
     * normalized data has neither text nor any media item.
     */
    private HashMap<String, Object> buildTelegramRichMediaPayload(HashMap<String, Object> raw) {
        HashMap<String, Object> data = normalizeTelegramRichMediaData(raw);
        String text = asString(data.get("text"));
        Object media = data.get("media");
        boolean hasMedia = media instanceof List && !((List<?>) media).isEmpty();
        if (TextUtils.isEmpty(text) && !hasMedia) return null;
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("customType", IMUtil.CUSTOM_RICH_MEDIA);
        payload.put("data", data);
        return payload;
    }

    /**
     * Always produces text, layout and media keys, so downstream parsing never finds them missing.
     * With a null source they are "", an empty list and an empty list.
     */
    private HashMap<String, Object> normalizeTelegramRichMediaData(Map<?, ?> source) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("text", resolveServerSearchText(source));
        data.put("layout", normalizeTelegramLayout(source == null ? null : source.get("layout")));
        data.put("media", normalizeTelegramMediaList(source == null ? null : source.get("media")));
        return data;
    }

    /**
     * Keeps only map entries whose normalized url is non-empty; a non-list input gives an empty
     * list.
     */
    private List<HashMap<String, Object>> normalizeTelegramMediaList(Object rawMedia) {
        List<HashMap<String, Object>> media = new ArrayList<>();
        if (!(rawMedia instanceof List)) return media;
        for (Object item : (List<?>) rawMedia) {
            if (!(item instanceof Map)) continue;
            HashMap<String, Object> normalized = normalizeTelegramMediaItem((Map<?, ?>) item);
            if (!TextUtils.isEmpty(asString(normalized.get("url")))) {
                media.add(normalized);
            }
        }
        return media;
    }

    /**
     * url comes from url or mediaUrl. thumbnail is the first non-empty of thumbnail, cover, thumb
     * and url, and type the first of type, mediaType and format. width, height and duration are
     * added only when they are numeric.
     */
    private HashMap<String, Object> normalizeTelegramMediaItem(Map<?, ?> rawMedia) {
        HashMap<String, Object> media = new HashMap<>();
        String url = firstNonEmpty(asString(rawMedia.get("url")), asString(rawMedia.get("mediaUrl")));
        String thumbnail = firstNonEmpty(
                asString(rawMedia.get("thumbnail")),
                asString(rawMedia.get("cover")),
                asString(rawMedia.get("thumb")),
                url);
        media.put("type", firstNonEmpty(asString(rawMedia.get("type")),
                asString(rawMedia.get("mediaType")), asString(rawMedia.get("format"))));
        media.put("url", url);
        media.put("thumbnail", thumbnail);
        Double width = toDouble(rawMedia.get("width"));
        Double height = toDouble(rawMedia.get("height"));
        Double duration = toDouble(rawMedia.get("duration"));
        if (width != null) media.put("width", width);
        if (height != null) media.put("height", height);
        if (duration != null) media.put("duration", duration);
        return media;
    }

    /**
     * Keeps only the values media and text, after trimming and lowercasing. Example: [" Media ",
     * "grid", "TEXT"] becomes ["media", "text"].
     */
    private List<String> normalizeTelegramLayout(Object rawLayout) {
        List<String> layout = new ArrayList<>();
        if (!(rawLayout instanceof List)) return layout;
        for (Object item : (List<?>) rawLayout) {
            String value = asString(item);
            if (TextUtils.isEmpty(value)) continue;
            value = value.trim().toLowerCase(Locale.ROOT);
            if ("media".equals(value) || "text".equals(value)) {
                layout.add(value);
            }
        }
        return layout;
    }

    /**
     * Uses the text field, trimmed, when it is present. Otherwise it uses content, but only when
     * that is a string that does not look like JSON; an empty or null source gives "".
     */
    private String resolveServerSearchText(Map<?, ?> source) {
        if (source == null || source.isEmpty()) return "";
        String text = asString(source.get("text"));
        if (!TextUtils.isEmpty(text)) return text.trim();
        Object rawContent = source.get("content");
        if (!(rawContent instanceof String)) return "";
        String trimmed = ((String) rawContent).trim();
        if (TextUtils.isEmpty(trimmed)) return "";
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) return "";
        return trimmed;
    }

    /**
     * Example: null gives "", 42 gives "42", and " a " gives "a".
     */
    private String asString(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }

    /**
     * Returns "" when the map is null or conversationID is missing or not a string.
     */
    private String serverConversationID(Map<String, Object> rawMessage) {
        Object conversationID = rawMessage == null ? null : rawMessage.get("conversationID");
        return conversationID instanceof String ? (String) conversationID : "";
    }

    /**
     * Returns the first value that is neither null nor empty, or "" if there is none.
     */
    private String firstNonEmpty(String... values) {
        if (values == null) return "";
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) return value;
        }
        return "";
    }

    /**
     * Example: 640 or " 640 " gives 640.0, while "wide", null or a non-numeric type gives null.
     */
    private Double toDouble(Object value) {
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value instanceof String) {
            try {
                return Double.parseDouble(((String) value).trim());
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * For plain, non-JSON content, fills the missing text element for three types:
     * textElem.content for 101, atTextElem.text for 106 and quoteElem.text for 114. Other types
     * and existing elements are left alone.
     */
    private void ensurePlainTextPayload(HashMap<String, Object> parsedMessage, String content) {
        if (parsedMessage == null || TextUtils.isEmpty(content)) return;
        if (looksLikeStructuredContent(content)) return;
        int contentType = parseContentType(parsedMessage.get("contentType"));
        if (contentType == 101 && parsedMessage.get("textElem") == null) {
            HashMap<String, Object> textElem = new HashMap<>();
            textElem.put("content", content);
            parsedMessage.put("textElem", textElem);
        } else if (contentType == 106 && parsedMessage.get("atTextElem") == null) {
            HashMap<String, Object> atTextElem = new HashMap<>();
            atTextElem.put("text", content);
            parsedMessage.put("atTextElem", atTextElem);
        } else if (contentType == 114 && parsedMessage.get("quoteElem") == null) {
            HashMap<String, Object> quoteElem = new HashMap<>();
            quoteElem.put("text", content);
            parsedMessage.put("quoteElem", quoteElem);
        }
    }

    /**
     * Example: 106 or "106" gives 106, 106.7 truncates to 106, and "abc" or null gives 0.
     */
    private int parseContentType(Object contentTypeValue) {
        if (contentTypeValue instanceof Number) return ((Number) contentTypeValue).intValue();
        if (contentTypeValue instanceof String) {
            try {
                return Integer.parseInt((String) contentTypeValue);
            } catch (Exception ignored) {
            }
        }
        return 0;
    }

    private boolean looksLikeStructuredContent(String content) {
        return !TextUtils.isEmpty(content)
                && (content.startsWith("{") || content.startsWith("["));
    }

    /**
     * Parses the payload map into a second Message and copies over each element the current
     * message lacks. For custom types it then fills missing custom data and ex as
     * buildServerSearchMessage does. Failures are logged and leave the message partly filled.
     */
    private void hydrateServerMessage(Message current, HashMap<String, Object> parsedMessage, String content) {
        try {
            Message parsedElem = GsonHel.getGson().fromJson(GsonHel.toJson(parsedMessage), Message.class);
            if (parsedElem == null) return;
            copyMessageElemIfNull(current, parsedElem, "getTextElem", "setTextElem");
            copyMessageElemIfNull(current, parsedElem, "getAtTextElem", "setAtTextElem");
            copyMessageElemIfNull(current, parsedElem, "getQuoteElem", "setQuoteElem");
            copyMessageElemIfNull(current, parsedElem, "getAdvancedTextElem", "setAdvancedTextElem");
            copyMessageElemIfNull(current, parsedElem, "getPictureElem", "setPictureElem");
            copyMessageElemIfNull(current, parsedElem, "getVideoElem", "setVideoElem");
            copyMessageElemIfNull(current, parsedElem, "getSoundElem", "setSoundElem");
            copyMessageElemIfNull(current, parsedElem, "getFileElem", "setFileElem");
            copyMessageElemIfNull(current, parsedElem, "getLocationElem", "setLocationElem");
            copyMessageElemIfNull(current, parsedElem, "getFaceElem", "setFaceElem");
            copyMessageElemIfNull(current, parsedElem, "getCardElem", "setCardElem");
            copyMessageElemIfNull(current, parsedElem, "getMergeElem", "setMergeElem");
            copyMessageElemIfNull(current, parsedElem, "getCustomElem", "setCustomElem");
            if (IMUtil.isCustomMessageContentType(current.getContentType())) {
                CustomElem customElem = current.getCustomElem();
                if (customElem == null) {
                    customElem = new CustomElem();
                    current.setCustomElem(customElem);
                }
                if (TextUtils.isEmpty(customElem.getData())) {
                    customElem.setData(content);
                }
                if (current.getEx() == null) {
                    current.setEx(parsedMessage.isEmpty() ? content : parsedMessage);
                }
            }
        } catch (Exception e) {
            L.e("hydrateServerMessage error", e.getMessage());
        }
    }

    /**
     * Uses reflection so that one helper covers every element type. The getter is looked up by
     * name; the setter is found by name and single parameter, so its parameter type need not be
     * spelled out. An existing element is never overwritten, and any reflection failure is
     * ignored.
     */
    private void copyMessageElemIfNull(Message current, Message parsed, String getterName, String setterName) {
        try {
            Method getter = Message.class.getMethod(getterName);
            Object currentElem = getter.invoke(current);
            if (currentElem != null) return;

            Object parsedElem = getter.invoke(parsed);
            if (parsedElem == null) return;

            for (Method method : Message.class.getMethods()) {
                if (!method.getName().equals(setterName) || method.getParameterCount() != 1) continue;
                method.invoke(current, parsedElem);
                return;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * True when any element is set or custom data is non-empty; a card counts when
     * IMUtil.resolveCardElem finds one.
     */
    private boolean hasContentElem(Message message) {
        if (message == null) return false;
        boolean hasCustomData = message.getCustomElem() != null
                && !TextUtils.isEmpty(message.getCustomElem().getData());
        return message.getTextElem() != null
                || message.getAtTextElem() != null
                || message.getQuoteElem() != null
                || message.getAdvancedTextElem() != null
                || message.getPictureElem() != null
                || message.getVideoElem() != null
                || message.getSoundElem() != null
                || message.getFileElem() != null
                || message.getLocationElem() != null
                || message.getFaceElem() != null
                || IMUtil.resolveCardElem(message) != null
                || message.getMergeElem() != null
                || hasCustomData;
    }

    /**
     * Notification display text makes any message renderable. Otherwise each type needs its
     * element, and the text-like types also need non-empty text. Custom types need a custom type
     * that IMUtil recognises, and unlisted types are not renderable.
     */
    private boolean isRenderableSearchMessage(Message message) {
        if (message == null) return false;
        if (!TextUtils.isEmpty(IMUtil.getNotificationDisplayText(message))) return true;
        switch (message.getContentType()) {
            case 101:
                return message.getTextElem() != null
                        && !TextUtils.isEmpty(message.getTextElem().getContent());
            case 102:
                return message.getPictureElem() != null;
            case 103:
                return message.getSoundElem() != null;
            case 110:
            case 119:
            case 120:
                Integer customType = IMUtil.getCustomMessageType(message);
                return IMUtil.isLocalCallHistoryCustomType(customType)
                        || IMUtil.isHintCustomType(customType)
                        || IMUtil.isLiveLocationCustomType(customType)
                        || IMUtil.isTelegramRichMediaCustomType(customType);
            case 104:
                return message.getVideoElem() != null;
            case 105:
                return message.getFileElem() != null;
            case 106:
                return message.getAtTextElem() != null
                        && !TextUtils.isEmpty(message.getAtTextElem().getText());
            case 107:
                return message.getMergeElem() != null;
            case 108:
                return IMUtil.resolveCardElem(message) != null;
            case 109:
                return message.getLocationElem() != null;
            case 114:
                return message.getQuoteElem() != null
                        && !TextUtils.isEmpty(message.getQuoteElem().getText());
            default:
                return false;
        }
    }

    /**
     * Rebuilds the raw hit as type 101 with a textElem holding the parsed message's display text,
     * and removes every other element key so Gson cannot bring back the unrenderable form. It
     * returns null when there is no display text.
     */
    private Message buildSearchFallbackMessage(HashMap<String, Object> rawMessage, Message parsedMessage) {
        String content = extractMessageContent(parsedMessage);
        if (TextUtils.isEmpty(content)) return null;
        try {
            HashMap<String, Object> fallbackMessage = new HashMap<>(rawMessage);
            fallbackMessage.put("contentType", 101);
            HashMap<String, Object> textElem = new HashMap<>();
            textElem.put("content", content);
            fallbackMessage.put("textElem", textElem);
            fallbackMessage.remove("atTextElem");
            fallbackMessage.remove("quoteElem");
            fallbackMessage.remove("advancedTextElem");
            fallbackMessage.remove("pictureElem");
            fallbackMessage.remove("videoElem");
            fallbackMessage.remove("soundElem");
            fallbackMessage.remove("fileElem");
            fallbackMessage.remove("locationElem");
            fallbackMessage.remove("faceElem");
            fallbackMessage.remove("cardElem");
            fallbackMessage.remove("mergeElem");
            fallbackMessage.remove("customElem");
            return GsonHel.getGson().fromJson(GsonHel.toJson(fallbackMessage), Message.class);
        } catch (Exception e) {
            L.e("buildSearchFallbackMessage error", e.getMessage());
            return null;
        }
    }

    /**
     * Example: " {\"a\":1} " stays JSON and is only trimmed. Non-JSON text is base64-decoded, and
     * the decoded text is used when it is non-empty; a failed decode keeps the trimmed text.
     */
    private String normalizeServerContent(String content) {
        if (TextUtils.isEmpty(content)) return "";
        String trimmed = content.trim();
        if (trimmed.isEmpty()) return "";
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) return trimmed;

        try {
            String decoded = new String(Base64.decode(trimmed, Base64.DEFAULT), StandardCharsets.UTF_8).trim();
            if (!TextUtils.isEmpty(decoded)) return decoded;
        } catch (Exception ignored) {
        }
        return trimmed;
    }


    /**
     * Types searched as text-like results, which extractMessageContent can turn into text. Files
     * (105) are kept to their own list.
     */
    private List<Integer> buildTextMessageType() {
        return new ArrayList<>(Arrays.asList(
                101,
                106,
                114,
                109,
                108,
                107,
                110,
                119,
                120
        ));
    }

    private List<Integer> buildFileMessageType() {
        return new ArrayList<>(Collections.singletonList(105));
    }

    /**
     * Uses searchResultItems, or findResultItems when those are null or empty. It skips retired
     * conversations, group messages, messages hidden by history clears or rejected by
     * MessageMutationManager, and repeats of the same message key, then sorts newest first.
     */
    private List<MessageSearchResult> flattenMessageResults(SearchResult data) {
        List<MessageSearchResult> results = new ArrayList<>();
        List<SearchResultItem> searchItems = data == null ? null : data.getSearchResultItems();
        if ((searchItems == null || searchItems.isEmpty()) && data != null) {
            searchItems = data.getFindResultItems();
        }
        if (searchItems == null) return results;
        Set<String> uniqueMessageKeys = new HashSet<>();
        for (SearchResultItem item : searchItems) {
            if (item == null || item.getMessageList() == null) continue;
            if (IdentityRetirementManager.getInstance().isRetiredConversation(item.getConversationID()))
                continue;
            for (Message message : item.getMessageList()) {
                if (message == null || !TextUtils.isEmpty(message.getGroupID())) continue;
                if (!HistoryClearManager.getInstance().shouldKeep(item.getConversationID(), message)
                        || !MessageMutationManager.getInstance().applyToMessage(message)) continue;
                String key = getMessageKey(message);
                if (!uniqueMessageKeys.add(key)) continue;
                results.add(new MessageSearchResult(item, message));
            }
        }
        Collections.sort(results, (o1, o2) -> Long.compare(o2.getMessage().getSendTime(), o1.getMessage().getSendTime()));
        return results;
    }

    /**
     * Prefers clientMsgID, then serverMsgID, then a composite key. Example: no IDs, null group,
     * sender a, receiver b, send time 42 gives "null_a_b_42".
     */
    private String getMessageKey(Message message) {
        if (!TextUtils.isEmpty(message.getClientMsgID())) return message.getClientMsgID();
        if (!TextUtils.isEmpty(message.getServerMsgID())) return message.getServerMsgID();
        return message.getGroupID() + "_" + message.getSendID() + "_" + message.getRecvID() + "_" + message.getSendTime();
    }

    /**
     * A message search is current only while its keyword still equals searchContent, the fence
     * still holds a request for the target, and isCurrent accepts it. The retired flag passed in
     * comes from that request's conversation.
     */
    private boolean isSearchVersionValid(State<List<MessageSearchResult>> targetState,
                                         int searchVersion,
                                         String keyword) {
        SearchRequestFence.Request request = requestFence.get(targetState);
        return TextUtils.equals(keyword, searchContent.getValue()) && request != null
                && requestFence.isCurrent(targetState, searchVersion, currentSearchSession(),
                keyword, isDestroy, IdentityRetirementManager.getInstance()
                        .isRetiredConversation(request.conversationID));
    }

    /**
     * Pages through one conversation's SDK history, using the last message of each page as the
     * next cursor (null for the first page), and collects messages that match keyword and type. It
     * stops after REMOTE_SEARCH_MAX_PAGES pages, at REMOTE_SEARCH_PAGE_SIZE matches, at the end of
     * history or on an empty page. Example: 4 pages of 50 scan at most 200 messages. An SDK error
     * publishes what was collected so far.
     */
    private void searchRemoteConversationMessages(String conversationID,
                                                  String keyword,
                                                  List<Integer> contentTypeList,
                                                  State<List<MessageSearchResult>> targetState,
                                                  int searchVersion,
                                                  Message lastMessage,
                                                  List<MessageSearchResult> results,
                                                  Set<String> uniqueMessageKeys,
                                                  int pageIndex) {
        if (!isSearchVersionValid(targetState, searchVersion, keyword)) return;
        if (IdentityRetirementManager.getInstance().isRetiredConversation(conversationID)) return;
        if (pageIndex >= REMOTE_SEARCH_MAX_PAGES || results.size() >= REMOTE_SEARCH_PAGE_SIZE) {
            publishSearchResults(targetState, searchVersion, keyword, results);
            return;
        }

        OpenIMClient.getInstance().messageManager.getAdvancedHistoryMessageList(new OnBase<AdvancedMessage>() {
            @Override
            public void onError(int code, String error) {
                if (!isSearchVersionValid(targetState, searchVersion, keyword)) return;
                publishSearchResults(targetState, searchVersion, keyword, results);
            }

            @Override
            public void onSuccess(AdvancedMessage data) {
                if (!isSearchVersionValid(targetState, searchVersion, keyword)) return;
                if (IdentityRetirementManager.getInstance().isRetiredConversation(conversationID))
                    return;
                List<Message> messages = data == null ? null : data.getMessageList();
                if (messages != null) {
                    for (Message message : messages) {
                        if (!matchesRemoteMessage(message, contentTypeList, keyword)) continue;
                        String key = getMessageKey(message);
                        if (!uniqueMessageKeys.add(key)) continue;
                        results.add(new MessageSearchResult(conversationID, "", "", message));
                        if (results.size() >= REMOTE_SEARCH_PAGE_SIZE) break;
                    }
                }

                boolean reachEnd = data == null || data.isEnd();
                if (reachEnd || messages == null || messages.isEmpty()
                        || results.size() >= REMOTE_SEARCH_PAGE_SIZE) {
                    publishSearchResults(targetState, searchVersion, keyword, results);
                    return;
                }
                Message nextMessage = messages.get(messages.size() - 1);
                searchRemoteConversationMessages(conversationID, keyword, contentTypeList, targetState, searchVersion,
                        nextMessage, results, uniqueMessageKeys, pageIndex + 1);
            }
        }, conversationID, lastMessage, REMOTE_SEARCH_PAGE_SIZE, ViewType.History);
    }

    private void searchRemoteAllConversations(String keyword,
                                              List<Integer> contentTypeList,
                                              State<List<MessageSearchResult>> targetState,
                                              int searchVersion) {
        if (!isSearchVersionValid(targetState, searchVersion, keyword)) return;
        OpenIMClient.getInstance().conversationManager
                .getAllConversationList(new OnBase<List<ConversationInfo>>() {
                    @Override
                    public void onError(int code, String error) {
                        if (!isSearchVersionValid(targetState, searchVersion, keyword)) return;
                        publishSearchResults(targetState, searchVersion, keyword, new ArrayList<>());
                    }

                    @Override
                    public void onSuccess(List<ConversationInfo> data) {
                        if (!isSearchVersionValid(targetState, searchVersion, keyword)) return;
                        if (data == null || data.isEmpty()) {
                            publishSearchResults(targetState, searchVersion, keyword, new ArrayList<>());
                            return;
                        }

                        // 只取单聊会话
                        List<ConversationInfo> searchList = new ArrayList<>();
                        for (ConversationInfo item : data) {
                            if (item == null || TextUtils.isEmpty(item.getConversationID())
                                    || IdentityRetirementManager.getInstance()
                                    .isRetiredConversation(item.getConversationID())
                                    || IdentityRetirementManager.getInstance().isRetiredUser(item.getUserID())
                                    || item.getConversationType() != 1) continue;
                            searchList.add(item);
                            if (searchList.size() >= GLOBAL_REMOTE_SEARCH_CONVERSATION_LIMIT) break;
                        }

                        if (searchList.isEmpty()) {
                            publishSearchResults(targetState, searchVersion, keyword, new ArrayList<>());
                            return;
                        }

                        searchRemoteConversationList(searchList, 0, keyword, contentTypeList, targetState,
                                searchVersion, new ArrayList<>(), new HashSet<>());
                    }
                });
    }

    private void searchRemoteConversationList(List<ConversationInfo> conversations,
                                              int conversationIndex,
                                              String keyword,
                                              List<Integer> contentTypeList,
                                              State<List<MessageSearchResult>> targetState,
                                              int searchVersion,
                                              List<MessageSearchResult> results,
                                              Set<String> uniqueMessageKeys) {
        if (!isSearchVersionValid(targetState, searchVersion, keyword)) return;
        if (conversationIndex >= conversations.size()
                || results.size() >= REMOTE_SEARCH_PAGE_SIZE) {
            publishSearchResults(targetState, searchVersion, keyword, results);
            return;
        }

        ConversationInfo conversationInfo = conversations.get(conversationIndex);
        if (IdentityRetirementManager.getInstance().isRetiredConversation(
                conversationInfo.getConversationID())
                || IdentityRetirementManager.getInstance().isRetiredUser(conversationInfo.getUserID())) {
            searchRemoteConversationList(conversations, conversationIndex + 1, keyword, contentTypeList,
                    targetState, searchVersion, results, uniqueMessageKeys);
            return;
        }

        OpenIMClient.getInstance().messageManager.getAdvancedHistoryMessageList(new OnBase<AdvancedMessage>() {
            @Override
            public void onError(int code, String error) {
                if (!isSearchVersionValid(targetState, searchVersion, keyword)) return;
                searchRemoteConversationList(conversations, conversationIndex + 1, keyword,
                        contentTypeList, targetState, searchVersion, results, uniqueMessageKeys);
            }

            @Override
            public void onSuccess(AdvancedMessage data) {
                if (!isSearchVersionValid(targetState, searchVersion, keyword)) return;
                List<Message> messages = data == null ? null : data.getMessageList();
                if (messages != null && !IdentityRetirementManager.getInstance()
                        .isRetiredConversation(conversationInfo.getConversationID())) {
                    for (Message message : messages) {
                        if (!matchesRemoteMessage(message, contentTypeList, keyword)) continue;
                        String key = getMessageKey(message);
                        if (!uniqueMessageKeys.add(key)) continue;
                        results.add(new MessageSearchResult(conversationInfo.getConversationID(),
                                conversationInfo.getShowName(),
                                conversationInfo.getFaceURL(),
                                message));
                        if (results.size() >= REMOTE_SEARCH_PAGE_SIZE) break;
                    }
                }

                searchRemoteConversationList(conversations, conversationIndex + 1, keyword,
                        contentTypeList, targetState, searchVersion, results, uniqueMessageKeys);
            }
        }, conversationInfo.getConversationID(), null, REMOTE_SEARCH_PAGE_SIZE, ViewType.History);
    }

    /**
     * MessageMutationManager may reject the message, and the type must be in the list unless the
     * list is empty. The keyword match is a case-sensitive substring test on the display text, so
     * keyword "Hi" does not match "hi there".
     */
    private boolean matchesRemoteMessage(Message message, List<Integer> contentTypeList, String keyword) {
        if (message == null || TextUtils.isEmpty(keyword)) return false;
        if (!MessageMutationManager.getInstance().applyToMessage(message)) return false;
        if (contentTypeList != null
                && !contentTypeList.isEmpty()
                && !contentTypeList.contains(message.getContentType())) {
            return false;
        }

        String content = extractMessageContent(message).trim();
        return !TextUtils.isEmpty(content) && content.contains(keyword);
    }

    /**
     * Final step of the local and conversation-history message searches. The result is dropped if
     * the version check fails; otherwise the session recorded in the fence at begin time is used,
     * with the same version check as the scope test.
     */
    private void publishSearchResults(State<List<MessageSearchResult>> target,
                                      int searchVersion,
                                      String keyword,
                                      List<MessageSearchResult> results) {
        if (!isSearchVersionValid(target, searchVersion, keyword)) return;
        long session = requestFence.get(target).session;
        finishRemoteSearch(target, results, session,
                () -> isSearchVersionValid(target, searchVersion, keyword));
    }

    /**
     * Variant used when republishing existing lists, where the only scope test is that the session
     * is still current.
     */
    private void finishRemoteSearch(State<List<MessageSearchResult>> target,
                                    List<MessageSearchResult> results,
                                    long session) {
        finishRemoteSearch(target, results, session,
                () -> isSearchSessionCurrent(session));
    }

    /**
     * Filters the given list in place, removing null rows, retired conversations and messages,
     * messages hidden by history clears and messages MessageMutationManager rejects. It then sorts
     * and publishes a copy. Session and scope are checked both before and after filtering, so a
     * change during the filter calls drops the publish.
     */
    private void finishRemoteSearch(State<List<MessageSearchResult>> target,
                                    List<MessageSearchResult> results,
                                    long session,
                                    java.util.function.BooleanSupplier scopeValid) {
        if (!isSearchSessionCurrent(session) || !scopeValid.getAsBoolean()) return;
        results.removeIf(result -> result == null || result.getMessage() == null
                || IdentityRetirementManager.getInstance()
                .isRetiredConversation(result.getConversationID())
                || RetiredMessageGuard.isRetired(result.getMessage())
                || !HistoryClearManager.getInstance().shouldKeep(
                result.getConversationID(), result.getMessage())
                || !MessageMutationManager.getInstance().applyToMessage(result.getMessage()));
        // Newest first by send time. Example: times 100, 300 and 200 are published as 300, 200,
        // 100.
        Collections.sort(results, (o1, o2) ->
                Long.compare(o2.getMessage().getSendTime(), o1.getMessage().getSendTime()));
        if (!isSearchSessionCurrent(session) || !scopeValid.getAsBoolean()) return;
        publishedSessions.put(target, session);
        target.setValue(new ArrayList<>(results));
    }

    /**
     * Returns searchable text for a message. That is element text for the text-like types, a
     * bracketed localized label for media, or the file name, merge title, card name or location
     * description when present. Cases that break out, and unlisted types, fall back to
     * IMUtil.getMsgParse, and "" when that is empty too. Keyword matching and the plain-text
     * fallback both rely on it.
     */
    public static String extractMessageContent(Message message) {
        if (message == null) return "";
        switch (message.getContentType()) {
            case 101:
                if (message.getTextElem() != null && !TextUtils.isEmpty(message.getTextElem().getContent())) {
                    return message.getTextElem().getContent();
                }
                break;
            case 110:
            case 120:
            case 119:
                // For custom types, the display text comes first, then the rich-media text or a
                // picture label when only media is present. Last comes the parsed text, for the
                // hint, live-location, call-history and badge-update kinds.
                String customDisplayText = IMUtil.getCustomMessageDisplayText(message, "");
                if (!TextUtils.isEmpty(customDisplayText)) {
                    return customDisplayText;
                }
                if (IMUtil.isTelegramRichMediaCustomMessage(message)) {
                    RichMediaPayload richMediaPayload = IMUtil.getRichMediaPayload(message);
                    if (richMediaPayload != null) {
                        if (!TextUtils.isEmpty(richMediaPayload.text)) return richMediaPayload.text;
                        if (richMediaPayload.media != null && !richMediaPayload.media.isEmpty()) {
                            return "[" + BaseApp.inst().getString(R.string.picture) + "]";
                        }
                    }
                }
                if (IMUtil.isHintCustomMessage(message)
                        || IMUtil.isLiveLocationCustomMessage(message)
                        || IMUtil.isLocalCallHistoryCustomMessage(message)
                        || IMUtil.isOfficialBadgeUpdateCustomMessage(message)) {
                    CharSequence parsed = IMUtil.getMsgParse(message);
                    if (!TextUtils.isEmpty(parsed)) return parsed.toString();
                }
                break;
            case 102:
                return "[" + BaseApp.inst().getString(R.string.picture) + "]";
            case 103:
                return "[" + BaseApp.inst().getString(R.string.voice) + "]";
            case 104:
                return "[" + BaseApp.inst().getString(R.string.video) + "]";
            case 105:
                if (message.getFileElem() != null && !TextUtils.isEmpty(message.getFileElem().getFileName())) {
                    return message.getFileElem().getFileName();
                }
                return "[" + BaseApp.inst().getString(R.string.file) + "]";
            case 106:
                if (message.getAtTextElem() != null && !TextUtils.isEmpty(message.getAtTextElem().getText())) {
                    return message.getAtTextElem().getText();
                }
                break;
            case 107:
                if (message.getMergeElem() != null && !TextUtils.isEmpty(message.getMergeElem().getTitle())) {
                    return message.getMergeElem().getTitle();
                }
                return "[" + BaseApp.inst().getString(R.string.chat_history2) + "]";
            case 108:
                if (IMUtil.resolveCardElem(message) != null) {
                    return "[" + BaseApp.inst().getString(R.string.card) + "] " + IMUtil.getCardDisplayName(message);
                }
                break;
            case 114:
                if (message.getQuoteElem() != null && !TextUtils.isEmpty(message.getQuoteElem().getText())) {
                    return message.getQuoteElem().getText();
                }
                break;
            case 109:
                if (message.getLocationElem() != null && !TextUtils.isEmpty(message.getLocationElem().getDescription())) {
                    return message.getLocationElem().getDescription();
                }
                return "[" + BaseApp.inst().getString(R.string.location) + "]";
        }

        CharSequence parsed = IMUtil.getMsgParse(message);
        if (!TextUtils.isEmpty(parsed)) return parsed.toString();
        return "";
    }

    /**
     * Checks with the SDK whether userID is a friend. A friend gets the full friend record; anyone
     * else gets the public record copied into a UserInfo with ID, nickname, face URL, ex and
     * create time. Unlike getUserData, SDK errors and empty results end the stream with an error,
     * while stale or retired lookups complete without a value.
     */
    public Observable<UserInfo> queryRealUserInfo(String userID) {
        SearchRequestFence.Request request =
                requestFence.begin(profileSearchOwner, currentSearchSession(), userID, userID);
        List<String> userIDList = new ArrayList<>();
        userIDList.add(userID);

        return Observable
                .create((ObservableOnSubscribe<Boolean>) emitter -> {
                    if (!continueProfile(emitter, request, userID)) return;
                    OpenIMClient.getInstance().friendshipManager.checkFriend(new OnBase<List<FriendshipInfo>>() {
                        @Override
                        public void onError(int code, String error) {
                            if (!continueProfile(emitter, request, userID)) return;
                            emitter.onError(new Exception(io.openim.android.ouicore.utils.UserErrorMessage.fromError(code, error)));
                        }

                        @Override
                        public void onSuccess(List<FriendshipInfo> data) {
                            if (!continueProfile(emitter, request, userID)) return;
                            // Only a first entry whose getResult() is 1 counts as a friend; an
                            // empty or null list means not a friend.
                            emitter.onNext(data != null && !data.isEmpty() && data.get(0).getResult() == 1);
                            emitter.onComplete();
                        }
                    }, userIDList);
                })
                .concatMap(isFriend -> Observable.create(emitter -> {
                    if (!continueProfile(emitter, request, userID)) return;
                    if (isFriend) {
                        OpenIMClient.getInstance().friendshipManager.getFriendsInfo(new OnBase<List<UserInfo>>() {
                            @Override
                            public void onError(int code, String error) {
                                if (!continueProfile(emitter, request, userID)) return;
                                emitter.onError(new Exception(io.openim.android.ouicore.utils.UserErrorMessage.fromError(code, error)));
                            }

                            @Override
                            public void onSuccess(List<UserInfo> data) {
                                if (!continueProfile(emitter, request, userID)) return;
                                if (data != null && !data.isEmpty()) {
                                    emitter.onNext(data.get(0));
                                    emitter.onComplete();
                                } else {
                                    emitter.onError(new Exception(io.openim.android.ouicore.utils.UserErrorMessage.fromError(0, "")));
                                }
                            }
                        }, userIDList, false);
                    } else {
                        OpenIMClient.getInstance().userInfoManager.getUsersInfo(new OnBase<List<PublicUserInfo>>() {
                            @Override
                            public void onError(int code, String error) {
                                if (!continueProfile(emitter, request, userID)) return;
                                emitter.onError(new Exception(io.openim.android.ouicore.utils.UserErrorMessage.fromError(code, error)));
                            }

                            @Override
                            public void onSuccess(List<PublicUserInfo> data) {
                                if (!continueProfile(emitter, request, userID)) return;
                                if (data != null && !data.isEmpty()) {
                                    PublicUserInfo publicUserInfo = data.get(0);
                                    UserInfo userInfo = new UserInfo();
                                    userInfo.setUserID(publicUserInfo.getUserID());
                                    userInfo.setNickname(publicUserInfo.getNickname());
                                    userInfo.setFaceURL(publicUserInfo.getFaceURL());
                                    userInfo.setEx(publicUserInfo.getEx());
                                    userInfo.setCreateTime(publicUserInfo.getCreateTime());
                                    emitter.onNext(userInfo);
                                    emitter.onComplete();
                                } else {
                                    emitter.onError(new Exception(io.openim.android.ouicore.utils.UserErrorMessage.fromError(0, "")));
                                }
                            }
                        }, userIDList);
                    }
                }));
    }

    /**
     * 好友搜索：按关键字查询用户
     */
    public Observable<UserInfo> queryUserForFriendSearch(String identifier) {
        // The fence request is registered at once, but defer checks it again at subscription, so a
        // subscription made after the request went stale emits nothing.
        SearchRequestFence.Request request =
                requestFence.begin(profileSearchOwner, currentSearchSession(), identifier, "");
        return Observable.defer(() -> {
            if (!isLookupCurrent(profileSearchOwner, request)) return Observable.empty();
            return N.API(OneselfService.class)
                    .findUserForFriendSearch(new Parameter().add("keyword", identifier).buildJsonBody())
                    .map(OneselfService.turn(UserList.class))
                    .compose(N.IOMain())
                    .flatMap(userList -> {
                        // Only the first match is returned, and only when that user is not
                        // retired. Errors are passed on while the lookup is still current and turn
                        // into an empty result otherwise.
                        if (!isLookupCurrent(profileSearchOwner, request)) return Observable.empty();
                        if (userList != null && userList.users != null && !userList.users.isEmpty()) {
                            UserInfo user = userList.users.get(0);
                            if (user != null && isProfileCurrent(request, user.getUserID())) {
                                return Observable.just(user);
                            }
                        }
                        return Observable.empty();
                    })
                    .onErrorResumeNext(throwable -> isLookupCurrent(profileSearchOwner, request)
                            ? Observable.error(throwable) : Observable.empty());
        });
    }

    /**
     * Reads searchContent at call time, so searchMessagesAfterRecovery and searchGroupV2 get the
     * keyword current at that moment.
     */
    private List<String> buildKeyWord() {
        List<String> keyWords = new ArrayList<>();
        keyWords.add(searchContent.getValue());
        return keyWords;
    }

    /**
     * Invalidates the group fence entry first, so callbacks of the cancelled request are rejected.
     * It then cancels recovery and the HTTP request and returns every group-search field and flag
     * to its starting value. The message lists themselves are not cleared here.
     */
    public void resetGroupServerSearchState() {
        requestFence.invalidate(groupSearchOwner);
        AccountRecoveryCoordinator.getInstance().cancelDisplay(groupSearchOwner);
        cancelGroupServerSearchRequest();
        groupServerSearchKeyword = "";
        groupServerSearchResultKeyword = "";
        groupServerSearchPageNumber = 0;
        groupServerSearchLoadedCount = 0;
        groupServerSearchLoading.setValue(false);
        groupServerSearchLoadingMore.setValue(false);
        groupServerSearchHasMore.setValue(false);
        groupServerSearchTotal.setValue(0);
        groupServerSearchError.setValue("");
    }

    /**
     * Forgets all fence entries and published sessions, empties the group, user and both message
     * lists, and resets the group server search. groupMembersInfo, friendshipInfo and isFriend
     * keep their values.
     */
    public void clearData() {
        requestFence.clear();
        publishedSessions.clear();
        AccountRecoveryCoordinator.getInstance().cancelDisplay(messageInfo);
        AccountRecoveryCoordinator.getInstance().cancelDisplay(fileMessageInfo);
        AccountRecoveryCoordinator.getInstance().cancelDisplay(groupSearchOwner);
        groupsInfo.setValue(new ArrayList<>());
        userInfo.setValue(new ArrayList<>());
        messageInfo.setValue(new ArrayList<>());
        fileMessageInfo.setValue(new ArrayList<>());
        resetGroupServerSearchState();
    }

    /**
     * Debounces typing. Each change drops the pending update and schedules a new one 500 ms later,
     * which resets page to 0 and writes the text to searchContent if the account generation is
     * unchanged. Clearing the field sets searchContent to "" at once, and the delayed update
     * writes "" again.
     */
    public void addTextChangedListener(EditText et_search) {
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().isEmpty()) {
                    searchContent.setValue("");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                handler.removeCallbacksAndMessages(null);
                long session = currentSearchSession();
                String searchValue = editable.toString();

                handler.postDelayed(() -> {
                    if (!isSearchSessionCurrent(session)) return;
                    page = 0;
                    searchContent.setValue(searchValue);
                }, 500);
            }
        });
    }

    /**
     * Immutable result row holding conversation ID, display name, avatar URL and the message. The
     * string constructor replaces null strings with ""; the SearchResultItem constructor copies
     * the item's values as returned and uses "" only when the item itself is null.
     */
    public static class MessageSearchResult {
        private final String conversationID;
        private final String showName;
        private final String faceURL;
        private final Message message;

        public MessageSearchResult(SearchResultItem searchResultItem, Message message) {
            this.conversationID = searchResultItem == null ? "" : searchResultItem.getConversationID();
            this.showName = searchResultItem == null ? "" : searchResultItem.getShowName();
            this.faceURL = searchResultItem == null ? "" : searchResultItem.getFaceURL();
            this.message = message;
        }

        public MessageSearchResult(String conversationID,
                                   String showName,
                                   String faceURL,
                                   Message message) {
            this.conversationID = conversationID == null ? "" : conversationID;
            this.showName = showName == null ? "" : showName;
            this.faceURL = faceURL == null ? "" : faceURL;
            this.message = message;
        }

        public String getConversationID() {
            return conversationID;
        }


        public String getFaceURL() {
            return faceURL;
        }

        /**
         * Any session type other than 1 is reported as a group chat; a null message is not.
         */
        public boolean isGroupChat() {
            return message != null && message.getSessionType() != 1;
        }

        public Message getMessage() {
            return message;
        }

        public String getShowName() {
            return showName;
        }
    }

    /**
     * Gson target for the single-chat server search. Messages stay raw maps so
     * buildServerSearchMessage can normalize each one.
     */
    public static class SingleMessageSearchPayload {
        private List<HashMap<String, Object>> messages = new ArrayList<>();

        public List<HashMap<String, Object>> getMessages() {
            return messages;
        }

        public void setMessages(List<HashMap<String, Object>> messages) {
            this.messages = messages;
        }
    }

    /**
     * Payload of one group server page. total is the server's overall count, which feeds Total and
     * the HasMore test, and messages are raw maps for buildServerSearchMessage.
     */
    public static class GroupMessageSearchPayload {
        private int total;
        private List<HashMap<String, Object>> messages = new ArrayList<>();

        public List<HashMap<String, Object>> getMessages() {
            return messages;
        }

        public int getTotal() {
            return total;
        }

        public void setMessages(List<HashMap<String, Object>> messages) {
            this.messages = messages;
        }

        public void setTotal(int total) {
            this.total = total;
        }
    }

}
