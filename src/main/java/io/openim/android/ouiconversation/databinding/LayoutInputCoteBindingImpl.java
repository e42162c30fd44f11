/*
 * Ties the chat input layout to ChatVM by binding chatInput's text both ways to ChatVM.inputMsg.
 * The constructor maps all 39 views in one pass, then marks the binding dirty and requests a
 * rebind. setChatVM and change events from the observed inputMsg State set bits in mDirtyFlags,
 * and executeBindings consumes those bits to push the current value into the edit text. Typing
 * flows the other way through chatInputandroidTextAttrChanged, which writes the text back into
 * inputMsg. mDirtyFlags is read and changed only while holding the instance lock.
 */
package io.openim.android.ouiconversation.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import io.openim.android.ouiconversation.BR;
import io.openim.android.ouiconversation.R;
import io.openim.android.ouiconversation.vm.ChatVM;
import io.openim.android.ouicore.base.vm.State;

public class LayoutInputCoteBindingImpl extends LayoutInputCoteBinding {

    /**
     * Null because the layout includes no sub-layouts that need their own bindings.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps each view id to its slot in the bindings array. Slots 0 (the root) and 1
        // (chatInput) are not listed, because mapBindings finds those through the layout's tags.
        // Together with slots 2 to 38 this gives the 39 slots passed to mapBindings.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.voiceRecordOverlay, 2);
        sViewsWithIds.put(R.id.voiceRecordCard, 3);
        sViewsWithIds.put(R.id.voiceRecordIcon, 4);
        sViewsWithIds.put(R.id.voiceRecordWave, 5);
        sViewsWithIds.put(R.id.voiceRecordTips, 6);
        sViewsWithIds.put(R.id.voiceRecordRemain, 7);
        sViewsWithIds.put(R.id.replyLy, 8);
        sViewsWithIds.put(R.id.replyContent, 9);
        sViewsWithIds.put(R.id.cancelReply, 10);
        sViewsWithIds.put(R.id.richMediaPreview, 11);
        sViewsWithIds.put(R.id.richMediaPreviewItems, 12);
        sViewsWithIds.put(R.id.main, 13);
        sViewsWithIds.put(R.id.voiceToggle, 14);
        sViewsWithIds.put(R.id.inputLy, 15);
        sViewsWithIds.put(R.id.holdToTalkContainer, 16);
        sViewsWithIds.put(R.id.holdToTalkMicFrame, 17);
        sViewsWithIds.put(R.id.holdToTalkPulse, 18);
        sViewsWithIds.put(R.id.holdToTalkMic, 19);
        sViewsWithIds.put(R.id.holdToTalkText, 20);
        sViewsWithIds.put(R.id.holdToTalkBars, 21);
        sViewsWithIds.put(R.id.holdToTalkBar1, 22);
        sViewsWithIds.put(R.id.holdToTalkBar2, 23);
        sViewsWithIds.put(R.id.holdToTalkBar3, 24);
        sViewsWithIds.put(R.id.holdToTalkBar4, 25);
        sViewsWithIds.put(R.id.notice, 26);
        sViewsWithIds.put(R.id.chatTtsAction, 27);
        sViewsWithIds.put(R.id.emojiAction, 28);
        sViewsWithIds.put(R.id.channelAddMedia, 29);
        sViewsWithIds.put(R.id.chatMoreOrSend, 30);
        sViewsWithIds.put(R.id.chatMoreOrSendIcon, 31);
        sViewsWithIds.put(R.id.chatMoreOrSendLabel, 32);
        sViewsWithIds.put(R.id.highTips, 33);
        sViewsWithIds.put(R.id.tips, 34);
        sViewsWithIds.put(R.id.inputPanelHost, 35);
        sViewsWithIds.put(R.id.fragment_container, 36);
        sViewsWithIds.put(R.id.emojiPanel, 37);
        sViewsWithIds.put(R.id.emojiBackspace, 38);
    }
    // Inverse Binding Event Handlers
    private InverseBindingListener chatInputandroidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of ChatVM.inputMsg.getValue()
            //         is ChatVM.inputMsg.setValue((java.lang.CharSequence) callbackArg_0)
            java.lang.String callbackArg_0 = TextViewBindingAdapter.getTextString(chatInput);
            // ChatVM
            ChatVM chatVM = mChatVM;
            // ChatVM.inputMsg != null
            boolean chatVMInputMsgJavaLangObjectNull = false;
            // ChatVM.inputMsg
            State<CharSequence> chatVMInputMsg = null;
            // ChatVM != null
            boolean chatVMJavaLangObjectNull = false;



            chatVMJavaLangObjectNull = (chatVM) != (null);
            if (chatVMJavaLangObjectNull) {


                chatVMInputMsg = chatVM.inputMsg;

                chatVMInputMsgJavaLangObjectNull = (chatVMInputMsg) != (null);
                if (chatVMInputMsgJavaLangObjectNull) {




                    chatVMInputMsg.setValue(((java.lang.CharSequence) (callbackArg_0)));
                }
            }
        }
    };
    /**
     * Starts with every bit set so the binding counts as pending from the moment it exists. The
     * constructor's invalidateAll then narrows it to 0x4.
     */
    private long mDirtyFlags = -1L;
    /* flag mapping
        flag 0 (0x1L): ChatVM.inputMsg
    flag 1 (0x2L): ChatVM
    flag 2 (0x4L): null
    flag mapping end*/
    public LayoutInputCoteBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the view tree once and fills a 39-element array indexed by the slots
        // above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 39, sIncludes, sViewsWithIds));
    }
    private LayoutInputCoteBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the count of observed local fields; field 0 is inputMsg, as used by
        // updateLiveDataRegistration and onFieldChange.
        super(bindingComponent, root, 1
            , (android.widget.ImageView) bindings[10]
            , (android.widget.FrameLayout) bindings[29]
            , (io.openim.android.ouiconversation.widget.TailInputEditText) bindings[1]
            , (android.widget.FrameLayout) bindings[30]
            , (android.widget.ImageView) bindings[31]
            , (android.widget.TextView) bindings[32]
            , (android.widget.TextView) bindings[27]
            , (android.widget.FrameLayout) bindings[28]
            , (android.widget.FrameLayout) bindings[38]
            , (com.vanniktech.emoji.EmojiView) bindings[37]
            , (android.widget.FrameLayout) bindings[36]
            , (android.widget.RelativeLayout) bindings[33]
            , (android.view.View) bindings[22]
            , (android.view.View) bindings[23]
            , (android.view.View) bindings[24]
            , (android.view.View) bindings[25]
            , (android.widget.LinearLayout) bindings[21]
            , (android.widget.LinearLayout) bindings[16]
            , (android.widget.ImageView) bindings[19]
            , (android.widget.FrameLayout) bindings[17]
            , (android.view.View) bindings[18]
            , (android.widget.TextView) bindings[20]
            , (android.widget.LinearLayout) bindings[15]
            , (android.widget.FrameLayout) bindings[35]
            , (android.widget.LinearLayout) bindings[13]
            , (android.widget.TextView) bindings[26]
            , (android.widget.TextView) bindings[9]
            , (android.widget.LinearLayout) bindings[8]
            , (android.widget.HorizontalScrollView) bindings[11]
            , (android.widget.LinearLayout) bindings[12]
            , (io.openim.android.ouicore.widget.InterceptLinearLayout) bindings[0]
            , (android.widget.TextView) bindings[34]
            , (android.widget.LinearLayout) bindings[3]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.FrameLayout) bindings[2]
            , (android.widget.TextView) bindings[7]
            , (android.widget.TextView) bindings[6]
            , (io.openim.android.ouicore.widget.RecordWaveView) bindings[5]
            , (android.widget.CheckBox) bindings[14]
            );
        // Clears the marker tag that mapBindings used to find chatInput.
        this.chatInput.setTag(null);
        this.root.setTag("layout/layout_input_cote_0");
        // setRootTag stores this binding on the root view so that a later bind on the same view
        // can find it again.
        setRootTag(root);
        // Leaves only flag 0x4 set, so the first executeBindings both sets the text and installs
        // the text watcher.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs: 0x4 alone passes every mask test in executeBindings, so
                // no other bit is needed.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any nonzero bit means a change has not yet been applied to the views.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // ChatVM is the only variable; any other id returns false so the caller knows it was not
        // accepted.
        if (BR.ChatVM == variableId) {
            setChatVM((io.openim.android.ouiconversation.vm.ChatVM) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setChatVM(@Nullable io.openim.android.ouiconversation.vm.ChatVM ChatVM) {
        // The field is written outside the lock; only the flag update is synchronized.
        this.mChatVM = ChatVM;
        synchronized(this) {
            // Bit 0x2 makes the next executeBindings reread inputMsg from the new model and move
            // the observer registration to it.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.ChatVM);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only local field 0, inputMsg, is observed; any other id reports no change.
        switch (localFieldId) {
            case 0 :
                return onChangeChatVMInputMsg((io.openim.android.ouicore.base.vm.State<java.lang.CharSequence>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeChatVMInputMsg(io.openim.android.ouicore.base.vm.State<java.lang.CharSequence> ChatVMInputMsg, int fieldId) {
        // Only a whole-object change, BR._all, counts. Returning true tells the base class to
        // schedule a rebind.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Takes a snapshot of the flags and clears them under the lock, so a change that arrives
        // during the update sets fresh bits and gets another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // ChatVM != null
        boolean chatVMJavaLangObjectNull = false;
        // ChatVM.inputMsg
        io.openim.android.ouicore.base.vm.State<java.lang.CharSequence> chatVMInputMsg = null;
        java.lang.CharSequence chatVMInputMsgGetValue = null;
        io.openim.android.ouiconversation.vm.ChatVM chatVM = mChatVM;



        // 0x7 covers all three flags. For example, after setChatVM the flags are 0x2, 0x2 & 0x7 is
        // nonzero, and inputMsg is read again.
        if ((dirtyFlags & 0x7L) != 0) {



                    // read ChatVM != null
                    chatVMJavaLangObjectNull = (chatVM) != (null);
                if (chatVMJavaLangObjectNull) {


                    {
                        // read ChatVM.inputMsg
                        chatVMInputMsg = chatVM.inputMsg;
                    }
                }

                // Registers inputMsg in observer slot 0, replacing the previous registration. When
                // ChatVM is null the value passed is null, and nothing stays observed.
                updateLiveDataRegistration(0, chatVMInputMsg);


                if (chatVMInputMsg != null) {
                    // read ChatVM.inputMsg.getValue()
                    chatVMInputMsgGetValue = chatVMInputMsg.getValue();
                }
        }
        if ((dirtyFlags & 0x7L) != 0) {

            // A null value clears the text. The adapter skips the update when the text already
            // matches, which keeps the listener's own write-back from looping and moving the
            // cursor.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.chatInput, chatVMInputMsgGetValue);
        }
        if ((dirtyFlags & 0x4L) != 0) {

            // Runs only on the 0x4 pass from invalidateAll, so the watcher is installed once
            // instead of on every rebind.
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.chatInput, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, chatInputandroidTextAttrChanged);
        }
    }
}
