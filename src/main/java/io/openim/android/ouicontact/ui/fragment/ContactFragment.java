/*
 * Shows the contacts screen as a single RecyclerView list: a channels section, then a friends
 * section grouped under A–Z or "#" headers, with a letter index bar and a friend-count footer.
 * SocialityVM LiveData feeds renderFriends and renderChannels. Each one copies and sorts its data
 * into channelItems or friendItems, then rebuildDisplayItems flattens both into displayItems,
 * which FriendAdapter reads by position. Online status and official-badge ex data sit in side maps
 * keyed by user ID, filled by SDK lookups, the user listener and Obs messages, and are read back
 * when a friend row binds. Scroll position is saved to UiMemoryStore on pause and view teardown,
 * and restored once, after both data sources have loaded.
 */
package io.openim.android.ouicontact.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.github.promeg.pinyinhelper.Pinyin;

import io.openim.android.ouicontact.databinding.FragmentContactMainBinding;
import io.openim.android.ouicontact.databinding.ItemContactChannelBinding;
import io.openim.android.ouicontact.databinding.ItemContactEmptyBinding;
import io.openim.android.ouicontact.databinding.ItemContactFriendBinding;
import io.openim.android.ouicontact.databinding.ItemContactFriendCountBinding;
import io.openim.android.ouicontact.vm.ContactVM;
import io.openim.android.ouicore.R;
import io.openim.android.ouicore.adapter.RecyclerViewAdapter;
import io.openim.android.ouicore.adapter.ViewHol;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.BaseFragment;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.entity.ExUserInfo;
import io.openim.android.ouicore.im.IMEvent;
import io.openim.android.ouicore.utils.Obs;
import io.openim.android.ouicore.utils.SinkHelper;
import io.openim.android.ouicore.utils.UiMemoryStore;
import io.openim.android.ouicore.utils.UserExUtil;
import io.openim.android.ouicore.vm.SocialityVM;
import io.openim.android.ouicore.widget.OngoingCallCapsuleManager;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.listener.OnUserListener;
import io.openim.android.sdk.models.GroupInfo;
import io.openim.android.sdk.models.PublicUserInfo;
import io.openim.android.sdk.models.UserInfo;
import io.openim.android.sdk.models.UsersOnlineStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Registered with ARouter under this path; as an Observer it receives Obs broadcasts, which update
 * filters.
 */
@Route(path = "/contact/ContactFragment")
public class ContactFragment extends BaseFragment<ContactVM> implements Observer {
    /**
     * Scope and keys under which UiMemoryStore keeps the list's first visible position and its
     * pixel offset.
     */
    private static final String UI_MEMORY_SCOPE = "contact_list";
    private static final String UI_MEMORY_POSITION = "scroll_position";
    private static final String UI_MEMORY_OFFSET = "scroll_offset";
    /**
     * Row kinds; each value is stored in ContactRow.type and is also returned directly as the
     * RecyclerView view type.
     */
    private static final int ROW_SECTION = 1;
    private static final int ROW_CHANNEL = 2;
    private static final int ROW_LETTER = 3;
    private static final int ROW_FRIEND = 4;
    private static final int ROW_FOOTER = 5;
    private static final int ROW_EMPTY = 6;
    /**
     * Maximum IDs per getUsersInfo call; for example 250 friends produce three requests of 100,
     * 100 and 50 IDs.
     */
    private static final int PUBLIC_USER_LOOKUP_BATCH_SIZE = 100;

    private FragmentContactMainBinding view;
    private SocialityVM socialityVM;
    private FriendAdapter friendAdapter;
    private final ArrayList<GroupInfo> channelItems = new ArrayList<>();
    /**
     * Friends kept sorted by buildFriendComparator; rebuildDisplayItems relies on that order to
     * emit one header per letter.
     */
    private final ArrayList<ExUserInfo> friendItems = new ArrayList<>();
    /**
     * User ID to last known status; bindFriend treats any value above zero as online and a missing
     * or zero value as offline.
     */
    private final Map<String, Integer> onlineStatusMap = new HashMap<>();
    /**
     * User ID to ex string from lookups or Obs updates; merged with the user's own ex when the
     * badge is parsed.
     */
    private final Map<String, String> officialBadgeExMap = new HashMap<>();
    /**
     * Flattened rows shown by the adapter; every adapter position indexes this list, and it is
     * rebuilt whole on each friend or channel change.
     */
    private final ArrayList<ContactRow> displayItems = new ArrayList<>();
    /**
     * Upper-case index letter to the adapter position of that letter's header row, used by the
     * index bar.
     */
    private final Map<String, Integer> letterPositionMap = new HashMap<>();
    /**
     * Both load flags must be true before the saved scroll position is restored, so it is applied
     * to the full list.
     */
    private boolean channelsLoaded;
    private boolean friendsLoaded;
    /**
     * Cleared after the first restore, so later data refreshes do not jump the list back to the
     * saved position.
     */
    private boolean contactScrollRestorePending = true;
    /**
     * Incremented on each badge refresh; batch responses that carry an older value are discarded.
     */
    private int officialBadgeRefreshGeneration;

