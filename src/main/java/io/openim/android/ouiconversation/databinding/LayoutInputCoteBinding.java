/*
 * Declares typed handles to every view in the chat input layout, plus the bindable ChatVM that
 * drives it. The concrete subclass implements setChatVM and passes in the views it has already
 * looked up, so these final fields are fixed for the life of the binding. The static inflate and
 * bind overloads all lead to the ViewDataBinding helpers with layout_input_cote. The overloads
 * without a component argument pass DataBindingUtil's default component.
 */
package io.openim.android.ouiconversation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.vanniktech.emoji.EmojiView;

import io.openim.android.ouiconversation.R;
import io.openim.android.ouiconversation.vm.ChatVM;
import io.openim.android.ouiconversation.widget.TailInputEditText;
import io.openim.android.ouicore.widget.InterceptLinearLayout;
import io.openim.android.ouicore.widget.RecordWaveView;

public abstract class LayoutInputCoteBinding extends ViewDataBinding {
  @NonNull
  public final ImageView cancelReply;

  @NonNull
  public final FrameLayout channelAddMedia;

  /**
   * The only view with a data expression: LayoutInputCoteBindingImpl binds its text both ways to
   * ChatVM.inputMsg.
   */
  @NonNull
  public final TailInputEditText chatInput;

  @NonNull
  public final FrameLayout chatMoreOrSend;

  @NonNull
  public final ImageView chatMoreOrSendIcon;

  @NonNull
  public final TextView chatMoreOrSendLabel;

  @NonNull
  public final TextView chatTtsAction;

  @NonNull
  public final FrameLayout emojiAction;

  @NonNull
  public final FrameLayout emojiBackspace;

  @NonNull
  public final EmojiView emojiPanel;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final RelativeLayout highTips;

  /**
   * holdToTalkBar1 to holdToTalkBar4 are held separately so each bar can be reached on its own,
   * while holdToTalkBars is their container.
   */
  @NonNull
  public final View holdToTalkBar1;

  @NonNull
  public final View holdToTalkBar2;

  @NonNull
  public final View holdToTalkBar3;

  @NonNull
  public final View holdToTalkBar4;

  @NonNull
  public final LinearLayout holdToTalkBars;

  @NonNull
  public final LinearLayout holdToTalkContainer;

  @NonNull
  public final ImageView holdToTalkMic;

  @NonNull
  public final FrameLayout holdToTalkMicFrame;

  @NonNull
  public final View holdToTalkPulse;

  @NonNull
  public final TextView holdToTalkText;

  @NonNull
  public final LinearLayout inputLy;

  @NonNull
  public final FrameLayout inputPanelHost;

  @NonNull
  public final LinearLayout main;

  @NonNull
  public final TextView notice;

  @NonNull
  public final TextView replyContent;

  @NonNull
  public final LinearLayout replyLy;

  @NonNull
  public final HorizontalScrollView richMediaPreview;

  @NonNull
  public final LinearLayout richMediaPreviewItems;

  /**
   * Slot 0 of the mapped views, the InterceptLinearLayout at the top of the layout. It is not the
   * rootView field of the base class.
   */
  @NonNull
  public final InterceptLinearLayout root;

  @NonNull
  public final TextView tips;

  @NonNull
  public final LinearLayout voiceRecordCard;

  @NonNull
  public final ImageView voiceRecordIcon;

  @NonNull
  public final FrameLayout voiceRecordOverlay;

  @NonNull
  public final TextView voiceRecordRemain;

  @NonNull
  public final TextView voiceRecordTips;

  @NonNull
  public final RecordWaveView voiceRecordWave;

  @NonNull
  public final CheckBox voiceToggle;

  /**
   * Holds whatever was last passed to setChatVM. It is null until set, and getChatVM returns it
   * unchanged.
   */
  @Bindable
  protected ChatVM mChatVM;

