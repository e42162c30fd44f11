/*
 * Concrete binding for the contact list fragment. It maps every view with an ID to a slot in a
 * bindings array, hands those views to the base class and stores the two variables. Dirty flags
 * mark a rebind as pending after construction; executeBindings clears them and touches no views.
 * setVariable routes a variable to setCLv or setUser by its BR ID.
 */
package io.openim.android.ouiconversation.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import io.openim.android.ouiconversation.BR;
import io.openim.android.ouiconversation.R;

public class FragmentContactListBindingImpl extends FragmentContactListBinding {

    /**
     * With no included layouts, mapBindings receives null here.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps each view ID to its index in the bindings array. Index 0 is the root, which has no
        // entry here, so indices run from 1 to 27 and 28 slots are needed.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.header, 1);
        sViewsWithIds.put(R.id.folderBack, 2);
        sViewsWithIds.put(R.id.headerCopy, 3);
        sViewsWithIds.put(R.id.headerTitle, 4);
        sViewsWithIds.put(R.id.connectStatus, 5);
        sViewsWithIds.put(R.id.status, 6);
        sViewsWithIds.put(R.id.statusTips, 7);
        sViewsWithIds.put(R.id.headerActions, 8);
        sViewsWithIds.put(R.id.folderMore, 9);
        sViewsWithIds.put(R.id.createConversationFolder, 10);
        sViewsWithIds.put(R.id.searchConversation, 11);
        sViewsWithIds.put(R.id.addFriend, 12);
        sViewsWithIds.put(R.id.ongoingCallCapsule, 13);
        sViewsWithIds.put(R.id.folderTabsScroll, 14);
        sViewsWithIds.put(R.id.folderTabs, 15);
        sViewsWithIds.put(R.id.notificationDisabledHint, 16);
        sViewsWithIds.put(R.id.recyclerView, 17);
        sViewsWithIds.put(R.id.feedbackState, 18);
        sViewsWithIds.put(R.id.stateTitle, 19);
        sViewsWithIds.put(R.id.stateDescription, 20);
        sViewsWithIds.put(R.id.stateAction, 21);
        sViewsWithIds.put(R.id.conversationSearchResults, 22);
        sViewsWithIds.put(R.id.conversationSearchRecyclerView, 23);
        sViewsWithIds.put(R.id.conversationSearchEmpty, 24);
        sViewsWithIds.put(R.id.conversationSearchLoading, 25);
        sViewsWithIds.put(R.id.conversationSearchHost, 26);
        sViewsWithIds.put(R.id.conversationSearchView, 27);
    }
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public FragmentContactListBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the view tree under root and fills a 28-slot array using
        // sViewsWithIds; e.g. the view with R.id.addFriend lands in slot 12, which the next
        // constructor passes as the addFriend argument.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 28, sIncludes, sViewsWithIds));
    }
    private FragmentContactListBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 means no observable local fields are tracked, which matches onFieldChange
        // returning false. The slots are passed in the base constructor's parameter order, not in
        // index order.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[12]
            , (android.widget.LinearLayout) bindings[5]
            , (android.widget.LinearLayout) bindings[24]
            , (android.widget.LinearLayout) bindings[26]
            , (android.widget.LinearLayout) bindings[25]
            , (androidx.recyclerview.widget.RecyclerView) bindings[23]
            , (android.widget.FrameLayout) bindings[22]
            , (io.openim.android.ouicore.widget.SearchView) bindings[27]
            , (android.widget.ImageView) bindings[10]
            , (android.widget.LinearLayout) bindings[18]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.ImageView) bindings[9]
            , (android.widget.LinearLayout) bindings[15]
            , (android.widget.HorizontalScrollView) bindings[14]
            , (android.widget.RelativeLayout) bindings[1]
            , (android.widget.LinearLayout) bindings[8]
            , (android.widget.LinearLayout) bindings[3]
            , (android.widget.TextView) bindings[4]
            , (android.widget.LinearLayout) bindings[16]
            , (io.openim.android.ouicore.widget.OngoingCallCapsuleView) bindings[13]
            , (com.yanzhenjie.recyclerview.SwipeRecyclerView) bindings[17]
            , (android.widget.ImageView) bindings[11]
            , (android.widget.TextView) bindings[21]
            , (android.widget.TextView) bindings[20]
            , (android.widget.TextView) bindings[19]
            , (io.openim.android.ouiconversation.widget.ClockwiseStatusSpinner) bindings[6]
            , (android.widget.TextView) bindings[7]
            );
        // Slot 0 is the root LinearLayout; its tag is cleared and setRootTag stores this binding
        // on root.
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.setRootTag(root);
        // Marks bindings as pending and requests a rebind, so executeBindings runs later.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Any nonzero value makes hasPendingBindings report true until executeBindings
                // resets the flags.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only for the BR IDs of cLv and user; any other ID is ignored and reported as
     * false. A value of the wrong type for a known ID fails the cast with ClassCastException.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.cLv == variableId) {
            setCLv((io.openim.android.ouicore.vm.ContactListVM) variable);
        }
        else if (BR.user == variableId) {
            setUser((io.openim.android.ouicore.vm.UserLogic) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Stores the value for getCLv; unlike invalidateAll, it leaves the dirty flags unchanged.
     */
    public void setCLv(@Nullable io.openim.android.ouicore.vm.ContactListVM CLv) {
        this.mCLv = CLv;
    }

    public void setUser(@Nullable io.openim.android.ouicore.vm.UserLogic User) {
        this.mUser = User;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    /**
     * Starts with every bit set; the constructor's invalidateAll then replaces this with 0x4,
     * because field initializers run before the constructor body.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