    /**
     * Registered in onCreate and removed in onDestroy, so it can fire while no view exists; the
     * adapter null check covers that case.
     */
    private final OnUserListener userListener = new OnUserListener() {
        @Override
        public void onSelfInfoUpdated(UserInfo userInfo) {
        }

        @Override
        public void onUserStatusChanged(UsersOnlineStatus status) {
            if (status == null || TextUtils.isEmpty(status.getUserID())) {
                return;
            }
            // Stored even when the user has no row yet, so a later bind still sees the status.
            onlineStatusMap.put(status.getUserID(), status.getStatus());
            int position = findFriendPosition(status.getUserID());
            if (position >= 0 && friendAdapter != null) {
                friendAdapter.notifyItemChanged(position);
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // ContactVM is cached in BaseApp here and removed in onDestroy; the listener and observer
        // added below are also removed there.
        bindVM(ContactVM.class);
        socialityVM = Easy.installVM(SocialityVM.class);
        BaseApp.inst().putVM(vm);
        IMEvent.getInstance().addUserListener(userListener);
        Obs.inst().addObserver(this);
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = FragmentContactMainBinding.inflate(getLayoutInflater());
        ViewGroup.LayoutParams topBarParams =
            view.title.getLayoutParams();
        // The title gets a top margin equal to the status bar height, but only when its layout
        // params support margins.
        if (topBarParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) topBarParams;
            layoutParams.topMargin = SinkHelper.getStatusBarHeight();
            view.title.setLayoutParams(layoutParams);
        }
        initView();
        click();
        // Bound here and unbound in onDestroyView, matching the view's lifetime rather than the
        // fragment's.
        OngoingCallCapsuleManager.getInstance().bind(view.ongoingCallCapsule);
        return view.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Observers follow the view lifecycle, so they stop with the view and LiveData delivers
        // its latest value again to the recreated view.
        socialityVM.exUserInfo.observe(getViewLifecycleOwner(), this::renderFriends);
        socialityVM.groups.observe(getViewLifecycleOwner(), this::renderChannels);
    }

    @Override
    public void onDestroyView() {
        // Scroll is saved before view is cleared, because saveContactScroll reads the RecyclerView
        // through it.
        if (view != null) {
            saveContactScroll();
            OngoingCallCapsuleManager.getInstance().unbind(view.ongoingCallCapsule);
        }
        // Clearing these makes pending SDK callbacks and posted runnables that check them skip
        // their UI work.
        friendAdapter = null;
        view = null;
        super.onDestroyView();
    }

    public ContactVM getVM() {
        return vm;
    }

    private void click() {
        // Opens the add screen with the boolean extra "result" set to true.
        view.addFriend.setOnClickListener(v ->
            ARouter.getInstance()
                .build("/main/AddConversActivity")
                .withBoolean("result", true)
                .navigation(getActivity()));
    }

    private void initView() {
        view.friendRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        configureFriendListBottomSpacing();
        friendAdapter = new FriendAdapter();
        view.friendRecyclerView.setAdapter(friendAdapter);
        // The prefix is upper-cased with Locale.ROOT to match letterPositionMap keys; a letter
        // with no header row is ignored.
        view.sortView.setOnLetterChangedListener((prefix, index) -> {
            String key = prefix == null ? "" : prefix.toUpperCase(Locale.ROOT);
            Integer position = letterPositionMap.get(key);
            if (position == null) {
                return;
            }
            // With a LinearLayoutManager the header is pinned to the top edge at offset 0 instead
            // of only being scrolled into view.
            RecyclerView.LayoutManager layoutManager = view.friendRecyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
            } else {
                view.friendRecyclerView.scrollToPosition(position);
            }
        });
    }

