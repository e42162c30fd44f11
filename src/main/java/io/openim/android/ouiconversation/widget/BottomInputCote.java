/*
 * Drives the chat screen's bottom composer: typing and sending text or quote messages, switching
 * between the keyboard, a "more" tool panel and an emoji panel, and recording hold-to-talk voice
 * messages. In group chats where canPublishChannel holds, the same button publishes posts instead:
 * picked media paths collect in pendingRichMediaPaths, and a publish dialog shares the composer's
 * draft text. Text changes flow through one watcher that refreshes the send button, the typing
 * state and the draft listener. The ChatVM supplies reply, typing, mute and membership state
 * through LiveData, so setChatVM must be called before anything that reads vm, and release when
 * the screen goes away.
 */
package io.openim.android.ouiconversation.widget;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LifecycleOwner;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.vanniktech.emoji.EmojiTheming;
import com.vanniktech.emoji.recent.NoRecentEmoji;

import io.openim.android.ouiconversation.R;
import io.openim.android.ouiconversation.databinding.DialogChannelPublishBinding;
import io.openim.android.ouiconversation.databinding.LayoutInputCoteBinding;
import io.openim.android.ouiconversation.ui.fragment.InputExpandFragment;
import io.openim.android.ouiconversation.vm.ChatVM;
import io.openim.android.ouicore.base.BaseActivity;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.utils.Common;
import io.openim.android.ouicore.utils.Constants;
import io.openim.android.ouicore.utils.HasPermissions;
import io.openim.android.ouicore.utils.L;
import io.openim.android.ouicore.utils.MediaFileUtil;
import io.openim.android.ouicore.widget.AppNotice;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.models.GroupInfo;
import io.openim.android.sdk.models.GroupMembersInfo;
import io.openim.android.sdk.models.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 底部键盘区
 */
public class BottomInputCote {
    private static final boolean TTS_ENTRY_ENABLED = false;
    /**
     * Clicks on send or publish that come within this many milliseconds of the last accepted one
     * are dropped; both paths share lastSendClickTime.
     */
    private static final long SEND_CLICK_INTERVAL_MS = 500;
    /**
     * Side padding of inputLy in text mode; voice mode sets it to zero and removes the field
     * background.
     */
    private static final int COMPOSE_HORIZONTAL_PADDING_DP = 10;
    /**
     * ARGB red for the cancel state of the recording button, overlay text, wave and bars.
     */
    private static final int COLOR_VOICE_RED = 0xFFFF381F;
    /**
     * Recording cap: updateVoiceRecordMeter stops and sends once this many whole seconds have
     * passed, and shows a countdown in the last ten.
     */
    private static final int MAX_RECORD_SECONDS = 60;
    /**
     * Delay between polls of the recorder amplitude by voiceMeterRunnable.
     */
    private static final long VOICE_METER_INTERVAL_MS = 80;

    /**
     * Which panel occupies inputPanelHost: MORE shows InputExpandFragment in fragmentContainer,
     * EMOJI shows emojiPanel with its backspace key, NONE hides the host.
     */
    private enum InputPanel {
        NONE, MORE, EMOJI
    }

    /**
     * Told when the recent-screenshot shortcut changes between shown and gone, and once with the
     * current state when it is registered.
     */
    public interface RecentScreenshotVisibilityListener {
        void onVisibilityChanged(boolean visible);
    }
    private Context context;
    public LayoutInputCoteBinding view;
    /**
     * True when chatMoreOrSend acts as send or publish; false makes a click open the MORE panel.
     * Only setSendButton writes it.
     */
    private boolean isSend;
    private ChatVM vm;
    /**
     * Created in initFragment but added to the fragment manager lazily, by
     * ensureInputExpandFragmentAttached, the first time the MORE panel or the publish dialog needs
     * it.
     */
    InputExpandFragment inputExpandFragment;
    /**
     * Looked up in the hosting Activity's own layout, not in the binding, so it can sit over the
     * message list; null when the context is not an Activity, and each use checks for that.
     */
    private final View recentScreenshotShortcut;
    private final ImageView recentScreenshotPreview;
    /**
     * Set by the fragment's recent-screenshot callback; the shortcut shows only while this is
     * non-null and the MORE panel is active.
     */
    private Uri recentScreenshotUri;
    /**
     * Set once by release and not cleared in this class; it makes release run only once and keeps
     * screenshot rendering and Glide callbacks off the views afterwards.
     */
    private boolean released;
    /**
     * Records a successful emojiPanel.setUp, so setup is done once and tearDown is only called
     * after it.
     */
    private boolean emojiPanelInitialized;
    /**
     * The panel the composer is showing or moving toward; it becomes NONE as soon as a hide
     * starts, while inputPanelHost stays visible until the fade ends.
     */
    private InputPanel activeInputPanel = InputPanel.NONE;
    private boolean isVoiceMode;
    private boolean isVoiceRecording;
    /**
     * True while the finger has been dragged more than cancelOffsetY above the touched
     * hold-to-talk view; releasing then discards the recording.
     */
    private boolean cancelVoiceRecording;
    private MediaRecorder mediaRecorder;
    private String voiceRecordPath;
    /**
     * Wall-clock time when the recorder started, used for the fallback duration and the countdown.
     */
    private long voiceRecordStartTime;
    /**
     * Meter level from 0 to 100; voiceRecordWave reads it through its amplitude listener on each
     * draw.
     */
    private int voiceRecordAmplitudeLevel;
    /**
     * Running smoothed amplitude between 0 and 1 from which the level above is rounded.
     */
    private float voiceRecordSmoothedAmplitude;
    /**
     * The overlay state last asked for; the hide animation's end action checks it so a show
     * requested during the fade is not undone.
     */
    private boolean voiceRecordOverlayVisible;
    private DraftEventListener draftEventListener;
    /**
     * Run when a panel opens from the NONE state, so the host can anchor its message list before
     * the panel takes space.
     */
    private Runnable morePanelOpeningListener;
    /**
     * Run after a panel that fired the opening listener has fully hidden; the pending flag below
     * pairs the two calls.
     */
    private Runnable inputPanelClosedListener;
    /**
     * Run by a long press on send, only in single chats.
     */
    private Runnable scheduleAction;
    private Runnable textInputRequestedListener;
    private RecentScreenshotVisibilityListener recentScreenshotVisibilityListener;
    /**
     * Set when the opening listener fires; finishHidingInputPanel clears it and runs the closed
     * listener once.
     */
    private boolean viewportAnchorPendingForInputPanel;
    /**
     * Bumped by every setInputPanel call; a hide animation carries the number it started with and
     * does nothing on end if a newer transition began.
     */
    private int inputPanelTransitionGeneration;
    private final HasPermissions hasRecordPermission;
    /**
     * Drag distance, 60dp converted to pixels, above the touched view that switches a recording
     * into the cancel state.
     */
    private final int cancelOffsetY;
    /**
     * Starting slide offset in pixels for the recording overlay card; the hide slides it half this
     * far.
     */
    private final int voiceRecordOverlayOffsetY;
    private AnimatorSet holdToTalkAnimator;
    /**
     * Media file paths waiting to be published: at most 9, no empty or repeated entries, filled
     * only when canPublishChannel holds, and emptied by reset.
     */
    private final List<String> pendingRichMediaPaths = new ArrayList<>();
    /**
     * True from handing pending media to sendRichMediaMessage until its success or failure
     * callback; it blocks new sends, removals and the add-media button.
     */
    private boolean richMediaSendInFlight;
    /**
     * The publish dialog now open, or null; the dismiss listener and releaseChannelPublishDialog
     * clear it together with the binding.
     */
    private Dialog channelPublishDialog;
    private DialogChannelPublishBinding channelPublishBinding;
    /**
     * True while a dialog publish is under way; the dialog cannot be cancelled and its buttons are
     * disabled meanwhile.
     */
    private boolean channelPublishInFlight;

