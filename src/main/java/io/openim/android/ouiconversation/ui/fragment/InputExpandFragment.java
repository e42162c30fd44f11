/*
 * Builds the chat "more tools" panel as a four-column grid of actions: album, camera, location,
 * call, favorite and voice import when available, contact card, and file. Each action opens a
 * picker, dialog or activity, and the result becomes an IM message sent through the shared ChatVM.
 * Picked media are resolved to file paths in the background into fixed slots, then sent one at a
 * time in selection order, unless a MediaSelectionListener claims them first. A text-to-speech
 * sheet loads voices and styles, generates audio on the server, reuses it while a request key of
 * text, voice, style and speed is unchanged, and downloads it to send as a sound message. Two
 * other flows add a recent-screenshot shortcut and a rich-media flow that uploads files in
 * sequence into one custom message. Operation ids and generation counters drop callbacks that
 * arrive after a newer request or after the view is gone.
 */
package io.openim.android.ouiconversation.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;
import com.alibaba.fastjson2.JSONObject;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.entity.LocalMedia;

import io.openim.android.ouiconversation.api.TtsService;
import io.openim.android.ouiconversation.databinding.DialogChatTtsBinding;
import io.openim.android.ouiconversation.databinding.FragmentInputExpandBinding;
import io.openim.android.ouiconversation.databinding.ItemExpandMenuBinding;
import io.openim.android.ouiconversation.ui.ChatActivity;
import io.openim.android.ouiconversation.ui.ImageEditorActivity;
import io.openim.android.ouiconversation.ui.LiveLocationActivity;
import io.openim.android.ouiconversation.ui.ShootActivity;
import io.openim.android.ouiconversation.utils.RecentScreenshotPolicy;
import io.openim.android.ouiconversation.utils.VideoSendPreprocessor;
import io.openim.android.ouiconversation.vm.ChatVM;
import io.openim.android.ouicore.R;
import io.openim.android.ouicore.adapter.RecyclerViewAdapter;
import io.openim.android.ouicore.api.OneselfService;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.BaseFragment;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.ex.MultipleChoice;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.NetObserver;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.net.bage.GsonHel;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.openim.android.ouicore.services.CallingService;
import io.openim.android.ouicore.utils.AMapConfig;
import io.openim.android.ouicore.utils.ChannelMetadata;
import io.openim.android.ouicore.utils.ChatImageMessageFactory;
import io.openim.android.ouicore.utils.Common;
import io.openim.android.ouicore.utils.Constants;
import io.openim.android.ouicore.utils.GetFilePathFromUri;
import io.openim.android.ouicore.utils.GlideEngine;
import io.openim.android.ouicore.utils.HasPermissions;
import io.openim.android.ouicore.utils.L;
import io.openim.android.ouicore.utils.RallevikMediaPickerStyle;
import io.openim.android.ouicore.utils.MediaFileUtil;
import io.openim.android.ouicore.utils.MediaPermissionCompat;
import io.openim.android.ouicore.utils.SharedPreferencesUtil;
import io.openim.android.ouicore.utils.UserErrorMessage;
import io.openim.android.ouicore.vm.SelectTargetVM;
import io.openim.android.ouicore.voice.SPlayer;
import io.openim.android.ouicore.voice.listener.PlayerListener;
import io.openim.android.ouicore.voice.player.SMediaPlayer;
import io.openim.android.ouicore.widget.AMapLocationActivity;
import io.openim.android.ouicore.widget.AppNotice;
import io.openim.android.ouicore.widget.ProgressDialog;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnFileUploadProgressListener;
import io.openim.android.sdk.models.CustomElem;
import io.openim.android.sdk.models.Message;
import io.openim.android.sdk.models.PutArgs;
import io.reactivex.Observable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.ResponseBody;

/**
 * Fragment whose view is a RecyclerView grid; onCreate builds the permission helpers, onCreateView
 * inflates the binding and runs init, and onViewCreated starts watching customer-service
 * capabilities.
 */
public class InputExpandFragment extends BaseFragment<ChatVM> {
    private static final String TAG = "InputExpandFragment";

    /**
     * Binding whose root is the RecyclerView itself, since init calls setLayoutManager on
     * getRoot(); it stays null until onCreateView, which is why onResume and onHiddenChanged check
     * it.
     */
    FragmentInputExpandBinding v;
    /**
     * Permission helpers created in onCreate; showMediaPicker and showCameraPicker create their
     * helper again if it is still null at click time.
     */
    private HasPermissions hasLocation;
    private HasPermissions hasCamera;
    private HasPermissions hasMedia;
    private final CustomerServiceRepository customerServiceRepository = CustomerServiceRepository.getInstance();
    private MediaSelectionListener mediaSelectionListener;
    /**
     * A single thread, so image preparation, video metadata, thumbnails and screenshot queries run
     * one after another in submit order; it is shut down in onDestroy, after which submissions are
     * refused.
     */
    private final ExecutorService mediaExecutor = Executors.newSingleThreadExecutor();
    private ProgressDialog richMediaDialog;
    /**
     * Callbacks for the rich-media send in flight; finishRichMediaFailure and the send-success
     * path clear both, so whichever runs does so at most once per operation.
     */
    private Runnable richMediaSendSuccess;
    private Runnable richMediaSendFailure;
    /**
     * Incremented for each new rich-media send and in onDestroyView; upload callbacks compare
     * their captured id against it and stop when it has moved on.
     */
    private int richMediaOperationId;
    /**
     * When set, closeToolPanel calls this instead of hiding the container views itself.
     */
    private Runnable toolPanelCloseListener;
    /**
     * Handle of the video preprocessing in progress; cleared when it reports ready or failure, and
     * cancelled in onDestroyView.
     */
    private VideoSendPreprocessor.Request videoPrepareRequest;
    /**
     * These two keys store the last screenshot the user sent or dismissed, as a numeric id and as
     * a URI string, so the shortcut does not offer it again.
     */
    private static final String PREF_RECENT_SCREENSHOT_HANDLED_ID = "chat_recent_screenshot_handled_id";
    private static final String PREF_RECENT_SCREENSHOT_HANDLED_URI = "chat_recent_screenshot_handled_uri";

    /**
     * menuIcons, menuTitles and menuActions are parallel lists indexed by adapter position;
     * addMenuItem appends to all three together so they always have the same length.
     */
    private final List<Integer> menuIcons = new ArrayList<>();
    private final List<String> menuTitles = new ArrayList<>();
    private final List<Integer> menuActions = new ArrayList<>();
    private RecyclerViewAdapter<Integer, ExpandHolder> menuAdapter;
    private RecentScreenshotListener recentScreenshotListener;
    /**
     * The screenshot currently offered as a shortcut, or null when none is shown.
     */
    private Uri recentScreenshotUri;
    /**
     * Bumped by every refresh and by dismissRecentScreenshotShortcut; a query result is applied
     * only if its captured generation still equals this value.
     */
    private int recentScreenshotQueryGeneration;