    private void configureFriendListBottomSpacing() {
        // Bottom padding equals the floating bar space plus the system-bar inset, for example 64
        // px plus 48 px giving 112 px, so the last rows clear both.
        int extraBottomPadding = getResources().getDimensionPixelSize(R.dimen.floating_bottom_bar_space);
        ViewCompat.setOnApplyWindowInsetsListener(view.getRoot(), (ignored, insets) -> {
            int navigationBottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
            view.friendRecyclerView.setPadding(
                view.friendRecyclerView.getPaddingLeft(),
                view.friendRecyclerView.getPaddingTop(),
                view.friendRecyclerView.getPaddingRight(),
                extraBottomPadding + navigationBottom
            );
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });
        // Asks for a new inset pass so the listener runs even if insets were already dispatched
        // before it was set.
        ViewCompat.requestApplyInsets(view.getRoot());
    }

    private void bindFriend(ItemContactFriendBinding itemView, ExUserInfo info, int position) {
        // Falls back to the user ID when the nickname is empty.
        String displayName = TextUtils.isEmpty(info.userInfo.getNickname())
            ? info.userInfo.getUserID()
            : info.userInfo.getNickname();

        itemView.avatar.setCircle(true);
        itemView.avatar.load(info.userInfo.getFaceURL(), displayName);
        itemView.name.setText(displayName);

        // The user's own ex is merged with any ex held in officialBadgeExMap; when no badge can be
        // parsed from the result, the badge is hidden.
        UserExUtil.OfficialBadgeData badgeData =
            UserExUtil.parseOfficialBadge(UserExUtil.mergeEx(
                info.userInfo.getEx(),
                officialBadgeExMap.get(info.userInfo.getUserID())));
        if (badgeData == null) {
            itemView.officialBadge.setVisibility(View.GONE);
        } else {
            itemView.officialBadge.setVisibility(View.VISIBLE);
            itemView.officialBadge.setText(badgeData.listText);
        }

        Integer status = onlineStatusMap.get(info.userInfo.getUserID());
        boolean online = status != null && status > 0;
        itemView.statusDot.setVisibility(online ? View.VISIBLE : View.GONE);
        if (online) {
            itemView.statusDot.setBackgroundResource(R.drawable.bg_user_status_dot_online);
        }
        // The separate online badge is always hidden; only the status dot shows presence.
        itemView.onlineBadge.setVisibility(View.GONE);
        // A divider appears only when the next row is another friend, so the last friend under a
        // letter or before the footer has none.
        boolean showDivider = position < displayItems.size() - 1
            && displayItems.get(position + 1) != null
            && displayItems.get(position + 1).type == ROW_FRIEND;
        itemView.divider.setVisibility(showDivider ? View.VISIBLE : View.GONE);
        // Opens the person detail screen for this user with request code 1001.
        itemView.content.setOnClickListener(v ->
            ARouter.getInstance()
                .build("/main/PersonDetailActivity")
                .withString("Id", info.userInfo.getUserID())
                .navigation(getActivity(), 1001));
    }

    /**
     * Skipped once the view is gone; a null list is treated as empty.
     */
    private void renderFriends(List<ExUserInfo> items) {
        if (view == null) {
            return;
        }
        // Sorts a copy, so the list held by the LiveData is not reordered.
        ArrayList<ExUserInfo> sortedItems = new ArrayList<>(items == null ? new ArrayList<>() : items);
        Collections.sort(sortedItems, buildFriendComparator());
        friendItems.clear();
        friendItems.addAll(sortedItems);
        friendsLoaded = true;
        // The old size is captured before the rebuild so notifyDataReplacement can compare the old
        // and new row counts.
        int previousCount = displayItems.size();
        rebuildDisplayItems();
        RecyclerViewAdapter.notifyDataReplacement(friendAdapter, previousCount, displayItems.size());
        restoreContactScrollIfNeeded();
        // Badge and status lookups start only after the rows exist, so their callbacks can find
        // positions through findFriendPosition.
        refreshFriendOfficialBadges(sortedItems);
        requestFriendStatuses(sortedItems);
        view.sortView.setVisibility(sortedItems.isEmpty() ? View.GONE : View.VISIBLE);
        if (sortedItems.isEmpty()) {
            view.sortView.setLetters("");
        }
    }

