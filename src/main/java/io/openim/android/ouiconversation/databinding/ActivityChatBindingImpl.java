/*
 * Wires the chat screen's layout to typed view fields and keeps an included input-bar binding in
 * step with this one. A static table maps each view id to a slot in the array that mapBindings
 * fills, and the constructor casts those slots to their view types and passes them to the
 * superclass. Slot 6 holds the included input-bar binding, counted as local field 0, so its
 * invalidation, lifecycle owner and pending work all pass through this binding. mDirtyFlags is the
 * shared state: invalidateAll and field changes set its bits under a lock, and executeBindings
 * clears them before running the included binding.
 */
package io.openim.android.ouiconversation.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import io.openim.android.ouiconversation.BR;
import io.openim.android.ouiconversation.R;
import io.openim.android.ouiconversation.vm.ChatVM;

public class ActivityChatBindingImpl extends ActivityChatBinding {

    /**
     * Layout includes that carry their own data binding; mapBindings uses this table to put each
     * included binding into its slot.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;

    static {
        // 109 is the slot count, covering slots 0 through 108, and must equal the count passed to
        // mapBindings in the public constructor.
        sIncludes = new ViewDataBinding.IncludedLayouts(109);
        // The view in slot 3 contains one include of layout_input_cote, whose binding goes to slot
        // 6; the constructor then reads slot 3 as a FrameLayout and slot 6 as a
        // LayoutInputCoteBinding.
        sIncludes.setIncludes(3,
                new String[]{"layout_input_cote"},
                new int[]{6},
                new int[]{R.layout.layout_input_cote});
        // Maps each view id to its slot in the bindings array. For example, R.id.card maps to 7,
        // and the constructor casts bindings[7] to a CardView. Slots 7 to 108 are all found by id,
        // so adding an id needs a new slot here, a larger slot count in both places it is given,
        // and a matching cast in the constructor.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.card, 7);
        sViewsWithIds.put(R.id.backWrap, 8);
        sViewsWithIds.put(R.id.back, 9);
        sViewsWithIds.put(R.id.cancel, 10);
        sViewsWithIds.put(R.id.headerActions, 11);
        sViewsWithIds.put(R.id.call, 12);
        sViewsWithIds.put(R.id.search, 13);
        sViewsWithIds.put(R.id.channelPublish, 14);
        sViewsWithIds.put(R.id.channelMedia, 15);
        sViewsWithIds.put(R.id.channelManage, 16);
        sViewsWithIds.put(R.id.channelQuit, 17);
        sViewsWithIds.put(R.id.more, 18);
        sViewsWithIds.put(R.id.multiSelectTitle, 19);
        sViewsWithIds.put(R.id.multiRevoke, 20);
        sViewsWithIds.put(R.id.headerTitle, 21);
        sViewsWithIds.put(R.id.headerAvatarWrap, 22);
        sViewsWithIds.put(R.id.headerAvatar, 23);
        sViewsWithIds.put(R.id.headerOnlineDot, 24);
        sViewsWithIds.put(R.id.headerTextBlock, 25);
        sViewsWithIds.put(R.id.nickName, 26);
        sViewsWithIds.put(R.id.headerBadge, 27);
        sViewsWithIds.put(R.id.headerStatusWrap, 28);
        sViewsWithIds.put(R.id.headerStatusSpinner, 29);
        sViewsWithIds.put(R.id.headerStatus, 30);
        sViewsWithIds.put(R.id.topDynamicHost, 31);
        sViewsWithIds.put(R.id.notificationRecoveryStatus, 32);
        sViewsWithIds.put(R.id.notificationRecoveryText, 33);
        sViewsWithIds.put(R.id.inlineSearchBar, 34);
        sViewsWithIds.put(R.id.inlineSearchView, 35);
        sViewsWithIds.put(R.id.inlineSearchClose, 36);
        sViewsWithIds.put(R.id.channelConditionBar, 37);
        sViewsWithIds.put(R.id.channelSubTitle, 38);
        sViewsWithIds.put(R.id.channelConditionSummary, 39);
        sViewsWithIds.put(R.id.channelConditionChipScroll, 40);
        sViewsWithIds.put(R.id.channelConditionChipContainer, 41);
        sViewsWithIds.put(R.id.channelClearFilters, 42);
        sViewsWithIds.put(R.id.channelResultCount, 43);
        sViewsWithIds.put(R.id.channelSearchStatus, 44);
        sViewsWithIds.put(R.id.telegramWallpaper, 45);
        sViewsWithIds.put(R.id.chatBg, 46);
        sViewsWithIds.put(R.id.waterMark, 47);
        sViewsWithIds.put(R.id.retentionNotice, 48);
        sViewsWithIds.put(R.id.chatMessageViewport, 49);
        sViewsWithIds.put(R.id.recyclerView, 50);
        sViewsWithIds.put(R.id.chatActivityRow, 51);
        sViewsWithIds.put(R.id.ongoingCallCapsule, 52);
        sViewsWithIds.put(R.id.liveLocationBar, 53);
        sViewsWithIds.put(R.id.inlineSearchSummary, 54);
        sViewsWithIds.put(R.id.inlineSearchRecyclerView, 55);
        sViewsWithIds.put(R.id.inlineSearchLoadingMore, 56);
        sViewsWithIds.put(R.id.inlineSearchEmpty, 57);
        sViewsWithIds.put(R.id.channelLoadingState, 58);
        sViewsWithIds.put(R.id.channelEmptyState, 59);
        sViewsWithIds.put(R.id.channelEmptyTitle, 60);
        sViewsWithIds.put(R.id.channelEmptyDesc, 61);
        sViewsWithIds.put(R.id.channelEmptyClear, 62);
        sViewsWithIds.put(R.id.startupLoadingState, 63);
        sViewsWithIds.put(R.id.channelInitialState, 64);
        sViewsWithIds.put(R.id.channelInitialProgress, 65);
        sViewsWithIds.put(R.id.channelInitialTitle, 66);
        sViewsWithIds.put(R.id.channelInitialDesc, 67);
        sViewsWithIds.put(R.id.channelInitialRetry, 68);
        sViewsWithIds.put(R.id.channelModeScrim, 69);
        sViewsWithIds.put(R.id.groupSearchBar, 70);
        sViewsWithIds.put(R.id.groupSearchView, 71);
        sViewsWithIds.put(R.id.groupSearchAction, 72);
        sViewsWithIds.put(R.id.groupSearchActionLabel, 73);
        sViewsWithIds.put(R.id.groupSearchActionLoading, 74);
        sViewsWithIds.put(R.id.groupSearchSummary, 75);
        sViewsWithIds.put(R.id.recentScreenshotShortcut, 76);
        sViewsWithIds.put(R.id.recentScreenshotPreview, 77);
        sViewsWithIds.put(R.id.channelFloatingHost, 78);
        sViewsWithIds.put(R.id.channelRegionPanel, 79);
        sViewsWithIds.put(R.id.channelProvinceContainer, 80);
        sViewsWithIds.put(R.id.channelCityContainer, 81);
        sViewsWithIds.put(R.id.channelKeywordEntry, 82);
        sViewsWithIds.put(R.id.channelKeywordBar, 83);
        sViewsWithIds.put(R.id.channelKeywordClose, 84);
        sViewsWithIds.put(R.id.channelKeywordInput, 85);
        sViewsWithIds.put(R.id.channelKeywordSearchAction, 86);
        sViewsWithIds.put(R.id.channelKeywordSearchLabel, 87);
        sViewsWithIds.put(R.id.channelKeywordSearchLoading, 88);
        sViewsWithIds.put(R.id.channelActionCapsule, 89);
        sViewsWithIds.put(R.id.channelRegionAction, 90);
        sViewsWithIds.put(R.id.channelKeywordAction, 91);
        sViewsWithIds.put(R.id.channelRefreshIndicator, 92);
        sViewsWithIds.put(R.id.channelRefreshIndicatorIcon, 93);
        sViewsWithIds.put(R.id.channelRefreshIndicatorText, 94);
        sViewsWithIds.put(R.id.newMessageCompactIndicator, 95);
        sViewsWithIds.put(R.id.newMessageCompactIndicatorIcon, 96);
        sViewsWithIds.put(R.id.newMessageCompactIndicatorLabel, 97);
        sViewsWithIds.put(R.id.newMessageCompactIndicatorCount, 98);
        sViewsWithIds.put(R.id.newMessageIndicator, 99);
        sViewsWithIds.put(R.id.newMessageIndicatorIcon, 100);
        sViewsWithIds.put(R.id.newMessageIndicatorText, 101);
        sViewsWithIds.put(R.id.groupMemberJoinHint, 102);
        sViewsWithIds.put(R.id.choiceMenu, 103);
        sViewsWithIds.put(R.id.smartCopy, 104);
        sViewsWithIds.put(R.id.favorite, 105);
        sViewsWithIds.put(R.id.forward, 106);
        sViewsWithIds.put(R.id.multiReply, 107);
        sViewsWithIds.put(R.id.delete, 108);
    }

    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView0;
    @NonNull
    private final android.widget.LinearLayout mboundView1;
    /**
     * Slots 4 and 5 hold plain divider includes. Each is wrapped with ViewDividingLineBinding.bind
     * only when its slot is non-null; otherwise the field stays null.
     */
    @Nullable
    private final io.openim.android.ouicore.databinding.ViewDividingLineBinding mboundView11;
    @Nullable
    private final io.openim.android.ouicore.databinding.ViewDividingLineBinding mboundView2;