    /**
     * Used as the picker's image and video limit and as the cap on how many returned items are
     * resolved; any extra items beyond nine are ignored.
     */
    private static final int MEDIA_MAX_SELECT_COUNT = 9;
    /**
     * System document picker for images and videos, used when media permissions are refused or the
     * in-app picker cannot open; results go through the same slot-based resolution as the in-app
     * picker.
     */
    private final ActivityResultLauncher<String[]> fallbackMediaDocumentsLauncher =
            registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), uriList -> {
                // A cancelled pick returns null or an empty list, and a detached fragment has no
                // context to resolve URIs, so both end here.
                if (uriList == null || uriList.isEmpty() || getActivity() == null) return;
                resolveFallbackMediaForSend(uriList);
            });

    /**
     * Receives the in-app picker's result; anything other than RESULT_OK is treated as a cancel,
     * and parsing errors are only logged.
     */
    private final ActivityResultLauncher<Intent> albumPickerLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                try {
                    if (result.getResultCode() != Activity.RESULT_OK) return;
                    List<LocalMedia> selectList = PictureSelector.obtainSelectorList(result.getData());
                    resolveSelectedMediaForSend(selectList);
                } catch (Exception e) {
                    L.e(e.getMessage());
                }
            });

    /**
     * Replaces the view model that every send path in this fragment uses.
     */
    public void setChatVM(ChatVM chatVM) {
        vm = chatVM;
    }
    private final ActivityResultLauncher<String> filePickerLauncher =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                if (uri == null || getActivity() == null) return;
                String displayName = GetFilePathFromUri.getDisplayName(requireContext(), uri);
                GetFilePathFromUri.getFileAbsolutePathAsync(requireContext(), uri,
                        path -> handleResolvedFilePath(path, displayName));
            });

    /**
     * The favorite picker returns a serialized Message under the "message" extra; it is parsed
     * with Gson and sent as a new forward message built from it.
     */
    private final ActivityResultLauncher<Intent> favoritePickerLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                try {
                    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) return;
                    String messageJson = result.getData().getStringExtra("message");
                    if (TextUtils.isEmpty(messageJson)) return;
                    Message message = GsonHel.getGson().fromJson(messageJson, Message.class);
                    if (!isActionableFavoriteMessage(message)) {
                        toast(getString(R.string.unsupported_type));
                        return;
                    }
                    // A null forward message from the SDK is reported as a send failure rather
                    // than passed to sendMsg.
                    Message forwardMessage = OpenIMClient.getInstance().messageManager.createForwardMessage(message);
                    if (forwardMessage == null) {
                        toast(getString(R.string.send_failed));
                        return;
                    }
                    vm.sendMsg(forwardMessage);
                } catch (Exception e) {
                    L.e(e.getMessage());
                    toast(getString(R.string.send_failed));
                }
            });

    /**
     * Both location flows share one launcher, so this mode field decides what a returned point
     * does: send a location message or start a custom live share.
     */
    private static final int LOCATION_RESULT_SEND = 1;
    private static final int LOCATION_RESULT_CUSTOM_LIVE = 2;
    private int pendingLocationResultAction = LOCATION_RESULT_SEND;
    /**
     * Session to join for a custom live share, captured when that picker opens; it may be null,
     * and it is cleared after use.
     */
    private String pendingCustomLiveLocationSessionId;
    private final ActivityResultLauncher<Intent> locationPickerLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() != Activity.RESULT_OK) return;
                Intent data = result.getData();
                if (data == null) return;
                try {
                    Bundle bundle = data.getBundleExtra("result");
                    if (bundle == null) return;

                    // Missing coordinates default to 0.0, and a missing description falls back to
                    // the localized "my location" text.
                    double latitude = bundle.getDouble("latitude", 0d);
                    double longitude = bundle.getDouble("longitude", 0d);
                    String description = bundle.getString("description");
                    if (TextUtils.isEmpty(description)) {
                        description = getString(R.string.my_location);
                    }
                    // Custom live mode starts sharing from the picked point and opens the live
                    // location page; no location message is sent in this branch.
                    if (pendingLocationResultAction == LOCATION_RESULT_CUSTOM_LIVE) {
                        vm.startCustomLiveLocationShare(pendingCustomLiveLocationSessionId, latitude, longitude, description);
                        pendingCustomLiveLocationSessionId = null;
                        ((ChatActivity) getActivity()).prepareForLiveLocationPage();
                        getActivity().startActivity(new Intent(getActivity(), LiveLocationActivity.class));
                        return;
                    }
                    Message message = OpenIMClient.getInstance().messageManager.createLocationMessage(
                            latitude, longitude, description
                    );
                    // The same extra JSON goes into ex and localEx: a title (falling back to the
                    // description), the address, a fixed provider tag, and a static map URL built
                    // for the point with the given size and zoom arguments.
                    JSONObject ex = new JSONObject();
                    ex.put("title", bundle.getString("title", description));
                    ex.put("address", description);
                    ex.put("provider", "amap_picker");
                    ex.put("staticMap", AMapConfig.buildStaticMapUrl(latitude, longitude, 640, 300, 16));
                    message.setEx(ex.toJSONString());
                    message.setLocalEx(ex.toJSONString());
                    vm.sendMsg(message);
                } catch (Exception e) {
                    L.e(e.getMessage());
                } finally {
                    // Resetting in finally means a cancelled or failed custom pick cannot make the
                    // next plain location pick start a live share.
                    pendingLocationResultAction = LOCATION_RESULT_SEND;
                }
            });

    /**
     * ShootActivity returns the captured file in "fileUrl" and, for videos, may add
     * "firstFrameUrl", which is used as the thumbnail.
     */
    private final ActivityResultLauncher<Intent> cameraLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) return;
                try {
                    String fileUrl = result.getData().getStringExtra("fileUrl");
                    if (TextUtils.isEmpty(fileUrl)) return;
                    // An embedded caller gets the first chance; if it returns true, the panel
                    // closes and nothing is sent from here.
                    if (mediaSelectionListener != null &&
                            mediaSelectionListener.onMediaSelected(Collections.singletonList(fileUrl))) {
                        closeToolPanel();
                        return;
                    }
                    // The reply draft is taken now, before the asynchronous preparation, and
                    // applied to the message once it is built.
                    ChatVM.MediaReplyDraft replyDraft = vm.captureMediaReply();
                    // Photo or video is decided from the file path, not from what the camera
                    // screen was asked to record.
                    if (MediaFileUtil.isVideoType(fileUrl)) {
                        String firstFrameUrl = result.getData().getStringExtra("firstFrameUrl");
                        // The completion callback is empty, so a failed camera video produces no
                        // toast here.
                        prepareAndSendVideo(fileUrl,
                                resolveVideoMimeType(null, fileUrl),
                                firstFrameUrl,
                                replyDraft,
                                handled -> {
                                });
                    } else {
                        // The image is prepared on mediaExecutor; the callback runs on the main
                        // thread only if the fragment is still added and vm is set.
                        prepareImageInBackground(fileUrl, preparedImage -> {
                            try {
                                Message image = ChatImageMessageFactory.create(preparedImage);
                                vm.applyMediaReply(image, replyDraft);
                                vm.sendMsg(image);
                            } catch (Exception e) {
                                L.e("send camera image failed: " + e.getClass().getSimpleName());
                                toast(getString(R.string.send_failed));
                            }
                        });
                    }
                } catch (Exception e) {
                    L.e(e.getMessage());
                    toast(getString(R.string.send_failed));
                }
            });

    /**
     * Menu action ids matched in the click switch; they are positions in no list, so adding or
     * reordering menu items does not change them.
     */
    private static final int ACTION_ALBUM = 1;
    private static final int ACTION_CAMERA = 2;
    private static final int ACTION_FAVORITE = 3;
    private static final int ACTION_FILE = 4;
    private static final int ACTION_CARD = 5;
    private static final int ACTION_LOCATION = 6;
    private static final int ACTION_CALL = 7;
    private static final int ACTION_VOICE_IMPORT = 51;
    /**
     * Four items per row; the item decoration in init adds MENU_ROW_GAP_DP of top space to every
     * item from the fifth position on.
     */
    private static final int MENU_COLUMN_COUNT = 4;
    private static final int MENU_ROW_GAP_DP = 16;
    /**
     * Enforced on the TTS input through a LengthFilter and checked again in validateTtsInput.
     */
    private static final int TTS_TEXT_MAX_LENGTH = 2000;
    private static final String TTS_PREF_VOICE_ID = "chat_tts_voice_id";
    private static final String TTS_PREF_STYLE_PRESET = "chat_tts_style_preset";
    private static final String TTS_PREF_SPEED = "chat_tts_speed";
    /**
     * ensureSelectedTtsSpeed snaps the chosen speed to one of these six values, and
     * renderTtsSpeedOptions draws one chip per value.
     */
    private static final float[] TTS_SPEED_OPTIONS = new float[]{0.7f, 0.8f, 0.9f, 1.0f, 1.1f, 1.2f};

    /**
     * TTS sheet states; ttsVoicesLoading and ttsSending are tracked separately and take priority
     * over these in the status line.
     */
    private static final int TTS_STATE_IDLE = 0;
    private static final int TTS_STATE_GENERATING = 1;
    private static final int TTS_STATE_GENERATED = 2;
    private static final int TTS_STATE_PLAYING = 3;
    private static final int TTS_STATE_FAILED = 4;

    private BottomSheetDialog ttsDialog;
    private DialogChatTtsBinding ttsBinding;
    private final List<TtsService.Voice> ttsVoices = new ArrayList<>();
    private final List<TtsService.Style> ttsStyles = new ArrayList<>();
    private String defaultTtsVoiceId;
    private String defaultTtsStylePreset;
    private String selectedTtsVoiceId;
    private String selectedTtsStylePreset;
    private float selectedTtsSpeed = 1.0f;
    private boolean ttsVoicesLoading;
    private boolean ttsPreviewing;
    private boolean ttsSending;
    private int ttsState = TTS_STATE_IDLE;
    /**
     * The last generated audio and the request key of the inputs that produced it;
     * canReuseGeneratedTts allows reuse only while the current key still matches.
     */
    private TtsService.AudioPayload generatedTtsAudio;
    private String ttsRequestKey;

    /**
     * Reads the host activity's chatInput view to prefill the TTS text; returns "" when the
     * fragment is detached or the view is missing or is not a TextView.
     */
    private String extractCurrentChatInputText() {
        if (getActivity() == null) return "";
        View inputView = getActivity().findViewById(io.openim.android.ouiconversation.R.id.chatInput);
        if (inputView instanceof TextView) {
            CharSequence text = ((TextView) inputView).getText();
            return text == null ? "" : text.toString();
        }
        return "";
    }
    /**
     * Sets plain-send mode first, so an earlier custom pick that never launched cannot leak into
     * this one.
     */
    private void showLocationPicker() {
        pendingLocationResultAction = LOCATION_RESULT_SEND;
        if (!AMapConfig.hasAndroidKey()) {
            AppNotice.makeText(getContext(), R.string.no_map_key, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Intent intent = new Intent(getActivity(), AMapLocationActivity.class);
            intent.putExtra("action", "location");
            locationPickerLauncher.launch(intent);
        } catch (Exception e) {
            L.e(e.getMessage());
        }
    }

    /**
     * The mode and session id are set before the map-key check, so they are set even when the
     * picker does not open; showLocationPicker resets the mode on its next use.
     */
    private void showCustomLiveLocationPicker() {
        pendingLocationResultAction = LOCATION_RESULT_CUSTOM_LIVE;
        pendingCustomLiveLocationSessionId =
                vm == null ? null : vm.findJoinableLiveLocationSessionId();
        if (!AMapConfig.hasAndroidKey()) {
            AppNotice.makeText(getContext(), R.string.no_map_key, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Intent intent = new Intent(getActivity(), AMapLocationActivity.class);
            intent.putExtra("action", "pick_only");
            locationPickerLauncher.launch(intent);
        } catch (Exception e) {
            L.e(e.getMessage());
        }
    }

    /**
     * Recreates SelectTargetVM in single-select mode with an empty selection, registers what to do
     * on finish, then opens the friend list through the router.
     */
    private void showCardPicker() {
        if (getActivity() == null || vm == null) return;
        Easy.delete(SelectTargetVM.class);
        SelectTargetVM selectTargetVM = Easy.installVM(SelectTargetVM.class)
                .setIntention(SelectTargetVM.Intention.singleSelect);
        selectTargetVM.metaData.getValue().clear();
        selectTargetVM.metaData.update();
        selectTargetVM.setOnFinishListener(() -> {
            // The choices are copied before Easy.delete removes the view model; only the first
            // choice is used, and a choice with an empty key is reported as user not found.
            List<?> choices = new ArrayList<>(selectTargetVM.metaData.getValue());
            Easy.delete(SelectTargetVM.class);
            if (choices.isEmpty()) return;
            MultipleChoice choice = (MultipleChoice) choices.get(0);
            if (TextUtils.isEmpty(choice.key)) {
                toast(getString(R.string.not_find_user));
                return;
            }
            try {
                Message cardMessage = IMUtil.createCardMessage(choice.key, choice.name, choice.icon, null);
                // The panel closes only after the card message reports success; an error only
                // shows its text.
                vm.sendMsg(cardMessage, sent -> {
                    toast(getString(R.string.send_succ));
                    closeToolPanel();
                }, error -> toast(error));
            } catch (Exception e) {
                L.e(e.getMessage());
                toast(getString(R.string.send_failed));
            }
        });
        ARouter.getInstance().build("/contact/AllFriendActivity").withBoolean("formChat", true).navigation();
    }

    /**
     * Hides the panel through the listener when one is set, otherwise through whichever host
     * containers exist; then it focuses the chat input and scrolls the list to position 0.
     */
    private void closeToolPanel() {
        if (getActivity() == null) return;
        if (toolPanelCloseListener != null) {
            toolPanelCloseListener.run();
        } else {
            View fragmentContainer = getActivity().findViewById(io.openim.android.ouiconversation.R.id.fragment_container);
            if (fragmentContainer != null) fragmentContainer.setVisibility(View.GONE);
            View legacyPanelHost = getActivity().findViewById(io.openim.android.ouiconversation.R.id.inputPanelHost);
            if (legacyPanelHost != null) legacyPanelHost.setVisibility(View.GONE);
        }
        View editText = getActivity().findViewById(io.openim.android.ouiconversation.R.id.chatInput);
        if (editText != null) editText.requestFocus();
        if (getActivity() instanceof ChatActivity) {
            ((ChatActivity) getActivity()).scrollToPosition(0);
        }
    }

    /**
     * Tears down any earlier sheet, restores the per-user voice, style and speed, and resets all
     * generation state before building a fresh sheet, so no cached audio carries over between
     * openings.
     */
    private void showTtsDialog() {
        if (getContext() == null) return;
        releaseTtsDialog();
        restoreTtsSelectionPreferences();
        ensureSelectedTtsSpeed();
        ttsState = TTS_STATE_IDLE;
        ttsSending = false;
        ttsPreviewing = false;
        generatedTtsAudio = null;
        ttsRequestKey = null;

        ttsBinding = DialogChatTtsBinding.inflate(getLayoutInflater());
        ttsDialog = new BottomSheetDialog(requireContext());
        ttsDialog.setContentView(ttsBinding.getRoot());
        // The dismiss listener stops playback and drops both references; releaseTtsDialog removes
        // this listener before it dismisses, so closing in code skips this path.
        ttsDialog.setOnDismissListener(dialog -> {
            stopTtsPreview();
            ttsDialog = null;
            ttsBinding = null;
        });

        ttsBinding.input.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(TTS_TEXT_MAX_LENGTH)
        });
        // Prefills with the chat input text and moves the cursor to its end; an empty chat input
        // leaves the field blank.
        String initialText = extractCurrentChatInputText();
        if (!TextUtils.isEmpty(initialText)) {
            ttsBinding.input.setText(initialText);
            if (ttsBinding.input.getText() != null) {
                ttsBinding.input.setSelection(ttsBinding.input.getText().length());
            }
        }
        // On each edit, the cached audio is dropped if the request key no longer matches, and the
        // counter and buttons are refreshed.
        ttsBinding.input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                markTtsRequestDirty();
                syncTtsCounter();
                refreshTtsDialogUi();
            }
        });
        ttsBinding.previewAction.setOnClickListener(v -> handleTtsPreviewAction());
        ttsBinding.sendAction.setOnClickListener(v -> handleTtsSendAction());
        renderTtsSpeedOptions();
        renderTtsVoiceOptions();
        renderTtsStyleOptions();
        syncTtsCounter();
        refreshTtsDialogUi();
        ttsDialog.show();
        // Voices and styles from an earlier load are reused; selections are re-checked against the
        // server defaults. With either list empty, the lists are fetched again.
        if (!ttsVoices.isEmpty() && !ttsStyles.isEmpty()) {
            ensureSelectedTtsVoice(defaultTtsVoiceId);
            ensureSelectedTtsStyle(defaultTtsStylePreset);
            renderTtsVoiceOptions();
            renderTtsStyleOptions();
            refreshTtsDialogUi();
        } else {
            requestTtsVoices();
        }
    }

    /**
     * The loading flag makes repeated calls share one request. A success replaces both lists,
     * keeps valid current selections or falls back to the server defaults, then warns if voices,
     * or else styles, came back empty.
     */
    private void requestTtsVoices() {
        if (ttsVoicesLoading) return;
        ttsVoicesLoading = true;
        refreshTtsDialogUi();
        N.API(TtsService.class)
                .getVoices()
                .map(TtsService.turnVoices())
                .compose(N.IOMain())
                .subscribe(new NetObserver<TtsService.VoicesPayload>(TAG) {
                    @Override
                    public void onSuccess(TtsService.VoicesPayload payload) {
                        ttsVoicesLoading = false;
                        defaultTtsVoiceId = payload.defaultVoiceID;
                        defaultTtsStylePreset = payload.defaultStylePreset;
                        ttsVoices.clear();
                        ttsStyles.clear();
                        if (payload.voices != null) {
                            ttsVoices.addAll(payload.voices);
                        }
                        if (payload.styles != null) {
                            ttsStyles.addAll(payload.styles);
                        }
                        ensureSelectedTtsVoice(payload.defaultVoiceID);
                        ensureSelectedTtsStyle(payload.defaultStylePreset);
                        ensureSelectedTtsSpeed();
                        renderTtsVoiceOptions();
                        renderTtsStyleOptions();
                        refreshTtsDialogUi();
                        if (ttsVoices.isEmpty()) {
                            toast(getString(io.openim.android.ouiconversation.R.string.chat_tts_no_voices));
                        } else if (ttsStyles.isEmpty()) {
                            toast(getString(io.openim.android.ouiconversation.R.string.chat_tts_no_styles));
                        }
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        ttsVoicesLoading = false;
                        renderTtsVoiceOptions();
                        renderTtsStyleOptions();
                        refreshTtsDialogUi();
                        toast(UserErrorMessage.fromThrowable(e));
                    }
                });
    }

    /**
     * One button toggles preview: while playing it stops and goes back to GENERATED or IDLE.
     * Otherwise it needs valid input and no load, send or generation in progress, then plays the
     * cached audio or generates new audio to play.
     */
    private void handleTtsPreviewAction() {
        if (ttsBinding == null) return;
        if (ttsState == TTS_STATE_PLAYING) {
            stopTtsPreview();
            ttsState = generatedTtsAudio != null ? TTS_STATE_GENERATED : TTS_STATE_IDLE;
            refreshTtsDialogUi();
            return;
        }
        if (!validateTtsInput() || ttsVoicesLoading || ttsSending || ttsState == TTS_STATE_GENERATING) {
            return;
        }
        if (canReuseGeneratedTts()) {
            startTtsPreview(generatedTtsAudio.url);
            return;
        }
        requestTtsAudio(true, false);
    }

    /**
     * Sending reuses the cached audio when its key matches and downloads it at once; otherwise it
     * generates first with send-after set.
     */
    private void handleTtsSendAction() {
        if (!validateTtsInput() || ttsVoicesLoading || ttsSending || ttsState == TTS_STATE_GENERATING) {
            return;
        }
        if (canReuseGeneratedTts()) {
            ttsSending = true;
            refreshTtsDialogUi();
            downloadGeneratedTtsAndSend(generatedTtsAudio);
            return;
        }
        requestTtsAudio(false, true);
    }

    /**
     * The request key is computed before the network call, so the cached key reflects the inputs
     * sent. Edits made during generation are not applied to the cache, because markTtsRequestDirty
     * returns early then; the next canReuseGeneratedTts call compares against the edited text and
     * regenerates.
     */
    private void requestTtsAudio(boolean playAfterGenerate, boolean sendAfterGenerate) {
        if (ttsBinding == null) return;
        stopTtsPreview();
        String text = getTtsInputText();
        JSONObject body = new JSONObject();
        body.put("text", text);
        body.put("voiceID", selectedTtsVoiceId);
        body.put("stylePreset", selectedTtsStylePreset);
        body.put("speed", selectedTtsSpeed);
        String currentRequestKey = buildCurrentTtsRequestKey();
        ttsState = TTS_STATE_GENERATING;
        // Setting ttsSending when sending after generation keeps both buttons disabled until the
        // download finishes or fails.
        ttsSending = sendAfterGenerate;
        refreshTtsDialogUi();

        N.API(TtsService.class)
                .generate(Parameter.buildJsonBody(body.toJSONString()))
                .map(TtsService.turnAudio())
                .compose(N.IOMain())
                .subscribe(new NetObserver<TtsService.AudioPayload>(TAG) {
                    @Override
                    public void onSuccess(TtsService.AudioPayload payload) {
                        // A response without an audio URL goes through the failure path, leaving
                        // the state FAILED with a send-failed toast.
                        if (TextUtils.isEmpty(payload.url)) {
                            onFailure(new IllegalStateException(getString(R.string.send_failed)));
                            return;
                        }
                        generatedTtsAudio = payload;
                        ttsRequestKey = currentRequestKey;
                        ttsState = TTS_STATE_GENERATED;
                        refreshTtsDialogUi();
                        if (sendAfterGenerate) {
                            downloadGeneratedTtsAndSend(payload);
                            return;
                        }
                        // Preview after generation starts only if the sheet is still open, so
                        // closing during generation does not start playback.
                        if (playAfterGenerate && isTtsDialogShowing()) {
                            startTtsPreview(payload.url);
                        }
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        ttsSending = false;
                        ttsState = TTS_STATE_FAILED;
                        refreshTtsDialogUi();
                        toast(UserErrorMessage.fromThrowable(e));
                    }
                });
    }

    /**
     * On a successful download the state is set before the sheet is released; the voice message is
     * sent, then the sheet and the tool panel close. A failure keeps the sheet open in FAILED
     * state.
     */
    private void downloadGeneratedTtsAndSend(TtsService.AudioPayload audioPayload) {
        if (audioPayload == null || TextUtils.isEmpty(audioPayload.url)) {
            ttsSending = false;
            ttsState = TTS_STATE_FAILED;
            refreshTtsDialogUi();
            toast(getString(io.openim.android.ouiconversation.R.string.chat_tts_download_failed));
            return;
        }
        downloadTtsAudio(audioPayload.url, audioPayload.fileName)
                .compose(N.IOMain())
                .subscribe(new NetObserver<String>(TAG) {
                    @Override
                    public void onSuccess(String localPath) {
                        ttsSending = false;
                        ttsState = TTS_STATE_GENERATED;
                        refreshTtsDialogUi();
                        sendTtsVoiceMessage(localPath);
                        releaseTtsDialog();
                        closeToolPanel();
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        ttsSending = false;
                        ttsState = TTS_STATE_FAILED;
                        refreshTtsDialogUi();
                        toast(UserErrorMessage.fromThrowable(e));
                    }
                });
    }

    /**
     * Downloads from the server-given URL; bothIO keeps saving the body on an IO thread, and the
     * caller's IOMain delivers the saved path on the main thread.
     */
    private Observable<String> downloadTtsAudio(String url, String fileName) {
        return N.API(OneselfService.class)
                .downloadFileWithDynamicUrlSync(url)
                .compose(N.bothIO())
                .map(body -> saveTtsAudioBody(body, url, fileName));
    }

    /**
     * Writes the audio under Constants.AUDIO_DIR, creating the directory if needed, and returns
     * the absolute path; a file with the same name is overwritten.
     */
    private String saveTtsAudioBody(ResponseBody body, String url, String fileName) throws Exception {
        if (body == null) {
            throw new IllegalStateException(getString(io.openim.android.ouiconversation.R.string.chat_tts_download_failed));
        }
        File dir = new File(Constants.AUDIO_DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException(getString(io.openim.android.ouiconversation.R.string.chat_tts_download_failed));
        }
        File outputFile = new File(dir, resolveTtsFileName(url, fileName));
        // The canonical path must sit strictly inside the audio directory; for example, a name
        // that resolves to the directory itself or to a path outside it is rejected and the body
        // is closed.
        if (!outputFile.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
            body.close();
            throw new IllegalStateException(getString(io.openim.android.ouiconversation.R.string.chat_tts_download_failed));
        }
        // try-with-resources closes the response body and both streams even when copying fails
        // partway; the copy uses a 4 KB buffer.
        try (ResponseBody responseBody = body;
             InputStream inputStream = responseBody.byteStream();
             OutputStream outputStream = new FileOutputStream(outputFile)) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
            outputStream.flush();
        }
        return outputFile.getAbsolutePath();
    }

    /**
     * Builds a sound message from the saved file with its measured duration; on a missing path,
     * missing vm or null message, the file is deleted and a failure toast shown.
     */
    private void sendTtsVoiceMessage(String absolutePath) {
        if (TextUtils.isEmpty(absolutePath) || vm == null) {
            safeDelete(absolutePath);
            toast(getString(R.string.send_failed));
            return;
        }
        long durationSeconds = resolveAudioDurationSeconds(absolutePath);
        Message message = OpenIMClient.getInstance().messageManager.createSoundMessageFromFullPath(
                absolutePath,
                durationSeconds
        );
        if (message == null) {
            safeDelete(absolutePath);
            toast(getString(R.string.send_failed));
            return;
        }
        vm.sendMsg(message);
    }

    /**
     * Stops any current preview, then streams the URL through the shared SPlayer; every player
     * callback is posted to the main thread before it touches state or views.
     */
    private void startTtsPreview(String url) {
        if (TextUtils.isEmpty(url)) return;
        stopTtsPreview();
        try {
            SPlayer.instance().playByUrl(url, new PlayerListener() {
                @Override
                public void LoadSuccess(SMediaPlayer mediaPlayer) {
                    Common.UIHandler.post(() -> {
                        try {
                            // The flag is set before the dialog check so that stopTtsPreview,
                            // which returns early when the flag is false, really stops the player
                            // if the sheet closed during loading.
                            ttsPreviewing = true;
                            if (!isTtsDialogShowing()) {
                                stopTtsPreview();
                                return;
                            }
                            SPlayer.instance().start();
                            ttsState = TTS_STATE_PLAYING;
                            refreshTtsDialogUi();
                        } catch (Exception e) {
                            ttsPreviewing = false;
                            ttsState = TTS_STATE_FAILED;
                            refreshTtsDialogUi();
                            toast(UserErrorMessage.fromThrowable(e));
                        }
                    });
                }

                @Override
                public void Loading(SMediaPlayer mediaPlayer, int percent) {
                }

                @Override
                public void onCompletion(SMediaPlayer mediaPlayer) {
                    Common.UIHandler.post(() -> {
                        ttsPreviewing = false;
                        // A finished preview returns to GENERATED when audio is cached, so the
                        // button offers "preview again".
                        ttsState = generatedTtsAudio != null ? TTS_STATE_GENERATED : TTS_STATE_IDLE;
                        refreshTtsDialogUi();
                    });
                }

                @Override
                public void onError(Exception e) {
                    Common.UIHandler.post(() -> {
                        ttsPreviewing = false;
                        ttsState = TTS_STATE_FAILED;
                        refreshTtsDialogUi();
                        toast(UserErrorMessage.fromThrowable(e));
                    });
                }
            });
        } catch (Exception e) {
            ttsPreviewing = false;
            ttsState = TTS_STATE_FAILED;
            refreshTtsDialogUi();
            toast(UserErrorMessage.fromThrowable(e));
        }
    }

    /**
     * Does nothing unless a preview was started here, so it is safe to call from every state
     * change; player errors on stop are ignored.
     */
    private void stopTtsPreview() {
        if (!ttsPreviewing) return;
        ttsPreviewing = false;
        try {
            SPlayer.instance().stop();
        } catch (Exception ignored) {
        }
    }

    /**
     * Rebuilds all voice chips; a tap selects the voice, saves it per user, drops cached audio if
     * the key changed, and redraws.
     */
    private void renderTtsVoiceOptions() {
        if (ttsBinding == null) return;
        ttsBinding.voiceOptions.removeAllViews();
        if (ttsVoices.isEmpty()) return;
        for (TtsService.Voice voice : ttsVoices) {
            boolean selected = TextUtils.equals(voice.voiceID, selectedTtsVoiceId);
            TextView option = buildTtsOptionView(voice.name, selected, v -> {
                selectedTtsVoiceId = voice.voiceID;
                persistTtsVoiceId(voice.voiceID);
                markTtsRequestDirty();
                renderTtsVoiceOptions();
                refreshTtsDialogUi();
            });
            ttsBinding.voiceOptions.addView(option);
        }
    }

    private void renderTtsStyleOptions() {
        if (ttsBinding == null) return;
        ttsBinding.styleOptions.removeAllViews();
        if (ttsStyles.isEmpty()) return;
        for (TtsService.Style style : ttsStyles) {
            // Styles without a label show their preset id instead.
            boolean selected = TextUtils.equals(style.stylePreset, selectedTtsStylePreset);
            TextView option = buildTtsOptionView(
                    TextUtils.isEmpty(style.label) ? style.stylePreset : style.label,
                    selected,
                    v -> {
                        selectedTtsStylePreset = style.stylePreset;
                        persistTtsStylePreset(style.stylePreset);
                        markTtsRequestDirty();
                        renderTtsStyleOptions();
                        refreshTtsDialogUi();
                    }
            );
            ttsBinding.styleOptions.addView(option);
        }
    }

    private void renderTtsSpeedOptions() {
        if (ttsBinding == null) return;
        ttsBinding.speedOptions.removeAllViews();
        // Floats are compared within 0.001 rather than exactly, so the stored 1.1f still matches
        // the 1.1f option after a save and restore.
        for (float speed : TTS_SPEED_OPTIONS) {
            boolean selected = Math.abs(speed - selectedTtsSpeed) < 0.001f;
            TextView option = buildTtsOptionView(
                    getString(io.openim.android.ouiconversation.R.string.chat_tts_speed_format, speed),
                    selected,
                    v -> {
                        selectedTtsSpeed = speed;
                        persistTtsSpeed(speed);
                        markTtsRequestDirty();
                        renderTtsSpeedOptions();
                        refreshTtsDialogUi();
                    }
            );
            ttsBinding.speedOptions.addView(option);
        }
    }

    /**
     * Builds one capsule chip 38dp tall with a 10dp right margin, 16dp side padding and a 68dp
     * minimum width; setSelected drives the background state and the text colour is chosen to
     * match.
     */
    private TextView buildTtsOptionView(String label, boolean selected, View.OnClickListener listener) {
        TextView optionView = new TextView(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Common.dp2px(38)
        );
        lp.rightMargin = Common.dp2px(10);
        optionView.setLayoutParams(lp);
        int horizontalPadding = Common.dp2px(16);
        optionView.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        optionView.setBackgroundResource(io.openim.android.ouiconversation.R.drawable.bg_channel_capsule_chip);
        optionView.setGravity(Gravity.CENTER);
        optionView.setMinWidth(Common.dp2px(68));
        optionView.setSelected(selected);
        optionView.setText(label);
        optionView.setTextColor(ContextCompat.getColor(requireContext(),
                selected ? R.color.primary_action_text : R.color.txt_black));
        optionView.setTextSize(13);
        optionView.setOnClickListener(listener);
        return optionView;
    }

    /**
     * Both buttons need non-blank text, a voice and a style, and no voice load, send or generation
     * in progress. Preview stays enabled while playing so it can stop playback. The label reads
     * stop, again or generate in that order of priority.
     */
    private void refreshTtsDialogUi() {
        if (ttsBinding == null) return;
        boolean hasText = !TextUtils.isEmpty(getTtsInputText().trim());
        boolean hasMetadata = hasText && !TextUtils.isEmpty(selectedTtsVoiceId) && !TextUtils.isEmpty(selectedTtsStylePreset);
        boolean generating = ttsState == TTS_STATE_GENERATING;
        boolean canPreview = hasMetadata && !ttsVoicesLoading && !ttsSending && !generating;
        boolean canSend = hasMetadata && !ttsVoicesLoading && !generating && !ttsSending;
        if (ttsState == TTS_STATE_PLAYING) {
            ttsBinding.previewAction.setText(io.openim.android.ouiconversation.R.string.chat_tts_preview_stop);
        } else if (canReuseGeneratedTts()) {
            ttsBinding.previewAction.setText(io.openim.android.ouiconversation.R.string.chat_tts_preview_again);
        } else {
            ttsBinding.previewAction.setText(io.openim.android.ouiconversation.R.string.chat_tts_preview_generate);
        }
        setTtsActionEnabled(ttsBinding.previewAction, canPreview);
        setTtsActionEnabled(ttsBinding.sendAction, canSend);

        // The status shows the first case that holds: loading voices, sending, generating,
        // playing, generated, failed, no voices, no styles, or else the default subtitle; the
        // spinner shows only for the first three.
        String statusText = getString(io.openim.android.ouiconversation.R.string.chat_tts_subtitle);
        int statusColor = ContextCompat.getColor(requireContext(), R.color.text_muted);
        boolean showProgress = false;
        if (ttsVoicesLoading) {
            statusText = getString(io.openim.android.ouiconversation.R.string.chat_tts_loading_voices);
            showProgress = true;
        } else if (ttsSending) {
            statusText = getString(io.openim.android.ouiconversation.R.string.chat_tts_sending);
            showProgress = true;
        } else if (ttsState == TTS_STATE_GENERATING) {
            statusText = getString(io.openim.android.ouiconversation.R.string.chat_tts_generating);
            showProgress = true;
        } else if (ttsState == TTS_STATE_PLAYING) {
            statusText = getString(io.openim.android.ouiconversation.R.string.chat_tts_playing);
            statusColor = ContextCompat.getColor(requireContext(), R.color.theme);
        } else if (ttsState == TTS_STATE_GENERATED) {
            statusText = getString(io.openim.android.ouiconversation.R.string.chat_tts_generated);
            statusColor = ContextCompat.getColor(requireContext(), R.color.theme);
        } else if (ttsState == TTS_STATE_FAILED) {
            statusText = getString(io.openim.android.ouiconversation.R.string.chat_tts_failed);
            statusColor = ContextCompat.getColor(requireContext(), R.color.txt_warning);
        } else if (!ttsVoicesLoading && ttsVoices.isEmpty()) {
            statusText = getString(io.openim.android.ouiconversation.R.string.chat_tts_no_voices);
        } else if (!ttsVoicesLoading && ttsStyles.isEmpty()) {
            statusText = getString(io.openim.android.ouiconversation.R.string.chat_tts_no_styles);
        }
        ttsBinding.progress.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        ttsBinding.statusText.setText(statusText);
        ttsBinding.statusText.setTextColor(statusColor);
    }

    /**
     * Disabled actions stay visible at 45% opacity.
     */
    private void setTtsActionEnabled(TextView actionView, boolean enabled) {
        actionView.setEnabled(enabled);
        actionView.setAlpha(enabled ? 1f : 0.45f);
    }

    /**
     * Shows the current character count against TTS_TEXT_MAX_LENGTH, for example 12 and 2000
     * passed to the counter format.
     */
    private void syncTtsCounter() {
        if (ttsBinding == null) return;
        int count = getTtsInputText().length();
        ttsBinding.charCount.setText(getString(
                io.openim.android.ouiconversation.R.string.chat_tts_counter,
                count,
                TTS_TEXT_MAX_LENGTH
        ));
    }

    /**
     * Rejects blank or over-long text with a toast, then fills in missing voice and style
     * selections and fails if the lists give none; the speed is snapped last, so a true result
     * means the request fields are complete.
     */
    private boolean validateTtsInput() {
        String text = getTtsInputText();
        if (TextUtils.isEmpty(text.trim())) {
            toast(getString(io.openim.android.ouiconversation.R.string.chat_tts_text_required));
            return false;
        }
        if (text.length() > TTS_TEXT_MAX_LENGTH) {
            toast(getResources().getQuantityString(
                    io.openim.android.ouiconversation.R.plurals.chat_tts_text_limit,
                    TTS_TEXT_MAX_LENGTH,
                    TTS_TEXT_MAX_LENGTH
            ));
            return false;
        }
        ensureSelectedTtsVoice(null);
        if (TextUtils.isEmpty(selectedTtsVoiceId)) {
            toast(getString(io.openim.android.ouiconversation.R.string.chat_tts_no_voices));
            return false;
        }
        ensureSelectedTtsStyle(null);
        if (TextUtils.isEmpty(selectedTtsStylePreset)) {
            toast(getString(io.openim.android.ouiconversation.R.string.chat_tts_no_styles));
            return false;
        }
        ensureSelectedTtsSpeed();
        return true;
    }

    /**
     * Selection order: keep the current voice if it is still listed, else the preferred id if
     * listed, else the first voice flagged default, else the first voice. For example, with the
     * saved voice removed, no preferred id and no default flag, the first voice is chosen; an
     * empty list clears the selection.
     */
    private void ensureSelectedTtsVoice(@Nullable String preferred) {
        if (ttsVoices.isEmpty()) {
            selectedTtsVoiceId = null;
            return;
        }
        if (findTtsVoiceById(selectedTtsVoiceId) != null) {
            return;
        }
        if (!TextUtils.isEmpty(preferred) && findTtsVoiceById(preferred) != null) {
            selectedTtsVoiceId = preferred;
            return;
        }
        for (TtsService.Voice voice : ttsVoices) {
            if (voice != null && voice.isDefault) {
                selectedTtsVoiceId = voice.voiceID;
                return;
            }
        }
        selectedTtsVoiceId = ttsVoices.get(0).voiceID;
    }

    /**
     * Same order as for voices, except there is no default-flag step: current, then preferred,
     * then the first style.
     */
    private void ensureSelectedTtsStyle(@Nullable String preferred) {
        if (ttsStyles.isEmpty()) {
            selectedTtsStylePreset = null;
            return;
        }
        if (findTtsStyleByPreset(selectedTtsStylePreset) != null) {
            return;
        }
        if (!TextUtils.isEmpty(preferred) && findTtsStyleByPreset(preferred) != null) {
            selectedTtsStylePreset = preferred;
            return;
        }
        selectedTtsStylePreset = ttsStyles.get(0).stylePreset;
    }

    /**
     * Values outside 0.7 to 1.2 become 1.0, and values inside that match no option within 0.001
     * also become 1.0; for example 1.05 becomes 1.0, while 1.1 stays as the 1.1f option.
     */
    private void ensureSelectedTtsSpeed() {
        float target = selectedTtsSpeed;
        if (target < 0.7f || target > 1.2f) {
            target = 1.0f;
        }
        for (float option : TTS_SPEED_OPTIONS) {
            if (Math.abs(option - target) < 0.001f) {
                selectedTtsSpeed = option;
                return;
            }
        }
        selectedTtsSpeed = 1.0f;
    }

    /**
     * Null entries are skipped, and an empty id always returns null.
     */
    private TtsService.Voice findTtsVoiceById(@Nullable String voiceId) {
        if (TextUtils.isEmpty(voiceId)) return null;
        for (TtsService.Voice voice : ttsVoices) {
            if (voice != null && TextUtils.equals(voice.voiceID, voiceId)) {
                return voice;
            }
        }
        return null;
    }

    private TtsService.Style findTtsStyleByPreset(@Nullable String stylePreset) {
        if (TextUtils.isEmpty(stylePreset)) return null;
        for (TtsService.Style style : ttsStyles) {
            if (style != null && TextUtils.equals(style.stylePreset, stylePreset)) {
                return style;
            }
        }
        return null;
    }

    /**
     * Nothing changes while generating or sending. Otherwise any preview stops, and cached audio
     * whose key no longer matches is discarded with the state set to IDLE. A FAILED state is kept
     * so the error stays visible until the next request.
     */
    private void markTtsRequestDirty() {
        if (ttsState == TTS_STATE_GENERATING || ttsSending) {
            return;
        }
        if (ttsPreviewing) {
            stopTtsPreview();
        }
        if (generatedTtsAudio != null && !canReuseGeneratedTts()) {
            generatedTtsAudio = null;
            ttsRequestKey = null;
            if (ttsState != TTS_STATE_FAILED) {
                ttsState = TTS_STATE_IDLE;
            }
            return;
        }
        if (generatedTtsAudio == null && ttsState != TTS_STATE_FAILED) {
            ttsState = TTS_STATE_IDLE;
        }
    }

    /**
     * Reusable only when audio exists, has a URL, and was produced by exactly the current text,
     * voice, style and speed.
     */
    private boolean canReuseGeneratedTts() {
        return generatedTtsAudio != null
                && !TextUtils.isEmpty(generatedTtsAudio.url)
                && TextUtils.equals(ttsRequestKey, buildCurrentTtsRequestKey());
    }

    /**
     * For example, text "hi", voice "v1", style "calm" and speed 1.1 give "hi|v1|calm|1.1";
     * Locale.US keeps a dot as the decimal mark, and null ids become empty strings.
     */
    private String buildCurrentTtsRequestKey() {
        return getTtsInputText() + "|" + safeText(selectedTtsVoiceId) + "|" +
                safeText(selectedTtsStylePreset) + "|" +
                String.format(Locale.US, "%.1f", selectedTtsSpeed);
    }

    /**
     * Reads the selection saved for the current user; an empty stored id becomes null, and a
     * non-positive stored speed becomes 1.0 before ensureSelectedTtsSpeed snaps it.
     */
    private void restoreTtsSelectionPreferences() {
        SharedPreferencesUtil prefs = SharedPreferencesUtil.get(BaseApp.inst());
        selectedTtsVoiceId = emptyToNull(prefs.getString(buildTtsPreferenceKey(TTS_PREF_VOICE_ID)));
        selectedTtsStylePreset = emptyToNull(prefs.getString(buildTtsPreferenceKey(TTS_PREF_STYLE_PRESET)));
        float restoredSpeed = prefs.getFloat(buildTtsPreferenceKey(TTS_PREF_SPEED));
        selectedTtsSpeed = restoredSpeed > 0f ? restoredSpeed : 1.0f;
    }

    /**
     * Empty ids are not stored, so an earlier valid choice is not overwritten with nothing.
     */
    private void persistTtsVoiceId(@Nullable String voiceId) {
        if (TextUtils.isEmpty(voiceId)) return;
        SharedPreferencesUtil.get(BaseApp.inst()).setCache(buildTtsPreferenceKey(TTS_PREF_VOICE_ID), voiceId);
    }

    private void persistTtsStylePreset(@Nullable String stylePreset) {
        if (TextUtils.isEmpty(stylePreset)) return;
        SharedPreferencesUtil.get(BaseApp.inst()).setCache(buildTtsPreferenceKey(TTS_PREF_STYLE_PRESET), stylePreset);
    }

    private void persistTtsSpeed(float speed) {
        SharedPreferencesUtil.get(BaseApp.inst()).setCache(buildTtsPreferenceKey(TTS_PREF_SPEED), speed);
    }

    /**
     * Appends the logged-in user id, so "chat_tts_speed" for user "u1" becomes
     * "chat_tts_speed_u1"; with no login certificate the suffix is empty.
     */
    private String buildTtsPreferenceKey(String baseKey) {
        String userId = BaseApp.inst() != null && BaseApp.inst().loginCertificate != null
                ? safeText(BaseApp.inst().loginCertificate.userID)
                : "";
        return baseKey + "_" + userId;
    }

    private String emptyToNull(String value) {
        return TextUtils.isEmpty(value) ? null : value;
    }

    private String getTtsInputText() {
        return ttsBinding == null || ttsBinding.input.getText() == null
                ? ""
                : ttsBinding.input.getText().toString();
    }

    private boolean isTtsDialogShowing() {
        return ttsDialog != null && ttsDialog.isShowing() && ttsBinding != null;
    }

    /**
     * Clears the fields and removes the dismiss listener before dismissing, so the listener's
     * cleanup does not run a second time; with no dialog, only the binding is cleared.
     */
    private void releaseTtsDialog() {
        stopTtsPreview();
        if (ttsDialog != null) {
            BottomSheetDialog dialog = ttsDialog;
            ttsDialog = null;
            ttsBinding = null;
            dialog.setOnDismissListener(null);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            return;
        }
        ttsBinding = null;
    }

    /**
     * Converts the file's metadata duration to whole seconds with rounding and a floor of 1; for
     * example 2400 ms gives 2 and 400 ms gives 1. A missing or unreadable duration also gives 1.
     */
    private long resolveAudioDurationSeconds(String absolutePath) {
        android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
        try {
            retriever.setDataSource(absolutePath);
            String durationText = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (TextUtils.isEmpty(durationText)) return 1L;
            long durationMs = Long.parseLong(durationText);
            return Math.max(1L, Math.round(durationMs / 1000f));
        } catch (Exception e) {
            L.e(e.getMessage());
            return 1L;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Prefers the server's file name, then the last URL path segment, each cut to a bare name; if
     * both are empty it uses "tts_" plus the current milliseconds and ".mp3".
     */
    private String resolveTtsFileName(String url, String fileName) {
        String name = baseFileName(fileName);
        if (!TextUtils.isEmpty(name)) return name;
        String lastSegment = baseFileName(Uri.parse(url).getLastPathSegment());
        if (!TextUtils.isEmpty(lastSegment)) return lastSegment;
        return "tts_" + System.currentTimeMillis() + ".mp3";
    }

    /**
     * Converts backslashes to slashes and keeps only the last component, so "a\\b\\c.mp3" becomes
     * "c.mp3"; empty results, "." and ".." return null.
     */
    private String baseFileName(String value) {
        if (TextUtils.isEmpty(value)) return null;
        String name = new File(value.replace('\\', '/')).getName();
        if (TextUtils.isEmpty(name) || ".".equals(name) || "..".equals(name)) return null;
        return name;
    }

    /**
     * Bottom sheet with a send-location row, a live-share row whose label shows stop while
     * sharing, and a custom-share row only when customer-service access is granted; each row
     * dismisses the sheet before acting.
     */
    private void showLocationActionSheet() {
        if (getContext() == null) return;
        BottomSheetDialog actionDialog = new BottomSheetDialog(requireContext());
        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(
                Common.dp2px(20),
                Common.dp2px(12),
                Common.dp2px(20),
                Common.dp2px(20)
        );
        container.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.surface_elevated));

        container.addView(buildLocationActionItem(getString(R.string.send_location), v -> {
            actionDialog.dismiss();
            showLocationPicker();
        }));
        container.addView(buildLocationActionItem(vm != null && vm.isLiveLocationSharing()
                ? getString(R.string.live_location_stop)
                : getString(R.string.share_location), v -> {
            actionDialog.dismiss();
            openLiveLocationPage();
        }));
        if (hasCustomerServiceAccess()) {
            container.addView(buildLocationActionItem(getString(R.string.custom_share_location), v -> {
                actionDialog.dismiss();
                showCustomLiveLocationPicker();
            }));
        }

        actionDialog.setContentView(container);
        actionDialog.show();
    }

    /**
     * Capabilities are null until the repository's refresh delivers them, and are treated as no
     * access until then.
     */
    private boolean hasCustomerServiceAccess() {
        CustomerServiceRepository.Capabilities capabilities =
                customerServiceRepository.capabilities.val();
        return capabilities != null && capabilities.customerService;
    }

    private View buildLocationActionItem(String text, View.OnClickListener listener) {
        TextView textView = new TextView(getContext());
        textView.setPadding(
                Common.dp2px(4),
                Common.dp2px(16),
                Common.dp2px(4),
                Common.dp2px(16)
        );
        textView.setText(text);
        textView.setTextColor(ContextCompat.getColor(requireContext(), R.color.txt_black));
        textView.setTextSize(16);
        textView.setOnClickListener(listener);
        return textView;
    }

    /**
     * Acts only with location permission. When already sharing it stops with the reason
     * "user_stop" and does not open the page; otherwise it starts sharing and opens
     * LiveLocationActivity.
     */
    private void openLiveLocationPage() {
        if (vm == null || getActivity() == null) return;
        hasLocation.safeGo(() -> {
            ((ChatActivity) getActivity()).prepareForLiveLocationPage();
            if (vm.isLiveLocationSharing()) {
                vm.stopLiveLocationShare("user_stop");
                return;
            }
            vm.startLiveLocationShare();
            getActivity().startActivity(new Intent(getActivity(), LiveLocationActivity.class));
        });
    }

    /**
     * The call action does nothing unless the calling service route resolves; the call itself is
     * started by the host ChatActivity.
     */
    private void goToCall() {
        CallingService callingService =
                (CallingService) ARouter.getInstance().build("/CallingService/CallingServiceImp").navigation();
        if (null == callingService) return;
        ChatActivity chatActivity = (ChatActivity) getActivity();
        if (chatActivity != null) {
            chatActivity.goToCall();
        }
    }

    /**
     * Lets the host open the TTS sheet without going through the grid.
     */
    public void openTtsComposer() {
        showTtsDialog();
    }

    public void openMediaPicker() {
        showMediaPicker();
    }

    /**
     * The new listener is told the current shortcut at once, even when it is null, so its UI
     * starts in sync.
     */
    public void setRecentScreenshotListener(RecentScreenshotListener listener) {
        this.recentScreenshotListener = listener;
        if (listener != null) {
            listener.onRecentScreenshotChanged(recentScreenshotUri);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hasLocation = new HasPermissions(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        hasCamera = new HasPermissions(getActivity(), Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        hasMedia = new HasPermissions(getActivity(), MediaPermissionCompat.allMediaPickerPermissions());
        // The refresh result is observed in onViewCreated, which rebuilds the menu when
        // capabilities arrive.
        customerServiceRepository.refreshCapabilities();
    }

    @Override
    public void onDestroyView() {
        // Bumping the operation id makes every pending rich-media upload callback see itself as
        // stale and stop.
        richMediaOperationId++;
        cancelVideoPreparation();
        releaseTtsDialog();
        releaseRichMediaDialog();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // shutdownNow discards queued tasks and interrupts the running one; any later execute call
        // is refused, which the submit sites check for or catch.
        mediaExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = FragmentInputExpandBinding.inflate(inflater);
        init();
        return v.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each capabilities change rebuilds the three menu lists and gives the adapter a fresh
        // copy of the action ids.
        customerServiceRepository.capabilities.observe(getViewLifecycleOwner(), capabilities -> {
            buildMenuItems();
            menuAdapter.setItems(new ArrayList<>(menuActions));
        });
    }

    /**
     * Builds the menu lists, sets a four-column grid with row spacing, binds items by position
     * from the parallel lists, and starts the first screenshot query.
     */
    private void init() {
        buildMenuItems();
        v.getRoot().setLayoutManager(new GridLayoutManager(getContext(), MENU_COLUMN_COUNT));
        v.getRoot().addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                       @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                // Positions 0 to 3 form the first row and get no top offset; position 4 onward
                // gets a 16dp gap above.
                if (parent.getChildAdapterPosition(view) >= MENU_COLUMN_COUNT) {
                    outRect.top = Common.dp2px(MENU_ROW_GAP_DP);
                }
            }
        });

        menuAdapter = new RecyclerViewAdapter<Integer, ExpandHolder>(ExpandHolder.class) {
            @Override
            public void onBindView(ExpandHolder holder, Integer data, final int position) {
                // Forces every icon to 36dp and centres it without scaling up, whatever size the
                // layout declares.
                ViewGroup.LayoutParams layoutParams = holder.v.icon.getLayoutParams();
                layoutParams.width = layoutParams.height = Common.dp2px(36);
                holder.v.icon.setLayoutParams(layoutParams);
                holder.v.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                holder.v.icon.setImageResource(menuIcons.get(position));
                holder.v.label.setText(getMenuTitle(position));
                holder.v.iconPlate.setClipToOutline(true);
                holder.v.iconPlate.setBackgroundResource(io.openim.android.ouiconversation.R.drawable.bg_chat_more_item);
                holder.v.label.setTextColor(ContextCompat.getColor(requireContext(),
                        io.openim.android.ouiconversation.R.color.chat_more_label));
                holder.v.menu.setContentDescription(getMenuTitle(position));
                holder.v.menu.setOnClickListener(v1 -> {
                    // The action is read by position at click time, so it follows the current
                    // menuActions list.
                    switch (menuActions.get(position)) {
                        case ACTION_ALBUM:
                            showMediaPicker();
                            break;
                        case ACTION_CAMERA:
                            showCameraPicker();
                            break;
                        case ACTION_FAVORITE:
                            showFavoritePicker();
                            break;
                        case ACTION_FILE:
                            showFilePicker();
                            break;
                        case ACTION_CARD:
                            showCardPicker();
                            break;
                        case ACTION_LOCATION:
                            showLocationActionSheet();
                            break;
                        case ACTION_CALL:
                            goToCall();
                            break;
                        case ACTION_VOICE_IMPORT:
                            if (getActivity() instanceof ChatActivity) {
                                ((ChatActivity) getActivity()).importVoice(null);
                            }
                            break;
                    }
                });
            }
        };
        v.getRoot().setAdapter(menuAdapter);
        menuAdapter.setItems(new ArrayList<>(menuActions));
        refreshRecentScreenshotShortcut();
    }

    /**
     * Order: album, camera, location, call, favorite if its route exists, contact card, voice
     * import if the host allows it, and file last. For example, with neither optional item there
     * are six entries in two rows.
     */
    private void buildMenuItems() {
        menuIcons.clear();
        menuTitles.clear();
        menuActions.clear();

        addMenuItem(ACTION_ALBUM, io.openim.android.ouiconversation.R.drawable.ic_chat_tool_album,
                BaseApp.inst().getString(R.string.album));
        addMenuItem(ACTION_CAMERA, io.openim.android.ouiconversation.R.drawable.ic_chat_tool_camera,
                BaseApp.inst().getString(io.openim.android.ouiconversation.R.string.chat_tool_capture));
        addMenuItem(ACTION_LOCATION, io.openim.android.ouiconversation.R.drawable.ic_chat_tool_location,
                BaseApp.inst().getString(R.string.location));
        addMenuItem(ACTION_CALL, io.openim.android.ouiconversation.R.drawable.ic_chat_tool_voice_call,
                BaseApp.inst().getString(R.string.voice_calls));
        if (hasFavoritePicker()) {
            addMenuItem(ACTION_FAVORITE, io.openim.android.ouiconversation.R.drawable.ic_chat_tool_favorite,
                    BaseApp.inst().getString(R.string.favorite));
        }
        addMenuItem(ACTION_CARD, io.openim.android.ouiconversation.R.drawable.ic_chat_tool_contact_card,
                BaseApp.inst().getString(io.openim.android.ouiconversation.R.string.chat_tool_contact_card));
        if (getActivity() instanceof ChatActivity && ((ChatActivity) getActivity()).canImportVoice()) {
            // This entry reuses the voice-call icon and has a hard-coded title instead of a string
            // resource.
            addMenuItem(ACTION_VOICE_IMPORT, io.openim.android.ouiconversation.R.drawable.ic_chat_tool_voice_call, "上传语音");
        }

        addMenuItem(ACTION_FILE, io.openim.android.ouiconversation.R.drawable.ic_chat_tool_file,
                BaseApp.inst().getString(R.string.file));
    }

    private void addMenuItem(int action, int icon, String title) {
        menuActions.add(action);
        menuIcons.add(icon);
        menuTitles.add(title);
    }

    private boolean hasFavoritePicker() {
        return Common.routeExist("/main/FavoritePickerActivity") != null;
    }

    /**
     * The album entry shows the publish-photo title when the chat allows channel publishing; other
     * titles come from menuTitles.
     */
    private String getMenuTitle(int position) {
        if (menuActions.get(position) == ACTION_ALBUM && canPublishChannel()) {
            return BaseApp.inst().getString(R.string.push_photo);
        }
        return menuTitles.get(position);
    }

    /**
     * Each time the panel is shown again, a new screenshot query runs.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && v != null) {
            refreshRecentScreenshotShortcut();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden() && v != null) {
            refreshRecentScreenshotShortcut();
        }
    }

    /**
     * The generation is taken before any early return, so even the no-permission path goes through
     * the same stale check. The query runs on mediaExecutor with the application context, and its
     * result is posted back to the main thread.
     */
    private void refreshRecentScreenshotShortcut() {
        final int generation = ++recentScreenshotQueryGeneration;
        Context appContext = getContext();
        if (appContext == null || !hasImageReadAccess(appContext) || mediaExecutor.isShutdown()) {
            updateRecentScreenshotShortcut(generation, null);
            return;
        }
        Context finalContext = appContext.getApplicationContext();
        mediaExecutor.execute(() -> {
            Uri latestUri = queryRecentScreenshot(finalContext);
            Common.UIHandler.post(() -> updateRecentScreenshotShortcut(generation, latestUri));
        });
    }

    /**
     * Drops results from older queries or after the view is gone. A screenshot already sent or
     * dismissed becomes null, and listeners are told only when the value changes; String.valueOf
     * makes two nulls compare equal.
     */
    private void updateRecentScreenshotShortcut(int generation, @Nullable Uri uri) {
        if (generation != recentScreenshotQueryGeneration || !isAdded() || v == null) {
            return;
        }
        if (isRecentScreenshotHandled(uri)) {
            uri = null;
        }
        if (TextUtils.equals(String.valueOf(recentScreenshotUri), String.valueOf(uri))) {
            return;
        }
        recentScreenshotUri = uri;
        if (recentScreenshotListener != null) {
            recentScreenshotListener.onRecentScreenshotChanged(uri);
        }
    }

    /**
     * Records the dismissed screenshot as handled and bumps the generation, so a query already
     * running cannot bring it back.
     */
    public void dismissRecentScreenshotShortcut() {
        Uri uri = recentScreenshotUri;
        if (uri == null) return;
        markRecentScreenshotHandled(uri);
        recentScreenshotQueryGeneration++;
        recentScreenshotUri = null;
        if (recentScreenshotListener != null) {
            recentScreenshotListener.onRecentScreenshotChanged(null);
        }
    }

    /**
     * When a positive handled id is stored and the URI ends in a numeric id, any id at or below it
     * counts as handled; for example, with 500 stored, 498 is handled and 501 is not. Otherwise
     * the full URI strings must match.
     */
    private boolean isRecentScreenshotHandled(@Nullable Uri uri) {
        if (uri == null) return false;
        SharedPreferencesUtil preferences = SharedPreferencesUtil.get(BaseApp.inst());
        long handledId = preferences.getLong(PREF_RECENT_SCREENSHOT_HANDLED_ID);
        try {
            long id = ContentUris.parseId(uri);
            if (handledId > 0L) {
                return id <= handledId;
            }
        } catch (RuntimeException ignored) {
        }
        return TextUtils.equals(preferences.getString(PREF_RECENT_SCREENSHOT_HANDLED_URI),
                uri.toString());
    }

    /**
     * The URI string is always stored; the numeric id is stored only when the URI ends in one.
     */
    private void markRecentScreenshotHandled(Uri uri) {
        SharedPreferencesUtil preferences = SharedPreferencesUtil.get(BaseApp.inst());
        preferences.setCache(PREF_RECENT_SCREENSHOT_HANDLED_URI, uri.toString());
        try {
            preferences.setCache(PREF_RECENT_SCREENSHOT_HANDLED_ID, ContentUris.parseId(uri));
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * On API 33 and above it checks READ_MEDIA_IMAGES, and on 34 and above it also accepts access
     * limited to user-selected media; older versions check READ_EXTERNAL_STORAGE.
     */
    private boolean hasImageReadAccess(@NonNull Context context) {
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            return Build.VERSION.SDK_INT >= 34 && ContextCompat.checkSelfPermission(
                    context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    private Uri queryRecentScreenshot(@NonNull Context appContext) {
        String[] projection;
        // RELATIVE_PATH exists only from API 29, so the projection and the read below both branch
        // on the version.
        if (Build.VERSION.SDK_INT >= 29) {
            projection = new String[]{
                    MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.RELATIVE_PATH,
                    MediaStore.Images.ImageColumns.DATE_TAKEN,
                    MediaStore.Images.ImageColumns.DATE_ADDED,
                    MediaStore.Images.ImageColumns.DATE_MODIFIED
            };
        } else {
            projection = new String[]{
                    MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.DATE_TAKEN,
                    MediaStore.Images.ImageColumns.DATE_ADDED,
                    MediaStore.Images.ImageColumns.DATE_MODIFIED
            };
        }
        try (Cursor cursor = appContext.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                MediaStore.Images.ImageColumns.DATE_ADDED + " DESC")) {
            if (cursor == null) return null;
            int scanned = 0;
            // Only the 24 newest images are inspected.
            while (cursor.moveToNext() && scanned < 24) {
                scanned++;
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID));
                String displayName = cursor.getString(cursor.getColumnIndexOrThrow(
                        MediaStore.Images.ImageColumns.DISPLAY_NAME));
                String relativePath = Build.VERSION.SDK_INT >= 29
                        ? cursor.getString(cursor.getColumnIndexOrThrow(
                        MediaStore.Images.ImageColumns.RELATIVE_PATH))
                        : null;
                String bucketName = cursor.getString(cursor.getColumnIndexOrThrow(
                        MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
                long dateTakenMs = cursor.getLong(cursor.getColumnIndexOrThrow(
                        MediaStore.Images.ImageColumns.DATE_TAKEN));
                // DATE_ADDED and DATE_MODIFIED are stored in seconds, so they are scaled to
                // milliseconds to compare with DATE_TAKEN; the latest of the three is passed to
                // the policy.
                long dateAddedMs = cursor.getLong(cursor.getColumnIndexOrThrow(
                        MediaStore.Images.ImageColumns.DATE_ADDED)) * 1000L;
                long dateModifiedMs = cursor.getLong(cursor.getColumnIndexOrThrow(
                        MediaStore.Images.ImageColumns.DATE_MODIFIED)) * 1000L;
                long effectiveDateMs = Math.max(dateTakenMs,
                        Math.max(dateAddedMs, dateModifiedMs));
                if (RecentScreenshotPolicy.isRecentScreenshot(
                        displayName, relativePath, bucketName, effectiveDateMs,
                        System.currentTimeMillis())) {
                    // Rows come newest-added first, so the first row the policy accepts is the one
                    // offered.
                    return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                }
            }
        } catch (Exception e) {
            L.e("query recent screenshot failed: " + e.getClass().getSimpleName());
        }
        return null;
    }

    /**
     * The shortcut is cleared and marked handled before the path is resolved, so a second tap
     * finds no URI and sends nothing more. The media then go through dispatchResolvedMedia, where
     * an embedded listener can still claim them.
     */
    public void sendRecentScreenshot() {
        Uri uri = recentScreenshotUri;
        Context context = getContext();
        if (uri == null || context == null) return;
        markRecentScreenshotHandled(uri);
        recentScreenshotUri = null;
        if (recentScreenshotListener != null) {
            recentScreenshotListener.onRecentScreenshotChanged(null);
        }
        String mimeType = resolveUriMimeType(uri);
        GetFilePathFromUri.getFileAbsolutePathAsync(context, uri, path -> {
            if (!isAdded() || TextUtils.isEmpty(path)) {
                toast(getString(R.string.file_not_find));
                return;
            }
            closeToolPanel();
            dispatchResolvedMedia(new PendingMedia[]{
                    new PendingMedia(null, path, mimeType, false)
            });
        });
    }

    /**
     * Requires a group chat whose group info passes ChannelMetadata.isRead and whose member info
     * is loaded with a role level other than 20.
     */
    private boolean canPublishChannel() {
        return vm != null && !vm.isSingleChat &&
                vm.groupInfo.val() != null &&
                ChannelMetadata.isRead(vm.groupInfo.val()) &&
                vm.memberInfo.val() != null &&
                vm.memberInfo.val().getRoleLevel() != 20;
    }

    /**
     * Uses the picker's display name for the file message, falling back to the file's own name,
     * and shows a not-found notice when no path was resolved.
     */
    private void handleResolvedFilePath(String filePath, String displayName) {
        if (!isAdded()) return;
        if (TextUtils.isEmpty(filePath)) {
            AppNotice.makeText(getContext(), R.string.file_not_find, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            String fileName = TextUtils.isEmpty(displayName) ? new File(filePath).getName() : displayName;
            Message fileMessage = OpenIMClient.getInstance().messageManager.createFileMessageFromFullPath(filePath, fileName);
            vm.sendFileMsg(fileMessage);
        } catch (Exception e) {
            L.e("send resolved file failed: " + e.getClass().getSimpleName());
            toast(getString(R.string.send_failed));
        }
    }

    /**
     * Full permission opens the in-app picker. A partial grant with something granted also opens
     * it. Nothing granted, or any denial, opens the system document picker.
     */
    private void showMediaPicker() {
        if (getActivity() == null) return;
        if (hasMedia == null) {
            hasMedia = new HasPermissions(getActivity(),
                    MediaPermissionCompat.allMediaPickerPermissions());
        }
        hasMedia.safeGo(new HasPermissions.OnGrantedListener() {
            @Override
            public void onGranted() {
                launchBrandedMediaPicker();
            }

            @Override
            public void onGrantedPart(List<String> granted) {
                if (granted.isEmpty()) {
                    launchFallbackMediaPicker();
                } else {
                    launchBrandedMediaPicker();
                }
            }

            @Override
            public void onDeniedPart(List<String> denied, boolean isHasFlagDenied) {
                launchFallbackMediaPicker();
            }
        });
    }

    private void launchBrandedMediaPicker() {
        if (!isAdded()) return;
        try {
            // The query filter marks items whose MIME type contains "tiff" to be filtered out;
            // selection allows mixed images and videos up to nine, with previews and an
            // original-size toggle.
            PictureSelector.create(this)
                    .openGallery(SelectMimeType.ofAll())
                    .isGif(true)
                    .setQueryFilterListener(media -> {
                        String mimeType = media.getMimeType();
                        return mimeType != null && mimeType.toLowerCase(Locale.ROOT).contains("tiff");
                    })
                    .setSelectorUIStyle(RallevikMediaPickerStyle.create(requireContext()))
                    .setImageEngine(GlideEngine.createGlideEngine())
                    .setSelectionMode(SelectModeConfig.MULTIPLE)
                    .isWithSelectVideoImage(true)
                    .setMaxSelectNum(MEDIA_MAX_SELECT_COUNT)
                    .setMaxVideoSelectNum(MEDIA_MAX_SELECT_COUNT)
                    .isDirectReturnSingle(false)
                    .isFastSlidingSelect(true)
                    .setImageSpanCount(4)
                    .setDefaultAlbumName(getString(R.string.media_picker_recent))
                    .isDisplayCamera(false)
                    .isOriginalControl(true)
                    .isPreviewImage(true)
                    .isPreviewVideo(true)
                    .isPreviewFullScreenMode(false)
                    .isPreviewZoomEffect(false)
                    .setEditMediaInterceptListener((fragment, media, requestCode) -> {
                        String path = media == null ? null : media.getAvailablePath();
                        String mimeType = media == null ? null : media.getMimeType();
                        // Editing is refused for animated sources, detected from the path or from
                        // a gif or webp MIME type, and for items without a path.
                        boolean animated = ImageEditorActivity.isAnimatedSource(path)
                                || !TextUtils.isEmpty(mimeType) && (
                                        mimeType.toLowerCase(Locale.ROOT).contains("gif")
                                                || mimeType.toLowerCase(Locale.ROOT).contains("webp"));
                        if (TextUtils.isEmpty(path) || animated) {
                            toast(getString(io.openim.android.ouiconversation.R.string.image_editor_unsupported_animated));
                            return;
                        }
                        // The editor is started from the picker's fragment with the picker's
                        // request code, so the edited result returns to the picker.
                        fragment.startActivityForResult(
                                ImageEditorActivity.createPickerIntent(requireContext(), path),
                                requestCode);
                    })
                    .setInjectLayoutResourceListener((context, resourceSource) -> {
                        // Sources 1 and 7 get this module's custom layouts; any other source gets
                        // 0.
                        if (resourceSource == 1) {
                            return io.openim.android.ouiconversation.R.layout.layout_chat_media_picker;
                        }
                        if (resourceSource == 7) {
                            return io.openim.android.ouiconversation.R.layout.layout_chat_media_preview_image;
                        }
                        return 0;
                    })
                    .isMaxSelectEnabledMask(true)
                    .isSelectZoomAnim(true)
                    .isOpenClickSound(false)
                    .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                    .forResult(albumPickerLauncher);
        } catch (Exception e) {
            L.e("open branded media picker failed: " + e.getClass().getSimpleName());
            // If the in-app picker cannot open, the system document picker is tried instead.
            launchFallbackMediaPicker();
        }
    }

    private void launchFallbackMediaPicker() {
        try {
            fallbackMediaDocumentsLauncher.launch(new String[]{"image/*", "video/*"});
        } catch (Exception e) {
            L.e("open fallback media picker failed: " + e.getClass().getSimpleName());
            toast(getString(R.string.open_permissions_tips));
        }
    }

    private void showCameraPicker() {
        if (hasCamera == null) {
            hasCamera = new HasPermissions(getActivity(), Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        }

        hasCamera.safeGo(() -> {
            try {
                if (getActivity() == null) return;
                Intent intent = new Intent(getActivity(), ShootActivity.class);
                // ShootActivity is asked for both photo and video capture; its result arrives in
                // cameraLauncher.
                intent.putExtra("result", ShootActivity.BUTTON_STATE_BOTH);
                cameraLauncher.launch(intent);
            } catch (Exception e) {
                L.e(e.getMessage());
                toast(getString(R.string.send_failed));
            }
        });
    }

    private void showFilePicker() {
        try {
            filePickerLauncher.launch("*/*");
        } catch (Exception e) {
            L.e(e.getMessage());
        }
    }

    /**
     * The favorite picker lives in another module, so its class comes from the router; an unknown
     * route shows unsupported instead.
     */
    private void showFavoritePicker() {
        if (getActivity() == null) return;
        Postcard postcard = Common.routeExist("/main/FavoritePickerActivity");
        if (postcard == null || postcard.getDestination() == null) {
            toast(getString(R.string.unsupported_type));
            return;
        }
        favoritePickerLauncher.launch(new Intent(getActivity(), postcard.getDestination()));
    }

    /**
     * Rejects null and hint messages, content types outside 1 to 999, and 2101; for example 1000
     * and 2101 are both refused.
     */
    private boolean isActionableFavoriteMessage(Message message) {
        if (message == null || IMUtil.isHintCustomMessage(message)) {
            return false;
        }
        int contentType = message.getContentType();
        return contentType > 0 && contentType < 1000 && contentType != 2101;
    }

    /**
     * Asks for an optional caption; the text is trimmed before sending, and cancel sends nothing.
     */
    private void promptRichMediaCaption(List<String> mediaPaths) {
        if (getContext() == null || mediaPaths == null || mediaPaths.isEmpty()) return;
        EditText input = new EditText(getContext());
        int padding = Common.dp2px(16);
        int verticalPadding = Common.dp2px(12);
        input.setPadding(padding, verticalPadding, padding, verticalPadding);
        input.setHint(R.string.say_more2);
        input.setMinLines(2);
        input.setMaxLines(4);
        input.setTextSize(16);
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.rich_media)
                .setView(input)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.send, (dialog, which) -> {
                    String text = input.getText() == null ? "" : input.getText().toString().trim();
                    sendRichMediaMessage(mediaPaths, text);
                })
                .show();
    }

    private void sendRichMediaMessage(List<String> mediaPaths, String text) {
        sendRichMediaMessage(mediaPaths, text, null);
    }

    public void sendRichMediaMessage(List<String> mediaPaths, String text, Runnable onSuccess) {
        sendRichMediaMessage(mediaPaths, text, onSuccess, null);
    }

    /**
     * Bad input runs the failure callback at once. Otherwise it stores the callbacks, shows a
     * non-dismissable progress dialog at "1/N", takes a new operation id and uploads from index 0.
     */
    public void sendRichMediaMessage(List<String> mediaPaths, String text,
                                     Runnable onSuccess, Runnable onFailure) {
        if (vm == null || mediaPaths == null || mediaPaths.isEmpty() || getContext() == null) {
            if (onFailure != null) onFailure.run();
            return;
        }
        richMediaSendSuccess = onSuccess;
        richMediaSendFailure = onFailure;
        releaseRichMediaDialog();
        richMediaDialog = new ProgressDialog(getContext()).setNotDismiss();
        updateRichMediaDialog(1, mediaPaths.size(), 0);
        richMediaDialog.show();
        int operationId = ++richMediaOperationId;
        uploadRichMediaItems(mediaPaths, text, 0, new ArrayList<>(), operationId);
    }

    /**
     * Uploads one path at a time by recursing from each success; when the index passes the end,
     * the collected attachments become one custom message. Paths that are neither image nor video
     * are skipped, so [a.jpg, b.txt, c.mp4] yields two attachments.
     */
    private void uploadRichMediaItems(List<String> mediaPaths,
                                      String text,
                                      int index,
                                      List<Map<String, Object>> uploadedItems,
                                      int operationId) {
        if (!isRichMediaOperationActive(operationId)) return;
        if (index >= mediaPaths.size()) {
            releaseRichMediaDialog();
            if (uploadedItems.isEmpty()) {
                toast(getString(R.string.upload_err));
                finishRichMediaFailure();
                return;
            }
            Message customMessage = buildRichMediaCustomMessage(text, uploadedItems);
            if (customMessage == null) {
                toast(getString(R.string.upload_err));
                finishRichMediaFailure();
                return;
            }
            // Each callback is cleared before or after it runs, so a later finishRichMediaFailure
            // cannot fire after a success.
            vm.sendMsg(customMessage, unused -> {
                Runnable success = richMediaSendSuccess;
                richMediaSendSuccess = null;
                if (success != null) success.run();
                richMediaSendFailure = null;
            }, unused -> finishRichMediaFailure());
            return;
        }

        String path = mediaPaths.get(index);
        updateRichMediaDialog(index + 1, mediaPaths.size(), 0);
        UploadCallback callback = new UploadCallback() {
            @Override
            public void onProgress(long progress) {
                if (!isRichMediaOperationActive(operationId)) return;
                updateRichMediaDialog(index + 1, mediaPaths.size(), progress);
            }

            @Override
            public void onSuccess(Map<String, Object> attachment) {
                if (!isRichMediaOperationActive(operationId)) return;
                if (attachment != null) {
                    uploadedItems.add(attachment);
                }
                uploadRichMediaItems(mediaPaths, text, index + 1, uploadedItems, operationId);
            }

            @Override
            public void onError(String message) {
                if (!isRichMediaOperationActive(operationId)) return;
                releaseRichMediaDialog();
                showRichMediaRetry(mediaPaths, text, message, operationId);
            }
        };
        if (MediaFileUtil.isImageType(path)) {
            uploadImageAttachment(path, callback);
        } else if (MediaFileUtil.isVideoType(path)) {
            uploadVideoAttachment(path, operationId, callback);
        } else {
            uploadRichMediaItems(mediaPaths, text, index + 1, uploadedItems, operationId);
        }
    }

    /**
     * A callback counts only if no newer send or view teardown has bumped the id and the fragment
     * still has a view model.
     */
    private boolean isRichMediaOperationActive(int operationId) {
        return operationId == richMediaOperationId && isAdded() && vm != null;
    }

    /**
     * Retry restarts the whole list from the first item with the same callbacks, so items already
     * uploaded are uploaded again; cancel ends with the failure callback.
     */
    private void showRichMediaRetry(List<String> paths, String text, String message, int operationId) {
        if (!isRichMediaOperationActive(operationId) || getContext() == null) return;
        String displayMessage = TextUtils.isEmpty(message) ? safeString(R.string.upload_err) : message;
        new AlertDialog.Builder(requireContext())
                .setMessage(displayMessage)
                .setNegativeButton(R.string.cancel, (dialog, which) -> finishRichMediaFailure())
                .setPositiveButton(io.openim.android.ouiconversation.R.string.rich_media_retry,
                        (dialog, which) -> sendRichMediaMessage(
                                new ArrayList<>(paths), text, richMediaSendSuccess, richMediaSendFailure))
                .show();
    }

    private void finishRichMediaFailure() {
        Runnable failure = richMediaSendFailure;
        richMediaSendFailure = null;
        richMediaSendSuccess = null;
        if (failure != null) failure.run();
    }

    /**
     * Prepares the image, reads its pixel size, and uploads it; the uploaded URL serves as both
     * url and thumbnail, and sizes of 0 or less are left out.
     */
    private void uploadImageAttachment(String path, UploadCallback callback) {
        prepareImageInBackground(path, preparedPath -> {
            int[] imageSize = resolveImageBounds(preparedPath);
            uploadFileToRemote(preparedPath, new UploadCallback() {
                @Override
                public void onProgress(long progress) {
                    callback.onProgress(progress);
                }

                @Override
                public void onSuccess(Map<String, Object> data) {
                    callback.onSuccess(createRichMediaAttachment("image",
                            (String) data.get("url"),
                            (String) data.get("url"),
                            imageSize[0] > 0 ? imageSize[0] : null,
                            imageSize[1] > 0 ? imageSize[1] : null,
                            null));
                }

                @Override
                public void onError(String message) {
                    callback.onError(message);
                }
            });
        });
    }

    /**
     * Metadata and the thumbnail are read on mediaExecutor. If the operation became stale
     * meanwhile, the thumbnail file is deleted and nothing is uploaded. A refused executor reports
     * an upload error.
     */
    private void uploadVideoAttachment(String path, int operationId, UploadCallback callback) {
        try {
            mediaExecutor.execute(() -> {
                VideoMeta meta = resolveVideoMeta(path);
                Common.UIHandler.post(() -> {
                    if (!isRichMediaOperationActive(operationId)) {
                        safeDelete(meta.thumbnailPath);
                        return;
                    }
                    uploadVideoAttachment(path, meta, callback);
                });
            });
        } catch (RuntimeException e) {
            callback.onError(safeString(R.string.upload_err));
        }
    }

    /**
     * Uploads the video, then its thumbnail if one was made, and deletes the local thumbnail on
     * every outcome after that; progress restarts from the thumbnail upload's own values.
     */
    private void uploadVideoAttachment(String path, VideoMeta meta, UploadCallback callback) {
        uploadFileToRemote(path, new UploadCallback() {
            @Override
            public void onProgress(long progress) {
                callback.onProgress(progress);
            }

            @Override
            public void onSuccess(Map<String, Object> videoData) {
                String videoUrl = (String) videoData.get("url");
                if (TextUtils.isEmpty(meta.thumbnailPath)) {
                    callback.onSuccess(createRichMediaAttachment("video", videoUrl, videoUrl,
                            meta.width, meta.height, meta.duration));
                    return;
                }
                uploadFileToRemote(meta.thumbnailPath, new UploadCallback() {
                    @Override
                    public void onProgress(long thumbnailProgress) {
                        callback.onProgress(thumbnailProgress);
                    }

                    @Override
                    public void onSuccess(Map<String, Object> thumbnailData) {
                        safeDelete(meta.thumbnailPath);
                        callback.onSuccess(createRichMediaAttachment("video", videoUrl,
                                (String) thumbnailData.get("url"), meta.width, meta.height,
                                meta.duration));
                    }

                    @Override
                    public void onError(String message) {
                        safeDelete(meta.thumbnailPath);
                        callback.onError(message);
                    }
                });
            }

            @Override
            public void onError(String message) {
                safeDelete(meta.thumbnailPath);
                callback.onError(message);
            }
        });
    }

    /**
     * SDK callbacks may come on another thread, so every result is posted to the main thread. A
     * success without a "url" field counts as an error, and SDK errors read as the message plus
     * the code in parentheses, for example "timeout(1001)".
     */
    private void uploadFileToRemote(String path, UploadCallback callback) {
        if (TextUtils.isEmpty(path)) {
            callback.onError(safeString(R.string.file_not_find));
            return;
        }
        PutArgs putArgs = new PutArgs(path);
        OpenIMClient.getInstance().uploadFile(new OnFileUploadProgressListener() {
            @Override
            public void onProgress(long progress) {
                Common.UIHandler.post(() -> callback.onProgress(progress));
            }

            @Override
            public void onSuccess(String data) {
                try {
                    Map result = GsonHel.fromJson(data, HashMap.class);
                    String url = result == null ? null : (String) result.get("url");
                    if (TextUtils.isEmpty(url)) {
                        Common.UIHandler.post(() -> callback.onError(safeString(R.string.upload_err)));
                        return;
                    }
                    Map<String, Object> attachment = new HashMap<>();
                    attachment.put("url", url);
                    Common.UIHandler.post(() -> callback.onSuccess(attachment));
                } catch (Exception e) {
                    Common.UIHandler.post(() -> callback.onError(safeString(R.string.upload_err)));
                }
            }

            @Override
            public void onError(int code, String error) {
                Common.UIHandler.post(() -> callback.onError(TextUtils.isEmpty(error)
                        ? safeString(R.string.upload_err) : error + "(" + code + ")"));
            }
        }, null, putArgs);
    }

    /**
     * Builds {customType, data:{text, layout, media}}, where layout is ["media"] or
     * ["media","text"] when a caption exists; the same JSON is written to the custom element's
     * data and to ex. Any exception returns null, which the caller reports as an upload error.
     */
    private Message buildRichMediaCustomMessage(String text, List<Map<String, Object>> attachments) {
        try {
            Map<String, Object> data = new HashMap<>();
            data.put("text", text == null ? "" : text);
            List<String> layout = new ArrayList<>();
            layout.add("media");
            if (!TextUtils.isEmpty(text)) {
                layout.add("text");
            }
            data.put("layout", layout);
            data.put("media", attachments);

            JSONObject payload = new JSONObject();
            payload.put("customType", IMUtil.CUSTOM_RICH_MEDIA);
            payload.put("data", data);

            String json = payload.toJSONString();
            Message message = OpenIMClient.getInstance().messageManager.createCustomMessage(json, "", "");
            CustomElem customElem = message.getCustomElem();
            if (customElem == null) {
                customElem = new CustomElem();
                message.setCustomElem(customElem);
            }
            customElem.setData(json);
            message.setEx(json);
            return message;
        } catch (Exception e) {
            L.e(e.getMessage());
            return null;
        }
    }

    /**
     * The thumbnail falls back to the media URL, and width, height and duration are added only
     * when positive.
     */
    private Map<String, Object> createRichMediaAttachment(String type,
                                                          String url,
                                                          String thumbnail,
                                                          Integer width,
                                                          Integer height,
                                                          Double duration) {
        Map<String, Object> attachment = new HashMap<>();
        attachment.put("type", type);
        attachment.put("url", url);
        attachment.put("thumbnail", !TextUtils.isEmpty(thumbnail) ? thumbnail : url);
        if (width != null && width > 0) {
            attachment.put("width", width);
        }
        if (height != null && height > 0) {
            attachment.put("height", height);
        }
        if (duration != null && duration > 0) {
            attachment.put("duration", duration);
        }
        return attachment;
    }

    private int[] resolveImageBounds(String path) {
        int[] bounds = new int[2];
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes only the header, so no pixels are allocated; an unreadable file leaves sizes
        // that are not positive, which the caller drops.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        bounds[0] = options.outWidth;
        bounds[1] = options.outHeight;
        return bounds;
    }

    /**
     * Duration is converted from milliseconds to seconds, so 12500 gives 12.5. Width and height
     * swap for 90 or 270 degree rotation, so 1920x1080 becomes 1080x1920. The first frame is saved
     * as the thumbnail, with a 720 thumbnail as fallback.
     */
    private VideoMeta resolveVideoMeta(String path) {
        VideoMeta meta = new VideoMeta();
        long playTime = MediaFileUtil.getDuration(path);
        meta.duration = playTime > 0 ? playTime / 1000.0 : null;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            meta.width = parseInteger(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            meta.height = parseInteger(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            Integer rotation = parseInteger(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            if (rotation != null && (rotation == 90 || rotation == 270)) {
                Integer temp = meta.width;
                meta.width = meta.height;
                meta.height = temp;
            }
            Bitmap bitmap = retriever.getFrameAtTime();
            if (bitmap != null) {
                meta.thumbnailPath = MediaFileUtil.saveBitmap(bitmap, Constants.PICTURE_DIR, true);
            }
        } catch (Exception e) {
            L.e(e.getMessage());
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        if (TextUtils.isEmpty(meta.thumbnailPath)) {
            meta.thumbnailPath = MediaFileUtil.createVideoThumbnail(path, 720);
        }
        return meta;
    }

    /**
     * Returns null instead of throwing for missing or non-numeric metadata.
     */
    private Integer parseInteger(String value) {
        if (TextUtils.isEmpty(value)) return null;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Text reads as the rich-media title plus "current/total", with " (45%)" added only when
     * progress is above zero; the update is posted to the main thread and skipped if the dialog
     * was released.
     */
    private void updateRichMediaDialog(int current, int total, long progress) {
        if (richMediaDialog == null) return;
        StringBuilder message = new StringBuilder()
                .append(getString(R.string.rich_media))
                .append(" ")
                .append(current)
                .append("/")
                .append(total);
        if (progress > 0) {
            message.append(" (").append(progress).append("%)");
        }
        Common.UIHandler.post(() -> {
            if (richMediaDialog != null) {
                richMediaDialog.setInfo(message.toString());
            }
        });
    }

    /**
     * The field is cleared at once so new updates stop, while the actual dismiss is posted to the
     * main thread.
     */
    private void releaseRichMediaDialog() {
        ProgressDialog dialog = richMediaDialog;
        richMediaDialog = null;
        if (dialog == null) return;
        Common.UIHandler.post(() -> {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Each item resolves asynchronously into its own slot, so the selection order holds however
     * completions interleave. The last completion, counted down by the AtomicInteger, dispatches.
     * For example, three picks with the second unresolvable give [m1, null, m3]: two sent and one
     * counted as failed.
     */
    private void resolveSelectedMediaForSend(List<LocalMedia> selectList) {
        if (selectList == null || selectList.isEmpty() || !isAdded()) {
            return;
        }
        int limit = Math.min(selectList.size(), MEDIA_MAX_SELECT_COUNT);
        PendingMedia[] resolvedMedia = new PendingMedia[limit];
        AtomicInteger remaining = new AtomicInteger(limit);
        for (int index = 0; index < limit; index++) {
            final int slot = index;
            LocalMedia media = selectList.get(index);
            resolveLocalMediaPathAsync(media, resolvedPath -> {
                if (!TextUtils.isEmpty(resolvedPath) && (isImageMedia(media, resolvedPath)
                        || isVideoMedia(media, resolvedPath))) {
                    resolvedMedia[slot] = new PendingMedia(media, resolvedPath,
                            media == null ? null : media.getMimeType(),
                            media != null && media.isOriginal());
                }
                if (remaining.decrementAndGet() == 0) {
                    dispatchResolvedMedia(resolvedMedia);
                }
            });
        }
    }

    /**
     * Same slot pattern for document URIs; an item counts as media if either the resolver MIME
     * type or the resolved path says image or video.
     */
    private void resolveFallbackMediaForSend(List<Uri> uriList) {
        Context context = getContext();
        if (uriList == null || uriList.isEmpty() || context == null) return;
        int limit = Math.min(uriList.size(), MEDIA_MAX_SELECT_COUNT);
        PendingMedia[] resolvedMedia = new PendingMedia[limit];
        AtomicInteger remaining = new AtomicInteger(limit);
        for (int index = 0; index < limit; index++) {
            Uri uri = uriList.get(index);
            String mimeType = resolveUriMimeType(uri);
            final int slot = index;
            GetFilePathFromUri.getFileAbsolutePathAsync(context, uri, resolvedPath -> {
                if (!TextUtils.isEmpty(resolvedPath)
                        && (isImageMimeType(mimeType) || isVideoMimeType(mimeType)
                        || MediaFileUtil.isImageType(resolvedPath)
                        || MediaFileUtil.isVideoType(resolvedPath))) {
                    resolvedMedia[slot] = new PendingMedia(null, resolvedPath, mimeType, false);
                }
                if (remaining.decrementAndGet() == 0) {
                    dispatchResolvedMedia(resolvedMedia);
                }
            });
        }
    }

    /**
     * Null slots are dropped and counted as failures. An embedded listener may take all the paths;
     * otherwise they are sent in order with one reply draft captured for the whole batch.
     */
    private void dispatchResolvedMedia(PendingMedia[] resolvedMedia) {
        if (!isAdded() || resolvedMedia == null) return;
        List<PendingMedia> dispatchList = new ArrayList<>();
        for (PendingMedia media : resolvedMedia) {
            if (media != null) dispatchList.add(media);
        }
        if (dispatchList.isEmpty()) {
            toast(getString(R.string.unsupported_type));
            return;
        }
        int failedCount = resolvedMedia.length - dispatchList.size();
        if (mediaSelectionListener != null) {
            List<String> paths = new ArrayList<>();
            for (PendingMedia media : dispatchList) {
                paths.add(media.path);
            }
            if (mediaSelectionListener.onMediaSelected(paths)) {
                closeToolPanel();
                return;
            }
        }
        sendMediaInOrder(dispatchList, 0, failedCount, vm.captureMediaReply());
    }

    /**
     * Each item starts only after the previous one has been handed to the view model, so messages
     * go out in selection order. Failures add to the count, and a plural toast reports it at the
     * end.
     */
    private void sendMediaInOrder(List<PendingMedia> mediaList,
                                  int index,
                                  int failedCount,
                                  ChatVM.MediaReplyDraft replyDraft) {
        if (!isAdded() || vm == null) return;
        if (index >= mediaList.size()) {
            if (failedCount > 0) {
                toast(getResources().getQuantityString(R.plurals.media_picker_partial_failed,
                        failedCount, failedCount));
            }
            return;
        }
        PendingMedia media = mediaList.get(index);
        // The image check runs first, so an item matching both checks is sent as an image.
        if (isImageMimeType(media.mimeType) || isImageMedia(media.localMedia, media.path)) {
            prepareImageInBackground(media.path, media.original, preparedPath -> {
                try {
                    Message message = ChatImageMessageFactory.create(preparedPath);
                    vm.applyMediaReply(message, replyDraft);
                    vm.sendMsg(message);
                    sendMediaInOrder(mediaList, index + 1, failedCount, replyDraft);
                } catch (Exception e) {
                    L.e("send selected image failed: " + e.getClass().getSimpleName());
                    sendMediaInOrder(mediaList, index + 1, failedCount + 1, replyDraft);
                }
            });
        } else if (isVideoMimeType(media.mimeType) || isVideoMedia(media.localMedia, media.path)) {
            String videoMimeType = TextUtils.isEmpty(media.mimeType)
                    ? resolveVideoMimeType(media.localMedia, media.path)
                    : media.mimeType;
            prepareAndSendVideo(media.path, videoMimeType, null, replyDraft,
                    result -> sendMediaInOrder(mediaList, index + 1,
                            result ? failedCount : failedCount + 1, replyDraft));
        } else {
            sendMediaInOrder(mediaList, index + 1, failedCount + 1, replyDraft);
        }
    }

    private void prepareImageInBackground(String path, Consumer<String> onReady) {
        prepareImageInBackground(path, false, onReady);
    }

    /**
     * Runs preparation on mediaExecutor and falls back to the source path when preparation gives
     * nothing. The callback is skipped if the fragment detaches, and also when the executor is
     * already shut down; a refused submit calls it directly with the original path.
     */
    private void prepareImageInBackground(String path, boolean original, Consumer<String> onReady) {
        if (mediaExecutor.isShutdown()) return;
        try {
            mediaExecutor.execute(() -> {
                String preparedPath = MediaFileUtil.prepareImageForSend(path, original);
                String finalPath = TextUtils.isEmpty(preparedPath) ? path : preparedPath;
                Common.UIHandler.post(() -> {
                    if (!isAdded() || vm == null) return;
                    onReady.accept(finalPath);
                });
            });
        } catch (RuntimeException e) {
            L.e("prepare image failed: " + e.getClass().getSimpleName());
            if (isAdded() && vm != null) {
                onReady.accept(path);
            }
        }
    }

    /**
     * The preprocessor may compress the video; a compressed result is labelled video/mp4, and
     * otherwise the given MIME type is kept. Progress callbacks are ignored.
     */
    private void prepareAndSendVideo(String path,
                                     String mimeType,
                                     String thumbnailPath,
                                     ChatVM.MediaReplyDraft replyDraft,
                                     Consumer<Boolean> onFinished) {
        if (!isAdded() || getContext() == null) {
            onFinished.accept(false);
            return;
        }
        videoPrepareRequest = VideoSendPreprocessor.prepare(requireContext(), path,
                new VideoSendPreprocessor.Listener() {
                    @Override
                    public void onCompressionStarted() {
                    }

                    @Override
                    public void onCompressionProgress(int progress) {
                    }

                    @Override
                    public void onReady(String preparedPath, boolean compressed) {
                        videoPrepareRequest = null;
                        createAndSendPreparedVideo(preparedPath,
                                compressed ? "video/mp4" : mimeType, thumbnailPath, replyDraft, onFinished);
                    }

                    @Override
                    public void onFailure() {
                        videoPrepareRequest = null;
                        onFinished.accept(false);
                    }
                });
    }

    /**
     * The current vm and view are captured so the main-thread step can detect that either was
     * replaced while the message was built. The thumbnail is made if missing, and the duration is
     * floored to whole seconds, for example 9800 ms to 9.
     */
    private void createAndSendPreparedVideo(String path,
                                            String mimeType,
                                            String thumbnailPath,
                                            ChatVM.MediaReplyDraft replyDraft,
                                            Consumer<Boolean> onFinished) {
        ChatVM requestVm = vm;
        View requestView = getView();
        if (!isAdded() || requestVm == null || requestView == null) {
            onFinished.accept(false);
            return;
        }
        try {
            mediaExecutor.execute(() -> {
                Message message = null;
                String preparedThumbnail = thumbnailPath;
                try {
                    if (TextUtils.isEmpty(preparedThumbnail)
                            || !new File(preparedThumbnail).isFile()) {
                        preparedThumbnail = MediaFileUtil.createVideoThumbnail(path, 720);
                    }
                    long durationSeconds = Math.max(0L, MediaFileUtil.getDuration(path) / 1000L);
                    String mediaMimeType = TextUtils.isEmpty(mimeType)
                            ? resolveVideoMimeType(null, path)
                            : mimeType;
                    message = OpenIMClient.getInstance().messageManager
                            .createVideoMessageFromFullPath(path, mediaMimeType,
                                    durationSeconds, preparedThumbnail);
                } catch (Exception | OutOfMemoryError e) {
                    L.e("prepare selected video failed: " + e.getClass().getSimpleName());
                }
                Message finalMessage = message;
                String finalThumbnail = preparedThumbnail;
                Common.UIHandler.post(() -> {
                    // A replaced view model or view drops the message and deletes the generated
                    // thumbnail.
                    if (!isAdded() || vm != requestVm || getView() != requestView) {
                        deleteGeneratedThumbnail(finalThumbnail);
                        return;
                    }
                    try {
                        if (finalMessage == null) {
                            deleteGeneratedThumbnail(finalThumbnail);
                            onFinished.accept(false);
                            return;
                        }
                        vm.applyMediaReply(finalMessage, replyDraft);
                        // The thumbnail is deleted once the send reports success. onFinished(true)
                        // means the message was handed to the view model, not that it was
                        // delivered.
                        vm.sendMsg(finalMessage,
                                result -> deleteGeneratedThumbnail(finalThumbnail),
                                null);
                        onFinished.accept(true);
                    } catch (Exception e) {
                        deleteGeneratedThumbnail(finalThumbnail);
                        L.e("send selected video failed: " + e.getClass().getSimpleName());
                        onFinished.accept(false);
                    }
                });
            });
        } catch (RuntimeException runtimeException) {
            onFinished.accept(false);
        }
    }

    private void cancelVideoPreparation() {
        if (videoPrepareRequest == null) return;
        videoPrepareRequest.cancel();
        videoPrepareRequest = null;
    }

    // Only deletes thumbnails that were generated inside the picture cache directory.
    private void deleteGeneratedThumbnail(String path) {
        if (TextUtils.isEmpty(path)) return;
        String normalized = MediaFileUtil.normalizeCandidatePath(path);
        String generatedDir = new File(Constants.PICTURE_DIR).getAbsolutePath();
        // Only paths under Constants.PICTURE_DIR are deleted, so a first-frame file from the
        // camera stored elsewhere is kept.
        if (!TextUtils.isEmpty(normalized)
                && new File(normalized).getAbsolutePath().startsWith(generatedDir)) {
            safeDelete(normalized);
        }
    }

    /**
     * Resolves each item into its own slot, then calls back once with the non-empty image or video
     * paths in their original order; empty input calls back at once with an empty list.
     */
    private void sanitizeRichMediaPathsAsync(ArrayList<LocalMedia> mediaItems, Consumer<List<String>> callback) {
        if (mediaItems == null || mediaItems.isEmpty() || !isAdded()) {
            callback.accept(new ArrayList<>());
            return;
        }
        String[] results = new String[mediaItems.size()];
        AtomicInteger remaining = new AtomicInteger(mediaItems.size());
        for (int index = 0; index < mediaItems.size(); index++) {
            final int slot = index;
            LocalMedia media = mediaItems.get(index);
            resolveLocalMediaPathAsync(media, resolvedPath -> {
                if (!TextUtils.isEmpty(resolvedPath)
                        && (isImageMedia(media, resolvedPath) || isVideoMedia(media, resolvedPath))) {
                    results[slot] = resolvedPath;
                }
                if (remaining.decrementAndGet() == 0) {
                    List<String> cleanPaths = new ArrayList<>();
                    for (String candidatePath : results) {
                        if (!TextUtils.isEmpty(candidatePath)) {
                            cleanPaths.add(candidatePath);
                        }
                    }
                    callback.accept(cleanPaths);
                }
            });
        }
    }

    /**
     * Passes every path the picker may hold, in this order, to the resolver utility, which chooses
     * the usable file.
     */
    private void resolveLocalMediaPathAsync(LocalMedia media, Consumer<String> callback) {
        if (media == null || !isAdded()) {
            callback.accept(null);
            return;
        }
        String[] candidates = new String[]{
                media.getAvailablePath(),
                media.getSandboxPath(),
                media.getCompressPath(),
                media.getRealPath(),
                media.getOriginalPath(),
                media.getCutPath(),
                media.getPath()
        };
        GetFilePathFromUri.resolveSelectedMediaAsync(requireContext(), candidates, callback::accept);
    }

    /**
     * The path's type is checked first; the MIME prefix from the picker is used only when the path
     * does not say image.
     */
    private boolean isImageMedia(LocalMedia media, String path) {
        if (MediaFileUtil.isImageType(path)) return true;
        String mimeType = media == null ? null : media.getMimeType();
        return !TextUtils.isEmpty(mimeType) && mimeType.startsWith("image/");
    }

    private boolean isVideoMedia(LocalMedia media, String path) {
        if (MediaFileUtil.isVideoType(path)) return true;
        String mimeType = media == null ? null : media.getMimeType();
        return !TextUtils.isEmpty(mimeType) && mimeType.startsWith("video/");
    }

    /**
     * Order: the picker's MIME type if it is a video type, then the type from the path, then
     * "video/mp4".
     */
    private String resolveVideoMimeType(LocalMedia media, String path) {
        if (media != null && !TextUtils.isEmpty(media.getMimeType()) && media.getMimeType().startsWith("video/")) {
            return media.getMimeType();
        }
        MediaFileUtil.MediaFileType fileType = MediaFileUtil.getFileType(path);
        if (fileType != null && !TextUtils.isEmpty(fileType.mimeType)) {
            return fileType.mimeType;
        }
        return "video/mp4";
    }

    /**
     * Returns null when the resolver cannot tell or throws, so callers fall back to checks on the
     * path.
     */
    private String resolveUriMimeType(Uri uri) {
        if (uri == null || getContext() == null) return null;
        try {
            return getContext().getContentResolver().getType(uri);
        } catch (Exception ignored) {
            return null;
        }
    }

    private boolean isImageMimeType(String mimeType) {
        return !TextUtils.isEmpty(mimeType) && mimeType.startsWith("image/");
    }

    private boolean isVideoMimeType(String mimeType) {
        return !TextUtils.isEmpty(mimeType) && mimeType.startsWith("video/");
    }

    /**
     * The delete result is ignored; a file that is missing or cannot be removed is left as it is.
     */
    private void safeDelete(String path) {
        if (TextUtils.isEmpty(path)) return;
        try {
            new File(path).delete();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns "" once detached, since upload callbacks can run after the fragment is gone.
     */
    private String safeString(int resId) {
        Context context = getContext();
        return context == null ? "" : context.getString(resId);
    }

    private String safeText(String value) {
        return value == null ? "" : value;
    }

    public void setMediaSelectionListener(MediaSelectionListener listener) {
        this.mediaSelectionListener = listener;
    }

    public void setToolPanelCloseListener(Runnable listener) {
        this.toolPanelCloseListener = listener;
    }

    public interface MediaSelectionListener {
        /**
         * Return true when the selection has been handled by the embedded caller.
         * Return false to continue the normal conversation single/batch send flow.
         */
        boolean onMediaSelected(List<String> paths);
    }

    /**
     * Called with null whenever the shortcut should be hidden.
     */
    public interface RecentScreenshotListener {
        void onRecentScreenshotChanged(@Nullable Uri uri);
    }

    /**
     * One resolved item waiting to be sent; localMedia is null for document-picker and screenshot
     * items, and original is passed on to image preparation.
     */
    private static final class PendingMedia {
        private final LocalMedia localMedia;
        private final String path;
        private final String mimeType;
        private final boolean original;

        private PendingMedia(LocalMedia localMedia, String path, String mimeType,
                             boolean original) {
            this.localMedia = localMedia;
            this.path = path;
            this.mimeType = mimeType;
            this.original = original;
        }
    }

    /**
     * Steps of the rich-media uploads; uploadFileToRemote posts all three calls to the main
     * thread.
     */
    private interface UploadCallback {
        void onProgress(long progress);

        void onSuccess(Map<String, Object> attachment);

        void onError(String message);
    }

    /**
     * Fields stay null when unknown, and createRichMediaAttachment then leaves them out.
     */
    private static class VideoMeta {
        private Integer width;
        private Integer height;
        private Double duration;
        private String thumbnailPath;
    }

    /**
     * The constructor inflates a new item layout with the given view's context instead of using
     * that view, then binds the binding to itemView.
     */
    public static class ExpandHolder extends RecyclerView.ViewHolder {
        public ItemExpandMenuBinding v;

        public ExpandHolder(View view) {
            super(ItemExpandMenuBinding.inflate(LayoutInflater.from(view.getContext())).getRoot());
            this.v = ItemExpandMenuBinding.bind(itemView);
        }
    }
}