    /**
     * Also needs the adapter, because the change is announced through it.
     */
    private void renderChannels(List<GroupInfo> groups) {
        if (view == null || friendAdapter == null) {
            return;
        }
        channelItems.clear();
        if (groups != null) {
            channelItems.addAll(groups);
        }
        // Channels created by the logged-in user come first, then names compare
        // case-insensitively, with null names as "". For example, an owned "beta" sorts before a
        // non-owned "Alpha".
        channelItems.sort((o1, o2) -> {
            boolean ownedFirst = isOwnedChannel(o1);
            boolean ownedSecond = isOwnedChannel(o2);
            if(ownedFirst != ownedSecond) {
                return ownedFirst ? -1 : 1;
            }
            String left = o1 == null || o1.getGroupName() == null ? "" : o1.getGroupName();
            String right = o2 == null || o2.getGroupName() == null ? "" : o2.getGroupName();
            return left.compareToIgnoreCase(right);
        });
        channelsLoaded = true;
        int previousCount = displayItems.size();
        rebuildDisplayItems();
        RecyclerViewAdapter.notifyDataReplacement(friendAdapter, previousCount, displayItems.size());
        restoreContactScrollIfNeeded();
    }

    /**
     * Returns false when there is no login certificate, so all channels then sort by name only.
     */
    private boolean isOwnedChannel(GroupInfo groupInfo) {
        return groupInfo != null
            && BaseApp.inst().loginCertificate != null
            && TextUtils.equals(groupInfo.getCreatorUserID(), BaseApp.inst().loginCertificate.userID);
    }

    private void refreshFriendOfficialBadges(List<ExUserInfo> items) {
        // The generation is bumped before the empty check, so even an empty friend list
        // invalidates responses still in flight.
        int generation = ++officialBadgeRefreshGeneration;
        if (items == null || items.isEmpty()) {
            return;
        }
        ArrayList<String> userIds = new ArrayList<>();
        // Collects distinct non-empty user IDs in friend order; duplicates are found with a linear
        // contains check.
        for (ExUserInfo item : items) {
            if (item == null
                || item.userInfo == null
                || TextUtils.isEmpty(item.userInfo.getUserID())) {
                continue;
            }
            if (userIds.contains(item.userInfo.getUserID())) {
                continue;
            }
            userIds.add(item.userInfo.getUserID());
        }
        if (userIds.isEmpty()) {
            return;
        }
        for (int index = 0; index < userIds.size(); index += PUBLIC_USER_LOOKUP_BATCH_SIZE) {
            int end = Math.min(index + PUBLIC_USER_LOOKUP_BATCH_SIZE, userIds.size());
            // Each batch gets its own copy of the sublist, because a subList view would depend on
            // userIds.
            requestFriendOfficialBadgeBatch(generation, new ArrayList<>(userIds.subList(index, end)));
        }
    }

    private void requestFriendOfficialBadgeBatch(int generation, List<String> userIds) {
        OpenIMClient.getInstance().userInfoManager.getUsersInfo(new OnBase<List<PublicUserInfo>>() {
            @Override
            public void onSuccess(List<PublicUserInfo> list) {
                // Drops the reply if a newer refresh has started or the list is null; on error,
                // entries already in the map stay as they were.
                if (generation != officialBadgeRefreshGeneration || list == null) {
                    return;
                }
                for (PublicUserInfo info : list) {
                    if (info == null || TextUtils.isEmpty(info.getUserID())) {
                        continue;
                    }
                    // Each user's ex is stored first, then only that user's row is redrawn, if it
                    // is on screen.
                    officialBadgeExMap.put(info.getUserID(), info.getEx());
                    int position = findFriendPosition(info.getUserID());
                    if (position >= 0 && friendAdapter != null) {
                        friendAdapter.notifyItemChanged(position);
                    }
                }
            }

            @Override
            public void onError(int code, String error) {
            }
        }, userIds);
    }