  /**
   * The views must arrive in this parameter order, because the subclass fills each one from a
   * fixed slot of the mapped bindings array. _localFieldCount is the number of observable fields
   * the binding tracks, and it goes to the base class as is.
   */
  protected LayoutInputCoteBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView cancelReply, FrameLayout channelAddMedia, TailInputEditText chatInput,
      FrameLayout chatMoreOrSend, ImageView chatMoreOrSendIcon, TextView chatMoreOrSendLabel,
      TextView chatTtsAction, FrameLayout emojiAction, FrameLayout emojiBackspace,
      EmojiView emojiPanel, FrameLayout fragmentContainer, RelativeLayout highTips,
      View holdToTalkBar1, View holdToTalkBar2, View holdToTalkBar3, View holdToTalkBar4,
      LinearLayout holdToTalkBars, LinearLayout holdToTalkContainer, ImageView holdToTalkMic,
      FrameLayout holdToTalkMicFrame, View holdToTalkPulse, TextView holdToTalkText,
      LinearLayout inputLy, FrameLayout inputPanelHost, LinearLayout main, TextView notice,
      TextView replyContent, LinearLayout replyLy, HorizontalScrollView richMediaPreview,
      LinearLayout richMediaPreviewItems, InterceptLinearLayout root, TextView tips,
      LinearLayout voiceRecordCard, ImageView voiceRecordIcon, FrameLayout voiceRecordOverlay,
      TextView voiceRecordRemain, TextView voiceRecordTips, RecordWaveView voiceRecordWave,
      CheckBox voiceToggle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cancelReply = cancelReply;
    this.channelAddMedia = channelAddMedia;
    this.chatInput = chatInput;
    this.chatMoreOrSend = chatMoreOrSend;
    this.chatMoreOrSendIcon = chatMoreOrSendIcon;
    this.chatMoreOrSendLabel = chatMoreOrSendLabel;
    this.chatTtsAction = chatTtsAction;
    this.emojiAction = emojiAction;
    this.emojiBackspace = emojiBackspace;
    this.emojiPanel = emojiPanel;
    this.fragmentContainer = fragmentContainer;
    this.highTips = highTips;
    this.holdToTalkBar1 = holdToTalkBar1;
    this.holdToTalkBar2 = holdToTalkBar2;
    this.holdToTalkBar3 = holdToTalkBar3;
    this.holdToTalkBar4 = holdToTalkBar4;
    this.holdToTalkBars = holdToTalkBars;
    this.holdToTalkContainer = holdToTalkContainer;
    this.holdToTalkMic = holdToTalkMic;
    this.holdToTalkMicFrame = holdToTalkMicFrame;
    this.holdToTalkPulse = holdToTalkPulse;
    this.holdToTalkText = holdToTalkText;
    this.inputLy = inputLy;
    this.inputPanelHost = inputPanelHost;
    this.main = main;
    this.notice = notice;
    this.replyContent = replyContent;
    this.replyLy = replyLy;
    this.richMediaPreview = richMediaPreview;
    this.richMediaPreviewItems = richMediaPreviewItems;
    this.root = root;
    this.tips = tips;
    this.voiceRecordCard = voiceRecordCard;
    this.voiceRecordIcon = voiceRecordIcon;
    this.voiceRecordOverlay = voiceRecordOverlay;
    this.voiceRecordRemain = voiceRecordRemain;
    this.voiceRecordTips = voiceRecordTips;
    this.voiceRecordWave = voiceRecordWave;
    this.voiceToggle = voiceToggle;
  }

  /**
   * LayoutInputCoteBindingImpl stores the model, sets its dirty bit, notifies listeners and
   * requests a rebind. Passing null makes the next rebind clear the input text.
   */
  public abstract void setChatVM(@Nullable ChatVM chatVM);

  @Nullable
  public ChatVM getChatVM() {
    return mChatVM;
  }

  @NonNull
  public static LayoutInputCoteBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the returned root carries no layout params from a container.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static LayoutInputCoteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object bindingComponent) {
    // Uses a null root and false so the view comes back detached. inflateInternal inflates the
    // layout and builds the binding with the given component.
    return ViewDataBinding.<LayoutInputCoteBinding>inflateInternal(inflater, R.layout.layout_input_cote, null, false, bindingComponent);
  }

  @NonNull
  public static LayoutInputCoteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot true the new view is added to root; with false, root only supplies layout
    // params.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static LayoutInputCoteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    // All inflate paths end here or in the detached variant above, both going through
    // inflateInternal with this class's layout id.
    return ViewDataBinding.<LayoutInputCoteBinding>inflateInternal(inflater, R.layout.layout_input_cote, root, attachToRoot, bindingComponent);
  }

  public static LayoutInputCoteBinding bind(@NonNull View view) {
    // Binds a view that already exists, using the default component.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static LayoutInputCoteBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
    // The cast holds only when view comes from layout_input_cote; for another layout the base
    // lookup yields a different binding type.
    return (LayoutInputCoteBinding)bind(bindingComponent, view, R.layout.layout_input_cote);
  }
}