    private long lastSendClickTime;// 记录最后一次点击发送按钮的时间
    /**
     * initView runs first, so setSendButton already sees vm as null and takes the plain-chat
     * branch; setChatVM later redraws the button for the real chat.
     */
    public BottomInputCote(Context context, LayoutInputCoteBinding view) {
        this.context = context;
        this.view = view;
        Activity activity = context instanceof Activity ? (Activity) context : null;
        recentScreenshotShortcut = activity == null ? null : activity.findViewById(R.id.recentScreenshotShortcut);
        recentScreenshotPreview = activity == null ? null : (ImageView) activity.findViewById(R.id.recentScreenshotPreview);
        hasRecordPermission = new HasPermissions(context, Manifest.permission.RECORD_AUDIO);
        cancelOffsetY = Common.dp2px(60);
        voiceRecordOverlayOffsetY = Common.dp2px(12);
        initView(view);
        // The send/more listener is also kept in the chatMoreOrSendClick field as it is installed.
        view.chatMoreOrSend.setOnClickListener(chatMoreOrSendClick=v -> {
            // In the "+" state the button stops the typing signal, drops focus, hides the keyboard
            // and toggles the MORE panel instead of sending.
            if (!isSend) {
                updateTypingState(false);
                // more
                clearFocus();
                Common.hideKeyboard(BaseApp.inst(), v);
                toggleInputPanel(InputPanel.MORE);
                return;
            }
            // Example: accepted clicks at 1000 ms; a click at 1300 ms is dropped since 300 < 500,
            // and one at 1600 ms is accepted.
            long now = System.currentTimeMillis();
            if (now - lastSendClickTime < SEND_CLICK_INTERVAL_MS) {
                return;
            }
            lastSendClickTime = now;
            // One-element array so the callbacks below can capture the text, which is read here
            // before reset clears the field.
            final String[] sent = {view.chatInput.getText() == null ? "" : view.chatInput.getText().toString()};

            // Pending media take priority and the typed text becomes their caption; nothing
            // happens while a media send runs or if the fragment is missing.
            if (!pendingRichMediaPaths.isEmpty()) {
                if (richMediaSendInFlight || inputExpandFragment == null) {
                    return;
                }
                richMediaSendInFlight = true;
                updateComposerSendState();
                // Copy so that changes to the pending list do not reach the send already under
                // way.
                ArrayList<String> mediaPaths = new ArrayList<>(pendingRichMediaPaths);
                // Success clears the whole composer through reset; failure only lifts the
                // in-flight flag and redraws the button, keeping text and media for a retry.
                inputExpandFragment.sendRichMediaMessage(mediaPaths, sent[0], () -> {
                    richMediaSendInFlight = false;
                    reset();
                }, () -> {
                    richMediaSendInFlight = false;
                    updateComposerSendState();
                });
                return;
            }

            Message msg;
            // A reply target held in the view model turns the text into a quote message.
            if (null == vm.replyMessage.val()) {
                // text
                msg = OpenIMClient.getInstance().messageManager.createTextMessage(sent[0]);
            } else {
                // reply
                msg = OpenIMClient.getInstance().messageManager.createQuoteMessage(sent[0], vm.replyMessage.val());
            }
            // The composer is cleared right after handing the message to the view model, without
            // waiting for the result; the failure callback passes back the sent text so the draft
            // listener can put it back.
            if (null != msg) {
                if (draftEventListener != null) {
                    draftEventListener.onSendStarted(sent[0]);
                }
                vm.sendMsg(msg, success -> {
                    if (draftEventListener != null) {
                        draftEventListener.onSendSucceeded();
                    }
                }, error -> {
                    if (draftEventListener != null) {
                        draftEventListener.onSendFailed(sent[0]);
                    }
                });
                reset();
            }
        });
        // Returning false when scheduling is unavailable leaves the long press unconsumed.
        view.chatMoreOrSend.setOnLongClickListener(v -> {
            if (scheduleAction == null || vm == null || !vm.isSingleChat) {
                return false;
            }
            scheduleAction.run();
            return true;
        });
        // The add-media button opens the MORE panel like "+", but only for publishers and not
        // while a media send is under way.
        view.channelAddMedia.setOnClickListener(v -> {
            if (!canPublishChannel() || richMediaSendInFlight) {
                return;
            }
            updateTypingState(false);
            clearFocus();
            Common.hideKeyboard(BaseApp.inst(), v);
            toggleInputPanel(InputPanel.MORE);
        });
        // The text-to-speech entry stays hidden and unbound; setVoiceMode hides it again on every
        // switch.
        view.chatTtsAction.setVisibility(View.GONE);
        view.chatTtsAction.setOnClickListener(null);
        initEmojiInput();
        view.chatInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                notifyTextInputRequested();
            }
        });
        // On touch down any open panel is closed; if one was showing, the keyboard is raised after
        // 150 ms so it appears after the panel has started to hide. Returning false lets the field
        // still handle the touch itself.
        view.chatInput.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                boolean panelWasVisible = isInputPanelVisible();
                setInputPanel(InputPanel.NONE, true);
                notifyTextInputRequested();
                if (panelWasVisible) {
                    view.chatInput.postDelayed(this::showTextKeyboard, 150);
                }
            }
            return false;
        });
        // Clearing the reply target makes the replyMessage observer hide the reply bar.
        view.cancelReply.setOnClickListener(v->{
            vm.replyMessage.setValue(null);
        });

        view.chatInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
               try {
                   // The typing signal is only kept in single chats; any exception inside this
                   // block is ignored.
                   if(!vm.isSingleChat)return;
                   String text = null == s ? "" : s.toString();
                   // Empty or blank text ends typing at once and cancels the delayed finish.
                   if (TextUtils.isEmpty(text) || Common.isBlank(text)) {
                       updateTypingState(false);
                       Common.UIHandler.removeCallbacks(vm.finishInputting);
                       return;
                   }
                   // Each non-blank change marks typing and pushes vm.finishInputting back to 1 s
                   // after the last keystroke: keystrokes at 0 and 700 ms make it run at about
                   // 1700 ms.
                   updateTypingState(true);
                   Common.UIHandler.removeCallbacks(vm.finishInputting);
                   Common.UIHandler.postDelayed(vm.finishInputting, 1000);
               }catch (Exception ignored){}
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs in every chat type, including after programmatic setText calls from reset,
                // restoreDraft and the publish dialog.
                String text = s.toString();
                updateComposerSendState();
                updateChatInputAlignment();
                if (draftEventListener != null) {
                    draftEventListener.onDraftChanged(text);
                }
            }
        });
        // Editor actions are never consumed, so the IME's default handling applies.
        view.chatInput.setOnEditorActionListener((v, actionId, event) ->
                false);
    }

    private View.OnClickListener chatMoreOrSendClick;
    /**
     * Configures the field as multiline text wrapping to at most 6 lines, with no enter action so
     * Enter inserts a line break, then wires the voice controls and draws the idle send button.
     */
    private void initView(LayoutInputCoteBinding view) {
        // The root starts with interception off; editMute turns it on while the chat is muted.
        view.root.setIntercept(false);
        initFragment();
        view.chatInput.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        view.chatInput.setSingleLine(false);
        view.chatInput.setMaxLines(6);
        view.chatInput.setHorizontallyScrolling(false);
        view.chatInput.setVerticalScrollBarEnabled(true);
        view.chatInput.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        bindVoiceToggleListener();
        // One listener on the container and each of its children, so a press anywhere on the
        // button goes through onHoldToTalkTouch whichever view receives it.
        View.OnTouchListener voiceTouchListener = this::onHoldToTalkTouch;
        view.holdToTalkContainer.setOnTouchListener(voiceTouchListener);
        view.holdToTalkMicFrame.setOnTouchListener(voiceTouchListener);
        view.holdToTalkText.setOnTouchListener(voiceTouchListener);
        view.holdToTalkBars.setOnTouchListener(voiceTouchListener);
        // The wave view pulls the current level through this supplier instead of being pushed
        // values.
        view.voiceRecordWave.setAmpListener(() -> voiceRecordAmplitudeLevel);
        view.voiceRecordWave.setIdleAnimationEnabled(false);
        view.voiceRecordWave.setWaveColor(voiceBarColor());
        updateVoiceHoldState();
        setSendButton(false);
    }

    private void updateChatInputAlignment() {
        // Posted so the line count reflects the layout after the edit: more than one line pins
        // text to the top, otherwise it is centred vertically.
        view.chatInput.post(() -> {
            boolean multiline = view.chatInput.getLineCount() > 1;
            int gravity = Gravity.START | (multiline ? Gravity.TOP : Gravity.CENTER_VERTICAL);
            if (view.chatInput.getGravity() != gravity) {
                view.chatInput.setGravity(gravity);
            }
        });
    }

    /**
     * Tries emoji setup at once; a click does nothing while the button is hidden (group chats) or
     * while setup keeps failing, and otherwise leaves voice mode, hides the keyboard and toggles
     * the emoji panel.
     */
    private void initEmojiInput() {
        ensureEmojiPanelInitialized();
        view.emojiAction.setOnClickListener(v -> {
            if (view.emojiAction.getVisibility() != View.VISIBLE || !ensureEmojiPanelInitialized()) {
                return;
            }
            setVoiceMode(false);
            notifyTextInputRequested();
            Common.hideKeyboard(BaseApp.inst(), view.chatInput);
            toggleInputPanel(InputPanel.EMOJI);
        });
    }

    /**
     * Safe to call repeatedly; a RuntimeException from setup is logged and false returned, so a
     * later call (emoji click or resume) tries again.
     */
    private boolean ensureEmojiPanelInitialized() {
        if (emojiPanelInitialized) {
            return true;
        }
        try {
            View rootView = view.getRoot();
            view.emojiPanel.setUp(rootView, null,
                    null, view.chatInput,
                    EmojiTheming.Companion.from(context), NoRecentEmoji.INSTANCE);
            // The emoji library's category tab and divider are hidden when found, leaving only the
            // emoji grid.
            View emojiTab = view.emojiPanel.findViewById(com.vanniktech.emoji.R.id.emojiViewTab);
            View emojiDivider = view.emojiPanel.findViewById(com.vanniktech.emoji.R.id.emojiViewDivider);
            if (emojiTab != null) {
                emojiTab.setVisibility(View.GONE);
            }
            if (emojiDivider != null) {
                emojiDivider.setVisibility(View.GONE);
            }
            view.emojiBackspace.setOnClickListener(v -> deleteBeforeCursor());
            emojiPanelInitialized = true;
        } catch (RuntimeException e) {
            L.e("Emoji panel setup failed: " + e.getMessage());
        }
        return emojiPanelInitialized;
    }

    /**
     * Deletes through a simulated DEL key press and release, so the field's normal key handling
     * does the removal instead of the text being edited directly.
     */
    private void deleteBeforeCursor() {
        view.chatInput.requestFocus();
        view.chatInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        view.chatInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
    }

    private void toggleInputPanel(InputPanel panel) {
        // Asking for the panel that is really on screen closes it; anything else opens the
        // requested panel.
        InputPanel targetPanel = isPanelActuallyVisible(panel) ? InputPanel.NONE : panel;
        // The opening listener fires only when coming from NONE, so switching straight from MORE
        // to EMOJI does not fire it again.
        if (targetPanel != InputPanel.NONE && activeInputPanel == InputPanel.NONE &&
                morePanelOpeningListener != null) {
            morePanelOpeningListener.run();
            viewportAnchorPendingForInputPanel = true;
        }
        setInputPanel(targetPanel, true);
    }

    /**
     * Needs both the tracked panel and the views to be visible, so a panel that is fading out
     * after a close counts as not visible.
     */
    private boolean isPanelActuallyVisible(InputPanel panel) {
        if (panel == InputPanel.NONE || activeInputPanel != panel ||
                view.inputPanelHost.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (panel == InputPanel.EMOJI) {
            return view.emojiPanel.getVisibility() == View.VISIBLE;
        }
        return view.fragmentContainer.getVisibility() == View.VISIBLE;
    }

    private void setInputPanel(InputPanel panel, boolean animate) {
        // The MORE panel cannot open without its fragment attached; the call then changes nothing.
        if (panel == InputPanel.MORE && !ensureInputExpandFragmentAttached()) {
            return;
        }
        // Leaving MORE while a screenshot is offered tells the fragment to drop the suggestion.
        if (activeInputPanel == InputPanel.MORE && panel != InputPanel.MORE &&
                recentScreenshotUri != null && inputExpandFragment != null) {
            inputExpandFragment.dismissRecentScreenshotShortcut();
        }
        // Example: a hide starts with number 4; opening again before it ends makes this 5, and the
        // pending end action for 4 then returns without hiding anything.
        int transitionGeneration = ++inputPanelTransitionGeneration;
        // Clears any pending end action and listener and stops the running animation, so an
        // earlier transition cannot finish on top of this one.
        view.inputPanelHost.animate().withEndAction(null).setListener(null);
        view.inputPanelHost.animate().cancel();
        if (panel == InputPanel.NONE) {
            activeInputPanel = InputPanel.NONE;
            renderRecentScreenshotShortcut();
            // The animated hide fades out while sliding 12dp down over 120 ms; a hidden host or
            // animate=false finishes at once.
            if (animate && view.inputPanelHost.getVisibility() == View.VISIBLE) {
                view.inputPanelHost.animate().alpha(0f)
                        .translationY(Common.dp2px(12))
                        .setDuration(120)
                        .withEndAction(() -> finishHidingInputPanel(transitionGeneration))
                        .start();
            } else {
                finishHidingInputPanel(transitionGeneration);
            }
            return;
        }
        // A host that was hidden slides up from 16dp over 180 ms; switching between panels slides
        // only from 5dp over 120 ms.
        boolean hostWasHidden = view.inputPanelHost.getVisibility() != View.VISIBLE;
        activeInputPanel = panel;
        renderRecentScreenshotShortcut();
        View root = view.getRoot();
        // The composer's parent and the host are raised in drawing order so the panel draws above
        // sibling views.
        View parent = (View) root.getParent();
        if (parent != null) {
            parent.bringToFront();
        }
        view.inputPanelHost.bringToFront();
        view.fragmentContainer.setVisibility(panel == InputPanel.MORE ? View.VISIBLE : View.GONE);
        view.emojiPanel.setVisibility(panel == InputPanel.EMOJI ? View.VISIBLE : View.GONE);
        view.emojiBackspace.setVisibility(panel == InputPanel.EMOJI ? View.VISIBLE : View.GONE);
        showInputExpandFragment(panel == InputPanel.MORE);
        view.inputPanelHost.setVisibility(View.VISIBLE);
        // Alpha is reset because a cancelled hide may have left the host partly faded.
        view.inputPanelHost.setAlpha(1f);
        view.inputPanelHost.setTranslationY(Common.dp2px(hostWasHidden ? 16 : 5));
        view.inputPanelHost.animate().translationY(0f)
                .setDuration(hostWasHidden ? 180 : 120)
                .start();
    }

    /**
     * Returns without change if a newer transition started or a panel was reopened; otherwise
     * hides everything and resets alpha and offset for the next show.
     */
    private void finishHidingInputPanel(int transitionGeneration) {
        if (transitionGeneration != inputPanelTransitionGeneration ||
                activeInputPanel != InputPanel.NONE) {
            return;
        }
        view.inputPanelHost.setVisibility(View.GONE);
        view.inputPanelHost.setAlpha(1f);
        view.inputPanelHost.setTranslationY(0f);
        view.fragmentContainer.setVisibility(View.GONE);
        view.emojiPanel.setVisibility(View.GONE);
        view.emojiBackspace.setVisibility(View.GONE);
        showInputExpandFragment(false);
        // The closed listener runs only once per opening that fired the opening listener.
        if (viewportAnchorPendingForInputPanel) {
            viewportAnchorPendingForInputPanel = false;
            if (inputPanelClosedListener != null) {
                inputPanelClosedListener.run();
            }
        }
    }

    /**
     * Focuses the field and asks the input method to show the keyboard.
     */
    private void showTextKeyboard() {
        view.chatInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm) {
            imm.showSoftInput(view.chatInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }
    /**
     * The fragment is configured here but not added; its close request hides the panel without
     * animation, selected media go to acceptChannelRichMedia, and screenshot updates redraw the
     * shortcut.
     */
    private void initFragment() {
        inputExpandFragment = new InputExpandFragment();
        inputExpandFragment.setPage(1);
        inputExpandFragment.setToolPanelCloseListener(() -> setInputPanel(InputPanel.NONE, false));
        inputExpandFragment.setMediaSelectionListener(this::acceptChannelRichMedia);
        inputExpandFragment.setRecentScreenshotListener(uri -> {
            recentScreenshotUri = uri;
            renderRecentScreenshotShortcut();
        });
        if (recentScreenshotShortcut == null) {
            return;
        }
        // Tapping the shortcut sends the offered screenshot through the fragment.
        recentScreenshotShortcut.setOnClickListener(v -> {
            if (inputExpandFragment != null && recentScreenshotUri != null) {
                inputExpandFragment.sendRecentScreenshot();
            }
        });
    }

    private void renderRecentScreenshotShortcut() {
        // Skipped after release or when the shortcut views are missing from the Activity.
        if (released || recentScreenshotShortcut == null || recentScreenshotPreview == null) {
            return;
        }
        boolean visible = activeInputPanel == InputPanel.MORE && recentScreenshotUri != null;
        // The change is measured before setting visibility so the listener only hears real
        // transitions.
        boolean changed = recentScreenshotShortcut.getVisibility() != (visible ? View.VISIBLE : View.GONE);
        recentScreenshotShortcut.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (changed && recentScreenshotVisibilityListener != null) {
            recentScreenshotVisibilityListener.onVisibilityChanged(visible);
        }
        // Loads are tied to the application context, so they are not bound to the Activity's
        // lifecycle.
        Context appContext = context.getApplicationContext();
        if (!visible) {
            Glide.with(appContext).clear(recentScreenshotPreview);
            return;
        }
        Glide.with(appContext).load(recentScreenshotUri).dontTransform()
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                                boolean isFirstResource) {
                        // Returning false lets Glide apply its normal failure handling to the
                        // target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                   DataSource dataSource, boolean isFirstResource) {
                        // The resize is skipped if the load completes after release.
                        if (!released) {
                            resizeRecentScreenshotShortcut(resource);
                        }
                        return false;
                    }
                })
                .into(recentScreenshotPreview);
    }

    /**
     * 按截图比例缩放快捷入口，限制在 124dp x 164dp 内
     */
    private void resizeRecentScreenshotShortcut(Drawable drawable) {
        // Fits the shortcut to the image's aspect ratio within 124dp by 164dp, scaling small
        // images up as well. Example at a density of 1: a 1080×2400 image gives scale
        // min(124/1080, 164/2400) ≈ 0.0683, so 74×164.
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // Drawables without an intrinsic size leave the shortcut's size unchanged.
        if (width <= 0 || height <= 0) {
            return;
        }
        int maxWidth = Common.dp2px(124);
        int maxHeight = Common.dp2px(164);
        float scale = Math.min(maxWidth / (float) width, maxHeight / (float) height);
        // At least one pixel on each side, and layout params are only reassigned when the size
        // differs, avoiding extra layout passes.
        int targetWidth = Math.max(1, Math.round(width * scale));
        int targetHeight = Math.max(1, Math.round(height * scale));
        ViewGroup.LayoutParams params = recentScreenshotShortcut.getLayoutParams();
        if (params.width != targetWidth || params.height != targetHeight) {
            params.width = targetWidth;
            params.height = targetHeight;
            recentScreenshotShortcut.setLayoutParams(params);
        }
    }

    private void setSendButton(boolean isSend) {
        // Publishers see a fixed "publish" label that is enabled only when there is something to
        // send, with the add-media button shown outside voice mode and dimmed during a media send.
        if (canPublishChannel()) {
            view.channelAddMedia.setVisibility(isVoiceMode ? View.GONE : View.VISIBLE);
            view.channelAddMedia.setEnabled(!richMediaSendInFlight && !isVoiceMode);
            view.channelAddMedia.setAlpha(richMediaSendInFlight || isVoiceMode ? 0.45f : 1f);
            ((View) view.chatMoreOrSendIcon.getParent()).setVisibility(View.GONE);
            view.chatMoreOrSendLabel.setVisibility(View.VISIBLE);
            view.chatMoreOrSendLabel.setText(io.openim.android.ouicore.R.string.channel_publish);
            view.chatMoreOrSend.setEnabled(isSend);
            view.chatMoreOrSend.setAlpha(isSend ? 1f : 0.45f);
            this.isSend = isSend;
            return;
        }

        // Ordinary chats hide add-media and keep the button enabled, switching between the "+"
        // icon and the send label.
        view.channelAddMedia.setVisibility(View.GONE);
        view.channelAddMedia.setEnabled(false);
        view.chatMoreOrSend.setEnabled(true);
        view.chatMoreOrSend.setAlpha(1f);
        view.chatMoreOrSendLabel.setText(io.openim.android.ouicore.R.string.send);
        // The "+" icon hides with its word (their parent).
        ((View) view.chatMoreOrSendIcon.getParent()).setVisibility(isSend ? View.GONE : View.VISIBLE);
        view.chatMoreOrSendLabel.setVisibility(isSend ? View.VISIBLE : View.GONE);
        this.isSend = isSend;
    }

    /**
     * Builds the publish dialog for publishers; the fragment must be attached because the dialog's
     * add-media button opens its picker, and a failed attach shows the send-failed notice.
     */
    public void openChannelPublisher() {
        if (!canPublishChannel() || channelPublishInFlight) {
            return;
        }
        if (!ensureInputExpandFragmentAttached()) {
            AppNotice.makeText(context, io.openim.android.ouicore.R.string.send_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // Any earlier dialog is dismissed without its listener so it cannot clear the fields set
        // for the new one.
        releaseChannelPublishDialog();
        DialogChannelPublishBinding binding = DialogChannelPublishBinding.inflate(LayoutInflater.from(context));
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(binding.getRoot());
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        channelPublishDialog = dialog;
        channelPublishBinding = binding;

        // The dialog starts from the composer's draft, cursor at the end.
        String initialText = getInputText();
        binding.channelPublishInput.setText(initialText);
        binding.channelPublishInput.setSelection(initialText.length());
        binding.channelPublishInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s == null ? "" : s.toString();
                // Edits in the dialog are copied into the composer field so both share one draft;
                // the equality check skips rewriting identical text. Each copy also runs the
                // composer watcher, updating the draft listener and send button.
                if (!TextUtils.equals(text, getInputText())) {
                    view.chatInput.setText(text);
                    view.chatInput.setSelection(text.length());
                }
                updateChannelPublishActionState();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        binding.channelPublishAddMedia.setOnClickListener(v -> {
            // At most 9 media items; the picker is not opened while publishing.
            if (channelPublishInFlight || pendingRichMediaPaths.size() >= 9) {
                return;
            }
            Common.hideKeyboard(BaseApp.inst(), binding.channelPublishInput);
            inputExpandFragment.openMediaPicker();
        });
        // Cancel is ignored while publishing; the dialog is also made uncancellable then.
        binding.channelPublishCancel.setOnClickListener(v -> {
            if (!channelPublishInFlight) {
                dialog.dismiss();
            }
        });
        binding.channelPublishSubmit.setOnClickListener(v -> publishChannelDialogDraft());
        // The identity check keeps a late dismissal of an older dialog from clearing a newer one's
        // state.
        dialog.setOnDismissListener(d -> {
            if (channelPublishDialog == dialog) {
                channelPublishDialog = null;
                channelPublishBinding = null;
                channelPublishInFlight = false;
            }
        });

        renderChannelPublishPreview();
        updateChannelPublishActionState();
        dialog.show();
        // Window attributes are applied after show: full width with 18dp side padding on the
        // decor, a 0.42 dim behind, and resize when the keyboard opens.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.dimAmount = 0.42f;
            window.setAttributes(params);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            window.getDecorView().setPadding(Common.dp2px(18), 0, Common.dp2px(18), 0);
        }
    }

    /**
     * Publishes the dialog's text and pending media. Returns early without a binding, while
     * publishing, for non-publishers, when both text is blank and no media exist, or inside the
     * shared send interval.
     */
    private void publishChannelDialogDraft() {
        DialogChannelPublishBinding binding = channelPublishBinding;
        if (binding == null || channelPublishInFlight || !canPublishChannel()) {
            return;
        }
        String sent = binding.channelPublishInput.getText() == null ? "" :
                binding.channelPublishInput.getText().toString();
        boolean hasText = !TextUtils.isEmpty(sent) && !Common.isBlank(sent);
        boolean hasMedia = !pendingRichMediaPaths.isEmpty();
        if (!hasText && !hasMedia) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastSendClickTime < SEND_CLICK_INTERVAL_MS) {
            return;
        }
        lastSendClickTime = now;
        setChannelPublishInFlight(true);

        // With media, the text goes along as the caption of a rich media message.
        if (hasMedia) {
            richMediaSendInFlight = true;
            ArrayList<String> mediaPaths = new ArrayList<>(pendingRichMediaPaths);
            // Both results are posted to Common.UIHandler, so dialog and composer updates run on
            // the handler's thread.
            inputExpandFragment.sendRichMediaMessage(mediaPaths, sent,
                    () -> Common.UIHandler.post(this::finishChannelPublishSuccess),
                    () -> Common.UIHandler.post(this::finishChannelPublishFailure));
            return;
        }

        // Text-only posts become a plain text message; a null message counts as a failure.
        Message msg = OpenIMClient.getInstance().messageManager.createTextMessage(sent);
        if (null == msg) {
            finishChannelPublishFailure();
            return;
        }
        vm.sendMsg(msg, success -> Common.UIHandler.post(this::finishChannelPublishSuccess),
                error -> Common.UIHandler.post(this::finishChannelPublishFailure));
    }

    /**
     * Also locks back-press and outside-tap cancellation while publishing, then redraws the dialog
     * buttons.
     */
    private void setChannelPublishInFlight(boolean inFlight) {
        channelPublishInFlight = inFlight;
        Dialog dialog = channelPublishDialog;
        if (dialog != null) {
            dialog.setCancelable(!inFlight);
            dialog.setCanceledOnTouchOutside(!inFlight);
        }
        updateChannelPublishActionState();
    }

    /**
     * Clears both flags, empties the composer and pending media through reset, closes the dialog
     * (whose dismiss listener clears its fields) and shows the success notice.
     */
    private void finishChannelPublishSuccess() {
        richMediaSendInFlight = false;
        channelPublishInFlight = false;
        reset();
        Dialog dialog = channelPublishDialog;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        AppNotice.makeText(context, io.openim.android.ouicore.R.string.push_succ, Toast.LENGTH_SHORT).show();
    }

    /**
     * The dialog stays open with its text and media so the user can retry; buttons are re-enabled.
     */
    private void finishChannelPublishFailure() {
        richMediaSendInFlight = false;
        setChannelPublishInFlight(false);
        updateComposerSendState();
        AppNotice.makeText(context, io.openim.android.ouicore.R.string.send_failed, Toast.LENGTH_SHORT).show();
    }

    /**
     * Submit needs non-blank text or at least one media item and no publish under way; add-media
     * stays enabled below 9 items. Example: 9 items pending gives add-media disabled at 0.45
     * alpha.
     */
    private void updateChannelPublishActionState() {
        DialogChannelPublishBinding binding = channelPublishBinding;
        if (binding == null) {
            return;
        }
        String content = binding.channelPublishInput.getText() == null ? "" :
                binding.channelPublishInput.getText().toString();
        boolean hasText = !TextUtils.isEmpty(content) && !Common.isBlank(content);
        boolean canSubmit = (hasText || !pendingRichMediaPaths.isEmpty()) && !channelPublishInFlight;
        binding.channelPublishSubmit.setEnabled(canSubmit);
        binding.channelPublishSubmit.setAlpha(canSubmit ? 1f : 0.45f);
        binding.channelPublishSubmit.setText(channelPublishInFlight ?
                io.openim.android.ouicore.R.string.channel_publishing
                : io.openim.android.ouicore.R.string.channel_publish);
        boolean canAddMedia = !channelPublishInFlight && pendingRichMediaPaths.size() < 9;
        binding.channelPublishAddMedia.setEnabled(canAddMedia);
        binding.channelPublishAddMedia.setAlpha(canAddMedia ? 1f : 0.45f);
        binding.channelPublishCancel.setEnabled(!channelPublishInFlight);
        binding.channelPublishCancel.setAlpha(channelPublishInFlight ? 0.45f : 1f);
    }

    /**
     * Rebuilds the dialog's preview row with 60dp thumbnails, hiding it when nothing is pending.
     */
    private void renderChannelPublishPreview() {
        DialogChannelPublishBinding binding = channelPublishBinding;
        if (binding == null) {
            return;
        }
        binding.channelPublishPreviewItems.removeAllViews();
        binding.channelPublishPreview.setVisibility(pendingRichMediaPaths.isEmpty() ?
                View.GONE : View.VISIBLE);
        for (int i = 0; i < pendingRichMediaPaths.size(); i++) {
            binding.channelPublishPreviewItems.addView(createRichMediaPreviewItem(
                    pendingRichMediaPaths.get(i), i, 60));
        }
    }

    /**
     * Fields are cleared before dismissing, and the dismiss listener is removed so it does not run
     * for this dialog.
     */
    private void releaseChannelPublishDialog() {
        Dialog dialog = channelPublishDialog;
        channelPublishDialog = null;
        channelPublishBinding = null;
        channelPublishInFlight = false;
        if (dialog != null && dialog.isShowing()) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
    }

    /**
     * Clears the whole composer state: typing signal, view-model input, text, reply target and
     * pending media, then redraws both preview rows. Clearing the text also runs the watcher, so
     * the draft listener receives an empty draft.
     */
    private void reset() {
        updateTypingState(false);
        Common.UIHandler.removeCallbacks(vm.finishInputting);
        vm.inputMsg.setValue("");
        view.chatInput.setText("");
        vm.replyMessage.setValue(null);
        pendingRichMediaPaths.clear();
        renderPendingRichMedia();
        renderChannelPublishPreview();
        updateChannelPublishActionState();
    }

    /**
     * Writes only when the value differs from the LiveData's current value, so observers do not
     * see repeats; a null current value is always overwritten.
     */
    private void updateTypingState(boolean isInputting) {
        if (vm == null || Boolean.valueOf(isInputting).equals(vm.mTypingState.getValue())) {
            return;
        }
        vm.mTypingState.setValue(isInputting);
    }

    /**
     * Returns false for non-publishers and for null or empty lists; otherwise it adds up to the
     * 9-item cap, skipping empty and duplicate paths, and still returns true when nothing fit.
     * Example: 8 pending and 3 new paths adds only the first new one.
     */
    private boolean acceptChannelRichMedia(List<String> paths) {
        if (!canPublishChannel() || paths == null || paths.isEmpty()) {
            return false;
        }
        for (String path : paths) {
            if (!TextUtils.isEmpty(path) && pendingRichMediaPaths.size() < 9
                    && !pendingRichMediaPaths.contains(path)) {
                pendingRichMediaPaths.add(path);
            }
        }
        setVoiceMode(false);
        renderPendingRichMedia();
        renderChannelPublishPreview();
        updateComposerSendState();
        updateChannelPublishActionState();
        // Focus goes to the dialog's field when the dialog is open, otherwise to the composer.
        if (channelPublishBinding != null) {
            channelPublishBinding.channelPublishInput.requestFocus();
        } else {
            view.chatInput.requestFocus();
        }
        return true;
    }

    /**
     * 群聊中非普通成员可发布
     */
    private boolean canPublishChannel() {
        // False until setChatVM runs and both group and member info have loaded.
        return vm != null && !vm.isSingleChat && vm.groupInfo.val() != null
                && vm.memberInfo.val() != null && vm.memberInfo.val().getRoleLevel() != 20;
    }

    /**
     * Rebuilds the composer's preview row with 64dp thumbnails after each change to the pending
     * list.
     */
    private void renderPendingRichMedia() {
        view.richMediaPreviewItems.removeAllViews();
        view.richMediaPreview.setVisibility(pendingRichMediaPaths.isEmpty() ? View.GONE : View.VISIBLE);
        for (int i = 0; i < pendingRichMediaPaths.size(); i++) {
            view.richMediaPreviewItems.addView(createRichMediaPreviewItem(
                    pendingRichMediaPaths.get(i), i, 64));
        }
    }

    /**
     * Builds a square thumbnail of sizeDp with an 8dp end margin for a LinearLayout row, a play
     * mark for video paths and a remove badge in the top-end corner.
     */
    private FrameLayout createRichMediaPreviewItem(String path, int index, int sizeDp) {
        FrameLayout container = new FrameLayout(context);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                Common.dp2px(sizeDp), Common.dp2px(sizeDp));
        containerParams.setMarginEnd(Common.dp2px(8));
        container.setLayoutParams(containerParams);

        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable imageBackground = new GradientDrawable();
        imageBackground.setColor(ContextCompat.getColor(context, io.openim.android.ouicore.R.color.surface_muted));
        imageBackground.setCornerRadius(Common.dp2px(12));
        image.setBackground(imageBackground);
        // Clipping to the rounded background's outline gives the image rounded corners.
        image.setClipToOutline(true);
        container.addView(image, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Glide.with(context).load(path).centerCrop().into(image);

        if (MediaFileUtil.isVideoType(path)) {
            TextView playMark = new TextView(context);
            playMark.setText("\u25b6");
            playMark.setTextColor(Color.WHITE);
            playMark.setTextSize(18);
            playMark.setGravity(Gravity.CENTER);
            container.addView(playMark, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        TextView remove = new TextView(context);
        remove.setText("\u00d7");
        remove.setTextColor(Color.WHITE);
        remove.setTextSize(16);
        remove.setGravity(Gravity.CENTER);
        GradientDrawable removeBackground = new GradientDrawable();
        removeBackground.setColor(0xCC111827);
        removeBackground.setShape(GradientDrawable.OVAL);
        remove.setBackground(removeBackground);
        // The badge removes by the index captured at build time; every removal rebuilds both rows,
        // so the indexes stay current.
        remove.setOnClickListener(v -> removePendingRichMediaAt(index));
        container.addView(remove, new FrameLayout.LayoutParams(
                Common.dp2px(24), Common.dp2px(24), Gravity.TOP | Gravity.END));
        return container;
    }

    /**
     * Ignored during any send and for indexes outside the list.
     */
    private void removePendingRichMediaAt(int index) {
        if (richMediaSendInFlight || channelPublishInFlight || index < 0
                || index >= pendingRichMediaPaths.size()) {
            return;
        }
        pendingRichMediaPaths.remove(index);
        renderPendingRichMedia();
        renderChannelPublishPreview();
        updateComposerSendState();
        updateChannelPublishActionState();
    }

    /**
     * Send is on only outside voice mode, with no media send under way, and with non-blank text or
     * pending media. Example: "   " with no media turns it off, so the "+" shows.
     */
    private void updateComposerSendState() {
        String content = view.chatInput.getText() == null ? "" : view.chatInput.getText().toString();
        boolean hasText = !TextUtils.isEmpty(content) && !Common.isBlank(content);
        setSendButton(!richMediaSendInFlight && !isVoiceMode && (hasText || !pendingRichMediaPaths.isEmpty()));
    }

    /**
     * Acts only on an added fragment, and only when the context is a BaseActivity; the change is
     * committed at once, allowing state loss, and exceptions are printed.
     */
    private void showInputExpandFragment(boolean show) {
        if (null == inputExpandFragment) return;
        if (!inputExpandFragment.isAdded()) return;
        if (context instanceof BaseActivity) {
            try {
                FragmentTransaction t = ((BaseActivity) context).getSupportFragmentManager().beginTransaction();
                if (show) {
                    t.show(inputExpandFragment);
                } else {
                    t.hide(inputExpandFragment);
                }
                t.commitNowAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds the fragment hidden and commits at once, so on a true return it is attached and
     * setInputPanel can show it directly.
     */
    private boolean ensureInputExpandFragmentAttached() {
        if (null == inputExpandFragment) {
            return false;
        }
        if (inputExpandFragment.isAdded()) {
            return true;
        }
        if (!(context instanceof BaseActivity)) {
            return false;
        }
        try {
            ((BaseActivity) context).getSupportFragmentManager().beginTransaction()
                    .add(view.fragmentContainer.getId(), inputExpandFragment)
                    .hide(inputExpandFragment)
                    .commitNowAllowingStateLoss();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 清除焦点
     */
    public void clearFocus() {
        view.chatInput.clearFocus();
    }

    /**
     * Only leaves voice mode, which shows the text field again.
     */
    public void showTextInput() {
        setVoiceMode(false);
    }

    /**
     * The emoji button shows only in single chats; the VM is passed to the fragment, the field and
     * the binding, then the observers are registered.
     */
    public void setChatVM(ChatVM vm) {
        this.vm = vm;
        view.emojiAction.setVisibility(vm != null && vm.isSingleChat ? View.VISIBLE : View.GONE);
        updateComposerPresentation();
        inputExpandFragment.setChatVM(vm);
        view.chatInput.setChatVM(vm);
        view.setChatVM(vm);
        vmListener();
    }

    private void updateComposerPresentation() {
        // Single chats and a missing VM get an empty hint; group publishers get the composer hint
        // and other group members none.
        if (vm == null || vm.isSingleChat) {
            view.chatInput.setHint("");
            updateComposerSendState();
            return;
        }
        if (canPublishChannel()) {
            view.chatInput.setHint(io.openim.android.ouicore.R.string.channel_rich_composer_hint);
        } else {
            view.chatInput.setHint(null);
        }
        updateComposerSendState();
    }

    /**
     * Reports the current state at once so the caller does not wait for the next change.
     */
    public void setRecentScreenshotVisibilityListener(RecentScreenshotVisibilityListener listener) {
        recentScreenshotVisibilityListener = listener;
        if (listener != null && recentScreenshotShortcut != null) {
            listener.onVisibilityChanged(recentScreenshotShortcut.getVisibility() == View.VISIBLE);
        }
    }

    private void notifyTextInputRequested() {
        if (textInputRequestedListener != null) {
            textInputRequestedListener.run();
        }
    }

    public String getInputText() {
        return view.chatInput.getText() == null ? "" : view.chatInput.getText().toString();
    }

    /**
     * Scheduling is offered only for plain text in a single chat: no reply target, no pending
     * media and no media send under way.
     */
    public boolean canScheduleText() {
        return vm != null && vm.isSingleChat && vm.replyMessage.val() == null &&
                pendingRichMediaPaths.isEmpty() && !richMediaSendInFlight;
    }

    /**
     * Clears only when the draft still equals the scheduled text, so edits made since are kept;
     * text must not be null.
     */
    public void clearScheduledDraft(String text) {
        if (canScheduleText() && text.equals(getInputText())) {
            reset();
        }
    }

    /**
     * Null restores as empty; the cursor goes to the end and the text watcher runs as for typing.
     */
    public void restoreDraft(String text) {
        String value = text == null ? "" : text;
        view.chatInput.setText(value);
        view.chatInput.setSelection(value.length());
    }

    /**
     * Group chats watch member and group info to recompute the mute state and hint, and membership
     * to swap the composer for a notice; every chat watches the reply target to show or hide the
     * reply bar.
     */
    private void vmListener() {
        if (!vm.isSingleChat) {
            /*监听成员信息变化, 禁言状态变化。*/
            vm.memberInfo.observe(((LifecycleOwner) context), groupMembersInfo -> {
                if (null == groupMembersInfo) return;
                setMute();
                updateComposerPresentation();
            });
            /*监听群信息变化, 禁言状态变化。*/
            vm.groupInfo.observe(((LifecycleOwner) context), groupInfo -> {
                if (null == groupInfo) return;
                setMute();
                updateComposerPresentation();
            });
            // Leaving the group shows the quit notice, which also releases the composer.
            vm.isJoinGroup.observe((LifecycleOwner) context, joinGroup -> setHighTips(!joinGroup ? context.getString(io.openim.android.ouicore.R.string.quited_tips) : null));
        }
        vm.replyMessage.observe((LifecycleOwner) context, message -> {
            if (message == null) {
                view.replyLy.setVisibility(View.GONE);
            } else {
                view.replyLy.setVisibility(View.VISIBLE);
                String senderNickname = message.getSenderNickname();
                // The reply bar shows the sender's nickname, a colon and the parsed message
                // preview.
                view.replyContent.setText(senderNickname + ":" + IMUtil.getMsgParse(message));
            }
        });

    }

    /**
     * Empty tips restore the composer; any text hides it behind the notice after release, which
     * cannot be undone here since released is not reset.
     */
    private void setHighTips(String tips) {
        if (TextUtils.isEmpty(tips)) {
            view.main.setVisibility(View.VISIBLE);
            view.highTips.setVisibility(View.GONE);
        } else {
            release();
            view.main.setVisibility(View.GONE);
            view.highTips.setVisibility(View.VISIBLE);
            view.tips.setText(tips);
        }
    }

    /**
     * Cursor position of the field, or -1 when it has no selection.
     */
    public int getCurrentInputPosition() {
        return view.chatInput.getSelectionStart();
    }

    /*是否禁言*/
    private void setMute() {
        // The first matching rule wins, with group status checked before the member's own mute;
        // nothing changes until both infos have loaded.
        GroupInfo groupInfo = vm.groupInfo.val();
        GroupMembersInfo groupMembersInfo = vm.memberInfo.val();
        if ( null == groupInfo ||  null == groupMembersInfo) return;

        // 解散
        if (groupInfo.getStatus() == 2) {
            editMute(true);
            view.notice.setText(BaseApp.inst().getString(io.openim.android.ouicore.R.string.dissolve_tips2));
        } else if (groupInfo.getStatus() == 1) { // 封禁
            editMute(true);
            view.notice.setText(BaseApp.inst().getString(io.openim.android.ouicore.R.string.group_ban));
        } else if (groupInfo.getStatus() == 3 && groupMembersInfo.getRoleLevel() == 20) {
            // 会话禁言，判断是否为成员
            editMute(true);
            view.notice.setText(BaseApp.inst().getString(io.openim.android.ouicore.R.string.start_group_mute));
        } else if ((vm.getMuteEndTime(groupMembersInfo) - System.currentTimeMillis()) > 0) {
            editMute(true);
            view.notice.setText(io.openim.android.ouicore.R.string.you_mute);
        } else {
            editMute(false);
        }
    }

    /**
     * When muted the input row stays visible at half opacity with the send label forced on, and
     * the root intercepts touches; unmuting restores opacity and interception while the callers
     * then redraw the button.
     */
    private void editMute(boolean isMute) {
        if (isMute) {
            view.inputLy.setVisibility(View.VISIBLE);
            setSendButton(true);
            view.root.setIntercept(true);
            view.root.setAlpha(0.5f);
            view.notice.setVisibility(View.VISIBLE);
        } else {
            view.root.setIntercept(false);
            view.root.setAlpha(1F);
            view.notice.setVisibility(View.GONE);
        }

    }


    /**
     * Only true has an effect; it closes the panel with animation.
     */
    public void setExpandHide(boolean isHide) {
        if (isHide) {
            setInputPanel(InputPanel.NONE, true);
        }
    }

    /**
     * False during a hide animation, because the tracked panel is already NONE.
     */
    public boolean isInputPanelVisible() {
        return activeInputPanel != InputPanel.NONE && view.inputPanelHost.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns true and closes whenever a panel is tracked or the host is still visible, including
     * mid-fade.
     */
    public boolean closeInputPanelIfVisible() {
        if (activeInputPanel == InputPanel.NONE && view.inputPanelHost.getVisibility() != View.VISIBLE) {
            return false;
        }
        setInputPanel(InputPanel.NONE, true);
        return true;
    }

    /**
     * Raw screen coordinates are rounded and tested against the composer's visible bounds, or the
     * screenshot shortcut's when it is shown.
     */
    public boolean isTouchInsideInputArea(float rawX, float rawY) {
        Rect bounds = new Rect();
        // The recent-screenshot suggestion belongs to the "+" panel, though drawn over the list.
        return view.getRoot().getGlobalVisibleRect(bounds) &&
                bounds.contains(Math.round(rawX), Math.round(rawY))
                || recentScreenshotShortcut != null && recentScreenshotShortcut.isShown()
                && recentScreenshotShortcut.getGlobalVisibleRect(bounds)
                && bounds.contains(Math.round(rawX), Math.round(rawY));
    }

    /**
     * Zero whenever no panel counts as visible, including during a hide.
     */
    public int getInputPanelHeight() {
        return isInputPanelVisible() ? view.inputPanelHost.getHeight() : 0;
    }

    private void bindVoiceToggleListener() {
        view.voiceToggle.setOnCheckedChangeListener((buttonView, isChecked) -> setVoiceMode(isChecked));
    }

    /**
     * The checkbox listener is removed while syncing its state so setChecked does not call back
     * into this method. Entering voice mode closes panels immediately, hides the keyboard and
     * disables send; leaving it recomputes send from the text.
     */
    private void setVoiceMode(boolean voiceMode) {
        this.isVoiceMode = voiceMode;
        if (view.voiceToggle.isChecked() != voiceMode) {
            view.voiceToggle.setOnCheckedChangeListener(null);
            view.voiceToggle.setChecked(voiceMode);
            bindVoiceToggleListener();
        }
        view.chatInput.setVisibility(voiceMode ? View.GONE : View.VISIBLE);
        view.chatTtsAction.setVisibility(View.GONE);
        updateInputShellForVoiceMode(voiceMode);
        if (voiceMode) {
            setInputPanel(InputPanel.NONE, false);
            clearFocus();
            Common.hideKeyboard(BaseApp.inst(), view.chatInput);
            setSendButton(false);
        } else {
            String content = null == view.chatInput.getText() ? "" : view.chatInput.getText().toString();
            updateComposerSendState();
        }
        setVoiceRecordOverlayVisible(false);
        updateVoiceHoldState();
    }

    /**
     * Ignored outside voice mode. Down starts a recording behind the microphone permission; moving
     * above the touched view by more than cancelOffsetY arms cancel (with 180 px, y = -200 cancels
     * and -100 resumes); up sends unless cancelled, and a system cancel discards.
     */
    private boolean onHoldToTalkTouch(View v, MotionEvent e) {
        if (!isVoiceMode) {
            return false;
        }
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                clearFocus();
                Common.hideKeyboard(BaseApp.inst(), view.chatInput);
                setExpandHide(true);
                hasRecordPermission.safeGo(this::startVoiceRecord);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (isVoiceRecording) {
                    boolean shouldCancel = e.getY() < -cancelOffsetY;
                    if (cancelVoiceRecording != shouldCancel) {
                        cancelVoiceRecording = shouldCancel;
                        updateVoiceHoldState();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                stopVoiceRecord(cancelVoiceRecording);
                return true;
            case MotionEvent.ACTION_CANCEL:
                cancelVoiceRecord();
                return true;
            default:
                break;
        }
        return true;
    }

    /**
     * Voice mode removes padding and the field background so the hold-to-talk button fills the
     * row.
     */
    private void updateInputShellForVoiceMode(boolean voiceMode) {
        if (view.inputLy == null) {
            return;
        }
        int horizontalPadding = voiceMode ? 0 : Common.dp2px(COMPOSE_HORIZONTAL_PADDING_DP);
        view.inputLy.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        if (voiceMode) {
            view.inputLy.setBackground(null);
            return;
        }
        view.inputLy.setBackground(AppCompatResources.getDrawable(context,
                R.drawable.bg_chat_compose_field));
    }

    /**
     * The recording flag is set only after start() succeeds, so a failure leaves isVoiceRecording
     * false. Audio is AAC at 96 kbps and 44.1 kHz in an MPEG-4 container.
     */
    private void startVoiceRecord() {
        if (isVoiceRecording) {
            return;
        }
        // The recorder is stored before configuration so the catch branch can release a
        // half-prepared one and delete its file.
        try {
            File audioDir = new File(Constants.AUDIO_DIR);
            if (!audioDir.exists()) {
                audioDir.mkdirs();
            }
            // Each recording gets its own file named by the start time in milliseconds.
            File audioFile = new File(audioDir, "voice_" + System.currentTimeMillis() + ".m4a");
            MediaRecorder recorder = new MediaRecorder();
            mediaRecorder = recorder;
            voiceRecordPath = audioFile.getAbsolutePath();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioEncodingBitRate(96000);
            recorder.setAudioSamplingRate(44100);
            recorder.setOutputFile(audioFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();

            voiceRecordStartTime = System.currentTimeMillis();
            isVoiceRecording = true;
            cancelVoiceRecording = false;
            voiceRecordAmplitudeLevel = 0;
            voiceRecordSmoothedAmplitude = 0f;
            view.holdToTalkContainer.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            updateVoiceHoldState();
            // Removing before posting keeps a single meter loop running.
            Common.UIHandler.removeCallbacks(voiceMeterRunnable);
            Common.UIHandler.post(voiceMeterRunnable);
        } catch (Exception e) {
            L.e(e.getMessage());
            Common.UIHandler.removeCallbacks(voiceMeterRunnable);
            releaseRecorder();
            deleteVoiceFile(voiceRecordPath);
            voiceRecordPath = null;
            updateVoiceHoldState();
        }
    }

    private void stopVoiceRecord(boolean cancel) {
        // With no recording under way only the button is redrawn.
        if (!isVoiceRecording) {
            updateVoiceHoldState();
            return;
        }
        // Duration and path are read before the fields are cleared below.
        long duration = System.currentTimeMillis() - voiceRecordStartTime;
        String path = voiceRecordPath;
        boolean success = releaseRecorder();
        Common.UIHandler.removeCallbacks(voiceMeterRunnable);
        isVoiceRecording = false;
        cancelVoiceRecording = false;
        voiceRecordStartTime = 0;
        voiceRecordPath = null;
        voiceRecordAmplitudeLevel = 0;
        voiceRecordSmoothedAmplitude = 0f;
        updateVoiceHoldState();

        // A cancelled recording, a failed stop or a missing path leaves only the file to delete.
        if (cancel || !success || TextUtils.isEmpty(path)) {
            deleteVoiceFile(path);
            return;
        }
        // Under one second is dropped with a notice: a 850 ms press deletes its file.
        if (duration < 1000) {
            deleteVoiceFile(path);
            AppNotice.makeText(context, io.openim.android.ouicore.R.string.audio_too_short, Toast.LENGTH_SHORT).show();
        } else {
            // The reply target is captured now, before the 240 ms delay, and applied when the
            // message is built.
            ChatVM.MediaReplyDraft replyDraft = vm.captureMediaReply();
            Common.UIHandler.postDelayed(() -> dispatchVoiceMessage(path, duration, replyDraft),
                    240);
        }
    }

    /**
     * Prefers the file's own duration over the timer, rounds to whole seconds with a minimum of
     * one, and deletes the file if it vanished, if no message is built or if applying the reply or
     * sending throws.
     */
    private void dispatchVoiceMessage(String path, long duration,
                                      ChatVM.MediaReplyDraft replyDraft) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        if (!new File(path).exists()) {
            deleteVoiceFile(path);
            return;
        }
        long actualDuration = resolveVoiceDurationMs(path);
        long effectiveDuration = actualDuration > 0 ? actualDuration : duration;
        // Example: 1499 ms rounds to 1 s, 1500 ms to 2 s, and 300 ms would still give 1 s.
        long soundDurationSeconds = Math.max(1, Math.round(effectiveDuration / 1000f));
        Message msg = OpenIMClient.getInstance().messageManager.createSoundMessageFromFullPath(path, soundDurationSeconds);
        if (null != msg) {
            try {
                vm.applyMediaReply(msg, replyDraft);
                vm.sendMsg(msg);
            } catch (RuntimeException e) {
                deleteVoiceFile(path);
                vm.toast(context.getString(io.openim.android.ouicore.R.string.send_failed));
            }
        } else {
            deleteVoiceFile(path);
        }
    }

    /**
     * Reads the container's duration in milliseconds; missing metadata or any failure gives 0, and
     * the retriever is released either way.
     */
    private long resolveVoiceDurationMs(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return TextUtils.isEmpty(duration) ? 0 : Long.parseLong(duration);
        } catch (Exception ignored) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private void cancelVoiceRecord() {
        stopVoiceRecord(true);
    }

    /**
     * Draws one of four states: hidden outside voice mode, idle "hold to talk", recording, or
     * recording with cancel armed; the last two also drive the overlay card.
     */
    private void updateVoiceHoldState() {
        if (view.holdToTalkContainer == null) {
            return;
        }
        int visibility = isVoiceMode ? View.VISIBLE : View.GONE;
        view.holdToTalkContainer.setVisibility(visibility);
        view.holdToTalkMicFrame.setVisibility(visibility);
        view.holdToTalkText.setVisibility(visibility);
        if (!isVoiceMode) {
            view.holdToTalkBars.setVisibility(View.GONE);
            setVoiceRecordOverlayVisible(false);
            applyHoldToTalkMicState(
                    R.drawable.bg_chat_hold_to_talk_badge,
                    R.drawable.ic_chat_action_voice,
                    voiceInkColor(),
                    0x14000000);
            stopHoldToTalkAnimation();
            return;
        }
        // Idle voice mode: pulse stopped, default badge and text, bars flat and no countdown.
        if (!isVoiceRecording) {
            stopHoldToTalkAnimation();
            view.holdToTalkContainer.setBackgroundResource(R.drawable.bg_chat_hold_to_talk);
            view.holdToTalkText.setText(io.openim.android.ouicore.R.string.hold_to_talk);
            view.holdToTalkText.setTextColor(voiceInkColor());
            applyHoldToTalkMicState(
                    R.drawable.bg_chat_hold_to_talk_badge,
                    R.drawable.ic_chat_action_voice,
                    voiceInkColor(),
                    0x14000000);
            view.holdToTalkBars.setVisibility(View.GONE);
            setVoiceRecordOverlayVisible(false);
            view.voiceRecordRemain.setVisibility(View.GONE);
            updateHoldToTalkBars(0f, voiceBarColor());
            return;
        }

        view.holdToTalkBars.setVisibility(View.VISIBLE);
        setVoiceRecordOverlayVisible(true);
        // Cancel armed: everything turns red, the pulse stops, the countdown hides and the bars
        // freeze at 0.55.
        if (cancelVoiceRecording) {
            stopHoldToTalkAnimation();
            view.holdToTalkContainer.setBackgroundResource(R.drawable.bg_chat_hold_to_talk_cancel);
            view.holdToTalkText.setText(io.openim.android.ouicore.R.string.chat_record_tips2);
            view.holdToTalkText.setTextColor(COLOR_VOICE_RED);
            applyHoldToTalkMicState(
                    R.drawable.bg_chat_hold_to_talk_badge_cancel,
                    R.drawable.ic_chat_hold_to_talk_cancel,
                    COLOR_VOICE_RED,
                    0x18FF381F);
            view.voiceRecordCard.setBackgroundResource(R.drawable.bg_chat_record_overlay_cancel);
            view.voiceRecordIcon.setBackgroundResource(R.drawable.bg_chat_hold_to_talk_badge_cancel);
            view.voiceRecordIcon.setImageResource(R.drawable.ic_chat_hold_to_talk_cancel);
            view.voiceRecordIcon.setColorFilter(COLOR_VOICE_RED);
            view.voiceRecordTips.setText(io.openim.android.ouicore.R.string.chat_record_tips2);
            view.voiceRecordTips.setTextColor(COLOR_VOICE_RED);
            view.voiceRecordWave.setWaveColor(COLOR_VOICE_RED);
            view.voiceRecordRemain.setTextColor(COLOR_VOICE_RED);
            view.voiceRecordRemain.setVisibility(View.GONE);
            updateHoldToTalkBars(0.55f, COLOR_VOICE_RED);
            return;
        }

        view.holdToTalkContainer.setBackgroundResource(R.drawable.bg_chat_hold_to_talk_active);
        view.holdToTalkText.setText(io.openim.android.ouicore.R.string.chat_record_tips1);
        view.holdToTalkText.setTextColor(voiceInkColor());
        applyHoldToTalkMicState(
                R.drawable.bg_chat_hold_to_talk_badge_active,
                R.drawable.ic_chat_action_voice,
                Color.WHITE,
                0x1F111111);
        view.voiceRecordCard.setBackgroundResource(R.drawable.bg_chat_record_overlay);
        view.voiceRecordIcon.setBackgroundResource(R.drawable.bg_chat_hold_to_talk_badge_active);
        view.voiceRecordIcon.setImageResource(R.drawable.ic_chat_action_voice);
        view.voiceRecordIcon.setColorFilter(Color.WHITE);
        view.voiceRecordTips.setText(io.openim.android.ouicore.R.string.chat_record_tips1);
        view.voiceRecordTips.setTextColor(voiceInkColor());
        view.voiceRecordWave.setWaveColor(voiceBarColor());
        view.voiceRecordRemain.setTextColor(voiceMutedColor());
        startHoldToTalkAnimation();
        // Starts the meter redraw at once; if time has run out it stops the recording, which is
        // safe here because isVoiceRecording is cleared before the button is redrawn again.
        updateVoiceRecordMeter();
    }

    /**
     * The pulsing set is built once and reused: seven animations, each repeating forever over an
     * 860 ms linear cycle; it is only started when not already running.
     */
    private void startHoldToTalkAnimation() {
        if (view.holdToTalkMicFrame == null) {
            return;
        }
        if (holdToTalkAnimator == null) {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(view.holdToTalkMicFrame, View.SCALE_X,
                    1f, 1.08f, 1f);
            scaleX.setRepeatCount(ObjectAnimator.INFINITE);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(view.holdToTalkMicFrame, View.SCALE_Y,
                    1f, 1.08f, 1f);
            scaleY.setRepeatCount(ObjectAnimator.INFINITE);
            ObjectAnimator pulseAlpha = ObjectAnimator.ofFloat(view.holdToTalkPulse, View.ALPHA,
                    0.14f, 0.30f, 0.14f);
            pulseAlpha.setRepeatCount(ObjectAnimator.INFINITE);
            ObjectAnimator pulseScaleX = ObjectAnimator.ofFloat(view.holdToTalkPulse, View.SCALE_X,
                    0.90f, 1.20f, 0.90f);
            pulseScaleX.setRepeatCount(ObjectAnimator.INFINITE);
            ObjectAnimator pulseScaleY = ObjectAnimator.ofFloat(view.holdToTalkPulse, View.SCALE_Y,
                    0.90f, 1.20f, 0.90f);
            pulseScaleY.setRepeatCount(ObjectAnimator.INFINITE);
            ObjectAnimator iconScaleX = ObjectAnimator.ofFloat(view.voiceRecordIcon, View.SCALE_X,
                    1f, 1.05f, 1f);
            iconScaleX.setRepeatCount(ObjectAnimator.INFINITE);
            ObjectAnimator iconScaleY = ObjectAnimator.ofFloat(view.voiceRecordIcon, View.SCALE_Y,
                    1f, 1.05f, 1f);
            iconScaleY.setRepeatCount(ObjectAnimator.INFINITE);
            holdToTalkAnimator = new AnimatorSet();
            holdToTalkAnimator.setDuration(860);
            holdToTalkAnimator.setInterpolator(new LinearInterpolator());
            holdToTalkAnimator.playTogether(scaleX, scaleY, pulseAlpha, pulseScaleX, pulseScaleY,
                    iconScaleX, iconScaleY);
        }
        if (!holdToTalkAnimator.isStarted()) {
            holdToTalkAnimator.start();
        }
    }

    /**
     * Cancelling leaves the views mid-cycle, so their scale and alpha are put back to rest values.
     */
    private void stopHoldToTalkAnimation() {
        if (holdToTalkAnimator != null) {
            holdToTalkAnimator.cancel();
        }
        if (view.holdToTalkMicFrame != null) {
            view.holdToTalkMicFrame.setScaleX(1f);
            view.holdToTalkMicFrame.setScaleY(1f);
            view.holdToTalkPulse.setAlpha(0.14f);
            view.holdToTalkPulse.setScaleX(1f);
            view.holdToTalkPulse.setScaleY(1f);
            view.voiceRecordIcon.setScaleX(1f);
            view.voiceRecordIcon.setScaleY(1f);
        }
    }

    /**
     * Animates only on a real change in the requested state; otherwise it just corrects the
     * overlay's visibility. Showing fades in over 180 ms from the offset, hiding fades out over
     * 140 ms toward half of it.
     */
    private void setVoiceRecordOverlayVisible(boolean visible) {
        if (view.voiceRecordOverlay == null) {
            return;
        }
        if (voiceRecordOverlayVisible == visible) {
            if (!visible && view.voiceRecordOverlay.getVisibility() != View.GONE) {
                view.voiceRecordOverlay.setVisibility(View.GONE);
            } else if (visible && view.voiceRecordOverlay.getVisibility() != View.VISIBLE) {
                view.voiceRecordOverlay.setVisibility(View.VISIBLE);
            }
            return;
        }
        voiceRecordOverlayVisible = visible;
        view.voiceRecordCard.animate().cancel();
        if (visible) {
            view.voiceRecordOverlay.setVisibility(View.VISIBLE);
            view.voiceRecordCard.setAlpha(0f);
            view.voiceRecordCard.setTranslationY(voiceRecordOverlayOffsetY);
            view.voiceRecordCard.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(180)
                    .start();
            return;
        }

        view.voiceRecordCard.animate()
                .alpha(0f)
                .translationY(voiceRecordOverlayOffsetY / 2f)
                .setDuration(140)
                .withEndAction(() -> {
                    // The overlay is hidden and reset only if no show was requested during the
                    // fade.
                    if (!voiceRecordOverlayVisible) {
                        view.voiceRecordOverlay.setVisibility(View.GONE);
                        view.voiceRecordCard.setAlpha(1f);
                        view.voiceRecordCard.setTranslationY(0f);
                    }
                })
                .start();
    }

    /**
     * The pulse background is mutated before tinting so the tint does not spread to other views
     * sharing the same drawable state.
     */
    private void applyHoldToTalkMicState(int backgroundRes, int drawableRes, int iconTint, int pulseTint) {
        view.holdToTalkMicFrame.setBackgroundResource(backgroundRes);
        view.holdToTalkMic.setImageResource(drawableRes);
        view.holdToTalkMic.setColorFilter(iconTint);
        Drawable pulseBackground = view.holdToTalkPulse.getBackground();
        if (pulseBackground != null) {
            Drawable tintedPulse = pulseBackground.mutate();
            tintedPulse.setTint(pulseTint);
            view.holdToTalkPulse.setBackground(tintedPulse);
        }
    }

    /**
     * Returns true when there is no recorder. MediaRecorder.stop throws when no valid data was
     * recorded, which is reported as false; reset and release are attempted regardless and the
     * field is cleared.
     */
    private boolean releaseRecorder() {
        if (null == mediaRecorder) {
            return true;
        }
        boolean success = true;
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            success = false;
            L.e(e.getMessage());
        } finally {
            try {
                mediaRecorder.reset();
            } catch (Exception ignored) {
            }
            try {
                mediaRecorder.release();
            } catch (Exception ignored) {
            }
            mediaRecorder = null;
        }
        return success;
    }

    /**
     * Null or empty paths are ignored; failures are logged.
     */
    private void deleteVoiceFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        try {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            L.e(e.getMessage());
        }
    }

    /**
     * Retries emoji setup for single chats, for example after release has torn it down.
     */
    public void resume() {
        if (vm != null && vm.isSingleChat) {
            ensureEmojiPanelInitialized();
        }
    }

    /**
     * Closes panels without animation and discards any recording in progress, deleting its file,
     * then redraws the idle voice state.
     */
    public void pause() {
        setInputPanel(InputPanel.NONE, false);
        stopHoldToTalkAnimation();
        Common.UIHandler.removeCallbacks(voiceMeterRunnable);
        if (isVoiceRecording || mediaRecorder != null) {
            cancelVoiceRecord();
        }
        voiceRecordAmplitudeLevel = 0;
        voiceRecordSmoothedAmplitude = 0f;
        updateVoiceHoldState();
    }

    /**
     * 释放前调用
     */
    public void release() {
        if (released) {
            return;
        }
        released = true;
        pause();
        if (inputExpandFragment != null) {
            inputExpandFragment.setToolPanelCloseListener(null);
        }
        recentScreenshotUri = null;
        if (recentScreenshotShortcut != null && recentScreenshotPreview != null) {
            recentScreenshotShortcut.setVisibility(View.GONE);
            Glide.with(context.getApplicationContext()).clear(recentScreenshotPreview);
        }
        releaseChannelPublishDialog();
        if (emojiPanelInitialized) {
            view.emojiPanel.tearDown();
            emojiPanelInitialized = false;
        }
    }

    /**
     * Polls every 80 ms while recording and stops reposting once recording ends. Rising levels
     * move 30% of the way to the new value and falling ones 12%: smoothed 0.2 with input 0.6
     * becomes 0.32, level 32. Values under 0.045 snap to silence.
     */
    private final Runnable voiceMeterRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isVoiceRecording || mediaRecorder == null) {
                return;
            }
            try {
                int rawAmplitude = mediaRecorder.getMaxAmplitude();
                float normalizedAmplitude = normalizeAmplitude(rawAmplitude);
                float smoothing = normalizedAmplitude > voiceRecordSmoothedAmplitude ? 0.30f : 0.12f;
                voiceRecordSmoothedAmplitude += (normalizedAmplitude - voiceRecordSmoothedAmplitude) * smoothing;
                if (voiceRecordSmoothedAmplitude < 0.045f) {
                    voiceRecordSmoothedAmplitude = 0f;
                }
                voiceRecordAmplitudeLevel = Math.min(100, Math.max(0,
                        Math.round(voiceRecordSmoothedAmplitude * 100f)));
            } catch (Exception ignored) {
                voiceRecordAmplitudeLevel = 0;
                voiceRecordSmoothedAmplitude = 0f;
            }
            updateVoiceRecordMeter();
            Common.UIHandler.postDelayed(this, VOICE_METER_INTERVAL_MS);
        }
    };

    private int voiceInkColor() {
        return ContextCompat.getColor(context, io.openim.android.ouicore.R.color.txt_black);
    }

    private int voiceMutedColor() {
        return ContextCompat.getColor(context, io.openim.android.ouicore.R.color.text_muted);
    }

    private int voiceBarColor() {
        return ContextCompat.getColor(context, io.openim.android.ouicore.R.color.theme);
    }

    /**
     * Maps the raw peak to 0–1 on a log scale relative to 32768, dropping the quietest 32%.
     * Example: 1000 gives log10(1001)/log10(32768) ≈ 0.665, then (0.665 − 0.32) / 0.68 ≈ 0.51; 20
     * gives ≈ 0.29, which is 0.
     */
    private float normalizeAmplitude(int amplitude) {
        if (amplitude <= 0) {
            return 0f;
        }
        double dbLevel = Math.log10(amplitude + 1d) / Math.log10(32768d);
        if (dbLevel < 0.32d) {
            return 0f;
        }
        return (float) Math.max(0d, Math.min((dbLevel - 0.32d) / 0.68d, 1d));
    }

    /**
     * Outside an active recording the bars are fixed (0.55 red when cancelling, flat otherwise).
     * While recording, elapsed whole seconds set the countdown: 52.7 s gives 8 s left, shown
     * because it is 10 or fewer; at 60 s the recording stops and is sent.
     */
    private void updateVoiceRecordMeter() {
        view.voiceRecordWave.postInvalidateOnAnimation();
        if (!isVoiceRecording || cancelVoiceRecording) {
            updateHoldToTalkBars(cancelVoiceRecording ? 0.55f : 0f,
                    cancelVoiceRecording ? COLOR_VOICE_RED : voiceBarColor());
            return;
        }

        updateHoldToTalkBars(voiceRecordAmplitudeLevel / 100f, voiceBarColor());

        int elapsedSeconds = (int) Math.max(0, (System.currentTimeMillis() - voiceRecordStartTime) / 1000);
        int remainSec = Math.max(0, MAX_RECORD_SECONDS - elapsedSeconds);
        if (remainSec <= 0) {
            stopVoiceRecord(false);
            return;
        }
        if (remainSec <= 10) {
            view.voiceRecordRemain.setVisibility(View.VISIBLE);
            view.voiceRecordRemain.setText(context
                    .getString(io.openim.android.ouicore.R.string.format_seconds_short, remainSec));
        } else {
            view.voiceRecordRemain.setVisibility(View.GONE);
        }
    }

    /**
     * Four bars with rising weights, so louder input lifts the right-hand bars more.
     */
    private void updateHoldToTalkBars(float level, int color) {
        if (view.holdToTalkBars == null) {
            return;
        }
        applyBarStyle(view.holdToTalkBar1, level, 0.40f, color);
        applyBarStyle(view.holdToTalkBar2, level, 0.60f, color);
        applyBarStyle(view.holdToTalkBar3, level, 0.80f, color);
        applyBarStyle(view.holdToTalkBar4, level, 1.00f, color);
    }

    /**
     * Scale is 0.45 plus level × weight × 1.2: level 0.5 gives 0.69 on the lightest bar and 1.05
     * on the heaviest; level 0 gives 0.45 at 0.45 alpha, level 1 at most 1.65.
     */
    private void applyBarStyle(View bar, float level, float weight, int color) {
        if (bar == null) {
            return;
        }
        Drawable background = bar.getBackground();
        if (background != null) {
            Drawable tintedBackground = background.mutate();
            tintedBackground.setTint(color);
            bar.setBackground(tintedBackground);
        }
        float clampedLevel = Math.max(0f, Math.min(level, 1f));
        float scale = 0.45f + clampedLevel * weight * 1.20f;
        bar.setScaleY(scale);
        bar.setAlpha(clampedLevel > 0f ? 1f : 0.45f);
    }

    public void setDraftEventListener(DraftEventListener draftEventListener) {
        this.draftEventListener = draftEventListener;
    }

    /**
     * Both listeners are set together because the closed one only runs after the opening one has
     * fired.
     */
    public void setMorePanelViewportListeners(Runnable openingListener, Runnable closedListener) {
        this.morePanelOpeningListener = openingListener;
        this.inputPanelClosedListener = closedListener;
    }

    public void setScheduleAction(Runnable listener) {
        this.scheduleAction = listener;
    }

    public void setTextInputRequestedListener(Runnable listener) {
        this.textInputRequestedListener = listener;
    }

    private void openTtsComposer() {
    }

    /**
     * onDraftChanged hears every text change of the composer, including the clear by reset; for
     * composer text and quote sends onSendStarted comes first, followed by onSendSucceeded or
     * onSendFailed with the original text. Dialog publishes and voice messages do not report here.
     */
    public interface DraftEventListener {
        void onDraftChanged(String text);

        void onSendStarted(String text);

        void onSendSucceeded();

        void onSendFailed(String text);
    }

}