    /**
     * Fetches current statuses for all friends and subscribes to their status changes, both with
     * the same distinct ID list.
     */
    private void requestFriendStatuses(List<ExUserInfo> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        ArrayList<String> userIds = new ArrayList<>();
        for (ExUserInfo item : items) {
            if (item == null || item.userInfo == null || TextUtils.isEmpty(item.userInfo.getUserID())) {
                continue;
            }
            if (userIds.contains(item.userInfo.getUserID())) {
                continue;
            }
            userIds.add(item.userInfo.getUserID());
            // Unknown users are recorded as 0, which reads as offline until a reply arrives;
            // putIfAbsent keeps any status already known.
            onlineStatusMap.putIfAbsent(item.userInfo.getUserID(), 0);
        }
        if (userIds.isEmpty()) {
            return;
        }
        // Both replies write into onlineStatusMap and redraw every row, because many friends can
        // change at once.
        OpenIMClient.getInstance().userInfoManager.getUserStatus(new OnBase<List<UsersOnlineStatus>>() {
            @Override
            public void onSuccess(List<UsersOnlineStatus> statusList) {
                if (statusList == null) {
                    return;
                }
                for (UsersOnlineStatus status : statusList) {
                    if (status == null || TextUtils.isEmpty(status.getUserID())) {
                        continue;
                    }
                    onlineStatusMap.put(status.getUserID(), status.getStatus());
                }
                if (friendAdapter != null) {
                    RecyclerViewAdapter.notifyAllItemsChanged(friendAdapter);
                }
            }

            @Override
            public void onError(int code, String error) {
            }
        }, userIds);
        // The subscription reply carries statuses too and is applied in the same way as
        // getUserStatus.
        OpenIMClient.getInstance().userInfoManager.subscribeUsersOnlineStatus(new OnBase<List<UsersOnlineStatus>>() {
            @Override
            public void onSuccess(List<UsersOnlineStatus> statusList) {
                if (statusList == null) {
                    return;
                }
                for (UsersOnlineStatus status : statusList) {
                    if (status == null || TextUtils.isEmpty(status.getUserID())) {
                        continue;
                    }
                    onlineStatusMap.put(status.getUserID(), status.getStatus());
                }
                if (friendAdapter != null) {
                    RecyclerViewAdapter.notifyAllItemsChanged(friendAdapter);
                }
            }

            @Override
            public void onError(int code, String error) {
            }
        }, userIds);
    }