    /**
     * Bit 0x1 records a change reported by the included input-bar binding, and bit 0x4 records a
     * full invalidation. Any non-zero value means a rebind is pending. The field starts at -1, so
     * every bit is set before the first pass, and every read and write happens under
     * synchronized(this).
     */
    private long mDirtyFlags = -1L;

    /**
     * mapBindings walks the root view and fills a 109-slot array using the include and id tables,
     * which the private constructor then unpacks.
     */
    public ActivityChatBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 109, sIncludes, sViewsWithIds));
    }

    private ActivityChatBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the number of locally tracked fields, here only the included input-bar binding
        // at local field id 0. Each cast must match the view type in the layout, or construction
        // fails with a ClassCastException.
        super(bindingComponent, root, 1
                , (android.widget.ImageView) bindings[9]
                , (android.widget.FrameLayout) bindings[8]
                , (android.widget.FrameLayout) bindings[3]
                , (android.widget.ImageView) bindings[12]
                , (android.widget.TextView) bindings[10]
                , (androidx.cardview.widget.CardView) bindings[7]
                , (androidx.cardview.widget.CardView) bindings[89]
                , (android.widget.LinearLayout) bindings[81]
                , (android.widget.TextView) bindings[42]
                , (android.widget.LinearLayout) bindings[37]
                , (android.widget.LinearLayout) bindings[41]
                , (android.widget.HorizontalScrollView) bindings[40]
                , (android.widget.TextView) bindings[39]
                , (android.widget.TextView) bindings[62]
                , (android.widget.TextView) bindings[61]
                , (android.widget.LinearLayout) bindings[59]
                , (android.widget.TextView) bindings[60]
                , (android.widget.LinearLayout) bindings[78]
                , (android.widget.TextView) bindings[67]
                , (android.widget.ProgressBar) bindings[65]
                , (android.widget.TextView) bindings[68]
                , (android.widget.LinearLayout) bindings[64]
                , (android.widget.TextView) bindings[66]
                , (android.widget.TextView) bindings[91]
                , (androidx.cardview.widget.CardView) bindings[83]
                , (android.widget.ImageView) bindings[84]
                , (android.widget.TextView) bindings[82]
                , (android.widget.EditText) bindings[85]
                , (android.widget.FrameLayout) bindings[86]
                , (android.widget.TextView) bindings[87]
                , (android.widget.ProgressBar) bindings[88]
                , (android.widget.LinearLayout) bindings[58]
                , (android.widget.TextView) bindings[16]
                , (android.widget.TextView) bindings[15]
                , (android.view.View) bindings[69]
                , (android.widget.LinearLayout) bindings[80]
                , (android.widget.TextView) bindings[14]
                , (android.widget.TextView) bindings[17]
                , (android.widget.LinearLayout) bindings[92]
                , (android.widget.ImageView) bindings[93]
                , (android.widget.TextView) bindings[94]
                , (android.widget.TextView) bindings[90]
                , (androidx.cardview.widget.CardView) bindings[79]
                , (android.widget.TextView) bindings[43]
                , (android.widget.TextView) bindings[44]
                , (android.widget.TextView) bindings[38]
                , (io.openim.android.ouiconversation.widget.ChatActivityRow) bindings[51]
                , (android.widget.ImageView) bindings[46]
                , (android.widget.FrameLayout) bindings[49]
                , (android.widget.LinearLayout) bindings[103]
                , (android.widget.LinearLayout) bindings[108]
                , (android.widget.LinearLayout) bindings[105]
                , (android.widget.LinearLayout) bindings[106]
                , (android.widget.TextView) bindings[102]
                , (android.widget.FrameLayout) bindings[72]
                , (android.widget.TextView) bindings[73]
                , (android.widget.ProgressBar) bindings[74]
                , (android.widget.LinearLayout) bindings[70]
                , (android.widget.TextView) bindings[75]
                , (io.openim.android.ouicore.widget.SearchView) bindings[71]
                , (android.widget.LinearLayout) bindings[11]
                , (io.openim.android.ouicore.widget.AvatarImage) bindings[23]
                , (android.widget.FrameLayout) bindings[22]
                , (android.widget.TextView) bindings[27]
                , (android.view.View) bindings[24]
                , (android.widget.TextView) bindings[30]
                , (io.openim.android.ouiconversation.widget.ClockwiseStatusSpinner) bindings[29]
                , (android.widget.LinearLayout) bindings[28]
                , (android.widget.LinearLayout) bindings[25]
                , (android.widget.LinearLayout) bindings[21]
                , (android.widget.LinearLayout) bindings[34]
                , (android.widget.TextView) bindings[36]
                , (android.widget.TextView) bindings[57]
                , (android.widget.ProgressBar) bindings[56]
                , (androidx.recyclerview.widget.RecyclerView) bindings[55]
                , (android.widget.LinearLayout) bindings[2]
                , (android.widget.TextView) bindings[54]
                , (io.openim.android.ouicore.widget.SearchView) bindings[35]
                , (io.openim.android.ouiconversation.databinding.LayoutInputCoteBinding) bindings[6]
                , (io.openim.android.ouiconversation.widget.LiveLocationBarView) bindings[53]
                , (android.widget.ImageView) bindings[18]
                , (android.widget.LinearLayout) bindings[107]
                , (android.widget.TextView) bindings[20]
                , (android.widget.TextView) bindings[19]
                , (android.widget.LinearLayout) bindings[95]
                , (android.widget.TextView) bindings[98]
                , (android.widget.ImageView) bindings[96]
                , (android.widget.TextView) bindings[97]
                , (android.widget.FrameLayout) bindings[99]
                , (android.widget.ImageView) bindings[100]
                , (android.widget.TextView) bindings[101]
                , (android.widget.TextView) bindings[26]
                , (android.widget.LinearLayout) bindings[32]
                , (android.widget.TextView) bindings[33]
                , (io.openim.android.ouicore.widget.OngoingCallCapsuleView) bindings[52]
                , (android.widget.ImageView) bindings[77]
                , (io.openim.android.ouiconversation.widget.RecentScreenshotShortcutView) bindings[76]
                , (androidx.recyclerview.widget.RecyclerView) bindings[50]
                , (io.openim.android.ouiconversation.widget.RetentionNoticeView) bindings[48]
                , (android.widget.ImageView) bindings[13]
                , (android.widget.LinearLayout) bindings[104]
                , (android.widget.FrameLayout) bindings[63]
                , (io.openim.android.ouiconversation.widget.TelegramDefaultWallpaperView) bindings[45]
                , (android.widget.LinearLayout) bindings[31]
                , (me.aurelion.x.ui.view.watermark.WaterMarkView) bindings[47]
        );
        // These views are reached by slots that have no id. Their tags are cleared once mapping is
        // done, so the lookup tags do not stay on the views.
        this.bottomBarHost.setTag(null);
        this.inlineSearchResultContainer.setTag(null);
        // Makes the included binding a child of this one, so the included binding's rebind
        // requests are routed through this binding.
        setContainedBinding(this.layoutInputCote);
        // Slots 0 and 1 are the root RelativeLayout and an id-less LinearLayout. They are kept
        // privately and only have their tags cleared.
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.LinearLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView11 = bindings[4] != null ? io.openim.android.ouicore.databinding.ViewDividingLineBinding.bind((android.view.View) bindings[4]) : null;
        this.mboundView2 = bindings[5] != null ? io.openim.android.ouicore.databinding.ViewDividingLineBinding.bind((android.view.View) bindings[5]) : null;
        // Tags the root view with this binding so the binding can be found from the view later.
        setRootTag(root);
        // Sets the full-invalidation bit and schedules the first binding pass.
        invalidateAll();
    }

    /**
     * Replaces any pending bits with the full-invalidation flag 0x4, then invalidates the included
     * binding too and asks for a rebind, so both bindings refresh on the next pass.
     */
    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x4L;
        }
        layoutInputCote.invalidateAll();
        requestRebind();
    }

    /**
     * Reports pending work when this binding has any dirty bit set or the included input-bar
     * binding still has pending bindings of its own. The flag check takes the same lock as the
     * writers.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (layoutInputCote.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    /**
     * Accepts only the BR.ChatVM id and returns false for any other id, telling the caller the
     * variable was not applied.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        if (BR.ChatVM == variableId) {
            setChatVM((ChatVM) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    /**
     * Only stores the view model reference. No dirty bit is set and no rebind is requested, so
     * this call does not refresh any views.
     */
    public void setChatVM(@Nullable ChatVM ChatVM) {
        this.mChatVM = ChatVM;
    }

    /**
     * Passes the same lifecycle owner on to the included binding, so both bindings observe with
     * one owner.
     */
    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        layoutInputCote.setLifecycleOwner(lifecycleOwner);
    }

    /**
     * Local field 0 is the included input-bar binding. Any other id is not tracked here and
     * returns false, meaning no rebind.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onChangeLayoutInputCote((io.openim.android.ouiconversation.databinding.LayoutInputCoteBinding) object, fieldId);
        }
        return false;
    }

    private boolean onChangeLayoutInputCote(io.openim.android.ouiconversation.databinding.LayoutInputCoteBinding LayoutInputCote, int fieldId) {
        // Only a change to all properties (BR._all) sets bit 0x1 and returns true to request a
        // rebind. A change to a single property id returns false and leaves the flags as they
        // were.
        if (fieldId == BR._all) {
            synchronized (this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    /**
     * Clears the flags under the lock before doing any work, so a change that arrives during the
     * pass sets a fresh bit and leads to another pass instead of being lost. The pass makes no
     * view updates of its own; it only runs the included binding's pending bindings through
     * executeBindingsOn.
     */
    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
        executeBindingsOn(layoutInputCote);
    }
}
