package io.openim.android.ouicore.vm;

import android.icu.text.Transliterator;
import android.text.TextUtils;

import io.openim.android.ouicore.base.IView;
import io.openim.android.ouicore.base.vm.State;
import io.openim.android.ouicore.base.vm.injection.BaseVM;
import io.openim.android.ouicore.entity.ExUserInfo;
import io.openim.android.ouicore.utils.L;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.models.GroupInfo;
import io.openim.android.sdk.models.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The signed-in user's social graph for the contacts tab: friends, each filed under an index
 * letter, and the joined channels.
 */
public class SocialityVM extends BaseVM<IView> {
    private static final String TAG = "SocialityVM";
    private static Transliterator hanToLatin;

    /** Friends (blacklisted users left out), each with its index letter. */
    public final State<List<ExUserInfo>> exUserInfo = new State<>(new ArrayList<>());
    public final State<List<GroupInfo>> groups = new State<>(new ArrayList<>());

    public void getAllFriend() {
        OpenIMClient.getInstance().friendshipManager.getFriendList(new OnBase<List<UserInfo>>() {
            @Override
            public void onError(int code, String error) {
                L.w(TAG, "friends not read: " + code + " " + error);
            }

            @Override
            public void onSuccess(List<UserInfo> data) {
                List<ExUserInfo> friends = new ArrayList<>();
                if (data != null) {
                    for (UserInfo user : data) {
                        if (user == null) continue;
                        ExUserInfo item = new ExUserInfo();
                        item.userInfo = user;
                        item.sortLetter = sortLetter(displayName(user));
                        friends.add(item);
                    }
                }
                exUserInfo.setValue(friends);
            }
        }, true);
    }

    public void getAllGroup() {
        OpenIMClient.getInstance().groupManager.getJoinedGroupList(new OnBase<List<GroupInfo>>() {
            @Override
            public void onError(int code, String error) {
                L.w(TAG, "channels not read: " + code + " " + error);
            }

            @Override
            public void onSuccess(List<GroupInfo> data) {
                List<GroupInfo> joined = new ArrayList<>();
                if (data != null) {
                    for (GroupInfo group : data) {
                        if (group != null) joined.add(group);
                    }
                }
                groups.setValue(joined);
            }
        });
    }

    /** The remark the user gave the friend, else the nickname, else the ID. */
    private static String displayName(UserInfo user) {
        if (!TextUtils.isEmpty(user.getRemark())) return user.getRemark();
        if (!TextUtils.isEmpty(user.getNickname())) return user.getNickname();
        return user.getUserID();
    }

    /**
     * The index letter of a name: its first Latin letter, or for a Chinese first character the
     * first letter of its pinyin; "#" for anything else. For example "zhang" gives "Z" and "张三"
     * gives "Z".
     */
    static String sortLetter(String name) {
        if (TextUtils.isEmpty(name)) return "#";
        String first = name.substring(0, Character.charCount(name.codePointAt(0)));
        String latin = first;
        if (Character.UnicodeScript.of(first.codePointAt(0)) == Character.UnicodeScript.HAN) {
            latin = transliterate(first);
        }
        if (TextUtils.isEmpty(latin)) return "#";
        String letter = latin.substring(0, 1).toUpperCase(Locale.ROOT);
        return letter.matches("[A-Z]") ? letter : "#";
    }

    private static synchronized String transliterate(String value) {
        try {
            if (hanToLatin == null) hanToLatin = Transliterator.getInstance("Han-Latin; Latin-ASCII");
            return hanToLatin.transliterate(value).trim();
        } catch (RuntimeException e) {
            // Without the transliteration data the name is filed under "#".
            return "";
        }
    }
}