    /**
     * Scans displayItems linearly for the first friend row with this ID; returns -1 when the
     * adapter is gone, the ID is empty or no row matches.
     */
    private int findFriendPosition(String userID) {
        if (friendAdapter == null || TextUtils.isEmpty(userID)) {
            return -1;
        }
        for (int index = 0; index < displayItems.size(); index++) {
            ContactRow row = displayItems.get(index);
            if (row == null || row.type != ROW_FRIEND || row.userInfo == null || row.userInfo.userInfo == null) {
                continue;
            }
            if (TextUtils.equals(userID, row.userInfo.userInfo.getUserID())) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Does nothing when there is no adapter, so updates that arrive without a view are not kept in
     * the map.
     */
    private void applyOfficialBadgeUpdate(UserExUtil.OfficialBadgeUpdate update) {
        if (update == null || friendAdapter == null) {
            return;
        }
        // The update is merged over what the map already held for the user, so keys from earlier
        // updates are kept.
        officialBadgeExMap.put(update.userID, UserExUtil.mergeEx(officialBadgeExMap.get(update.userID), update.ex));
        int position = findFriendPosition(update.userID);
        if (position < 0) {
            return;
        }
        ContactRow row = displayItems.get(position);
        if (row == null || row.userInfo == null || row.userInfo.userInfo == null) {
            return;
        }
        // Also merges into the row's user object in place; bindFriend then merges that ex with the
        // map entry again.
        row.userInfo.userInfo.setEx(UserExUtil.mergeEx(row.userInfo.userInfo.getEx(), update.ex));
        friendAdapter.notifyItemChanged(position);
    }

    private Comparator<ExUserInfo> buildFriendComparator() {
        // Normalized letters compare first, and "#" sorts after every A–Z letter. Equal letters
        // fall back to the sortable name, ignoring case; for example "B" comes before "#", and
        // "ALAN" before "AMY".
        return (left, right) -> {
            String leftLetter = normalizeSortLetter(left == null ? null : left.sortLetter);
            String rightLetter = normalizeSortLetter(right == null ? null : right.sortLetter);
            if (!leftLetter.equals(rightLetter)) {
                if ("#".equals(leftLetter)) {
                    return 1;
                }
                if ("#".equals(rightLetter)) {
                    return -1;
                }
                return leftLetter.compareTo(rightLetter);
            }
            return buildSortableName(left).compareToIgnoreCase(buildSortableName(right));
        };
    }

    /**
     * Only the first character counts, upper-cased; null, empty or anything outside A–Z becomes
     * "#". For example "zhang" gives "Z" and "3abc" gives "#".
     */
    private String normalizeSortLetter(String sortLetter) {
        if (TextUtils.isEmpty(sortLetter)) {
            return "#";
        }
        String value = sortLetter.substring(0, 1).toUpperCase(Locale.ROOT);
        return value.matches("[A-Z]") ? value : "#";
    }

    /**
     * Builds a comparison key: Chinese characters are replaced by their pinyin from
     * Pinyin.toPinyin, and other characters are upper-cased. A missing user or empty name gives
     * "~", which compares after names starting with ASCII letters or digits.
     */
    private String buildSortableName(ExUserInfo item) {
        if (item == null || item.userInfo == null) {
            return "~";
        }
        String displayName = TextUtils.isEmpty(item.userInfo.getNickname())
            ? item.userInfo.getUserID()
            : item.userInfo.getNickname();
        if (TextUtils.isEmpty(displayName)) {
            return "~";
        }
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < displayName.length(); index++) {
            char character = displayName.charAt(index);
            try {
                if (Pinyin.isChinese(character)) {
                    builder.append(Pinyin.toPinyin(character));
                } else {
                    builder.append(Character.toUpperCase(character));
                }
            } catch (Exception ignored) {
                builder.append(Character.toUpperCase(character));
            }
        }
        return builder.toString();
    }

    /**
     * Not rebuilt while no view exists, so displayItems keeps its old rows until the next render.
     */
    private void rebuildDisplayItems() {
        if (view == null) {
            return;
        }
        displayItems.clear();
        letterPositionMap.clear();
        // Row layout is: Channels header, channel rows or one empty row, Friends header, letter
        // headers with their friends, an empty row when there are no friends, and the count
        // footer.
        displayItems.add(ContactRow.section(getString(R.string.contact_channels)));
        if (channelItems.isEmpty()) {
            displayItems.add(ContactRow.empty(getString(R.string.contact_channel_empty)));
        } else {
            for (GroupInfo groupInfo : channelItems) {
                displayItems.add(ContactRow.channel(groupInfo));
            }
        }

        displayItems.add(ContactRow.section(getString(R.string.contact_friends)));
        ArrayList<String> letters = new ArrayList<>();
        String currentLetter = null;
        // friendItems is sorted by normalized letter, so each letter forms one run. For example,
        // with two channels and friends Alan, Amy and Bob: header "A" sits at 4, Alan at 5, Amy at
        // 6, header "B" at 7, Bob at 8 and the footer at 9, giving the map {A=4, B=7}.
        for (ExUserInfo item : friendItems) {
            String letter = normalizeSortLetter(item == null ? null : item.sortLetter);
            if (!TextUtils.equals(currentLetter, letter)) {
                currentLetter = letter;
                letters.add(letter);
                letterPositionMap.put(letter, displayItems.size());
                displayItems.add(ContactRow.letter(letter));
            }
            displayItems.add(ContactRow.friend(item));
        }
        if (friendItems.isEmpty()) {
            displayItems.add(ContactRow.empty(getString(R.string.contact_empty_state)));
        }
        // The footer is always added, even with zero friends, and carries the count used for the
        // plural text.
        displayItems.add(ContactRow.footer(friendItems.size()));

        StringBuilder sortBuilder = new StringBuilder();
        for (String letter : letters) {
            sortBuilder.append(letter);
        }
        // The index bar gets exactly the letters that have headers, in list order, for example
        // "AB".
        view.sortView.setLetters(sortBuilder.toString());
    }

    /**
     * Reloads friends and groups on every resume; the results arrive through the LiveData observed
     * in onViewCreated.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (socialityVM != null) {
            socialityVM.getAllFriend();
            socialityVM.getAllGroup();
        }
    }

    @Override
    public void onPause() {
        saveContactScroll();
        super.onPause();
    }

    /**
     * Saves the first visible position and its top edge relative to the top padding. For example,
     * a row scrolled 30 px past the padding saves -30, so the restore shows it just as partly
     * hidden. Nothing is saved if no row is laid out.
     */
    private void saveContactScroll() {
        if (view == null || !(view.friendRecyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager) view.friendRecyclerView.getLayoutManager();
        int position = layoutManager.findFirstVisibleItemPosition();
        View firstVisibleView = layoutManager.findViewByPosition(position);
        if (position >= 0 && firstVisibleView != null) {
            UiMemoryStore.putInt(UI_MEMORY_SCOPE, UI_MEMORY_POSITION, position);
            UiMemoryStore.putInt(UI_MEMORY_SCOPE, UI_MEMORY_OFFSET,
                firstVisibleView.getTop() - view.friendRecyclerView.getPaddingTop());
        }
    }

    /**
     * Runs at most once per fragment instance, and only after friends and channels have both
     * loaded into a non-empty list.
     */
    private void restoreContactScrollIfNeeded() {
        if (!contactScrollRestorePending
            || view == null
            || friendAdapter == null
            || !friendsLoaded
            || !channelsLoaded
            || friendAdapter.getItemCount() == 0
            || !(view.friendRecyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }

        // The flag is cleared before posting, so a second render arriving first cannot queue
        // another restore.
        contactScrollRestorePending = false;
        // When nothing was saved, both values default to 0, which leaves the list at its top.
        int position = UiMemoryStore.getInt(UI_MEMORY_SCOPE, UI_MEMORY_POSITION, 0);
        int offset = UiMemoryStore.getInt(UI_MEMORY_SCOPE, UI_MEMORY_OFFSET, 0);
        // Posted so the scroll runs after the adapter changes above have been processed; the view
        // and adapter are checked again because it runs later.
        view.friendRecyclerView.post(() -> {
            if (view == null
                || friendAdapter == null
                || !(view.friendRecyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
                return;
            }
            // Clamped to the last row in case the list shrank, for example a saved position of 40
            // with 25 rows gives 24.
            int safePosition = Math.min(position, Math.max(0, friendAdapter.getItemCount() - 1));
            ((LinearLayoutManager) view.friendRecyclerView.getLayoutManager())
                .scrollToPositionWithOffset(safePosition, offset);
        });
    }

    /**
     * Undoes the registrations from onCreate and drops the cached ContactVM.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Obs.inst().deleteObserver(this);
        IMEvent.getInstance().removeUserListener(userListener);
        BaseApp.inst().removeCacheVM(ContactVM.class);
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only an Obs.Message with tag 10010 and an OfficialBadgeUpdate payload is handled; every
        // other broadcast is ignored.
        if (!(arg instanceof Obs.Message)) {
            return;
        }
        Obs.Message message = (Obs.Message) arg;
        if (message.tag == 10010
            && message.object instanceof UserExUtil.OfficialBadgeUpdate) {
            applyOfficialBadgeUpdate((UserExUtil.OfficialBadgeUpdate) message.object);
        }
    }

    /**
     * Inflates the friend row without attaching it to the parent, since RecyclerView attaches item
     * views itself; the next two holders do the same for their layouts.
     */
    public static class FriendViewHolder extends RecyclerView.ViewHolder {
        public final ItemContactFriendBinding binding;

        public FriendViewHolder(ViewGroup parent) {
            this(ItemContactFriendBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        }

        private FriendViewHolder(ItemContactFriendBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    public static class FriendCountViewHolder extends RecyclerView.ViewHolder {
        public final ItemContactFriendCountBinding binding;

        public FriendCountViewHolder(ViewGroup parent) {
            this(ItemContactFriendCountBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        }

        private FriendCountViewHolder(ItemContactFriendCountBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public final ItemContactEmptyBinding binding;

        public EmptyViewHolder(ViewGroup parent) {
            this(ItemContactEmptyBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        }

        private EmptyViewHolder(ItemContactEmptyBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    /**
     * Reads displayItems directly, so any change to that list must be followed by a notify call on
     * this adapter.
     */
    private class FriendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemViewType(int position) {
            ContactRow row = displayItems.get(position);
            // A null row is reported as ROW_EMPTY, so it still gets a view type the adapter can
            // create.
            return row == null ? ROW_EMPTY : row.type;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Section titles and index letters share one sticky header holder; any type not listed
            // falls through to a friend row.
            if (viewType == ROW_SECTION || viewType == ROW_LETTER) {
                return new ViewHol.StickyViewHo(parent);
            }
            if (viewType == ROW_CHANNEL) {
                return new ChannelViewHolder(ItemContactChannelBinding.inflate(
                    LayoutInflater.from(parent.getContext()), parent, false));
            }
            if (viewType == ROW_FOOTER) {
                return new FriendCountViewHolder(parent);
            }
            if (viewType == ROW_EMPTY) {
                return new EmptyViewHolder(parent);
            }
            return new FriendViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Each cast below relies on getItemViewType having returned this row's type, so that
            // the holder class matches the row.
            ContactRow row = displayItems.get(position);
            if (row == null) {
                return;
            }
            if (row.type == ROW_SECTION || row.type == ROW_LETTER) {
                ((ViewHol.StickyViewHo) holder).view.title.setText(row.text);
                return;
            }
            if (row.type == ROW_CHANNEL) {
                bindChannel(((ChannelViewHolder) holder).binding, row.groupInfo);
                return;
            }
            if (row.type == ROW_FOOTER) {
                ((FriendCountViewHolder) holder).binding.friendCount.setText(
                    getResources().getQuantityString(R.plurals.contact_friend_count, row.friendCount, row.friendCount));
                return;
            }
            if (row.type == ROW_EMPTY) {
                ((EmptyViewHolder) holder).binding.emptyText.setText(row.text);
                return;
            }
            // A friend row without user data is left unbound.
            if (row.userInfo == null || row.userInfo.userInfo == null) {
                return;
            }
            bindFriend(((FriendViewHolder) holder).binding, row.userInfo, position);
        }

        @Override
        public int getItemCount() {
            return displayItems.size();
        }
    }

    private static class ChannelViewHolder extends RecyclerView.ViewHolder {
        final ItemContactChannelBinding binding;

        ChannelViewHolder(@NonNull ItemContactChannelBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    /**
     * The name falls back to the group ID, or "" for a null group; the introduction is trimmed,
     * and a placeholder is shown when it is empty.
     */
    private void bindChannel(ItemContactChannelBinding binding, GroupInfo groupInfo) {
        String displayName = groupInfo == null || TextUtils.isEmpty(groupInfo.getGroupName())
            ? (groupInfo == null ? "" : groupInfo.getGroupID())
            : groupInfo.getGroupName();
        binding.avatar.setCircle(true);
        binding.avatar.load(groupInfo == null ? null : groupInfo.getFaceURL(), true);
        binding.name.setText(displayName);
        String description = groupInfo == null ? "" : groupInfo.getIntroduction();
        binding.role.setText(TextUtils.isEmpty(description)
            ? getString(R.string.contact_channel_no_introduction)
            : description.trim());
        // Does nothing without a group ID; otherwise opens the chat for this group, passing the
        // same display name shown on the row.
        binding.content.setOnClickListener(v -> {
            if (groupInfo == null || TextUtils.isEmpty(groupInfo.getGroupID())) {
                return;
            }
            ARouter.getInstance()
                .build("/conversation/ChatActivity")
                .withString("group_id", groupInfo.getGroupID())
                .withString("name", displayName)
                .navigation(getActivity());
        });
    }

    /**
     * One immutable list row. text holds the section title, the index letter or the empty-state
     * text depending on type. friendCount is used only by the footer.
     */
    private static class ContactRow {
        final int type;
        final String text;
        final ExUserInfo userInfo;
        final GroupInfo groupInfo;
        final int friendCount;

        private ContactRow(int type, String text, ExUserInfo userInfo, GroupInfo groupInfo, int friendCount) {
            this.type = type;
            this.text = text;
            this.userInfo = userInfo;
            this.groupInfo = groupInfo;
            this.friendCount = friendCount;
        }

        /**
         * Each factory sets only the fields its row type uses and leaves the rest null or 0.
         */
        static ContactRow section(String title) {
            return new ContactRow(ROW_SECTION, title, null, null, 0);
        }

        static ContactRow channel(GroupInfo groupInfo) {
            return new ContactRow(ROW_CHANNEL, null, null, groupInfo, 0);
        }

        static ContactRow letter(String letter) {
            return new ContactRow(ROW_LETTER, letter, null, null, 0);
        }

        static ContactRow friend(ExUserInfo userInfo) {
            return new ContactRow(ROW_FRIEND, null, userInfo, null, 0);
        }

        static ContactRow footer(int count) {
            return new ContactRow(ROW_FOOTER, null, null, null, count);
        }

        static ContactRow empty(String text) {
            return new ContactRow(ROW_EMPTY, text, null, null, 0);
        }
    }
}
